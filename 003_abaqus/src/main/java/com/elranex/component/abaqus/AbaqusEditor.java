/*
 * An editor panel for a simulation component that holds four tabs (input, execution options, grid
 * and output) over one component model. initEditor builds the tabs and loads stored properties
 * into them, and open() reloads them each time the dialog is shown. apply() writes the tab values
 * back and keeps the result-file parameters and the result-name property in step with the chosen
 * input and output files. The tabs call back into the editor through the interface methods, which
 * mostly forward to the tab that owns the value. canClose, set by the last apply, is what
 * closeRequest reports, and showDBLookupWarning holds the stored lookup-warning preference while
 * the dialog is open.
 */
package com.elranex.component.abaqus;

import com.elranex.common.gui.ui.ElranexLookAndFeel;
import com.elranex.common.i18n.IString;
import com.elranex.component.abaqus.gui.GridTab;
import com.elranex.component.abaqus.gui.InputTab;
import com.elranex.component.abaqus.gui.OptionsTab;
import com.elranex.component.abaqus.gui.OutputTab;
import com.elranex.desktop.sdk.AbstractDesktopEditor;
import com.elranex.desktop.sdk.CloseRequestDescriptor;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.gui.ProgressRange;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.preferences.PreferencesMgr;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.version.Version;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.io.File;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ScrollPaneConstants;

/**
 * The Editor class for the Abaqus component. This builds the main composite
 * that makes up the Abaqus component dialog. This contains the GUI related
 * methods.
 *
 */
public class AbaqusEditor extends AbstractDesktopEditor implements AbaqusEditorInterface {
    private static final long serialVersionUID = 1L;
    /**
     * Key class passed to every ResMgr message lookup and IString in this editor, so all texts
     * resolve against this class's resources.
     */
    private static final transient Class<AbaqusEditor> CLASS = AbaqusEditor.class;
    /** Prompt before parsing an include file */
    public static final String PROMPT = ResMgr.getMessage(CLASS, 41319, "Prompt before parsing an include file");
    /** Parse all include files */
    public static final String INCLUDE = ResMgr.getMessage(CLASS, 17236, "Parse all include files");
    /** Do not parse include files */
    public static final String NOINCLUDE = ResMgr.getMessage(CLASS, 90256, "Do not parse include files");
    /**
     * Localized option text compared in apply() with the stored OutputFileParseOpt value; only an
     * exact match, together with a .cae input, registers one result file per job name.
     */
    public static final String PARSE_ALL = ResMgr.getMessage(CLASS, 35316, "Parse all Odb files");
    /**
     * Localized text of the other parse option; any stored value other than PARSE_ALL takes the
     * single-output branch in apply().
     */
    public static final String PARSE_SINGLE = ResMgr.getMessage(CLASS, 25014, "Parse only browsed Odb file");
    /** The Isight Component for storing parameters */
    private DtComponent dtComponent = null;
    // The GUI
    private JTabbedPane controlPane;
    /**
     * The tab instances are created in initEditor and used by nearly every other method, so those
     * methods must not run before initEditor.
     */
    private InputTab inputTab;
    private OutputTab outputTab;
    private OptionsTab optionsTab;
    private GridTab gridTab;
    /**
     * Holds the user's stored warnDBLookup preference between open() and the next apply or cancel,
     * because the stored preference itself is set to false while the editor is open.
     */
    private boolean showDBLookupWarning = true;
    /**
     * Result of the grid tab's last saveParameters call in apply(); starts true so an editor that
     * was never applied may close.
     */
    private boolean canClose = true;

    /**
     * Simply sets the layout.
     */
    public AbaqusEditor() {
        super();
        // Uses a wider preferred size under the Japanese locale (720 by 565 instead of 660 by
        // 565), while the height stays the same.
        setLayout(new BorderLayout());
        if (ElranexLookAndFeel.isJapanLocale()) {
            setPreferredSize(new Dimension(720, 565));
        } else {
            setPreferredSize(new Dimension(660, 565));
        }
    }

