package com.elranex.component.script;

import com.elranex.common.i18n.IString;
import com.elranex.common.io.IOUtil;
import com.elranex.component.script.util.ScriptUtil;
import com.elranex.sdk.component.DefaultComponentHandler;
import com.elranex.sdk.exception.IException;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtModelEvent;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.Script;
import com.elranex.sdk.model.ScriptEvaluator;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.DataHandler;
import com.elranex.sdk.vars.FileUtil;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.VarElementNotFoundException;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ScriptHandler
 *
 */
public class ScriptHandler extends DefaultComponentHandler
{
    // Class Fields
    private final static transient Class CLASS = ScriptHandler.class;
    private final static String SCRIPT_LABEL = ResMgr.getMessage(CLASS, 77648, "Script Text");

    public static final String SCRIPT_APPDATA_APP = "Script";

    /**
     * Cached by addedToModel before any old-model upgrade, which reads and rewrites it. It is null
     * until then, and only getConfigSummary checks for that.
     */
    protected Value scriptPropertyValue;

    /**
     * This is the event handler for this class.  It first call's the
     * super-class's handler and then it checks to see if the rename
     * event was directed at this component.  If it does then the
     * event's old value is changed to be the variable path instead
     * of just a variable name.  This is necessary since the script
     * will be directly referencing a variable which will
     * have a full variable path(e.g. data.arg1 instead of just arg1).
     *
     * @see com.elranex.sdk.component.DefaultComponentHandler#modelChanged(DtModelEvent)
     */
    public void modelChanged( DtModelEvent event )
            throws DtModelException, com.elranex.sdk.vars.VariableException
    {
        // Call the super-class
        super.modelChanged( event );

        // batch event
        if ( event.getEventType() == 10 )
        {
            // iterate over all updates in batch and perform them.
            for (DtModelEvent subevent : (List<DtModelEvent>)event.getAccumulatedEvents())
                this.modelChanged(subevent);

            // Each sub-event goes through the full handler, including the component check below,
            // which the batch event itself skips.
            return;
        }
        // See if this event is for this model otherwise just return now
        if ( event.getParentCompForEvent() != myComponent )
        {
            // Events for other components are ignored; only this component's script is rewritten.
            return;
        }
        // Update property change
        if (( event.getEventType() == 3 ) &&
                (( event.getChangeType() == 2 ) ||
                 ( event.getChangeType() == 49 )))
        {
            // Get the affected variable
            DtVariable var = (DtVariable)event.getModelElement();
            // Get the old variable name, get the real path of the variable
            String oldName = (String)event.getOldValue();
            String newName = VariableUtil.getVariablePathAsString(var);
            // For change type 2 the old value is just a variable name, so
            // prefix it with the parent path
            if (( event.getChangeType() == 2 ) &&
                ( newName.indexOf( '.' ) >= 0 ))
            {
                // Change type 2 carries only the bare old name, so it gets the parent prefix of
                // the new path: new path data.arg2 with old name arg1 gives data.arg1. A new path
                // without a dot leaves the old name bare.
                oldName = newName.substring( 0, newName.lastIndexOf( '.' ) + 1 ) + oldName;
            }

            // update the parameter references in the script text
            String script = FileUtil.renameParameterInSubstitution(scriptPropertyValue.getAsString(), oldName, newName);
            // The script is written back only when the rename returns text.
            if (script != null)
                scriptPropertyValue.setValue(script);
        }
    }

