// Stand-in for the host's parameter table: a row a variable (filtered), the model's columns and name, display name, description, value, mode and type columns.
package com.elranex.desktop.sdk.gui;

import com.elranex.common.gui.ETreeTable;
import com.elranex.common.gui.helpers.VariableBeanValueColumn;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableReference;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

public class EsiParameterTable extends JPanel {
    private final EsiParameterTableModel model;
    private final List<VariableReference> all = new ArrayList<>();
    private final List<VariableReference> rows = new ArrayList<>();
    private final Set<Integer> editable = new HashSet<>();
    private final ETreeTable table = new ETreeTable();
    private final Rows tableModel = new Rows();
    private VariableReferenceFilter filter;

    /** @param vars the variables (or references) to list */
    public EsiParameterTable(EsiParameterTableModel model, List<?> vars, boolean showContainers) {
        super(new BorderLayout());
        this.model = model;
        if (vars != null) {
            for (Object v : vars) {
                all.add(v instanceof VariableReference ? (VariableReference) v : VariableReference.create((Variable) v));
            }
        }
        table.setAutoCreateColumnsFromModel(false);
        table.setModel(tableModel);
        int[] structure = model.getColumnStructure();
        for (int i = 0; i < structure.length; i++) {
            TableColumn c = structure[i] == -996 ? new VariableBeanValueColumn(i) : new TableColumn(i);
            c.setHeaderValue(tableModel.getColumnName(i));
            if (structure[i] > 0) {
                c.setMaxWidth(40);
                editable.add(i);
            }
            table.addColumn(c);
        }
        add(new JScrollPane(table), BorderLayout.CENTER);
        refresh();
    }

    public JTable getTable() {
        return table;
    }

    public void setVariableFilter(VariableReferenceFilter filter) {
        this.filter = filter;
        refresh();
    }

    /** Which kinds of variable may be chosen; the stand-in lists whatever the filter lets through. */
    public void setAllowedVariableChoices(int choices) {
    }

    /** The variables of the rows shown. */
    public List<Variable> getVariableList() {
        List<Variable> list = new ArrayList<>();
        for (VariableReference r : rows) {
            list.add(r.getVariable());
        }
        return list;
    }

    /** Replaces the variables listed. */
    public void setVariableList(List<? extends Variable> vars) {
        all.clear();
        for (Variable v : vars) {
            all.add(VariableReference.create(v));
        }
        refresh();
    }

    /** The references of the rows shown. */
    public List<VariableReference> getVariableReferenceList() {
        return new ArrayList<>(rows);
    }

    /** The highlighted rows. */
    public List<VariableTreeNode> getSelectedNodes() {
        List<VariableTreeNode> nodes = new ArrayList<>();
        for (int row : table.getSelectedRows()) {
            nodes.add(new VariableTreeNode(rows.get(table.convertRowIndexToModel(row))));
        }
        return nodes;
    }

    /** Whether an array's elements get rows of their own; the stand-in shows an array as one row. */
    public void setArrayElementsExposed(boolean exposed) {
    }

    /** Edit mode 0 lets names be edited in the name column (each edit is told to the variable change listeners); any other keeps them read-only, as by default. */
    public void setEditMode(int mode) {
        editMode = mode;
    }

    /** A sort on the name column orders the rows by name. */
    public void setSortFilterConfig(com.elranex.common.gui.helpers.SortFilterConfig config) {
        int[] structure = model.getColumnStructure();
        int[] info = config.getSortInfo();
        sortByName = false;
        for (int i = 0; i < info.length && i < structure.length; i++) {
            sortByName |= info[i] != 0 && structure[i] == -999;
        }
        refresh();
    }

    public void addVariableChangeListener(com.elranex.desktop.sdk.gui.events.VariableChangeEventListener l) {
        changeListeners.add(l);
    }

    public void removeVariableChangeListener(com.elranex.desktop.sdk.gui.events.VariableChangeEventListener l) {
        changeListeners.remove(l);
    }