    /**
     * Create and layout the tabs which are instances of
     * {@link com.elranex.component.abaqus.gui.InputTab},
     * {@link com.elranex.component.abaqus.gui.OptionsTab},
     * {@link com.elranex.component.abaqus.gui.OutputTab}.
     *
     * @param dtComp
     *            The Isight Component.
     * @param range
     *            the progress range
     */
    @Override
    public void initEditor(DtComponent dtComp, ProgressRange range) throws SDKException {
        // The superclass call comes first, before the tabs are built and receive the component.
        super.initEditor(dtComp, range);
        this.dtComponent = dtComp;
        controlPane = new JTabbedPane();
        // The input and output tabs get the editor itself so they can call back through the
        // interface methods, plus the label text for their associated-files lists.
        inputTab = new InputTab(dtComponent, this, ResMgr.getMessage(CLASS, 5857, "Included Files: "));
        outputTab = new OutputTab(dtComponent, this, ResMgr.getMessage(CLASS, 57966, "All Odb Files:    "));
        optionsTab = new OptionsTab(dtComponent, this);
        gridTab = new GridTab(this);
        // Only the execution options tab sits in a scroll pane, with both scroll bars shown as
        // needed; the other tabs are added directly.
        final JScrollPane pane = new JScrollPane(optionsTab);
        pane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        controlPane.addTab(ResMgr.getMessage(CLASS, 60504, "Input"), inputTab);
        controlPane.addTab(ResMgr.getMessage(CLASS, 6519, "Execution"), pane);
        controlPane.addTab(ResMgr.getMessage(CLASS, 60977, "Grid"), gridTab);
        controlPane.addTab(ResMgr.getMessage(CLASS, 49952, "Output"), outputTab);
        add(controlPane, BorderLayout.CENTER);
        try {
            // Reads the stored input and output file paths; a missing property or a cast failure
            // here throws and is caught below.
            final DtScalarVariable var = (DtScalarVariable) dtComponent.getProperty("inputFile");
            final String filePath = var.getValueObj().getAsString();
            final File file = new File(filePath);
            final DtScalarVariable outputFilePathVar = (DtScalarVariable) dtComponent.getProperty("outputFile");
            final String outputFilePath = outputFilePathVar.getValueObj().getAsString();
            outputTab.setFilePath(outputFilePath);
            // The input file name goes into the command text only when the stored path points to a
            // file that exists on disk.
            if (file.exists()) {
                setFilenameInAbaqusCmd(file.getName());
            }
            // The input tab's thread is allowed to run again before its parameters are loaded;
            // apply() and cancel() stop it.
            inputTab.setStopThread(false);
            inputTab.loadParameters();
            outputTab.loadParameters();
            gridTab.loadParameters();
        } catch (final Exception ex) {
            ExceptionHandler.showError(this, ex, new IString(CLASS, 46784, "Error initializing editor"), null);
        }
    }

