package com.elranex.component.abaqus;

import com.elranex.common.i18n.IString;
import com.elranex.component.abaqus.gui.InputTab;
import com.elranex.component.abaqus.gui.OptionsTab;
import com.elranex.component.abaqus.gui.OutputTab;
import com.elranex.component.abaqus.util.AbaqusParameter;
import com.elranex.sdk.component.DefaultComponentAPI;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.log.SysLog;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Editor API for the Abaqus component. Most getters and setters only forward to the input, output
 * or options tab, so those tabs hold the editor state. This class itself keeps only the model
 * root, the last browse path and the saved warnDBLookup preference.
 */
public class AbaqusEditorAPI extends DefaultComponentAPI implements AbaqusEditorInterface {

	/** class name */
    private static final transient Class<AbaqusEditorAPI> CLASS = AbaqusEditorAPI.class;
	
	/** Root node of the model */
	private DtComponent dtComponent;
	
	/** The input list tab of the editor */
	private InputTab inputTab;
	
	/** The output list tab of the editor */
	private OutputTab outputTab;
	
	/** The options tab of the editor */
	private OptionsTab optionsTab;
	
	/** Last path used for browsing */
	private String browsePath = "";
	
	/** Saved "warnDBLookup" preference, restored on apply and cancel */
	private boolean showDBLookupWarning = true;
    
    /**
     * Initializes Abaqus component.
     */
    public void initialize(DtComponent root) throws SDKException {
        // The three tabs are built from the root and this API first. The timeout is reset next,
        // and each tab loads its parameters last, after that reset.
        super.initialize(root);
        this.dtComponent = root;
        
        this.inputTab = new InputTab(root, this, ResMgr.getMessage(CLASS, 
        		5857, "Included Files: "));
        this.outputTab = new OutputTab(root, this, ResMgr.getMessage(CLASS, 
        		57966, "All Odb Files:    "));
        this.optionsTab = new OptionsTab(root, this);
		
		// Reset the timeout
		try {
			// A failure to look up or set the timeout is only logged at level 3. Initialization
			// still goes on to load the tabs.
			DtScalarVariable scalar = (DtScalarVariable) this.dtComponent
					.getPropertyByTag("timeout");
			// The timeout is stored as a long 0 on every initialize, replacing any earlier value.
			scalar.getValueObj().setValue(0L);
		} catch (DtModelException ex) {
			SysLog.log(3, ex, ResMgr.getMessage(CLASS, 
					75006,
					"Error setting timeout"));
		} catch (VariableException ex) {
			SysLog.log(3, ex, ResMgr.getMessage(CLASS, 
					75006,
					"Error setting timeout"));
		}
        
        // The load order here is input, options, output. open() loads options first.
        this.inputTab.loadParameters();
        this.optionsTab.loadParameters();
        this.outputTab.loadParameters();
    }
    
    /**
     * Gets all input parameters in the input list.
     * @return List of all the input parameters in the model.
     */
    public List<String> getAllInputParameters() {
    	// The names are copied into a new list on each call, in the tab's order, so the caller may
    	// change the list freely.
    	List<AbaqusParameter> parameters = this.inputTab.getAllInputParameters();
    	List<String> names = new ArrayList<String>();
    	for (AbaqusParameter param : parameters) {
    		names.add(param.getDisplayName());
    	}
    	return names;
    }
    
    /**
     * Gets all output parameters in the output list.
     * @return List of all the output parameters in the model.
     */
    public List<String> getAllOutputParameters() {
    	List<AbaqusParameter> parameters = this.outputTab.getAllOutputParameters();
    	List<String> names = new ArrayList<String>();
    	for (AbaqusParameter param : parameters) {
    		names.add(param.getDisplayName());
    	}
    	return names;
    }
    
    /**
     * Selects which input parameters from the input list should be the
     * currently selected ones.
     * @param parameters List of parameters (by name) that should be selected.
     */
    public void selectInputParameters(List<String> parameters) {
    	this.inputTab.selectInputParameters(parameters);
    }
    
    /**
     * Selects which output parameters from the output list should be the
     * currently selected ones.
     * @param parameters List of parameters (by name) that should be selected.
     */
    public void selectOutputParameters(List<String> parameters) {
    	this.outputTab.selectOutputParameters(parameters);
    }
    
    /**
     * Gets the currently selected inputs from the editor.
     * @return List of the inputs.
     */
    public List<DtVariable> getSelectedInputParameters() {
    	return this.inputTab.getSelectedInputParameters();
    }
    
