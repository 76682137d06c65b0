// Stand-in for the host's table cell renderer and editor of variable values (shown as text, not edited).
package com.elranex.common.gui.helpers;

import java.awt.Color;
import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class ValueEditorRenderer extends AbstractCellEditor implements TableCellRenderer, TableCellEditor {
    private final JLabel label = new JLabel();
    private Object value;

    public ValueEditorRenderer() {
        label.setOpaque(true);
    }

    public void setDefaultBackground(Color c) {
        label.setBackground(c);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus,
            int row, int column) {
        label.setText(value == null ? "" : value.toString());
        label.setForeground(selected ? table.getSelectionForeground() : table.getForeground());
        return label;
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean selected, int row, int column) {
        this.value = value;
        return getTableCellRendererComponent(table, value, true, true, row, column);
    }

    public Object getCellEditorValue() {
        return value;
    }
}
