// Stand-in for the host's model of a parameter table's own columns (positive IDs in the column structure).
package com.elranex.desktop.sdk.gui;

import com.elranex.sdk.vars.VariableReference;

public interface EsiParameterTableModel {
    /** The columns in order: a positive ID is the model's column, -999 name, -994 display name, -995 description, -996 value. */
    int[] getColumnStructure();

    /** The header of the model's column at that 1-based position. */
    String getColumnName(int column);

    /** The kind of the model's column of that ID: 1 or 6 a check box. */
    int getColumnType(int columnId);

    Object getValueAt(VariableReference ref, int column);

    void setValueAt(VariableReference ref, int column, Object value);

    boolean isCellEditable(VariableReference ref, int column);

    Object[] getChoiceValues(int column);
}
