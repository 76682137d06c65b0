// Stand-in for the host's table of parameters associated with something: shows the rows, adds one of the offered parameters, removes selected rows.
package com.elranex.common.gui.beans;

import com.elranex.sdk.exception.IException;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.model.AssocList;
import com.elranex.sdk.model.AssocParm;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableReference;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

public class AssocParmTable extends JPanel {
    private final DefaultTableModel model = new DefaultTableModel(new Object[] {"Name", "Type"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final JTable table = new JTable(model);
    private final JComboBox<Variable> offered = new JComboBox<>();
    private final List<VariableReference> shown = new ArrayList<>();
    private final List<AssocParmTableEventListener> listeners = new ArrayList<>();
    private AssocList assocs;
    private int[] modes = {1, 2, 3, 4};
    private List<String> types;

    /** @param editable whether rows can be added and removed */
    public AssocParmTable(boolean editable) {
        super(new BorderLayout());
        JPanel buttons = new JPanel();
        JButton add = new JButton("Add");
        JButton remove = new JButton("Remove");
        add.addActionListener(e -> addOffered());
        remove.addActionListener(e -> removeSelected());
        buttons.add(offered);
        buttons.add(add);
        buttons.add(remove);
        buttons.setVisible(editable);
        add(new JScrollPane(table), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    /** The stand-in's table has no context menu. */
    public void setRightClickMenuEnabled(boolean enabled) {
    }

    /** The stand-in's cells are not edited in place. */
    public void setColumnEditable(TableColumn column, boolean editable) {
    }

    public void setAllowedVariableModes(int[] modes) {
        this.modes = modes;
    }

    public void setAllowedVariableTypes(String[] types) {
        this.types = Arrays.asList(types);
    }

    public TableColumn getNameColumn() {
        return table.getColumnModel().getColumn(0);
    }

    public TableColumn[] getColumns() {
        return new TableColumn[] {getNameColumn(), table.getColumnModel().getColumn(1)};
    }

    public void addAssocParmTableEventListener(AssocParmTableEventListener l) {
        listeners.add(l);
    }

    /** The list that Add and Remove change. */
    public void setDesignParameters(AssocList list) {
        assocs = list;
    }

    /** The parameters that Add offers: those of an allowed mode and type. */
    public void setVariableList(Collection<?> variables) throws IException {
        offered.removeAllItems();
        for (Object o : variables) {
            Variable v = (Variable) o;
            if (Arrays.stream(modes).anyMatch(m -> m == v.getMode()) && (types == null || types.contains(v.getType()))) {
                offered.addItem(v);
            }
        }
    }

    /** The rows: one per reference. */
    public void showVariables(List<?> refs) {
        shown.clear();
        model.setRowCount(0);
        for (Object o : refs) {
            VariableReference r = (VariableReference) o;
            shown.add(r);
            String type = r.getVariable().getType();
            model.addRow(new Object[] {r.getFullPathName(), type == null ? "" : type.substring(type.lastIndexOf('.') + 1)});
        }
        table.getTableHeader().repaint();
    }

    private void addOffered() {
        Variable v = (Variable) offered.getSelectedItem();
        if (v == null || assocs == null) {
            return;
        }
        VariableReference r = VariableReference.create(v);
        if (assocs.getAssocParm(r) == null) {
            assocs.addAssocParm(DtModelManager.createAssocParm(r));
            List<VariableReference> rows = new ArrayList<>(shown);
            rows.add(r);
            showVariables(rows);
            fire(2);
        }
    }

    private void removeSelected() {
        List<VariableReference> rows = new ArrayList<>(shown);
        for (int i : table.getSelectedRows()) {
            AssocParm p = assocs == null ? null : assocs.getAssocParm(shown.get(i));
            if (p != null) {
                assocs.removeAssocParm(p);
            }
            rows.remove(shown.get(i));
        }
        showVariables(rows);
        fire(3);
    }

    private void fire(int reason) {
        for (AssocParmTableEventListener l : new ArrayList<>(listeners)) {
            try {
                l.assocParmTableEvent(new AssocParmTableEvent(this, reason));
            } catch (Exception e) {
                ExceptionHandler.showError(this, e, "Could not change the parameters");
            }
        }
    }
}
