/*
 * Exception that computeCrc32 raises when a line of an input file cannot be hashed; computeIads
 * wraps it in an RtException. Each constructor passes its cause and localized message straight to
 * IException.
 */
package com.elranex.component.abaqus.util;

import com.elranex.sdk.exception.IException;
import com.elranex.sdk.resmgr.IStringIfc;

/**
 * IadsHashException thrown by hashInputFile checksum IADS routines.
 */
public class IadsHashException extends IException {
    private static final transient Class<?> CLASS = IadsHashException.class;
    
    public IadsHashException() {
        super();
    }

    public IadsHashException(final Throwable cause) {
        super(cause);
    }

    public IadsHashException(final IStringIfc msg) {
        super(msg);
    }

    public IadsHashException(final Throwable cause, final IStringIfc msg) {
        super(cause, msg);
    }

}
