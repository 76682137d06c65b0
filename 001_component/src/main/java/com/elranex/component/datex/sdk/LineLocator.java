/*
 * Maps a 1-based line number to its 0-based index, and fails when the file lacks that line.
 */
package com.elranex.component.datex.sdk;

/**
 * Locates a line by its number, counted from 1.
 */
public class LineLocator implements Locator {

    private final int line;

    public LineLocator(int line) {
        this.line = line;
    }

    @Override
    public int locate(Exchanger exchanger, int from) throws DataExchangerException {
        if (line < 1 || line > exchanger.getLineCount()) {
            throw new DataExchangerException("The file has no line " + line);
        }
        // Past the line it gives -1, so LineLocator(3) yields 2 from 0 and then -1 from 3.
        return line - 1 < from ? -1 : line - 1;
    }
}
