/*
 * Keeps a Word component's model in step with its Word document file. When the component is added
 * to a model, it moves the old visibleAfter flag into the document options as a close option and
 * makes sure a macros aggregate exists. When one of the component's variables is renamed,
 * modelChanged rewrites the bookmarkMapping rows that point at the old path. It then locates the
 * document named by the wordDoc property, redefines the affected bookmarks through Word, saves and
 * closes the document, and puts the file back as a File parameter. The wbFile field carries that
 * file from modelChanged to addTheFilesToModel, while validate and getUsedParameters read the same
 * wordDoc property and bookmarkMapping rows.
 */
package com.elranex.component.word;

import com.elranex.common.BuildInfo;
import com.elranex.common.i18n.IString;
import com.elranex.common.mstools.word.WordApplication;
import com.elranex.common.mstools.word.WordDocument;
import com.elranex.component.word.utils.WordDocUtil;
import com.elranex.sdk.component.DefaultComponentHandler;
import com.elranex.sdk.exception.IException;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.gui.ProgressRange;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelElement;
import com.elranex.sdk.model.DtModelEvent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.runtime.SysRuntime;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WordHandler extends DefaultComponentHandler
{

    /**
     * Document file located while handling the last rename; modelChanged sets it before
     * addTheFilesToModel reads it, and dispose clears it.
     */
    private File wbFile = null;
    private static final transient Class CLASS = WordHandler.class;

    public WordHandler()
    {
    }

    /**
     * @throws SDKException
     */
    @Override
    public void addedToModel() throws SDKException
    {
	super.addedToModel();

	try
	{
	    // Only components that still hold visibleAfter are converted, and the property is removed
	    // at the end of the block, so later calls skip it.
	    if (myComponent.hasPropertyByTag("visibleAfter"))
	    {
		// To combine the close options into a single list, the visibleAfter item is moved into
		// the document options aggregate as the close option and removed from the properties.
		boolean visibleAfter = ((DtScalarVariable) myComponent.getPropertyByTag("visibleAfter")).getValueObj().getAsBoolean();
		// The flag maps to one of two close options: true gives CLOSE_NEVER and false gives
		// CLOSE_AFTER_JOB.
		int closeOption = WordDocUtil.CLOSE_AFTER_JOB;
		if (visibleAfter)
		    closeOption = WordDocUtil.CLOSE_NEVER;
		
		DtAggregateVariable docOptions = (DtAggregateVariable) myComponent.getPropertyByTag("document options");
		DtScalarVariable closeOptionVar;
		// An existing close option member is reused, so the converted value overwrites it instead
		// of a second member with the same name being added.
		if (docOptions.hasMember("close option"))
		{
		    closeOptionVar = docOptions.getScalarMember("close option");
		}
		else
		{
		    // the variable doesn't exist, so we need to create it.
		    closeOptionVar = DtModelManager.createScalarVariable("close option",
				    "com.elranex.datatype.Integer",
				    2, // dimension 
				    4, // structure
				    null,  // default value - leave unset
				    null); // units
		    docOptions.addMember(closeOptionVar);
		}
		// The value is set only after the variable is attached, whichever branch produced it.
		closeOptionVar.getValueObj().setValue(closeOption);

		myComponent.removePropertyByTag("visibleAfter");
	    }

	    if (!myComponent.hasPropertyByTag("macros"))
	    {
		// make sure the macros aggregate exists on the component.
		DtAggregateVariable macros = DtModelManager.createAggregateVariableByTag("macros", 
			    2,
                    4);
		myComponent.addProperty(macros);
	    }
	}
	catch (IException e)
	{
	    // A failure in either the conversion or the macros block reaches the caller as an
	    // SDKException wrapping the original error.
	    throw new SDKException(e, new IString(CLASS, 31525, "Failed to get property information for Excel"));
	}
    }


    /**
     * @param event
     * @throws DtModelException
     */
    @Override
    public void modelChanged(DtModelEvent event) throws DtModelException, VariableException
    {
        super.modelChanged(event);
    
        DtScalarVariable paramToRemove = null;

        try
        {
            if (event.getEventType() == 10) // BATCH Event
            {
                List<DtModelEvent> events = (List<DtModelEvent>) (List) event.getAccumulatedEvents();
                // Each accumulated event goes back through this same method, so every filter below
                // applies to it; the batch event itself is not processed further.
                for (DtModelEvent singleEvent : events)
                {
                    modelChanged(singleEvent); // recursively call the method to handle each embedded event
                }
                return;
            }
            if (event.getParentCompForEvent() != myComponent)
            {
                return;
            }
            // Only events with type 3 and change type 2 go on; for these, getOldValue is cast to
            // String and used as the variable's former name.
            if ((event.getEventType() != 3)
                    || (event.getChangeType() != 2))
            {
                return;
            }
            DtModelElement modelElement = event.getModelElement();
            // The element must belong to this component and be a Variable; otherwise nothing
            // changes.
            if (!((myComponent).equals(modelElement.getParentComponent())))
            {
                return;
            }
            if (!(modelElement instanceof Variable))
            {
                return;
            }
            
            Variable var = (Variable) modelElement;
            String oldVarName = (String) event.getOldValue();
            String newVarName = var.getName();
    
            // obtain attributes from the DtVariable
            String parameterName = VariableUtil.getVariablePathAsString(var);
    
            // set oldMappedVariableName to the short name
            String oldMappedVariableName = oldVarName;
    
            // find the last dot in the string with lastIndexOf
            int lastDotIndex = parameterName.lastIndexOf(".");
            // Rebuilds the old full path from the new one: for the path "group.newName" and old
            // name "oldName", lastDotIndex is 5 and the result is "group.oldName". A path with no
            // dot keeps just the old short name.
            if (lastDotIndex > 0)
            {
                oldMappedVariableName = parameterName.substring(0, lastDotIndex + 1) + oldVarName;
            }
    
            try
            {
                // wordDoc holds the document's file name, which the checks below split at ".doc".
                DtScalarVariable wordExistingParameter = (DtScalarVariable) myComponent.getPropertyByTag("wordDoc");
                String paramName = wordExistingParameter.getValueObj().getAsString();
                // Covers the case where the renamed variable is the File parameter behind the
                // document, compared without case. For wordDoc "Report.doc" and old name "Report",
                // a rename to "Summary" stores "Summary.doc". A new name that already contains
                // ".doc" is stored as it is, and no bookmark work follows.
                if (var.getType().equalsIgnoreCase("com.elranex.datatype.File")
                        && paramName.indexOf(".doc") > 0
                        && oldVarName.equalsIgnoreCase(paramName.substring(0, paramName.indexOf(".doc"))))
                {
                    if (newVarName.indexOf(".doc") != -1)
                    {
                        wordExistingParameter.getValueObj().setValue(newVarName);
                    }
                    else
                    {
                        wordExistingParameter.getValueObj().setValue(newVarName + ".doc");
                    }
                    return;
                }
                // Otherwise the File parameter is found by cutting wordDoc at ".doc" and passing
                // the base through getValidFileName, the same naming addTheFilesToModel uses.
                if ((paramName != null) && (paramName.indexOf(".doc") > 0))
                {
                    String tempStr = paramName.substring(0, paramName.indexOf(".doc"));
                    String validName = WordDocUtil.getValidFileName(tempStr);
                    paramToRemove = (DtScalarVariable) myComponent.getParameter(validName);
                }
                // creating a temp file from the param
                if (paramToRemove != null)
                {
                    WordDocUtil.writeFileToDisk(paramToRemove, paramName);
                }
    
                // The document is looked up by its wordDoc name in the runtime local directory; if
                // it is not a regular file there, the rename ends here.
                wbFile = new File(SysRuntime.getRuntimeLocalDir(), wordExistingParameter.getValueObj().getAsString());
            }
            catch (Exception e)
            {
            // A failure while reading wordDoc or writing the file reaches the caller as a
            // DtModelException.
            throw new DtModelException(e);
            }
    
            if (!(wbFile).isFile())
            {
               return;
            }
    
            // Bookmarks in the document are left unchanged when the new name fails
            // validateParamName.
            if (!(WordDocUtil.validateParamName(newVarName)))
            {
                return;
            }
    
            // rename the bookmark mappings that use the old name and collect their bookmark names
            ArrayList bookmarkTypeAndName = changeNameInBookmarkMapping(oldMappedVariableName, parameterName);
    
            // Declared outside the try so the catch can quit a document that opened before the
            // failure.
            WordDocument bean = null;
    
            try
            {
                // Uses the shared Word instance; releaseWord is called after quit on success, and
                // on failure if a document was opened.
                WordApplication app = WordApplication.getSharedApplication();
    
                bean = new WordDocument(wbFile, null, app);
    
                // make sure the document has activated content and/or macros before setting document variables that
                // reference macros
                bean.activateContent();
    
                // Each bookmark whose mapping row was just renamed is redefined against the
                // renamed variable.
                for (String bookmarkName : (ArrayList<String>) bookmarkTypeAndName)
                {
                    bean.redefineBookmarks(bookmarkName, var);
                }
    
                // The document is written and marked as saved before it is closed. Word is then
                // released, and the updated file is stored back into the model as a parameter.
                bean.saveDocToDisk();
                bean.setSaved(true);
    
                // make sure it is completely closed.
                bean.quit();
    
                WordApplication.releaseWord();
    
                // set the file as a parameter
                addTheFilesToModel();
            }
            catch (Exception x)
            {
                // Word errors are not rethrown: the mapping rows already renamed in the model stay
                // changed, and the file is not added back.
                if (bean != null)
                {
    
                    bean.quit();
                    WordApplication.releaseWord();
                }
            }
        }
        catch (Exception e)
        {
           throw new DtModelException(e);
        }
    }

    /**
     * @param validationResults
     * @throws SDKException
     */
    public void validate(List validationResults) throws SDKException
    {
	try
	{
	    // An empty wordDoc skips the file check; otherwise the name from getFileParameterName must
	    // still be a parameter of the component.
	    DtScalarVariable wordExistingParameter = (DtScalarVariable) myComponent.getPropertyByTag("wordDoc");
	    String paramName = wordExistingParameter.getValueObj().getAsString();

	    // check to see if the associated file parameter has been removed from the component
	    if (paramName.length() > 0)
	    {
		paramName = WordDocUtil.getFileParameterName(paramName);
		if (!myComponent.hasParameter(paramName))
		{
		    // Only the first problem is reported: each check that fails adds one result and
		    // returns.
		    validationResults.add(new ValidationResult(3,
			    myComponent, new IString(CLASS, 2548,
				    "Word: File Parameter used in Word component has been deleted"), this));
		    return;
		}
	    }

	    // check if any used parameters are missing
	    DtAggregateVariable bookmarkVar = (DtAggregateVariable) myComponent.getPropertyByTag("bookmarkMapping");
	    // Rows are fetched by the tags mapping0, mapping1 and so on, up to the size of the value
	    // list, so the tags must run without gaps from zero.
	    for (int i = 0; i < bookmarkVar.getValueList().size(); i++)
	    {
		DtArrayVariable param = (DtArrayVariable) bookmarkVar.getMemberByTag("mapping" + i);
		String paramFullPath = param.getValueObj(1).getAsString(); // index of 1 in the 2d array is the key
		try
		{
		    // A path that no longer resolves throws VariableException, which is reported as a
		    // deleted parameter.
		    VariableUtil.findVariable(myComponent, paramFullPath);
		}
		catch (VariableException x)
		{
		    validationResults.add(new ValidationResult(3,
			    myComponent, new IString(CLASS, 33396,
				    "Word: Parameter \"{0}\" used in Word component has been deleted",
				    paramFullPath), this));
		    return;
		}
	    }
	    wordExistingParameter = null;
	    bookmarkVar = null;
	}
	catch (NullPointerException e)
	{
	    // A NullPointerException, for example from a missing property, is rethrown; any other
	    // error is only logged, and validation ends with the results already added.
	    throw new SDKException(e);
	}
	catch (Exception e)
	{
	    SysLog.log(3, e, new IString(CLASS, 4957, "Error in WordHandler.validate(): {0}", e.getMessage()));
	}

    }

    /**
     * Rebuilds the document's File parameter from wbFile. For "Report.doc", the base "Report" goes
     * through getValidFileName to give the parameter name, and the new variable's inline data
     * handler points at the file's absolute path. File names without ".doc" are skipped.
     */
    private void addTheFilesToModel()
    {
        // set the file as a parameter
        try
        {
            if (wbFile.getName().indexOf(".doc") != -1)
            {
                //wrapping this all within a transaction
                myComponent.getModelManager().startTransaction();
    
                String filename = wbFile.getName().substring(0, wbFile.getName().indexOf(".doc"));
                filename = WordDocUtil.getValidFileName(filename);
        
        
                DtScalarVariable fileVar = DtModelManager.createScalarVariable(filename, 
                        "com.elranex.datatype.File", 
                        1, 
                        1, 
                        null, null);
    
                FileValueType fvt = ((FileValueType) fileVar.getValueObj());
                fvt.setHandlerType(MetaModelManager.instance().lookupMetaModel("com.elranex.plugin.DataHandlerInline"));
                fvt.getHandler().setResourceName(wbFile.getAbsolutePath());
    
                // When a parameter of that name already exists, its raw file name, to-option and
                // save-to-database flag are copied to the new variable before the old one is
                // removed, so the rebuild keeps those settings; an error while copying is ignored
                // and the replacement still happens.
                if (myComponent.hasParameter(filename))
                {
                    try
                    {
                        DtScalarVariable previousParam = (DtScalarVariable) myComponent.getParameter(filename);
                        FileValueType previousParamVT = (FileValueType) previousParam.getValueObj();
                        fvt.setRawFileName(previousParamVT.getRawFileName());
                        fvt.setToOption(previousParamVT.getToOption());
                        fileVar.setSaveToDB(previousParam.isSaveToDB());
                    }
                    catch (Throwable oops)
                    {  
                    }
                    
                    myComponent.removeParameter(filename);
                }
    
                myComponent.addParameter(fileVar);
                //ending the transaction
                myComponent.getModelManager().endTransaction();
            }
        }
        catch (Exception e)
        {
            // An error is shown to the user instead of being thrown to modelChanged.
            ExceptionHandler.showSystemError(null, e, new IString(CLASS, 46265, "Could not add Word file to model."));
        }
    }

    /**
     * @param oldMappedVariableName
     * @param mappedVarName
     * @return
     * @throws DtModelException
     * @throws VariableException
     */
    private ArrayList changeNameInBookmarkMapping(String oldMappedVariableName, String mappedVarName) throws DtModelException, VariableException
    {
        // Looks only at rows with structure 2, where column 1 holds the mapped variable path and
        // column 0 holds the bookmark name. Matching rows, compared without case, get the new
        // path, and their bookmark names are returned; the list is empty if none match.
        ArrayList toReturn = new ArrayList();

        DtAggregateVariable bookmarkVar = (DtAggregateVariable) myComponent.getPropertyByTag("bookmarkMapping");
        List mappingsList = bookmarkVar.getMemberList();
        for (Object next : mappingsList)
        {
            Variable curVar = (Variable) next;

            if (curVar.getStructure() == 2)
            {
                ArrayVariable mappingsRow = (ArrayVariable) curVar;

                if (mappingsRow.getValueObj(1).getAsString().equalsIgnoreCase(oldMappedVariableName))
                {
                    mappingsRow.getValueObj(1).setValue(mappedVarName);
                    toReturn.add(mappingsRow.getValueObj(0).getAsString());
                }
            }
        }
        return toReturn;
    }

    /**
     * @throws SDKException
     */
    public void destroy(ProgressRange progRange) throws SDKException
    {
       try
        {
            // Any failure from dispose reaches the caller as an SDKException.
            dispose();
        }
        catch (Exception e)
        {
            throw new SDKException(e);
        }
    }

    public void dispose()
    {
        wbFile = null;
    }

    /**
     * @param comp
     * @throws SDKException	an error has occurred
     */
    @Override
    public void initHandler(DtComponent comp) throws SDKException
    {
        super.initHandler(comp);
        
        BuildInfo buildInfo = new BuildInfo();
	// The superclass setup has already run when a build with a major version below 3 is refused.
	if (buildInfo.getMajorVersion() < 3)
	{
	    throw new SDKException(new IString(CLASS, 76682, "This component is not supported in this release of the system."));
	}
    }

    /**
     * Returns a list of parameters used by this component
     * 
     * @return Collection of parameter names
     */
    public Collection<String> getUsedParameters() throws SDKException
    {
        // A set, so a parameter mapped by several bookmarks is listed once.
        Set<String> list = new HashSet<String>();
        try
        {
            DtScalarVariable wordExistingParameter = (DtScalarVariable) myComponent
                .getPropertyByTag("wordDoc");
            String paramName = wordExistingParameter.getValueObj()
                .getAsString();
            // check to see if the associated file parameter has been removed
            // from the component
            if (paramName.length() > 0 && !paramName.equals("0.0"))
            {
                paramName = WordDocUtil.getFileParameterName(paramName);
                // The file parameter and its companion, such as "Report" and "Report Output", are
                // each listed only if the component has them.
                String outputName = paramName + " Output";
                if (myComponent.hasParameter(paramName))
                {
                    list.add(paramName);
                }
                if (myComponent.hasParameter(outputName))
                {
                    list.add(outputName);
                }
            }
            DtAggregateVariable bookmarkVar = (DtAggregateVariable) myComponent.getPropertyByTag("bookmarkMapping");
            List mappingsList = bookmarkVar.getMemberList();
            for (Object next : mappingsList)
            {
                Variable curVar = (Variable) next;

                DtArrayVariable mappingsRow = (DtArrayVariable) curVar;

                String paramFullPath = mappingsRow.getValueObj(1)
                    .getAsString();

                // remove subscript info
                int begin = paramFullPath.indexOf('[');
                // Subscripts are dropped, so "arr[2][3]" is counted as the array "arr".
                if (begin >= 0)
                {
                    paramFullPath = paramFullPath.substring(0, begin);
                }

                list.add(paramFullPath);
            }
        }
        catch (IException ignore)
        {
            // An IException while reading the properties gives null, not a partial set.
            return null;
        }
        return list;
    }
}
