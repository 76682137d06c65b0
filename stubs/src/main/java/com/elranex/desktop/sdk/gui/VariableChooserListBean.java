// Stand-in for the host's variable list chooser: a list of the offered variables' names, the chosen ones selected.
package com.elranex.desktop.sdk.gui;

import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.vars.VariableReference;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class VariableChooserListBean extends JPanel {
    private List variables = new ArrayList();
    private final DefaultListModel<String> names = new DefaultListModel<>();
    private final JList<String> list = new JList<>(names);

    public VariableChooserListBean() {
        super(new BorderLayout());
        add(new JScrollPane(list), BorderLayout.CENTER);
    }

    /** The view options are not kept by the stand-in. */
    public void setViewOptionsPreferenceKey(String key) {
    }

    public void setViewOptionsEnable(boolean enable) {
    }

    /** The stand-in's list always lets several variables be chosen. */
    public void setAllowedVariableChoices(int choices) {
    }

    /** Offers the variables (DtVariables); none is chosen. */
    public void setVariableList(List variables) {
        this.variables = new ArrayList(variables);
        names.clear();
        for (Object o : this.variables) {
            names.addElement(((DtVariable) o).getName());
        }
    }

    /** The offered variables. */
    public List<VariableReference> getVariableReferenceList() {
        List<VariableReference> refs = new ArrayList<>();
        for (Object o : variables) {
            refs.add(new VariableReference((DtVariable) o));
        }
        return refs;
    }

    /** Chooses the offered variables with these names (paths), and no others. */
    public void setChosenVariablesByName(List<String> chosen) {
        list.clearSelection();
        for (int i = 0; i < names.size(); i++) {
            if (chosen.contains(names.get(i))) {
                list.addSelectionInterval(i, i);
            }
        }
    }

    /** Chooses these variables (null: none). */
    public void setChosenVariables(Collection<VariableReference> chosen) {
        List<String> byName = new ArrayList<>();
        if (chosen != null) {
            for (VariableReference r : chosen) {
                byName.add(r.getName());
            }
        }
        setChosenVariablesByName(byName);
    }

    /** The chosen variables, in the list's order. */
    public Collection<VariableReference> getChosenVariables() {
        List<VariableReference> refs = getVariableReferenceList();
        List<VariableReference> chosen = new ArrayList<>();
        for (int i : list.getSelectedIndices()) {
            chosen.add(refs.get(i));
        }
        return chosen;
    }

    public void selectAll() {
        if (names.size() > 0) {
            list.setSelectionInterval(0, names.size() - 1);
        }
    }

    public void clearSelection() {
        list.clearSelection();
    }
}