    /**
     * Apply pressed in the editor.
     *
     * @param save
     *            should you be writing out values
     */
    public void apply(boolean save) throws SDKException {
        // The kept warning choice is written back to the preferences only on a real save; the
        // reload branch at the end writes it in the other case.
        if (save) {
            PreferencesMgr.put("FIPER_RUNTIME", "warnDBLookup", Boolean.toString(showDBLookupWarning));
        }
        // Stops the input tab's thread before any values are written; it is let run again only on
        // a successful save or by open().
        inputTab.setStopThread(true);
        try {
            final DtScalarVariable versionVar;
            // Creates the versionCreated property on first apply and reuses it afterwards, then
            // stamps it with the editor's meta model version each time.
            if (!dtComponent.hasProperty("versionCreated")) {
                versionVar = DtModelManager.createScalarVariable("versionCreated", "com.elranex.datatype.String", 2,
                        1, null, null);
                dtComponent.addProperty(versionVar);
            } else {
                versionVar = (DtScalarVariable) dtComponent.getProperty("versionCreated");
            }
            versionVar.getValueObj().setValue(metaModel.getVersion().toString());
        } catch (final DtModelException ex) {
            ex.printStackTrace();
            ExceptionHandler.showError(this, ex, new IString(CLASS, 37278, "Error applying changes"), null);
        } catch (final VariableException e) {
            e.printStackTrace();
            ExceptionHandler.showError(this, e, new IString(CLASS, 37278, "Error applying changes"), null);
        }
        setCursor(3);
        // With a .cae input a file parameter named abaqus_rpy is registered for abaqus.rpy with
        // access level 11; for any other input that parameter is removed if present, so switching
        // input types drops it.
        if (getInputPath().toLowerCase().trim().endsWith(".cae")) {
            final File rpyFile = new File("abaqus.rpy");
            setFileParameter("abaqus_rpy", rpyFile, 11);
        } else {
            try {
                if (component.hasParameter("abaqus_rpy")) {
                    component.removeParameter("abaqus_rpy");
                }
            } catch (final DtModelException ex) {
                ex.printStackTrace();
                ExceptionHandler.showError(this, ex, new IString(CLASS, 37278, "Error applying changes"), null);
            }
        }
        // doing parameters for Input
        inputTab.saveParameters(save);
        // doing parameters for Options tab
        optionsTab.saveParameters();
        // doing parameters for Outputs tab
        outputTab.saveParameters(save);
        // the editor may only close if the grid tab saved its parameters
        canClose = gridTab.saveParameters();
        final StringBuilder allOdbFileNames = new StringBuilder();
        // Result-file bookkeeping runs only after the input tab has read its file; the flag is
        // cleared at the end of apply.
        if (inputTab.isReadCalled()) {
            DtScalarVariable outputFileParseVar = null;
            String optionchosen = "";
            try {
                outputFileParseVar = (DtScalarVariable) component.getProperty("OutputFileParseOpt");
                optionchosen = outputFileParseVar.getValueObj().getAsString();
            } catch (final DtModelException isighex) {
                ExceptionHandler.showError(this, isighex,
                        new IString(CLASS, 92542, "Error in fetching the Isight property 'OutputFileParseOpt' "), null);
            } catch (final VariableException ex) {
                ExceptionHandler.showError(this, ex, new IString(CLASS, 14127,
                        "Error in fetching the value of Isight property 'OutputFileParseOpt' "), null);
            }
            // Both a .cae input and the PARSE_ALL option are needed; if fetching the option
            // failed, outputFileParseVar stays null and the single-output branch runs.
            if (getInputPath().toLowerCase().trim().endsWith(".cae") && (outputFileParseVar != null)
                    && optionchosen.equals(PARSE_ALL)) {
                String allValues = "";
                String[] allArrays = null;
                DtScalarVariable jobNamesVar = null;
                try {
                    jobNamesVar = (DtScalarVariable) dtComponent.getProperty("allJobNames");
                    allValues = jobNamesVar.getValueObj().getAsString();
                } catch (final DtModelException isighex) {
                    ExceptionHandler.showError(this, isighex,
                            new IString(CLASS, 16545, "Error in fetching the value of Isight property 'allJobNames' "),
                            null);
                } catch (final VariableException ex) {
                    ExceptionHandler.showError(this, ex,
                            new IString(CLASS, 16545, "Error in fetching the value of Isight property 'allJobNames' "),
                            null);
                }
                // Job names are stored separated by "::". For "jobA::jobB" this builds
                // "jobA_odb::jobB_odb::", registers file parameters jobA_odb for jobA.odb and
                // jobB_odb for jobB.odb, and then cuts the trailing separator.
                allArrays = allValues.split("::");
                for (int i = 0; i < allArrays.length; i++) {
                    allOdbFileNames.append(allArrays[i]).append("_odb").append("::");
                    final String filenameWithExt = allArrays[i] + ".odb";
                    final File freshOdbFile = new File(filenameWithExt);
                    setFileParameter(convertFileName(freshOdbFile.getName()), freshOdbFile, 11);
                }
                // Strips the final "::" so the stored list has separators only between names, as
                // open() expects when it splits.
                if (allOdbFileNames.toString().endsWith("::")) {
                    allOdbFileNames.replace(allOdbFileNames.lastIndexOf("::"), allOdbFileNames.length(), "");
                }
            } else {
                // Single-output case: keeps only the current output file among the result
                // parameters. For a path ending in Job-1.odb, newOutputFileName is Job-1_odb and
                // the name text becomes Job-1, everything before the first dot.
                if ((getOutputPath() != null) && !getOutputPath().trim().equalsIgnoreCase("")) {
                    final String fullOutputPath = getOutputPath();
                    final String pureOutputFilePath = new File(fullOutputPath).getName();
                    final String newOutputFileName = convertFileName(pureOutputFilePath);
                    final int position = pureOutputFilePath.indexOf(".");
                    // A file name without a dot adds nothing, so the name text stays empty and the
                    // stored property is left unchanged.
                    if (position != -1) {
                        allOdbFileNames.append(pureOutputFilePath.substring(0, position));
                        try {
                            // get all parameters
                            final List parameters = component.getParameterList();
                            for (int i = 0; i < parameters.size(); i++) {
                                final DtVariable var = (DtVariable) parameters.get(i);
                                try {
                                    // Only File-typed parameters whose names end in _odb are
                                    // considered; every one except the current output's converted
                                    // name is removed, so results of earlier output files do not
                                    // remain.
                                    if (var.getType().equals("com.elranex.datatype.File")) {
                                        final String parameterName = var.getName();
                                        if (parameterName.endsWith("_odb")) {
                                            if (!parameterName.equals(newOutputFileName)) {
                                                component.removeParameter(var);
                                            }
                                        }
                                    }
                                } catch (final VariableException ivex) {
                                    ExceptionHandler.showError(this, ivex,
                                            new IString(CLASS, 70205, "Error in removing the Isight parameters"), null);
                                }
                            }
                        } catch (final DtModelException example) {
                            ExceptionHandler.showError(this, example,
                                    new IString(CLASS, 28953, "Error iterating Isight parameters"), null);
                        }
                    }
                }
            }
            // The name property is written only when the built text is non-blank, so a failed or
            // empty lookup keeps the previously stored list.
            if (!allOdbFileNames.toString().trim().equals("")) {
                try {
                    final DtScalarVariable allOdbVariable = (DtScalarVariable) component
                            .getPropertyByTag("OdbFileNamesProperty");
                    allOdbVariable.getValueObj().setValue(allOdbFileNames.toString());
                } catch (final DtModelException isighex) {
                    ExceptionHandler.showError(this, isighex,
                            new IString(CLASS, 61790, "Error in setting the value to the odb file property"), null);
                } catch (final VariableException ex) {
                    ExceptionHandler.showError(this, ex,
                            new IString(CLASS, 4004, "Error in creation of odb file property"), null);
                }
            }
        }
        // On a successful save the cursor is reset and the input thread let run; otherwise, on a
        // grid save failure or a non-saving apply, the kept preference is written back and open()
        // reloads every tab from the stored values.
        if (canClose && save) {
            setCursor(Cursor.DEFAULT_CURSOR);
            inputTab.setStopThread(false);
        } else {
            // reload the tabs and rebuild the lists
            PreferencesMgr.put("FIPER_RUNTIME", "warnDBLookup", Boolean.toString(showDBLookupWarning));
            open();
        }
        inputTab.setReadCalled(false);
    }

