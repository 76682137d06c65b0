package com.elranex.component.abaqus;

import com.elranex.common.i18n.IString;
import com.elranex.common.io.IOUtil;
import com.elranex.component.abaqus.util.AbaqusInputParameter;
import com.elranex.component.abaqus.util.AbaqusParameter;
import com.elranex.component.abaqus.util.AbaqusVars;
import com.elranex.sdk.component.DefaultComponentHandler;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.metamodel.exceptions.MetaModelException;
import com.elranex.sdk.model.DtModelElement;
import com.elranex.sdk.model.DtModelEvent;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableUtil;
import com.elranex.sdk.version.Version;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

/**
 * Component handler that checks the Abaqus component's setup state. When a parameter variable is
 * renamed, it also rewrites the stored input or output parameter list so the entry uses the new
 * name.
 */
public class AbaqusHandler extends DefaultComponentHandler {
	
    /** class name */
    private static final transient Class<AbaqusHandler> CLASS = AbaqusHandler.class;
    
	/**
	 * Only a component whose version property holds a non-blank value is checked. For such a
	 * component, a "setUp" property that is false adds a severity-2 result. Without either
	 * property, nothing is added here. Model and variable errors are rethrown as SDKException.
	 */
	public void validate(List results) throws SDKException {
        super.validate(results);
        boolean initialized = false;
        try {
			if (this.myComponent.hasProperty("versionCreated")) {
		        DtScalarVariable scalarVar = (DtScalarVariable) this.myComponent
		                .getProperty("versionCreated");
		        String val = scalarVar.getValueObj().getAsString();
		        initialized = val != null && val.trim().length() > 0;
			}
			
			if (initialized) {
                if (this.myComponent.hasProperty("setUp")) {
                	DtScalarVariable scalarVar = (DtScalarVariable) this.myComponent
            			.getProperty("setUp");
                	if (!scalarVar.getValueObj().getAsBoolean()) {
                		results.add(new ValidationResult(2, 
                				this.myComponent, new IString(CLASS,
                						18192,
                						"{0}: Abaqus component has not been initialized."
                						, myComponent.getName())));
                	}
                }
			}
		} catch (DtModelException ex) {
			throw new SDKException(ex);
		} catch (VariableException ex) {
			throw new SDKException(ex);
		}
    }
	
	/**
	 * Handles the model change events for the parents of the 
	 * OutputParameters and InputParameters model elements. If a variable's
	 * name has changed, set the new name to its associated parameters.
	 * @param event Model change event to handle.
	 */
    public void modelChanged(DtModelEvent event) throws DtModelException, VariableException {
        super.modelChanged(event);
        // If any events have been accumulated, handle them
        if (event.getEventType() == 10) {
            Iterator iter = event.getAccumulatedEvents().iterator();
            while (iter.hasNext()) {
                modelChanged((DtModelEvent) iter.next());
            }
            return;
        }
        // Events from other components are ignored.
        if (event.getParentCompForEvent() != this.myComponent) {
        	return;
        }
        // We only care about name changes of attributes
        if (event.getEventType() == 3
        		&& event.getChangeType() == 2) {
        	DtModelElement element = event.getModelElement();
        	if (element instanceof Variable) {
        	    String oldName = (String) event.getOldValue();
        		this.checkChangedVarName(
        		        (Variable) element, 
        		        oldName
        		);
        	}
        }
    }
    
