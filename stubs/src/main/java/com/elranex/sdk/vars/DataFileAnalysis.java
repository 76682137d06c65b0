// Stand-in for the host's analysis of a delimited data file: its delimiter, row of column names, first data row, and the parameters its columns go to.
package com.elranex.sdk.vars;

import com.elranex.sdk.gui.EWizard;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataFileAnalysis {
    /** The delimiters tried, in order of preference. */
    private static final char[] DELIMITERS = {'\t', ',', ';', ' '};
    /** The lines read for the analysis and the wizard's preview. */
    private static final int MAX_LINES = 200;

    private final File dataFile;
    private final List<String> lines = new ArrayList<>();
    private char delimiter = '\t';
    /** The 0-based line of column names; -1 for none. */
    private int headerRow = -1;
    /** The 0-based line of the first data row, which is the number of lines skipped. */
    private int firstRow;
    private boolean skipBadRows;
    private boolean accepted;
    private VariableReference[] indexToVarMap = new VariableReference[0];
    private EWizard wizard;

    /** Reads the start of the file and guesses its delimiter, row of names and first data row. */
    public DataFileAnalysis(File dataFile) throws IOException {
        this.dataFile = dataFile;
        try (BufferedReader r = new BufferedReader(new FileReader(dataFile))) {
            for (String l; lines.size() < MAX_LINES && (l = r.readLine()) != null; ) {
                lines.add(l);
            }
        }
        analyze();
    }

    /**
     * The delimiter is the one giving the same count of values (more than one) on the most lines. The
     * first data row is the first line of that count whose numeric values fall in the columns where the
     * last line has them; the line before it, when it has values, holds the column names.
     */
    private void analyze() {
        int best = 0;
        int bestCount = 1;
        for (char d : DELIMITERS) {
            List<Integer> counts = new ArrayList<>();
            for (String l : lines) {
                String[] v = DataImporterUtils.split(l, d);
                if (v != null) {
                    counts.add(v.length);
                }
            }
            for (int c : counts) {
                int n = Collections.frequency(counts, c);
                if (c > 1 && n > best) {
                    best = n;
                    bestCount = c;
                    delimiter = d;
                }
            }
        }
        String last = null;
        for (String l : lines) {
            if (DataImporterUtils.split(l, delimiter) != null) {
                last = l;
            }
        }
        if (last == null) {
            return;
        }
        String pattern = numericPattern(DataImporterUtils.split(last, delimiter));
        firstRow = lines.indexOf(last);
        for (int i = 0; i < lines.size(); i++) {
            String[] v = DataImporterUtils.split(lines.get(i), delimiter);
            if (v != null && (v.length == bestCount || bestCount == 1) && numericPattern(v).equals(pattern)) {
                firstRow = i;
                break;
            }
        }
        headerRow = firstRow > 0 && DataImporterUtils.split(lines.get(firstRow - 1), delimiter) != null
                && pattern.contains("n") ? firstRow - 1 : -1;
    }

    /** "n" for each numeric value, "t" for each other. */
    private static String numericPattern(String[] values) {
        StringBuilder p = new StringBuilder();
        for (String v : values) {
            p.append(isNumber(v) ? 'n' : 't');
        }
        return p.toString();
    }

    /** True when the text reads as a number (thousands separators allowed). */
    public static boolean isNumber(String s) {
        try {
            Double.parseDouble(DataImporterUtils.stripThousands(s));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public File getDataFile() {
        return dataFile;
    }

    /** The first lines of the file. */
    public List<String> getLines() {
        return lines;
    }

    public char getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(char delimiter) {
        this.delimiter = delimiter;
    }

    public int getHeaderRow() {
        return headerRow;
    }

    public void setHeaderRow(int headerRow) {
        this.headerRow = headerRow;
    }

    public int getFirstRow() {
        return firstRow;
    }

    public void setFirstRow(int firstRow) {
        this.firstRow = firstRow;
    }

    public boolean getSkipBadRows() {
        return skipBadRows;
    }

    public void setSkipBadRows(boolean skipBadRows) {
        this.skipBadRows = skipBadRows;
    }

    /** The data rows among the first lines, split. */
    public List<String[]> getDataRows() {
        List<String[]> rows = new ArrayList<>();
        for (int i = firstRow; i < lines.size(); i++) {
            String[] v = DataImporterUtils.split(lines.get(i), delimiter);
            if (v != null) {
                rows.add(v);
            }
        }
        return rows;
    }

    /** The most values that a data row has. */
    public int getColumnCount() {
        int n = 0;
        for (String[] r : getDataRows()) {
            n = Math.max(n, r.length);
        }
        return n;
    }

    /** The columns' names: from the row of names, else Column1, Column2, ... */
    public String[] getColumnNames() {
        String[] names = new String[getColumnCount()];
        String[] header = headerRow >= 0 && headerRow < lines.size()
                ? DataImporterUtils.split(lines.get(headerRow), delimiter) : null;
        for (int i = 0; i < names.length; i++) {
            boolean named = header != null && i < header.length && !header[i].isEmpty();
            names[i] = named ? header[i] : "Column" + (i + 1);
        }
        return names;
    }

    public EWizard getWizard() {
        return wizard;
    }

    public void setWizard(EWizard wizard) {
        this.wizard = wizard;
    }

    /** True once the wizard finished with the file. */
    public boolean dataFileAccepted() {
        return accepted;
    }

    public void setDataFileAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    /** For each column, by index, the reference to the parameter it goes to (saved to the database when imported). */
    public VariableReference[] getIndexToVarMap() {
        return indexToVarMap;
    }

    public void setIndexToVarMap(VariableReference[] indexToVarMap) {
        this.indexToVarMap = indexToVarMap;
    }
}
