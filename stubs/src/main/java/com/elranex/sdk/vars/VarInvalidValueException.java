// Stand-in for the host's VarInvalidValueException.
package com.elranex.sdk.vars;

import com.elranex.common.i18n.IString;

public class VarInvalidValueException extends VariableException {
    public VarInvalidValueException() {
    }

    public VarInvalidValueException(String message) {
        super(message);
    }

    public VarInvalidValueException(IString message) {
        super(message);
    }

    public VarInvalidValueException(Throwable cause) {
        super(cause);
    }

    public VarInvalidValueException(Throwable cause, String message) {
        super(cause, message);
    }

    public VarInvalidValueException(Throwable cause, IString message) {
        super(cause, message);
    }
}
