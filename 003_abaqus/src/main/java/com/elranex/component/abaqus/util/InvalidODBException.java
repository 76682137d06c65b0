package com.elranex.component.abaqus.util;

/**
 * Exception thrown when ODB is found not to be valid
 *
 */
public class InvalidODBException extends Exception {
    /**
     * Exception constructor.  Just passes message into superclass constructor
     * @param message message associated with failure
     */
    public InvalidODBException(String message) {
        super(message);
    }
}
