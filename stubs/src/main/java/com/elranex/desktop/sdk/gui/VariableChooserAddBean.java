// Stand-in for the host's variable chooser: an editable list of the offered variables' names, with an optional add button.
package com.elranex.desktop.sdk.gui;

import com.elranex.desktop.sdk.gui.events.VariableListEvent;
import com.elranex.desktop.sdk.gui.events.VariableListListener;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.vars.VariableReference;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import com.elranex.sdk.model.DtComponent;

public class VariableChooserAddBean extends JPanel {
    private final VariableBean bean = new VariableBean();
    private final JComboBox<String> names = new JComboBox<>();
    private final JButton addButton = new JButton("Add");
    private final List<VariableListListener> listeners = new ArrayList<>();
    private boolean allowFiles = true;

    public VariableChooserAddBean() {
        super(new BorderLayout());
        names.setEditable(true);
        add(names, BorderLayout.CENTER);
        add(addButton, BorderLayout.EAST);
        addButton.addActionListener(e -> {
            VariableReference ref = getSelectedVariable();
            if (ref != null) {
                for (VariableListListener l : new ArrayList<>(listeners)) {
                    l.variableListChanged(new VariableListEvent(VariableListEvent.ADDED, ref));
                }
            }
        });
    }

    public VariableBean getVariableBean() {
        return bean;
    }

    public void addVariableListListener(VariableListListener l) {
        listeners.add(l);
    }

    public void removeVariableListListener(VariableListListener l) {
        listeners.remove(l);
    }

    private NewVariableConfiguration newVariableConfiguration;

    /** The settings of variables made new from the chooser (kept; the stand-in has no new-variable button). */
    public void setNewVariableConfiguration(NewVariableConfiguration config) {
        newVariableConfiguration = config;
    }

    public NewVariableConfiguration getNewVariableConfiguration() {
        if (newVariableConfiguration == null) {
            newVariableConfiguration = new NewVariableConfiguration();
        }
        return newVariableConfiguration;
    }

    /** The view options are not kept by the stand-in. */
    public void setViewOptionsPreferenceKey(String key) {
    }

    public void setViewOptionsEnable(boolean enable) {
    }

    public void showAddButton(boolean show) {
        addButton.setVisible(show);
    }

    public void setAllowFiles(boolean allowFiles) {
        this.allowFiles = allowFiles;
        setVariableList(getVariableList());
    }

    /** Offers the variables (DtVariables) that may be picked; null offers none. */
    public void setVariableList(List variables) {
        if (variables == null) {
            variables = new ArrayList();
        }
        bean.setVariableList(variables);
        String text = getTextField().getText();
        names.removeAllItems();
        for (Object o : variables) {
            DtVariable v = (DtVariable) o;
            if (offered(v)) {
                names.addItem(v.getName());
            }
        }
        names.setSelectedItem(null);
        getTextField().setText(text);
    }

    public List getVariableList() {
        return bean.getVariableList();
    }

    private boolean offered(DtVariable v) {
        return (allowFiles || !"com.elranex.datatype.File".equals(v.getType())) && bean.isSelectable(v);
    }

    /** The offered variable whose name is typed or picked, or null. */
    public VariableReference getSelectedVariable() {
        String name = getVariableName().trim();
        for (Object o : getVariableList()) {
            DtVariable v = (DtVariable) o;
            if (v.getName().equals(name) && offered(v)) {
                return new VariableReference(v);
            }
        }
        return null;
    }

    public void setSelectedVariable(VariableReference ref) {
        names.setSelectedItem(ref == null ? null : ref.getName());
    }

    /** The text in the chooser's field. */
    public String getVariableName() {
        return getTextField().getText();
    }

    /** Puts the name in the chooser's field. */
    public void setVariableName(String name) {
        getTextField().setText(name);
    }

    /** Selects the text of the chooser's field. */
    public void selectText() {
        getTextField().selectAll();
    }

    public JTextField getTextField() {
        return (JTextField) names.getEditor().getEditorComponent();
    }

    {
        bean.addedListener = ref -> {
            for (VariableListListener l : new ArrayList<>(listeners)) {
                l.variableListChanged(new VariableListEvent(VariableListEvent.ADDED, ref));
            }
        };
    }

    /** The stand-in has no new-variable button. */
    public void showNewButton(boolean show) {
    }

    /** The stand-in's chooser is its list, always shown. */
    public void showChooser(boolean show) {
    }

    public void setParentComponent(DtComponent component) {
    }

    public void clearSelection() {
        names.setSelectedItem(null);
        getTextField().setText("");
    }

    private final List<com.elranex.desktop.sdk.gui.events.VariableSelectionListener> selectionListeners = new ArrayList<>();

    /** Hears each name picked in the chooser, with its variable (null when none is offered by that name). */
    public void addVariableSelectionListener(com.elranex.desktop.sdk.gui.events.VariableSelectionListener l) {
        selectionListeners.add(l);
    }

    {
        names.addActionListener(e -> {
            if (selectionListeners.isEmpty()) {
                return;
            }
            com.elranex.desktop.sdk.gui.events.VariableSelectionEvent event =
                    new com.elranex.desktop.sdk.gui.events.VariableSelectionEvent(this, getSelectedVariable());
            for (com.elranex.desktop.sdk.gui.events.VariableSelectionListener l : new ArrayList<>(selectionListeners)) {
                l.variableSelectionChanged(event);
            }
        });
    }
}
