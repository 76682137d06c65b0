// Stand-in for the host's exception of a design parameter or option given a value it refuses.
package com.elranex.sdk.designdriver.exceptions;

import com.elranex.sdk.vars.VariableException;

public class DesignParameterException extends VariableException {
    public DesignParameterException(Throwable cause, String message) {
        super(cause, message);
    }
}
