// Stand-in for the host's design-driver exception.
package com.elranex.sdk.designdriver.exceptions;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.exception.SDKException;

public class DesignDriverException extends SDKException {
    public DesignDriverException(String message) {
        super(message);
    }

    public DesignDriverException(Throwable cause) {
        super(cause);
    }

    public DesignDriverException(Throwable cause, String message) {
        super(cause, message);
    }

    public DesignDriverException(Throwable cause, IString message) {
        super(cause, message);
    }

    public DesignDriverException(IString message) {
        super(message);
    }
}
