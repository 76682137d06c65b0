/*
 * Provides the desktop editor for a component built around an iSIGHT description file. It copies
 * the component's properties and parameters into an IsightEditorPanel when opened, and writes the
 * panel's edits back when applied. open, which needs initEditor to have stored the component
 * first, runs init: with panel events suppressed, it fills the panel with cloned support-file and
 * output-file parameters, the input and output include maps, license retry settings and execution
 * flags. apply reads the panel, rebuilds the Inputs, Outputs and Limits aggregates and the
 * "mappings" property, then prunes and re-creates model parameters through createVariables, and
 * finally reconciles support and output file parameters. navigateTo answers validation markers
 * with dialogs, and static helpers resolve mapped names and reshape file names.
 */
package com.elranex.component.isight.dt;

import com.elranex.common.i18n.IString;
import com.elranex.common.utils.VariableMapper;
import com.elranex.desktop.sdk.AbstractDesktopEditor;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ProgressRange;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * The panel does the editing work; this class moves values between the panel and the DtComponent
 * model.
 */
public class IsightEditor extends AbstractDesktopEditor {

    /**
     * Class key passed to ResMgr.getMessage and IString so message lookups resolve against this
     * editor.
     */
    private transient final static Class<IsightEditor> CLASS = IsightEditor.class;
    /**
     * Created with the editor and added to it in jbInit; dispose sets it to null.
     */
    private IsightEditorPanel isightPanel = new IsightEditorPanel();
    /**
     * Component being edited, stored by initEditor; init and apply read and write its parameters
     * and properties, so initEditor must run before open.
     */
    private DtComponent dtComponent;
    /**
     * Bound in init to the "Run Mode" property; apply writes the panel's run mode into its value.
     */
    private DtScalarVariable runModeVar;
    /**
     * Parameter tagged "Description File", created by init when absent; the panel edits a clone
     * and apply copies it back with assignFrom.
     */
    private DtScalarVariable descriptionFileVar;
    /**
     * Bound in init to "Inputs List"; apply empties it and refills it from the panel's include
     * map.
     */
    private DtAggregateVariable inputsAggregateProptery;
    private DtAggregateVariable outputsAggregateProperty;
    /**
     * Taken from "Limits List" when the component has one, otherwise a freshly created aggregate;
     * apply refills it from the panel's limits map in both cases.
     */
    private DtAggregateVariable limitsAggregateProperty;
    /**
     * Clones of the component's mode 1 file parameters other than the description file, handed to
     * the panel by init.
     */
    private ArrayList supportFileList = new ArrayList();
    /**
     * Clones of the component's mode 2 file parameters, handed to the panel by init.
     */
    private ArrayList outputMappingList = new ArrayList();
    /**
     * Marker tags compared with ValidationResult marker text in navigateTo; each selects a dialog,
     * and the last two also select the panel tab to show.
     */
    public transient final static String SPACES_IN_TEMP_DIR = "SpacesInTmpDir";
    public transient final static String KEEPDIR_SETTING = "KeepDirSetting";
    public transient final static String SUPPORT_FILES = "SupportFiles";


    /**
     * Builds the layout at construction; the component itself arrives later through initEditor and
     * open.
     */
    public IsightEditor() {
        super();
        jbInit();
    }

    /**
     * BorderLayout with a single add places the panel in the center so it fills the editor.
     */
    private void jbInit() {
        setLayout(new BorderLayout());
        add(isightPanel);
    }




    /**
     * The editor is itself the Swing component, so the dialogs below use it as their parent.
     */
    public JComponent getEditorUI() {
        return this;
    }


    /**
     * Copies the panel's starting values into every element of an array parameter. The flat
     * counter i runs over the product of the dimensions and is decomposed row-major into one index
     * per dimension, giving a key such as name[1][1] to look up in the panel. For dims {2,3}, six
     * elements are visited, and i=4 becomes [1][1] because 4/3=1 and 1%2=1, then 4%3=1.
     */
    private void setArrayValue(DtArrayVariable dtArrayVar) throws VariableException {
        int[] dims = dtArrayVar.getDimList();
        int arrayRank = dims.length;
        // Product of all dimensions; a zero-length dimension makes it zero, so the loop below does
        // nothing.
        int arraySize = 1;
        for (int i = 0; i < arrayRank; i++) {
            arraySize *= dims[i];
        }
        String baseName = dtArrayVar.getName();

        for (int i = 0; i < arraySize; i++) // for each element in array
        {
            String keyName = baseName;
            int[] pArrayIndex = new int[arrayRank];
            for (int j = 0; j < arrayRank; j++) // for each dim in array
            {
                int elemIndex = i;
                // Divides away every dimension to the right of j; the remainder of what is left,
                // taken modulo dims[j], is the index in dimension j.
                for (int k = arrayRank; (k - 1) > j; k--) {
                    elemIndex = elemIndex / dims[k - 1];
                }

                pArrayIndex[j] = elemIndex % dims[j];
                keyName += "[" + pArrayIndex[j] + "]";
            }

            // The panel is queried with the full indexed name built above.
            String startingValue = isightPanel.getParameterValueAsString(keyName);
            // An empty string means the panel has no value for this element, so the model's
            // existing value stays.
            if (startingValue.length() > 0) {
                dtArrayVar.getValueObj(pArrayIndex).setValue(startingValue);
            }
        }
    }


