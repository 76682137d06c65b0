/*
 * Builds and saves the desktop editor for an Excel component. getEditorUI reads the component's
 * workbooks parameter or property, its workbook options, actions, visible and dedicated process
 * properties and an Output Files aggregate into a Main panel, and apply writes the panel's state
 * back into the same variables. open must run first, because it builds the Main instance that
 * apply and cancel call. guiInvoked records that the panel is open, and ExcelHandler.validate
 * reads it through isInvoked to skip its own mapping checks meanwhile. On save each workbook is
 * switched between the inline and external file handlers, and mappedWorkbooks carries workbooks
 * that had no handler type from open to apply.
 */
package com.elranex.component.excel;

import com.elranex.common.i18n.IString;
import com.elranex.component.excel.gui.Action;
import com.elranex.component.excel.gui.Main;
import com.elranex.component.excel.gui.Workbook;
import com.elranex.desktop.sdk.AbstractDesktopEditor;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ProgressRange;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.preferences.PreferencesMgr;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.FileUtil;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.version.Version;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class ExcelEditor extends AbstractDesktopEditor
{
    /**
     * Owner class passed to IString and ResMgr so that localized messages are looked up under this
     * editor.
     */
    private static final transient Class CLASS = ExcelEditor.class;

    /**
     * The component's workbooks parameter or, failing that, its property of that name; stays null
     * when neither exists, and apply then creates it as a new parameter.
     */
    DtAggregateVariable workbooks;
    /**
     * Aggregate of per-workbook option members, handed to each Workbook for reading in
     * setWorkbooks and for storing in storeWorkbooks.
     */
    DtAggregateVariable workbookOptions;
    /**
     * Rebuilt on each apply: emptied, then refilled with members named action0, action1 and so on,
     * which are the names ExcelHandler looks up by index.
     */
    DtAggregateVariable actions;
    DtScalarVariable visible;
    DtScalarVariable useDedicatedProp;

    
    /**
     * Panel built by getEditorUI; null until open runs, and apply and cancel call it directly.
     */
    Main main = null;
    /**
     * Maps the Workbook's own variable to the original model variable for workbooks whose value
     * had no handler type; storeWorkbooks uses it to leave those members in place and only store
     * their options.
     */
    HashMap mappedWorkbooks = new HashMap();
    /**
     * Set by open and cleared by close; read through isInvoked.
     */
    boolean guiInvoked = false;
    
    public JComponent getEditorUI() throws SDKException
    {
        // A fresh Main is built on every call and replaces the main field.
        main = new Main();

        main.setPreferredSize( new Dimension(750, 525) );
        
        try
        {
            main.setFIPERComponent(component);
            
            // The parameter takes precedence over a property of the same name.
            if (component.hasParameter(WORKBOOKS))
                workbooks = (DtAggregateVariable) component.getParameter(WORKBOOKS);
            else if (component.hasProperty(WORKBOOKS))
                workbooks = (DtAggregateVariable) component.getProperty(WORKBOOKS);
            
            workbookOptions = (DtAggregateVariable) component.getPropertyByTag(WORKBOOK_OPTIONS);
            actions = (DtAggregateVariable) component.getPropertyByTag(CATEGORY_ACTIONS);
            visible = (DtScalarVariable) component.getPropertyByTag("visible");
            useDedicatedProp = (DtScalarVariable) component.getPropertyByTag("dedicated process");
            
            if (workbooks != null)
            {
                // setWorkbooks runs before setOutputFiles, which calls main.setWorkbook for each
                // output file, so the later main.setWorkbook(firstWorkbook) leaves the first
                // accepted workbook selected.
                String firstWorkbook = setWorkbooks(workbooks);
            
                setOutputFiles();
            
                if (firstWorkbook != null)
                {
                    main.setWorkbook(firstWorkbook);
                    // Actions are loaded only when Main accepted at least one workbook.
                    setActions(actions);
                }
            }
            
            // These two reads run even when there are no workbooks.
            main.setExecuteVisible(visible.getValueObj().getAsBoolean());
            main.setUseDedicatedExcel(useDedicatedProp.getValueObj().getAsBoolean());
        }
        catch (Exception e)
        {
            // Any failure, including a missing property, surfaces as a single SDKException.
            throw new SDKException(e, new IString(CLASS, 38419, "Failed to initialize GUI for Excel Component"));
        }
        
        return main;
    }

    @Override
    public void initEditor(DtComponent component, ProgressRange progress) throws SDKException
    {
        super.initEditor(component, progress);
        
        // Complicated GUI with gridbaglayout defined.
        setLayout(new GridBagLayout());
    }
    
    public void open() throws SDKException
    {
        // Clears any earlier panel so that repeated opens don't stack components; the constraints
        // give the panel the one cell at 0,0 with full weight, so it fills the editor in both
        // directions.
        removeAll();
        add(getEditorUI(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));
        
        // Set only after getEditorUI succeeds, so a failed open leaves the flag unchanged.
        guiInvoked = true;
    }

    public void apply() throws SDKException
    {
        try
        {
            // A component that had neither a parameter nor a property gets a new workbooks
            // parameter here, so storeWorkbooks has an aggregate to fill.
            if (workbooks == null)
            {
                workbooks = DtModelManager.createAggregateVariable(WORKBOOKS, 1, 1);
                component.addParameter(workbooks);
            }
    
            // Emptied before storeActions so that the stored list matches the panel exactly and is
            // renumbered from action0.
            actions.removeAll();

            storeWorkbooks(main.getWorkbookObjects().values());
            storeOutputFiles(main.getWriteFileParms());
            storeActions(main.getActions());

            visible.getValueObj().setValue(main.isExecuteVisible());
            useDedicatedProp.getValueObj().setValue(main.getUseDedicatedExcel());
        
            // Add the new parameters to the component's editor
            main.addNewParameters();
            main.clearNewParameters();
        }
        catch (Exception e)
        {
            throw new SDKException(e, new IString(CLASS, 17327, "Failed while saving changes to Excel Component"));
        }
    }   

    public void cancel() throws SDKException
    {
        // Discards the parameters the panel queued for adding; nothing is written back to the
        // component's variables.
        main.clearNewParameters();
    }

    public void close() throws SDKException
    {
        // Lets ExcelHandler.validate resume its mapping checks.
        guiInvoked = false;
    }

    public boolean isInvoked()
    {
        return guiInvoked;
    }

    /**
     * Registers each member of wbroot with Main and returns the name of the first one Main
     * accepted, or null if it accepted none. index advances only for accepted workbooks, so for
     * members A and B where Main returns null for A, the result is B. A member whose handler type
     * is inline is marked to store in the model, one with another handler type to store
     * externally, and one with no handler type is recorded in mappedWorkbooks instead.
     */
    private String setWorkbooks(DtAggregateVariable wbroot) throws Exception
    {
        String firstCreated = null;
        Iterator itWorkBooks = wbroot.getValueList().iterator();
        // Multiple-workbook mode is turned on only when there is more than one member.
        if (wbroot.getValueList().size() > 1)
            main.setMultipleWorkBookMode(true);
        
        int index = 0;
        
        while (itWorkBooks.hasNext())
        {
            DtScalarVariable workBookVariable = (DtScalarVariable) itWorkBooks.next();
            
            Workbook wb = main.addWorkbook(workBookVariable);
            
            // Skipped members get neither options nor an entry in mappedWorkbooks.
            if (wb == null)
                continue;
            
            wb.setOptions(workbookOptions);
            
            if (index == 0)
                firstCreated = workBookVariable.getName();
            
            // here we set if the workbook is stored in the file or the model.
            FileValueType fvt = (FileValueType) workBookVariable.getValueObj();
            MetaModel modelType = fvt.getHandlerType();
            
            if (modelType != null)
            {
                if (modelType.getName().equals("com.elranex.plugin.DataHandlerInline"))
                    wb.setStoreInModel(true);
                else
                    wb.setStoreInModel(false);
            }
            else
                // store the workbook variable as it is now
                mappedWorkbooks.put(wb.getWorkbookVar(), workBookVariable);
            
            index++;
        }
        
        return firstCreated;
    }
    
    /**
     * Writes the panel's workbooks back into the workbooks aggregate. Each workbook is added or
     * put back, its file handler is switched between inline and external file storage as the user
     * chose, and its options are stored. Members matched by no panel workbook are removed at the
     * end. Workbooks recorded in mappedWorkbooks are kept as they are and only have their options
     * stored.
     */
    private void storeWorkbooks(Collection workbooksList) throws Exception
    {
        DtScalarVariable workbookVar;
        String workbookName;
        String workbookResLocation;
        
        // keep track of any mapped variables not found for deletion purposes.
        Iterator workbooksIt = workbooksList.iterator();
        
        // find the handler type that we'd like to set.
        DtModelManager modelMgr = null;
        
        // modelMgr stays null when there is no component and is then passed to the metamodel
        // lookups as it is.
        if (component != null)
            modelMgr = component.getModelManager();
        
        // Starts as the aggregate's current members; each matched workbook is removed from it, so
        // whatever is left at the end was deleted in the panel.
        Collection leftoverWbs = workbooks.getMemberList();
    
        // Save the current workbookList to keep track of mapped variables that
        // may not get hit during this remapping of workbooks.  
        
        while (workbooksIt.hasNext())
        {
            Workbook wb = (Workbook) workbooksIt.next();
            workbookVar = wb.getWorkbookVar();
            
            // For a mapped workbook, the model's own variable, not the panel's, is the one taken
            // out of leftoverWbs.
            if (mappedWorkbooks.containsKey((workbookVar)))
            {
                // mapped workbook is still in use, so it is not left over
                leftoverWbs.remove(mappedWorkbooks.get(workbookVar));
                
                wb.storeOptions(workbookOptions);
                continue;
            }
            
            // add new workbook (not stored) or add back "removed mapped wb"
            if (!workbooks.getMemberList().contains(workbookVar))
            {
                workbookName = workbookVar.getName();
                
                // A different variable with the same name is taken out first, so each name stays
                // unique in the aggregate.
                if (workbooks.hasMember(workbookName))
                {
                    // replace the existing member with the same name
                    leftoverWbs.remove(workbooks.getMember(workbookName));
                    workbooks.removeMember(workbookName);
                }
                
                workbooks.addMember(workbookVar);
            }
            
            // remove this element from the list to keep track if it is not hit upon
            leftoverWbs.remove(workbookVar);
            
            FileValueType fv = (FileValueType) workbookVar.getValueObj();
            String handlerType = fv.getHandlerType().getName();
            // Only workbooks on the inline or the external file handler, compared
            // case-insensitively, take part in the storage switch; handlerType is read once, so
            // both checks below compare against the handler as it was before this save.
            boolean inlineFile = ("com.elranex.plugin.DataHandlerInline".equalsIgnoreCase(handlerType) || "com.elranex.plugin.DataHandlerFile".equalsIgnoreCase(handlerType));

            if (inlineFile)
            {
                boolean storeWorkbookInModelSetting = wb.getStoreInModel();
                
                if (!storeWorkbookInModelSetting)
                {
                    // Check that the workbook file exists.  If not, issue a warning. If confirmed, that they
                    // do want to store as inline.
                    workbookResLocation = fv.getHandler().getResourceName();
                    
                    // resolve against the component parent file
                    
                    DtComponent oldComp = FileUtil.currentComponent;
                    
                    // FileUtil.currentComponent is a shared static, so it is pointed at this
                    // component for symbol resolution and restored in finally even if resolution
                    // throws.
                    FileUtil.currentComponent = component;
                    
                    try
                    {
                        // clean up the filename in case it has %: in it to represent a 
                        // symbolic links like %::Input Files.InputData::% for an aggregate
                        workbookResLocation = FileUtil.substituteSymbolics(workbookResLocation, true);
                    
                        if (!new File(workbookResLocation).exists())
                        {
                            int val = JOptionPane.showConfirmDialog(this, ResMgr.getMessage(CLASS, 15305, "The specified workbook file {0} does not exist.", workbookResLocation)
                                    + "\nWould you like to store the current workbook data in the model?\n" + 
                                    "(If \"No\" is selected, you will not be able to reload the workbook without replacing that file)",
                                    ResMgr.getMessage(CLASS, 73335, "Workbook File Missing"), JOptionPane.YES_NO_OPTION);
                            
                            // 0 is JOptionPane.YES_OPTION: Yes switches the workbook to storage in
                            // the model, while No or closing the dialog keeps external storage
                            // pointing at the missing file.
                            if (val == 0)
                                storeWorkbookInModelSetting = true;
                        }
                    
                    
                    // For example, an inline workbook the user set to external storage moves to
                    // the external file handler with the resolved path, while one already on that
                    // handler keeps it unchanged.
                    if (!storeWorkbookInModelSetting && !handlerType.equals("com.elranex.plugin.DataHandlerFile"))
                    {
                        // store it as an external file.
                        MetaModel handler = MetaModelManager.instance().lookupMetaModel("com.elranex.plugin.DataHandlerFile", Version.LATEST, modelMgr);
                        
                        fv.setHandlerType(handler);
                        fv.getHandler().setResourceName(workbookResLocation);
                    }
                    }
                    finally
                    {
                        FileUtil.currentComponent = oldComp;
                    }
                }
                
                // Check if store inline...
                if (storeWorkbookInModelSetting && !handlerType.equals("com.elranex.plugin.DataHandlerInline"))
                {
                    // set it to be inline.
                    workbookResLocation = fv.getHandler().getResourceName();
                    
                    // Reached when the workbook is to be stored in the model but its original
                    // handler is the external file one, including after a Yes above; the resource
                    // name is read before the handler is replaced, then resolved and set on the
                    // new handler.
                    MetaModel handler = MetaModelManager.instance().lookupMetaModel("com.elranex.plugin.DataHandlerInline", Version.LATEST, modelMgr);
                    
                    fv.setHandlerType(handler);
                    
                    // resolve against the component parent file
                    
                    DtComponent oldComp = FileUtil.currentComponent;
                    
                    FileUtil.currentComponent = component;
                    
                    try
                    {
                        // clean up the filename in case it has %: in it to represent a 
                        // symbolic links like %::Input Files.InputData::% for an aggregate
                        workbookResLocation = FileUtil.substituteSymbolics(workbookResLocation, true);
                    }
                    finally
                    {
                        FileUtil.currentComponent = oldComp;
                    }
    
                    fv.getHandler().setResourceName(workbookResLocation);
                }
            }
            
            // Options are stored for every workbook that reaches this point, whatever its handler.
            wb.storeOptions(workbookOptions);
        }
                
        // remove any left over workbooks that were not hit upon
        Iterator leftoverWbsIter = leftoverWbs.iterator();
        
        while (leftoverWbsIter.hasNext())
        {
            DtVariable workbook = (DtVariable) leftoverWbsIter.next();
            
            workbooks.removeMember(workbook.getName());
        }
    }
    
    /**
     * Builds Action objects from the stored action aggregate, with Main as their context, and
     * hands them to the panel.
     */
    private void setActions(DtAggregateVariable actionList) throws Exception
    {
        main.setActions(Action.getActions(actionList, main, null));
    }
    
    /**
     * Writes each panel action into a new aggregate named "action" plus its position, so the third
     * action becomes action2; ExcelHandler reads actions back by exactly these names, so the
     * numbering must stay contiguous from 0.
     */
    private void storeActions(Vector  actionList) throws Exception
    {
        for (int actionIndex = 0; actionIndex < actionList.size(); actionIndex++)
        {
            Action action = (Action) actionList.elementAt(actionIndex);
            
            DtAggregateVariable actionData = DtModelManager.createAggregateVariable("action" + actionIndex,
                    2, 1);
            
            action.store(actionData);
            actions.addMember(actionData);
        }
    }

    /**
     * Look for an aggregate parameter in the file component called Output Files that has file parameters listed
     * in it.  If it has file's, add them to the Main list.  Later, if another file is added, it needs to be added
     * to the Output Files parameter.
     * 
     * @throws Exception
     */
    private void setOutputFiles() throws Exception
    {
        // The collected names become the panel's list of writable output files, and the list is
        // empty when there is no Output Files parameter.
        ArrayList outputFiles = new ArrayList();
        
        if (component.hasParameter("Output Files"))
        {
            // Look for filevaluetype files
            Variable v = component.getParameter("Output Files");
            
            // Only a variable with structure code 3 is cast to an aggregate here, and only members
            // with structure code 1 and the File data type count as output files.
            if (v.getStructure() == 3)
            {
                // look through all the members for marked File values
                Collection members = ((DtAggregateVariable) v).getMemberList();
                
                Iterator outIter = members.iterator();
                
                while (outIter.hasNext())
                {
                    DtVariable var = (DtVariable) outIter.next();
                    
                    if (var.getStructure() == 1 && var.getType().equals("com.elranex.datatype.File"))
                    {
                        outputFiles.add(var.getName());
                        
                        FileValueType fv = (FileValueType) ((ScalarVariable) var).getValueObj();
                        
                        MetaModel fileHandlerType = fv.getHandlerType();
                        
                        main.setWorkbook(var.getName());
                        
                        // get extension from raw file name
                        String rawFn = fv.getRawFileName();
                        
                        String ext = null;
                        
                        // The extension comes from the raw file name through Main and falls back
                        // to xls when Main returns null; it is keyed by member name for
                        // storeOutputFiles.
                        ext = main.getWorkBookExtension(rawFn);
                        
                        if (ext == null)
                            ext = "xls";
                        
                        main.getExtensionMap().put(var.getName(), ext);
                            
                        // if file handler type, set the "Save to" radio button
                        if (fileHandlerType != null && fileHandlerType.getName().equals("com.elranex.plugin.DataHandlerFile"))
                        {
                            // Only a member on the external file handler gets a fixed save
                            // location; any other handler, or none, clears it.
                            String resLocation = fv.getHandler().getResourceName();
                            
                            main.setSaveLocation(resLocation);
                        }
                        else
                            // no fixed save location
                            main.setSaveLocation(null);
                    }
                }
            }
        }
        
        main.setWriteFileParms(outputFiles);
    }
    
    /**
     * Mirrors the panel's output file names into the Output Files aggregate. An empty list removes
     * the parameter. Otherwise missing members are created, each member is pointed either at the
     * user's chosen save location or at a local file name, and members no longer listed are
     * removed.
     */
    private void storeOutputFiles(ArrayList outputFiles) throws Exception
    {
        if (outputFiles.size() == 0)
        {
            // Remove the file parameter if there previously was one
            if (component.hasParameter("Output Files"))
                component.removeParameter("Output Files");
            
            return;
        }
        
        HashMap saveLocations = main.getSaveLocations();
        
        DtAggregateVariable outputFileAgg = null;
        
        // See if there is an aggregate to put the engine files in
        if (!component.hasParameter(OUTFILES_NAME))
        {
            // A new aggregate is created when the parameter is missing; an existing parameter
            // whose structure code isn't 3 leaves outputFileAgg null, and nothing below runs.
            outputFileAgg = DtModelManager.createAggregateVariable(OUTFILES_NAME, 1, 2);
            
            component.addParameter(outputFileAgg);
        }
        else
        {
            DtVariable outputFileVar = component.getParameter(OUTFILES_NAME);
            
            if (outputFileVar.getStructure() == 3)
                outputFileAgg = (DtAggregateVariable) outputFileVar;
        }
        
        if (outputFileAgg != null)
        {
            // get the metamodel to use for the file handlers
            MetaModel fileHandler = MetaModelManager.instance().lookupMetaModel("com.elranex.plugin.DataHandlerFile",
                    Version.LATEST, component.getModelManager());
            
            boolean confirmedSaveToDB = false;
            
            // Defaults to false when the preference is not set.
            boolean defaultSaveToDB =
                PreferencesMgr.getBoolean("FIPER_DEFAULT",
                                          "NEW_FILE_SAVE_TO_DB",
                                          false);
            
            for (int engineFileIndex = 0; engineFileIndex < outputFiles.size(); engineFileIndex++)
            {
                String fName = (String) outputFiles.get(engineFileIndex);
                
                DtScalarVariable fileVar;
                
                if (!outputFileAgg.hasMember(fName))
                {
                    // create new one
                    fileVar = DtModelManager.createScalarVariable(fName, "com.elranex.datatype.File", 1, 2, null, null);
                    
                    // The prompt is shown only for newly created members and only while
                    // defaultSaveToDB is false; once the user answers Yes it becomes true, and
                    // later new members in this call are saved without asking.
                    if (confirmedSaveToDB == false)
                    {
                        if (!defaultSaveToDB)
                        {                               
                            int val = JOptionPane.showConfirmDialog(this, ResMgr.getMessage(CLASS, 99683,
                                    "You have a preference set to not save file parameters to the results database by default.\n" +
                                    "The Excel output file will be available to map to other components but will not be available to view after execution.\n" +
                                    "\nDo you want to save the output file to the results database?"),
                                    ResMgr.getMessage(CLASS, 78704, "Save Output File to Database?"), JOptionPane.YES_NO_OPTION);
                            
                            if (val == 0)
                                defaultSaveToDB = true;
                        }
                    }
                    
                    // Existing members keep their own save-to-database setting.
                    fileVar.setSaveToDB(defaultSaveToDB);
                    outputFileAgg.addMember(fileVar);
                }
                else
                    fileVar = (DtScalarVariable) outputFileAgg.getMember(fName);
                
                // set the local name or the resLocation based on whether the user saved data locally or to the db.
                
                FileValueType fv = (FileValueType) fileVar.getValueObj();
                
                // A chosen save location takes precedence: the external file handler gets that
                // location and the local file name is cleared.
                if (saveLocations.containsKey(fName))
                {
                    // the user chose a save location, store the file there
                    fv.setToOption(12);
                    fv.setHandlerType(fileHandler);
                    
                    fv.getHandler().setResourceName((String) saveLocations.get(fName));
                    
                    // set the local name to null
                    fv.setLocalFileName(null);
                }
                else
                {
                    // use a local file name with the workbook extension (xls by default)
                    String theExtension = "xls";

                    if (main.getExtensionMap().get(fName) != null)
                        theExtension = main.getExtensionMap().get(fName);
                    
                    // put -Out at the end of the file name
                    fv.setToOption(11);
                    // For example, output file Book1 with xlsx in the extension map gets the local
                    // name Book1-Out.xlsx, and without a map entry it gets Book1-Out.xls.
                    fv.setLocalFileName(fName + "-Out." + theExtension);
                }
            }
            
            // remove any extras that were removed in the editor
            
            Collection currentOutputs = outputFileAgg.getMemberList();
            
            Iterator outIter = currentOutputs.iterator();
            
            while (outIter.hasNext())
            {
                DtScalarVariable var = (DtScalarVariable) outIter.next();
                
                // Members are matched against the panel's list by name only.
                if (!outputFiles.contains(var.getName()))
                    outputFileAgg.removeMember(var.getName());
            }
        }
    }
    
    /**
     * Must match ExcelHandler.WORKBOOKS, since the handler finds the same parameter by this name.
     */
    private static final String WORKBOOKS = "workbooks";
    /**
     * Same text as the literal used in setOutputFiles and in the removal at the top of
     * storeOutputFiles.
     */
    private static final String OUTFILES_NAME = "Output Files";
    
    private static final String WORKBOOK_OPTIONS = "workbook options";
    
    private static final String CATEGORY_ACTIONS = "actions";
}
