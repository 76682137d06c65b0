// Stand-in for the host's ResultException.
package com.elranex.sdk.frapi.exception;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.exception.IException;

public class ResultException extends IException {
    public ResultException(Throwable cause, IString message) {
        super(cause, message);
    }
}