    /**
     * Keeps the component for init and apply; open relies on this having run first.
     */
    @Override
    public void initEditor(DtComponent component, ProgressRange progressRange) throws SDKException {
        super.initEditor(component, progressRange);
        this.dtComponent = component;
    }

    public void navigateTo(ValidationResult result) throws SDKException {
        // The marker text is compared with the three tag constants; a marker that matches none of
        // them does nothing.
        String tag = result.getMarkerInfo().toString();

        if (tag.equals(SPACES_IN_TEMP_DIR)) {
            // Explains the temp-directory limitation only, and unlike the other two markers
            // changes no tab. The trailing argument fills each {0} placeholder in the message.
            String message = ResMgr.getMessage(CLASS, 1563,
                "iSIGHT does not guarantee support for execution in directories containing\n" +
                "spaces, \";\" or \"&\". While many iSIGHT description files are known to execute properly with spaces, \n" +
                "all combinations of options have not been tested. \n\n" +
                "There are two ways to change the value of the Isight temporary directory (fiper.system.temp property):\n\n" +
                "1) Change the computer's value for the environment variable TEMP, which defaults to\n\n" +
                "   C:\\Documents and Settings\\{username}\\Local Settings\\Temp (on Windows machines).\n" +
                "However some care should be taken if multiple users access this machine, as this\n" +
                "change would affect all users.\n\n" +
                "or,\n" +
                "2) Edit the {0} startup files:\n\n" +
                "- On Windows edit {FIPERINSTALL}\\bin\\win32\\fiperenv.bat and change the value of the line\n" +
                "containing -Dfiper.system.temp=some-directory\n\n" +
                "- On UNIX edit {FIPERINSTALL}/bin/{unix-arch}/fiperenv and change the value of the line\n" +
                "containing -Dfiper.system.temp=some-directory\n\n" +
                "  Note, if you are submitting your job to run through the {0}, the temp directory you\n" +
                "see at design time has no bearing upon the temp directory that exists at runtime. That\n" +
                "is determined by the individual {0} Station installations. You will get warnings\n" +
                "for each execution of the iSIGHT Component if it executes on a Station whose temp \n"+
                "directory contains spaces. ",
                "SIMULIA Execution Engine"
                );
            String title = ResMgr.getMessage(CLASS, 78105, "Isight temp directory contains spaces");
            JOptionPane.showMessageDialog(getEditorUI(), message, title,JOptionPane.INFORMATION_MESSAGE);
        }

        if (tag.equals(KEEPDIR_SETTING)) {
            String message = ResMgr.getMessage(CLASS, 94192,
                    "Your \"Keep Directory\" setting is disabled, but your execution option\n" +
                    "combinations \"Show iSIGHT during execution\" and \"Don't close after execution\" require it to be enabled.\n\n" +
                    "Just click OK or Apply on the component editor to auto correct it, \n" +
                    "or change your execution options to no longer require it."
                    );
            String title = ResMgr.getMessage(CLASS, 9140, "The \"Keep Directory\" option must be enabled");
            JOptionPane.showMessageDialog(getEditorUI(), message, title,
                                          JOptionPane.INFORMATION_MESSAGE);
            // Brings the panel to the tab named by the marker tag so the user can change the
            // execution options.
            isightPanel.changeTab(tag);

        }

        if (tag.equals(SUPPORT_FILES)) {
            String message = ResMgr.getMessage(CLASS, 75413,
                "You have one or more unconfigured support files.\n" +
                "Either configure them or remove them from the component.\n");
            String title = ResMgr.getMessage(CLASS, 72196, "All \"Support Files\" must be configured");
            JOptionPane.showMessageDialog(getEditorUI(), message, title,
                                          JOptionPane.INFORMATION_MESSAGE);
            // Switches to the tab named by the SUPPORT_FILES tag, where unconfigured support files
            // can be configured or removed.
            isightPanel.changeTab(tag);


        }
    }


