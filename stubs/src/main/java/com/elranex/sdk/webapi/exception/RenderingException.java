// Stand-in for the host's exception of a web renderer.
package com.elranex.sdk.webapi.exception;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.exception.IException;

public class RenderingException extends IException {
    public RenderingException(Throwable cause) {
        super(cause);
    }

    public RenderingException(IString message) {
        super(message);
    }
}