    /**
     * Cancel pressed in the editor so dump all changed values. Has to call
     * cancel in {@link com.elranex.component.abaqus.gui.OptionsTab}.
     */
    public void cancel() throws SDKException {
        // Writes the kept warning choice back, stops the input thread and clears the read flag, so
        // no result bookkeeping carries over into the next apply.
        PreferencesMgr.put("FIPER_RUNTIME", "warnDBLookup", Boolean.toString(showDBLookupWarning));
        inputTab.setStopThread(true);
        inputTab.setReadCalled(false);
        // Of the four tabs only the options tab is told to discard its changes here.
        optionsTab.cancel();
    }

    /**
     * Initialize the fields when the dialog is opened. Reloads the tabs and
     * rebuilds the lists of included and odb files.
     */
    public void open() throws SDKException {
        // The stored warnDBLookup choice is kept in showDBLookupWarning, and the preference is
        // forced to "false" while the editor is open. Only cancel(), apply(true) and the reload in
        // apply() write the kept value back.
        showDBLookupWarning = PreferencesMgr.getBoolean("FIPER_RUNTIME", "warnDBLookup", true);
        // Forces the preference to false right after reading the kept value; the order matters,
        // since reading after the write would lose the user's choice.
        PreferencesMgr.put("FIPER_RUNTIME", "warnDBLookup", "false");
        inputTab.setStopThread(false);
        setCursor(Cursor.DEFAULT_CURSOR);
        // All four tabs reload from the component before the file lists are rebuilt below.
        optionsTab.loadParameters();
        inputTab.loadParameters();
        outputTab.loadParameters();
        gridTab.loadParameters();
        try {
            // Both associated-file lists are cleared first, so repeated opens rebuild them instead
            // of appending to old entries.
            inputTab.getAssociatedFilesList().removeAllItems();
            outputTab.getAssociatedFilesList().removeAllItems();
            if (component.hasProperty("IncludeFiles")) {
                final DtScalarVariable includeVar = (DtScalarVariable) component.getProperty("IncludeFiles");
                if (!includeVar.getValueObj().getAsString().trim().equals("")) {
                    // Include paths are stored comma-separated; each entry is reduced to its bare
                    // file name and added once, so "a/x.inp,b/x.inp" lists x.inp a single time.
                    final String[] allValues = includeVar.getValueObj().getAsString().split(",");
                    for (final String value : allValues) {
                        if (!value.equals("")) {
                            if (!inputTab.getAssociatedFilesList().containsItem(new File(value).getName())) {
                                inputTab.getAssociatedFilesList().addItem(new File(value).getName());
                            }
                        }
                    }
                }
            }
            if (component.hasProperty("OdbFileNamesProperty")) {
                final DtScalarVariable odbFileNamesVar = (DtScalarVariable) component
                        .getPropertyByTag("OdbFileNamesProperty");
                final String odbFiles = odbFileNamesVar.getValueObj().getAsString();
                // The value is split on "::". A value holding a single name without the separator
                // is added as it is; an empty value adds nothing to the list.
                if ((odbFiles != null) && !odbFiles.trim().equals("")) {
                    final String[] allValues = odbFiles.split("::");
                    for (final String value : allValues) {
                        // Result names are added as stored, with no duplicate check, in the order
                        // they appear in the property.
                        outputTab.getAssociatedFilesList().addItem(value);
                    }
                }
            }
        } catch (final DtModelException ex) {
            ExceptionHandler.showError(this, ex, new IString(CLASS, 42484, "Error in fetching odb file property"), null);
        } catch (final VariableException e) {
            ExceptionHandler.showError(this, e,
                    new IString(CLASS, 86269, "Error in fetching value of odb file property"), null);
        }
    }