    /**
     * Loads the component into the panel. It makes sure a description file parameter exists, binds
     * the property fields, collects cloned support and output file parameters, and pushes license
     * retry values, execution flags, the description file name, the run mode and the include maps
     * into the panel. Any exception is rethrown as an SDKException.
     */
    private void init() throws SDKException {
        try {
            // Suppresses panel change events while values are pushed in by code; the finally block
            // turns them back on even after a failure.
            isightPanel.setIgnoreEvents(true);

            // Ensure "Description File" parameter exists
            if (!dtComponent.hasParameterByTag("Description File")) {
                // A missing description file parameter is created and added here, so the lookup
                // and cast that follow find one.
                DtScalarVariable var = DtModelManager.
                    createScalarVariableByTag("Description File",
                                              "com.elranex.datatype.File",
                                              1, 1, null, null);
                var.setDisplayName(ResMgr.getMessage(CLASS, 63564, "Description File"));
                FileValueType valObj = (FileValueType) var.getValueObj();
                valObj.setHandlerType("com.elranex.plugin.DataHandlerInline");
                valObj.setToOption(6);
                valObj.setLocalFileName("");

                dtComponent.addParameter(var);
            }
            // The display name is set again so that an existing parameter also shows the localized
            // label.
            descriptionFileVar = (DtScalarVariable) dtComponent.getParameterByTag("Description File");
            descriptionFileVar.setDisplayName(ResMgr.getMessage(CLASS, 63564, "Description File"));
            runModeVar = (DtScalarVariable) dtComponent.getPropertyByTag("Run Mode");

            inputsAggregateProptery = (DtAggregateVariable) dtComponent.getPropertyByTag("Inputs List");
            outputsAggregateProperty = (DtAggregateVariable) dtComponent.getPropertyByTag("Outputs List");
            // Falling back to a new aggregate keeps apply's removeAll and refill working on
            // components without a Limits List.
            if (dtComponent.hasPropertyByTag("Limits List")) {
                limitsAggregateProperty = (DtAggregateVariable) dtComponent.getPropertyByTag("Limits List");
            } else {
                limitsAggregateProperty = DtModelManager.createAggregateVariableByTag("Limits List", 2, 4);
            }

            String runMode = runModeVar.getValueObj().getAsString();
            // The include maps are keyed by parameter name; apply later reads a Boolean include
            // flag for each entry.
            HashMap mdolInputsMap = VariableMapper.aggregateToHashMap(inputsAggregateProptery);
            HashMap mdolOutputsMap = VariableMapper.aggregateToHashMap(outputsAggregateProperty);

            // Cleared first because open can run again on the same editor; without this, support
            // files would pile up across openings.
            supportFileList.clear();
            for (Iterator iterator = dtComponent.getParameterIterator(); iterator.hasNext(); ) {
                Variable var = (Variable) iterator.next();
                if (var instanceof ScalarVariable) {
                    ScalarVariable sv = (ScalarVariable) var;
                    if (sv.getValueObj() instanceof FileValueType) {
                        if (sv.getMode() == 1) {
                            // Reference comparison skips the description file itself, which is
                            // also a mode 1 file parameter.
                            if (sv != descriptionFileVar) {
                                // Clones are handed over so panel edits stay off the model until
                                // apply.
                                supportFileList.add(sv.clone());
                            }

                        }
                    }
                }
            }
            isightPanel.setComponent(component);
            isightPanel.setSupportFiles(supportFileList);
            isightPanel.setDescFileParam((DtScalarVariable) descriptionFileVar.clone());

            // Set Output Mapped Files
            outputMappingList.clear();
            // A second pass collects the mode 2 file parameters, cloned for the same reason as the
            // support files.
            for (Iterator iterator = dtComponent.getParameterIterator(); iterator.hasNext(); ) {
                Variable var = (Variable) iterator.next();
                if (var instanceof ScalarVariable) {
                    ScalarVariable sv = (ScalarVariable) var;
                    if (sv.getValueObj() instanceof FileValueType) {
                        if (sv.getMode() == 2) {
                            outputMappingList.add(sv.clone());
                        }
                    }
                }
            }
            isightPanel.setOutputFileList(outputMappingList);

            // License retry values are passed as strings; apply writes blank entries back as "0".
            DtScalarVariable retryTime = (DtScalarVariable) dtComponent.getPropertyByTag("licenseRetry");
            isightPanel.setRetryTime(retryTime.getValueObj().getAsString());
            DtScalarVariable numberOfRetries = (DtScalarVariable) dtComponent.getPropertyByTag(
                "licenseRetryNumber");
            isightPanel.setRetryNumber(numberOfRetries.getValueObj().getAsString());
            DtScalarVariable licenseRetryTimeUnit = (DtScalarVariable) dtComponent.
                getPropertyByTag("licenseRetryTimeUnit");
            isightPanel.setTimeUnit(licenseRetryTimeUnit.getValueObj().getAsString());

            // Set Visible Option
            DtScalarVariable isightVisibleBool = (DtScalarVariable) dtComponent.getPropertyByTag(
                "visible");
            isightPanel.setIsightVisible(isightVisibleBool.getValueObj().getAsBoolean());

            // Set Open Option
            DtScalarVariable isightOpenBool = (DtScalarVariable) dtComponent.getProperty("open");
            isightPanel.setIsightOpen(isightOpenBool.getValueObj().getAsBoolean());

            // Set Reinitialize Option
            DtScalarVariable isightReinitBool = (DtScalarVariable) dtComponent.getPropertyByTag(
                "reinitialize");
            isightPanel.setReinitialize(isightReinitBool.getValueObj().getAsBoolean());


            // Stays empty when the value object or its handler is absent, or when the handler
            // reports no resource name; otherwise the resource name is trimmed.
            String descFileName = "";
            FileValueType ftv = (FileValueType) descriptionFileVar.getValueObj();
            if (ftv != null && ftv.getHandler() != null) {
                String tmp = ftv.getHandler().getResourceName();
                if (tmp != null) {
                    descFileName = tmp.trim();
                } else {
                    descFileName = "";
                }
            }

            isightPanel.setDescriptionFilename(descFileName, ftv.getRawFileName(), false);
            isightPanel.setRunMode(runMode);
            isightPanel.setInputsList(mdolInputsMap);
            isightPanel.setOutputsList(mdolOutputsMap);
        } catch (Exception e) {
            // Any failure, including a missing property or a failed cast, surfaces as a single
            // SDKException with the original cause attached.
            throw new SDKException(e, new IString(CLASS, 52314, "iSIGHT editor failed to initialize."));
        } finally {
            isightPanel.setIgnoreEvents(false);
        }
    }


    /**
     * Releases the panel once: after the first call the null check skips it, and the two file
     * lists are dropped. destroy calls this and wraps any exception.
     */
    public void dispose() throws Exception {
        if (isightPanel != null) {
            isightPanel.removeAll();
            isightPanel.dispose();
            isightPanel = null;
        }
        supportFileList = null;
        outputMappingList = null;
        removeAll();
    }


