// Stand-in for the host's value column of a parameter table.
package com.elranex.common.gui.helpers;

import javax.swing.table.TableColumn;

public class VariableBeanValueColumn extends TableColumn {
    private boolean viewOnly;

    public VariableBeanValueColumn(int modelIndex) {
        super(modelIndex);
    }

    public void setViewOnly(boolean viewOnly) {
        this.viewOnly = viewOnly;
    }

    public boolean isViewOnly() {
        return viewOnly;
    }
}
