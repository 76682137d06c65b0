package com.elranex.component.datex.sdk;

import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.VariableException;

import java.util.ArrayList;
import java.util.List;

/**
 * The reads that data exchanger programs make: values of an exchanger's file into an array
 * variable, which is resized to the number of values read.
 */
public class Tool {

    private Tool() {
    }

    /**
     * Reads to the end of the table: see {@link #read(Exchanger, String, int, int, int, ArrayVariable)}
     * with no count.
     */
    public static void read(Exchanger ex, String kind, int index, int from, ArrayVariable array)
            throws DataExchangerException {
        read(ex, kind, index, from, -1, array);
    }

    /**
     * Reads a column or a row of a whitespace-separated table; lines and words count from 1.
     *
     * @param kind "column": word <code>index</code> of the lines from line <code>from</code>;
     *        "row": the words of line <code>index</code> from word <code>from</code>
     * @param count the number of values, or -1 for all: a column then ends at the first blank
     *        line or at the end of the file, a row at the end of its line
     */
    public static void read(Exchanger ex, String kind, int index, int from, int count, ArrayVariable array)
            throws DataExchangerException {
        List<String> values = new ArrayList<String>();
        if ("column".equals(kind)) {
            int line = new LineLocator(from).locate(ex, 0);
            for (; line < ex.getLineCount() && (count < 0 || values.size() < count); line++) {
                String[] words = words(ex.getLine(line));
                if (words.length == 0 && count < 0) {
                    break;
                }
                if (index < 1 || index > words.length) {
                    throw new DataExchangerException("Line " + (line + 1) + " has no word " + index);
                }
                values.add(words[index - 1]);
            }
        } else if ("row".equals(kind)) {
            String[] words = words(ex.getLine(new LineLocator(index).locate(ex, 0)));
            for (int w = from; w <= words.length && (count < 0 || values.size() < count); w++) {
                values.add(words[w - 1]);
            }
        } else {
            throw new DataExchangerException("Unknown read " + kind);
        }
        if (count >= 0 && values.size() < count) {
            throw new DataExchangerException("Only " + values.size() + " of " + count + " values were found");
        }
        store(values, array);
    }

    /**
     * Reads one value for each occurrence of a marker: the word (from 1, every space or tab a
     * separator) of the line <code>lineOffset</code> lines below the marker's line.
     */
    public static void timeSeries(Exchanger ex, Locator marker, int lineOffset, int word, ArrayVariable array)
            throws DataExchangerException {
        List<String> values = new ArrayList<String>();
        for (int line = marker.locate(ex, 0); line >= 0; line = marker.locate(ex, line + 1)) {
            String[] words = ex.getLine(line + lineOffset).split("[ \t]");
            if (word < 1 || word > words.length) {
                throw new DataExchangerException("Line " + (line + lineOffset + 1) + " has no word " + word);
            }
            values.add(words[word - 1]);
        }
        store(values, array);
    }

    /** The words of a line, split at runs of whitespace. */
    public static String[] words(String line) {
        String t = line.trim();
        return t.isEmpty() ? new String[0] : t.split("\\s+");
    }

    private static void store(List<String> values, ArrayVariable array) throws DataExchangerException {
        try {
            array.setDimSize(values.size());
            for (int i = 0; i < values.size(); i++) {
                array.getValueObj(i).setValue(values.get(i));
            }
        } catch (VariableException e) {
            throw new DataExchangerException(e);
        }
    }
}
