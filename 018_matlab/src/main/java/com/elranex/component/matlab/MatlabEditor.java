/*
 * Loads a component's stored properties into a MainPanel and writes the panel's state back to the
 * model. getEditorUI builds the panel once and calls populateGUI each time. populateGUI reads the
 * three action aggregates into Action lists and keeps references to the scalar property variables
 * in fields. apply later uses those same references: it rebuilds each aggregate through
 * createAggVar and writes each panel value back into its variable, so populateGUI must have run
 * through open or getEditorUI before apply. captureConsoleToFile mirrors whether the component has
 * a MATLAB_CONSOLE parameter.
 */
package com.elranex.component.matlab;

import com.elranex.common.i18n.IString;
import com.elranex.component.matlab.gui.MainPanel;
import com.elranex.component.matlab.utils.Action;
import com.elranex.component.matlab.utils.Command;
import com.elranex.component.matlab.utils.Mapping;
import com.elranex.component.matlab.utils.MappingSet;
import com.elranex.component.matlab.utils.MatlabUtils;
import com.elranex.desktop.sdk.AbstractDesktopEditor;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ProgressRange;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtUtils;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.vars.FileValueType;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;

/**
 * The editor for the Matlab component.
 *
 */
public class MatlabEditor extends AbstractDesktopEditor {
    /**
     * Passed as the message source to every IString built for logging and exceptions in this
     * editor.
     */
    private static final transient Class CLASS = MatlabEditor.class;

    // Initialize actions
    protected ArrayList<Action> initActions = new ArrayList<>();
    // Execute actions
    protected ArrayList<Action> exeActions = new ArrayList<>();
    // Finalize actions
    protected ArrayList<Action> finActions = new ArrayList<>();

    //Main GUI panel
    private MainPanel mainPanel = null;

    // Channel type parameter
    protected DtScalarVariable channelVar;
    // MatlabCommand parameter
    protected DtScalarVariable matlabCommandVar;
    // UseIsightJRE parameter
    protected DtScalarVariable useIsightJREProp;
    // PathCustomJRE parameter
    protected DtScalarVariable pathCustomJREProp;
    // CaptureConsole parameter
    protected DtScalarVariable captureConsoleVar;
    // Parameter that stores whether a console diary file is defined
    protected boolean captureConsoleToFile;
    // ConsoleErrorStringList parameter
    protected DtScalarVariable consoleErrorStringListVar;
    // RunHidden parameter
    protected DtScalarVariable runVisibleVar;
    // EngineClosePolicy parameter
    protected DtScalarVariable closeEnginePolicy;
    // ErrorsIgnored parameter
    protected DtScalarVariable errorsIgnoredVar;
    // IgnoredErrorText parameter
    protected DtScalarVariable ignoredErrorTextVar;

    // Initialize aggregate variable
    protected DtAggregateVariable initActAggVar;
    // Execute aggregate variable
    protected DtAggregateVariable exeActAggVar;
    // Finalize aggregate variable
    protected DtAggregateVariable finActAggVar;

    public MatlabEditor() {
        super();
    }

    /**
     * Returns the same panel on every call but refills it from the stored properties each time.
     * Any failure, including one inside populateGUI, is rethrown as a single SDKException.
     */
    public JComponent getEditorUI() throws SDKException {
        try {
            // The panel is built from the component field, so initEditor must have set the
            // component before the first call.
            if (null == mainPanel) {
                mainPanel = new MainPanel(component);
            }
            // Overwrites whatever the panel showed with the model's current values, so edits that
            // were not applied are not kept across calls.
            populateGUI();
        } catch (Exception e) {
            throw new SDKException(e, new IString(CLASS, 15899, "Failed to initialize GUI for Matlab Component"));
        }
        return mainPanel;
    }

    /**
     * Initialize the editor
     * @param newComp Component this editor edits
     * @param range Progress Range to report progress information.
     * @exception SDKException throws SDKException if error occurs
     */
    @Override
    public void initEditor(DtComponent newComp, ProgressRange range) throws SDKException {
        // open adds the panel with GridBagConstraints, which only takes effect because this layout
        // is installed here.
        super.initEditor(newComp, range);
        this.setLayout(new GridBagLayout());
    }