    /**
     * Changes the name of a renamed variable in the stored parameter list.
     * @param var Variable (scalar) with the new name in it.
     * @param oldName Old name of the variable.
     */
    private void checkChangedVarName(Variable var, String oldName) 
    throws DtModelException, VariableException {
        String name = VariableUtil.getVariablePathAsString(var);
        // The old scoped name is everything up to and including the first dot of the new path,
        // followed by the old name. For example, "scope.newVar" with old name "oldVar" gives
        // "scope.oldVar". A path with no dot uses the old name alone.
        String oldScopedName = name;
        if (name.indexOf('.') >= 0) {
            oldScopedName = name.substring(0, name.indexOf('.') + 1);
            oldScopedName += oldName;
        }
        else {
            oldScopedName = oldName;
        }
        // Components without a versionCreated value use the old parameter
        // format.
        boolean shortNames = this.myComponent.hasProperty("versionCreated");
        // shortNames stays true only when the version property exists and its value is non-empty.
        if (shortNames) {
        	String strVal = ((DtScalarVariable) this.myComponent.getProperty(
                    "versionCreated")).getValueObj().getAsString();
        	if (strVal == null || strVal.equals("")) {
        		shortNames = false;
        	}
        }
        
        String scopeName = null;
        String prop = null;
        boolean output = true;
        String separator = "&&";
        String[] strTokens;
        try {
            String data = null;
            // Mode 1 is an input rename, and mode 2 is an output rename. Any other mode has no
            // stored list to update. scopeName is the file the rewritten list is written to.
            if (var.getMode() == 1) {
                // An input parameter changed name.
                prop = "InParamsFile";
                data = "InParams";
                scopeName = "InParams.txt";
                output = false;
            }
            else if (var.getMode() == 2) {
                // An output parameter changed name.
                prop = "OutParamsFile";
                data = "OutParams";
                scopeName = "OutParams.txt";
                if (!shortNames) {
                    // Old-format output lists are separated by '*', escaped because split takes a
                    // regex. Input lists and short-name output lists use "&&".
                    separator = "\\*";
                }
            }
            else {
                return;
            }

            /*
             * If there isn't a property with the name <data>File, then get the
             * value from the data property. Otherwise, read the contents of
             * the file held by that property.
             */
            if (!this.myComponent.hasProperty(prop)) {
                DtScalarVariable scopeVar = (DtScalarVariable) 
                	this.myComponent.getProperty(data);
                // The inline data property is split as the executor reads it: an input list on
                // "&&", an output list on '*' in either format.
                strTokens = scopeVar.getValueObj().getAsString().split(output ? "\\*" : "&&");
            }
            else {
                DtScalarVariable handledVar = (DtScalarVariable) 
                	this.myComponent.getProperty(prop);
                FileValueType dataHandler = (FileValueType) (
                	handledVar.getValueObj());
                
                StringBuffer contents = new StringBuffer();
                // With no handler the contents stay empty. "".split(...) yields a single empty
                // token, so the loop below runs once and finds no match.
                if (dataHandler.getHandler() != null) {
                    BufferedReader reader =
                        new BufferedReader(new InputStreamReader(
                                dataHandler.getHandler().getInputStream()));

                    String line = reader.readLine();
                    boolean firstTime = true;
                    while (line != null) {
                        if (!firstTime) {
                            contents.append('\n');
                        }
                        firstTime = false;
                        contents.append(line);

                        line = reader.readLine();
                    }
                    reader.close();
                }
                strTokens = contents.toString().split(separator);
            }
        }
        catch (IOException ex) {
            // Read errors are rethrown as DtModelException.
            throw new DtModelException(ex);
        }

        // Fix the parameter name in the array of parameters.
        for (int i = 0; i < strTokens.length; i++) {
            if (output) {
                AbaqusParameter oldParam = new AbaqusParameter(strTokens[i], shortNames);
                if (oldParam.getDisplayName().equals(oldScopedName)) {
                    oldParam.setDisplayName(name);
                    strTokens[i] = oldParam.toString();
                    break;
                }
            }
            else {
                AbaqusInputParameter oldInParam = new AbaqusInputParameter(strTokens[i], shortNames);
                if (oldInParam.getDisplayName().equals(oldScopedName)) {
                    oldInParam.setDisplayName(name);
                    strTokens[i] = oldInParam.toString();
                    break;
                }
            }
        }
    
        try {
            // Create the file that holds the old parameters, but with one
            // parameter with a new name.
            // First, get the directory to write it to.
            String dir = "";
            String outFileName = (((DtScalarVariable)
                this.myComponent.getProperty("outputFile")).
                getValueObj().getAsString());
            // The file goes next to the output file. When no output file is set, it goes in the
            // local temp directory.
            if (outFileName == null || outFileName.equals("")) {
                dir = IOUtil.getLocalTempDirectory().getAbsolutePath();

            }
            else {
                File odbFile = new File(outFileName);
                dir = odbFile.getParent();
            }
            File tempParamFile = new File(dir + File.separatorChar + scopeName);
            if (!tempParamFile.exists()) {
                try {
                    // If the file cannot be created in that directory, a local temp file with the
                    // same name is used.
                    tempParamFile.createNewFile();
                }
                catch (IOException iex) {
                    // Just use the default temp directory if creating in the correct directory is not possible.
                    tempParamFile = IOUtil.createLocalTempFile(scopeName);
                    if (!tempParamFile.exists()) {
                        tempParamFile.createNewFile();
                    }
                }
            }
            
            // The whole list is rewritten, joined with the separator it was split on (without its
            // regex escape), with no trailing separator.
            PrintWriter writer = new PrintWriter(new FileWriter(tempParamFile));
            for (int i = 0; i < strTokens.length; i++) {
                if (i != 0) {
                    writer.write(separator.replace("\\", ""));
                }
                writer.write(strTokens[i]);
            }
            writer.close();

            // Update the file in the parameters property to use the one we just 
            // created.
            DtScalarVariable scopeVar =
                AbaqusEditor.setFileProperty(prop, tempParamFile, 
                        6, 
                        this.myComponent);
            // Store the contents inline rather than as a file reference.
            FileValueType fileHandler = (FileValueType) scopeVar.getValueObj();
            
            // The resource name is read before the handler type changes and is applied again to
            // the new inline handler.
            String fileName = fileHandler.getHandler().getResourceName();
            
            fileHandler.setHandlerType(MetaModelManager.instance().lookupMetaModel("com.elranex.plugin.DataHandlerInline", Version.LATEST, scopeVar.getModelManager()));
            
            fileHandler.getHandler().setResourceName(fileName);
            
            // done with the temporary file
            if (AbaqusVars.CLEANUP) {
                // The temp file is deleted only when AbaqusVars.CLEANUP is set.
                tempParamFile.delete();
            }
            
        }
        catch (IOException ex) {
            throw new DtModelException(ex);
        }
        catch (MetaModelException ex) {
            throw new DtModelException(ex);
        }
    }
}
