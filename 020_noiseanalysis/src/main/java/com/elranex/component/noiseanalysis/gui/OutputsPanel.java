package com.elranex.component.noiseanalysis.gui;

import com.elranex.frameworks.designdriver.gui.doe.ResponsesTable;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.plan.DOEPlan;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.VariableException;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * OutputsPanel - GUI panel containing editor for noise
 * parameter output settings.
 */
public class OutputsPanel extends JPanel {

    private static final transient Class CLASS = OutputsPanel.class;

    // User interface components
    protected ResponsesTable responsesTable;

    // The plan storing the configuration.
    private DOEPlan doePlan = null;

    /**
     * Constructs a new OutputsPanel instance.
     */
    public OutputsPanel() {
        jbInit();
    }

    /**
     * Sets the plan.
     * @param doePlan
     * @throws DtModelException
     * @throws VariableException
     * @throws SDKException 
     */
    public void setDOEPlan(DOEPlan doePlan) throws DtModelException, VariableException, SDKException {
        this.doePlan = doePlan;
        // The table is filled from the plan's outputs and then bound to the plan, which holds the
        // selected responses.
        responsesTable.setVariableList(doePlan.getOutputs());
        responsesTable.setResponses(doePlan);
        responsesTable.setShowAttributes(false);
    }

    /**
     * jbInitializes the user interface components.
     */
    private void jbInit() {
        this.setLayout(new GridBagLayout());

        responsesTable = new ResponsesTable();
        responsesTable.setDesignParameterTypeLabels(
                ResMgr.getMessage(CLASS, 78955, "Output"),
                ResMgr.getMessage(CLASS, 42422, "Outputs"));
        responsesTable.setShowActionIconsOnly(false);

        // Only Real, Integer, String and Bool variables can be chosen as outputs.
        responsesTable.setAllowedVariableTypes(
                new String[]{
                    "com.elranex.datatype.Real",
                    "com.elranex.datatype.Integer",
                    "com.elranex.datatype.String",
                    "com.elranex.datatype.Bool"});
        responsesTable.allowAttributeEditing(false);

        JPanel south = new JPanel(new BorderLayout());

        // Build panel
        this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // Replaces the GridBagLayout set at the top of jbInit. Only BorderLayout applies to this
        // panel.
        this.setLayout(new BorderLayout());
        add(responsesTable, BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);
    }

    /**
     * Forces the responses table to accept pending changes.
     * @throws DtModelException
     * @throws VariableException
     * @throws DesignDriverException 
     */
    public void apply() throws DtModelException, VariableException, DesignDriverException {
        // Pushes any cell edit still in progress into the plan. Call this before the plan is
        // stored.
        responsesTable.invokeAllChanges();
    }
}
