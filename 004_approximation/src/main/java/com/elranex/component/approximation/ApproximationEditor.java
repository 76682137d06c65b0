/*
 * Implements a Swing editor for an approximation component. It lets the user pick a sampling
 * approximation technique, a data file mode and technique-specific options across a set of tabs,
 * then writes the edits back into the model. open() builds or reattaches the tabs and calls
 * initializeGUI(), which makes sure a technique plug-in is attached and then calls setTechnique()
 * to rebuild every tab around the current technique instance. The panels edit working copies of
 * the input and output association lists, and the tab change listener applies the tab being left
 * and refreshes the tab being entered. apply() pushes the copies and technique settings into the
 * model inside a transaction, while cancel() only puts back the plug-in recorded at the last open
 * or apply.
 */
package com.elranex.component.approximation;

import com.elranex.common.gui.ETextArea;
import com.elranex.common.gui.approximations.panels.ApproxTechniquePanel;
import com.elranex.common.gui.beans.FileChooserDialog;
import com.elranex.common.i18n.IString;
import com.elranex.common.io.IOUtil;
import com.elranex.component.approximation.gui.InitializationPanel;
import com.elranex.component.approximation.gui.ParametersPanel;
import com.elranex.desktop.sdk.AbstractDesktopEditor;
import com.elranex.desktop.sdk.CloseRequestDescriptor;
import com.elranex.sdk.approximation.AbstractApproxPanel;
import com.elranex.sdk.approximation.ApproxPanelStateChangedEvent;
import com.elranex.sdk.approximation.ApproxPanelStateChangedListener;
import com.elranex.sdk.approximation.ApproxTechniqueSelectionListener;
import com.elranex.sdk.approximation.ApproximationPanel;
import com.elranex.sdk.approximation.SamplingApproximationTechnique;
import com.elranex.sdk.exception.IException;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.EWizardException;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.metamodel.exceptions.MetaModelException;
import com.elranex.sdk.model.AssocList;
import com.elranex.sdk.model.AssocParm;
import com.elranex.sdk.model.DtApproximation;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtPlugin;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.preferences.PreferencesMgr;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.runtime.ApproximationTechnique;
import com.elranex.sdk.vars.ProblemInfo;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;
import com.elranex.system.sdk.model.ProblemInfoImpl;

import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Editor used to edit an Approximation Component.
 *
 * @design.c Class.
 */
