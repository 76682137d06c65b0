/*
 * Swing panel that edits the inputs of a noise-analysis DOE plan. It has a factors table
 * restricted to read-only Minimum/Maximum ranges, an evaluations-per-input field with a floor of
 * 7, a domain-fraction percentage field limited to 1–100, and a parallel-execution checkbox. The
 * constructor builds the controls, but the plan is null until setDOEPlan loads it and copies the
 * three execution options into the controls, so the listeners need that call first. Each field's
 * editing-finished listener writes its value back into the plan; when the plan rejects the value
 * with severity above 2, the listener beeps, shows the message and restores the plan's value.
 * open() replays the domain listener to refresh the displayed ranges, and apply() flushes pending
 * edits.
 */
package com.elranex.component.noiseanalysis.gui;

import com.elranex.common.gui.entryfields.IntegerTextField;
import com.elranex.common.gui.event.EditingFinishedEvent;
import com.elranex.common.gui.event.EditingFinishedListener;
import com.elranex.frameworks.designdriver.gui.DesignParametersTable;
import com.elranex.frameworks.designdriver.gui.doe.FactorsPanel;
import com.elranex.frameworks.designdriver.gui.doe.FactorsTable;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.exceptions.DesignParameterException;
import com.elranex.sdk.designdriver.gui.AttributeEntryField;
import com.elranex.sdk.designdriver.plan.DOEPlan;
import com.elranex.sdk.designdriver.plan.PlanChangeEvent;
import com.elranex.sdk.designdriver.techniques.DOETechnique;
import com.elranex.sdk.designdriver.techniques.Option;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.VariableException;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.table.TableColumn;

/**
 * InputsPanel - GUI panel containing editor for noise parameter settings.
 */
public class InputsPanel extends JPanel {
    /**
     * Used as the lookup key for every localized message in this panel.
     */
    private static final transient Class CLASS = InputsPanel.class;

    // User interface components
    protected FactorsPanel factorsPanel;
    /**
     * Evaluations per input, written to the plan's "number of evals" option when editing finishes.
     */
    protected IntegerTextField numEvalsEntry;
    /**
     * Percentage of each input's domain to scan, written to the plan's "fraction of domain" option
     * when editing finishes.
     */
    protected IntegerTextField numDomainFraction;
    /**
     * Writes the plan's "parallel" option immediately on every toggle.
     */
    private JCheckBox parallelChkBox;

    // Controls for attribute editing of execution options
    private AttributeEntryField evalsOptionField = null;
    /**
     * Wraps numDomainFraction and is bound to the plan's "fraction of domain" option in
     * setDOEPlan, as evalsOptionField is bound to "number of evals".
     */
    private AttributeEntryField domainOptionField = null;

    /** The DOE plan storing the configuration.*/
    private DOEPlan doePlan = null;

    /**
     * Constructs a new InputsPanel instance.
     */
    public InputsPanel() {
        // Only builds the controls; no plan exists until setDOEPlan is called.
        jbInit();
    }

    /**
     * Sets the design plan.
     * @param doePlan
     * @throws DtModelException
     * @throws VariableException
     * @throws SDKException 
     */
    public void setDOEPlan(DOEPlan doePlan) throws DtModelException, VariableException, SDKException {
        this.doePlan = doePlan;
        // The factors panel receives the plan before the table is reconfigured, and
        // configureFactorsPanel is also re-run on every plan change event.
        factorsPanel.setPlan(doePlan);

        configureFactorsPanel();

        // Each control is loaded from its execution option by name; these names must match the
        // ones the listeners below write back.
        Option numEvalsOption = doePlan.getExecutionOption("number of evals");
        evalsOptionField.setAttribute(numEvalsOption);
        // The option is read as a long and handed to the integer field as is.
        numEvalsEntry.setValue(numEvalsOption.getAsLong());

        Option fractionOption = doePlan.getExecutionOption("fraction of domain");
        domainOptionField.setAttribute(fractionOption);
        numDomainFraction.setValue(fractionOption.getAsLong());

        Option parallelOption = doePlan.getExecutionOption("parallel");
        parallelChkBox.setSelected(parallelOption.getAsBoolean());
    }

