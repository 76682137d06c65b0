// Stand-in for the host's grid failure (RtGridException).
package com.elranex.sdk.grid.exceptions;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.runtime.RtException;

public class RtGridException extends RtException {
    public RtGridException(IString message) {
        super(message);
    }

    public RtGridException(Throwable cause, IString message) {
        super(cause, message);
    }
}
