// Stand-in for the iSIGHT client's failure: the program could not be started or ended before it was ready.
package com.elranex.isight.interfaces;

public class ProcessStartRuntimeException extends RuntimeException {
    public ProcessStartRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