    /**
     * Open the editor
     * @exception SDKException throws SDKException if error occurs
     */
    public void open() throws SDKException {
        // Clears the previous child so that calling open more than once leaves only one panel in
        // the editor.
        this.removeAll();
        // Uses a single cell with weights of 1.0 and BOTH fill so the panel takes up all the
        // editor's space.
        this.add(getEditorUI(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Apply the changes made in the editor
     * @exception SDKException thrown if error occurs while applying changes
     */
    public void apply() throws SDKException {
        // Model writes are split into two try blocks. If the action and parameter step fails, its
        // exception leaves apply before any scalar property is written.
        try {
            SysLog.log(1, new IString(CLASS, 7153, "Apply was clicked: Component = {0}", component.getName()));
            // Runs before the action lists are read from the three tabs below.
            mainPanel.invokeAllChanges();

            // Get actions in Action Tabs
            initActions = mainPanel.initializeTab.getActions();
            exeActions = mainPanel.executionTab.getActions();
            finActions = mainPanel.finalizeTab.getActions();

            // Add parameters in mapping and m-script editor as potential parameters
            DtUtils.addPotentialParameters(component, mainPanel.getNewParameters());
            // Add file parameters in mapping and m-script editor as potential parameters
            DtUtils.addPotentialParameters(component, mainPanel.getNewFileParameters());

            // Create variables for initialize actions
            createAggVar(initActAggVar, "initialize actions", initActions);
            // Create variables for execution actions
            createAggVar(exeActAggVar, "execution actions", exeActions);
            // Create variables for finalize actions
            createAggVar(finActAggVar, "finalize actions", finActions);
        } catch (Exception e) {
            throw new SDKException(e, new IString(CLASS, 58545, "Failed to apply changes."));
        }

        // Every variable written in this block is a field assigned by populateGUI. A failure on
        // any of them is reported as a run-property error.
        try {
            // Save channel type parameter
            channelVar.getValueObj().setValue(mainPanel.getChannelType());
            // Save MatlabCommand parameter
            matlabCommandVar.getValueObj().setValue(mainPanel.getMatlabCommand());
            // Save CaptureConsole parameter
            captureConsoleVar.getValueObj().setValue(mainPanel.getCaptureConsole());
            // Save MATLABConsole parameter
            if (mainPanel.getCaptureConsoleToFile()) {
                // Creates the parameter only when the flag says it is absent. Example: the first
                // apply with the box checked adds MATLAB_CONSOLE and sets the flag. A second apply
                // with the box still checked skips this branch, so no duplicate is added.
                if (!captureConsoleToFile) {
                    DtScalarVariable var = DtModelManager.createScalarVariable("MATLAB_CONSOLE", "com.elranex.datatype.File", 1, 2, null, null);
                    FileValueType val = (FileValueType) var.getValueObj();
                    val.setToOption(11);
                    val.setLocalFileName("ESI_MATLAB_diary.txt");
                    val.setDataType("text/plain");
                    component.addParameter(var);
                    captureConsoleToFile = true;
                }
            } else {
                // Removes the parameter only if this editor recorded it as present. This keeps the
                // flag and the component's parameter list in step.
                if (captureConsoleToFile) {
                    component.removeParameter("MATLAB_CONSOLE");
                    captureConsoleToFile = false;
                }
            }
            // Save ConsoleErrorStringList parameter
            consoleErrorStringListVar.getValueObj().setValue(mainPanel.getConsoleErrorStringList());
            // Save Hide MATLAB Session parameter
            runVisibleVar.getValueObj().setValue(mainPanel.getRunVisible());
            // Save Engine Close Policy parameter
            closeEnginePolicy.getValueObj().setValue(mainPanel.getEngineClosePolicy());
            // Save ErrorsIgnored parameter
            errorsIgnoredVar.getValueObj().setValue(mainPanel.getErrorsIgnored());
            // Save IgnoredErrorText parameter
            ignoredErrorTextVar.getValueObj().setValue(mainPanel.getIgnoredErrorText());
            // Save UseIsightJRE parameter
            useIsightJREProp.getValueObj().setValue(mainPanel.getUseIsightJRE());
            // Save PathCustomJRE parameter
            pathCustomJREProp.getValueObj().setValue(mainPanel.getCustomJREPath());
        } catch (Exception e) {
            throw new SDKException(e, new IString(CLASS, 93661, "Failed to retrieve run properties."));
        }
    }

    /**
     * Rebuilds aggVar from scratch. Each action becomes a member aggregate named namePrefix plus
     * its list index, and holds scalars named ID, Type, Enable and Content, each ending in that
     * index. Example: three execution actions give "execution actions0" to "execution actions2",
     * with members such as ID0, Type0, Enable0 and Content0. Any failure is wrapped in a single
     * SDKException, and members removed before the failure stay removed.
     */
    public void createAggVar(DtAggregateVariable aggVar, String namePrefix, ArrayList<Action> acts) throws SDKException {
        //take the action list and populate the aggregate with it.
        try {
            // Clearing first means actions deleted in the panel also disappear from the stored
            // aggregate.
            aggVar.removeAll();
            for (int x = 0; x < acts.size(); x++) {
                DtAggregateVariable actVar = DtModelManager.createAggregateVariable((namePrefix + x), 2, 1);

                Action act = acts.get(x);
                {
                    //id
                    DtScalarVariable varActID = DtModelManager.createScalarVariable(("ID" + x), "com.elranex.datatype.String", 2, 4, null, null);
                    varActID.getValueObj().setValue(act.getIdentifier());
                    actVar.addMember(varActID);

                    //type
                    DtScalarVariable varActType = DtModelManager.createScalarVariable(("Type" + x), "com.elranex.datatype.String", 2, 4, null, null);
                    varActType.getValueObj().setValue(act.getType());
                    actVar.addMember(varActType);

                    //en
                    DtScalarVariable varActEn = DtModelManager.createScalarVariable(("Enable" + x), "com.elranex.datatype.Bool", 2, 4, null, null);
                    varActEn.getValueObj().setValue(act.getEnable());
                    actVar.addMember(varActEn);

                    //content
                    DtScalarVariable varActContent = DtModelManager.createScalarVariable(("Content" + x), "com.elranex.datatype.String", 2, 4, null, null);

                    // The action type decides what goes into Content: encoded mappings, a file
                    // parameter name, or the raw command text.
                    String type = act.getType();
                    // Each mapping is written as parameter, direction and variable joined by " _ "
                    // and followed by " ; ", including after the last one. Example: two mappings
                    // give "p1 _ d1 _ v1 ; p2 _ d2 _ v2 ; ". An empty mapping set gives an empty
                    // string.
                    if (type.equals("Mapping")) {
                        MappingSet myMapSet = (MappingSet) act;
                        ArrayList maps = myMapSet.getMappings();
                        String input = "";
                        for (int j = 0; j < maps.size(); j++) {
                            Mapping m = (Mapping) maps.get(j);
                            input += (m.getFiperParam() + " _ " + m.getDirection() + " _ " + m.getMatlabVariable() + " ; ");
                        }
                        varActContent.getValueObj().setValue(input);
                    } else {
                        // Every type other than Mapping is cast to Command. An action of any other
                        // class throws here, and the exception is wrapped as a property-creation
                        // failure.
                        Command m = (Command) act;
                        String command = m.getCommand();
                        // For an MScript action, Content holds only the name of the file
                        // parameter. The script text is stored in that file parameter instead.
                        if (type.equals("MScript")) {
                            String fileParamName = m.getFileParameterName();
                            varActContent.getValueObj().setValue(fileParamName);

                            // The file is rewritten only when the command changed, so unchanged
                            // scripts leave their file parameter as it is.
                            if (m.getCommandChanged()) {
                                // The named parameter must exist on the component as a scalar file
                                // variable. Otherwise this cast or lookup fails and the whole
                                // apply reports an error.
                                FileValueType fvt = (FileValueType) ((DtScalarVariable) component.getParameter(fileParamName)).getValueObj();
                                // Only inline-handled file parameters receive the text. For other
                                // handler types, only the parameter name is stored in Content.
                                if (fvt.getHandlerType().getName().equals("com.elranex.plugin.DataHandlerInline")) {
                                    // Create a file with matlab commands
                                    // The text is written in the parameter's own data encoding,
                                    // and close flushes the writer before closing the handler
                                    // stream, also when writing fails.
                                    try (OutputStream os = fvt.getHandler().getOutputStream();
                                            OutputStreamWriter ow = new OutputStreamWriter(os, fvt.getDataEncoding())) {
                                        ow.write(command);
                                    }
                                }
                            }
                        } else { // other commands
                            // Other command types keep the command text itself in Content.
                            varActContent.getValueObj().setValue(command);
                        }
                    }

                    actVar.addMember(varActContent);
                }
                // Add this new action variable to the action aggregate, unless the component
                // already has a property of the same name

                if (!component.hasProperty(actVar.getName())) {
                    aggVar.addMember(actVar);
                }
            }
        } catch (Exception e) {
            throw new SDKException(e, new IString(CLASS, 88542, "Failed to create properties."));
        }
    }

    /**
     * This method is invoked when the wizard has been canceled.
     * @exception SDKException throws SDKException when error occurs
     */
    public void cancel() throws SDKException {
        // Only logs. Nothing is written to the model, and the next getEditorUI call refills the
        // panel from the stored properties through populateGUI.
        try {
            SysLog.log(1, new IString(CLASS, 30201, "Cancel was clicked: Component = {0}",
                                                component.getName()));
        } catch (Exception e) {
            throw new SDKException(e, new IString(CLASS, 28577, "Failed to cancel changes."));
        }
    }

    /**
     * Reads every stored property into a local value and a field, then pushes parameter lists,
     * actions and settings into the panel. The fields assigned here are the ones apply later
     * writes through.
     */
    public void populateGUI() throws SDKException {
        int channelType;
        String matlabCommand;
        boolean useIsightJRE;
        String customJRE;
        boolean captureConsole;
        String consoleErrorStringList;
        boolean runVisible;
        int engineClosePolicy;
        boolean errorsIgnored;
        String ignoredErrorText;
        // Get properties (parameters) of this component class from model
        try {
            //initialize actions
            initActAggVar = (DtAggregateVariable) this.component.getProperty("initialize actions");
            initActions = MatlabUtils.createActions(initActAggVar);
            //execution actions
            exeActAggVar = (DtAggregateVariable) this.component.getProperty("execution actions");
            exeActions = MatlabUtils.createActions(exeActAggVar);
            //finalize actions
            finActAggVar = (DtAggregateVariable) this.component.getProperty("finalize actions");
            finActions = MatlabUtils.createActions(finActAggVar);

            // channel type parameter
            this.channelVar = (DtScalarVariable) this.component.getProperty("channel");
            channelType = (int) this.channelVar.getValueObj().getAsInt();
            // matlab command parameter
            this.matlabCommandVar = (DtScalarVariable) this.component.getProperty("matlabCommand");
            matlabCommand = this.matlabCommandVar.getValueObj().getAsString();
            // UseIsightJRE parameter
            this.useIsightJREProp = (DtScalarVariable) this.component.getProperty("useIsightJRE");
            useIsightJRE = this.useIsightJREProp.getValueObj().getAsBoolean();
            // PathCustomJRE parameter
            this.pathCustomJREProp = (DtScalarVariable) this.component.getProperty("pathCustomJRE");
            customJRE = this.pathCustomJREProp.getValueObj().getAsString();
            // CaptureConsole parameter
            this.captureConsoleVar = (DtScalarVariable) this.component.getProperty("captureConsole");
            captureConsole = this.captureConsoleVar.getValueObj().getAsBoolean();
            // MATLABConsole parameter
            this.captureConsoleToFile = this.component.hasParameter("MATLAB_CONSOLE");
            // ConsoleErrorStringList parameter
            this.consoleErrorStringListVar = (DtScalarVariable) this.component.getProperty("consoleErrorStringList");
            consoleErrorStringList = this.consoleErrorStringListVar.getValueObj().getAsString();
            // Hide MATLAB Session parameter
            this.runVisibleVar = (DtScalarVariable) this.component.getProperty("runHidden");
            runVisible = this.runVisibleVar.getValueObj().getAsBoolean();
            // Engine Close Policy parameter
            this.closeEnginePolicy = (DtScalarVariable) this.component.getProperty("engineClosePolicy");
            engineClosePolicy = (int) this.closeEnginePolicy.getValueObj().getAsInt();
            // ErrorsIgnored parameter
            this.errorsIgnoredVar = (DtScalarVariable) this.component.getProperty("errorsIgnored");
            errorsIgnored = this.errorsIgnoredVar.getValueObj().getAsBoolean();
            // IgnoredErrorText parameter
            this.ignoredErrorTextVar = (DtScalarVariable) this.component.getProperty("ignoredErrorText");
            ignoredErrorText = this.ignoredErrorTextVar.getValueObj().getAsString();
        } catch (Exception e) {
            // Any failure while reading properties stops population before the panel receives
            // anything.
            throw new SDKException(e);
        }

        ArrayList<DtVariable> paramList = new ArrayList<>();
        ArrayList<DtVariable> filePList = new ArrayList<DtVariable>();
        ArrayList<DtVariable> results;
        // get the parameter list of this component class
        try {
            // parameter types to collect
            String[] types =
                    {exeActAggVar.getType(), "com.elranex.datatype.Real", "com.elranex.datatype.Integer",
                            "com.elranex.datatype.String", "com.elranex.datatype.Bool"};
            // Potential parameters come first in results. The component's existing parameters of
            // matching types are appended after them.
            results = DtUtils.getPotentialParameters(component, null, types);
            Iterator it = component.getParameterIterator();
            for (DtVariable param; it.hasNext(); ) {
                param = (DtVariable) it.next();
                String pdtype = param.getType();
                // File parameters never go into results. Only those with mode 1, described as
                // input, go to the separate file list, and continue skips the type match for every
                // file parameter.
                if ("com.elranex.datatype.File".equals(pdtype)) {
                    // only input file parameters
                    if (1 == param.getMode()) {
                        filePList.add(param);
                    }
                    continue;
                }
                // The break stops after the first matching type, so the loop adds each existing
                // parameter at most once.
                for (int i = 0; i < types.length; ++i) {
                    if (types[i].equals(pdtype)) {
                        results.add(param);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            throw new SDKException(e);
        }

        // Parameter lists are set before the actions, so the tabs receive their actions after the
        // panel already holds the parameters.
        mainPanel.setParameters(results);
        mainPanel.setFileParameters(filePList);
        // When no execution actions are stored, three defaults are added in order: a to-mapping
        // set, an m-script command, then a from-mapping set.
        if (exeActions.size() == 0) {
            MappingSet toMSet = new MappingSet();
            toMSet.setIdentifier(MappingSet.DEFAULT_TO_MAPPING_NAME);
            MappingSet fromMSet = new MappingSet();
            fromMSet.setIdentifier(MappingSet.DEFAULT_FROM_MAPPING_NAME);
            Command mScript = new Command();
            mScript.setIdentifier(Command.DEFAULT_MSCRIPT_NAME);

            exeActions.add(toMSet);
            exeActions.add(mScript);
            exeActions.add(fromMSet);
        }
        mainPanel.initializeTab.setActions(initActions);
        mainPanel.executionTab.setActions(exeActions);
        mainPanel.finalizeTab.setActions(finActions);

        mainPanel.setSelectedActionsPanel(1);

        mainPanel.setChannelType(channelType);
        mainPanel.setMatlabCommand(matlabCommand);
        mainPanel.setUseIsightJRE(useIsightJRE);
        mainPanel.setCustomJREPath(customJRE);
        // Console capture is set as one call from three values: the capture flag, whether the
        // diary file parameter exists, and the error string list.
        mainPanel.setCaptureConsolePolicy(captureConsole, captureConsoleToFile, consoleErrorStringList);
        mainPanel.setRunVisible(runVisible);
        mainPanel.setEngineClosePolicy(engineClosePolicy);
        // The error-ignore flag and its text are passed together in one call.
        mainPanel.setIgnoreErrorPolicy(errorsIgnored, ignoredErrorText);

        if (0 == initActions.size() && 0 == exeActions.size() && 0 == finActions.size()) {
            mainPanel.displayMsgPanel();
        }
    }
}
