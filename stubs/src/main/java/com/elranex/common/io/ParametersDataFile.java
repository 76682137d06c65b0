// Stand-in for the host's delimited data file: rows of values split at tabs or commas, with an optional row of parameter names.
package com.elranex.common.io;

import com.elranex.sdk.exception.SDKException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ParametersDataFile {
    private final File file;
    /** The 1-based row that holds the names; -1 for none. */
    private int headerRow = -1;
    private List<String> names = new ArrayList<>();
    private String[][] data = new String[0][0];

    public ParametersDataFile(File file) {
        this.file = file;
    }

    public void setHeaderRow(int row) {
        headerRow = row;
    }

    /** Reads the file: the rows before the header row are skipped, blank lines are left out. */
    public void read() throws SDKException {
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath());
        } catch (IOException e) {
            throw new SDKException(e, "Cannot read " + file + ": " + e.getMessage());
        }
        List<String[]> rows = new ArrayList<>();
        names = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (headerRow > 0 && i + 1 < headerRow) {
                continue;
            }
            String[] cells = line.split(line.indexOf('\t') >= 0 ? "\t" : ",", -1);
            for (int j = 0; j < cells.length; j++) {
                cells[j] = cells[j].trim();
            }
            if (headerRow > 0 && i + 1 == headerRow) {
                names = new ArrayList<>(List.of(cells));
            } else if (!line.trim().isEmpty()) {
                rows.add(cells);
            }
        }
        int width = names.size();
        for (String[] r : rows) {
            width = Math.max(width, r.length);
        }
        data = new String[rows.size()][width];
        for (int i = 0; i < rows.size(); i++) {
            for (int j = 0; j < width; j++) {
                data[i][j] = j < rows.get(i).length ? rows.get(i)[j] : "";
            }
        }
    }

    /** The values, row by row, every row as wide as the widest. */
    public String[][] getDataAsString() {
        return data;
    }

    /** The names of the header row; empty without one. */
    public List<String> getParameterNames() {
        return names;
    }
}