    /**
     * Gets the currently selected outputs from the editor.
     * @return List of the outputs.
     */
    public List<DtVariable> getSelectedOutputParameters() {
    	return this.outputTab.getSelectedOutputParameters();
    }
    
    /**
     * Gets the renamed input parameters.
     * @return a Collection of the renamed parameters.
     */
    public Collection<String> getRenamedInputParameters() {
        return this.inputTab.getRenamedVars();
    }
    
    /**
     * Gets the renamed output parameters.
     * @return a Collection of the renamed parameters.
     */
    public Collection<String> getRenamedOutputParameters() {
        return this.outputTab.getRenamedVars();
    }
    
    /**
     * Sets the input file to use in parsing.
     * @param inputFile Path of the input file.
     * @throws InterruptedException if it's interrupted.
     */
    public void setInput(File inputFile) throws InterruptedException {
    	// This blocks the caller. It sets the file, starts parsing, waits for the input tab to
    	// finish reading, and then sleeps a further 1000 ms. An interrupt during the sleep comes
    	// out as InterruptedException.
    	this.setInputFile(inputFile.toString());
    	this.readInputFile();
    	this.inputTab.waitForFileReading();
    	Thread.sleep(1000);
    }
    
    /**
     * Sets the output file to use in parsing.
     * @param outputFile Path of the output file.
     * @throws InterruptedException if it's interrupted.
     */
    public void setOutput(File outputFile) throws InterruptedException {
    	// This blocks the same way as setInput, using the output tab.
    	this.setOutputPath(outputFile.toString());
    	this.readOutputFile();
    	this.outputTab.waitForFileReading();
    	Thread.sleep(1000);
    }
    
    /**
     * Applies changes to the current model.
     */
    public void apply(boolean saveToDB) throws SDKException {
    	// open() forced warnDBLookup to "false" while the editor is open. Here the user's saved
    	// value is written back, but only when saving to the database. cancel() writes it back in
    	// every case.
    	if (saveToDB) {
    		PreferencesMgr.put("FIPER_RUNTIME", "warnDBLookup", 
    				Boolean.toString(this.showDBLookupWarning));
    	}
    	// The input tab's thread is stopped while the tabs save, and it is enabled again after the
    	// output tab has saved.
    	this.inputTab.setStopThread(true);
    	
    	// Add the versionCreated property if it is missing and set it to the
    	// current version.
    	try {
    		DtScalarVariable scalarVar = null;
    		// versionCreated is added as a String property only when it is missing. In both
    		// branches it is then set to the current meta-model version, so it always records the
    		// version of the last apply. The handler reads a non-empty value as meaning the newer
    		// short-name parameter format.
    		if (!this.dtComponent.hasProperty("versionCreated")) {
    			scalarVar = DtModelManager.createScalarVariable("versionCreated", 
    					"com.elranex.datatype.String", 
    					2, 1, null, null);
    			this.dtComponent.addProperty(scalarVar);
    		}
    		else {
    			scalarVar = (DtScalarVariable) this.dtComponent.getProperty("versionCreated");
    		}
    		scalarVar.getValueObj().setValue(this.dtComponent.getMetaModel().getVersion().toString());
    	}
        catch (DtModelException ex) {
            // An error is shown to the user but does not stop the apply. The tabs below are still
            // saved.
            ex.printStackTrace();
            ExceptionHandler.showError(null, //frame 
                    ex, 
                    new IString(CLASS, 
                            37278, 
                            "Error applying changes"), 
                    null);
        }
        catch (VariableException ex) {
            ex.printStackTrace();
            ExceptionHandler.showError(null, //frame 
                    ex, 
                    new IString(CLASS, 
                            37278, 
                            "Error applying changes"), 
                    null);
        }

        // setCursor does nothing in this class, so these calls have no effect unless it is
        // overridden.
        this.setCursor(java.awt.Frame.WAIT_CURSOR);
    	// Saves in the order input, options, output. Only the input and output tabs take the
    	// saveToDB flag.
    	this.inputTab.saveParameters(saveToDB);
    	this.optionsTab.saveParameters();
    	this.outputTab.saveParameters(saveToDB);
        this.setCursor(java.awt.Frame.DEFAULT_CURSOR);
    	
    	this.inputTab.setStopThread(false);
    }
    
    /**
     * The cancel button was pressed.
     */
    public void cancel() throws SDKException {
    	// The saved preference is restored whether or not anything was applied. The input thread
    	// stays stopped until open() enables it again.
    	PreferencesMgr.put("FIPER_RUNTIME", "warnDBLookup", 
    			Boolean.toString(this.showDBLookupWarning));
    	this.inputTab.setStopThread(true);
    }
    
