// Stand-in for the host's data import wizard page that maps each column of a data file to a parameter (name, type, imported or not).
package com.elranex.sdk.gui;

import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.vars.DataFileAnalysis;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableReference;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class ConfigureParameters extends AbstractWizardPage {
    private static final String[] TYPES = {"Real", "Integer", "String", "Bool"};
    private static final int IMPORT = 0;
    private static final int PARAMETER = 3;
    private static final int TYPE = 4;

    private final DataFileAnalysis dfa;
    private final DefaultTableModel columns = new DefaultTableModel(
            new String[] {"Import", "Column", "First value", "Parameter", "Type"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return column == IMPORT || column == PARAMETER || column == TYPE;
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return column == IMPORT ? Boolean.class : String.class;
        }
    };
    private final JTable table = new JTable(columns);

    public ConfigureParameters(DataFileAnalysis dfa) {
        super("Configure Parameters");
        this.dfa = dfa;
        table.getColumnModel().getColumn(TYPE).setCellEditor(new DefaultCellEditor(new JComboBox<>(TYPES)));
        setLayout(new BorderLayout());
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    @Override
    public String getDescription() {
        return "Choose the parameter that each imported column sets.";
    }

    /**
     * Coming from the first page, one row a column: imported when it has values, the parameter named
     * after the column (as a name may be written), Real when every value is a number.
     */
    @Override
    public boolean entering(int direction) {
        if (direction != DIRECTION_NEXT) {
            return true;
        }
        String[] names = dfa.getColumnNames();
        List<String[]> rows = dfa.getDataRows();
        columns.setRowCount(0);
        for (int i = 0; i < names.length; i++) {
            boolean filled = false;
            boolean numeric = true;
            String first = null;
            for (String[] r : rows) {
                String v = i < r.length ? r[i] : "";
                filled |= !v.isEmpty();
                numeric &= DataFileAnalysis.isNumber(v);
                first = first == null ? v : first;
            }
            String name = names[i].replaceAll("[^A-Za-z0-9_]", "_");
            columns.addRow(new Object[] {filled, names[i], first, name.matches("[0-9].*") ? "_" + name : name,
                numeric && filled ? "Real" : "String"});
        }
        return true;
    }

    @Override
    public boolean isNextable() {
        return false;
    }

    @Override
    public boolean isFinishable() {
        return true;
    }

    /** Makes each column's parameter (an output; saved to the database when imported) and accepts the file. */
    @Override
    public void goingToFinish() throws EWizardException {
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        VariableReference[] map = new VariableReference[columns.getRowCount()];
        try {
            for (int i = 0; i < map.length; i++) {
                DtScalarVariable v = DtModelManager.createScalarVariable((String) columns.getValueAt(i, PARAMETER),
                        "com.elranex.datatype." + columns.getValueAt(i, TYPE), DtVariable.ROLE_PARAMETER, Variable.MODE_OUTPUT, null, null);
                v.setSaveToDB((Boolean) columns.getValueAt(i, IMPORT));
                map[i] = new VariableReference(v);
            }
        } catch (Exception e) {
            throw new EWizardException(e);
        }
        dfa.setIndexToVarMap(map);
        dfa.setDataFileAccepted(true);
    }
}