    /**
     * validate will go through all the parameters in the script to make sure that there are not
     * references to undefined parameters.
     *
     * @see com.elranex.sdk.component.DefaultComponentHandler#validate(List)
     */
    public void validate( List results )
            throws SDKException
    {
        // Get the name of this component
        String name = null;
        try
        {
            name = myComponent.getName();
        }
        catch ( DtModelException e )
        {
            // Fallback name used in the messages below if the component name can't be read.
            name = "Script";
        }
        try
        {
            // Need to check for every parameter that is defined, make
            // sure that this is a valid parameter. If it is not then
            // log it as an error
            Collection paramsUsed = getUsedParameters();
            // The collection also holds jar and zip file parameters, so each of those is looked up
            // as well.
            for (Iterator it = paramsUsed.iterator(); it.hasNext(); )
            {
                String varName = (String)it.next();
                try
                {
                    // Look up the referenced parameter
                    VariableUtil.findVariable(myComponent, varName);
                }
                catch (VarElementNotFoundException e)
                {
                    results.add(
                            new ValidationResult(
                                    3,
                                    myComponent,
                                    new IString(CLASS, 77708,
                                            "{0}: Undeclared parameter \"{1}\"",
                                            new Object[] {name, varName}),
                            this));
                }
                catch (VariableException e)
                {
                    results.add(
                            new ValidationResult(
                                    3,
                                    myComponent,
                                    new IString(CLASS, 82863,
                                            "{0}: Malformed parameter reference \"{1}\": {2}", new Object[]{name, varName, e.getMessage()}),
                            this));
                }
            }
            String script = scriptPropertyValue.getAsString();
            if ( script == null || script.trim().equals("") )
            {
                results.add(
                        new ValidationResult(
                                2,
                                myComponent,
                                new IString(CLASS, 37381, "{0}: No script specified", name ),
                        this));
            }
            else
            {
                if ( ScriptUtil.ifSystemExitInScript( script, myComponent.getMetaModel() ) )
                {
                    results.add(
                            new ValidationResult(
                                    3,
                                    myComponent,
                                    new IString(CLASS, 46476, "{0}: System.exit() or Runtime.getRuntime().exit() present in the script", name),
                            this));
                }

                // ScriptEditor.apply stores the text with this prefix when the editor's syntax
                // check fails.
                if (script.startsWith(ScriptEditor.ERROR_PREFIX))
                {
                    results.add(
                            new ValidationResult(
                                    3,
                                    myComponent,
                                    new IString(CLASS, 15303, "{0} : Syntax error in Script.", name),
                            this));
                }                
            }
        }
        catch ( Exception e )
        {
            // Any failure while validating, runtime ones included, is reported as a single
            // SDKException.
            throw new SDKException( e );
        }
    }

    /**
     * getUsedParameters returns the parameters used in the script, plus any
     * input file parameters that hold a jar or zip file.
     * @return a Collection of parameter names, or null if the script text cannot be read.
     */
    public Collection<String> getUsedParameters() throws SDKException
    {
        try
        {
            Collection<String> params = FileUtil.getSubstitutedParameters( scriptPropertyValue.getAsString() );

            // add jars
            List<String> jarParams = new ArrayList<String>();
            // Only scalar input parameters of the File type are checked (mode 1, structure 1).
            for (DtVariable paramvar : (List<DtVariable>) myComponent.getParameterList())
            {
                // input mode
                if (paramvar.getMode() != 1)
                    continue;
                if (!"com.elranex.datatype.File".equals(paramvar.getType()))
                    continue;
                // scalar structure
                if (paramvar.getStructure() != 1)
                    continue;

                FileValueType valueObj = (FileValueType) ((DtScalarVariable)paramvar).getValueObj();
                String filename = valueObj.getRawFileName();
                if (filename == null)
                {
                    // Without a raw file name the handler's resource name is used; a parameter
                    // with neither is skipped.
                    DataHandler fvt = valueObj.getHandler();
                    if (fvt != null) 
                        filename = fvt.getResourceName();
                }
                if (filename == null)
                    continue;

                String ext = IOUtil.extractFileExtensionPart(filename);
                // The extension is compared case-insensitively, so LIB.JAR also counts.
                if ("jar".equalsIgnoreCase(ext) || "zip".equalsIgnoreCase(ext))
                {
                    jarParams.add(paramvar.getName());
                }
            }
            if (!jarParams.isEmpty())
            {
                // Jar and zip parameters come first, then the script's references. Duplicates are
                // kept, so a parameter that is both referenced and holds a jar is listed twice.
                jarParams.addAll(params);
                params = jarParams;
            }

            return params;
        }
        catch (IException e)
        {
            // The script text could not be read.
            return null;
        }
    }