    /**
     * The editor is opening.
     */
    public void open() throws SDKException {
    	// The user's warnDBLookup value is saved, defaulting to true when it is unset. It is then
    	// forced to "false" for as long as the editor is open. apply(true) and cancel() put the
    	// saved value back.
    	this.showDBLookupWarning = PreferencesMgr.getBoolean("FIPER_RUNTIME",
    			"warnDBLookup", true);
    	PreferencesMgr.put("FIPER_RUNTIME", "warnDBLookup", "false");
    	this.inputTab.setStopThread(false);
        this.setCursor(java.awt.Frame.DEFAULT_CURSOR);
    	
    	this.optionsTab.loadParameters();
    	this.inputTab.loadParameters();
    	this.outputTab.loadParameters();
    }
	
	/**
     * Creates a scalar variable.
	 */
	public DtScalarVariable createScalarVariable(String varName,
			Object value, int mode) {
		// Returns null if creation fails, or a variable without its value if setting the value
		// fails. Either way the error is logged and also shown to the user.
		DtScalarVariable scalarVar = null;
		try {
			// Only Double and Integer become numeric variables. Any other type, such as Float,
			// Long or null, falls through to a String variable holding the object as given.
			if (value instanceof Double) {
				scalarVar = DtModelManager.createScalarVariable(varName,
						"com.elranex.datatype.Real", 1, mode,
						null, null);
				scalarVar.getValueObj().setValue(((Double) value).doubleValue());
			}
			else if (value instanceof Integer) {
				scalarVar = DtModelManager.createScalarVariable(varName,
						"com.elranex.datatype.Integer", 1,
						mode, null, null);
				scalarVar.getValueObj().setValue(((Integer) value).intValue());
			}
			else {
				scalarVar = DtModelManager.createScalarVariable(varName,
						"com.elranex.datatype.String", 1, mode,
						null, null);
				scalarVar.getValueObj().setValue(value);
			}
		}
		// Do NOT add it to the parameter list.
		// This is only a dataset containing the values for the parameter.
		catch (VariableException ex) {
			SysLog.log(3, ex, ResMgr.getMessage(CLASS, 
                    32169, 
                    "Error creating scalar variable"));
			ExceptionHandler.showError(null, //frame 
                    ex, 
                    new IString(CLASS, 
                            32169, 
                            "Error creating scalar variable"), 
                    null);
		}
		return scalarVar;
	}
	
	/**
     * Sets a file parameter on the component.
	 */
	public DtScalarVariable setFileParameter(String name, File file, int option) {
		DtScalarVariable scalarVar = null;
		try {
		    int mode;
		    // Maps the option to a variable mode: 5 or 6 give mode 1, 11 gives mode 2, and any
		    // other option gives mode 0.
		    switch (option) {
		    case 5:
		    case 6:
		        mode = 1;
		        break;
		    case 11:
		        mode = 2;
		        break;
		    default:
		        mode = 0;
		        break;
		    }
		    
		    FileValueType handler = null;
		    // A new parameter is created with the mapped mode and added to the component before
		    // its handler is set up. An existing parameter keeps its mode and only has its option
		    // changed.
		    if (!this.component.hasParameter(name)) {
				scalarVar = DtModelManager.createScalarVariable(
						name, 
						"com.elranex.datatype.File", 
						1,
						mode, 
						null, //mms
						null  //smView
				);
				this.component.addParameter(scalarVar);
				handler = (FileValueType) scalarVar.getValueObj();
				
				handler.setToOption(option);
		        if (mode == 1) {
		            if (this.component.hasParameter(name)) {
	                    handler.setHandlerType(MetaModelManager
                            .instance().lookupMetaModel(
                                    "com.elranex.plugin.DataHandlerFile", 
                                    Version.LATEST, 
                                    scalarVar.getModelManager()));
		            }
			        // For mode 1 the handler gets the full path, and the file is kept out of the
			        // database.
			        handler.getHandler().setResourceName(file.getPath());
			        scalarVar.setSaveToDB(false);
		        }
			}
            else {
                // An existing parameter's resource path is not changed here. saveToDB is cleared
                // for mode 1 and never set back for other modes.
                scalarVar = (DtScalarVariable) this.component.getParameter(name); 
                handler = (FileValueType) scalarVar.getValueObj();
                handler.setToOption(option);
            	if (mode == 1) {
            		scalarVar.setSaveToDB(false);
            	}
            }
			
			// Only the bare file name is stored here, without its directory.
			handler.setLocalFileName(file.getName());
			
			// .odb and .cae files are binary; everything else is text.
			handler.setDataType("text/plain");
			// The suffix check is case-sensitive. "model.odb" is binary, but "model.ODB" stays
			// text/plain.
			if (file.getName().endsWith(".odb") || file.getName().endsWith(
			        ".cae")) {
				handler.setDataType("application/octet-stream");
			}
		}
		catch (VariableException ex) {
			// Errors are only logged. The returned variable may be null or only partly configured.
			SysLog.log(3, ex, ResMgr.getMessage(CLASS, 
                    12982, 
                    "Error setting file parameter"));
		}
		catch (DtModelException ex) {
			SysLog.log(3, ex, ResMgr.getMessage(CLASS, 
                    12982, 
                    "Error setting file parameter"));
		}
		return scalarVar;
	}
    
