package com.elranex.component.datex.sdk;

/**
 * A data exchanger failed: a file could not be read or a locator found nothing.
 */
public class DataExchangerException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataExchangerException(String message) {
        super(message);
    }

    public DataExchangerException(Throwable cause) {
        super(cause);
    }
}
