// Stand-in for the host's partner service error.
package com.elranex.sdk.pse;

import com.elranex.sdk.exception.SDKException;

public class PSEException extends SDKException {
    public PSEException(String message) {
        super(message);
    }
}
