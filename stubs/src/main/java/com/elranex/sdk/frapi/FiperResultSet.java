// Stand-in for the host's result set: one row per run, the values of the requested variables.
package com.elranex.sdk.frapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FiperResultSet {
    private final List<Map<VariableDescriptor, Object>> rows = new ArrayList<>();
    private boolean complete;

    public synchronized int getNumRows() {
        return rows.size();
    }

    /** The value of the variable in the 1-based row; null when the row or value is not there (yet). */
    public synchronized Object getValue(int row, VariableDescriptor variable) {
        return row < 1 || row > rows.size() ? null : rows.get(row - 1).get(variable);
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    synchronized void add(Map<VariableDescriptor, Object> row) {
        rows.add(row);
    }

    synchronized void setComplete() {
        complete = true;
    }
}
