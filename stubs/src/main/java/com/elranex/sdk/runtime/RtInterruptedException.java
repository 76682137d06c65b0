// Stand-in for the host's RtInterruptedException.
package com.elranex.sdk.runtime;

import com.elranex.common.i18n.IString;

public class RtInterruptedException extends RtException {
    public RtInterruptedException() {
    }

    public RtInterruptedException(String message) {
        super(message);
    }

    public RtInterruptedException(IString message) {
        super(message);
    }

    public RtInterruptedException(Throwable cause) {
        super(cause);
    }

    public RtInterruptedException(Throwable cause, String message) {
        super(cause, message);
    }

    public RtInterruptedException(Throwable cause, IString message) {
        super(cause, message);
    }
}
