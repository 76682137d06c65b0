// Stand-in for the host's General tab of a design-driver editor: the technique chooser, the technique's description and options, the execution options panel.
package com.elranex.frameworks.designdriver.gui;

import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.plan.DesignPlan;
import com.elranex.sdk.designdriver.plan.ReliabilityPlan;
import com.elranex.sdk.designdriver.techniques.DesignTechnique;
import com.elranex.sdk.designdriver.techniques.Option;
import com.elranex.sdk.designdriver.techniques.TechniqueSelectionEvent;
import com.elranex.sdk.designdriver.techniques.TechniqueSelectionListener;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.metamodel.exceptions.MetaModelException;
import com.elranex.sdk.vars.VariableException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;

public class GeneralPanel extends JPanel implements DesignDriverPanel, TechniqueSelectionListener {
    public final TechniqueChooser techChooser = new TechniqueChooser();
    private final JLabel description = new JLabel();
    private final DefaultTableModel options = new DefaultTableModel(new Object[] {"Option", "Value"}, 0) {
        @Override
        public boolean isCellEditable(int r, int c) {
            return c == 1;
        }
    };
    private final JPanel executionOptions = new JPanel(new BorderLayout());
    private DesignTechnique technique;
    private boolean updateExeOpt = true;
    /** Set while the options table is filled, so that only the user's edits reach the technique. */
    private boolean filling;

    public GeneralPanel(String techniqueLabel, String descriptionLabel, String optionsLabel) {
        super(new BorderLayout());
        techChooser.setLabel(techniqueLabel);
        techChooser.addTechniqueSelectionListener(this);
        JPanel top = new JPanel();
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        top.add(techChooser);
        JPanel desc = new JPanel(new GridLayout(2, 1));
        desc.add(new JLabel(descriptionLabel));
        desc.add(description);
        top.add(desc);
        top.add(new JLabel(optionsLabel));
        for (Component c : top.getComponents()) {
            ((javax.swing.JComponent) c).setAlignmentX(LEFT_ALIGNMENT);
        }
        add(top, BorderLayout.NORTH);
        JTable table = new JTable(options);
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        add(new JScrollPane(table), BorderLayout.CENTER);
        add(executionOptions, BorderLayout.SOUTH);
        options.addTableModelListener(e -> {
            if (!filling && e.getType() == TableModelEvent.UPDATE && e.getFirstRow() >= 0) {
                optionEdited(e.getFirstRow());
            }
        });
    }

    /** Whether setPlan also gives the plan to the execution options panel (false where that panel has its own plan). */
    public void setUpdateExeOptFlag(boolean update) {
        updateExeOpt = update;
    }

    public void replaceExecutionOptionsPanel(Component panel) {
        executionOptions.removeAll();
        if (panel != null) {
            executionOptions.add(panel, BorderLayout.CENTER);
        }
        executionOptions.revalidate();
        executionOptions.repaint();
    }

    /** Lists the plan's kinds of technique (a reliability plan's: reliability and sampling techniques) with its own chosen. */
    public void setPlan(DesignPlan plan) throws DesignDriverException {
        if (plan instanceof ReliabilityPlan) {
            techChooser.setPluginTypes(ReliabilityPlan.RELIABILITY_TECHNIQUE, ReliabilityPlan.SAMPLING_TECHNIQUE);
        }
        if (plan.getTechnique() != null) {
            techChooser.setTechnique(plan.getTechnique());
        }
        showTechnique(plan.getTechnique());
        if (updateExeOpt && executionOptions.getComponentCount() > 0
                && executionOptions.getComponent(0) instanceof DesignDriverPanel) {
            ((DesignDriverPanel) executionOptions.getComponent(0)).setPlan(plan);
        }
    }

    public void techniqueSelected(TechniqueSelectionEvent event) throws DesignDriverException {
        showTechnique(event.getTechnique());
    }

    private void showTechnique(DesignTechnique t) {
        technique = t;
        filling = true;
        try {
            description.setText("");
            options.setRowCount(0);
            if (t != null) {
                MetaModel mm = MetaModelManager.instance().lookupMetaModel(t.getName());
                description.setText(mm.getDisplayName() + " (" + mm.getPluginType() + ")");
                for (Option o : t.getOptions()) {
                    options.addRow(new Object[] {o.getName(), o.getAsString()});
                }
            }
        } catch (MetaModelException e) {
            description.setText(t.getName());
        } finally {
            filling = false;
        }
    }

    /** Writes an edited value into the technique's option; a refused value is shown and the old one comes back. */
    private void optionEdited(int row) {
        Option o = technique.getOption((String) options.getValueAt(row, 0));
        try {
            o.setValue(String.valueOf(options.getValueAt(row, 1)).trim());
        } catch (VariableException e) {
            ExceptionHandler.showError(this, e, "Bad value of " + o.getName());
        }
        filling = true;
        options.setValueAt(o.getAsString(), row, 1);
        filling = false;
    }
}
