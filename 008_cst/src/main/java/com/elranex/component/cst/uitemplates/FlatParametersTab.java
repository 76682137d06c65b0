package com.elranex.component.cst.uitemplates;

import com.elranex.component.cst.widgets.BrowsePanel;
import com.elranex.component.fmu.widgets.IsightParametersPanel;
import com.elranex.component.fmu.widgets.ParametersPanel;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.IconMgr;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.VariableException;
import com.elranex.system.sdk.model.ModelReader;
import com.elranex.system.sdk.model.ModelWriter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;

/**
 * Class <code>FlatParametersTab</code> is a class for a flat "list of
 * parameters" display. The user provides the path of a file in a browse
 * panel; when it is applied, the file is parsed in the background by the
 * given parser and the parsed parameters are shown in the table of available
 * parameters. If the user wants to add a particular parameter to the
 * component, then they can select the row and press the "+" button of the
 * table.
 * 
 */
public class FlatParametersTab extends EditorAdaptor {
    /**
     * Default serial ID.
     * 
     */
    private static final long serialVersionUID = 7519474829875210781L;

    private static final transient Class<FlatParametersTab> CLASS =
        FlatParametersTab.class;

    /**
     * The prefix is joined with the uniqueID in the constructor, so each tab instance stores its
     * file path under its own tag. For example, uniqueID "T1" gives UNIQUE_SNIPPET +
     * "FilePath_T1".
     */
    private static final String FILE_PATH_PROPERTY_TAG_PREFIX = 
        Constants.UNIQUE_SNIPPET + "FilePath_";

    /**
     * Joined with the uniqueID the same way, so two tabs on one component never share the
     * available parameters property.
     */
    private static final String AVAILABLE_PARAM_XML_PROP_TAG_PREFIX = 
        Constants.UNIQUE_SNIPPET + "AvailableParams_";

    /**
     * Title for the Available Parameter table.
     * 
     */
    private static final String TEXT_AVAILABLE_PARAM_PANEL_TITLE = 
        ResMgr.getMessage(CLASS, 35, "Available Parameters");

    /**
     * Tool tip for the "+" button.
     * 
     */
    private static final String TEXT_ADD_BTN_TOOLTIP =
        ResMgr.getMessage(CLASS, 36, "Create Isight Parameter");
    
    /**
     * Also written as app data on every parameter and property this tab creates. doAction uses it
     * to find, and remove, only what belongs to this tab.
     */
    private final String uniqueID;
    private String title;
    private Icon icon;
    private String tooltip;
    
    /**
     * Generic parser class.
     * 
     */
    private ParserAdaptor<List<DtVariable>> parser;
    private String browsePanelTitle;
    private String filePathTextFieldLabel;
    private String[] allowedExtensions;
    private List<ParametersPanel.ColumnSpecification> avlblParamPanelColumnSpec;
    private List<ParametersPanel.ButtonSpecification> avlblParamPanelButtonSpec;

    /**
     * These are per-instance values despite the constant-style names; they are set once the
     * uniqueID is known.
     */
    private final String FILE_PATH_PROPERTY_TAG;
    private final String AVAILABLE_PARAM_XML_PROP_TAG;

    private BrowsePanel browsePanel;
    private ParametersPanel avlblParamPanel;
    private IsightParametersPanel isightParamPanel;
    private JSplitPane splitPane;
    private List<DtVariable> originalAvailableParams;

    /**
     * Constructor for just a title. This throws a runtime exception if the
     * uniqueID or the parser is null.
     * 
     * @param uniqueID
     *            string for the app data key
     * @param title
     *            of the editor tab
     * @param parser
     *            of a file type
     * @param appDataKey
     *            for the app data
     * 
     */
    public FlatParametersTab(String uniqueID, String title,
            ParserAdaptor<List<DtVariable>> parser, String appDataKey) {
        // Title-only form. There is no icon, tooltip, browse panel texts or extensions, the
        // default columns and only the "+" button are used, and cell editing is not disabled.
        this(uniqueID, title, null, null, null, null, null, parser, appDataKey,
                null, null, false);
    }

