// Stand-in for the host's library error: the user may not read the model.
package com.elranex.library.exception;

import com.elranex.sdk.exception.SDKException;

public class AccessControlException extends SDKException {
    public AccessControlException(String message) {
        super(message);
    }
}
