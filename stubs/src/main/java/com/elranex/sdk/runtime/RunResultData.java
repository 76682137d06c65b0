// Stand-in for the host's results of a run as a post-processor reads them: the component run, its runs' contexts as rows.
package com.elranex.sdk.runtime;

import com.elranex.sdk.model.DtComponent;

public class RunResultData {
    private final DtComponent component;

    public RunResultData(DtComponent component) {
        this.component = component;
    }

    public DtComponent getComponent() {
        return component;
    }

    /** The run contexts of the component, one a row (a run), in run order. */
    private java.util.List<Context> rows = new java.util.ArrayList<>();

    public RunResultData(DtComponent component, java.util.List<Context> rows) {
        this(component);
        this.rows = rows;
    }

    public int getNumRows() {
        return rows.size();
    }

    /** The value that the component's variable (a parameter or a member, by its path) had in the run of the row. */
    public Object getValue(int row, com.elranex.sdk.vars.Variable variable) throws com.elranex.sdk.vars.VariableException {
        return new com.elranex.sdk.vars.VariableReference(rows.get(row),
                com.elranex.sdk.vars.VariableUtil.getVariablePathAsString(variable)).getValueObj();
    }
}