    private int editMode = -1;
    private boolean sortByName;
    private final List<com.elranex.desktop.sdk.gui.events.VariableChangeEventListener> changeListeners = new ArrayList<>();

    public void addVariable(VariableReference ref) {
        all.add(ref);
        refresh();
    }

    public void removeVariable(Variable var) {
        all.removeIf(r -> r.getVariable() == var);
        refresh();
    }

    public void deleteVariable(Variable var) {
        removeVariable(var);
    }

    public VariableReference getSelectedVariableReference() {
        int row = table.getSelectedRow();
        return row < 0 ? null : rows.get(table.convertRowIndexToModel(row));
    }

    public EsiParameterTable(EsiParameterTableModel model, List<?> vars) {
        this(model, vars, false);
    }

    /** The references of the selected rows (empty when none is selected). */
    public VariableReference[] getSelectedVariableReferenceList() {
        int[] selected = table.getSelectedRows();
        VariableReference[] refs = new VariableReference[selected.length];
        for (int i = 0; i < selected.length; i++) {
            refs[i] = rows.get(table.convertRowIndexToModel(selected[i]));
        }
        return refs;
    }

    /** Selects the rows of the references; add keeps the rows selected already. */
    public void setSelectedVariableSet(java.util.Set<VariableReference> refs, boolean add) {
        if (!add) {
            table.clearSelection();
        }
        for (int i = 0; i < rows.size(); i++) {
            if (refs.contains(rows.get(i))) {
                int row = table.convertRowIndexToView(i);
                table.addRowSelectionInterval(row, row);
            }
        }
    }

    public void setSelectedVariable(VariableReference ref) {
        setSelectedVariableSet(java.util.Collections.singleton(ref), false);
    }

    public void clearSelection() {
        table.clearSelection();
    }

    /** The reference listed for the variable, or a new one. */
    public VariableReference getReferenceForVariable(Variable var) {
        for (VariableReference r : all) {
            if (r.getVariable() == var && r.getIndexes() == null) {
                return r;
            }
        }
        return VariableReference.create(var);
    }

    /** The listed reference of the variable of that name; null when none. */
    public VariableReference getVariableByName(String name) {
        for (VariableReference r : all) {
            if (r.getVariable().getName().equals(name)) {
                return r;
            }
        }
        return null;
    }

    public void addVariable(Variable var) {
        addVariable(VariableReference.create(var));
    }

    public void addVariables(List<? extends Variable> vars) {
        for (Variable v : vars) {
            all.add(VariableReference.create(v));
        }
        refresh();
    }

    public void deleteVariables(java.util.Collection<? extends Variable> vars) {
        all.removeIf(r -> vars.stream().anyMatch(v -> v == r.getVariable()));
        refresh();
    }

    /** Lists these variables (or references) in place of those listed. */
    public void setVariableList(java.util.Collection<?> vars) {
        all.clear();
        for (Object v : vars) {
            all.add(v instanceof VariableReference ? (VariableReference) v : VariableReference.create((Variable) v));
        }
        refresh();
    }

    /** Which rows the user may delete; the stand-in's table has no delete action of its own. */
    public void setVariableDeletor(VariableReferenceDeletor deletor) {
    }

    public TableColumn getModeColumn() {
        return column(-997);
    }

    public TableColumn getTypeColumn() {
        return column(-998);
    }

    public TableColumn getDescriptionColumn() {
        return column(-995);
    }

    public TableColumn getValueColumn() {
        return column(-996);
    }

    public TableColumn getNameColumn() {
        return column(-999);
    }

    public TableColumn getDisplayNameColumn() {
        return column(-994);
    }

    public void setColumnEditable(TableColumn column, boolean edit) {
        if (column == null) {
            return;
        }
        if (edit) {
            editable.add(column.getModelIndex());
        } else {
            editable.remove(column.getModelIndex());
        }
    }

    public void tableStructureChanged() {
        refresh();
    }

    public void updateDisplay() {
        tableModel.fireTableDataChanged();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        table.setEnabled(enabled);
    }