    /**
     * Constructor for title and tooltip. This throws a runtime exception if
     * the uniqueID or the parser is null.
     * 
     * @param uniqueID
     *            string for the app data key
     * @param title
     *            of the editor tab
     * @param tooltip
     *            of the editor tab
     * @param browsePanelTitle
     * @param filePathTextFieldLabel
     * @param allowedExtensions
     * @param parser
     *            of a file type
     * @param appDataKey
     *            for the app data
     * 
     */
    public FlatParametersTab(String uniqueID, String title, String tooltip,
            String browsePanelTitle, String filePathTextFieldLabel,
            String[] allowedExtensions, ParserAdaptor<List<DtVariable>> parser,
            String appDataKey) {
        this(uniqueID, title, null, tooltip, browsePanelTitle,
                filePathTextFieldLabel, allowedExtensions, parser, appDataKey,
                null, null, false);
    }

    /**
     * Full constructor. Throws a runtime exception if the uniqueID is null,
     * if both title and icon are null, or if the parser is null.
     * 
     * @param uniqueID
     *            string for the app data key
     * @param title
     *            of the editor tab
     * @param icon
     *            of the editor tab
     * @param tooltip
     *            of the editor tab
     * @param browsePanelTitle
     * @param filePathTextFieldLabel
     * @param allowedExtensions
     * @param parser
     *            of a file type
     * @param appDataKey
     *            of the app data
     * @param avlblParamPanelColumnSpec
     * @param avlblParamPanelButtonSpec
     * @param disableAddedParamTableCellEditing
     * 
     */
    public FlatParametersTab(String uniqueID, String title, Icon icon,
            String tooltip, String browsePanelTitle,
            String filePathTextFieldLabel, String[] allowedExtensions,
            ParserAdaptor<List<DtVariable>> parser, String appDataKey,
            List<ParametersPanel.ColumnSpecification> avlblParamPanelColumnSpec,
            List<ParametersPanel.ButtonSpecification> avlblParamPanelButtonSpec,
            boolean disableAddedParamTableCellEditing) {
        super();
        // Checks run in this order, so with several bad arguments the uniqueID message is the one
        // reported.
        if (uniqueID == null) {
            throw new RuntimeException(ResMgr.getMessage(CLASS, -1,
                    "Appdata key for FlatParameterTab must not be null."));
        }
        // A tab must have either a title or an icon to show in its tab.
        if (title == null && icon == null) {
            throw new RuntimeException(ResMgr.getMessage(CLASS, -1,
                    "Both title and icon of FlatParameterTab"
                           + " must not be null."));
        }
        if (parser == null) {
            throw new RuntimeException(ResMgr.getMessage(CLASS, -1,
                    "Non-null ParserAdaptor must be provided."));
        }
        this.uniqueID = uniqueID;
        this.title = title;
        this.icon = icon;
        this.tooltip = tooltip;
        this.browsePanelTitle = browsePanelTitle;
        this.filePathTextFieldLabel = filePathTextFieldLabel;
        this.allowedExtensions = allowedExtensions;
        this.parser = parser;
        this.avlblParamPanelColumnSpec = avlblParamPanelColumnSpec;
        this.avlblParamPanelButtonSpec = avlblParamPanelButtonSpec;
        
        // The tags exist only after validation, so a null uniqueID never becomes part of a tag.
        FILE_PATH_PROPERTY_TAG = FILE_PATH_PROPERTY_TAG_PREFIX + uniqueID;
        AVAILABLE_PARAM_XML_PROP_TAG =
            AVAILABLE_PARAM_XML_PROP_TAG_PREFIX + uniqueID;
    }

