// Stand-in for the host's SDKException.
package com.elranex.sdk.exception;

import com.elranex.common.i18n.IString;

public class SDKException extends IException {
    public SDKException() {
    }

    public SDKException(String message) {
        super(message);
    }

    public SDKException(IString message) {
        super(message);
    }

    public SDKException(Throwable cause) {
        super(cause);
    }

    public SDKException(Throwable cause, String message) {
        super(cause, message);
    }

    public SDKException(Throwable cause, IString message) {
        super(cause, message);
    }
}
