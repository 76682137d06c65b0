// Stand-in for the host's exception of a web renderer asked for a client it does not serve.
package com.elranex.sdk.webapi.exception;

import com.elranex.common.i18n.IString;

public class UnsupportedRenderingException extends RenderingException {
    public UnsupportedRenderingException(IString message) {
        super(message);
    }
}