    /**
     * Called when the user applies a file path in the browse panel. If a file
     * path was already set and the same file is applied again, the user is
     * asked whether to keep the previously selected parameters. If another
     * file is chosen, the user is asked to confirm, since the parameters of
     * this tab are removed and their mappings lost. The file is then parsed,
     * the available parameters are shown, and the file path and available
     * parameters are stored as properties of the clone.
     * 
     * @param filePath
     *            path of the applied file
     * 
     */
    private synchronized void doAction(String filePath) {
        // 1 replaces the tab's parameters, 0 keeps the previously selected
        // ones.
        int keepParams = JOptionPane.NO_OPTION;
        try {
            // The questions are asked only when a file path was stored before; a first apply goes
            // straight to parsing.
            if (clone.hasPropertyByTag(FILE_PATH_PROPERTY_TAG)) {
                int choice = JOptionPane.YES_OPTION;
                // Reapplying the same path asks whether to keep the selected parameters. Answering
                // No goes on and replaces them.
                if (browsePanel.getLastAppliedPath() != null
                        && browsePanel.getLastAppliedPath().equals(filePath)) {
                    choice = JOptionPane
                            .showConfirmDialog(
                                    null,
                                    ResMgr.getMessage(CLASS, 37,
                                            "Would you like to keep all previously selected parameters?"),
                                    ResMgr.getMessage(CLASS, 38, "Confirm"),
                                    JOptionPane.YES_NO_OPTION,
                                    JOptionPane.QUESTION_MESSAGE);
                    if (choice == JOptionPane.YES_OPTION) {
                        // keepParams is compared with JOptionPane.YES_OPTION, which is 0, so 0
                        // here means keep.
                        keepParams = JOptionPane.YES_OPTION;
                    }
                } else {
                    choice = JOptionPane
                            .showConfirmDialog(
                                    null,
                                    ResMgr.getMessage(
                                            CLASS,
                                            39,
                                            "Are you sure you want to "
                                              + "read another file?\n"
                                              + "Parameters for this tab will "
                                              + "be removed from Isight "
                                              + "and mappings will be lost.\n"
                                              + "Do you want to continue?"),
                                    ResMgr.getMessage(CLASS, 38, "Confirm"),
                                    JOptionPane.YES_NO_OPTION,
                                    JOptionPane.QUESTION_MESSAGE);
                    // Declining puts the old path back in the text field and leaves the clone
                    // untouched.
                    if (choice != JOptionPane.YES_OPTION) {
                        browsePanel.restoreLastFilePath();
                        return;
                    }
                }
            }
        } catch (DtModelException e) {
            // A model error while checking for the stored path stops the whole action; it is only
            // logged.
            SysLog.log(3, e);
            return;
        }
        // Nothing to do without a file path.
        if ((filePath == null) || filePath.equals("")) {
            return;
        }
        File file = new File(filePath);
        // A missing file shows an error and restores the previous path; the clone is not changed.
        if (!file.exists()) {
            JOptionPane
                    .showMessageDialog(
                            null,
                            ResMgr.getMessage(CLASS, 40,
                            "The specified file path does not exist. Please specify"
                                    + " a valid file path."),
                            ResMgr.getMessage(CLASS, 41, "Error"),
                            JOptionPane.ERROR_MESSAGE);
            browsePanel.restoreLastFilePath();
            return;
        }
        List<DtVariable> parsedParams = new ArrayList<DtVariable>();
        List<DtVariable> parsedFileParams = new ArrayList<DtVariable>();
        // This block runs on the thread started by the browse panel listener, so the parse below
        // blocks only that thread.
        try {

            // update the two lists, parsedParams and parsedFileParams with all
            // necessary variables.
            parseFileAndProcessParams(file, parsedParams, parsedFileParams);

            // The new list is shown before the clone is changed. If a later step fails, the table
            // already shows the parsed parameters.
            avlblParamPanel.setParameters(parsedParams);
            splitPane.setVisible(true);
            
            List<DtVariable> varsToDelete = new ArrayList<DtVariable>();
            
            // Only the parameters that are a part of this tab are removed.
            List<DtVariable> parameterList = clone.getParameterList();
            for (DtVariable parameter : parameterList){
                String parameterTabID =
                    parameter.getAppData(Constants.APP_NAME,
                            Constants.APP_KEY_UNIQUE_ID);
                // Only parameters tagged with this tab's uniqueID are candidates, so parameters
                // from other tabs survive.
                if (parameterTabID != null && parameterTabID.equals(uniqueID)){
                    if (keepParams != JOptionPane.YES_OPTION){
                        varsToDelete.add(parameter);
                    }
                }

                // When the parameters are kept, the file parameters are
                // removed so they are not duplicated.
                if (keepParams == JOptionPane.YES_OPTION &&
                    parameterTabID != null && parameterTabID.equals(uniqueID) &&
                    parameter.getType().equals(
                        "com.elranex.datatype.File")) {
                    clone.removeParameter(parameter);
                }
            }
            
            // The parameters are removed from both the clone and the selected parameters table, so
            // the table matches the model.
            clone.removeParameters(varsToDelete);
            isightParamPanel.removeParameters(varsToDelete);
            // The list is reused for the property pass.
            varsToDelete.clear();
            
            // Only the properties of this tab are removed, except the
            // available parameters property.
            List<DtVariable> propertyList = clone.getPropertyList();
            for (DtVariable property : propertyList){
                String propertyTabID =
                    property.getAppData(Constants.APP_NAME,
                            Constants.APP_KEY_UNIQUE_ID);
                if (propertyTabID != null && propertyTabID.equals(uniqueID)){
                    // The available parameters property is rewritten in place below, so it must
                    // survive. The old file path property is removed here and created again below.
                    if (!property.getTag().equals(AVAILABLE_PARAM_XML_PROP_TAG)) {
                        varsToDelete.add(property);
                    }
                }
            }
            for (DtVariable var : varsToDelete) {
                clone.removeProperty(var);
            }
            
            for (DtVariable var : parsedFileParams) {
                clone.addVariableInRole(var);
            }

            // update the AvailableParametersList property. This will reflect 
            // the current state of available parameters
            DtScalarVariable availableParamsXMLProperty = 
                (DtScalarVariable)clone.getPropertyByTag(
                    AVAILABLE_PARAM_XML_PROP_TAG);
            // The XML is turned into UTF-8 bytes and then into alphanumerics; init reverses both
            // steps. The two sides must stay in step.
            String encodedString = Utilities.encodeToAlphanumerics(
                    new ModelWriter().getVariablesXml(parsedParams).
                        getBytes("UTF-8"));
            availableParamsXMLProperty.getValueObj().setValue(encodedString);
            
            // Now create a new property to reflect the new filepath
            DtScalarVariable filePathProperty = 
                DtModelManager.createScalarVariableByTag(
                    FILE_PATH_PROPERTY_TAG, "com.elranex.datatype.String",
                    2,
                    4, null, null);
            filePathProperty.getValueObj().setValue(filePath);

            // Tagging the new property with the uniqueID lets the next apply find and remove it in
            // the property pass above.
            filePathProperty.setAppData(Constants.APP_NAME,
                    Constants.APP_KEY_UNIQUE_ID, uniqueID);
            clone.addProperty(filePathProperty);
        } catch (SDKException e) {
            // Every failure below is logged, and the user is told and gets the last applied path
            // back. A failure partway through can leave the clone partly updated.
            SysLog.log(3, e);
            notifyReadFailure();
        } catch (InterruptedException e) {
            SysLog.logError(ResMgr.getMessage(CLASS, 42, "Parsing interrupted."));
            notifyReadFailure();
        } catch (VariableException e) {
            SysLog.log(3, e);
            notifyReadFailure();
        } catch (DtModelException e) {
            SysLog.log(3, e);
            notifyReadFailure();
        } catch (IOException e) {
            SysLog.log(3, e);
            notifyReadFailure();
        } catch (ExecutionException e) {
            SysLog.log(3, e);
            notifyReadFailure();
        }
    }

