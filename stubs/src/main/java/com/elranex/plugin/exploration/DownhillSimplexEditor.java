// Part of the exploration strategy stand-in: its editor, with the design variables, the objectives and constraints, and the options as tables.
package com.elranex.plugin.exploration;

import com.elranex.frameworks.designdriver.gui.DesignDriverTabbedPane;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.parameters.DesignParameter;
import com.elranex.sdk.designdriver.plan.DesignPlan;
import com.elranex.sdk.designdriver.plan.ExplorationPlan;
import com.elranex.sdk.designdriver.techniques.Option;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.VariableException;

import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

class DownhillSimplexEditor extends DesignDriverTabbedPane {
    private static final String MINIMIZE = "Minimize";
    private static final String MAXIMIZE = "Maximize";
    private static final String CONSTRAINT = "Constraint";

    private final DownhillSimplex strategy;
    /** The component's scalar Real and Integer inputs. */
    private final JTable variables = table(new Object[] {"Use", "Parameter", "Lower Bound", "Start Value", "Upper Bound"},
            Boolean.class, String.class, Double.class, Double.class, Double.class);
    /** The component's scalar Real and Integer outputs; a blank bound of a constraint is open. */
    private final JTable responses = table(new Object[] {"Parameter", "Use", "Weight", "Lower Bound", "Upper Bound"},
            String.class, String.class, Double.class, Double.class, Double.class);
    private final JTable options = table(new Object[] {"Option", "Value"}, String.class, String.class);

    DownhillSimplexEditor(DownhillSimplex strategy, ExplorationPlan plan) throws DesignDriverException {
        this.strategy = strategy;
        responses.getColumnModel().getColumn(1).setCellEditor(
                new DefaultCellEditor(new JComboBox<>(new String[] {"", MINIMIZE, MAXIMIZE, CONSTRAINT})));
        addTab("Design Variables", new JScrollPane(variables));
        addTab("Objectives and Constraints", new JScrollPane(responses));
        addTab("Options", new JScrollPane(options));
        setPlan(plan);
    }

    /** A table of columns of these classes; the column of names is not editable. */
    private static JTable table(Object[] columns, Class<?>... classes) {
        return new JTable(new DefaultTableModel(columns, 0) {
            @Override
            public Class<?> getColumnClass(int c) {
                return classes[c];
            }

            @Override
            public boolean isCellEditable(int r, int c) {
                return !getColumnName(c).equals("Parameter") && !getColumnName(c).equals("Option");
            }
        });
    }

    private static DefaultTableModel model(JTable t) {
        return (DefaultTableModel) t.getModel();
    }

    public void setPlan(DesignPlan plan) throws DesignDriverException {
        super.setPlan(plan);
        ExplorationPlan p = (ExplorationPlan) plan;
        model(variables).setRowCount(0);
        model(responses).setRowCount(0);
        model(options).setRowCount(0);
        try {
            for (DtVariable v : p.getComponent().getParameterList()) {
                if (v.getStructure() != 1 || !Value.REAL.equals(v.getType()) && !Value.INTEGER.equals(v.getType())) {
                    continue;
                }
                String name = v.getName();
                if (v.getMode() == 1 || v.getMode() == 3) {
                    double value = ((DtScalarVariable) v).getValueObj().getAsReal();
                    double d = Math.max(1, Math.abs(value));
                    DesignParameter dv = find(p.getDesignVariables(), name);
                    model(variables).addRow(dv == null ? new Object[] {false, name, value - d, value, value + d}
                            : new Object[] {true, name, real(dv, ExplorationPlan.LOWER_BOUND),
                                real(dv, ExplorationPlan.START_VALUE), real(dv, ExplorationPlan.UPPER_BOUND)});
                }
                if (v.getMode() == 2 || v.getMode() == 3) {
                    DesignParameter o = find(p.getObjectives(), name);
                    DesignParameter c = find(p.getConstraints(), name);
                    model(responses).addRow(o != null
                            ? new Object[] {name, ExplorationPlan.MAXIMIZE.equalsIgnoreCase(o.getAttribute(
                                    ExplorationPlan.DIRECTION).getAsString()) ? MAXIMIZE : MINIMIZE,
                                real(o, ExplorationPlan.WEIGHT), null, null}
                            : c != null ? new Object[] {name, CONSTRAINT, 1.0, real(c, ExplorationPlan.LOWER_BOUND),
                                real(c, ExplorationPlan.UPPER_BOUND)}
                            : new Object[] {name, "", 1.0, null, null});
                }
            }
            for (Option o : strategy.getOptions()) {
                model(options).addRow(new Object[] {o.getName(), o.getAsString()});
            }
        } catch (VariableException e) {
            throw new DesignDriverException(e, "Cannot show the plan: " + e.getMessage());
        }
    }

    private static DesignParameter find(List<DesignParameter> list, String name) {
        for (DesignParameter p : list) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    /** The attribute's value; null for NaN, an open bound. */
    private static Double real(DesignParameter p, String attribute) throws VariableException {
        double d = p.getAttribute(attribute).getAsReal();
        return Double.isNaN(d) ? null : d;
    }

    /** Writes the tables into the plan and the strategy's options; refuses a design variable without bounds around its start. */
    public boolean invokeAllChanges() throws DesignDriverException {
        for (JTable t : new JTable[] {variables, responses, options}) {
            if (t.isEditing()) {
                t.getCellEditor().stopCellEditing();
            }
        }
        DefaultTableModel vm = model(variables);
        for (int r = 0; r < vm.getRowCount(); r++) {
            if (Boolean.TRUE.equals(vm.getValueAt(r, 0)) && !(cell(vm, r, 2) <= cell(vm, r, 3) && cell(vm, r, 3) <= cell(vm, r, 4))) {
                throw new DesignDriverException(vm.getValueAt(r, 1) + ": the start value must lie within the bounds");
            }
        }
        ExplorationPlan p = (ExplorationPlan) plan;
        for (DesignParameter d : p.getDesignParameters()) {
            p.removeDesignParameter(d);
        }
        for (int r = 0; r < vm.getRowCount(); r++) {
            if (Boolean.TRUE.equals(vm.getValueAt(r, 0))) {
                p.addDesignVariable((String) vm.getValueAt(r, 1), cell(vm, r, 2), cell(vm, r, 3), cell(vm, r, 4));
            }
        }
        DefaultTableModel rm = model(responses);
        for (int r = 0; r < rm.getRowCount(); r++) {
            String name = (String) rm.getValueAt(r, 0);
            Object use = rm.getValueAt(r, 1);
            double weight = rm.getValueAt(r, 2) == null ? 1 : cell(rm, r, 2);
            if (MINIMIZE.equals(use) || MAXIMIZE.equals(use)) {
                p.addObjective(name, MINIMIZE.equals(use) ? ExplorationPlan.MINIMIZE : ExplorationPlan.MAXIMIZE, weight);
            } else if (CONSTRAINT.equals(use)) {
                p.addConstraint(name, cell(rm, r, 3), cell(rm, r, 4));
            }
        }
        DefaultTableModel om = model(options);
        try {
            for (int r = 0; r < om.getRowCount(); r++) {
                strategy.getOption((String) om.getValueAt(r, 0)).setValue(String.valueOf(om.getValueAt(r, 1)));
            }
        } catch (VariableException e) {
            throw new DesignDriverException(e, "Bad option value: " + e.getMessage());
        }
        return true;
    }

    /** A number cell; NaN when blank. */
    private static double cell(DefaultTableModel m, int r, int c) {
        Object v = m.getValueAt(r, c);
        return v == null ? Double.NaN : ((Number) v).doubleValue();
    }
}