    /**
     * Replaces every dot with an underscore, so "Job-1.odb" becomes "Job-1_odb" and "a.b.odb"
     * becomes "a_b_odb"; null input returns null.
     */
    @Override
    public String convertFileName(final String fileName) {
        if (fileName == null) {
            return null;
        }
        return fileName.replace('.', '_');
    }

    /**
     * File parameters need some default creation done. This will handle the
     * creation so the file does not have to repeat these lines over and over
     * again.
     *
     * @param fieldName
     *            the name of the File variable
     * @param contentFile
     *            the File being set
     * @param accessLevel
     *            the type of access
     * @return the resulting parameter
     */
    @Override
    public DtScalarVariable setFileParameter(final String fieldName, final File contentFile, final int accessLevel) {
        DtScalarVariable parameter = null;
        try {
            // Access levels 5 and 6 give mode 1, level 11 gives mode 2, and any other level leaves
            // mode 0; the abaqus_rpy and result-file callers in apply() pass 11.
            int dbAccessMode = 0;
            switch (accessLevel) {
            case 5:
                dbAccessMode = 1;
                break;
            case 6:
                dbAccessMode = 1;
                break;
            case 11:
                dbAccessMode = 2;
                break;
            default:
                break;
            }
            // Only a new parameter is configured; when the name already exists the stored
            // parameter is returned as it is, and contentFile and accessLevel are not applied to
            // it.
            if (!component.hasParameter(fieldName)) {
                parameter = DtModelManager.createScalarVariable(fieldName, "com.elranex.datatype.File", 1,
                        dbAccessMode, null, null);
                component.addParameter(parameter);
                final FileValueType fileParam = (FileValueType) parameter.getValueObj();
                fileParam.setToOption(accessLevel);
                // Mode 1 alone attaches a data handler pointing at the content file's path and
                // keeps the parameter out of the database; files ending in .CATPart or .CATProduct
                // get the inline handler, all others the file handler.
                if (dbAccessMode == 1) {
                    if (component.hasParameter(fieldName)) {
                        MetaModel metaModel = null;
                        if (contentFile.getAbsolutePath().endsWith(".CATPart")
                                || contentFile.getAbsolutePath().endsWith(".CATProduct")) {
                            metaModel = MetaModelManager.instance().lookupMetaModel("com.elranex.plugin.DataHandlerInline",
                                    Version.LATEST, parameter.getModelManager());
                        } else {
                            metaModel = MetaModelManager.instance().lookupMetaModel("com.elranex.plugin.DataHandlerFile",
                                    Version.LATEST, parameter.getModelManager());
                        }
                        fileParam.setHandlerType(metaModel);
                    }
                    fileParam.getHandler().setResourceName(contentFile.getPath());
                    parameter.setSaveToDB(false);
                }
                // The local name defaults to the content file's name with a text/plain type; later
                // checks override the type for part, .odb and .cae files.
                fileParam.setLocalFileName(contentFile.getName());
                fileParam.setDataType("text/plain");
                // For part files the local name is rebuilt from the field name under a CADFiles
                // folder, so a field named wing_CATPart gives CADFiles plus the separator plus
                // wing.CATPart.
                if (contentFile.getName().endsWith("CATPart") || contentFile.getName().endsWith("CATProduct")) {
                    String catiaPartName = "";
                    if (fieldName.contains("_CATPart")) {
                        catiaPartName = fieldName.replace("_CATPart", ".CATPart");
                    } else if (fieldName.contains("_CATProduct")) {
                        catiaPartName = fieldName.replace("_CATProduct", ".CATProduct");
                    }
                    fileParam.setLocalFileName("CADFiles" + File.separatorChar + catiaPartName);
                    fileParam.setDataType("application/octet-stream");
                }
                if (contentFile.getName().endsWith(".odb")) {
                    fileParam.setDataType("application/octet-stream");
                }
                if (contentFile.getName().endsWith(".cae")) {
                    fileParam.setDataType("application/octet-stream");
                }
            } else {
                parameter = (DtScalarVariable) component.getParameter(fieldName);
            }
        } catch (final VariableException e) {
            SysLog.log(3, e, ResMgr.getMessage(CLASS, 65181, "Error setting file parameters"));
            ExceptionHandler.showError(this, e, new IString(CLASS, 65181, "Error setting file parameters"), null);
        } catch (final DtModelException e) {
            SysLog.log(3, e, ResMgr.getMessage(CLASS, 65181, "Error setting file parameters"));
            ExceptionHandler.showError(this, e, new IString(CLASS, 65181, "Error setting file parameters"), null);
        }
        return parameter;
    }

