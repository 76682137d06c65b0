// Stand-in for the host's technique chooser: a label and the plug-ins of one type; a choice makes a new technique.
package com.elranex.frameworks.designdriver.gui;

import com.elranex.sdk.designdriver.DesignDriverFactory;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.exceptions.TechniqueException;
import com.elranex.sdk.designdriver.techniques.DesignTechnique;
import com.elranex.sdk.designdriver.techniques.TechniqueSelectionEvent;
import com.elranex.sdk.designdriver.techniques.TechniqueSelectionListener;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.gui.PluginChooserCombo;
import com.elranex.sdk.metamodel.MetaModel;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class TechniqueChooser extends JPanel {
    private final JLabel label = new JLabel();
    private final PluginChooserCombo combo = new PluginChooserCombo();
    private final List<TechniqueSelectionListener> listeners = new ArrayList<>();
    /** Set while the combo is filled or set from code, so that no choice is reported. */
    private boolean quiet;

    public TechniqueChooser() {
        super(new FlowLayout(FlowLayout.LEFT, 5, 0));
        add(label);
        add(combo);
        combo.addActionListener(e -> chosen());
    }

    public void setLabel(String text) {
        label.setText(text);
    }

    /** Lists the plug-ins of that type. */
    public void setPluginType(String pluginType) throws TechniqueException {
        quiet = true;
        try {
            combo.setPluginType(pluginType, null);
        } finally {
            quiet = false;
        }
    }

    /** Lists the plug-ins of any of those types. */
    public void setPluginTypes(String... pluginTypes) {
        quiet = true;
        try {
            combo.setPluginTypes(java.util.Arrays.asList(pluginTypes));
        } finally {
            quiet = false;
        }
    }

    public PluginChooserCombo getPluginChooserCombo() {
        return combo;
    }

    public void addTechniqueSelectionListener(TechniqueSelectionListener l) {
        listeners.add(l);
    }

    public void removeTechniqueSelectionListener(TechniqueSelectionListener l) {
        listeners.remove(l);
    }

    /** Shows the technique's plug-in as chosen, without reporting a choice. */
    public void setTechnique(DesignTechnique technique) {
        quiet = true;
        try {
            combo.setSelectedPlugin(technique.getName());
        } finally {
            quiet = false;
        }
    }

    private void chosen() {
        MetaModel mm = combo.getSelectedPlugin();
        if (quiet || mm == null) {
            return;
        }
        try {
            TechniqueSelectionEvent event = new TechniqueSelectionEvent(this, DesignDriverFactory.createTechnique(mm.getName()));
            for (TechniqueSelectionListener l : new ArrayList<>(listeners)) {
                l.techniqueSelected(event);
            }
        } catch (DesignDriverException e) {
            ExceptionHandler.showError(this, e, "The technique cannot be chosen");
        }
    }
}
