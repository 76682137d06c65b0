package com.elranex.component.noiseanalysis.gui;

import com.elranex.common.gui.ETextArea;
import com.elranex.component.noiseanalysis.NoiseAnalysisHandler;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.plan.DOEPlan;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.VariableException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * NoiseAnalysisMainPanel - Main configuration panel for a NoiseAnalysis configuration.
 */
public class NoiseAnalysisMainPanel extends JPanel {
    private static final transient Class CLASS = NoiseAnalysisMainPanel.class;

    /** The component for this panel */
    private DtComponent component = null;

    /** The tabbed pane */
    protected JTabbedPane tabbedPane = null;

    /** Panel controlling input parameters for noise analysis.*/
    protected InputsPanel inputsPanel;

    /** Panel controlling output parameters for noise analysis. */
    protected OutputsPanel outputsPanel;

    /** Working copy of the DOEPlan */
    private DOEPlan doePlan = null;

    /**
     * Constructs a NoiseAnalysisMainPanel instance.
     */
    public NoiseAnalysisMainPanel() {
        jbInit();
    }

    /**
     * Sets the associated component.
     * @param component the noise analysis component.
     * @throws DtModelException
     * @throws VariableException
     * @throws com.elranex.sdk.exception.SDKException
     */
    public void setComponent(DtComponent component) throws DtModelException, VariableException, SDKException {
        // Both sub-panels get the same working plan object, so edits on either tab end up in one
        // plan. It is written back to the component only by apply().
        this.component = component;

        // Load a working copy of the plan from the component parameters.
        doePlan = NoiseAnalysisHandler.getDOEPlan(this.component);

        // Initialize controls
        inputsPanel.setDOEPlan(doePlan);
        outputsPanel.setDOEPlan(doePlan);
    }

    /*
     * Applys current DOE Plan to the noise analysis component.
     * @param isExternalCall true if the apply is external
     * @throws DtModelException
     * @throws VariableException
     * @throws DesignDriverException 
     */
    public void apply(boolean isExternalCall) throws DtModelException, VariableException, DesignDriverException {
        // Force the tables to apply any current edit sessions
        inputsPanel.apply();
        // Pending edits in both tables must reach the plan before it is stored, or edits still in
        // progress would be left out of the stored plan.
        outputsPanel.apply();

        // The component's handler must be a NoiseAnalysisHandler; the cast below throws otherwise.
        NoiseAnalysisHandler.storeDOEPlan(doePlan, component, null);

        // Update the handler state: external calls hand over the working plan,
        // otherwise the plan is reloaded from the component.
        if (isExternalCall) {
            ((NoiseAnalysisHandler) component.getHandler()).setPlan(doePlan);
        } else {
            ((NoiseAnalysisHandler) component.getHandler()).setPlan(NoiseAnalysisHandler.getDOEPlan(component));
        }

    }

    /**
     * jbInitializes panel.
     */
    private void jbInit() {
        this.setLayout(new GridBagLayout());

        // Create and add vars / options
        inputsPanel = new InputsPanel();
        outputsPanel = new OutputsPanel();

        // Build tabbed pane
        tabbedPane = new JTabbedPane();
        tabbedPane.add(inputsPanel, ResMgr.getMessage(CLASS, 48404, "Inputs"));
        tabbedPane.add(outputsPanel, ResMgr.getMessage(CLASS, 42422, "Outputs"));

        // Build description
        ETextArea description = new ETextArea();
        description.setLabelMode();
        description.setText(
                ResMgr.getMessage(
                        CLASS,
                        42382,
                        "Select input and output parameters for noise analysis.  "
                                + "Inputs will be varied across a range and the noise level for each selected output will be computed."));

        // Build panel
        add(
                description,
                new GridBagConstraints(
                        0,
                        0,
                        1,
                        1,
                        1.0,
                        0.0,
                        GridBagConstraints.NORTHWEST,
                        GridBagConstraints.BOTH,
                        new Insets(5, 5, 5, 5),
                        0,
                        0));
        add(
                tabbedPane,
                new GridBagConstraints(
                        0,
                        1,
                        1,
                        1,
                        1.0,
                        1.0,
                        GridBagConstraints.NORTHWEST,
                        GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0),
                        0,
                        0));
    }

    /**
     * Navigates to the provided report.
     * @param report the validation result
     * @throws com.elranex.sdk.exception.SDKException
     */
    public void navigateTo(ValidationResult report) throws SDKException {
        String marker = report.getMarkerInfo().toString();
        report.getStringMsg();
        report.getSeverity();

        // The report's marker info selects the tab, compared without regard to case. Any other
        // marker leaves the current tab selected.
        if (marker.equalsIgnoreCase("inputs")) {
            tabbedPane.setSelectedComponent(inputsPanel);
        } else if (marker.equalsIgnoreCase("outputs")) {
            tabbedPane.setSelectedComponent(outputsPanel);
        }
    }

    /**
     * Called before this panel is closed.
     * @throws Exception
     */
    public void dispose() throws Exception {
        // Drops the component reference and all child panels. The panel shows nothing after this
        // call.
        component = null;
        this.removeAll();
    }

    /**
     * Informs the panel that it has been opened, as by a dialog showing the panel.
     */
    public void open() {
        // Makes the inputs panel recompute the displayed scan ranges for the current domain
        // fraction.
        inputsPanel.open();
    }
}