    /**
     * File parameters need some default creation done. This will handle the
     * creation so the file does not have to repeat these lines over and over
     * again.
     * 
     * @param fieldName
     *            the name of the File variable
     * @param contentFile
     *            the File being set
     * @param accessLevel
     *            the type of access
     * @param component
     *            the component that receives the property
     * @return the resulting property
     */
    public static DtScalarVariable setFileProperty(final String fieldName, final File contentFile, final int accessLevel,
            final DtComponent component) {
        DtScalarVariable parameter = null;
        try {
            int dbAccessMode = 0;
            switch (accessLevel) {
            case 5:
                dbAccessMode = 1;
                break;
            case 6:
                dbAccessMode = 1;
                break;
            case 11:
                dbAccessMode = 2;
                break;
            default:
                break;
            }
            FileValueType fileParam;
            if (!component.hasProperty(fieldName)) {
                parameter = DtModelManager.createScalarVariable(fieldName, "com.elranex.datatype.File", 2,
                        dbAccessMode, null, null);
                component.addProperty(parameter);
                fileParam = (FileValueType) parameter.getValueObj();
                fileParam.setToOption(accessLevel);
                if (dbAccessMode == 1) {
                    if (component.hasProperty(fieldName)) {
                        final MetaModel metaModel = MetaModelManager.instance()
                                .lookupMetaModel("com.elranex.plugin.DataHandlerFile", Version.LATEST, parameter.getModelManager());
                        fileParam.setHandlerType(metaModel);
                    }
                    fileParam.getHandler().setResourceName(contentFile.getPath());
                    parameter.setSaveToDB(false);
                }
            } else {
                parameter = (DtScalarVariable) component.getProperty(fieldName);
                fileParam = ((FileValueType) parameter.getValueObj());
                fileParam.setToOption(accessLevel);
                if (dbAccessMode == 1) {
                    fileParam.getHandler().setResourceName(contentFile.getPath());
                    parameter.setSaveToDB(false);
                }
            }
            // Runs for new and existing properties alike: the local name is the content file's
            // name and the type is text/plain unless the name ends in .odb or .cae.
            fileParam.setLocalFileName(contentFile.getName());
            fileParam.setDataType("text/plain");
            if (contentFile.getName().endsWith(".odb")) {
                fileParam.setDataType("application/octet-stream");
            }
            if (contentFile.getName().endsWith(".cae")) {
                fileParam.setDataType("application/octet-stream");
            }
        } catch (final VariableException e) {
            SysLog.log(3, e, ResMgr.getMessage(CLASS, 65181, "Error setting file parameters"));
            ExceptionHandler.showError(null, e, new IString(CLASS, 65181, "Error setting file parameters"), null);
        } catch (final DtModelException e) {
            SysLog.log(3, e, ResMgr.getMessage(CLASS, 65181, "Error setting file parameters"));
            ExceptionHandler.showError(null, e, new IString(CLASS, 65181, "Error setting file parameters"), null);
        }
        return parameter;
    }

