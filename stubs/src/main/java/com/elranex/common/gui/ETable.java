// Stand-in for the host's table widget.
package com.elranex.common.gui;

import com.elranex.common.gui.helpers.SortFilterConfig;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class ETable extends JTable {
    public ETable() {
    }

    public ETable(TableModel model) {
        super(model);
    }

    /** Sorting by header clicks; the stand-in never sorts. */
    public void setSortEnabled(boolean enabled) {
    }

    public TableModel getTableModel() {
        return getModel();
    }

    /** Sorting and filtering are not offered by the stand-in; the rows keep the model's order. */
    public void setSortFilterConfig(SortFilterConfig config, boolean apply) {
    }
}
