// Stand-in for the host's variable list view: the variables offered and the rule of which can be picked.
package com.elranex.desktop.sdk.gui;

import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class VariableBean extends JPanel {
    private List variables = new ArrayList();
    private VariableReferenceSelector selector;
    private int editMode;

    /** A panel showing its table. */
    public VariableBean() {
        super(new java.awt.BorderLayout());
        add(new javax.swing.JScrollPane(getTable()), java.awt.BorderLayout.CENTER);
    }

    public void setVariableList(List variables) {
        // the shared empty list cannot take additions: the bean starts a list of its own
        this.variables = variables == java.util.Collections.EMPTY_LIST ? new ArrayList() : variables;
        refresh();
    }

    private void refresh() {
        if (table != null) {
            ((AbstractTableModel) table.getModel()).fireTableDataChanged();
        }
    }

    public List getVariableList() {
        return variables;
    }

    /** A new list of the offered variables that the filter, if any, lets be shown. */
    public List getDisplayedVariableList() {
        List shown = new ArrayList();
        for (Object o : variables) {
            if (isDisplayable(new VariableReference((DtVariable) o))) {
                shown.add(o);
            }
        }
        return shown;
    }

    public void setVariableSelector(VariableReferenceSelector selector) {
        this.selector = selector;
    }

    /** True when the selector, if any, lets the variable be picked. */
    public boolean isSelectable(DtVariable v) {
        return selector == null || selector.isSelectable(new VariableReference(v), null);
    }

    public void setEditMode(int editMode) {
        this.editMode = editMode;
    }

    public int getEditMode() {
        return editMode;
    }

    private VariableReferenceFilter filter;
    /** The aggregate that the add...ToSelectedAggregate calls add members to. */
    private DtVariable selected;
    private JTable table;
    /** Told of each variable that an add... call makes (the chooser passes it on as event 0). */
    java.util.function.Consumer<VariableReference> addedListener = r -> { };

    public void setVariableFilter(VariableReferenceFilter filter) {
        this.filter = filter;
        refresh();
    }

    /** True when the filter, if any, lets the variable be shown. */
    public boolean isDisplayable(VariableReference ref) {
        return filter == null || filter.isDisplayable(ref, null, null);
    }

    /** The component whose parameters are shown first; the stand-in shows one list. */
    public void setActiveParameterComponent(String componentName) {
    }

    /** Adds a new String scalar to the offered variables. */
    public void addScalarVariable(String name) throws VariableException {
        addNew(DtModelManager.createScalarVariable(name, "com.elranex.datatype.String", 1, 1, null, null));
    }

    public void addArrayVariable(String name, int[] dims) throws VariableException {
        addNew(DtModelManager.createArrayVariable(name, "com.elranex.datatype.String", 1, 1, dims));
    }

    public void addAggregateVariable(String name) throws VariableException {
        addNew(DtModelManager.createAggregateVariable(name, 1, 1));
    }

    private void addNew(DtVariable v) {
        variables.add(v);
        if (table != null) {
            ((AbstractTableModel) table.getModel()).fireTableDataChanged();
        }
        addedListener.accept(new VariableReference(v));
    }

    public void addScalarVariableToSelectedAggregate(String name) throws VariableException {
        ((DtAggregateVariable) selected).addMember(
                DtModelManager.createScalarVariable(name, "com.elranex.datatype.String", 1, selected.getMode(), null, null));
    }

    public void addArrayVariableToSelectedAggregate(String name, int[] dims) throws VariableException {
        ((DtAggregateVariable) selected).addMember(
                DtModelManager.createArrayVariable(name, "com.elranex.datatype.String", 1, selected.getMode(), dims));
    }

    public void setSelectedVariable(VariableReference ref) {
        selected = ref == null ? null : ref.getVariable();
    }

    /** The offered variable of that name, or null. */
    public VariableReference getVariableByName(String name) {
        for (Object o : variables) {
            if (((DtVariable) o).getName().equals(name)) {
                return new VariableReference((DtVariable) o);
            }
        }
        return null;
    }

    private com.elranex.sdk.model.DtComponent currentComponent;
    private VariableReferenceDeletor deletor;
    private VariableReferenceFilter editFilter;
    private com.elranex.common.gui.helpers.SortFilterConfig sortFilterConfig;

    /** The component whose variables are shown. */
    public void setCurrentComponent(com.elranex.sdk.model.DtComponent component) {
        currentComponent = component;
    }

    public com.elranex.sdk.model.DtComponent getCurrentComponent() {
        return currentComponent;
    }

    public void setVariableDeletor(VariableReferenceDeletor deletor) {
        this.deletor = deletor;
    }

    public void setVariableEditFilter(VariableReferenceFilter filter) {
        this.editFilter = filter;
    }

    public void setSortFilterConfig(com.elranex.common.gui.helpers.SortFilterConfig config) {
        this.sortFilterConfig = config;
    }

    /** The name column of the table. */
    public javax.swing.table.TableColumn getNameColumn() {
        return column(0, "Name");
    }

    /** The value column: a scalar's value (editable in edit mode 4). */
    public javax.swing.table.TableColumn getValueColumn() {
        return column(3, "Value");
    }

    /** The mode column. */
    public javax.swing.table.TableColumn getModeColumn() {
        return column(2, "Mode");
    }

    /** The type column (the table's second). */
    public javax.swing.table.TableColumn getTypeColumn() {
        return column(1, "Type");
    }

    /** Offers each of the variables. */
    public void addVariables(List vars) {
        for (Object v : vars) {
            addNew((DtVariable) v);
        }
    }

    /** Adds the variable as a member of the referenced aggregate. */
    public void addVariableToAggregate(VariableReference ref, DtVariable member) throws VariableException {
        ((DtAggregateVariable) ref.getVariable()).addMember(member);
    }

    private static javax.swing.table.TableColumn column(int modelIndex, String header) {
        javax.swing.table.TableColumn c = new javax.swing.table.TableColumn(modelIndex);
        c.setHeaderValue(header);
        return c;
    }

    /** The table's columns, in order. */
    public void setColumns(javax.swing.table.TableColumn[] columns) {
        JTable t = getTable();
        t.setAutoCreateColumnsFromModel(false);
        javax.swing.table.TableColumnModel cm = new javax.swing.table.DefaultTableColumnModel();
        for (javax.swing.table.TableColumn c : columns) {
            cm.addColumn(c);
        }
        t.setColumnModel(cm);
    }

    public void addListSelectionListener(javax.swing.event.ListSelectionListener l) {
        getTable().getSelectionModel().addListSelectionListener(l);
    }

    /** The variable of the selected row, or null. */
    public VariableReference getSelectedVariableReference() {
        int row = getTable().getSelectedRow();
        List shown = getDisplayedVariableList();
        return row < 0 || row >= shown.size() ? null : new VariableReference((DtVariable) shown.get(row));
    }

    public void addVariable(DtVariable v) throws com.elranex.sdk.model.exceptions.DtModelException {
        addNew(v);
    }

    /** Offers the referenced variable, once where several beans share one list. */
    public void addVariable(VariableReference ref) throws com.elranex.sdk.model.exceptions.DtModelException {
        if (!variables.contains(ref.getVariable())) {
            addNew(ref.getVariable());
        }
    }

    public void removeVariable(DtVariable v) {
        variables.remove(v);
        if (table != null) {
            ((AbstractTableModel) table.getModel()).fireTableDataChanged();
        }
    }

    /** In edit mode 4 the table shows each scalar's value in column 1, for editing. */
    private boolean valueEdited(DtVariable v) {
        return editMode == 4 && v instanceof ScalarVariable;
    }

    /** The view options are not kept by the stand-in. */
    public void setViewOptionsPreferenceKey(String key) {
    }

    public void setViewOptionsEnable(boolean enable) {
    }

    /**
     * A table of the shown variables' names and types (values in edit mode 4); setColumns may also show
     * the model's columns 2 (mode) and 3 (value).
     */
    public JTable getTable() {
        if (table == null) {
            table = new JTable(new AbstractTableModel() {
                public int getRowCount() {
                    return getDisplayedVariableList().size();
                }

                public int getColumnCount() {
                    return 2;
                }

                public Object getValueAt(int row, int col) {
                    DtVariable v = (DtVariable) getDisplayedVariableList().get(row);
                    if (col == 2) {
                        String[] modes = {"", "Input", "Output", "In/Out", "Local"};
                        return v.getMode() >= 0 && v.getMode() < modes.length ? modes[v.getMode()] : "";
                    } else if (col == 3 || col == 1 && valueEdited(v)) {
                        Object x = v instanceof ScalarVariable ? ((ScalarVariable) v).getValueObj() : "";
                        return x instanceof FileValueType ? ((FileValueType) x).getHandler().getConfigDisplayString() : x.toString();
                    }
                    return col == 0 ? v.getName() : v.getType();
                }

                public boolean isCellEditable(int row, int col) {
                    return (col == 1 || col == 3) && valueEdited((DtVariable) getDisplayedVariableList().get(row));
                }

                /** Edit mode 4: a scalar's value typed in the table goes into the variable itself. */
                public void setValueAt(Object value, int row, int col) {
                    try {
                        ((ScalarVariable) getDisplayedVariableList().get(row)).getValueObj().setValue(String.valueOf(value));
                    } catch (VariableException e) {
                        // not a value of the variable's datatype: it keeps its value
                    }
                }
            });
        }
        return table;
    }
}