    public void apply() throws SDKException {
        try {
            // All four panel values are read up front. The maps hold parameter names with a
            // Boolean include flag, which createVariables reads per name.
            String runMode = isightPanel.getRunMode();
            HashMap newIsightInputs = isightPanel.getInputsList();
            HashMap newIsightOutputs = isightPanel.getOutputsList();
            HashMap newIsightLimits = isightPanel.getLimitsList();

            DtScalarVariable descFileParam = isightPanel.getDescFileParam();
            // Copies the panel's clone into the model's description file parameter in place, so
            // the object identity that later reference comparisons rely on is kept.
            descriptionFileVar.assignFrom(descFileParam);

            runModeVar.getValueObj().setValue(runMode);

            // Clear inputs and outputs list
            inputsAggregateProptery.removeAll();
            // The aggregates are emptied before refilling so entries dropped in the panel do not
            // survive; hashMapToAggregate then repopulates them from the maps.
            outputsAggregateProperty.removeAll();
            limitsAggregateProperty.removeAll();

            // Refilled before mapIsightVarToFiper runs, because that routine walks these
            // aggregates to rebuild the mappings property that isMapped reads below.
            VariableMapper.hashMapToAggregate(newIsightInputs, inputsAggregateProptery, true);
            VariableMapper.hashMapToAggregate(newIsightOutputs, outputsAggregateProperty, true);
            VariableMapper.hashMapToAggregate(newIsightLimits, limitsAggregateProperty, true);

            // Run Mapping Routine(s)
            mapIsightVarToFiper(inputsAggregateProptery, outputsAggregateProperty);


            // Must not delete parameters that are mapped to another name

            Iterator parameterIterator = dtComponent.getParameterIterator();
            // Names kept here are passed to createVariables, which uses them to choose between
            // updating an existing parameter and creating a new one.
            List saveParameters = new LinkedList();
            int i;
            // Make a list of those that should be deleted
            List deleteParameters = new ArrayList();
            // A parameter is kept if it has File type, is named in either include map (checked or
            // not), or appears as a parent name in the mappings just rebuilt; everything else is
            // queued for removal.
            while (parameterIterator.hasNext()) {
                DtVariable var = (DtVariable) parameterIterator.next();
                String paramName = var.getName();
                // Make sure not to delete any support files, which are kept in parameterList for now
                if (var.getType().equals("com.elranex.datatype.File") ||
                    newIsightInputs.containsKey(paramName) ||
                    newIsightOutputs.containsKey(paramName) ||
                    isMapped(paramName)) {
                    saveParameters.add(paramName);
                } else {
                    deleteParameters.add(paramName);
                }
            }

            // Removal happens after the scan so the parameter iterator is not advanced while
            // parameters are being removed.
            for (i = 0; i < deleteParameters.size(); i++) {
                String paramName = (String) deleteParameters.get(i);
                DtVariable var = dtComponent.getParameter(paramName);
                dtComponent.removeParameter(var);
            }

            // Inputs are processed with mode 3 and outputs with mode 2; the mode also selects
            // which panel style lookup and which discrete handling createVariables applies.
            createVariables(newIsightInputs, saveParameters, 3);
            createVariables(newIsightOutputs, saveParameters, 2);

            DtScalarVariable var;
            var = (DtScalarVariable) dtComponent.getPropertyByTag("licenseRetry");
            String retryTime = isightPanel.getRetryTime();
            // A null or blank retry entry is stored as "0" rather than written empty.
            if (retryTime == null || retryTime.trim().length() == 0) {
                retryTime = "0";
            }
            var.getValueObj().setValue(retryTime);

            var = (DtScalarVariable) dtComponent.getPropertyByTag("licenseRetryNumber");
            String retryNumber = isightPanel.getRetryNumber();
            if (retryNumber == null || retryNumber.trim().length() == 0) {
                retryNumber = "0";
            }
            var.getValueObj().setValue(retryNumber);

            var = (DtScalarVariable) dtComponent.getPropertyByTag("licenseRetryTimeUnit");
            var.getValueObj().setValue(isightPanel.getTimeUnit());

            // Set Visible Option
            boolean isightVisible = isightPanel.isIsightVisible();
            // Both flags are written to the model, and the keep-directory check below uses these
            // same local values.
            boolean isightOpen = isightPanel.isIsightOpen();
            var = (DtScalarVariable) dtComponent.getPropertyByTag("visible");
            var.getValueObj().setValue(isightVisible);
            var = (DtScalarVariable) dtComponent.getPropertyByTag("open");
            var.getValueObj().setValue(isightOpen);

            // If the keep dir option is set and isight is not visible or open, then disable it.
            var = (DtScalarVariable) dtComponent.getPropertyByTag("keepdirtype");
            // A keepdirtype of 2 is the enabled state the dialogs refer to. When it is set but
            // either flag is off, the user is asked whether to clear it. When it is not 2 and both
            // flags are on, it is set to 2 with no prompt, as the KEEPDIR_SETTING message
            // promises.
            if (var.getValueObj().getAsInt() == 2) {
                if (isightVisible == false || isightOpen == false) {
                    String message = ResMgr.getMessage(CLASS, 58820,
                            "Component property \"Keep Directory\" is enabled, but not needed by your " +
                            "iSIGHT execution options. Do you wish to unset it?");
                    String title = ResMgr.getMessage(CLASS, 18146, "Unset \"Keep Directory\" property");
                    int ans = JOptionPane.showConfirmDialog(getEditorUI(),message, title, JOptionPane.YES_NO_OPTION);

                    // Only a Yes answer clears it to 0; No or closing the dialog leaves the value
                    // at 2.
                    if (ans == JOptionPane.YES_OPTION) {
                        var.getValueObj().setValue(0L);
                    }
                }
            } else {
                // If the keep dir option is unset and isight is visible and open then enable it.
                if (isightVisible == true && isightOpen == true) {
                    var.getValueObj().setValue(2L);
                }
            }

            // Set Reinitialize Option
            var = (DtScalarVariable) dtComponent.getPropertyByTag("reinitialize");
            var.getValueObj().setValue(isightPanel.isReinitializeRequested());

            // Update Support File parameters
            ArrayList localSupportFiles = isightPanel.getSupportFileList();
            // The first loop removes support file parameters the panel no longer holds; the second
            // adds new ones and updates existing ones by name.
            List parameterList = dtComponent.getParameterList();

            // Remove all supportFile parameters from this component
            for (Iterator iter = parameterList.iterator(); iter.hasNext(); ) {
                Variable v = (Variable) iter.next();

                if (v instanceof ScalarVariable) {
                    DtScalarVariable sv = (DtScalarVariable) v;
                    if (sv.getValueObj() instanceof FileValueType) {
                        if (sv.getMode() == 1) {
                            if (sv != descriptionFileVar) {
                                // Support files are matched by the handler's config display
                                // string, not by name, so a parameter stays whenever any panel
                                // entry has the same config display string.
                                if (!containMatchingFile(localSupportFiles, sv)) {
                                    // Remove current supportFileList from parameters
                                    // Checking by using the handler's config display string
                                    dtComponent.removeParameter(sv);
                                }
                            }
                        }
                    }
                }
            }


            // Build supportFiles List
            for (Iterator it = localSupportFiles.iterator(); it.hasNext(); ) {
                DtVariable fv = (DtVariable) it.next();
                // An existing parameter of the same name is updated in place with assignFrom;
                // otherwise the panel's variable object itself is added.
                if (!dtComponent.hasParameter(fv.getName()))
                {
                    dtComponent.addParameter(fv);
                } else {
                    Variable v = dtComponent.getParameter(fv.getName());
                    v.assignFrom(fv);
                }
            }

            //  Update Output File list
            Collection localOutputFileList = isightPanel.getOutputFileList();

            // Output file parameters have mode 2, so containMatchingFile matches them by name; one
            // is removed when the panel list has no entry of that name.
            for (Iterator iterator = parameterList.iterator(); iterator.hasNext(); ) {
                Variable nextParameter = (Variable) iterator.next();
                if (nextParameter instanceof ScalarVariable) {
                    DtScalarVariable f = (DtScalarVariable) nextParameter;
                    if (f.getValueObj() instanceof FileValueType) {
                        if (f.getMode() == 2) {
                            if (!containMatchingFile(localOutputFileList, f)) {
                                dtComponent.removeParameter(f);
                            }
                        }
                    }
                }
            }

            // Build FileMappings List
            for (Iterator j = localOutputFileList.iterator(); j.hasNext(); ) {
                DtScalarVariable f = (DtScalarVariable) j.next();
                String name = f.getName();
                // As with support files, a new name adds the panel's variable and an existing name
                // is overwritten with assignFrom.
                if (!dtComponent.hasParameter(name)) {
                    dtComponent.addParameter(f);
                } else {
                    DtScalarVariable originalVar = (DtScalarVariable) dtComponent.getParameter(name);
                    originalVar.assignFrom(f);
                }
            }
        } catch (Exception e) {
            // Every failure in the update is reported as one SDKException; steps done before the
            // failure stay applied to the model.
            throw new SDKException(e, new IString(CLASS, 55902, "iSIGHT editor failed to update the model."));
        }

    }

