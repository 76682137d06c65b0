// Stand-in for the host's model error: the user may not load a referenced model.
package com.elranex.sdk.model.exceptions;

public class DtAccessControlException extends DtModelException {
    public DtAccessControlException(Throwable cause) {
        super(cause);
    }
}
