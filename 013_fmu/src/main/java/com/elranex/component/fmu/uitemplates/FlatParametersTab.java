package com.elranex.component.fmu.uitemplates;

import com.elranex.component.fmu.widgets.BrowsePanel;
import com.elranex.component.fmu.widgets.IsightParametersPanel;
import com.elranex.component.fmu.widgets.ParametersPanel;
import com.elranex.component.fmu.widgets.ProgressDialog;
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

import java.awt.Dimension;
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
 * A panel that displays the input and output variables found in the file whose path needs to be supplied on this panel.
 * The user can add these variables to the parameters list of the corresponding Isight component.
 */
public class FlatParametersTab extends EditorAdaptor
{
    private final static long serialVersionUID = 1L;
    private static final transient Class<FlatParametersTab> CLASS = FlatParametersTab.class;
    /**
     * Prefix to make the property tag (corresponding to the property holding the file path string)
     * unique. This property tag is made unique by adding the unique ID to the prefix.
     */
    private static final String FILE_PATH_PROPERTY_TAG_PREFIX = "~!@#$*_FilePath_"; //just a prefix
    
    /**
     * Prefix to make the property tag (corresponding to the property holding the list of parameters  
     * i.e variables found in file) unique. This property tag is made unique by adding the unique ID to the prefix.
     */
    private static final String AVAILABLE_PARAM_XML_PROP_TAG_PREFIX = "~!@#$*_AvailableParams_"; //just a prefix
    
    /**
     * Title of the panel showing the list of all the input and output variables found in the file
     */
    private static final String TEXT_AVAILABLE_PARAM_PANEL_TITLE = ResMgr.getMessage(CLASS, 11, "Available Parameters");
    
    /**
     * Tooltip for the button used to add the available parameters as Isight parameters
     */
    private static final String TEXT_ADD_BTN_TOOLTIP = ResMgr.getMessage(CLASS, 12, "Create Isight Parameter");
    
    /**
     * ID string to be used to make the property tags unique.
     */
    private final String uniqueID;
    
    /**
     * Title for this tab
     */
    private String title;
    
    /**
     * Icon for this tab
     */
    private Icon icon;
    
    /**
     * Tab tooltip
     */
    private String tooltip;
    
    /**
     * Parser to parse the file that is located at the path user specifies in the file path text box
     * on this panel
     */
    private ParserAdaptor<List<DtVariable>> parser;
    private String browsePanelTitle;
    private String filePathTextFieldLabel;
    private String[] allowedExtensions;
    private List<ParametersPanel.ColumnSpecification> avlblParamPanelColumnSpec;
    private List<ParametersPanel.ButtonSpecification> avlblParamPanelButtonSpec;
    
    /**
     * Property tag to be used to make the string property holding the file path unique
     */
    private final String FILE_PATH_PROPERTY_TAG ;
    
    /**
     * Property tag to be used to make the string property holding the list of parameters (i.e variables
     * found in file) unique. 
     */
    private final String AVAILABLE_PARAM_XML_PROP_TAG;
   
    // GUI components
    private BrowsePanel browsePanel;
    private ParametersPanel avlblParamPanel;
    private IsightParametersPanel isightParamPanel;
    private JSplitPane splitPane;
    
    /**
     * Holds the list of available parameters as of the last open or apply. It is used when
     * the changes are cancelled so as to restore the list of available parameters.
     */
    private List<DtVariable> originalAvailableParams;

    public FlatParametersTab(String uniqueID, String title, ParserAdaptor<List<DtVariable>> parser, String progressDialogTitle)
    {
        // Icon, tooltip, browse texts, extensions and panel specs stay null. The progress dialog,
        // if titled, is non-modal.
        this(uniqueID, title, null, null, null, null, null, parser, progressDialogTitle, null, null, false);
    }
    