public class ApproximationEditor extends AbstractDesktopEditor
        implements ApproxTechniqueSelectionListener, ChangeListener, ApproxPanelStateChangedListener
{
    /**
     * Passed as the owner of the localized messages and IString keys used throughout the editor
     * and its inner panel.
     */
    private static final transient Class<?> CLASS = ApproximationEditor.class;

    /**
     * The technique plug-in currently attached to approxModel; it is replaced whenever another
     * technique is selected.
     */
    private DtPlugin approxPlugin = null;
    /**
     * The component's active approximation, fetched again on each initializeGUI call.
     */
    private DtApproximation approxModel = null;

    /**
     * Holds the editor tabs; setTechnique clears and refills it in a fixed order each time the
     * technique changes.
     */
    private JTabbedPane tabs = null;
    private ApproxTechniquePanel techniquePanel = null;
    /**
     * Supplied by the current technique and may be null, in which case no Technique Options tab is
     * added.
     */
    private ApproximationPanel techOptionsPanel = null;
    private ApproximationPanel datafilePanel = null;
    private ApproximationPanel parmsPanel = null;
    private ApproximationPanel runtimeOptionsPanel = null;

    /**
     * Working copies of the model's input and output association lists; panels edit these, and
     * only apply() writes them back to the model.
     */
    private AssocList approxInputs = null;
    private AssocList approxOutputs = null;

    /**
     * Technique instance obtained from approxModel after each plug-in change; all panels are
     * handed this same instance.
     */
    private SamplingApproximationTechnique approxTechnique = null;
    /**
     * Metamodel of the current technique; techniqueSelected compares its name with the newly
     * chosen one to skip no-op selections.
     */
    private MetaModel approxMM = null;
    /**
     * The tab that was selected last; its edits are applied when the user leaves it or calls
     * apply(), so it must be set before apply() runs.
     */
    private ApproximationPanel previousPanel = null;

    private InitializationPanel initPanel;
    private ApproximationPanel errorPanel;

    /**
     * Accumulates edits across panels; open() and a completed apply() reset it to false.
     */
    private boolean changesMade = false;
    /**
     * Reported by closeRequest; apply() sets it to false when it refuses to save during
     * initialization or when the user declines the reset while closing.
     */
    private boolean canClose = true;
    /**
     * Once configureComponentParameters has returned true, this stays true and keeps the
     * confirmation from being offered again.
     */
    private boolean problemInfoSet = false;

    /**
     * Plug-in attached at the last open or successful apply; cancel() compares the model's plug-in
     * with it by identity and restores it.
     */
    private DtPlugin originalPlugin;
    /**
     * Set by open() when no approximation technique metamodel exists; apply() and cancel() then
     * return immediately.
     */
    private boolean noApproxPlugins;

    /**
     * Set by apply() when a variable from another component had to be added as a parameter of this
     * component.
     */
    private boolean newParms = false;
    
    /**
     * Method to initialize the GUI of the Approximation Component Editor.
     *
     * @throws SDKException If unable to initialize the GUI in the editor.
     */
    private void initializeGUI() throws SDKException {
        // Needs createGUI to have run first, because it hands the model and lists to panels that
        // createGUI constructs.
        try {
            approxModel = component.getActiveApproximation();
            approxPlugin = approxModel.getTechniquePlugin();

            // Copies are taken so that edits made in the tabs do not reach the model until apply()
            // sets them back.
            approxInputs = approxModel.getInputVariablesCopy();
            approxOutputs = approxModel.getOutputVariablesCopy();
            // Recorded before a default plug-in may be created below, so for an approximation
            // without a technique the baseline stays null and cancel() puts null back.
            originalPlugin = approxPlugin;

            // No technique attached yet: choose a metamodel from the preferences, or fall back to
            // the first installed sampling technique.
            if (approxPlugin == null) {
                // try to set approximation method to Default Technique from preferences
                String defaultTech =
                        PreferencesMgr.get(
                                "Approximations", "Default Technique", "com.elranex.plugin.approx.RSM");
                
                // PreferencesMgr is given a default, yet a null result is still checked before
                // lookup.
                if (defaultTech != null) {
                    try {
                        // verify that approximation technique exists and is of 
                        // essential type: "Sampling Approximation Technique"
                        MetaModel model = MetaModelManager.instance().lookupMetaModel(defaultTech);
                        // The preferred technique is accepted only if its metamodel exists and
                        // lists "Sampling Approximation Technique" among its plug-in types; any
                        // lookup exception simply rejects it.
                        if (model != null &&
                            model.getPluginTypeNameList().contains("Sampling Approximation Technique")) {
                            approxMM = model;
                        }
                    } catch (Exception e) {
                        // the default technique may not be available;
                        // fall back to the first installed technique below
                        approxMM = null;
                    }
                }
                // Reached when the preference was missing, unknown, of the wrong type or failed to
                // load.
                if (approxMM == null) {
                    Collection collection;
                    try {
                        collection =
                                MetaModelManager.instance().
                                        browseMetaModelsByPluginTypeName("Sampling Approximation Technique");
                    } catch (MetaModelException e) {
                        throw new SDKException(e,
                                new IString(CLASS, 84501, "Could not find any approximation technique plug-ins")
                        );
                    }
                    // A null and an empty collection are both reported with the same message as a
                    // failed browse.
                    if (collection == null || collection.size() == 0) {
                        throw new SDKException(
                                new IString(CLASS, 84501, "Could not find any approximation technique plug-ins")
                        );
                    }

                    // The first element in the collection's iteration order is used; which
                    // technique that is depends on the order MetaModelManager returns.
                    approxMM = (MetaModel) collection.toArray()[0];
                }
                approxPlugin = DtModelManager.createPlugin(approxMM, "Approximation");

                // set active approx method to default sampling
                ScalarVariable samplingMethod = (ScalarVariable) approxPlugin.getProperty("Sampling Method");
                samplingMethod.getValueObj().setValue(1L);

                // Attaching the plug-in changes the model, so it runs inside a transaction; the
                // finally block ends the transaction even if setTechniquePlugin throws.
                component.getModelManager().startTransaction();
                try {
                    approxModel.setTechniquePlugin(approxPlugin);
                } finally {
                    component.getModelManager().endTransaction();
                }
            } else {
                // An existing plug-in keeps its own metamodel, which later drives the name
                // comparison in techniqueSelected.
                approxMM = approxPlugin.getMetaModel();
            }

            // The instance is obtained only after the plug-in is attached, so it always matches
            // approxPlugin.
            approxTechnique = (SamplingApproximationTechnique) approxModel.getTechniqueInstance();
            // Only these three panels get the model here; the data file, options, error and
            // runtime panels receive it in setTechnique because they depend on the technique.
            techniquePanel.setDtApproximation(approxModel, approxInputs, approxOutputs);
            parmsPanel.setDtApproximation(approxModel, approxInputs, approxOutputs);
            initPanel.setDtApproximation(approxModel, approxInputs, approxOutputs);

            setTechnique();
        }
        catch (IException e) {
            // Any IException from the model or metamodel calls is wrapped with an editor-level
            // message.
            throw new SDKException(e,
                    new IString(CLASS, 90889, "Failed while initializing approximation component editor")
            );
        }
    }

    /**
     * @see com.elranex.sdk.approximation.ApproxTechniqueSelectionListener#techniqueSelected(com.elranex.sdk.metamodel.MetaModel)
     */
    public void techniqueSelected(MetaModel approxMM) throws SDKException {
        // Reselecting the technique that is already active returns at once without marking any
        // change.
        if (this.approxMM.getName().equals(approxMM.getName())) {
            return;
        }

        // Marked before the switch is attempted, so the flag stays set even if creating the new
        // plug-in fails.
        changesMade = true;

        // The wait cursor is set on the top-level window, and the finally block restores the
        // previous cursor on every outcome.
        Cursor cursor = getTopLevelAncestor().getCursor();
        Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
        getTopLevelAncestor().setCursor(waitCursor);

        try {
            component.getModelManager().startTransaction();
            try {
                DtPlugin plugin = null;
                // Settings of the old technique are stored into a temporary plug-in built from the
                // old metamodel; this must happen before this.approxMM is overwritten on the next
                // line.
                if (approxTechnique != null && approxPlugin != null) {
                    // there was a previous plugin
                    plugin = DtModelManager.createPlugin(this.approxMM, "TempPlug-in");
                    // save any settings in the old plug-in
                    approxTechnique.store(plugin, approxModel, approxInputs, approxOutputs);
                }
                // set this plug-in to be the current plug-in
                this.approxMM = approxMM;
                // The new plug-in replaces the old one in the model within the same transaction as
                // the settings transfer.
                approxPlugin = DtModelManager.createPlugin(this.approxMM, "Approximation");
                approxModel.setTechniquePlugin(approxPlugin);
                approxTechnique = (SamplingApproximationTechnique) approxModel.getTechniqueInstance();
                // The new technique copies what it can from the temporary old plug-in into its own
                // plug-in; on a first selection there is nothing to transfer.
                if (plugin != null) {
                    // transfer data from the old plug-in to the new one
                    approxTechnique.transferData(plugin, approxPlugin);
                }
                // The tabs are rebuilt while the transaction is still open, so configure() sees
                // the new plug-in.
                setTechnique();
            } finally {
                component.getModelManager().endTransaction();
            }

        }
        catch (SDKException e) {
            // Rethrown unchanged so the IException handler below does not wrap it a second time.
            throw e;
        }
        catch (IException e) {
            throw new SDKException(e,
                    new IString(CLASS, 62268, "Could not create approximation plug-in or technique instance")
            );
        }
        finally {
            getTopLevelAncestor().setCursor(cursor);
        }
    }

    /**
     * Method to configure the editor controls depending on the selected approximation technique.
     *
     * @throws SDKException If unable to configure custom editor panels for a selected technique.
     */
    private void setTechnique() throws SDKException {
        // Configures the technique, then refills the tabs in this order: Technique, Data File,
        // Parameters, optional Technique Options, Error Analysis Options, Runtime Options, View
        // Data.
        try {
            approxTechnique.configure(approxPlugin, approxModel, approxInputs, approxOutputs);

            tabs.removeAll();

            // techniquePanel, datafilePanel, parmsPanel and initPanel are reused across technique
            // changes; only their technique reference is swapped.
            techniquePanel.setApproxTechnique(approxTechnique);
            tabs.add(ResMgr.getMessage(CLASS, 12316, "Technique"), techniquePanel);

            datafilePanel.setDtApproximation(approxModel, approxInputs, approxOutputs);
            datafilePanel.setApproxTechnique(approxTechnique);
            // The casts rely on the ApproximationPanel implementations being JPanel subclasses.
            tabs.add(ResMgr.getMessage(CLASS, 39629, "Data File"), (JPanel) datafilePanel);

            parmsPanel.setApproxTechnique(approxTechnique);
            tabs.add(ResMgr.getMessage(CLASS, 86582, "Parameters"), (JPanel) parmsPanel);
            
            // The options panel is optional; when present it is the fourth tab, which is why index
            // 3 is used for it here and in DatafilePanel.
            techOptionsPanel = approxTechnique.getTechniqueOptionsPanel();
            if (techOptionsPanel != null) {
                techOptionsPanel.setDtApproximation(approxModel, approxInputs, approxOutputs);
                tabs.add(ResMgr.getMessage(CLASS, 59551, "Technique Options"), (JPanel) techOptionsPanel);
                // technique options do not apply when reading a coefficients data file
                if (approxTechnique.getSamplingType() == 3) {
                    // Sampling type 3 is the value set when a coefficients data file is chosen, so
                    // the options tab starts disabled in that mode.
                    tabs.setEnabledAt(3, false);
                }
            }

            // Unlike the options panel, the error and runtime panels are used without a null
            // check, so each technique must provide them.
            errorPanel = approxTechnique.getErrorAnalysisPanel();
            errorPanel.setDtApproximation(approxModel, approxInputs, approxOutputs);
            tabs.add(ResMgr.getMessage(CLASS, 99836, "Error Analysis Options"), (JPanel) errorPanel);

            runtimeOptionsPanel = approxTechnique.getRuntimeOptionsPanel();
            runtimeOptionsPanel.setDtApproximation(approxModel, approxInputs, approxOutputs);
            tabs.add(ResMgr.getMessage(CLASS, 97365, " Runtime Options"), (JPanel) runtimeOptionsPanel);

            initPanel.setApproxTechnique(approxTechnique);
            // The View Data tab is always added last, so its index follows from whether the
            // options tab was added.
            tabs.add(ResMgr.getMessage(CLASS, 56969, "View Data"), initPanel);
        }
        catch (IException e) {
            throw new SDKException(e,
                    new IString(CLASS, 5192, "Could not display technique on the editor")
            );
        }
    }

    /**
     * Lets the user choose between two data sources shown as cards: sampling points, which embeds
     * the technique's own data file options panel, and a coefficients data file, which is a text
     * field plus Browse. The choice is written to the technique as sampling type 1 or 3 together
     * with the file name.
     */
    private class DatafilePanel extends AbstractApproxPanel {

        private JLabel label = new JLabel(ResMgr.getMessage(CLASS, 76470, "Data File Type"));
        private JComboBox<String> combo;
        /**
         * Switches between the two named cards below.
         */
        private CardLayout card = new CardLayout();
        private JPanel cardPanel = new JPanel();
        private static final String SAMPLING_POINTS_PANEL = "SAMPLING_POINTS_PANEL";
        private static final String COEFF_DATA_PANEL = "COEFF_DATA_PANEL";

        private JPanel samplingPointsPanel = new JPanel();
        private JPanel coeffDataPanel = new JPanel();
        private ETextArea text = new ETextArea(ResMgr.getMessage(CLASS, 99422,
                "Coefficients and sampling data will be read from a previously saved coefficients data file to initialize the approximation. \n\nPlease specify the name of the previously saved coefficients data file:"));
        private JTextField dataFileEntry = new JTextField();
        private JButton dataFileBrowseBtn =
                new JButton(ResMgr.getMessage(CLASS, 84646, "Browse..."));
        /**
         * Mirrors the text field; it is reset to an empty string whenever a chosen file is
         * rejected.
         */
        private String dataFileName;

        private SamplingApproximationTechnique technique;
        /**
         * Provided by the technique in setApproxTechnique and placed into the sampling points card
         * by setDatafileType.
         */
        private ApproximationPanel datafileOptionsPanel;

        private DatafilePanel() {
            // Index 0 is Sampling Points and index 1 is Coefficients Data; setDatafileType and
            // applyChanges branch on this index.
            combo = new JComboBox<String>(
                    new String[] {
                            ResMgr.getMessage(CLASS, 14163, "Sampling Points"),
                            ResMgr.getMessage(CLASS, 78895, "Coefficients Data")
                    }
            );

            // In Swing, a programmatic setSelectedIndex also fires this listener, so update()
            // triggers setDatafileType too.
            combo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setDatafileType();
                }
            });

            // Both cards are registered by name, and the sampling points card is shown until a
            // technique says otherwise.
            cardPanel.setLayout(card);
            cardPanel.add(SAMPLING_POINTS_PANEL, samplingPointsPanel);
            cardPanel.add(COEFF_DATA_PANEL, coeffDataPanel);
            card.show(cardPanel, SAMPLING_POINTS_PANEL);

            dataFileBrowseBtn.addActionListener(
                    new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            browse();
                        }
                    }
            );

            // Pressing Enter validates the typed name; on rejection the field, the cached name and
            // the technique's file name are all cleared.
            dataFileEntry.addActionListener(
                    new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            if (!reuseCoeffDataFile()) {
                                dataFileName = "";
                                dataFileEntry.setText("");
                                technique.setDatafileName("");
                            }
                        }
                    }
            );

            // Makes the text area act as a static multi-line label.
            text.setLabelMode();
            coeffDataPanel.setLayout(new GridBagLayout());
            // The explanatory text spans both columns of row 0; the entry field stretches
            // horizontally in row 1 and the button keeps its size beside it.
            coeffDataPanel.add(
                    text, new GridBagConstraints(
                    0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(20, 15, 0, 15), 0, 0
            )
            );
            coeffDataPanel.add(
                    dataFileEntry, new GridBagConstraints(
                    0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                    new Insets(3, 15, 0, 0), 0, 0
            )
            );
            coeffDataPanel.add(
                    dataFileBrowseBtn, new GridBagConstraints(
                    1, 1, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                    new Insets(0, 5, 0, 15), 0, 0
            )
            );

            samplingPointsPanel.setLayout(new GridBagLayout());

            // Label and combo share row 0, and the card panel spans both columns in row 1 and
            // takes all extra space.
            super.setLayout(new GridBagLayout());
            super.add(label,
                      new GridBagConstraints(
                          0,
                          0,
                          1,
                          1,
                          0.,
                          0.,
                          GridBagConstraints.WEST,
                          GridBagConstraints.NONE,
                          new Insets(5, 5, 0, 0),
                          0,
                          0));
            super.add(combo,
                      new GridBagConstraints(
                          1,
                          0,
                          1,
                          1,
                          0.,
                          0.,
                          GridBagConstraints.WEST,
                          GridBagConstraints.NONE,
                          new Insets(5, 10, 0, 0),
                          0,
                          0));
            super.add(cardPanel,
                      new GridBagConstraints(
                          0,
                          1,
                          2,
                          1,
                          1.,
                          1.,
                          GridBagConstraints.CENTER,
                          GridBagConstraints.BOTH,
                          new Insets(0, 0, 0, 0),
                          0,
                          0));
        }

        /**
         * Applies the combo selection to the visible card, the technique's sampling type and the
         * enabled state of the options tab, and always marks a change.
         */
        private void setDatafileType() {
            if (combo.getSelectedIndex() == 0) {
                card.show(cardPanel, SAMPLING_POINTS_PANEL);
                // Cleared first so that repeated selections do not add the options panel more than
                // once.
                samplingPointsPanel.removeAll();
                // datafileOptionsPanel must already be set by setApproxTechnique before this
                // branch runs.
                samplingPointsPanel.add(
                        (JPanel) datafileOptionsPanel, new GridBagConstraints(
                        0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(5, 5, 5, 5), 0, 0
                )
                );
                technique.setSamplingType(1);
                try {
                    datafileOptionsPanel.update();
                }
                catch (EWizardException e) {
                    // Shown rather than thrown because this runs from an action listener.
                    ExceptionHandler.showSystemError(this, e,
                            new IString(CLASS, 6717, "Could not update data file panel")
                    );
                }

                // Only re-enabled when the technique supplied an options tab, since index 3
                // otherwise belongs to another tab.
                if (techOptionsPanel != null) {
                    tabs.setEnabledAt(3, true);
                }
            }
            else {
                card.show(cardPanel, COEFF_DATA_PANEL);
                technique.setSamplingType(3);
                dataFileName = technique.getDatafileName();
                dataFileEntry.setText(dataFileName);
                // An empty stored name skips validation, so switching to this mode without a file
                // does not pop up an error at once.
                if (dataFileName.length() > 0) {
                    if (!reuseCoeffDataFile()) {
                        dataFileName = "";
                        dataFileEntry.setText("");
                        technique.setDatafileName("");
                    }
                }
                if (techOptionsPanel != null) {
                    tabs.setEnabledAt(3, false);
                }
            }
            changesMade = true;
        }

        /**
         * Offers a file dialog opened at the last directory used, with the current name
         * preselected; an approved choice is validated at once and cleared if rejected.
         */
        protected void browse() {
            try {
                FileChooserDialog dialog = new FileChooserDialog(false);
                dialog.setSelectedFileName(dataFileName);
                dialog.setCurrentDirectory(IOUtil.getLastOpenDir());

                if (dialog.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                    dataFileName = dialog.getSelectedFileName();
                    dataFileEntry.setText(dataFileName);
                    changesMade = true;
                    if (!reuseCoeffDataFile()) {
                        dataFileName = "";
                        dataFileEntry.setText("");
                        technique.setDatafileName("");
                    }
                }
                // Runs whether or not the dialog was approved, recording the dialog's selected
                // file as the last open directory.
                IOUtil.setLastOpenDir(dialog.getSelectedFile());
            }
            catch (Exception e) {
                ExceptionHandler.showSystemError(this, e,
                        new IString(CLASS, 29774, "Could not set file name in plug-in")
                );
            }
        }

        /**
         * Syncs the combo, text field and card from the technique's sampling type and file name.
         */
        public void update() throws EWizardException {
            if (technique.getSamplingType() == 3) {
                combo.setSelectedIndex(1);
                dataFileName = technique.getDatafileName();
                dataFileEntry.setText(dataFileName);
                card.show(cardPanel, COEFF_DATA_PANEL);
            }
            else {
                combo.setSelectedIndex(0);
                dataFileName = technique.getDatafileName();
                dataFileEntry.setText(dataFileName);
                card.show(cardPanel, SAMPLING_POINTS_PANEL);
            }
            // Cleared last because the setSelectedIndex calls above fire the combo listener, whose
            // setDatafileType marks a change.
            changesMade = false;
        }

        /**
         * Called by setTechnique after every technique switch; it fetches that technique's data
         * file options panel and gives it the model and this panel's lists.
         */
        public void setApproxTechnique(ApproximationTechnique technique) throws EWizardException {
            super.setApproxTechnique(technique);
            this.technique = (SamplingApproximationTechnique) technique;
            this.datafileOptionsPanel = this.technique.getDatafileOptionsPanel();
            this.datafileOptionsPanel.setDtApproximation(approxModel, inputs, outputs);

            if (this.technique.getSamplingType() == 3) {
                dataFileName = this.technique.getDatafileName();
            }
            else {
                dataFileName = ""; // not needed until the sampling type is changed
                                   // to coefficients data file.
            }
        }

        /**
         * Validates the file name in the text field, stopping at the first failure: non-blank, an
         * existing readable regular file, a non-empty first line, and a first line that matches
         * some sampling technique. Each failure shows a dialog and returns false, and callers then
         * clear the name. On success the name and sampling type 3 are stored in the technique.
         */
        private boolean reuseCoeffDataFile() {
            // The text field is read again here, so a typed name takes precedence over the cached
            // one.
            dataFileName = dataFileEntry.getText();
            if (dataFileName.trim().length() == 0) {
                JOptionPane.showMessageDialog(
                        this,
                        ResMgr.getMessage(
                                CLASS,
                                45260,
                                "Coefficients data file name is not selected."),
                        ResMgr.getMessage(CLASS, 5452, "Empty File Name"),
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // A relative name is resolved against the process working directory, as java.io.File
            // does.
            File file = new File(dataFileName);
            if (!file.isFile() || !file.canRead()) {
                JOptionPane.showMessageDialog(
                        this,
                        ResMgr.getMessage(
                                CLASS, 49807, "Coefficients data file \"{0}\" does not exist or is non-readable.",
                                dataFileName
                        ),
                        ResMgr.getMessage(CLASS, 62033, "Incorrect File Name"),
                        JOptionPane.ERROR_MESSAGE
                );
                return false;
            }

            // Check file type here
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                // Only the first line is read; it identifies the technique that wrote the file.
                String header = reader.readLine();
                if (header == null) {
                    JOptionPane.showMessageDialog(
                            this,
                            ResMgr.getMessage(
                                    CLASS, 80493, "Coefficients data file {0} is empty.", dataFileName),
                            ResMgr.getMessage(CLASS, 64701, "Empty File"),
                            JOptionPane.ERROR_MESSAGE);
                    return false;
                }

                MetaModel mm = null;
                boolean found = false;
                try {
                    // Each installed sampling technique is checked in the collection's order, and
                    // the first match wins.
                    Collection collection = MetaModelManager.instance().browseMetaModelsByPluginTypeName(
                            "Sampling Approximation Technique"
                    );
                    if (collection != null && collection.size() == 0) {
                    }
                    Iterator iterator = collection.iterator();
                    while (iterator.hasNext()) {
                        mm = (MetaModel) iterator.next();
                        // Techniques without a CoeffDataFileHeader property cannot be matched and
                        // are skipped.
                        if (!mm.hasProperty("CoeffDataFileHeader")) {
                            continue;
                        }
                        String var_value = mm.getProperty("CoeffDataFileHeader").getReference().getValueObj().getAsString();
                        // The whole first line must equal the header value apart from case; for
                        // example a line "Foo" matches a header "FOO", while "Foo 2" does not.
                        if (header.compareToIgnoreCase(var_value) == 0) {
                            found = true;
                            break;
                        }
                        else if (var_value.length() == 0 &&  // in case of old file header would be equal to plug-in name
                                header.compareToIgnoreCase(mm.getDisplayName()) == 0
                                ) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        // currentTechName stays null when no technique has been set yet, and the
                        // mismatch prompt is then always shown.
                        String currentTechName = null;
                        if (technique != null) {
                            currentTechName = technique.getMetaModel().getName();
                        }

                        if (currentTechName == null ||
                                !currentTechName.equalsIgnoreCase(mm.getName())) {
                            // Only YES continues; NO, CANCEL or closing the dialog clear the field
                            // and reject the file.
                            if (JOptionPane.showConfirmDialog(
                                    this,
                                    ResMgr.getMessage(
                                            CLASS,
                                            70420,
                                            "Specified coefficients data file has a different \n" +
                                            "technique than what is currently selected. \n\n" +
                                            "Change approximation technique to \"{0}\"?\n\n",
                                            mm.getDisplayName()),
                                    ResMgr.getMessage(CLASS, 91239, "Approximation Technique Mismatch"),
                                    JOptionPane.YES_NO_CANCEL_OPTION) != JOptionPane.YES_OPTION) {
                                dataFileEntry.setText("");
                                return false;
                            }
                            // techniqueSelected rebuilds the tabs and calls setApproxTechnique on
                            // this panel, which resets dataFileName, so the name is saved
                            // beforehand and restored afterwards.
                            String temp = dataFileName;
                            techniqueSelected(mm);
                            dataFileName = temp;
                            dataFileEntry.setText(temp);
                        }
                    }
                }
                catch (MetaModelException e1) {
                    JOptionPane.showMessageDialog(
                            this,
                            ResMgr.getMessage(
                                    CLASS, 84501, "Could not find any approximation technique plug-ins"),
                            ResMgr.getMessage(CLASS, 22279, "Technique not found."),
                            JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                catch (VariableException e1) {
                    JOptionPane.showMessageDialog(
                            this,
                            ResMgr.getMessage(
                                    CLASS, 84501, "Could not find any approximation technique plug-ins"),
                            ResMgr.getMessage(CLASS, 22279, "Technique not found."),
                            JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                catch (SDKException e) {
                    ExceptionHandler.showSystemError(
                            this,
                            e,
                            ResMgr.getMessage(
                                    CLASS,
                                    69072,
                                    "Could not create approximation technique instance."));
                    return false;
                }
                if (!found) {
                    // Tabs are shown as spaces and the text is cut to 30 characters plus "...", so
                    // a 40-character line shows its first 30 characters.
                    String txt = header.replaceAll("\t", " ");
                    if (txt.length() > 30) {
                        txt = txt.substring(0, 30) + "...";
                    }
                    JOptionPane.showMessageDialog(
                            this,
                            ResMgr.getMessage(
                                    CLASS,
                                    36121,
                                    "Incorrect file format in coefficients data file \"{0}\". \n" +
                                    "Approximation type \"{1}\" is not supported.", 
                                    new Object[] {dataFileName, txt}
                            ),
                            ResMgr.getMessage(
                                    CLASS, 41260, "Incorrect File Format"),
                            JOptionPane.ERROR_MESSAGE);

                    return false;
                }
            }
            catch (IOException e) {
                ExceptionHandler.showSystemError(
                        this,
                        e,
                        new IString(CLASS, 33070, "Failed to process Coefficients data file")
                );
                return false;
            }
            finally {
                // Runs on every return path inside the try, including the early rejections; an
                // error while closing is ignored.
                if (reader != null) {
                    try {
                        reader.close();
                    }
                    catch (IOException e) {
                        //nothing to do about it
                    }

                }
            }

            // By now technique may refer to a newly switched technique, so the file name is stored
            // in the current one.
            technique.setDatafileName(dataFileName);
            technique.setSamplingType(3);
            changesMade = true;
            return true;
        }

        /**
         * Reports whether this panel changed anything and clears its flag when it did.
         */
        public boolean applyChanges() throws EWizardException {
            if (combo.getSelectedIndex() == 0) {
                try {
                    // In sampling points mode with an initialized approximation and no change in
                    // the options panel, it returns false without consulting or clearing the flag.
                    if (approxModel.isInitialized() && !datafileOptionsPanel.changesMade()) {
                        return false;
                    }
                }
                catch (DtModelException e) {
                    throw new EWizardException(e);
                }
                // The options panel call is on the left of the || so it is always evaluated; with
                // the flag first, short-circuiting would skip it.
                changesMade = datafileOptionsPanel.applyChanges() || changesMade;
            }

            if (changesMade) {
                changesMade = false;
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Apply any changes that may have been made on the GUI.
     *
     * @param closing Whether the editor is being closed after applying.
     * @throws SDKException If unable to apply the changes.
     */
    public void apply(boolean closing) throws SDKException {
        // With no technique installed nothing is edited, so the editor may close.
        if (noApproxPlugins) {
            canClose = true;
            return;
        }

        try {
            // Changes cannot be saved while initialization is running: the View Data tab is
            // brought forward and closing is blocked.
            if (approxModel.isInitializing()) {
                if (tabs.getSelectedComponent() != initPanel) {
                    tabs.setSelectedComponent(initPanel);
                }
                JOptionPane.showMessageDialog(this,
                    ResMgr.getMessage(
                        CLASS,
                        35521,
                        "Cannot apply any changes until initialization process \nis finished or cancelled."),
                    ResMgr.getMessage(CLASS, 46680, "Approximation Is Initializing"),
                    JOptionPane.ERROR_MESSAGE);
                canClose = false;
                return;
            }

            // The current tab is applied first; the data file and error panels are then refreshed
            // and applied too, unless they are the current tab. The method calls sit on the left
            // of || so they always run.
            changesMade = previousPanel.applyChanges() || changesMade;
            if (previousPanel != datafilePanel) {
                datafilePanel.update();
                changesMade = datafilePanel.applyChanges() || changesMade;
            }

            if (previousPanel != errorPanel) {
                errorPanel.update();
                changesMade = errorPanel.applyChanges() || changesMade;
            }

            // With nothing changed, the user may still be offered to fill component parameters
            // from sampling data, and no transaction is opened.
            if (!changesMade) {
                problemInfoSet = configureComponentParameters() || problemInfoSet;
                canClose = true;
                return;
            }

            component.getModelManager().startTransaction();
            try {
                // changesMade is always true at this point, so only an initialized approximation
                // triggers the reset prompt.
                if (changesMade && approxModel.isInitialized()) {
                    if (JOptionPane.showConfirmDialog(
                            tabs,
                            ResMgr.getMessage(
                                    CLASS,
                                    57145,
                                    "Your approximation will be reset to un-initialized state." +
                                            "\nDo you want to continue?"),
                            ResMgr.getMessage(CLASS, 96520, "Apply Changes"),
                            JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                        // Declining leaves the model untouched: the current tab is refreshed from
                        // the technique, and this return skips the flag reset and baseline update
                        // at the end, though the finally block still ends the transaction.
                        if (closing) {
                            canClose = false;
                        }
                        previousPanel.update();
                        return;
                    }
                    // The approximation is reset to un-initialized before any settings are
                    // written.
                    approxModel.reset();
                }
                // check the input variables for references to new component parameters to be made here
                Iterator iterator = approxInputs.iterator();
                newParms = false;
                while (iterator.hasNext()) {
                    DtVariable parm = (DtVariable) ((AssocParm) iterator.next()).getParameterRef().getVariable();
                    if (parm.getParentComponent() != super.component) {
                        super.component.addParameter(parm);
                        newParms = true;
                    }
                }

                // Output variables get the same treatment as inputs.
                iterator = approxOutputs.iterator();
                while (iterator.hasNext()) {
                    AssocParm ap = (AssocParm) iterator.next();
                    DtVariable av = (DtVariable) ap.getParameterRef().getVariable();
                    if (av.getParentComponent() != super.component) {
                        super.component.addParameter(av);
                        newParms = true;
                    }
                }
                // The edited copies become the model's lists, and store() then reads those model
                // lists rather than the copies.
                approxModel.setInputVariables(approxInputs);
                approxModel.setOutputVariables(approxOutputs);

                approxTechnique.store(
                        approxPlugin, approxModel, approxModel.getInputVariables(), approxModel.getOutputVariables()
                );
                
                // reinitialize lists of referencing variable if there were new variables created in editor
                if (newParms && !closing){
                    approxInputs = approxModel.getInputVariablesCopy();
                    approxOutputs= approxModel.getOutputVariablesCopy();
                    techniquePanel.setDtApproximation(approxModel, approxInputs, approxOutputs);
                    datafilePanel.setDtApproximation(approxModel, approxInputs, approxOutputs);
                    parmsPanel.setDtApproximation(approxModel, approxInputs, approxOutputs);
                    errorPanel.setDtApproximation(approxModel, approxInputs, approxOutputs);
                    initPanel.setDtApproximation(approxModel, approxInputs, approxOutputs);
                }
                

            } finally {
                component.getModelManager().endTransaction();
            }
        }
        catch (SDKException e) {
            throw e;
        }
        catch (IException e) {
            throw new SDKException(e,
                    new IString(CLASS, 15017, "Error applying changes to Approximation Component.")
            );
        }
        // Reached only after the changes were written; the current plug-in becomes the baseline
        // that cancel() restores.
        originalPlugin = approxPlugin;
        changesMade = false;
        canClose = true;
    }

    /**
     * Cancel any changes made on the GUI.
     *
     * @throws SDKException If unable to cancel changes made in the editor.
     */
    public void cancel() throws SDKException {
        // With no technique installed there is nothing to restore.
        if (noApproxPlugins) {
            return;
        }

        try {
            // Only the plug-in reference is restored, by identity, inside a transaction; the
            // working lists are dropped simply because they were never written.
            if (approxModel.getTechniquePlugin() != originalPlugin) {
                component.getModelManager().startTransaction();
                try {
                    approxModel.setTechniquePlugin(originalPlugin);
                } finally {
                    component.getModelManager().endTransaction();
                }
            }
        }
        catch (IException e) {
            throw new SDKException(e,
                    new IString(CLASS, 61109, "Failed to restore original DtPlugin in approximation")
            );
        }
    }

    /**
     * Opens the editor window.
     *
     * @throws SDKException
     */
    public void open() throws SDKException {
        // Looks for metamodels of type "Approximation Technique"; if none exist, the editor shows
        // only a message and sets noApproxPlugins.
        try {
            Collection mms = MetaModelManager.instance().browseMetaModelsByPluginTypeName("Approximation Technique");
            if (mms.size() == 0) {
                String ApproxNotFoundMsg = ResMgr.getMessage(CLASS, 60007,
                        "No approximation plug-in could be found in the library.");
                JLabel msg = new JLabel(ApproxNotFoundMsg);
                setLayout(new GridBagLayout());
                setPreferredSize(new Dimension(650, 450));
                removeAll();
                add(msg, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
                noApproxPlugins = true;
                return;
            }
            else {
                // Clears any message left from an earlier open that found no plug-ins.
                removeAll();
                noApproxPlugins = false;
            }
        }
        catch (MetaModelException e) {
            throw new SDKException(
                    e,
                    new IString(CLASS, 4757, "Failed when checking approximation plug-in availability")
            );
        }
        
        // The first open builds the panels; later opens reattach the existing tabs, which
        // removeAll above has detached.
        if (tabs == null) {
            createGUI();
        }
        else {
            removeAll();
            add(tabs, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0) );
            add(new JPanel(), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0) );
        }

        // The listener is detached so that tab changes caused by the rebuild do not run
        // stateChanged's apply and update steps.
        tabs.removeChangeListener(this);
        initializeGUI();
        tabs.addChangeListener(this);
        initPanel.addApproxPanelStateChangedListener(this);
        
        try {
            // The technique tab is added first, so it is refreshed and recorded as previousPanel
            // to match the selected tab.
            techniquePanel.update();
            previousPanel = techniquePanel;
        }
        catch (EWizardException e) {
            throw new SDKException(e);
        }
        // Edits start from a clean state on each open.
        changesMade = false;
        canClose = true;
    }

    /**
     * Applies the tab being left, refreshes the tab being entered, then remembers it as
     * previousPanel.
     */
    public void stateChanged(ChangeEvent e) {
        try {
            if (previousPanel != null) {
                // applyChanges is on the left of the || so it runs even when changes are already
                // recorded.
                changesMade = previousPanel.applyChanges() || changesMade;
            }
            // The cast relies on every tab being an ApproximationPanel.
            ApproximationPanel panel = (ApproximationPanel) tabs.getSelectedComponent();
            // No tab is selected, for example after the tabs are cleared; previousPanel then
            // becomes null and the next change skips the apply step.
            if (panel != null) {
                panel.update();
            }

            previousPanel = panel;
        }
        catch (Exception e1) {
            // Errors are shown rather than thrown because a ChangeListener cannot throw checked
            // exceptions.
            ExceptionHandler.showSystemError(
                    tabs,
                    e1,
                    new IString(CLASS, 34314, "Could not update editor panel"));
        }
    }

    /**
     * Creates GUI elements.
     *
     * @throws SDKException
     */
    public void createGUI() throws SDKException {
        // Creates the tab pane and the panels that are kept across technique changes; setTechnique
        // fills the tabs later, and this must run before initializeGUI.
        tabs = new JTabbedPane();
        setLayout(new GridBagLayout());
        setPreferredSize(new Dimension(650, 450));
        
        techniquePanel = new ApproxTechniquePanel(true);
        techniquePanel.setApproxTechniqueSelectionListener(this);
        parmsPanel = new ParametersPanel();
        // The initialization panel receives this editor as a constructor argument.
        initPanel = new InitializationPanel(this);

        datafilePanel = new DatafilePanel();
                
        add(tabs, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
        // An empty panel in row 1 with no vertical weight, so the tabs in row 0 take all extra
        // height.
        add(new JPanel(), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
    }

    public boolean changesMade() {
        return changesMade;
    }

    /**
     * Handle close requests by returning true if the editor can be closed - false otherwise.
     *
     * @return A CloseRequestDescriptor.
     * @throws SDKException
     */
    public CloseRequestDescriptor closeRequest() throws SDKException {
        // Reflects the outcome of the last apply(); canClose starts true, so the close is allowed
        // unless apply() blocked it.
        return new CloseRequestDescriptor(canClose, null, false);
    }

    /**
     * Handle cancel requests by returning true if the editor can be closed - false otherwise.
     *
     * @return A CloseRequestDescriptor.
     * @throws SDKException
     */
    public CloseRequestDescriptor cancelRequest() throws SDKException {
        // Cancelling is refused while initialization runs; isApproxInitializing shows the message
        // and brings the View Data tab forward. A null model allows it.
        boolean cancel = true;
        if (approxModel != null && isApproxInitializing()) {
            cancel = false;
        }
        return new CloseRequestDescriptor(cancel, null, false);
    }

    /**
     * Called to indicate that the editor is being closed.
     *
     * @throws SDKException
     */
    public void close() throws SDKException {
        // Releases the technique instance held by the model; a failure is shown rather than thrown
        // so closing continues.
        try {
            if (approxModel != null) {
                approxModel.releaseTechniqueInstance();
            }
        }
        catch (DtModelException e) {
            ExceptionHandler.showError(
                    this,
                    e,
                    new IString(
                            CLASS,
                            18459,
                            "Failed to release approximation technique resources."),
                    null);
        }
    }

    /**
     * Returns true only while the approximation is initializing, and in that case also selects the
     * View Data tab and shows an error dialog.
     */
    private boolean isApproxInitializing() throws SDKException {
        try {
            if (!approxModel.isInitializing()) {
                return false;
            }
            if (tabs.getSelectedComponent() != initPanel) {
                tabs.setSelectedComponent(initPanel);
            }
            JOptionPane.showMessageDialog(this,
                    ResMgr.getMessage(
                            CLASS,
                            8978,
                            "Approximation is initializing. \n" +
                                    "Cancel initialization process before closing the window."),
                    ResMgr.getMessage(CLASS, 1558, "Cancel Initialization"),
                    JOptionPane.ERROR_MESSAGE);
            return true;
        }
        catch (IException e) {
            throw new SDKException(
                    e,
                    new IString(
                            CLASS,
                            49257,
                            "Could not check approximation initialization status"));
        }
    }

    /**
     * Method for setting component parameter values and input bounds according to approximation data points.
     *
     * @return true if the component parameters were configured, false otherwise.
     * @throws IException
     */
    public boolean configureComponentParameters() throws IException {
        // Only an initialized approximation has sampling data, and once this has returned true it
        // is not offered again.
        if (!approxModel.isInitialized() || problemInfoSet) {
            return false;
        }

        // Each row is one sampling point; the columns are read below as the expanded inputs
        // followed by the expanded outputs.
        double[][] pointArray =
                approxTechnique.getInitializationDataPoints(approxInputs, approxOutputs, null);
        if ((pointArray == null) || (pointArray.length == 0)) {
            return false;
        }

        // Nothing is changed unless the user confirms.
        if (JOptionPane.showConfirmDialog(
                this,
                ResMgr.getMessage(
                        CLASS,
                        15940,
                        "Do you want to set component variable values and input bounds from approximation sampling data?"),
                ResMgr.getMessage(CLASS, 34020, "Configure component parameters?"),
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return false;
        }
        
        // For each input column, the flags make the first point seed both extremes; for values 3,
        // -1 and 5 the minimum becomes -1 and the maximum 5. The flags are reset for every column.
        boolean minFlag = false;
        boolean maxFlag = false;
        // The arrays are sized by the expanded input list, one entry per column used here.
        AssocList allAssoc = approxInputs.expandArrays();
        double[] minVal = new double[allAssoc.size()];
        double[] maxVal = new double[allAssoc.size()];
        for (int i = 0; i < allAssoc.size(); i++) {
            for (int j = 0; j < pointArray.length; j++) {
                if (pointArray[j][i] < minVal[i] || !minFlag) {
                    minVal[i] = pointArray[j][i];
                    minFlag = true;
                }
                if (pointArray[j][i] > maxVal[i] || !maxFlag) {
                    maxVal[i] = pointArray[j][i];
                    maxFlag = true;
                }
            }
            minFlag = false;
            maxFlag = false;
        }
        
        // row walks the columns in the same order as the expanded input list, then carries on into
        // the outputs.
        int row = 0;
        Iterator it = allAssoc.getAssocParmList().iterator();
        while(it.hasNext()) {
            AssocParm ap = (AssocParm)it.next();
            VariableReference vr = ap.getParameterRef();
            ProblemInfo pi = vr.getProblemInfo();
            // A variable without problem info gets a new ProblemInfoImpl attached before its
            // bounds are set.
            if (pi == null) {
                pi = new ProblemInfoImpl();
                vr.getVariable().setProblemInfo(pi);
            }
            // Bounds come from the column's extremes, and the value comes from the first sampling
            // point.
            pi.setLowerBound(minVal[row]);
            pi.setUpperBound(maxVal[row]);
            vr.getValueObj().setValue(pointArray[0][row]);
            row++;
        }
        // Outputs receive only a value from the first point, taken from the columns after the
        // inputs; no bounds are set for them.
        it = approxOutputs.expandArrays().getAssocParmList().iterator();
        while(it.hasNext()) {
            AssocParm ap = (AssocParm)it.next();
            VariableReference vr = ap.getParameterRef();
            vr.getValueObj().setValue(pointArray[0][row]);
            row++;
        }
        
        return true;
    }

    /**
     * Only change type 1 from the initialization panel rebuilds the editor state; other types are
     * ignored.
     */
    public void panelStateChanged(ApproxPanelStateChangedEvent pce) {
        if (pce.getChangeType() == 1) {
            try {
                int i = tabs.getSelectedIndex();
                // The tab listener is detached during the rebuild and reattached in the finally
                // block even if initialization fails, and then the selection is moved back to the
                // same index.
                tabs.removeChangeListener(this);
                try {
                    initializeGUI();
                } finally {
                    tabs.addChangeListener(this);
                }
                tabs.setSelectedIndex(i);
            }
            catch (SDKException e) {
                ExceptionHandler.showSystemError(
                        this,
                        e,
                        new IString(CLASS, 34314, "Could not update editor panel")
                );
            }
        }
    }
}
