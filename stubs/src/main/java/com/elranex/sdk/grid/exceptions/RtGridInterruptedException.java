// Stand-in for the host's grid failure (RtGridInterruptedException).
package com.elranex.sdk.grid.exceptions;

import com.elranex.common.i18n.IString;

public class RtGridInterruptedException extends RtGridException {
    public RtGridInterruptedException(IString message) {
        super(message);
    }

    public RtGridInterruptedException(Throwable cause, IString message) {
        super(cause, message);
    }
}
