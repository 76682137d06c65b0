/*
 * Builds a three-tab editor (general, random variables, responses) for a reliability design plan
 * and keeps the shown execution-options panel and the plan given to each tab in step with the
 * chosen technique. setPlan installs a plan, picks the RBD or MCS options panel from its
 * technique, creates an MCS sub-plan when one is needed, then pushes plans to the tabs.
 * techniqueSelected handles later choices in the same way, moving data between the main plan and
 * its MCS sub-plan. setPlanOnOtherTabs hands the tabs after the first the main plan or the
 * sub-plan, whichever is active. The plan and tabs fields used here are inherited.
 */
package com.elranex.component.reliability.gui;

import com.elranex.frameworks.designdriver.gui.DesignDriverPanel;
import com.elranex.frameworks.designdriver.gui.DesignDriverTabbedPane;
import com.elranex.frameworks.designdriver.gui.GeneralPanel;
import com.elranex.frameworks.designdriver.gui.random.MCSExecutionOptionsPanel;
import com.elranex.frameworks.designdriver.gui.random.RBDExecutionOptionsPanel;
import com.elranex.frameworks.designdriver.gui.random.RandomVarsPanel;
import com.elranex.frameworks.designdriver.gui.random.ResponsesPanel;
import com.elranex.frameworks.designdriver.plan.ReliabilityPlanImpl;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.plan.DesignPlan;
import com.elranex.sdk.designdriver.techniques.DesignTechnique;
import com.elranex.sdk.designdriver.techniques.TechniqueSelectionEvent;
import com.elranex.sdk.designdriver.techniques.TechniqueSelectionListener;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.validation.ValidationResult;

import java.awt.Dimension;

import javax.swing.JOptionPane;

/** RBDMainPanel
 *  This class contains the GUI to be used for the RBD
 *  and the MCS Techniques.
 */
public class RBDMainPanel extends DesignDriverTabbedPane implements TechniqueSelectionListener {

    private static final transient Class CLASS = RBDMainPanel.class;
    private static final String TAB_GENERAL =
            ResMgr.getMessage(CLASS, 62676, "General");
    private static final String TAB_RANDOM_VARS =
            ResMgr.getMessage(CLASS, 22483, "Random Variables");
    private static final String TAB_RESPONSES =
            ResMgr.getMessage(CLASS, 90100, "Responses");

    /**
     * The general panel's options area shows one of these two panels at a time, and the
     * reliability and sampling branches swap between them.
     */
    GeneralPanel genPanel = null;
    RBDExecutionOptionsPanel rbdExecutionOptionsPanel = null;
    MCSExecutionOptionsPanel mcsExecutionOptionsPanel = null;

  /** Constructor.
   */
    public RBDMainPanel() {
        setPreferredSize(new Dimension(765, 440));
        genPanel = new GeneralPanel(
                            ResMgr.getMessage(CLASS, 79357,"Reliability Technique:"),
                            ResMgr.getMessage(CLASS, 950, "Reliability Technique Description:"),
                            ResMgr.getMessage(CLASS, 15535, "Reliability Technique Options:"));
        // Both options panels are built up front, so setPlan can install either one before any
        // technique is selected.
        rbdExecutionOptionsPanel = new RBDExecutionOptionsPanel();
        mcsExecutionOptionsPanel = new MCSExecutionOptionsPanel();
        addTab(genPanel, TAB_GENERAL);
        addTab(new RandomVarsPanel(), TAB_RANDOM_VARS);
        addTab(new ResponsesPanel(null), TAB_RESPONSES);
    }


  /** Gives an indication to navigate to the place where a problem occurred if needed.
   */
    public void navigateTo(ValidationResult result) {
        String markerName = result.getMarkerInfo().toString();
        String stringMsg = result.getStringMsg();
        int severity = result.getSeverity();
        // The marker is matched against fixed English names, while the tab is then found by its
        // localized title.
        if (markerName.equalsIgnoreCase("Random Variables")) {
            changeToTab(TAB_RANDOM_VARS);
        }
        else if (markerName.equalsIgnoreCase("Responses")) {
            changeToTab(TAB_RESPONSES);
        }
        // Severity 3 gives an error dialog and 2 a warning; any other value, such as 1, gives a
        // plain message.
        int dialogType = JOptionPane.PLAIN_MESSAGE;
        if (severity == 3) 
            dialogType = JOptionPane.ERROR_MESSAGE;
        else if (severity == 2) 
            dialogType = JOptionPane.WARNING_MESSAGE;
        JOptionPane.showMessageDialog(this, stringMsg, "Component Validation Message", dialogType);        
    }

