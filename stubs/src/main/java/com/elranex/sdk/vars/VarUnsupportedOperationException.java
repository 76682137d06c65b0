// Stand-in for the host's VarUnsupportedOperationException.
package com.elranex.sdk.vars;

import com.elranex.common.i18n.IString;

public class VarUnsupportedOperationException extends VariableException {
    public VarUnsupportedOperationException() {
    }

    public VarUnsupportedOperationException(String message) {
        super(message);
    }

    public VarUnsupportedOperationException(IString message) {
        super(message);
    }

    public VarUnsupportedOperationException(Throwable cause) {
        super(cause);
    }

    public VarUnsupportedOperationException(Throwable cause, String message) {
        super(cause, message);
    }

    public VarUnsupportedOperationException(Throwable cause, IString message) {
        super(cause, message);
    }
}
