package com.elranex.component.abaqus.util;

import java.util.ArrayList;

/**
 * A record of an input file that holds parameters: the file and its first line, the parameter
 * names with the index of their field in the record, and the record's comma-separated values.
 * toString gives the line definition that the executor rewrites the file from:
 * "beam.inp,4@Steel_Elastic_1_E+0,Steel_Elastic_1_nu+1@200000., 0.3".
 */
public class AbqLine {
    private final ArrayList<String[]> names;
    private final String[] values;
    private final long firstLine;
    private final String file;

    /**
     * @param names {name, field index} pairs
     * @param values the record's fields, as split at the commas
     * @param firstLine the 1-based line number of the record's first line
     * @param file the name of the file
     */
    public AbqLine(ArrayList<String[]> names, String[] values, long firstLine, String file) {
        this.names = names;
        this.values = values;
        this.firstLine = firstLine;
        this.file = file;
    }

    public ArrayList<String[]> getNames() {
        return names;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(file).append(',').append(firstLine).append('@');
        for (int i = 0; i < names.size(); i++) {
            sb.append(i > 0 ? "," : "").append(names.get(i)[0]).append('+').append(names.get(i)[1]);
        }
        sb.append('@').append(String.join(",", values));
        return sb.toString();
    }
}
