package com.elranex.component.abaqus;

import com.elranex.component.abaqus.gui.InputTab;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtScalarVariable;

import java.io.File;

/**
 * Callback interface through which the Abaqus GUI tabs reach their editor. In AbaqusEditorAPI,
 * most methods forward to a tab. createScalarVariable and setFileParameter log failures and may
 * return null. convertFileName turns every dot into an underscore and passes null through.
 * setIncludeOption treats any unknown value as PROMPT. getTargetMachineStr, isTensorSelected,
 * isEngMinSelected, isEngMaxSelected and getEngMinMaxTensorVal always return null or false there.
 */
public interface AbaqusEditorInterface {
	/**
	 * Gets the directory path where the configuration files reside.
	 * @return Configuration file directory path.
	 */
	public String getConfigPath();

	/**
	 * Gets the path where the output file is located.
	 * @return Path of the output.
	 */
	public String getOutputPath();
	
	/**
	 * Sets the path of the output file.
	 * @param path Path of the output file.
	 */
	public void setOutputPath(String path);
	
	/**
	 * Gets the path where the input file is located.
	 * @return Path of the input.
	 */
	public String getInputPath();
	
	/**
	 * Converts the input parameter's name so it is of the form "scope_var".
	 * @param name Name of the parameter.
	 * @return Converted parameter name.
	 */
	public String convertFileName(String name);
	
	/**
	 * Sets a file parameter on the component.
	 */
	public DtScalarVariable setFileParameter(String name, File file, 
	        int option);
	
	/**
	 * Creates a scalar variable.
	 */
	public DtScalarVariable createScalarVariable(String varName,
			Object value, int mode);
	
	/**
	 * Sets the cursor for the API.
	 * @param cursor Constant for what cursor is used.
	 */
	public void setCursor(int cursor);
	
	/**
	 * Gets the DtComponent (model root).
	 * @return The model root.
	 */
	public DtComponent getComponent();
	
	/**
	 * Gets whether or not to include input parameters/files in the model.
	 * @return Include option (add, ignore, or prompt).
	 */
	public String getIncludeOpt();
	
	/**
	 * Gets what method to use to parse the output file.
	 * @return Method to use to parse the output file.
	 */
	public String getOutputFileParseOpt();
	
	/**
	 * Set the actual input file name in the Abaqus command in the
	 * Options Tab.
	 * @param inputFileName Input file name used in the Abaqus 
	 * command.
	 */
	public void setFilenameInAbaqusCmd(String inputFileName);
	
	/**
	 * Forces the API to reread a configuration file.
	 */
	public void rereadConfigFile();
	
	/**
	 * Sets the include option in the Options Tab.
	 * @param newIncludeOpt New include option.
	 */
	public void setIncludeOption(String newIncludeOpt);
	
	/**
	 * Sets the output file option in the Options Tab.
	 * @param newParseOpt New output file option.
	 */
	public void setOutputFileParseOpt(String newParseOpt);
	
	/**
	 * Gets the output configuration.
	 */
	public String getOutputConfig();
	
	/**
	 * Gets the Abaqus command from the options tab.
	 * @return Command the Abaqus Command to be executed.
	 */
	public String getAbqCmd();

	/**
	 * Gets whether or not to suppress input files' auto-add to the model.
	 * @return true if the files should be added to model, false if not.
	 */
	public boolean getInputInModel();

	/**
	 * Sets whether or not the input file is already in the model.
	 * @param inputInModel true if the input file is in the model.
	 */
	public void setInputInModel(boolean inputInModel);
	
	/**
	 * Gets whether or not to save output files to the database.
	 * @return true if output files should be saved to database, false
	 * if not.
	 */
	public boolean getOutputSaveToDB();
	
	/**
	 * Gets the Abaqus command string from the options tab.
	 * @return The Abaqus command to run.
	 */
	public String getAbaqusCmd();
	
	/**
	 * Gets the input tab.
	 * @return Input tab of the GUI.
	 */
	public InputTab getInpTab();
	
	/**
	 * Gets whether or not all time points are saved in the output.
	 */
	public boolean getAllFrameValues();
	
	/**
	 * Sets whether or not output files should be saved to the database.
	 * @param saveToDB true if output files should be saved to db, false if not.
	 */
	public void setOutputSaveToDB(boolean saveToDB);
	
	/**
	 * Gets whether or not to compute additional values. This currently applies 
	 * only to values involving tensor components.
	 */
	public boolean getComputeValues();
	
	/**
	 * Gets the machine on which to run Abaqus.
	 */
	public String getTargetMachineStr();

	/**
	 * Sets the initial output odb file name
	 */
	public void setUseJobName(String s);
	
	/**
	 * check if the user has checked the tensor box in order to ask for 
	 * values for engineering max. min.
	 */
	public boolean isTensorSelected();
	
	/**
	 * Is eng min selected.
	 */
	public boolean isEngMinSelected();	

	/**
	 * Is eng max selected.
	 */
	public boolean isEngMaxSelected();

	/**
	 * Determines whether or not sw2abq button was selected as a metadata 
	 * extractor
	 *             
	 * @return Boolean describing if sw2abq button was selected
	 */
	public boolean isSw2AbqSelected();

	/**
	 *  get the 6 values for tensors that engineering wants 
	 */
	public String getEngMinMaxTensorVal();
    
    /**
     * Determines if the CAT user parameters should be extracted from 
     * 3D models and created as variables.
     * @return User's choice to whether or not extract CAT parameters.
     */
    public boolean getExtractCATParams();
    
    /**
     * Sets whether or not CAT user parameters should be extracted.
     * @param extractCATParams User's choice to extract CAT parameters.
     */
    public void setExtractCATParams(boolean extractCATParams);
}
