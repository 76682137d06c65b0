/*
 * Exploration-specific SDK exception whose constructors pass a wrapped cause, a message given as
 * IString or plain String, or both, straight to the matching SDKException constructor.
 */
package com.elranex.component.exploration.sdk;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.exception.SDKException;

public class ExplorationException extends SDKException {
    public ExplorationException(Throwable wrappedException) {
        super(wrappedException);
    }

    public ExplorationException(IString message) {
        super(message);
    }

    public ExplorationException(String comment) {
        super(comment);
    }

    public ExplorationException(Throwable wrappedException, IString message) {
        super(wrappedException, message);
    }

    public ExplorationException(Throwable wrappedException, String comment) {
        super(wrappedException, comment);
    }

}
