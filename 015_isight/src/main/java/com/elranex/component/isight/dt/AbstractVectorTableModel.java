/*
 * Exposes a list supplied by a subclass as a Swing table: rows and row objects come from
 * getArrayList, headers from a replaceable name array, and cell values from the subclass's
 * getValueAt.
 */
package com.elranex.component.isight.dt;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public abstract class AbstractVectorTableModel extends AbstractTableModel {
    private String[] columnNames = new String[0];

    protected AbstractVectorTableModel(final String[] columnNames) {
	this.columnNames = columnNames;
    }

    public void setColumns(final String[] columns) {
	columnNames = columns;
	fireTableStructureChanged();
    }

    public String getColumnName(final int col) {
        // A null name shows as an empty header; an index outside the array still throws.
        if (columnNames[col] != null) {
            return columnNames[col];
        } else {
            return "";
        }
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public int getRowCount() {
        return getArrayList().size();
    }

    @Override
    public abstract Object getValueAt(int row, int col);

    public Object getObjectAt(final int row) {
	return getArrayList().get(row);
    }

    protected abstract ArrayList getArrayList();
}
