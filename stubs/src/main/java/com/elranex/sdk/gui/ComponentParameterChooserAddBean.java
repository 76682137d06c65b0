// Stand-in for the host's parameter chooser: a drop-down of a component's parameters and offered ones, with a "New" button.
package com.elranex.sdk.gui;

import com.elranex.desktop.sdk.gui.NewVariableConfiguration;
import com.elranex.desktop.sdk.gui.VariableBean;
import com.elranex.desktop.sdk.gui.events.VariableListEvent;
import com.elranex.desktop.sdk.gui.events.VariableListListener;
import com.elranex.desktop.sdk.gui.events.VariableSelectionEvent;
import com.elranex.desktop.sdk.gui.events.VariableSelectionListener;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ComponentParameterChooserAddBean extends JPanel {
    private final JComboBox<VariableReference> combo = new JComboBox<>();
    private final JButton newButton = new JButton("New...");
    private final NewVariableConfiguration newConfig = new NewVariableConfiguration();
    private final VariableBean bean = new VariableBean();
    private final List<VariableSelectionListener> selectionListeners = new ArrayList<>();
    private final List<VariableListListener> listListeners = new ArrayList<>();
    private final List<Variable> offered = new ArrayList<>();
    private DtComponent component;
    private String[] dataTypes;
    private int[] structures;
    private String[] excludedNames;
    private boolean quiet;

    public ComponentParameterChooserAddBean() {
        super(new BorderLayout());
        add(combo, BorderLayout.CENTER);
        add(newButton, BorderLayout.EAST);
        newButton.setVisible(false);
        combo.addActionListener(e -> {
            if (!quiet) {
                VariableSelectionEvent ev = new VariableSelectionEvent(this, getSelectedVariable());
                for (VariableSelectionListener l : new ArrayList<>(selectionListeners)) {
                    l.variableSelectionChanged(ev);
                }
            }
        });
        combo.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
            public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent e) {
                rebuild();
            }

            public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent e) {
            }

            public void popupMenuCanceled(javax.swing.event.PopupMenuEvent e) {
            }
        });
        newButton.addActionListener(e -> newVariable(JOptionPane.showInputDialog(this, "Name", newConfig.getName())));
    }

    /** Makes the variable that the "New" dialog describes, offers it and selects it; listeners hear of it. */
    private void newVariable(String name) {
        if (name == null || name.trim().isEmpty()) {
            return;
        }
        try {
            DtVariable v = DtModelManager.createScalarVariable(name.trim(), newConfig.getDatatype(), DtVariable.ROLE_PARAMETER,
                    newConfig.getMode(), null, null);
            offered.add(v);
            rebuild();
            VariableReference ref = new VariableReference(v);
            setSelectedVariable(ref);
            VariableListEvent ev = new VariableListEvent(VariableListEvent.ADDED, ref);
            for (VariableListListener l : new ArrayList<>(listListeners)) {
                l.variableListChanged(ev);
            }
        } catch (VariableException e) {
            ExceptionHandler.showError(this, e, "Cannot create parameter " + name);
        }
    }

    /** Offers the component's parameters and the given variables. */
    public void setParameterList(DtComponent comp, Collection<?> vars) {
        component = comp;
        offered.clear();
        if (vars != null) {
            for (Object v : vars) {
                offered.add((Variable) v);
            }
        }
        rebuild();
    }

    /** Offers the component's parameters, the given variables and the other component's parameters. */
    public void setParameterList(DtComponent comp, Collection<?> vars, DtComponent other) throws DtModelException {
        List<Object> all = new ArrayList<>(vars == null ? List.of() : vars);
        if (other != null) {
            all.addAll(other.getParameterList());
        }
        setParameterList(comp, all);
    }

    public void setVariableList(List<?> vars) {
        component = null;
        offered.clear();
        for (Object v : vars) {
            offered.add((Variable) v);
        }
        rebuild();
    }

    /** Fills the drop-down with what the filters and the bean's filter and selector let through. */
    private void rebuild() {
        VariableReference selected = getSelectedVariable();
        List<Variable> all = new ArrayList<>();
        if (component != null) {
            all.addAll(component.getParameterList());
        }
        for (Variable v : offered) {
            if (all.stream().noneMatch(a -> a.getName().equals(v.getName()))) {
                all.add(v);
            }
        }
        bean.setVariableList(all);
        quiet = true;
        combo.removeAllItems();
        for (Variable v : all) {
            addShown((DtVariable) v);
        }
        combo.setSelectedIndex(-1);
        quiet = false;
        if (selected != null) {
            setSelectedVariable(selected);
        }
    }

    private void addShown(DtVariable v) {
        VariableReference ref = new VariableReference(v);
        if (shown(ref)) {
            combo.addItem(ref);
        }
        if (v instanceof AggregateVariable) {
            for (Variable m : ((AggregateVariable) v).getMemberList()) {
                addShown((DtVariable) m);
            }
        }
    }

    private boolean shown(VariableReference ref) {
        Variable v = ref.getVariable();
        return (dataTypes == null || Arrays.asList(dataTypes).contains(v.getType()))
                && (structures == null || Arrays.stream(structures).anyMatch(s -> s == ref.getStructure()))
                && (excludedNames == null || !Arrays.asList(excludedNames).contains(v.getName()))
                && bean.isDisplayable(ref) && bean.isSelectable(ref.getVariable());
    }

    /** The selected variable, or null. */
    public VariableReference getSelectedVariable() {
        return (VariableReference) combo.getSelectedItem();
    }

    /** Selects the variable of the reference's path (an element of a shown array too); null clears. */
    public void setSelectedVariable(VariableReference ref) {
        quiet = true;
        combo.setSelectedIndex(-1);
        for (int i = 0; ref != null && i < combo.getItemCount(); i++) {
            if (combo.getItemAt(i).getFullPathName().equals(ref.getFullPathName())) {
                combo.setSelectedIndex(i);
            }
        }
        if (ref != null && combo.getSelectedIndex() < 0) {
            combo.addItem(ref);
            combo.setSelectedItem(ref);
        }
        quiet = false;
    }

    public void clearSelection() {
        setSelectedVariable(null);
    }

    public void setDataTypeFilter(String[] types) {
        dataTypes = types;
        rebuild();
    }

    public void setStructureTypeFilter(int[] types) {
        structures = types;
        rebuild();
    }

    public void setVariableNameFilter(String[] names) {
        excludedNames = names;
        rebuild();
    }

    public NewVariableConfiguration getNewVariableConfiguration() {
        return newConfig;
    }

    public VariableBean getVariableBean() {
        return bean;
    }

    public void addVariableSelectionListener(VariableSelectionListener l) {
        selectionListeners.add(l);
    }

    public void addVariableListListener(VariableListListener l) {
        listListeners.add(l);
    }

    /** The stand-in has no "Add" button (parameters of other components are offered in the list). */
    public void showAddButton(boolean show) {
    }

    public void showNewButton(boolean show) {
        newButton.setVisible(show);
    }

    /** View options (tree or list) are not offered by the stand-in. */
    public void setViewOptionsEnable(boolean enable) {
    }

    public void setViewOptionsPreferenceKey(String key) {
    }
}
