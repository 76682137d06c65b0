// Stand-in for the host's table of a probabilistic plan's design parameters of one category: a row a candidate parameter, with a Use check box and the attributes as columns.
package com.elranex.frameworks.designdriver.gui.random;

import com.elranex.frameworks.designdriver.gui.DesignDriverPanel;
import com.elranex.frameworks.designdriver.plan.RandomPlanImpl;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.parameters.DesignParameter;
import com.elranex.sdk.designdriver.plan.DesignPlan;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.VariableException;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;

abstract class ParametersPanel extends JPanel implements DesignDriverPanel {
    private final String category;
    /** The parameter modes offered: input and in-out, or output and in-out. */
    private final int mode;
    private final String[] attributes;
    protected final JTable table;
    private final DefaultTableModel model;
    protected RandomPlanImpl plan;
    /** Set while the table is filled, so that only the user's edits reach the plan. */
    private boolean filling;

    ParametersPanel(String category, int mode, String... attributes) {
        super(new BorderLayout());
        this.category = category;
        this.mode = mode;
        this.attributes = attributes;
        Object[] columns = new Object[attributes.length + 2];
        columns[0] = "Use";
        columns[1] = "Parameter";
        System.arraycopy(attributes, 0, columns, 2, attributes.length);
        model = new DefaultTableModel(columns, 0) {
            @Override
            public Class<?> getColumnClass(int c) {
                return c == 0 ? Boolean.class : Object.class;
            }

            @Override
            public boolean isCellEditable(int r, int c) {
                return c == 0 || c > 1 && Boolean.TRUE.equals(getValueAt(r, 0));
            }
        };
        table = new JTable(model);
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        model.addTableModelListener(e -> {
            if (!filling && e.getType() == TableModelEvent.UPDATE && e.getFirstRow() >= 0) {
                edited(e.getFirstRow(), e.getColumn());
            }
        });
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    /** Adds the parameter to the plan with default attributes taken from its current value. */
    protected abstract void addParameter(String name, double value) throws DesignDriverException;

    /** Shows the component's scalar Real and Integer parameters of the panel's modes, those in the plan checked. */
    public void setPlan(DesignPlan p) throws DesignDriverException {
        plan = (RandomPlanImpl) p;
        filling = true;
        try {
            model.setRowCount(0);
            if (plan == null || plan.getComponent() == null) {
                return;
            }
            for (DtVariable v : plan.getComponent().getParameterList()) {
                if (v.getStructure() == 1 && (v.getMode() == mode || v.getMode() == 3)
                        && (v.getType().equals(Value.REAL) || v.getType().equals(Value.INTEGER))) {
                    model.addRow(new Object[attributes.length + 2]);
                    model.setValueAt(v.getName(), model.getRowCount() - 1, 1);
                    show(model.getRowCount() - 1);
                }
            }
        } finally {
            filling = false;
        }
    }

    private DesignParameter find(String name) {
        for (DesignParameter p : plan.getDesignParameters()) {
            if (p.getCategory().equals(category) && p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    /** A limit left open (NaN) shows as an empty cell. */
    private void show(int r) {
        DesignParameter p = find((String) model.getValueAt(r, 1));
        model.setValueAt(p != null, r, 0);
        for (int i = 0; i < attributes.length; i++) {
            Value v = p == null ? null : p.getAttribute(attributes[i]);
            model.setValueAt(v == null || v.getAsString().equals("NaN") ? "" : v.getAsString(), r, i + 2);
        }
    }

    /** Use adds or removes the parameter; an attribute cell sets the attribute (empty: NaN). */
    private void edited(int r, int c) {
        String name = (String) model.getValueAt(r, 1);
        filling = true;
        try {
            DesignParameter p = find(name);
            if (c == 0 && Boolean.TRUE.equals(model.getValueAt(r, 0)) && p == null) {
                addParameter(name, ((DtScalarVariable) plan.getComponent().getParameter(name)).getValueObj().getAsReal());
            } else if (c == 0 && p != null && !Boolean.TRUE.equals(model.getValueAt(r, 0))) {
                plan.removeDesignParameter(p);
            } else if (c > 1 && p != null) {
                String text = String.valueOf(model.getValueAt(r, c)).trim();
                p.setAttributeValue(attributes[c - 2], text.isEmpty() ? "NaN" : text);
            }
        } catch (DesignDriverException | VariableException e) {
            ExceptionHandler.showError(this, e, "Cannot change " + name);
        } finally {
            show(r);
            filling = false;
        }
    }
}