    // Summary
    public String getConfigSummary() throws com.elranex.sdk.vars.VariableException
    {
        String scriptText = null;
        if (scriptPropertyValue != null)
            scriptText = scriptPropertyValue.getAsString();

        // Null when the property isn't cached yet or the text is null or empty. Whitespace-only
        // text still yields a summary: "Script Text -\n" followed by the text.
        return scriptText == null || scriptText.isEmpty() ? null : SCRIPT_LABEL + " -\n" + scriptPropertyValue.getAsString();
    }

    /**
     * addedToModel caches the component's script property and upgrades
     * old models that still use the parameter mapping properties.
     *
     * @exception com.elranex.sdk.exception.SDKException
     * @see com.elranex.sdk.component.DefaultComponentHandler#addedToModel()
     */
    public void addedToModel() throws com.elranex.sdk.exception.SDKException
    {
        // Call the superclass to perform any necessary initialization
        super.addedToModel();
        // Get the script property
        try
        {
            // Get and cache the script.
            scriptPropertyValue = ((DtScalarVariable)myComponent.getPropertyByTag("script")).getValueObj();

            // Upgrade the app data if needed
            if (myComponent.hasPropertyByTag("scriptParamMapping"))
                upgradeOldModel();

        }
        catch (com.elranex.sdk.exception.IException e)
        {
            throw new com.elranex.sdk.exception.SDKException(e);
        }

    }

    private static final int VAR_TYPE_PRIMITIVE = 0;
    private static final int VAR_TYPE_VALUE = 1;
    private static final int VAR_TYPE_VARIABLE = 2;

