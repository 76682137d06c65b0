// Stand-in for the host's table of a plan's design parameters: a row a candidate parameter, with a Use check box, the design parameter's attributes and the parameter's value as columns.
package com.elranex.frameworks.designdriver.gui;

import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.parameters.DesignParameter;
import com.elranex.sdk.designdriver.plan.DOEPlan;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.VariableException;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

public abstract class DesignParametersTable extends JPanel {
    private static final String USE = "Use";
    private static final String VALUE = "Value";

    protected DOEPlan plan;
    private final List<String> columns = new ArrayList<>();
    private final DefaultTableModel model;
    private final JTable table;
    private final Map<String, TableColumn> hidden = new HashMap<>();
    private final Set<Integer> readOnly = new HashSet<>();
    private boolean attributesEditable = true;
    private List<String> allowedTypes = Arrays.asList(Value.REAL, Value.INTEGER);
    private String[] labels;
    /** Set while the table itself writes its cells, so that only the user's edits reach the plan. */
    private boolean updating;

    /** A table with these attribute columns between the parameter's name and its value. */
    protected DesignParametersTable(String... attributes) {
        super(new BorderLayout());
        columns.add(USE);
        columns.add("Parameter");
        columns.addAll(Arrays.asList(attributes));
        columns.add(VALUE);
        model = new DefaultTableModel(columns.toArray(), 0) {
            @Override
            public Class<?> getColumnClass(int c) {
                return c == 0 ? Boolean.class : Object.class;
            }

            @Override
            public boolean isCellEditable(int r, int c) {
                return c == 0 || c > 1 && c < columns.size() - 1 && attributesEditable && !readOnly.contains(c)
                        && Boolean.TRUE.equals(getValueAt(r, 0));
            }
        };
        table = new JTable(model);
        for (int i = 0; i < columns.size(); i++) {
            table.getColumnModel().getColumn(i).setIdentifier(columns.get(i));
        }
        table.getColumnModel().getColumn(1).setHeaderValue(getDesignParameterTypeLabel(false));
        model.addTableModelListener(e -> {
            if (!updating && e.getType() == TableModelEvent.UPDATE && e.getColumn() >= 0) {
                for (int r = e.getFirstRow(); r <= e.getLastRow(); r++) {
                    edited(r, e.getColumn());
                }
            }
        });
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    /** The label of the kind of design parameter, e.g. "Factor"; the Parameter column's header. */
    protected String getDesignParameterTypeLabel(boolean plural) {
        return labels == null ? (plural ? "Parameters" : "Parameter") : labels[plural ? 1 : 0];
    }

    public void setDesignParameterTypeLabels(String singular, String plural) {
        labels = new String[] {singular, plural};
        table.getColumnModel().getColumn(table.getColumnModel().getColumnIndex("Parameter"))
                .setHeaderValue(singular);
    }

    /** The parameters a row may be shown for (those of an allowed type are). */
    protected abstract List<DtVariable> getCandidates();

    /** The plan's design parameters of this table's kind. */
    protected abstract List<DesignParameter> getDesignParameters();

    /** Adds the parameter to the plan as this table's kind. */
    protected abstract void add(String name) throws DesignDriverException;

    public void setAllowedVariableTypes(String[] types) {
        allowedTypes = Arrays.asList(types);
    }

    /** Shows the candidate parameters, those in the plan checked with their attributes. */
    public void updateDisplay() {
        if (plan == null) {
            return;
        }
        updating = true;
        try {
            model.setRowCount(0);
            for (DtVariable v : getCandidates()) {
                if (v.getStructure() == 1 && allowedTypes.contains(v.getType())) {
                    Object[] row = new Object[columns.size()];
                    row[1] = v.getName();
                    row[row.length - 1] = ((DtScalarVariable) v).getValueObj().getAsString();
                    model.addRow(row);
                    showAttributes(model.getRowCount() - 1);
                }
            }
        } catch (VariableException e) {
            ExceptionHandler.showError(this, e, "Cannot show the parameters");
        } finally {
            updating = false;
        }
    }

    private DesignParameter find(String name) {
        for (DesignParameter p : getDesignParameters()) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    private void showAttributes(int r) throws VariableException {
        DesignParameter p = find((String) model.getValueAt(r, 1));
        model.setValueAt(p != null, r, 0);
        for (int c = 2; c < columns.size() - 1; c++) {
            Value v = p == null ? null : p.getAttribute(columns.get(c));
            model.setValueAt(v == null ? null : v.getAsString(), r, c);
        }
    }

    /** Writes the user's edit of a cell into the plan: Use adds or removes the parameter, an attribute cell sets it. */
    private void edited(int r, int c) {
        String name = (String) model.getValueAt(r, 1);
        updating = true;
        try {
            DesignParameter p = find(name);
            if (c == 0 && Boolean.TRUE.equals(model.getValueAt(r, 0)) && p == null) {
                add(name);
            } else if (c == 0 && p != null && !Boolean.TRUE.equals(model.getValueAt(r, 0))) {
                plan.removeDesignParameter(p);
            } else if (c > 1 && p != null) {
                p.setAttributeValue(columns.get(c), String.valueOf(model.getValueAt(r, c)));
            }
            showAttributes(r);
        } catch (DesignDriverException | VariableException e) {
            ExceptionHandler.showError(this, e, "Cannot change " + name);
        } finally {
            updating = false;
        }
    }

    /** Ends a cell edit in progress, so that it reaches the plan. */
    public void invokeAllChanges() {
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
    }

    public JTable getTable() {
        return table;
    }

    /** The shown columns, in view order. */
    public TableColumn[] getColumns() {
        return Collections.list(table.getColumnModel().getColumns()).toArray(new TableColumn[0]);
    }

    public void setColumnEditable(TableColumn column, boolean editable) {
        if (editable) {
            readOnly.remove(column.getModelIndex());
        } else {
            readOnly.add(column.getModelIndex());
        }
    }

    /** Shows or hides an attribute's column; the last flag is not used by the stand-in. */
    public void setShowAttribute(String attribute, boolean show, boolean always) {
        if (!show && !hidden.containsKey(attribute) && columns.subList(2, columns.size() - 1).contains(attribute)) {
            TableColumn col = table.getColumn(attribute);
            table.removeColumn(col);
            hidden.put(attribute, col);
        } else if (show && hidden.containsKey(attribute)) {
            table.addColumn(hidden.remove(attribute));
        }
    }

    public void setShowAttributes(boolean show) {
        for (String a : columns.subList(2, columns.size() - 1)) {
            setShowAttribute(a, show, false);
        }
    }

    /** Moves the parameter's value column to that view position. */
    public void showValueColumn(int position) {
        int from = table.getColumnModel().getColumnIndex(VALUE);
        table.moveColumn(from, Math.min(position, table.getColumnCount() - 1));
    }

    public void allowAttributeEditing(boolean allow) {
        attributesEditable = allow;
    }

    /** The stand-in's table has no column filter, attribute creation or mapping, or action icons. */
    public void setColumnFilterVisible(boolean visible) {
    }

    public void allowAttributeCreation(boolean allow) {
    }

    public void allowAttributeMapping(boolean allow) {
    }

    public void setShowActionIconsOnly(boolean iconsOnly) {
    }
}
