// Stand-in for the host's VarElementNotFoundException.
package com.elranex.sdk.vars;

import com.elranex.common.i18n.IString;

public class VarElementNotFoundException extends VariableException {
    public VarElementNotFoundException() {
    }

    public VarElementNotFoundException(String message) {
        super(message);
    }

    public VarElementNotFoundException(IString message) {
        super(message);
    }

    public VarElementNotFoundException(Throwable cause) {
        super(cause);
    }

    public VarElementNotFoundException(Throwable cause, String message) {
        super(cause, message);
    }

    public VarElementNotFoundException(Throwable cause, IString message) {
        super(cause, message);
    }
}