    /**
     * This method checks to see if a collection of some variables contains a matching file.
     * @param col - collection of file variables.
     * @param var - File variable to be checked for containment
     * @return    - true if file exists, false otherwise.
     */
    private boolean containMatchingFile(Collection col, DtScalarVariable var) throws
        VariableException {
        // Returns false for an empty collection. Mode 1 variables are compared by the handler
        // config display string of each entry, and all other modes compare names exactly; the
        // first match ends the scan.
        boolean matchFound = false;

        Iterator it = col.iterator();
        DtScalarVariable collectVar;
        if (var.getMode() == 1) {
            while (it.hasNext()) {
                collectVar = (DtScalarVariable) it.next();
                // Both handlers must be present, and the string comparison is case-sensitive.
                String colRs = ((FileValueType) collectVar.getValueObj()).getHandler().
                    getConfigDisplayString();
                String varRs = ((FileValueType) var.getValueObj()).getHandler().getConfigDisplayString();
                if (colRs.equals(varRs)) {
                    matchFound = true;
                    break;
                }
            }
        } else { // This is an output variable
            while (it.hasNext()) {
                collectVar = (DtScalarVariable) it.next();
                if (collectVar.getName().equals(var.getName())) {
                    matchFound = true;
                    break;
                }
            }
        }
        return matchFound;
    }