    /**
     * Configures factor panel.
     */
    private void configureFactorsPanel() {
        // Hides the level, relation and baseline attributes, turns off attribute creation, mapping
        // and editing, and renames the Lower/Upper headers. This runs both on setDOEPlan and after
        // every plan change event, so each step must be safe to repeat.
        DesignParametersTable factorsTable = factorsPanel.getTable();
        factorsTable.setColumnFilterVisible(false);
        factorsTable.setShowAttribute("# Levels", false, false);
        factorsTable.setShowAttribute("Levels", false, false);
        factorsTable.setShowAttribute("Relation", false, false);
        factorsTable.setShowAttribute("Baseline", false, false);
        factorsTable.setShowAttribute("Values", false, true);
        factorsTable.allowAttributeCreation(false);
        factorsTable.allowAttributeMapping(false);
        factorsTable.allowAttributeEditing(false);

        // Columns are looked up by their internal names "Lower" and "Upper"; only the header text
        // shown to the user changes.
        factorsTable.getTable().getColumn("Lower").setHeaderValue(ResMgr.getMessage(CLASS, 29475, "Minimum"));
        factorsTable.getTable().getColumn("Upper").setHeaderValue(ResMgr.getMessage(CLASS, 56553, "Maximum"));

        factorsTable.showValueColumn(4);

        TableColumn[] cols = factorsTable.getColumns();
        // Columns 2, 3 and 4 are locked by position, so this depends on the table's column order.
        factorsTable.setColumnEditable(cols[2], false);
        factorsTable.setColumnEditable(cols[3], false);
        factorsTable.setColumnEditable(cols[4], false);

        factorsTable.setShowActionIconsOnly(false);

        factorsPanel.showUpdateBaselineCheckBox(false);
    }