    public FlatParametersTab(String uniqueID, String title, String tooltip,  String browsePanelTitle, 
            String filePathLabel, String[] allowedExtensions,  ParserAdaptor<List<DtVariable>> parser, String progressDialogTitle)
    {
        this(uniqueID, title, null, tooltip, browsePanelTitle, filePathLabel, allowedExtensions, parser, progressDialogTitle, null, null, false);
    }
    
    public FlatParametersTab(String uniqueID, String title, Icon icon, String tooltip,  String browsePanelTitle, 
                        String filePathLabel, String[] allowedExtensions,
                        ParserAdaptor<List<DtVariable>> parser, String progressDialogTitle,
                        List<ParametersPanel.ColumnSpecification> availableParamPanelColumnSpec,
                        List<ParametersPanel.ButtonSpecification> availableParamPanelButtonSpec, boolean modal)
    {
        // Both property tags are built from uniqueID, so it must be set before any tag is used.
        if (uniqueID == null)
            throw new RuntimeException(ResMgr.getMessage(CLASS, -1, "Appdata key for FlatParameterTab must not be null."));
            
        // The message says both, but this only rejects the case where title and icon are both
        // null.
        if (title == null && icon == null)
            throw new RuntimeException(ResMgr.getMessage(CLASS, -1, "Both title and icon of FlatParameterTab must not be null."));
        
        if (parser == null)
            throw new RuntimeException(ResMgr.getMessage(CLASS, -1, "Non-null ParserAdaptor must be provided."));
        
        this.uniqueID = uniqueID;
        this.title = title;
        this.icon = icon;
        this.tooltip = tooltip;
        this.browsePanelTitle = browsePanelTitle;
        this.filePathTextFieldLabel = filePathLabel;
        this.allowedExtensions = allowedExtensions;
        this.parser = parser;
        this.avlblParamPanelColumnSpec = availableParamPanelColumnSpec;
        this.avlblParamPanelButtonSpec = availableParamPanelButtonSpec;
      
        // uniqueID "fmu" gives "~!@#$*_FilePath_fmu". Two tabs on one component need different
        // IDs, or they overwrite each other's properties.
        FILE_PATH_PROPERTY_TAG = FILE_PATH_PROPERTY_TAG_PREFIX + uniqueID;
        AVAILABLE_PARAM_XML_PROP_TAG = AVAILABLE_PARAM_XML_PROP_TAG_PREFIX + uniqueID;
        
        // Without a title the parser keeps whatever progress dialog it already has.
        if (progressDialogTitle != null)
            this.parser.setProgressDialog(new ProgressDialog(null, progressDialogTitle, modal));
    }
   
