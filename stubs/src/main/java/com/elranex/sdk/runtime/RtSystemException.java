// Stand-in for the host's RtSystemException.
package com.elranex.sdk.runtime;

import com.elranex.common.i18n.IString;

public class RtSystemException extends RtException {
    public RtSystemException() {
    }

    public RtSystemException(String message) {
        super(message);
    }

    public RtSystemException(IString message) {
        super(message);
    }

    public RtSystemException(Throwable cause) {
        super(cause);
    }

    public RtSystemException(Throwable cause, String message) {
        super(cause, message);
    }

    public RtSystemException(Throwable cause, IString message) {
        super(cause, message);
    }
}