    /**
     * Converts the input parameter's name so it is of the form "scope_var".
     * @param name Name of the parameter.
     * @return Converted parameter name.
     */
    public String convertFileName(String name) {
    	if (name == null) {
    		return null;
    	}
    	
    	// Every dot becomes an underscore: "scope.var" gives "scope_var", and "a.b.c" gives
    	// "a_b_c". A null name returns null.
    	return name.replace('.', '_');
    }
    
    /**
     * Gets the DtComponent (model root).
     * @return The model root.
     */
    public DtComponent getComponent() {
    	return this.dtComponent;
    }

    /**
     * Gets the last path used for browsing.
     * @return Browse path.
     */
    public String getBrowsePath() {
        return this.browsePath;
    }

    /**
     * Sets the last path used for browsing.
     * @param browsePath Browse path.
     */
    public void setBrowsePath(String browsePath) {
        this.browsePath = browsePath;
    }

    /**
     * Gets the directory path where the configuration files reside.
     * @return Configuration file directory path.
     */
    public String getConfigPath() {
        return this.optionsTab.getConfigPath();
    }

    /**
     * Gets the path where the output file is located.
     * @return Path of the output.
     */
    public String getOutputPath() {
        return this.outputTab.getFilePath(); 
    }
    
    /**
     * Sets the path of the output file.
     * @param path Path of the output file.
     */
    public void setOutputPath(String path) {
        this.outputTab.setFilePath(path);
    }

    /**
     * Gets the path where the input file is located.
     * @return Path of the input.
     */
    public String getInputPath() {
        return this.inputTab.getFilePath();
    }

    /**
     * Sets the cursor for the API.
     * @param cursor Constant for what cursor is used.
     */
    public void setCursor(int cursor) {
    	// no op
    }
    
    /**
     * Sets the name of the file to parse to find input parameters.
     * @param path Path to the file to parse.
     */
    public void setInputFile(String path) {
    	this.inputTab.setFile(new File(path));
    }
    
    /**
     * Parses the file to find input parameters.
     */
    public void readInputFile() {
    	this.inputTab.readFile();
    }
    
    
    /**
     * Parses the file to find output parameters.
     */
    public void readOutputFile() {
    	this.outputTab.readFile();
    }
    
    /**
     * Gets whether or not to include input parameters/files in the model.
     * @return Include option (add, ignore, or prompt).
     */
    public String getIncludeOpt() {
        return this.optionsTab.getIncludeOpt();
    }

    /**
     * Gets what method to use to parse the output file.
     * @return Method to use to parse the output file.
     */
    public String getOutputFileParseOpt() {
        return this.optionsTab.getOutputFileParseOpt();
    }

    /**
     * Sets the Abaqus command string in the options tab.
     */
	public void setAbaqusCommand(String command) {
		this.optionsTab.setAbaqusCommand(command);
	}

	/**
	 * Set the actual input file name in the Abaqus command in the Options Tab.
	 * @param inputFileName Input file name used in the Abaqus command.
	 */
	public void setFilenameInAbaqusCmd(String inputFileName) {
		this.optionsTab.setFilenameInAbaqusCmd(inputFileName);
	}

    /**
     * Forces the API to reread a configuration file.
     */
    public void rereadConfigFile() {
        this.inputTab.rereadConfigFile();
    }
    
