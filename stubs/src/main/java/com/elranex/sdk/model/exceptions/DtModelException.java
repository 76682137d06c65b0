// Stand-in for the host's DtModelException.
package com.elranex.sdk.model.exceptions;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.exception.IException;

public class DtModelException extends IException {
    public DtModelException() {
    }

    public DtModelException(String message) {
        super(message);
    }

    public DtModelException(IString message) {
        super(message);
    }

    public DtModelException(Throwable cause) {
        super(cause);
    }

    public DtModelException(Throwable cause, String message) {
        super(cause, message);
    }

    public DtModelException(Throwable cause, IString message) {
        super(cause, message);
    }
}
