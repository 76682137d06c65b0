// Stand-in for the host's VisualException.
package com.elranex.sdk.visual;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.exception.IException;

public class VisualException extends IException {
    public VisualException(IString message) {
        super(message);
    }

    public VisualException(Throwable cause) {
        super(cause);
    }

    public VisualException(Throwable cause, IString message) {
        super(cause, message);
    }
}