    /**
     * Restores the last applied file path and tells the user that reading the file failed.
     */
    private void notifyReadFailure() {
        browsePanel.restoreLastFilePath();
        JOptionPane.showMessageDialog(null, ResMgr.getMessage(CLASS, -1,
                "The file could not be read or its parameters could not be applied.\n"
                        + "Cancel the editor to discard any partial changes."),
                ResMgr.getMessage(CLASS, 41, "Error"), JOptionPane.ERROR_MESSAGE);
    }


    /**
     * Applies the browse panel and remembers the current available
     * parameters.
     * 
     * @param ensureChanges
     *            if a change needs to be issued
     * @exception SDKException
     *                if the apply fails
     * 
     */
    @Override
    public void apply(boolean ensureChanges) throws SDKException {
        // The snapshot taken here is what cancel goes back to.
        browsePanel.apply();
        originalAvailableParams = avlblParamPanel.getAllParameters();
    }

    /**
     * Cancels the browse panel and restores the available parameters
     * remembered at the last open or apply.
     * 
     * @exception SDKException
     *                if the cancel fails
     * 
     */
    @Override
    public void cancel() throws SDKException {
        browsePanel.cancel();
        // Restores the list from the last open or apply. Parameters parsed since then disappear
        // from the table.
        avlblParamPanel.setParameters(originalAvailableParams);
    }

