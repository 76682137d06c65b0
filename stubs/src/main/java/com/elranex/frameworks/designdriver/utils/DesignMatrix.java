// Stand-in for the host's design matrix: one column a factor (assigned by name), one row a run.
package com.elranex.frameworks.designdriver.utils;

import java.util.ArrayList;
import java.util.List;

public class DesignMatrix {
    private final List<String> assignments;
    private final List<double[]> rows = new ArrayList<>();

    /** A matrix whose columns are assigned to these factors, in order. */
    public DesignMatrix(List<String> assignments) {
        this.assignments = new ArrayList<>(assignments);
    }

    public int getNumColumns() {
        return assignments.size();
    }

    public int getNumRows() {
        return rows.size();
    }

    /** The factor of the column. */
    public String getAssignment(int column) {
        return assignments.get(column);
    }

    /** True when a column is assigned to the factor. */
    public boolean isAssigned(String name) {
        return assignments.contains(name);
    }

    public void addRow(double[] row) {
        rows.add(row.clone());
    }

    public double getValue(int row, int column) {
        return rows.get(row)[column];
    }
}
