// Stand-in for the host's cell renderer and editor of a variable table column; subclasses read and write the value through the row's variable reference.
package com.elranex.common.gui.helpers;

import com.elranex.sdk.vars.VariableReference;

import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public abstract class AbstractVariableRenderEditor extends AbstractCellEditor implements TableCellRenderer, TableCellEditor {
    /** The text field that edits a cell unless a subclass gives another editor. */
    protected JTextField defaultEditor;
    /** Ends the edit; subclasses hang it on editors that fire actions. */
    protected final ActionListener actionListener = e -> stopCellEditing();
    private final DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
    private VariableReference editing;
    private JComponent editor;

    protected AbstractVariableRenderEditor() {
        initEditor();
    }

    public void initEditor() {
        defaultEditor = new JTextField();
        defaultEditor.addActionListener(actionListener);
    }

    public abstract Object getValue(VariableReference reference);

    public abstract void setValue(VariableReference reference, Object value);

    public JComponent getEditorComponent(VariableReference reference, Object value) {
        defaultEditor.setText(value == null ? "" : value.toString());
        return defaultEditor;
    }

    public Object getEditorValue(JComponent editor) {
        return ((JTextField) editor).getText();
    }

    /** The cell shows the value read through the reference when the cell holds one. */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus,
            int row, int column) {
        Object shown = value instanceof VariableReference ? getValue((VariableReference) value) : value;
        return renderer.getTableCellRendererComponent(table, shown, selected, focus, row, column);
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean selected, int row, int column) {
        editing = value instanceof VariableReference ? (VariableReference) value : null;
        editor = editing == null ? null : getEditorComponent(editing, getValue(editing));
        return editor;
    }

    public Object getCellEditorValue() {
        return editor == null ? null : getEditorValue(editor);
    }

    @Override
    public boolean stopCellEditing() {
        if (editing != null && editor != null) {
            setValue(editing, getEditorValue(editor));
        }
        return super.stopCellEditing();
    }
}
