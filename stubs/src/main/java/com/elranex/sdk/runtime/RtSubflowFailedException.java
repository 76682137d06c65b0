// Stand-in for the host's RtSubflowFailedException.
package com.elranex.sdk.runtime;

import com.elranex.common.i18n.IString;

public class RtSubflowFailedException extends RtException {
    public RtSubflowFailedException() {
    }

    public RtSubflowFailedException(String message) {
        super(message);
    }

    public RtSubflowFailedException(IString message) {
        super(message);
    }

    public RtSubflowFailedException(Throwable cause) {
        super(cause);
    }

    public RtSubflowFailedException(Throwable cause, String message) {
        super(cause, message);
    }

    public RtSubflowFailedException(Throwable cause, IString message) {
        super(cause, message);
    }
}
