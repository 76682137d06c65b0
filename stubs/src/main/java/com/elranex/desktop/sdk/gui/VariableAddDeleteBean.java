// Stand-in for the host's parameter table with an Add button that makes a new variable as configured.
package com.elranex.desktop.sdk.gui;

import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.vars.VariableReference;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class VariableAddDeleteBean extends JPanel {
    private final EsiParameterTable table;
    private final JButton add = new JButton("Add...");
    private NewVariableConfiguration config = new NewVariableConfiguration();

    public VariableAddDeleteBean(EsiParameterTable table) {
        super(new BorderLayout());
        this.table = table;
        add(table, BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        buttons.add(add);
        add(buttons, BorderLayout.SOUTH);
        add.addActionListener(e -> addVariable());
    }

    private final VariableBean bean = new VariableBean();
    private final java.util.List<com.elranex.desktop.sdk.gui.events.VariableListListener> listListeners =
            new java.util.ArrayList<>();

    /** A bean over a variable list (see getVariableBean) rather than a parameter table. */
    public VariableAddDeleteBean() {
        super(new BorderLayout());
        this.table = null;
        add(new javax.swing.JScrollPane(bean.getTable()), BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        buttons.add(add);
        add(buttons, BorderLayout.SOUTH);
        add.addActionListener(e -> addVariable());
        bean.addedListener = r -> {
            for (com.elranex.desktop.sdk.gui.events.VariableListListener l : listListeners) {
                l.variableListChanged(new com.elranex.desktop.sdk.gui.events.VariableListEvent(0, r));
            }
        };
    }

    public VariableBean getVariableBean() {
        return bean;
    }

    /** Which buttons show; the stand-in shows its Add button. */
    public void setButtonProperties(int properties) {
    }

    public void addComponentToButtonPanel(javax.swing.JComponent c) {
        add.getParent().add(c);
    }

    public void removeComponentFromButtonPanel(javax.swing.JComponent c) {
        add.getParent().remove(c);
    }

    public void addVariableListListener(com.elranex.desktop.sdk.gui.events.VariableListListener l) {
        listListeners.add(l);
    }

    public void removeVariableListListener(com.elranex.desktop.sdk.gui.events.VariableListListener l) {
        listListeners.remove(l);
    }

    public void setNewVariableConfiguration(NewVariableConfiguration config) {
        this.config = config;
    }

    public void setButtonsEnabled(boolean enabled) {
        add.setEnabled(enabled);
    }

    public void setShowAddMemberBtn(boolean show) {
    }

    public void setShowDeleteBtn(boolean show) {
    }

    /** Where the buttons go: "North" or "South". */
    public void setButtonLocation(String where) {
        remove(add.getParent());
        add(add.getParent(), where);
    }

    private void addVariable() {
        String name = JOptionPane.showInputDialog(this, "Name of the new parameter", config.getName());
        if (name == null || name.trim().isEmpty()) {
            return;
        }
        try {
            DtVariable v = config.getStructure() == 2
                    ? DtModelManager.createArrayVariable(name.trim(), config.getDatatype(), config.getRole(),
                            config.getMode(), new int[] {0})
                    : DtModelManager.createScalarVariable(name.trim(), config.getDatatype(), config.getRole(),
                            config.getMode(), null, null);
            if (table != null) {
                table.addVariable(VariableReference.create(v));
            } else {
                bean.addVariable(v);
            }
        } catch (Exception ex) {
            com.elranex.sdk.gui.ExceptionHandler.showError(this, ex, "Cannot add the parameter");
        }
    }
}
