// Stand-in for the host's error of an office-program operation.
package com.elranex.common.mstools.utils;

import com.elranex.sdk.exception.IException;

public class MSOfficeException extends IException {
    public MSOfficeException(String message) {
        super(message);
    }

    public MSOfficeException(Throwable cause, String message) {
        super(cause, message);
    }

    /** True when this exception or one of its causes is of the given type. */
    public boolean containsType(Class<?> type) {
        for (Throwable t = this; t != null; t = t.getCause()) {
            if (type.isInstance(t)) {
                return true;
            }
        }
        return false;
    }
}