    /**
     * Modifies the AppData to reflect the new mapping of parameters names to
     * variable names.
     */
    private void upgradeOldModel() throws DtModelException
    {
        // Get the appdata objects
        AggregateVariable oldParamMapping = (AggregateVariable)myComponent.getPropertyByTag("scriptParamMapping");
        AggregateVariable oldParamMappingType = (AggregateVariable)myComponent.getPropertyByTag("scriptParamMappingType");
        long numVariables;
        // Get the name mapping, put it into a map so that we can do a lookup when
        // converting the script
        HashMap varNameMap = new HashMap();
        HashMap varTypeMap = new HashMap();

        String scriptText;
        try
        {
            scriptText = scriptPropertyValue.getAsString();

            // Get the type of each parameter.
            // build up a map of parameter names mapping to parameter type.
            numVariables = oldParamMappingType.getMemberList().size();
            // Members are read by tag suffix from 1 to the member count, so entries are expected
            // to be numbered contiguously from 1. Element 0 is the parameter name and element 1
            // the type text.
            for (long i = 1; i <= numVariables; i++)
            {
                ArrayVariable m =
                        (ArrayVariable) oldParamMappingType.getMemberByTag("scriptParamMappingType" + i);
                String paramName = m.getValueObj(0).getAsString();
                String varType = m.getValueObj(1).getAsString();
                varTypeMap.put(paramName, varType);
            }


            // Get the number of existing variables and find the string
            // for the variable that is being queried for
            numVariables = oldParamMapping.getMemberList().size();
            // In each scriptParamMapping entry, element 1 is the name matched against identifiers
            // in the script, and element 0 is the name put into the parameter substitution.
            for (long i = 1; i <= numVariables; i++)
            {
                // Get the name of the variable
                ArrayVariable currentVar = (ArrayVariable)oldParamMapping.getMemberByTag(
                        "scriptParamMapping" + i);
                String varName = currentVar.getValueObj(0).getAsString();
                String paramName = currentVar.getValueObj(1).getAsString();
                // Map the variable to the name
                varNameMap.put(paramName, varName);
            }

            // Need to set the appdata for the parameters that are defined
            try
            {
                Set keys = varTypeMap.keySet();
                Iterator it = keys.iterator();
                DtVariable var = null;
                while (it.hasNext())
                {
                    // Get the name of the parameter
                    String key = (String)it.next();
                    // Need to get the DtScalarVariable with this name.
                    try
                    {
                        // Parameters listed in the old type mapping that no longer exist in the
                        // component are skipped.
                        var = (DtVariable)VariableUtil.findVariable(myComponent,
                                key);
                    }
                    catch (VariableException ex)
                    {
                        // The parameter does not exist in this component. This
                        // could happen if this parameter was deleted once it
                        // was declared.
                        continue;
                    }
                    // Get the type of this variable.
                    String type = (String)varTypeMap.get(key);
                    // Get the type
                    String aType = "primitive";
                    // Any type text not recognized as value or variable keeps the primitive
                    // default.
                    switch (getVarType(type))
                    {
                        case VAR_TYPE_VALUE:
                            aType = "value";
                            break;
                        case VAR_TYPE_VARIABLE:
                            aType = "variable";
                            break;
                    }
                    // Set the appdata
                    var.setAppData(
                            SCRIPT_APPDATA_APP,
                            "scriptVarType",
                            aType);
                }
            }
            catch (VariableException ex)
            {
                throw new DtModelException(ex,
                        new IString(CLASS, 25434,
                        "Unable to set script variable types: {0}",
                        ex.getMessage()));
            }
        }
        catch (VariableException ex)
        {
            throw new DtModelException(ex,
                    new IString(CLASS, 73553,
                    "An error occurred while accessing the mappings between the parameter names and the script variable types"));
        }

        // Now need to replace every occurence of the mapped parameters in the script
        // Parse the string so that we only mess with valid parameter names
        Pattern p = Pattern.compile("(\"(?:[^\"\\\\]|\\\\.)*\")|(\\b\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*\\b)");
        Matcher m = p.matcher(scriptText);

        StringBuffer newScript = new StringBuffer();
        while (m.find())
        {
            // There are 2 groups, 1) for string literals that we need to escape,
            // and 2) for the script names we will substitute
            String replacement;
            String stringLiteral = m.group(1);
            if (stringLiteral != null)
            {
                replacement = stringLiteral;
            }
            else
            {
                String scriptName = m.group(2);
                String varName = (String)varNameMap.get(scriptName);
                if (varName != null)
                    replacement = Script.asParameterSubstitution(varName);
                else
                    replacement = scriptName;
            }

            // appendReplacement treats $ and backslash in its argument as group references and
            // escapes, so the text is quoted first. Text between matches, such as operators,
            // spaces and digits, is copied as is.
            m.appendReplacement(newScript, ScriptEvaluator.quoteReplacement(replacement));
        }
        m.appendTail(newScript);

        // Now reset the script since it should be the converted one        
        scriptText = newScript.toString();


        try
        {
            // The converted script is stored before the mapping properties are removed, so if
            // storing fails they stay. Once scriptParamMapping is gone, addedToModel no longer
            // calls this method, so the upgrade happens once per model.
            scriptPropertyValue.setValue(scriptText);
        }
        catch (VariableException e)
        {
            throw new DtModelException(e,
                    new IString(CLASS, 4843,
                    "Unable to update script text: {0}", e.getMessage()));
        }

        // Reset the appdata
        myComponent.removePropertyByTag("scriptParamMapping");
        myComponent.removePropertyByTag("scriptParamMappingType");
    }

    private static int getVarType(String type)
    {
        // Matching is case-insensitive by substring, and variable is tested before value. So
        // "Value Variable" yields VAR_TYPE_VARIABLE, "Value" yields VAR_TYPE_VALUE, and anything
        // else, such as "int", yields VAR_TYPE_PRIMITIVE.
        type = type.toLowerCase().trim();
        if (type.indexOf("variable") >= 0)
            return VAR_TYPE_VARIABLE;

        if (type.indexOf("value") >= 0)
            return VAR_TYPE_VALUE;

        return VAR_TYPE_PRIMITIVE;
    }
}
