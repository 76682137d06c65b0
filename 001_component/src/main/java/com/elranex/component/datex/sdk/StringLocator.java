/*
 * Scans forward from a start line for the first line that contains the marker, giving its 0-based
 * index or -1.
 */
package com.elranex.component.datex.sdk;

/**
 * Locates the next line that holds a marker text.
 */
public class StringLocator implements Locator {

    private final String marker;

    public StringLocator(String marker) {
        this.marker = marker;
    }

    @Override
    public int locate(Exchanger exchanger, int from) throws DataExchangerException {
        // A negative start is clamped to 0, so the scan then begins at the first line.
        for (int i = Math.max(from, 0); i < exchanger.getLineCount(); i++) {
            if (exchanger.getLine(i).contains(marker)) {
                return i;
            }
        }
        return -1;
    }
}