    /**
     * jbInitializes the user interface components.
     */
    private void jbInit() {
        setLayout(new GridBagLayout());

        // The factors table is supplied through this anonymous subclass so that it labels rows as
        // "Input"/"Inputs" and re-applies this panel's configuration after plan changes.
        factorsPanel = new FactorsPanel() {
            @Override
            public FactorsTable createFactorsTable() {
                return new FactorsTable() {
                    @Override
                    protected String getDesignParameterTypeLabel(boolean plural) {
                        if (plural == false) {
                            return ResMgr.getMessage(CLASS, 42445, "Input");
                        } else {
                            return ResMgr.getMessage(CLASS, 48404, "Inputs");
                        }
                    }

                    @Override
                    public void planChanged(PlanChangeEvent pce) throws DesignDriverException {
                        super.planChanged(pce);
                        // Only for change type 1 is the table's technique replaced with the plan's
                        // current technique, cast to DOETechnique.
                        if (pce.getChangeType() == 1) {
                            setTechnique((DOETechnique) pce.getPlan().getTechnique());
                        }
                        // Runs after every change event, whatever its type.
                        configureFactorsPanel();
                    }
                };
            }
        };

        numEvalsEntry = new IntegerTextField(0, false);
        // 7 matches the floor enforced in the listener below.
        numEvalsEntry.setMinValue(7);
        numEvalsEntry.setColumns(5);
        numEvalsEntry.addEditingFinishedListener(new EditingFinishedListener() {
            @Override
            public void editingFinished(EditingFinishedEvent evt) {
                // Reading the value through getNumEvals also moves focus off the field first.
                int nt = getNumEvals();
                try {
                    // A value below 7 produces an error dialog and is replaced by 7 in both the
                    // field and the plan; for example, 3 is stored as 7.
                    if (nt < 7) {
                        JOptionPane.showMessageDialog(
                                InputsPanel.this,
                                ResMgr.getMessage(CLASS, 34158, "Must have a minimum of 7 evaluations per input"),
                                ResMgr.getMessage(CLASS, 50911, "Invalid Number of Evaluations Per Input"),
                                JOptionPane.ERROR_MESSAGE);
                        nt = 7;
                        setNumEvals(nt);
                    }
                    // A null result means the plan raised no issue. Only severities above 2 roll
                    // the field back to the plan's stored value.
                    ValidationResult vr = doePlan.setExecutionOption("number of evals", nt);
                    if (vr != null && vr.getSeverity() > 2) {
                        Toolkit.getDefaultToolkit().beep();
                        JOptionPane.showMessageDialog(
                                InputsPanel.this,
                                vr.getMessage().toString(),
                                ResMgr.getMessage(CLASS, 50911, "Invalid Number of Evaluations Per Input"),
                                JOptionPane.ERROR_MESSAGE);
                        numEvalsEntry.setText(doePlan.getExecutionOption("number of evals").getAsString());
                    }
                }
                catch (Exception ex) {
                    ExceptionHandler.showError(
                            InputsPanel.this,
                            ex,
                            ResMgr.getMessage(CLASS, 33177, "Error setting number of evaluations"),
                            ResMgr.getMessage(CLASS, 13227, "Error"));
                }
            }
        });
        evalsOptionField = new AttributeEntryField(numEvalsEntry);
        JLabel evalLabel = new JLabel(ResMgr.getMessage(CLASS, 83934, "Number of evaluations per input:"));

        numDomainFraction = new IntegerTextField(0, false);
        // 10 is the starting value and also the replacement used when the listener rejects a value
        // above 100.
        numDomainFraction.setValue(10);
        numDomainFraction.setMinValue(1);
        numDomainFraction.setMaxValue(100);
        numDomainFraction.setColumns(5);
        numDomainFraction.addEditingFinishedListener(new EditingFinishedListener() {
            @Override
            public void editingFinished(EditingFinishedEvent evt) {
                int domainFraction = getDomainFraction();
                try {
                    // Only values above 100 are caught here, and they are replaced by 10, not
                    // clamped to 100; for example, 150 is stored as 10.
                    if (domainFraction > 100) {
                        JOptionPane.showMessageDialog(
                                numDomainFraction,
                                ResMgr.getMessage(CLASS, 54157, "Must have a domain fraction between 1 and 100"),
                                ResMgr.getMessage(CLASS, 89215, "Invalid Domain Fraction"),
                                JOptionPane.ERROR_MESSAGE);
                        domainFraction = 10;
                        setDomainFraction(domainFraction);
                    }
                    // The plan's validation result is handled the same way as for the evaluations
                    // field: severity above 2 beeps and restores the stored option.
                    ValidationResult vr = doePlan.setExecutionOption("fraction of domain", domainFraction);
                    if (vr != null && vr.getSeverity() > 2) {
                        Toolkit.getDefaultToolkit().beep();
                        JOptionPane.showMessageDialog(
                                numDomainFraction,
                                vr.getMessage().toString(),
                                ResMgr.getMessage(CLASS, 89215, "Invalid Domain Fraction"),
                                JOptionPane.ERROR_MESSAGE);
                        numDomainFraction.setText(doePlan.getExecutionOption("fraction of domain").getAsString());
                    }
                    // update the variables
                    factorsPanel.getFactorsTable().updateDisplay();
                }
                catch (Exception ex) {
                    ExceptionHandler.showError(
                            numDomainFraction,
                            ex,
                            ResMgr.getMessage(CLASS, 62431, "Error setting domain fraction"),
                            ResMgr.getMessage(CLASS, 13227, "Error"));
                }
            }
        });
        domainOptionField = new AttributeEntryField(numDomainFraction);
        JLabel domainLabel = new JLabel(ResMgr.getMessage(CLASS, 31604, "Fraction of the domain to scan:"));
        JLabel percentLabel = new JLabel("%");

        parallelChkBox = new JCheckBox(ResMgr.getMessage(CLASS, 91198, "Run evaluations in parallel"));
        parallelChkBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionevent) {
                try {
                    // Only DesignParameterException is caught; if the plan is still null, the
                    // resulting exception is not handled here.
                    doePlan.getExecutionOption("parallel").setValue(parallelChkBox.isSelected());
                }
                catch (DesignParameterException dpe) {
                    ExceptionHandler.showError(
                            InputsPanel.this,
                            dpe,
                            ResMgr.getMessage(CLASS, 75184, "Error setting parallel option"),
                            ResMgr.getMessage(CLASS, 13227, "Error"));
                }
            }
        });

        // Build panels
        JPanel optionsPanel = new JPanel(new GridBagLayout());
        // The evaluations and domain controls each get their own sub-panel, placed side by side in
        // row 0. The checkbox spans both columns in row 2.
        JPanel evalsPanel = new JPanel(new GridBagLayout());
        JPanel domainPanel = new JPanel(new GridBagLayout());
        evalsPanel.add(
                evalLabel,
                new GridBagConstraints(
                        0,
                        0,
                        1,
                        1,
                        0.0,
                        0.0,
                        GridBagConstraints.CENTER,
                        GridBagConstraints.NONE,
                        new Insets(3, 0, 3, 3),
                        0,
                        0));
        evalsPanel.add(
                evalsOptionField,
                new GridBagConstraints(
                        1,
                        0,
                        1,
                        1,
                        1.0,
                        0.0,
                        GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL,
                        new Insets(3, 0, 3, 10),
                        0,
                        0));
        domainPanel.add(
                domainLabel,
                new GridBagConstraints(
                        0,
                        0,
                        1,
                        1,
                        0.0,
                        0.0,
                        GridBagConstraints.CENTER,
                        GridBagConstraints.NONE,
                        new Insets(3, 0, 3, 3),
                        0,
                        0));
        domainPanel.add(
                domainOptionField,
                new GridBagConstraints(
                        1,
                        0,
                        1,
                        1,
                        1.0,
                        0.0,
                        GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL,
                        new Insets(3, 0, 3, 0),
                        0,
                        0));
        // Places the "%" label to the right of the domain field, as its unit.
        domainPanel.add(
                percentLabel,
                new GridBagConstraints(
                        2,
                        0,
                        1,
                        1,
                        0.0,
                        0.0,
                        GridBagConstraints.WEST,
                        GridBagConstraints.NONE,
                        new Insets(3, 5, 3, 10),
                        0,
                        0));

        optionsPanel.add(
                evalsPanel,
                new GridBagConstraints(
                        0,
                        0,
                        1,
                        1,
                        1.0,
                        0.0,
                        GridBagConstraints.WEST,
                        GridBagConstraints.NONE,
                        new Insets(0, 0, 3, 10),
                        0,
                        0));
        optionsPanel.add(
                domainPanel,
                new GridBagConstraints(
                        1,
                        0,
                        1,
                        1,
                        1.0,
                        0.0,
                        GridBagConstraints.WEST,
                        GridBagConstraints.NONE,
                        new Insets(0, 10, 3, 10),
                        0,
                        0));
        optionsPanel.add(
                parallelChkBox,
                new GridBagConstraints(
                        0,
                        2,
                        2,
                        1,
                        1.0,
                        0.0,
                        GridBagConstraints.WEST,
                        GridBagConstraints.NONE,
                        new Insets(0, 0, 3, 0),
                        0,
                        0));

        // Build panel
        this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // The BorderLayout set here replaces the GridBagLayout set at the start, so the factors
        // panel fills the center and the options sit at the bottom.
        this.setLayout(new BorderLayout());
        add(factorsPanel, BorderLayout.CENTER);
        add(optionsPanel, BorderLayout.SOUTH);
    }

    /**
     * Sets the number of evaluations per parameter.
     * @param nt an <code>int</code>
     */
    public void setNumEvals(int nt) {
        // Updates only the field; the plan changes only when the editing-finished listener runs.
        numEvalsEntry.setValue(nt);
    }

    /**
     * Returns the number of evaluations per parameter.
     * @return an <code>int</code>
     */
    public int getNumEvals() {
        // Focus is moved off the field before its value is read, so this call has a focus side
        // effect even when it is used only for reading.
        numEvalsEntry.transferFocus();
        return numEvalsEntry.getValue().intValue();
    }

    /**
     * Sets the domain fraction to scan.
     * @param df an <code>int</code>
     */
    public void setDomainFraction(int df) {
        // Updates only the field, not the plan's "fraction of domain" option.
        numDomainFraction.setValue(df);
    }

    /**
     * Returns the domain fraction to scan.
     * @return an <code>int</code>
     */
    public int getDomainFraction() {
        numDomainFraction.transferFocus();
        return numDomainFraction.getValue().intValue();
    }

    /**
     * Transfers focus to factor table editor controls and forces
     * the table to accept changes.
     * @throws DtModelException
     * @throws VariableException
     * @throws DesignDriverException 
     */
    public void apply() throws DtModelException, VariableException, DesignDriverException {
        // Pending table edits are committed before focus leaves the two numeric fields; the option
        // values themselves reach the plan through the fields' listeners.
        factorsPanel.invokeAllChanges();
        numEvalsEntry.transferFocus();
        numDomainFraction.transferFocus();
    }

    /**
     * Informs this panel that it has been opened.  This method fires
     * an EditingFinishedEvent to the text field for the fraction of the domain.
     * This is done to force the design parameters
     * to be updated, showing the parameters range that will be scanned,
     * given the specified scan fraction. 
     */
    public void open() {
        ((EditingFinishedListener) numDomainFraction.getEditingFinishedListenerList().get(0))
                .editingFinished(new EditingFinishedEvent(""));
    }
}
