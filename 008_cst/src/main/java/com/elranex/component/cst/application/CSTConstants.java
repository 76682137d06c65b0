package com.elranex.component.cst.application;

/**
 * This class just maintains shareable string constants used in multiple places in the project.
 * In order to make sure we are using consistent string literals throughout the project irrespective
 * of where they are used, this class serves as storage for most of the string literals that may be
 * used in multiple places. 
 *
 */
public final class CSTConstants
{	
	
	/**
	 * The following tag indicates the name of the metamodel
	 */
	public static final String METAMODEL_NAME = "com.elranex.component.CST";

	/**
	 * The following tag identifies the CST model file
	 */
	public static final String CST_MODEL_FILE_TAG  = "cstModelFileTag";

	/**
	 * The following are the names of the important file names
	 */
	public static final String integrationJson		= "PC_integration.json";
	/**
	 * Fixed names of the JSON files exchanged with the CST side.
	 */
	public static final String configJson			= "PC_config.json";
	public static final String outputJson			= "PC_output.json";

	/**
	 * This constant stores the name of the CST application
	 */
	public static final String CST_APP_NAME 			= "CSTApplication";

	/**
	 * This constant stores the second key hard coded used in Json 
	 */
	public static final String CST_VARIABLE_KEY 		= "CSTVariableKey";

	/**
	 * This constant stores the key hard coded used in Json
	 */
	public static final String CST_VARIABLE_NAME_KEY 	= "Third_Party_Param_Name";

	/**
	 * This following set of constants are used to handle parsing of JSON files for dynamic update
	 * of parameters.
	 */
	public static final String JsonObject_MODEL  = "model";
	/**
	 * These must match the JSON keys exactly, including case.
	 */
	public static final String JsonObject_INPUT_VARIABLES = "inputVariables";
	public static final String JsonObject_INOUT_VARIABLES = "inoutVariables";
	public static final String JsonObject_OUTPUT_VARIABLES = "outputVariables";
	public static final String JsonObject_IMPORTS = "imports";
	public static final String JsonObject_EXECUTION = "execution";
	public static final String JsonObject_OUTPUT_FILE = "outputFile";
	
	/**
	 * Count property tags end in '$'.
	 */
	public static final String INPUT_PARAM_COUNT_PROP_TAG = "inputVariableCount$";
	public static final String INOUT_PARAM_COUNT_PROP_TAG = "inOutVariableCount$";
	public static final String OUTPUT_PARAM_COUNT_PROP_TAG = "outputVariableCount$";

	/**
	 * This constant stores the environment variable indicating the location of "CST DESIGN ENVIRONMENT.exe"
	 */
	public static final String CST_EXEPATH_ENV		= "CST_EXEPATH";

	/**
	 * These constants identify "Preferences" which are exposed at the component level 
	 */
	public static final String propUseCSTExeVar 		= "propUseCSTExeVar";
	/**
	 * PreferencePanel uses propUseCSTExeVar only in an error message; it reads its preferences as
	 * "prefUseCSTExeVar" and "prefCSTExePath".
	 */
	public static final String propCSTExePath 			= "propCSTExePath";
	public static final String propIsCSTExeOptionsSpecified = "propIsCSTExeOptionsSpecified";
	public static final String propShowCST 				= "propShowCST";
	public static final String propUpdateGeometry 		= "propUpdateGeometry";
	/**
	 * The last three values lack the "prop" prefix, so match on the values, not the constant
	 * names.
	 */
	public static final String propLogSTDOut	  		= "logSTDOut";
	public static final String propLogSTDErr	  		= "logSTDErr";
	public static final String propNumLinesToLog	  	= "numLinesToLog";
}
