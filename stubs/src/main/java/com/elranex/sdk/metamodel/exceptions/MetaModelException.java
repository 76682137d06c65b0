// Stand-in for the host's MetaModelException.
package com.elranex.sdk.metamodel.exceptions;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.exception.SDKException;

public class MetaModelException extends SDKException {
    public MetaModelException() {
    }

    public MetaModelException(String message) {
        super(message);
    }

    public MetaModelException(IString message) {
        super(message);
    }

    public MetaModelException(Throwable cause) {
        super(cause);
    }

    public MetaModelException(Throwable cause, String message) {
        super(cause, message);
    }

    public MetaModelException(Throwable cause, IString message) {
        super(cause, message);
    }
}