    /**
     * This routine is invoked when user selects the file on the GUI and then hits "OK" on the file browse
     * dialog.
     * 
     * @param filePath path of the file selected by the user
     */
    private synchronized void doAction(String filePath)
    {
        boolean removePreviouslySelected = true;
        try {
            // The file path property exists only after a file has been read once. On the first
            // read there is nothing to confirm, and old parameters are removed.
            if (clone.hasPropertyByTag(FILE_PATH_PROPERTY_TAG))
            {
                String lastAppliedPath = browsePanel.getLastAppliedPath();
                // If the file is the same, ask the user whether the currently
                // selected parameters should be kept.
                //
                int option;
                if (lastAppliedPath != null && lastAppliedPath.equals(filePath))
                {
                    option = JOptionPane.showConfirmDialog(null, ResMgr.getMessage(CLASS, 13, "Would you like to keep all previously selected parameters?"), ResMgr.getMessage(CLASS, 14, "Confirm"), 
                                                           JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                    if (option == JOptionPane.YES_OPTION)
                        removePreviouslySelected = false;
                }                    
                else
                {
                    option = JOptionPane.showConfirmDialog(null, ResMgr.getMessage(CLASS, 15, "Are you sure you want to read another file?\n" +
                                                                                  "Parameters for this tab will be removed from Isight and mappings will be lost.\n" +
                                                                                   "Do you want to continue?"), ResMgr.getMessage(CLASS, 14, "Confirm"), JOptionPane.YES_NO_OPTION,
                                                           JOptionPane.QUESTION_MESSAGE);
                    if (option != JOptionPane.YES_OPTION)
                    {
                        // The apply method of BrowsePanel has not been called,
                        // so the last file path needs to be restored.
                        browsePanel.restoreLastFilePath();
                        // Nothing has been changed yet, so declining leaves the component as it
                        // was.
                        return;
                    }
                }             
            }
        } catch (DtModelException e) {
            SysLog.log(3, e);
            return;
        }
        
        // The confirmations above run even for an empty path. An empty path then ends here without
        // touching the model.
        if (filePath == null || filePath.equals(""))
            return;
       
        File f = new File(filePath);
        if (!f.exists())
        {
            JOptionPane.showMessageDialog(null, ResMgr.getMessage(CLASS, 16, "The specified file path does not exist. Please specify a valid file path."),
                                          ResMgr.getMessage(CLASS, 17, "Error"), JOptionPane.ERROR_MESSAGE);
            browsePanel.restoreLastFilePath();
            return;
        }
       
     
        // Step 1: Parse the file.  Build a list
        //         of parameters, and distribute properties.
        List<DtVariable> avlblParamsFromFile = new ArrayList<DtVariable>();
        List<DtVariable> componentPropertiesFromFile = new ArrayList<DtVariable>();
        try
        {
            // Parsing comes before any model change. If it throws, the clone keeps its previous
            // parameters and properties.
            parseFileAndProcessParams(f, avlblParamsFromFile, componentPropertiesFromFile);
            
            // Step 2: If everything went OK, set the parameters for the ParametersPanel
            // that shows those parameters to the user.
            //
            avlblParamPanel.setParameters(avlblParamsFromFile);
            splitPane.setVisible(true);
            
            // remove the parameters that belong to this tab
            List<DtVariable> propsToRemove = new ArrayList<DtVariable>();
            // When the user keeps the selection, this tab's parameters stay, but its File-typed
            // parameters are removed. Other tabs' and the user's own File parameters stay.
            for (DtVariable parameter : (List<DtVariable>) (List<?>) clone.getParameterList()) {
                String componentTag = parameter.getAppData(Constants.APP_NAME, Constants.APP_KEY_UNIQUE_ID);
                if (componentTag != null && componentTag.equals(uniqueID)) {
                    if (removePreviouslySelected)
                        propsToRemove.add(parameter);
                }
                
                if (!removePreviouslySelected)
                {
                    // remove file parameters
                    if (componentTag != null && componentTag.equals(uniqueID) &&
                        parameter.getType().equals("com.elranex.datatype.File")) {
                        clone.removeParameter(parameter);
                    }
                }
            }
            // The panel is updated with the same list so it stays in step with the clone.
            clone.removeParameters(propsToRemove);
            isightParamPanel.removeParameters(propsToRemove);
            
            // remove all component properties of this tab if they exist (i.e. all but the AVAILABLE_PARAMS xml property)
            propsToRemove.clear();
            for (DtVariable property : (List<DtVariable>) (List<?>) clone.getPropertyList()) {
                String componentTag = property.getAppData(Constants.APP_NAME, Constants.APP_KEY_UNIQUE_ID);
                // The available-params property is kept because it is overwritten below. The old
                // file path property is removed here and recreated in Step 4.
                if (componentTag != null && componentTag.equals(uniqueID) && 
                    !property.getTag().equals(AVAILABLE_PARAM_XML_PROP_TAG)) {
                    propsToRemove.add(property);
                }
            }
            for (DtVariable property : propsToRemove)
                clone.removeProperty(property);
            
            // Now, add the properties.
            for (DtVariable componentProperty : componentPropertiesFromFile)
            {
                clone.addVariableInRole(componentProperty);
            }
            
            // Step 3: Serialize the parameters into the appropriate property
            //
            DtScalarVariable avlblParamPanelXMLProp = (DtScalarVariable)clone.getPropertyByTag(AVAILABLE_PARAM_XML_PROP_TAG);
            ModelWriter writer = new ModelWriter();
            // The XML is stored as UTF-8 bytes encoded to alphanumerics. init decodes it with
            // decodeFromAlphanumerics and UTF-8, so both sides must change together.
            String availParamsXml = Utilities.encodeToAlphanumerics(writer.getVariablesXml(avlblParamsFromFile).getBytes("UTF-8"));
            avlblParamPanelXMLProp.getValueObj().setValue(availParamsXml);

            // Step 4: Save the file path property.
            // 
            DtScalarVariable filePathProp = DtModelManager.createScalarVariableByTag(FILE_PATH_PROPERTY_TAG, "com.elranex.datatype.String", 2, 4, null, null);
            filePathProp.getValueObj().setValue(filePath);
            filePathProp.setAppData(Constants.APP_NAME, Constants.APP_KEY_UNIQUE_ID, uniqueID);
            
            clone.addProperty(filePathProp);
        }
        catch (SDKException e)
        {
            SysLog.log(3, e);
            notifyReadFailure();
        }
        catch (InterruptedException e)
        {
            SysLog.logError(ResMgr.getMessage(CLASS, 18, "Parsing interrupted."));
            notifyReadFailure();
        }
        catch (VariableException e)
        {
            SysLog.log(3, e);
            notifyReadFailure();
        }
        catch (DtModelException e)
        {
            SysLog.log(3, e);
            notifyReadFailure();
        }
        catch (IOException e)
        {
            SysLog.log(3, e);
            notifyReadFailure();
        }
        catch (ExecutionException e)
        {
            SysLog.log(3, e);
            notifyReadFailure();
        }
    }

    /**
     * Restores the last applied file path and tells the user that reading the file failed.
     */
    private void notifyReadFailure()
    {
        browsePanel.restoreLastFilePath();
        JOptionPane.showMessageDialog(null, ResMgr.getMessage(CLASS, -1, "The file could not be read or its parameters could not be applied.\n" +
                                                                          "Cancel the editor to discard any partial changes."),
                                      ResMgr.getMessage(CLASS, 17, "Error"), JOptionPane.ERROR_MESSAGE);
    }
    
    @Override
    public void apply(boolean reset) throws SDKException
    {  
        // Snapshots the list that cancel restores. Until the first apply, the snapshot comes from
        // open.
        browsePanel.apply();
        // Save the list of available parameters
        originalAvailableParams =  avlblParamPanel.getAllParameters();

    }

    @Override
    public void cancel() throws SDKException
    {        
        browsePanel.cancel();
        // restore the previously saved list of available parameters
        avlblParamPanel.setParameters(originalAvailableParams);
    }

    /**
     * The split pane is shown only when a file has already been read for this tab.
     */
    @Override
    public void open(DtComponent activity) throws SDKException
    {
        super.open(activity);
        
        // The Isight parameters panel needs the component being edited
        // to get data from the model.
        //
        isightParamPanel.setCurrentDtComponent(activity);   

        // Save the list of available parameters            
        originalAvailableParams = avlblParamPanel.getAllParameters();

        try
        {
            if (activity.hasPropertyByTag(FILE_PATH_PROPERTY_TAG))
            {
                splitPane.setVisible(true);
            }
            else
            {
                splitPane.setVisible(false);
            }
        } catch (DtModelException e)
        {
            throw new SDKException(e);
        }
    }

    /**
     * Must run before open, because it builds the panels that open uses.
     */
    @Override
    public void init(DtComponent java_component) throws SDKException
    {
        super.init(java_component);
        
        try
        {
            String filePath = null;         
            if (java_component.hasPropertyByTag(FILE_PATH_PROPERTY_TAG))
            {
                DtScalarVariable filePathProperty = (DtScalarVariable)java_component.getPropertyByTag(FILE_PATH_PROPERTY_TAG);
                filePath = filePathProperty.getValueObj().getAsString();
            }          
            // The browse panel and split pane must exist before layoutpanel adds them to the
            // layout.
            initPanel(filePath);
            
            layoutpanel();

            if (java_component.hasPropertyByTag(AVAILABLE_PARAM_XML_PROP_TAG))
            {
                DtScalarVariable avlblParamPanelXMLProp = (DtScalarVariable)java_component.getPropertyByTag(AVAILABLE_PARAM_XML_PROP_TAG);
                // Reverses the encoding in doAction: alphanumerics to bytes, then UTF-8 text, then
                // variables.
                byte[] xmlResultBytes = Utilities.decodeFromAlphanumerics(avlblParamPanelXMLProp.getValueObj().getAsString());
                
                String availParamsXml = "";
                availParamsXml = new String(xmlResultBytes, "UTF-8");
                    
                ModelReader modelReader = new ModelReader(null);
                List<DtVariable> availParams = modelReader.readVariables(new StringReader(availParamsXml));
                avlblParamPanel.setParameters(availParams);
            }
            else
            {
                // Creating an empty property up front means doAction can always fetch it by tag
                // without checking for it.
                DtScalarVariable newAvlblXMLProp = DtModelManager.createScalarVariableByTag(AVAILABLE_PARAM_XML_PROP_TAG, "com.elranex.datatype.String", 2, 4, null, null);
                ModelWriter writer = new ModelWriter();
                String availParamsXml = Utilities.encodeToAlphanumerics(writer.getVariablesXml(new ArrayList<DtVariable>()).getBytes("UTF-8"));
    
                newAvlblXMLProp.getValueObj().setValue(availParamsXml);
                newAvlblXMLProp.setAppData(Constants.APP_NAME, Constants.APP_KEY_UNIQUE_ID, uniqueID);
                java_component.addProperty(newAvlblXMLProp);
            }
            
        }  catch (DtModelException e) {
            throw new SDKException (e);
        } catch (VariableException e1) {
           throw new SDKException (e1);
        } catch (IOException e) {
           throw new SDKException (e);
        }
    }

    private void initPanel(String initialPath)
    {
        ActionListener browseListener = new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent arg0)
            {
                final String filePath = arg0.getActionCommand();
                // The parse runs on a new thread so a long read does not freeze the editor. Each
                // browse action starts its own thread, and the threads read one after the other.
                Runnable r = new Runnable() {
                    @Override
                    public void run()
                    {
                        doAction(filePath);
                    }
                };
                new Thread(r).start();
            }
        };
        browsePanel = new BrowsePanel(browsePanelTitle,
                               filePathTextFieldLabel,
                               initialPath,
                               allowedExtensions,
                               browseListener);
        
