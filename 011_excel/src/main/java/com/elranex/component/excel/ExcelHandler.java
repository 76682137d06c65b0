/*
 * Keeps an Excel component's model consistent as its variables change, and validates and
 * summarizes its configuration. When variables are removed and re-added, moved or renamed, it
 * rewrites the parameter paths stored in mapping actions and renames the matching workbook
 * options, action workbook fields and output files. addedToModel must run first, because it caches
 * the actions property that modelChanged, validate and getUsedParameters all read. Actions are
 * looked up by the names action0 up to one less than their count, which are the names
 * ExcelEditor.storeActions writes. Removals are parked in removedVars until a later add of the
 * same variable shows its new path.
 */
package com.elranex.component.excel;

import com.elranex.common.BuildInfo;
import com.elranex.common.i18n.IString;
import com.elranex.sdk.component.ComponentEditor;
import com.elranex.sdk.component.DefaultComponentHandler;
import com.elranex.sdk.exception.IException;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelElement;
import com.elranex.sdk.model.DtModelEvent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ExcelHandler extends DefaultComponentHandler
{
    /**
     * Owner class passed to IString and ResMgr for localized message lookup.
     */
    private static final transient Class CLASS = ExcelHandler.class;

    /**
     * Cached by addedToModel; null before that runs.
     */
    private AggregateVariable actions;
    private MetaModel excelMM = null;

    /**
     * Maps each variable to the dotted path it had when its removal event arrived; the entry is
     * dropped once the same variable is added back.
     */
    private HashMap removedVars = new HashMap();
    
    @Override
    public void addedToModel() throws SDKException
    {
        super.addedToModel();
        
        try
        {
            excelMM = myComponent.getMetaModel();
        
            actions = (AggregateVariable) myComponent.getPropertyByTag(CATEGORY_ACTIONS);
        
            if (myComponent.hasParameter(WORKBOOKS))
            {
                DtVariable var = myComponent.getParameter(WORKBOOKS);
                
                if (var != null && var.getMode() == 4)
                    var.setMode(1);
            }
        }
        catch (IException e)
        {
            // Any failure while reading the properties is wrapped in an SDKException.
            throw new SDKException(e, new IString(CLASS, 31525, "Failed to get property information for Excel"));
        }
    }
    
    @Override
    public void modelChanged(DtModelEvent dtmodelevent) throws DtModelException, VariableException
    {
        super.modelChanged(dtmodelevent);
        
        // a reversed transaction: replay its accumulated events
        if (dtmodelevent.getEventType() == 10)
        {
            // Removals pending from before the reversal are dropped, so the replayed events start
            // from an empty map.
            removedVars.clear();
            Iterator accumulatedEventIter = dtmodelevent.getAccumulatedEvents().iterator();
            
            while (accumulatedEventIter.hasNext())
            {
                // Each accumulated event goes back through this method, so nested reversed
                // transactions are replayed as well.
                modelChanged ((DtModelEvent) accumulatedEventIter.next());
            }
            
            return;
        }
        
        // only process events from this component
        if (dtmodelevent.getParentCompForEvent() != myComponent)
            return;
        
        DtModelElement modelElement = dtmodelevent.getModelElement();
        
        if (modelElement instanceof DtVariable)
        {
            DtVariable var = (DtVariable) modelElement;
            
            if (dtmodelevent.getEventType() == 2)
            {
                String removalName = var.getName();
                
                Object oldParent = dtmodelevent.getOldValue();
                
                // Inside an aggregate the full dotted path is recorded, so Book1 removed from the
                // aggregate at path workbooks is stored as workbooks.Book1; a removal straight
                // from the component keeps the bare name.
                if (!(oldParent instanceof DtComponent) && oldParent instanceof AggregateVariable)
                {
                    // Need to have a complete path name - say for example, there is a mapping to
                    // the Inputs.numeric_data.Real1, and removal of Real1 is being done.
                    
                    // build the path                    
                    removalName = VariableUtil.getVariablePathAsString((AggregateVariable) oldParent);
                    
                    removalName = removalName + "." + var.getName();
                }
                
                // store this in the list, and wait for the add event to see what is being done with it.  If it is just
                // moving variables, then we need to keep its name more complete. Not just var.getname()              
                removedVars.put(var, removalName);
            }
            
            // This check runs on the same event as the ones around it; an add for a variable with
            // no pending removal is ignored here.
            if (dtmodelevent.getEventType() == 1 && removedVars.containsKey(var))
            {
                // it was added before finished with the remove transaction.
                String oldPath = (String) removedVars.get(var);
                String newPath = VariableUtil.getVariablePathAsString(var);
    
                // Equal paths mean the variable came back where it was, so the mappings are left
                // alone.
                if (!oldPath.equals(newPath))
                {
                    // our var was moved or renamed
                    updateNameInMapping(oldPath, newPath);
                }
            
                removedVars.remove(var);
            }
            
            // For a rename, when the old value is a String, the old path is rebuilt by replacing
            // the last segment of the new path with it, so new path workbooks.Book2 with old name
            // Book1 gives workbooks.Book1; otherwise the current path serves as both old and new.
            if (dtmodelevent.getEventType() == 3 && dtmodelevent.getChangeType() == 2)
            {
                Object oldNameObj = dtmodelevent.getOldValue();
                String newName = VariableUtil.getVariablePathAsString(var);

                if (oldNameObj instanceof String)
                {
                    String oldName = (String) oldNameObj;
                    
                    String varName = var.getName();

                    newName = newName.substring(0, newName.lastIndexOf(".") + 1) + oldName;
                }
                
                // special names for parent aggregates
                if (var.getStructure() == 3 && newName.equals("workbooks"))
                    var.setName("workbooks");
                else if (var.getStructure() == 3 && newName.equals("Output Files"))
                    var.setName("Output Files");
                else
                    updateNameInMapping(newName, VariableUtil.getVariablePathAsString(var));
                
                DtVariable parVar = (DtVariable) var.getParentVariable();
                
                // if child of workbooks, check if it is used in "workbook options" property and rename it there too
                if (parVar != null && parVar.getName().equals("workbooks"))
                {
                    // For a member of workbooks, the old name is the last path segment, such as
                    // Book1 from workbooks.Book1, and it is renamed in the workbook options, in
                    // each action's workbook field and in the Output Files aggregate.
                    DtModelManager dtm = var.getModelManager();
                    String oldWbName = newName.substring(newName.lastIndexOf(".") + 1);
                    
                    try
                    {
                        // These renames run inside one model transaction when a model manager
                        // exists, and endTransaction runs in finally even if a rename throws.
                        if (dtm != null)
                            dtm.startTransaction();
                
                        DtAggregateVariable wbOptions = (DtAggregateVariable) myComponent.getPropertyByTag(WORKBOOK_OPTIONS);
                
                        if (wbOptions.hasMember(oldWbName))
                        {
                            DtVariable wbOpt = wbOptions.getMember(oldWbName);
                        
                            wbOpt.setName(var.getName());
                        }
                
                        //now do actions array
                        int numActions = actions.getMemberList().size();
                                         
                        for (int counter2 = 0; counter2 < numActions; counter2++)
                        {
                            // get the action and compare its workbook name
                            AggregateVariable action = (AggregateVariable) actions.getMember("action" + counter2);                      
                        
                            DtScalarVariable actionWB = (DtScalarVariable) action.getScalarMember("workbook");
                        
                            String wbName = actionWB.getValueObj().getAsString();
                        
                            // Only an exact string match is renamed; actions that name other
                            // workbooks stay as they are.
                            if (wbName.equals(oldWbName))
                                actionWB.getValueObj().setValue(var.getName());
                        }
                    
                        if (myComponent.hasParameter(OUTFILES_NAME)) 
                        {
                            DtVariable outVar = myComponent.getParameter(OUTFILES_NAME);
                        
                            if (outVar.getStructure() == 3)
                            {
                                DtAggregateVariable outFile = (DtAggregateVariable) outVar;
                            
                                if (outFile.hasMember(oldWbName))
                                    outFile.getMember(oldWbName).setName(var.getName());
                            }
                        }
                    }
                    finally
                    {
                        if (dtm != null)
                            dtm.endTransaction(false);
                    }
                }
           }
        }
    }
    
    /**
     * Summarizes the component as "Workbook - " followed by the first workbook's raw file name.
     * With no workbooks the localized None is used, giving Workbook - None. If reading the first
     * workbook throws, or its file name is null or empty, the result is null.
     */
    public String getConfigSummary() throws IException
    {
        String wbName = ResMgr.getMessage(CLASS, 13935, "None");
        
        List workBooks = getWorkbooksList();
        
        if (workBooks.size() > 0)
        {
            wbName = "";
            
            // Any Throwable here leaves wbName empty, and the method then returns null.
            try
            {
                ScalarVariable wb = (ScalarVariable) workBooks.get(0);
                
                FileValueType val = (FileValueType) wb.getValueObj();
                
                wbName = val.getRawFileName();
            }
            catch (Throwable t)
            {
            }
        }
        
        
        if (wbName == null || wbName.isEmpty())
            return null;
                
        
        return ResMgr.getMessage(CLASS, 2660, "Workbook") + " - " + wbName;
    }
    
    /**
     * Rewrites the parameter path of every mapping action whose path is oldPath or lies below it.
     * A prefix counts only when a dot or a bracket follows it: with oldPath Inputs.x and newPath
     * Inputs.y, Inputs.x[2] becomes Inputs.y[2], while Inputs.xy is left alone.
     */
    private void updateNameInMapping(String oldPath, String newPath) throws VariableException
    {
        //now do actions array
        int numActions = actions.getMemberList().size();
                         
        for (int counter2 = 0; counter2 < numActions; counter2++)
        {
            // get the action and compare whether in mapping mode
            AggregateVariable action = (AggregateVariable) actions.getMember("action" + counter2);                      
            
            ScalarVariable mappingVar = (ScalarVariable) action.getMember("mapping");
            
            // The mapping flag is compared with TRUE case-insensitively; any other value means the
            // action maps no parameter.
            boolean mapping = mappingVar.getValueObj().getAsString().toUpperCase().equals("TRUE");
            
            if (mapping)
            {
                Value actionVal = action.getScalarMember("parameter").getValueObj();

                String actionPath = actionVal.getAsString();
                    
                if (actionPath.equals(oldPath) || actionPath.startsWith(oldPath + ".") || actionPath.startsWith(oldPath + "["))
                {
                    // simple rename.change oldName to newName
                    actionVal.setValue(newPath + actionPath.substring(oldPath.length()));
                }
            }    
        }
    }
    
    @Override
    public void validate(List resultsIn) throws SDKException
    {
        super.validate (resultsIn);
        
        try
        {
            String compName = myComponent.getName();
            
            // See if there are workbooks specified.
            List workBooks = getWorkbooksList();
            
            // Only one of these two results can be added, since actions are checked only when at
            // least one workbook exists.
            if (workBooks.size() == 0)
                resultsIn.add(new ValidationResult(2, myComponent, new IString (CLASS, 75304,
                    "{0}: No workbooks specified for Excel", compName), "mappings"));
            
            else
            {
                // there are workbooks, so now see if actions are specified also.
                if (actions.getMemberList().size() == 0)
                    resultsIn.add(new ValidationResult(2, myComponent, new IString (CLASS, 63980,
                        "{0}: No actions defined to execute for Excel", compName), "mappings"));
            }
       
            // The mapping checks run only when an editor exists and its panel is not open, because
            // ExcelEditor sets the invoked flag between open and close; the cast takes the editor
            // to be an ExcelEditor.
            ComponentEditor compEditor = myComponent.getEditor();
            
            // if editor happens to be null, then we can't check the mappings.  These happen to be checked already
            // when in the editor.
            if (compEditor != null && !((ExcelEditor) (Object) compEditor).isInvoked())  
            {
                //now do actions array
                int numActions = actions.getMemberList().size();
                                 
                for (int counter2 = 0; counter2 < numActions; counter2++)
                {
                    // get the action and compare whether in mapping mode
                    AggregateVariable action = (AggregateVariable) actions.getMember("action" + counter2);                      
                    
                    ScalarVariable mappingVar = (ScalarVariable) action.getMember("mapping");
                    
                    boolean mapping = mappingVar.getValueObj().getAsString().toUpperCase().equals("TRUE");
                    
                    if (mapping)
                    {
                        // get the parameter name, then see if it is input,output,something else
                        Value paramVal = action.getScalarMember("parameter").getValueObj();
                        
                        String paramName = paramVal.getAsString();
                        
                        Variable param = null;
                        
                        try
                        {
                            // A failed lookup adds a result and leaves param null, so the
                            // direction checks are skipped for that action.
                            param = VariableUtil.findVariable(myComponent, paramName);   
                        }
                        catch (Exception e)
                        {
                            resultsIn.add(new ValidationResult(2, myComponent, new IString (CLASS, 60818,
                                    "{0}: A mapping is defined for a parameter that does not exist ({1})", new Object[] {compName, paramName}), "mappings"));
                        }
                        
                        if (param != null)
                        {
                            Value actionVal = action.getScalarMember("action").getValueObj();
                            
                            // The action code is parsed as an integer; a non-numeric value throws,
                            // and the catch below rethrows it as an SDKException that ends
                            // validation.
                            int actionToDo = Integer.parseInt(actionVal.getAsString());
                            
                            int paramMode = param.getMode();
                            
                            // According to the messages, action 2 reads from Excel and action 1
                            // writes to it; only these two mismatches against parameter modes 1
                            // and 2 are reported, and any other combination passes.
                            if (paramMode == 1 && actionToDo == 2)
                            {
                                resultsIn.add(new ValidationResult(2, myComponent, new IString (CLASS, 43564,
                                    "{0}: A mapping is defined FROM Excel TO input parameter {1}", new Object[] {compName, paramName}), "mappings"));
                            }

                            if (paramMode == 2 && actionToDo == 1)
                            {
                                resultsIn.add(new ValidationResult(2, myComponent, new IString (CLASS, 92045,
                                    "{0}: A mapping is defined TO Excel FROM output parameter {1}", new Object[] {compName, paramName}), "mappings"));
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, including a parse error above, is rethrown with its own message.
            throw new SDKException(e, e.getMessage());
        }
        
    }

    /**
     * A parameter takes precedence over a property, as in ExcelEditor.getEditorUI; with neither,
     * an empty list is returned, so callers need no null check.
     */
    private List getWorkbooksList() throws DtModelException, VariableException
    {
        if (myComponent.hasParameter(WORKBOOKS))
            return ((AggregateVariable) myComponent.getParameter(WORKBOOKS)).getMemberList();
        
        if (myComponent.hasProperty(WORKBOOKS))
            return ((AggregateVariable) myComponent.getProperty(WORKBOOKS)).getMemberList();
        
        return new ArrayList();
    }

    /**
     * Returns the names of the parameters used by this handler.
     */
    public Collection<String> getUsedParameters() throws SDKException
    {
        // Adds workbooks and Output Files when those parameters exist, then the parameter path of
        // every mapping action, so a path used by several actions appears once per action; any
        // IException makes the whole result null rather than a partial list.
        ArrayList usedParameters = new ArrayList();
        
        try
        {
            if (myComponent.hasParameter(WORKBOOKS))
                usedParameters.add(WORKBOOKS);
            
            if (myComponent.hasParameter(OUTFILES_NAME))
                usedParameters.add(OUTFILES_NAME);
            
            // see if any parameters are mapped between excel and FIPER
            
            int numActions = actions.getMemberList().size();
                             
            for (int counter2 = 0; counter2 < numActions; counter2++)
            {
                // get the action and compare whether in mapping mode
                AggregateVariable action = (AggregateVariable) actions.getMember("action" + counter2);                      
                
                ScalarVariable mappingVar = (ScalarVariable) action.getMember("mapping");
                
                boolean mapping = mappingVar.getValueObj().getAsString().toUpperCase().equals("TRUE");
                
                if (mapping)
                {
                    String paramName = action.getScalarMember("parameter").getValueObj().getAsString();
                    
                    usedParameters.add(paramName);
                }
            }
        }
        catch (IException ie)
        {
            return null;
        }
        
        return usedParameters;
    }
    
    @Override
    public void initHandler(DtComponent myComponent) throws SDKException
    {
        super.initHandler(myComponent);
        
        // After the base handler is set up, initialization is refused when the build's major
        // version is below 3.
        if (new BuildInfo().getMajorVersion() < 3)
            throw new SDKException(new IString(CLASS, 13458, "This component is not supported in this release of the system."));
    }
    
    /**
     * Package-visible, unlike the other names, and equal to ExcelEditor.WORKBOOKS.
     */
    static final String WORKBOOKS = "workbooks";
    private static final String OUTFILES_NAME = "Output Files";
    private static final String WORKBOOK_OPTIONS = "workbook options";
    
    private static final String CATEGORY_ACTIONS = "actions";
}
