// Stand-in for the host's grid failure (RtGridCommandFailedException).
package com.elranex.sdk.grid.exceptions;

import com.elranex.common.i18n.IString;

public class RtGridCommandFailedException extends RtGridException {
    public RtGridCommandFailedException(IString message) {
        super(message);
    }

    public RtGridCommandFailedException(Throwable cause, IString message) {
        super(cause, message);
    }
}
