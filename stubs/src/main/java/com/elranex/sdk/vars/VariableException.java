// Stand-in for the host's VariableException.
package com.elranex.sdk.vars;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.exception.IException;

public class VariableException extends IException {
    public VariableException() {
    }

    public VariableException(String message) {
        super(message);
    }

    public VariableException(IString message) {
        super(message);
    }

    public VariableException(Throwable cause) {
        super(cause);
    }

    public VariableException(Throwable cause, String message) {
        super(cause, message);
    }

    public VariableException(Throwable cause, IString message) {
        super(cause, message);
    }
}
