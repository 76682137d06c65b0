// Stand-in for the host's RtException.
package com.elranex.sdk.runtime;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.exception.IException;

public class RtException extends IException {
    public RtException() {
    }

    public RtException(String message) {
        super(message);
    }

    public RtException(IString message) {
        super(message);
    }

    public RtException(Throwable cause) {
        super(cause);
    }

    public RtException(Throwable cause, String message) {
        super(cause, message);
    }

    public RtException(Throwable cause, IString message) {
        super(cause, message);
    }
}
