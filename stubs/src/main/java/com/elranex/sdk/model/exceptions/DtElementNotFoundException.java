// Stand-in for the host's "model element not found" exception.
package com.elranex.sdk.model.exceptions;

public class DtElementNotFoundException extends DtModelException {
    public DtElementNotFoundException(String message) {
        super(message);
    }
}
