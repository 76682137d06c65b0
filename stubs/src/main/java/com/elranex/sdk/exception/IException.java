// Stand-in for the host's base exception: carries an IString message and a cause.
package com.elranex.sdk.exception;

import com.elranex.common.i18n.IString;

/** Unchecked here, so that every caller's catch compiles whichever host member it guards. */
public class IException extends com.elranex.common.ChainableException {
    public IException() {
    }

    public IException(String message) {
        super(message);
    }

    public IException(IString message) {
        super(String.valueOf(message));
    }

    public IException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public IException(Throwable cause, String message) {
        super(message, cause);
    }

    public IException(Throwable cause, IString message) {
        super(String.valueOf(message), cause);
    }

    public IException(com.elranex.sdk.resmgr.IStringIfc message) {
        super(String.valueOf(message));
    }

    public IException(Throwable cause, com.elranex.sdk.resmgr.IStringIfc message) {
        super(String.valueOf(message), cause);
    }

    /** The exception this one wraps, or null. */
    public Throwable getChildException() {
        return getCause();
    }
}