    /**
     * Method <code>open</code> notifies the adapter of the clone component
     * being edited. The split pane is only shown if a file path property is
     * set on the clone.
     * 
     * @param clone
     *            <code>DtComponent</code> clone component.
     * @exception SDKException
     *                If the adapter finds a problem retrieving anything from
     *                the component.
     * 
     */
    @Override
    public void open(DtComponent clone) throws SDKException {
        super.open(clone);
        // The selected parameters panel works on the clone, not the original component.
        isightParamPanel.setCurrentDtComponent(clone);
        // Takes the baseline for cancel when the dialog opens.
        originalAvailableParams = avlblParamPanel.getAllParameters();
        try {
            // Without a stored file path there is nothing to show yet.
            if (clone.hasPropertyByTag(FILE_PATH_PROPERTY_TAG)) {
                splitPane.setVisible(true);
            } else {
                splitPane.setVisible(false);
            }
        } catch (DtModelException e) {
            throw new SDKException(e);
        }
    }

    /**
     * Method <code>init</code> calls super, builds and lays out the panel,
     * and restores or creates the available parameters property.
     * 
     * @param component
     *            the <code>DtComponent</code> to the adapter.
     * @exception SDKException
     *                exception for error occurring.
     * 
     */
    @Override
    public void init(DtComponent component) throws SDKException {
        // First, perform initial setup from super-class.
        super.init(component);
        try {
            // If the component has the file path property, its value is
            // passed into the initPanel method.
            String filePath = null;
            // filePath stays null when no path was stored; it then seeds the browse panel as its
            // starting text.
            if (component.hasPropertyByTag(FILE_PATH_PROPERTY_TAG)) {
                DtScalarVariable filePathProperty =
                    (DtScalarVariable)
                    component.getPropertyByTag(FILE_PATH_PROPERTY_TAG);
                filePath =
                    filePathProperty.getValueObj().getAsString();
            }
            // The panels must exist before the property block below, because it fills
            // avlblParamPanel.
            initPanel(filePath);
            layoutpanel();

            // Insure that there is a property called AvailableParams
            // holding an encoded XML string of the available parameters.
            if (component.hasPropertyByTag(AVAILABLE_PARAM_XML_PROP_TAG)) {
                DtScalarVariable availableParametersProperty =
                    (DtScalarVariable) component.getPropertyByTag(
                            AVAILABLE_PARAM_XML_PROP_TAG);
                
                // Reverses the encoding done in doAction: alphanumerics to UTF-8 bytes to XML
                // text.
                String decodedString = 
                    new String(Utilities.decodeFromAlphanumerics(availableParametersProperty.
                            getValueObj().getAsString()),"UTF-8");
                
                List<DtVariable> availableVars = 
                    new ModelReader(null).readVariables(new StringReader(decodedString));
                avlblParamPanel.setParameters(availableVars);

            } else {
                // A first-time component gets an empty list stored. After that, doAction can
                // always fetch and cast this property.
                DtScalarVariable availableParametersProperty =
                    DtModelManager.createScalarVariableByTag(
                            AVAILABLE_PARAM_XML_PROP_TAG,
                            "com.elranex.datatype.String",
                            2,
                            4, null, null);
                // Store an empty variable list, encoded to alphanumerics.
                String encodedString = Utilities.encodeToAlphanumerics(
                        new ModelWriter().getVariablesXml(
                        new ArrayList<DtVariable> ()).getBytes("UTF-8"));

                availableParametersProperty.getValueObj().setValue(
                        encodedString);
                
                // Tagged like the other properties of this tab, but doAction skips this tag when
                // it deletes properties.
                availableParametersProperty.setAppData(Constants.APP_NAME,
                        Constants.APP_KEY_UNIQUE_ID, uniqueID);
                
                // Added to the component passed to init, not to the clone.
                component.addProperty(availableParametersProperty);
            }

        } catch (DtModelException dme) {
            throw new SDKException(dme);
        } catch (VariableException ve) {
            throw new SDKException(ve);
        } catch (IOException e) {
            throw new SDKException(e);
        }
    }