    private TableColumn column(int id) {
        int[] structure = model.getColumnStructure();
        for (int i = 0; i < structure.length; i++) {
            if (structure[i] == id) {
                return table.getColumnModel().getColumn(i);
            }
        }
        return null;
    }

    private void refresh() {
        rows.clear();
        for (VariableReference r : all) {
            if (filter == null || filter.isDisplayable(r, null, null)) {
                rows.add(r);
            }
        }
        if (sortByName) {
            rows.sort((a, b) -> a.getVariable().getName().compareTo(b.getVariable().getName()));
        }
        tableModel.fireTableDataChanged();
    }

    private static String valueText(VariableReference r) {
        try {
            Variable v = r.getVariable();
            if (r.getIndexes() == null && v instanceof ArrayVariable) {
                List<String> s = new ArrayList<>();
                for (Value x : ((ArrayVariable) v).getValueList()) {
                    s.add(x.getAsString());
                }
                return s.toString();
            }
            return v instanceof ScalarVariable || r.getIndexes() != null ? r.getValueObj().getAsString() : "";
        } catch (Exception e) {
            return "";
        }
    }

    private class Rows extends AbstractTableModel {
        public int getRowCount() {
            return rows.size();
        }

        public int getColumnCount() {
            return model.getColumnStructure().length;
        }

        @Override
        public String getColumnName(int col) {
            switch (model.getColumnStructure()[col]) {
                case -999:
                    return "Name";
                case -994:
                    return "Display Name";
                case -995:
                    return "Description";
                case -996:
                    return "Value";
                case -997:
                    return "Mode";
                case -998:
                    return "Type";
                default:
                    return model.getColumnName(col + 1);
            }
        }

        @Override
        public Class<?> getColumnClass(int col) {
            int id = model.getColumnStructure()[col];
            return id > 0 && (model.getColumnType(id) == 1 || model.getColumnType(id) == 6) ? Boolean.class
                    : String.class;
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            int id = model.getColumnStructure()[col];
            if (id == -999 && editMode == 0) {
                return table.isEnabled();
            }
            return table.isEnabled() && editable.contains(col)
                    && (id < 0 || model.isCellEditable(rows.get(row), col + 1));
        }

        public Object getValueAt(int row, int col) {
            VariableReference r = rows.get(row);
            switch (model.getColumnStructure()[col]) {
                case -999:
                    return r.getVariable().getName();
                case -994:
                    return r.getDisplayName();
                case -995:
                    return ((com.elranex.sdk.model.DtVariable) r.getVariable()).getDescription();
                case -996:
                    return valueText(r);
                case -997:
                    return com.elranex.sdk.vars.VariableUtil.getModeDesc(r.getMode());
                case -998:
                    return r.getType().substring(r.getType().lastIndexOf('.') + 1);
                default:
                    return model.getValueAt(r, col + 1);
            }
        }

        @Override
        public void setValueAt(Object value, int row, int col) {
            VariableReference r = rows.get(row);
            int id = model.getColumnStructure()[col];
            if (id > 0) {
                model.setValueAt(r, col + 1, value);
            } else if (id == -999 && editMode == 0) {
                try {
                    ((com.elranex.sdk.model.DtVariable) r.getVariable()).setName(String.valueOf(value).trim());
                } catch (Exception e) {
                    com.elranex.sdk.log.SysLog.log(3, e, "Cannot rename " + r);
                }
                for (com.elranex.desktop.sdk.gui.events.VariableChangeEventListener l : new ArrayList<>(changeListeners)) {
                    l.variablePropertyChanged(new com.elranex.desktop.sdk.gui.events.VariableChangeEventVB(r.getVariable(),
                            com.elranex.desktop.sdk.gui.events.VariableChangeEventVB.NAME));
                }
            } else if (id == -996 && r.getVariable() instanceof ScalarVariable) {
                try {
                    r.getValueObj().setValue(String.valueOf(value));
                } catch (Exception e) {
                    com.elranex.sdk.log.SysLog.log(3, e, "Cannot set the value of " + r);
                }
            }
            fireTableRowsUpdated(row, row);
        }
    }
}