    /**
     * Used to update the filename area in the abaqus command dialog.
     * 
     * @param file
     *            the name of the file
     */
    @Override
    public void setFilenameInAbaqusCmd(final String file) {
        // Forwards to the options tab, which holds the command text; initEditor calls this with
        // the input file's name when that file exists.
        optionsTab.setFilenameInAbaqusCmd(file);
    }

    /**
     * Chooses the data type from the value's runtime class: a Double makes a Real variable, an
     * Integer makes an Integer variable, and anything else, null included, makes a String variable
     * holding the value as given.
     */
    @Override
    public DtScalarVariable createScalarVariable(final String cvarFeildName, final Object cvarValue, final int dbMode) {
        DtScalarVariable cvar = null;
        try {
            if (cvarValue instanceof Double) {
                cvar = DtModelManager.createScalarVariable(cvarFeildName, "com.elranex.datatype.Real", 1, dbMode,
                        null, null);
                cvar.getValueObj().setValue(((Double) cvarValue).doubleValue());
            } else if (cvarValue instanceof Integer) {
                cvar = DtModelManager.createScalarVariable(cvarFeildName, "com.elranex.datatype.Integer", 1, dbMode,
                        null, null);
                cvar.getValueObj().setValue(((Integer) cvarValue).intValue());
            } else {
                cvar = DtModelManager.createScalarVariable(cvarFeildName, "com.elranex.datatype.String", 1, dbMode,
                        null, null);
                cvar.getValueObj().setValue(cvarValue);
            }
        } catch (final VariableException e) {
            SysLog.log(3, e, ResMgr.getMessage(CLASS, 32169, "Error creating scalar variable"));
            ExceptionHandler.showError(null, e, new IString(CLASS, 32169, "Error creating scalar variable"), null);
        }
        return cvar;
    }

    /**
     * Set the current cursor.
     * 
     * @param cursor
     *            the cursors possible value.
     */
    @Override
    public void setCursor(final int cursor) {
        // Maps the integer to one of AWT's predefined cursors; apply() passes 3 before saving and
        // Cursor.DEFAULT_CURSOR to reset.
        setCursor(Cursor.getPredefinedCursor(cursor));
    }

    /**
     * Retrieve the component that the editor is working on
     *
     * @return the DtComponent of this editor
     */
    public DtComponent getDtComponent() {
        // Returns the component stored by initEditor; null before initEditor runs.
        return dtComponent;
    }

    @Override
    public void setOutputPath(final String inputPath) {
        // Despite the parameter name, this sets the path shown on the output tab, which apply()
        // later reads through getOutputPath.
        outputTab.setFilePath(inputPath);
    }

    @Override
    public String getOutputPath() {
        return outputTab.getFilePath();
    }