    /**
     * Method initPanel creates the "inner-elements" of the tab, which are a
     * browse panel on top, and below two panels wrapped in a split pane. The
     * filePath param should only be null if the component does not have that
     * property attached to it.
     * 
     * @param filePath
     *            set in the model
     * 
     */
    private void initPanel(String filePath) {

        // create browse panel; applying a path parses the file on a new
        // thread.
        ActionListener l = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The path travels in the action command. The final copy lets the new thread read
                // it.
                final String filePath = e.getActionCommand();
                (new Thread(new Runnable() {
                    public void run() {
                        doAction(filePath);
                    }
                })).start();
            }
        };
        browsePanel = new BrowsePanel(browsePanelTitle,
                filePathTextFieldLabel, filePath, allowedExtensions, l);

        // create panel for selected parameters
        isightParamPanel = new IsightParametersPanel();

        // create panel for available parameters
        if (avlblParamPanelColumnSpec == null) {
            // The default columns are Name, Mode, Value and Type, in that order. They are used
            // only when the caller gave none.
            avlblParamPanelColumnSpec = new ArrayList<ParametersPanel.ColumnSpecification>();
            avlblParamPanelColumnSpec.add(new ParametersPanel.ColumnSpecification("Name",
                    -999, null, false));
            avlblParamPanelColumnSpec.add(new ParametersPanel.ColumnSpecification("Mode",
                    -997, null, false));
            avlblParamPanelColumnSpec.add(new ParametersPanel.ColumnSpecification("Value",
                    -996, null, false));
            avlblParamPanelColumnSpec.add(new ParametersPanel.ColumnSpecification("Type",
                    -998, null, false));
        }
        if (avlblParamPanelButtonSpec == null) {
            avlblParamPanelButtonSpec = new ArrayList<ParametersPanel.ButtonSpecification>();
        }

        // Build ButtonListener to add selected parameters to the selected
        // parameters panel
        ParametersPanel.ButtonListener addBtnListener = new ParametersPanel.ButtonListener() {
            public void actionPerformed(ActionEvent e) {
                List<DtVariable> selectedParams = sourcePanel
                        .getClonesOfSelectedParameters();
                try {
                    isightParamPanel.addParameters(selectedParams);
                } catch (SDKException se) {
                    // A failure to add is logged and not shown to the user.
                    SysLog.log(0, se);
                }
            }
        };
        // The "+" button goes in at index 0, so it always comes before any buttons the caller
        // supplied. The caller's list itself is changed.
        avlblParamPanelButtonSpec.add(0, new ParametersPanel.ButtonSpecification(null,
                TEXT_ADD_BTN_TOOLTIP, IconMgr.getIcon(CLASS,
                        "/com/elranex/sdk/resources/add.gif"), 
                        addBtnListener));
        avlblParamPanel = new ParametersPanel(TEXT_AVAILABLE_PARAM_PANEL_TITLE,
                avlblParamPanelColumnSpec, avlblParamPanelButtonSpec);
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true,
                avlblParamPanel, isightParamPanel);
        splitPane.setOneTouchExpandable(true);
        // Extra height is split evenly between the two tables.
        splitPane.setResizeWeight(0.5);
        // The divider is made one and a half times its default size, with integer division; for
        // example, 5 becomes 7.
        splitPane.setDividerSize(3 * splitPane.getDividerSize() / 2);
    }

    /**
     * Method to layout the panel.
     * 
     */
    private void layoutpanel() {
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        layout.setHorizontalGroup(layout.createSequentialGroup().addGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(browsePanel).addComponent(splitPane)));
        layout.setVerticalGroup(layout.createSequentialGroup().addComponent(
                browsePanel).addComponent(splitPane));
        // The hidden split pane still keeps its place in the layout, so the browse panel does not
        // move when it is shown.
        layout.setHonorsVisibility(splitPane, false);
    }

    /**
     * This method parses the file with the parser, tags the parsed
     * parameters with this tab's unique id and adds them to parsedParams. The
     * parser's file parameters and properties are tagged likewise and added to
     * parsedFileParams.
     * 
     * @param file
     *            input
     * @param parsedParams
     *            output list for parameters
     * @param parsedFileParams
     *            output list for file parameters and properties
     * @exception InterruptedException
     *                exception for parsing
     * @exception ExecutionException
     *                execution error
     * @exception DtModelException
     *                model error
     * @exception VariableException
     *                variable error
     * 
     */
    private void parseFileAndProcessParams(File file,
            List<DtVariable> parsedParams,
            List<DtVariable> parsedFileParams) 
    throws InterruptedException,
        ExecutionException,
        DtModelException,
        VariableException {
        // Blocks until the worker finishes. An exception thrown by parseFile arrives here wrapped
        // in an ExecutionException.
        List<DtVariable> parsedAvlblParams = parser.execute(file);
        for (DtVariable parameter : parsedAvlblParams) {
            // Tagging with the uniqueID is what lets doAction later tell this tab's parameters
            // apart from others.
            parameter.setAppData(Constants.APP_NAME,
                    Constants.APP_KEY_UNIQUE_ID, uniqueID);
            parsedParams.add(parameter);
        }
        // Called after execute on this thread, so the parser must still hold the file parameters
        // from the parse that just ended.
        List<DtVariable> parsedFileParameters = parser
                .getFileParamsAndProperties();
        for (DtVariable parameter : parsedFileParameters) {
            parameter.setAppData(Constants.APP_NAME,
                    Constants.APP_KEY_UNIQUE_ID, uniqueID);
            parsedFileParams.add(parameter);
        }
     }
    
    /**
     * Method <code>getIcon</code> returns the icon to display in the tab.
     * 
     * @return the icon of the tab
     * 
     */
    @Override
    public Icon getIcon() {
        return icon;
    }

    /**
     * Method <code>getTitle</code> returns the tab's title.
     * 
     * @return the title of the tab
     * 
     */
    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Method <code>getTooltip</code> returns the tooltip of the tab. If null
     * is returned, then there will not be a tooltip for this item.
     * 
     * @return the tooltip for the tab's title
     * 
     */
    @Override
    public String getTooltip() {
        return tooltip;
    }

    /**
     * Method <code>getUniqueID</code> returns the unique id of the tab. This
     * id should never change.
     * 
     * @return the unique id of the tab
     * 
     */
    @Override
    public String getUniqueID() {
        return uniqueID;
    }

	@Override
	public void update() {
		// Passes the update on to the selected parameters panel, which is the part of the tab that
		// edits the model.
		isightParamPanel.update();
		
	}
}
