package com.elranex.component.datex.sdk;

/**
 * Finds a line of an exchanger's file.
 */
public interface Locator {

    /**
     * @param from the 0-based line the search starts at
     * @return the 0-based index of the line found, or -1 when there is none
     */
    int locate(Exchanger exchanger, int from) throws DataExchangerException;
}
