// Stand-in for the host's RtCancelledException.
package com.elranex.sdk.runtime;

import com.elranex.common.i18n.IString;

public class RtCancelledException extends RtException {
    public RtCancelledException() {
    }

    public RtCancelledException(String message) {
        super(message);
    }

    public RtCancelledException(IString message) {
        super(message);
    }

    public RtCancelledException(Throwable cause) {
        super(cause);
    }

    public RtCancelledException(Throwable cause, String message) {
        super(cause, message);
    }

    public RtCancelledException(Throwable cause, IString message) {
        super(cause, message);
    }
}