        isightParamPanel = new IsightParametersPanel();
        isightParamPanel.setPreferredSize(new Dimension(500, 200));
        isightParamPanel.setMaximumSize(new Dimension(500, 200));
        
        if (avlblParamPanelColumnSpec == null)
        {
            avlblParamPanelColumnSpec = new ArrayList<ParametersPanel.ColumnSpecification>();
            
            // All four default columns are created with false as the last argument.
            avlblParamPanelColumnSpec.add(new ParametersPanel.ColumnSpecification("Name", -999, null, false)); 
            avlblParamPanelColumnSpec.add(new ParametersPanel.ColumnSpecification("Mode", -997, null, false)); 
            avlblParamPanelColumnSpec.add(new ParametersPanel.ColumnSpecification("Value", -996, null, false)); 
            avlblParamPanelColumnSpec.add(new ParametersPanel.ColumnSpecification("Type", -998, null, false));
        }       

        // An "Add Parameter" button is always put first, before any custom buttons.
        //
        if (avlblParamPanelButtonSpec == null)
        {
            avlblParamPanelButtonSpec = new ArrayList<ParametersPanel.ButtonSpecification>();
        }
           
        ParametersPanel.ButtonListener addParameterButtonListener = new ParametersPanel.ButtonListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                List<DtVariable> parametersClones = sourcePanel.getClonesOfSelectedParameters();
                try {
                    isightParamPanel.addParameters(parametersClones);
                }
                catch (SDKException ex) {
                    SysLog.log(0, ex);
                }
            }
        };        
        // The add button goes in at index 0 of the list given to the constructor, which is changed
        // in place. Each call to initPanel inserts another one.
        avlblParamPanelButtonSpec.add(0, new ParametersPanel.ButtonSpecification(null, TEXT_ADD_BTN_TOOLTIP, 
                                                   IconMgr.getIcon(CLASS, "/com/elranex/sdk/resources/add.gif"), 
                                                   addParameterButtonListener));
        
       
        avlblParamPanel = new ParametersPanel(TEXT_AVAILABLE_PARAM_PANEL_TITLE, 
                                                  avlblParamPanelColumnSpec, 
                                                  avlblParamPanelButtonSpec); 
        avlblParamPanel.setPreferredSize(new Dimension(500, 200));
        avlblParamPanel.setMaximumSize(new Dimension(500, 200));
        
        
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, avlblParamPanel, isightParamPanel);
        splitPane.setOneTouchExpandable(true);
        splitPane.setResizeWeight(.5);
        // Makes the divider half again as wide, using integer division, so a width of 5 becomes 7.
        splitPane.setDividerSize(3*splitPane.getDividerSize()/2);
        
    }
    
    private void layoutpanel()
    {
        GroupLayout groupLayout = new GroupLayout(this);
        this.setLayout(groupLayout);
        groupLayout.setAutoCreateContainerGaps(true);
        groupLayout.setAutoCreateGaps(true);
        
        groupLayout.setHorizontalGroup(groupLayout.createSequentialGroup()
                                                  .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                          .addComponent(browsePanel)
                                                          .addComponent(splitPane)));        
        groupLayout.setVerticalGroup(
                groupLayout.createSequentialGroup().addComponent(browsePanel)
                                                   .addComponent(splitPane)
                );
        // The split pane keeps its space while hidden, so the browse panel does not move when it
        // is shown.
        groupLayout.setHonorsVisibility(splitPane, false);
        
    }
    
    /**
     * This routine uses the parser of this tab to parse the file whose path has
     * been supplied by the user. The properties (non-variables) that are returned from the parser are to be included
     * in the component. 
     * @param fileToRead
     * @param parameters
     * @param properties
     * @throws InterruptedException
     * @throws ExecutionException 
     * @throws DtModelException 
     * @throws VariableException 
     */
    private void parseFileAndProcessParams(File fileToRead, List<DtVariable> parameters, List<DtVariable> properties) throws InterruptedException, ExecutionException, DtModelException, VariableException 
    {
        // execute comes first. getFileParamsAndProperties is read afterwards, so it can return
        // what this run produced.
        List<DtVariable> params = this.parser.execute(fileToRead);      
        for (DtVariable param : params) {
            // Tagging with uniqueID is what lets doAction later find and remove this tab's
            // parameters and properties.
            param.setAppData(Constants.APP_NAME , Constants.APP_KEY_UNIQUE_ID,  uniqueID);
            parameters.add(param);
        }
        List<DtVariable> compProperties = this.parser.getFileParamsAndProperties();
        
        for (DtVariable prop : compProperties) {
            prop.setAppData(Constants.APP_NAME , Constants.APP_KEY_UNIQUE_ID, uniqueID);
            properties.add(prop);
        }
    }

    @Override
    public void update() {
        isightParamPanel.update();   
    }
}