    /** Listens for a change in the technique and changes the panel displayed.
     **/
    public void techniqueSelected(TechniqueSelectionEvent event)
            throws DesignDriverException {
        DesignTechnique technique = event.getTechnique();
        // The main plan records the new technique before either branch runs, whatever its type.
        plan.setTechnique(technique);

        DesignPlan mcsPlan = ((ReliabilityPlanImpl)plan).getMCSPlan();
        if (ReliabilityPlanImpl.isTechniqueOfType(
                technique, "Reliability Technique")) {
            // A fresh RBD panel bound to the main plan replaces the old one; the sub-plan's data
            // is then copied back and the sub-plan deleted, so switching to a reliability
            // technique drops the MCS sub-plan.
            rbdExecutionOptionsPanel = null;
            rbdExecutionOptionsPanel = new RBDExecutionOptionsPanel();
            rbdExecutionOptionsPanel.setPlan(plan);
            if (genPanel != null){
                genPanel.replaceExecutionOptionsPanel(rbdExecutionOptionsPanel);
             }
            ((ReliabilityPlanImpl)plan).copyFromMCSPlan();
            ((ReliabilityPlanImpl)plan).deleteMCSPlan();
        }
        else if (ReliabilityPlanImpl.isTechniqueOfType(technique,
                    "Sampling Technique")) {
            if (mcsExecutionOptionsPanel == null)
                mcsExecutionOptionsPanel = new MCSExecutionOptionsPanel();
            // A sub-plan is created when none exists or its technique is not a sampling one;
            // copyToMCSPlan receives the earlier sub-plan read above, which may be null.
            if (mcsPlan == null || !ReliabilityPlanImpl.isTechniqueOfType(
                    mcsPlan.getTechnique(), "Sampling Technique"))
             {
                ((ReliabilityPlanImpl)plan).createMCSPlan();
                ((ReliabilityPlanImpl)plan).copyToMCSPlan(mcsPlan);
            }
            // The sub-plan is read again here because the branch above may have just created it,
            // and it is given the selected technique.
            if (((ReliabilityPlanImpl)plan).getMCSPlan() != null) {
                mcsExecutionOptionsPanel.setPlan((((ReliabilityPlanImpl)plan).getMCSPlan()));
                ((ReliabilityPlanImpl)plan).getMCSPlan().setTechnique(technique);
            }
            try {
                if (genPanel != null)
                    genPanel.replaceExecutionOptionsPanel(mcsExecutionOptionsPanel);
            }
            catch (Exception je) {
            } // Ignore Errors
        }
        // now push out the plan to other tabs
        setPlanOnOtherTabs();
    }

    /** Set the design plan.
     ** @param plan  design plan
     ** @throws DesignDriverException On Errors
     **/
    public void setPlan(DesignPlan plan)
            throws DesignDriverException {
        DesignDriverPanel panel;
        // Detached while the plan is installed and re-attached at the end, so chooser changes made
        // during setup are not handled as user selections.
        genPanel.techChooser.removeTechniqueSelectionListener(this);

        this.plan = plan;
        DesignPlan plan1 = this.plan; 
        if (ReliabilityPlanImpl.isTechniqueOfType(
                plan.getTechnique(), "Reliability Technique"))  {
            genPanel.setUpdateExeOptFlag(true);
            genPanel.replaceExecutionOptionsPanel(rbdExecutionOptionsPanel);
        }
        else {
            genPanel.setUpdateExeOptFlag(false);

            // A sampling plan with no sub-plan gets one created and filled, with null passed as
            // the earlier sub-plan.
            if (((ReliabilityPlanImpl)plan).getMCSPlan() == null) {
                ((ReliabilityPlanImpl)plan).createMCSPlan();
                ((ReliabilityPlanImpl)plan).copyToMCSPlan(null);
            }
            plan1 = ((ReliabilityPlanImpl)plan).getMCSPlan();
            mcsExecutionOptionsPanel.setPlan((plan1));
            genPanel.replaceExecutionOptionsPanel(mcsExecutionOptionsPanel);
        }
        
        // Index 0 is the general tab, so this loop sets the main plan on the other tabs;
        // setPlanOnOtherTabs below then replaces it with the sub-plan when the technique is not a
        // reliability one.
        for (int i = 1; i < tabs.size(); i++) {
            panel = (DesignDriverPanel) tabs.get(i);
            if (plan1 != null) {
              panel.setPlan(this.plan);
            }
        }
 
        // Set the plan on the first panel.
        ((DesignDriverPanel) tabs.get(0)).setPlan(this.plan);
        setPlanOnOtherTabs();
        genPanel.techChooser.addTechniqueSelectionListener(this);
    }

    /** Sets the plan on the other tabs 
     ** @throws DesignDriverException
     **/
    public void setPlanOnOtherTabs() throws DesignDriverException {
        // For a reliability technique, tabs 1 and 2 receive the main plan; otherwise they receive
        // the MCS sub-plan, which is null if none has been created.
        DesignPlan plan = this.plan;
        if (!ReliabilityPlanImpl.isTechniqueOfType(
                this.plan.getTechnique(), "Reliability Technique"))  {
            plan = ((ReliabilityPlanImpl)this.plan).getMCSPlan();
        }
        for (int i = 1; i < tabs.size(); i++) {
            ((DesignDriverPanel) tabs.get(i)).setPlan(plan);
        }
    }
}