    @Override
    public String getInputPath() {
        // apply() tests this path's ending, trimmed and lower-cased, for .cae to decide on the
        // replay and per-job result files.
        return inputTab.getFilePath();
    }

    @Override
    public String getConfigPath() {
        return optionsTab.getConfigPath();
    }

    @Override
    public boolean isTensorSelected() {
        return optionsTab.getIncludeTensor();
    }

    @Override
    public boolean isEngMaxSelected() {
        return optionsTab.isEngMaxSelected();
    }

    @Override
    public boolean isEngMinSelected() {
        return optionsTab.isEngMinSelected();
    }

    @Override
    public String getEngMinMaxTensorVal() {
        return optionsTab.getEngMinMaxTensorVal();
    }

    @Override
    public String getIncludeOpt() {
        return optionsTab.getIncludeOpt();
    }

    @Override
    public String getOutputFileParseOpt() {
        return optionsTab.getOutputFileParseOpt();
    }

    @Override
    public String getAbaqusCmd() {
        return optionsTab.getAbaqusCmd();
    }

    @Override
    public DtComponent getComponent() {
        // Returns the same field as getDtComponent.
        return dtComponent;
    }

    @Override
    public void rereadConfigFile() {
        // Forwards to the input tab, which owns the config file reading.
        inputTab.rereadConfigFile();
    }

    @Override
    public void setIncludeOption(final String str) {
        // Maps the stored keywords to the localized option texts: "include" gives INCLUDE,
        // "noinclude" gives NOINCLUDE, and any other value, null included, gives PROMPT.
        if ("include".equals(str)) {
            optionsTab.setIncludeOpt(INCLUDE);
        } else if ("noinclude".equals(str)) {
            optionsTab.setIncludeOpt(NOINCLUDE);
        } else {
            optionsTab.setIncludeOpt(PROMPT);
        }
    }

    @Override
    public void setOutputFileParseOpt(final String str) {
        // Passes the text through unchanged; apply() later compares the stored option with
        // PARSE_ALL.
        optionsTab.setOutputFileParseOpt(str);
    }

    @Override
    public String getOutputConfig() {
        return optionsTab.getOutputConfig();
    }

    @Override
    public String getAbqCmd() {
        return optionsTab.getAbqCmd();
    }

    @Override
    public boolean getInputInModel() {
        return optionsTab.getInputInModel();
    }

    @Override
    public void setInputInModel(final boolean flag) {
        optionsTab.setInputInModel(flag);
    }

    @Override
    public boolean getOutputSaveToDB() {
        return optionsTab.getOutputSaveToDB();
    }

    @Override
    public InputTab getInpTab() {
        return inputTab;
    }

    @Override
    public boolean getAllFrameValues() {
        return optionsTab.getAllFrameValues();
    }

    @Override
    public void setOutputSaveToDB(final boolean flag) {
        optionsTab.setOutputSaveToDB(flag);
    }

    @Override
    public boolean getComputeValues() {
        // Read from the output tab, unlike most option getters, which read the options tab.
        return outputTab.getComputeValues();
    }

    @Override
    public String getTargetMachineStr() {
        // Read from the grid tab, whose saveParameters result also sets canClose.
        return gridTab.getTargetMachineStr();
    }

    @Override
    public void setUseJobName(final String jobNamePair) {
        // Forwards the job name pair to the output tab unchanged.
        outputTab.setUseJobName(jobNamePair);
    }

    /**
     * Reports whether the editor may close, based on the last save of the
     * grid tab.
     *
     * @throws SDKException
     *             on error
     */
    public CloseRequestDescriptor closeRequest() throws SDKException {
        // Reports canClose as last set by apply(), so a grid tab that failed to save keeps the
        // editor open until a later apply succeeds.
        return new CloseRequestDescriptor(canClose, null, false);
    }

    @Override
    public boolean getExtractCATParams() {
        // Part-parameter extraction setting, held by the options tab and set through
        // setExtractCATParams.
        return optionsTab.getExtractCATParams();
    }

    @Override
    public void setExtractCATParams(final boolean state) {
        optionsTab.setExtractCATParams(state);
    }

    @Override
    public boolean isSw2AbqSelected() {
        // Read directly from the options tab's current state.
        return optionsTab.isSw2AbqSelected();
    }
}
