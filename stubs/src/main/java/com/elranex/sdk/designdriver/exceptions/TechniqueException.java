// Stand-in for the host's exception of a design technique plug-in.
package com.elranex.sdk.designdriver.exceptions;

public class TechniqueException extends DesignDriverException {
    public TechniqueException(Throwable cause, String message) {
        super(cause, message);
    }
}
