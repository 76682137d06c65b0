// Stand-in for the host's base of chained exceptions: an exception that can tell whether its chain holds a type.
package com.elranex.common;

/** Unchecked, as IException (its subclass) is here. */
public class ChainableException extends RuntimeException {
    public ChainableException() {
    }

    public ChainableException(String message) {
        super(message);
    }

    public ChainableException(String message, Throwable cause) {
        super(message, cause);
    }

    /** True when this exception or one of its causes is of the type. */
    public boolean containsType(Class<?> type) {
        for (Throwable t = this; t != null; t = t.getCause()) {
            if (type.isInstance(t)) {
                return true;
            }
        }
        return false;
    }
}
