// Stand-in for the host's VarIllegalArgumentException.
package com.elranex.sdk.vars;

import com.elranex.common.i18n.IString;

public class VarIllegalArgumentException extends VariableException {
    public VarIllegalArgumentException() {
    }

    public VarIllegalArgumentException(String message) {
        super(message);
    }

    public VarIllegalArgumentException(IString message) {
        super(message);
    }

    public VarIllegalArgumentException(Throwable cause) {
        super(cause);
    }

    public VarIllegalArgumentException(Throwable cause, String message) {
        super(cause, message);
    }

    public VarIllegalArgumentException(Throwable cause, IString message) {
        super(cause, message);
    }
}