    /**
     * Leaves the component unchanged and only closes the panel's connection.
     */
    public void cancel() throws SDKException {
        isightPanel.closeConnectionWithMdol();
    }

    /**
     * Reloads the panel from the component every time the editor is opened; initEditor must have
     * stored the component first.
     */
    public void open() throws SDKException {
        init();
    }





    /**
     * Updates or creates model parameters for every name in an include map. For each name it gets
     * the panel's array style, probes the type of the first element, maps the panel type code to a
     * datatype and resolves the parent name through the mappings property. It then updates,
     * removes or creates the parameter. Included discrete inputs that are newly created are
     * reported together in one dialog at the end.
     */
    private void createVariables(HashMap pList, List saveParameters, int mode) throws
        DtModelException, VariableException {
        String pName;
        boolean pInclude;
        Iterator iterator = pList.keySet().iterator();

        int paramType = -1; // unknown parameter type
        String fiperType = "com.elranex.datatype.Real";
        String defVal = "";
        String startingValue;
        int[] paramStyle = null;
        boolean foundDiscreteParam;
        DtVariable var;
        ArrayList discreteVariableList = new ArrayList();
        // Looked up once and used for the reverse lookup of each name, from panel name to
        // parameter name.
        DtAggregateVariable mappedVariables = (DtAggregateVariable) dtComponent.getPropertyByTag(
            "mappings");
        while (iterator.hasNext()) {
            // Reset for every name so that an array style from an earlier entry does not carry
            // over to a scalar one.
            paramStyle = null;
            foundDiscreteParam = false;
            pName = (String) iterator.next();
            if (mode == 3) {
                paramStyle = isightPanel.getInputParamStyle(pName);
            } else { // output mode
                paramStyle = isightPanel.getOutputParamStyle(pName);
            }
            // Arrays are probed through their first element: a two-dimensional style turns "v"
            // into "v[0][0]".
            StringBuilder key = new StringBuilder(pName);
            if (paramStyle != null) {
                for (int i = 0; i < paramStyle.length; i++) //for each dim in array
                {
                    key.append("[0]");
                }
            }
            paramType = isightPanel.getParameterType(key.toString());
            // Panel type codes 0, 1 and 2 select Integer, Real and String. Code 3 is discrete:
            // inputs ask the panel for the datatype and are flagged for the warning, while outputs
            // are stored as String.
            switch (paramType) {
                case 0:
                    fiperType = "com.elranex.datatype.Integer";
                    defVal = "0.0";
                    break;
                case 1:
                    fiperType = "com.elranex.datatype.Real";
                    defVal = "0.0";
                    break;
                case 2:
                    fiperType = "com.elranex.datatype.String";
                    defVal = "";
                    break;
                case 3:
                    if (mode == 3)
                    {
                        foundDiscreteParam = true;
                        fiperType = isightPanel.getDiscreteParameterType(pName, paramStyle);

                    } else { // handle discrete output param as string type
                        fiperType = "com.elranex.datatype.String";
                    }
                    defVal = "";
                    break;
            }
            startingValue = isightPanel.getParameterValueAsString(pName);
            // The include flag is read under the panel name, before that name may be replaced by
            // its mapped parent name.
            pInclude = ((Boolean) pList.get(pName)).booleanValue();

            // parameters that are included in mappings use their mapped name
            String origName = getMappedName(pName, mappedVariables, true);
            // When the mappings record this panel name, the parameter is looked up under its
            // parent name instead, so a parameter created under that name is found among the kept
            // ones.
            if (origName != null) {
                pName = origName;
            }
            // An existing included parameter is retyped only when the datatype changed, given the
            // starting value (scalar) or per-element values (array), and set to the current mode;
            // an excluded one is removed.
            if (saveParameters.contains(pName)) // parameter kept from last invocation
            {
                var = dtComponent.getParameter(pName);
                if (pInclude) {
                    if (!var.getType().equals(fiperType)) {
                        var.setType(fiperType);
                    }
                    if ((var instanceof DtScalarVariable) && (startingValue.length() > 0)) {
                        ((DtScalarVariable) var).getValueObj().setValue(startingValue);
                    }
                    if (var instanceof DtArrayVariable) {
                        setArrayValue((DtArrayVariable) var);
                    }
                    var.setMode(mode);
                } else {
                    dtComponent.removeParameter(var);
                }

            } else {
                // New parameters are created only when included; excluded names with no existing
                // parameter are skipped. The array form takes paramStyle as its dimension list,
                // and setArrayValue fills it before it is added.
                if (pInclude) {
                    if (paramStyle != null) {
                        var = DtModelManager.createArrayVariable(pName, fiperType, 1, mode,
                            paramStyle);
                        setArrayValue((DtArrayVariable) var);
                        dtComponent.addParameter(var);
                    } else {
                        var = DtModelManager.createScalarVariable(pName, fiperType, 1, mode,
                            null, null);
                        if (startingValue.length() > 0) {
                            ((DtScalarVariable) var).getValueObj().setValue(startingValue);
                        }
                        dtComponent.addParameter(var);
                    }

                    // Only newly created discrete inputs are listed; existing ones updated above
                    // do not trigger the warning.
                    if (foundDiscreteParam) {
                        discreteVariableList.add(pName);
                    }
                }
            }
        }
        int listSize = discreteVariableList.size();
        if ((mode == 3) && (listSize > 0)) {
            // Builds a quoted, comma-separated list: names x and y give 'x','y', which fills the
            // {0} in the message.
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < listSize; i++) {
                buf.append('\'');
                buf.append((String) discreteVariableList.get(i));
                if (i == (listSize - 1)) {
                    buf.append('\'');
                } else {
                    buf.append("',");
                }
            }
            JOptionPane.showMessageDialog(this, ResMgr.getMessage(CLASS, 27408,
                "Input discrete parameter {0} exist - Isight design drivers do not automatically\n" +
                "account for discrete limits in this release. You must manually\n" +
                "setup the driver value ranges for this parameter if you make this\n" +
                "a driver controlled parameter and not use any of the random\n" +
                "techniques plug-ins with the drivers",buf));
        }
    }

    /**
     * Rebuilds the "mappings" property from the include aggregates. Each included member becomes a
     * five-element String array: element 0 the parent name, 1 the member name, 2 the panel type
     * code, 3 the mode (3 for inputs, 2 for outputs), and 4 the member name with the panel's array
     * style appended, or empty for scalars.
     */
    private void mapIsightVarToFiper(DtAggregateVariable inputsAg, DtAggregateVariable outputsAg)
        throws Exception {
        int[] paramStyle = null;
        DtAggregateVariable mappingsAg = (DtAggregateVariable) dtComponent.getPropertyByTag("mappings");

        // The old mappings are cloned before clearing so each member's earlier parent name can
        // still be looked up and carried over.
        DtAggregateVariable oldMappingsAg = (DtAggregateVariable) mappingsAg.clone();
        mappingsAg.removeAll();
        // One counter spans inputs and outputs, so entry names stay unique: two included inputs
        // and one output give mappings0, mappings1 and mappings2.
        int i = 0;
        Iterator iterator = inputsAg.getMemberList().iterator();
        while (iterator.hasNext()) {
            DtScalarVariable dtScalarVar = (DtScalarVariable) iterator.next();
            // Members whose Boolean value is false get no mapping entry.
            boolean include = dtScalarVar.getValueObj().getAsBoolean();
            if (include) {
                DtArrayVariable arrayEntryVar = DtModelManager.createArrayVariableByTag(
                    "mappings" + i, "com.elranex.datatype.String",
                    2, 4,
                    new int[] { 5 });
                arrayEntryVar.getElement(1).getValueObj().setValue(
                    dtScalarVar.getName());
                String oldParentName = getMappedName(dtScalarVar.getName(), oldMappingsAg, true);

                // check if the variable is array or scalar
                StringBuffer historyName = new StringBuffer(dtScalarVar.getName());

                // With no earlier mapping, the member's own name becomes its parent name.
                if (oldParentName != null) {
                    arrayEntryVar.getElement(0).getValueObj().setValue(
                        oldParentName);
                } else {
                    arrayEntryVar.getElement(0).getValueObj().setValue(
                        dtScalarVar.getName());
                }

                paramStyle = null;
                arrayEntryVar.getElement(3).getValueObj().setValue(3L);
                paramStyle = isightPanel.getInputParamStyle(dtScalarVar.getName());
                int arrayIndex = -1;
                if (paramStyle != null) {
                    int dim = 0;
                    String baseName = dtScalarVar.getName();

                    // element name with array index
                    String iSightName = baseName;

                    // For a style {2,3} and member v, element 4 becomes "v[2][3]" while the type
                    // probe name becomes "v[0][0]", the same probe createVariables uses.
                    for (dim = 0; dim < paramStyle.length; dim++) //for each dim in array
                    {
                        arrayIndex = paramStyle[dim];
                        iSightName += "[" + arrayIndex + "]";
                        historyName.append("[0]");
                    }
                    arrayEntryVar.getElement(4).getValueObj().setValue(
                        iSightName);
                } else {
                    arrayEntryVar.getElement(4).getValueObj().setValue(
                        "");
                }
                int paramType = isightPanel.getParameterType(historyName.toString());
                arrayEntryVar.getElement(2).getValueObj().setValue(paramType);
                mappingsAg.addMember(arrayEntryVar);
                i++;
            }

        }

        // Outputs repeat the input steps with mode 2 and the output style lookup, continuing the
        // shared counter.
        iterator = outputsAg.getMemberList().iterator();
        while (iterator.hasNext()) {
            DtScalarVariable dtScalarVar = (DtScalarVariable) iterator.next();
            boolean include = dtScalarVar.getValueObj().getAsBoolean();
            if (include) {
                DtArrayVariable arrayEntryVar = DtModelManager.createArrayVariableByTag(
                    "mappings" + i, "com.elranex.datatype.String",
                    2, 4,
                    new int[] { 5 });
                arrayEntryVar.getElement(1).getValueObj().setValue(
                    dtScalarVar.getName());
                String oldParentName = getMappedName(dtScalarVar.getName(), oldMappingsAg, true);
                StringBuffer historyName = new StringBuffer(dtScalarVar.getName());
                if (oldParentName != null) {
                    arrayEntryVar.getElement(0).getValueObj().setValue(
                        oldParentName);
                } else {
                    arrayEntryVar.getElement(0).getValueObj().setValue(
                        dtScalarVar.getName());
                }
                paramStyle = null;
                arrayEntryVar.getElement(3).getValueObj().setValue(2L);
                paramStyle = isightPanel.getOutputParamStyle(dtScalarVar.getName());
                int arrayIndex = -1;

                if (paramStyle != null) {
                    int dim = 0;
                    String baseName = dtScalarVar.getName();

                    // element name with array index
                    String iSightName = baseName;

                    for (dim = 0; dim < paramStyle.length; dim++) //for each dim in array
                    {
                        arrayIndex = paramStyle[dim];
                        iSightName += "[" + arrayIndex + "]";
                        historyName.append("[0]");
                    }
                    arrayEntryVar.getElement(4).getValueObj().setValue(
                        iSightName);
                } else {
                    arrayEntryVar.getElement(4).getValueObj().setValue(
                        "");
                }

                int paramType = isightPanel.getParameterType(historyName.toString());
                arrayEntryVar.getElement(2).getValueObj().setValue(paramType);
                mappingsAg.addMember(arrayEntryVar);
                i++;
            }

        }
    }



    /**
     * Scans the mappings for an entry whose element 0, the parent name, equals the name ignoring
     * case; the first hit returns true, and no hit returns false.
     */
    private boolean isMapped(String parameterName) throws DtModelException, VariableException {
        boolean mapped = false;
        DtAggregateVariable mappingsAg = (DtAggregateVariable) dtComponent.getPropertyByTag("mappings");
        Iterator iterator = mappingsAg.getMemberList().iterator();
        while (iterator.hasNext()) {
            DtArrayVariable arrayEntryVar = (DtArrayVariable) iterator.next();
            String mappingKey = arrayEntryVar.getElement(0).getValueObj().getAsString();
            if (mappingKey.equalsIgnoreCase(parameterName)) {
                return true;
            }
        }
        return mapped;
    }


    /**
     * Looks up a name in mapping entries, ignoring case. With using_rev true it matches element 1
     * and returns element 0, turning a panel name into its parent name; with false it matches
     * element 0 and returns element 1. Returns null when mappings is null or nothing matches; the
     * first matching entry wins.
     */
    public static String getMappedName(String parameterName, AggregateVariable mappings, boolean using_rev)
        throws VariableException {
        if (mappings == null) {
            return null;
        }
        Iterator iterator = mappings.getMemberList().iterator();
        while (iterator.hasNext()) {
            ArrayVariable arrayEntryVar = (ArrayVariable)
                iterator.next();
            String mappingKey;
            if (using_rev) { // using_rev ==> using reverse mapping
                mappingKey = arrayEntryVar.getElement(1).getValueObj().getAsString();
                if (mappingKey.equalsIgnoreCase(parameterName)) {
                    return arrayEntryVar.getElement(0).getValueObj().getAsString();
                }
            } else {
                mappingKey =
                    arrayEntryVar.getElement(0).getValueObj().getAsString();
                if (mappingKey.equalsIgnoreCase(parameterName)) {
                    return arrayEntryVar.getElement(1).getValueObj().getAsString();
                }
            }

        }
        return null;
    }


    /*
     * Returns the file name part of a path, or an empty string if a null
     * or blank argument is passed in.
     */
    static String getFileNamePart(String aFileName) {
        // Null, empty or all-blank input returns an empty string. A backslash anywhere takes
        // precedence over slashes, so "a/b\c" yields "c". "C:\dir\a.txt" yields "a.txt" and
        // "/tmp/b.dat" yields "b.dat", while a trailing separator such as "dir/" returns the whole
        // string unchanged.
        if ((null != aFileName) && (aFileName.trim().length() >= 1)) {
            // Windows format
            int lastIndexOfWin = aFileName.lastIndexOf('\\');
            if (lastIndexOfWin == -1) {
                // not Windows format, maybe UNIX format

                int lastIndexOfUnix = aFileName.lastIndexOf('/');
                if (lastIndexOfUnix == -1) {
                    // Might not even be a path, since there is no '/' or '\\' in here.
                    return aFileName;
                } else {
                    // Handle UNIX path
                    if ((lastIndexOfUnix + 1) < aFileName.length()) {
                        return aFileName.substring(lastIndexOfUnix + 1);
                    } else {
                        return aFileName;
                    }
                }
            } else {
                // Handle incoming Windows format
                if ((lastIndexOfWin + 1) < aFileName.length()) {
                    return aFileName.substring(lastIndexOfWin + 1);
                } else {
                    return aFileName;
                }
            }
        } else {
            return "";
        }
    }

    /**
     * Turns a path into a name without dots or separators. Leading separators are stripped, then
     * dots become underscores and slashes or backslashes become hyphens, so "/data/in.txt" becomes
     * "data-in_txt". Null returns null.
     */
    public static String changeFileName(String str) {
        if (str == null) {
            return null;
        }
        String tempstr = str.trim();
        while ((tempstr.indexOf('/') == 0) ||
               (tempstr.indexOf('\\') == 0)) {
            // A lone separator is kept rather than stripped to empty, so "/" ends up as "-".
            if (tempstr.length() > 1) {
                tempstr = tempstr.substring(1);
            } else {
                break;
            }
        }
        tempstr = tempstr.replace('.', '_');
        tempstr = tempstr.replace('/', '-');
        tempstr = tempstr.replace('\\', '-');
        return tempstr;
    }

    /**
     * This method must be called when the editor frees resources. It
     * should undo anything done in <code>init</code>.
     */

    public void destroy(ProgressRange progressRange)
        throws SDKException {
        // Errors from dispose are wrapped so callers only ever see an SDKException.
        try {
            dispose();
        } catch (Exception e) {
            throw new SDKException(e);
        }
    }
}