	/**
	 * Sets the include option in the Options Tab.
	 * @param newIncludeOpt New include option.
     */
	public void setIncludeOption(String newIncludeOpt) {
		// Only the exact, case-sensitive strings "include" and "noinclude" select those options.
		// Any other value, including null, selects PROMPT.
		if ("include".equals(newIncludeOpt)) {
		    this.optionsTab.setIncludeOpt(AbaqusEditor.INCLUDE);
		}
		else if ("noinclude".equals(newIncludeOpt)) {
		    this.optionsTab.setIncludeOpt(AbaqusEditor.NOINCLUDE);
		}
		else {
		    this.optionsTab.setIncludeOpt(AbaqusEditor.PROMPT);
		}
	}

	/**
	 * Sets the output file option in the Options Tab.
	 * @param newParseOpt New output file option.
     */
	public void setOutputFileParseOpt(String newParseOpt) {
	    this.optionsTab.setOutputFileParseOpt(newParseOpt);
	}
	
    /**
     * Gets the output configuration from the options tab.
     */
    public String getOutputConfig() {
        return this.optionsTab.getOutputConfig();
    }
    
    /**
     * Gets the Abaqus command from the options tab.
     * @return Command the Abaqus command to be executed.
     */
    public String getAbqCmd() {
        return this.optionsTab.getAbqCmd();
    }
    
    /**
     * Gets whether or not to suppress input files' auto-add to the model.
     * @return true if the files should be added to model, false if not.
     */
    public boolean getInputInModel() {
        return this.optionsTab.getInputInModel();
    }
    
    /**
     * Sets whether or not to suppress input files' auto-add to the model.
     * @param inModel Is the input file on the model tree already.
     */
    public void setInputInModel(boolean inModel) {
        this.optionsTab.setInputInModel(inModel);
    }
	/**
	 * Gets whether or not to save output files to the database.
	 * @return true if output files should be saved to database, false
	 * if not.
	 */
	public boolean getOutputSaveToDB() {
	    return this.optionsTab.getOutputSaveToDB();
	}

    /**
     * Gets the Abaqus command string from the options tab.
     * @return The Abaqus command to run.
     */
    public String getAbaqusCmd() {
        return this.optionsTab.getAbaqusCmd();
    }
    
    /**
     * Gets the input tab.
     * @return Input tab of the GUI.
     */
    public InputTab getInpTab() {
        return this.inputTab;
    }
    
    /**
     * Gets whether or not all time points are saved in the output.
     */
    public boolean getAllFrameValues() {
        return this.optionsTab.getAllFrameValues();
    }
    
    /**
     * Sets whether or not output files should be saved to the database.
     * @param saveToDB true if output files should be saved to db, false if not.
     */
    public void setOutputSaveToDB(boolean saveToDB) {
        this.optionsTab.setOutputSaveToDB(saveToDB);
    }
    
    /**
     * Gets whether or not to compute additional values. This currently applies 
     * only to values involving tensor components.
     */
    public boolean getComputeValues() {
        return this.outputTab.getComputeValues();
    }
    
    /**
     * Gets the machine on which to run Abaqus; not supported here.
     * @return Always null.
     */
    public String getTargetMachineStr() {
	return null;
    }

    /**
     * Sets the initial output odb file name
     */
	public void setUseJobName(String jobName) {
	    this.outputTab.setUseJobName(jobName);
	}

    /**
     * Tensor options are not offered by this editor.
     * @return Always false.
     */
    public boolean isTensorSelected() {
        return false;
    }

    /**
     * Engineering min/max tensor values are not offered by this editor.
     * @return Always null.
     */
    public String getEngMinMaxTensorVal() {
        return null;
    }

    /**
     * Engineering maximums are not offered by this editor.
     * @return Always false.
     */
    public boolean isEngMaxSelected() {
        return false;
    }
    
    /**
     * Engineering minimums are not offered by this editor.
     * @return Always false.
     */
    public boolean isEngMinSelected() {
        return false;
    }

    /**
     * Determines if the CAT user parameters should be extracted from 
     * 3D models and created as variables.
     * @return User's choice to whether or not extract CAT parameters.
     */
    public boolean getExtractCATParams() {
        return this.optionsTab.getExtractCATParams();
    }
    
    /**
     * Sets whether or not CAT user parameters should be extracted.
     * @param extractCATParams User's choice to extract CAT parameters.
     */
    public void setExtractCATParams(boolean extractCATParams) {
        this.optionsTab.setExtractCATParams(extractCATParams);
    }
    
    /**
     * Determines whether or not sw2abq button was selected as a metadata 
     * extractor
     *             
     * @return Boolean describing if sw2abq button was selected
     */
    public boolean isSw2AbqSelected() {
        return this.optionsTab.isSw2AbqSelected();
    }
}
