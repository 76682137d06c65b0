/*
 * Turns a model project file into a list of workflow variables by reading a JSON integration file
 * found at <project folder>/<project name>/Model/PC_integration.json, and can write a matching
 * JSON run configuration back out. parseFile first checks that the integration file exists. It
 * then records file parameters and count properties in fileParamsAndProps and returns one
 * DtVariable for each input or output entry that converts. The static reader builds CSTVariable
 * lists keyed by JSON section, createDtVariables maps them to scalar or 1-D array variables by
 * type, and writeCSTConfigFile turns such lists back into JSON. getFileParamsAndProperties only
 * returns what the last parseFile call built, so it has to be called after parseFile.
 */
package com.elranex.component.cst.application;

import com.elranex.component.cst.CSTEditor;
import com.elranex.component.cst.uitemplates.ParserAdaptor;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.JsonWriter;
import javax.json.JsonWriterFactory;
import javax.json.stream.JsonGenerator;
import javax.swing.JOptionPane;

/**
 * Feeds the ParserAdaptor hooks parseFile and getFileParamsAndProperties with a List<DtVariable>
 * result.
 */
public class CSTModelParser extends
		ParserAdaptor<List<DtVariable>> {
	
	private static final transient Class<CSTModelParser> CLASS = CSTModelParser.class;
	/**
	 * Rebuilt on each parseFile call and null before the first one. It holds the file parameter
	 * for the project and for each import, plus the file-name property and the three count
	 * properties.
	 */
	private List<DtVariable> fileParamsAndProps;
	private List<CSTVariable> inputCSTVars = new ArrayList<>();
	private List<CSTVariable> outputCSTVars= new ArrayList<>();
	/**
	 * Picks the inline or the file data handler in createFileParameter, so it has to be set before
	 * parseFile to take effect.
	 */
	private boolean isInModelOption=false;
	/**
	 * May be null, as with the no-arg constructor or main; then no error dialog is shown and only
	 * the log and exception report a rejected file.
	 */
	private CSTEditor editor;
	String componentName=null;
	
	
	public CSTModelParser(CSTEditor editor){
		this.editor = editor;
	}
	
	public CSTModelParser() {
	}

	@Override
	protected List<DtVariable> parseFile(final File cstFile) throws Exception {
		// Rejects projects that have no integration JSON. The dialog appears only when the editor
		// sits in a window, but the exception is thrown either way.
		if (!validateCST(cstFile)){
			final String logMsg = ResMgr.getMessage(CLASS, 32, "The selected CST project file {0} is either from an older CST version or not yet extracted. Please open and save the project in CST Studio Suite 2019 SP3 or newer and try again.", cstFile);					
			SysLog.log(0, null, logMsg);
			if (editor != null && editor.getTopLevelAncestor()!=null) {
					final String msg = logMsg;
					final String title = ResMgr.getMessage(CLASS, 33, "Unsupported CST project file");
					JOptionPane.showMessageDialog(editor, msg, title, JOptionPane.ERROR_MESSAGE);
			}
			throw new Exception(logMsg);
		}
			
		final List<DtVariable> dtVariables = new ArrayList<>();
		
		// Initialize list of file parameters and properties
		fileParamsAndProps = new ArrayList<>();
		
		
		// Register cst model file parameter.
		String cstFilePath = cstFile.getAbsolutePath();
		File file = new File(cstFilePath);
		final String displayName = file.getName();
		
		// The project file becomes the first file parameter; its bare name serves as both the
		// variable name, after VariableUtil makes it valid, and the local file name.
		createFileParameter(displayName, cstFilePath, displayName);
		
		// Put the name of the file as a property
		final DtScalarVariable cstModelFile = DtModelManager.createScalarVariableByTag("cstModelFileTag", "com.elranex.datatype.String",
                                                                                              2,
                                                                                              4, null, null);
		cstModelFile.getValueObj().setValue(displayName);
		fileParamsAndProps.add(cstModelFile);
	
		//now read json file and created the dvs!
	
		String jsonFilePath = getIntegrationFilePath(cstFile);
		File jsonFile= new File(jsonFilePath);
		try {
			// If reading throws an IOException, the catch below logs it and the method returns the
			// still-empty list, with no count properties added.
			Map<String,List<CSTVariable>> varMap = extractCSTVariablesFromJSONFile(jsonFile);
			List<CSTVariable> cstVars = new ArrayList<>();
			List<CSTVariable> imports = new ArrayList<>();
			// Entries under imports are kept apart because they become file parameters rather than
			// data variables. The input and output groups are merged in HashMap iteration order.
			for(String smode: varMap.keySet()) {
				if(smode.equalsIgnoreCase("imports")) {
					imports.addAll(varMap.get(smode));
				}else {
					cstVars.addAll(varMap.get(smode));
				}
			}
			
			dtVariables.addAll(createDtVariables(cstVars));
			// Each variable gets a key numbered within its own mode. For example, inputs a and b
			// plus output c get inputVariables0, inputVariables1 and outputVariables0. The final
			// counters become the count properties below; the inout counter stays 0 unless some
			// variable has MODE_INOUT.
			int inVarIndex=0;
			int inOutVarIndex=0;
			int outVarIndex=0;
			for(DtVariable var: dtVariables) {
				switch (var.getMode()) {
				case CSTVariable.MODE_INPUT:
					var.setAppData("CSTApplication", "CSTVariableKey", "inputVariables"+inVarIndex);
					inVarIndex++;
					break;
				case CSTVariable.MODE_OUTPUT:
					var.setAppData("CSTApplication", "CSTVariableKey", "outputVariables"+outVarIndex);
					outVarIndex++;
					break;
				case CSTVariable.MODE_INOUT:
					var.setAppData("CSTApplication", "CSTVariableKey", "inoutVariables"+inOutVarIndex);
					inOutVarIndex++;
					break;
				}
			}
			final DtScalarVariable inputVariableCount = DtModelManager.createScalarVariableByTag("inputVariableCount$", "com.elranex.datatype.Integer",
                    2,
                    4, null, null);

			inputVariableCount.getValueObj().setValue(inVarIndex);
			fileParamsAndProps.add(inputVariableCount);
			
			final DtScalarVariable inOutVariableCount = DtModelManager.createScalarVariableByTag("inOutVariableCount$", "com.elranex.datatype.Integer", 2, 4, null, null);
			inOutVariableCount.getValueObj().setValue(inOutVarIndex);
			fileParamsAndProps.add(inOutVariableCount);
			
			final DtScalarVariable outputVariableCount = DtModelManager.createScalarVariableByTag("outputVariableCount$", "com.elranex.datatype.Integer",
                    2,
                    4, null, null);
			
			outputVariableCount.getValueObj().setValue(outVarIndex);
			fileParamsAndProps.add(outputVariableCount);
			
			// Each import name is resolved against the project file's folder, so a value sub/a.txt
			// becomes <folder>/sub/a.txt, and is registered as one more file parameter named after
			// its last path part.
			for(CSTVariable importFile: imports) {
				File fileImport = new File(file.getParent()+File.separator+(String)importFile.getValue());
				createFileParameter(fileImport.getName(), fileImport.getAbsolutePath(), fileImport.getName());
			}
			
		} catch (IOException ioEx) {
			final String logMsg = ResMgr.getMessage(CLASS, 34, "Error while parsing cst file {0}", cstFile);					
			SysLog.log(3, null, logMsg);		
		}
		
		
		return dtVariables;	
	}
	
	
	/**
	 * Reads the whole JSON object and returns lists under the keys inputVariables, outputVariables
	 * and imports, each present only if that section exists; import entries are tagged MODE_INPUT.
	 * A missing file gives a FileNotFoundException and other read errors propagate as IOException.
	 */
	public static Map<String, List<CSTVariable>> extractCSTVariablesFromJSONFile(File jsonFile) throws IOException {
		final Map<String, List<CSTVariable>> variables = new HashMap<>();
	
		JsonObject cstObj;
		try (InputStream fis = new FileInputStream(jsonFile);
				JsonReader jsonReader = Json.createReader(fis)) {
			cstObj = jsonReader.readObject();
		}
		JsonArray inputVarsJsonArray = cstObj.getJsonArray("inputVariables");
		if (inputVarsJsonArray != null) {
			variables.put("inputVariables", convertJsonArray2CSTVarList(inputVarsJsonArray, CSTVariable.MODE_INPUT));
		}
		JsonArray outputVarsJsonArray = cstObj.getJsonArray("outputVariables");
		if (outputVarsJsonArray != null) {
			variables.put("outputVariables", convertJsonArray2CSTVarList(outputVarsJsonArray, CSTVariable.MODE_OUTPUT));
		}
		JsonArray importsJsonArray = cstObj.getJsonArray("imports");
		
		if (importsJsonArray != null) {
				List<CSTVariable> importsList= convertJsonImports2CSTVarList(importsJsonArray, CSTVariable.MODE_INPUT);
				variables.put("imports", importsList);
			}

		return variables;
	}
	
	/**
	 * Every import element has to be a JSON string, otherwise the cast throws ClassCastException.
	 * Each one becomes a CSTVariable whose name and value are both the file name and whose type is
	 * the TYPE_IMPORT string.
	 */
	private static List<CSTVariable> convertJsonImports2CSTVarList(final JsonArray importsJsonArray, final int mode) {
		final List<CSTVariable> variables = new ArrayList<>();
		
		for (int i = 0; i < importsJsonArray.size(); i++) {
			
			String fileName = ((JsonString) importsJsonArray.get(i)).getString();
			CSTVariable var = new CSTVariable(fileName);
			var.setMode(mode);
			var.setDataType("imports");
			var.setValue(fileName);
			variables.add(var);
			
		}	
		
		return variables;
	}

	
	/**
	 * Writes a pretty-printed object with the model path and name, the input and output arrays,
	 * the output file path and the startVisible flag. It returns true whenever it finishes and
	 * reports failures only as IOException. The map needs both the inputVariables and the
	 * outputVariables list, because convertCSTVarList2JsonArray iterates its list directly.
	 */
	public static boolean writeCSTConfigFile(final Map<String, List<CSTVariable>> variables,
			final String cstConfigFilename, final String cstFile, final String modelName, final String outputFileName, boolean startVisible) throws IOException {

		File file = new File(cstConfigFilename);
		// The finally block closes the stream even if building the JSON throws; on the normal path
		// jsonWriter.close() closes it first, and a second close of a FileOutputStream has no
		// effect.
		OutputStream os = new FileOutputStream(file);
		try {
		
		Map<String, Boolean> config = new HashMap<String, Boolean>();
		config.put(JsonGenerator.PRETTY_PRINTING, true);
		JsonWriterFactory writerFactory = Json.createWriterFactory(config);
		
		JsonWriter jsonWriter = writerFactory.createWriter(os);
		
		JsonObjectBuilder configBuilder = Json.createObjectBuilder();
		
		JsonObjectBuilder builder = Json.createObjectBuilder();			
		builder.add("path", cstFile);
		builder.add("name", modelName);	
		configBuilder.add("model", builder.build());
		configBuilder.add("inputVariables", convertCSTVarList2JsonArray(variables.get("inputVariables")));
		configBuilder.add("outputVariables", convertCSTVarList2JsonArray(variables.get("outputVariables")));
		
		JsonObjectBuilder outputBuilder = Json.createObjectBuilder();
		outputBuilder.add("path", outputFileName);
		configBuilder.add("outputFile", outputBuilder.build());
		
		JsonObjectBuilder executionBuilder = Json.createObjectBuilder();
		executionBuilder.add("startVisible", startVisible);
		
		configBuilder.add("execution", executionBuilder.build());
		
		jsonWriter.write(configBuilder.build());
		jsonWriter.close();
		} finally {
			os.close();
		}
		
		
		return true;
	}

	/**
	 * Each object element needs name and type. A value key gives a scalar parsed by type, a values
	 * key gives a 1-D array of the matching boxed type, and otherwise a default is stored.
	 * Elements that are not objects add nothing; nested arrays are also logged.
	 */
	private static List<CSTVariable> convertJsonArray2CSTVarList(final JsonArray inputVarsJsonArray, final int mode) {
		final List<CSTVariable> variables = new ArrayList<>();

		for (int i = 0; i < inputVarsJsonArray.size(); i++) {
			
			JsonValue jsonVal = inputVarsJsonArray.get(i);
			
			if(jsonVal.getValueType().equals(JsonValue.ValueType.OBJECT)) {
				// found simple parameter, simple numerical, string or boolean value
				JsonObject jsonObj = (JsonObject) jsonVal;
				CSTVariable var = new CSTVariable(jsonObj.getString("name"));
				var.setMode(mode);
				var.setDataType(jsonObj.getString("type"));
				if (jsonObj.get("value")!= null) {
					// scalar
					if(var.getDataType().equals(CSTVariable.TYPE_FLOAT)) {
						// A float or integer value has to be a JSON number and a string value a
						// JSON string, otherwise the getter throws ClassCastException.
						var.setValue(jsonObj.getJsonNumber("value").doubleValue());
					} else if(var.getDataType().equals(CSTVariable.TYPE_INTEGER)) {
						var.setValue(jsonObj.getJsonNumber("value").intValue());
					} else if(var.getDataType().equals(CSTVariable.TYPE_STRING)) {
						var.setValue(jsonObj.getJsonString("value").getString());
					}else if(var.getDataType().equals(CSTVariable.TYPE_BOOLEAN)) {
						
						// Scalar booleans are read as JSON strings and kept as the raw String;
						// createDtVariables parses them into Boolean later.
						var.setValue(jsonObj.getJsonString("value").getString());
					}
				}
				else if (jsonObj.get("values") != null) {
					//array
					var.setIs1DArrayValue(true);
					String cstDataType = var.getDataType();
					Object valArrays = null;		    			
	    			JsonArray jArray = jsonObj.getJsonArray("values");
	    			int size = jArray.size();    			
	    			
	    			// The literal cases equal the TYPE_ constants; a type that matches no case
	    			// stores a null value.
	    			switch (cstDataType) {
					case "float":
						valArrays = new Double[size];
						for(int a=0;a<size;a++) {
							((Double[])valArrays)[a] = jArray.getJsonNumber(a).doubleValue();
						}
						
						break;
					case "string":
						valArrays = new String[size];
						for(int a=0;a<size;a++) {
							((String[])valArrays)[a] = jArray.getJsonString(a).getString();
						}						
						break;
					case "integer":
						valArrays = new Integer[size];
						for(int a=0;a<size;a++) {
							((Integer[])valArrays)[a] = jArray.getJsonNumber(a).intValue();
						}						
						break;
					case "boolean":
						valArrays = new Boolean[size];
				
						// Array booleans are also JSON strings. Boolean.valueOf gives true only
						// for "true" in any case, so "TRUE" gives true and "yes" gives false.
						for(int a=0;a<size;a++) {
							((Boolean[])valArrays)[a] = Boolean.valueOf(jArray.getJsonString(a).getString());
						}
						break;
	    			}
	    			var.setValue(valArrays);
				}

				else if (jsonObj.get("value") == null || (jsonObj.getJsonNumber("len").intValue()==1)) {
					//could be array of NaN elements or single or error
					if(var.getDataType().equals(CSTVariable.TYPE_FLOAT)) {
						// Reached whenever neither value nor values is present, because the
						// value==null test is then true. The default matches the type (0.0, 0,
						// empty string, or the string TRUE), and an unknown type leaves the value
						// null.
						var.setValue(new Double("0"));
					} else if(var.getDataType().equals(CSTVariable.TYPE_INTEGER)) {
						var.setValue(new Integer("0"));
					} else if(var.getDataType().equals(CSTVariable.TYPE_STRING)) {
						var.setValue("");  // initialization of empty strings
					}else if(var.getDataType().equals(CSTVariable.TYPE_BOOLEAN)) {	
						var.setValue("TRUE");
					}
				}
				
				variables.add(var);
			} else if (jsonVal.getValueType().equals(JsonValue.ValueType.ARRAY)){
				// this should not occur, it would indicate nested arrays, which are not expected in the file.
				SysLog.log(0, null, "Nested array found in JSON file.");
				
			}
			
		}	
		return variables;
	}
	
	/**
	 * Writes each variable back as name and type plus either a scalar value or len and values.
	 * Scalars are re-parsed from their text, so an integer 3 stored on a float variable becomes
	 * 3.0. A scalar boolean becomes a JSON true or false rather than a string, and a scalar of
	 * unknown type gets no value key.
	 */
	private static JsonArray convertCSTVarList2JsonArray(final List<CSTVariable> cstVars) {
		
		JsonArrayBuilder builder = Json.createArrayBuilder();
		
		for(CSTVariable var: cstVars) {
			
			JsonObjectBuilder varObjBuilder = Json.createObjectBuilder();
			varObjBuilder.add("name", var.getName());
			varObjBuilder.add("type", var.getDataType());
			if(!var.isIs1DArrayValue()) {
				switch(var.getDataType()) {
				
				case CSTVariable.TYPE_FLOAT:
					varObjBuilder.add("value", Double.parseDouble(var.getValue()+""));
					break;
				case CSTVariable.TYPE_INTEGER:
					varObjBuilder.add("value", Integer.parseInt(var.getValue()+""));
					break;
				case CSTVariable.TYPE_STRING:
					varObjBuilder.add("value", var.getValue()+"");
					break;
				case CSTVariable.TYPE_BOOLEAN:
					varObjBuilder.add("value", Boolean.parseBoolean(var.getValue()+""));
					break;
				}
				builder.add(varObjBuilder.build());
			}else {
				JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
				// getDimensionsOfArray returns one number as text, so sizes has a single entry; a
				// length of 3 writes elements 0 to 2.
				String[] sizes = var.getDimensionsOfArray().split(",");
				int length = Integer.parseInt(sizes[0]);
				switch(var.getDataType()) {

				case CSTVariable.TYPE_FLOAT:
					Double[] doublelists = (Double[]) var.getValue();

					for(int i=0;i<length;i++) {
						arrayBuilder.add(doublelists[i].doubleValue());
					}

					break;

				case CSTVariable.TYPE_INTEGER:
					Integer[] intlists = (Integer[]) var.getValue();
					for(int i=0;i<length;i++) {
						arrayBuilder.add(intlists[i].intValue());
					}

					break;
				case CSTVariable.TYPE_STRING:
					String[] stringlists = (String[]) var.getValue();
					for(int i=0;i<length;i++) {
						arrayBuilder.add(stringlists[i]);
					}

					break;

				case CSTVariable.TYPE_BOOLEAN:
					Boolean[] boollists = (Boolean[]) var.getValue();
					for(int i=0;i<length;i++) {
						arrayBuilder.add(boollists[i].booleanValue());
					}

				}


				varObjBuilder.add("len", length);
				varObjBuilder.add("values", arrayBuilder.build());
				builder.add(varObjBuilder.build());
			}
			
		}
		
		
		return builder.build();

	}
	
	/**
	 * Dots in names become double underscores, so a.b becomes a__b, while the original name is
	 * kept as app data. Scalars get their typed value and 1-D arrays get one element per entry.
	 * Any exception, including a type with no case, is logged and that variable is left out,
	 * because dtVar stays null.
	 */
	private static List<DtVariable> createDtVariables(final List<CSTVariable> cstVars) {
		final List<DtVariable> dtVariables = new ArrayList<>();
		for(CSTVariable var:cstVars) {

			String name = var.getName();
			String dtName = name;
			name = name.replace(".", "__");
			int mode = var.getMode();
			DtVariable dtVar = null;
			try {

				if(!var.isIs1DArrayValue()) {

					String cstType = var.getDataType();

					switch(cstType) {

					case CSTVariable.TYPE_FLOAT:
						dtVar= DtModelManager.createScalarVariableByTag(name, "com.elranex.datatype.Real", 1, mode, null, null);
						((DtScalarVariable)dtVar).getValueObj().setValue((Double)var.getValue());
						break;
					case CSTVariable.TYPE_STRING:
						dtVar= DtModelManager.createScalarVariableByTag(name, "com.elranex.datatype.String", 1, mode, null, null);
						((DtScalarVariable)dtVar).getValueObj().setValue((String)var.getValue());
						break;
					case CSTVariable.TYPE_INTEGER:
						dtVar= DtModelManager.createScalarVariableByTag(name, "com.elranex.datatype.Integer", 1, mode, null, null);
						((DtScalarVariable)dtVar).getValueObj().setValue((Integer)var.getValue());
						break;
					case CSTVariable.TYPE_BOOLEAN:
						// Scalar booleans arrive as strings, so Boolean.valueOf turns "TRUE" into
						// true and any text other than "true", ignoring case, into false.
						dtVar= DtModelManager.createScalarVariableByTag(name, "com.elranex.datatype.Bool", 1, mode, null, null);

						((DtScalarVariable)dtVar).getValueObj().setValue(Boolean.valueOf((String) var.getValue()));
						break;
					}


				}else {

					String[] sizes = var.getDimensionsOfArray().split(",");
					// getDimensionsOfArray yields a single number, so only the one-dimensional
					// path runs.
					if(sizes.length==1) {
						int length = Integer.parseInt(sizes[0]);
						switch (var.getDataType()) {
						case CSTVariable.TYPE_FLOAT:
							dtVar= DtModelManager.createArrayVariableByTag(name, "com.elranex.datatype.Real", 1, mode, new int[] {length});
							Double[] doublelists = (Double[]) var.getValue();

							for (int i = 0; i < length; i++) {

								((DtArrayVariable) dtVar).getElement(i).getValueObj().setValue(doublelists[i].doubleValue());
							}

							break;

						case CSTVariable.TYPE_INTEGER:
							dtVar= DtModelManager.createArrayVariableByTag(name, "com.elranex.datatype.Integer", 1, mode, new int[] {length});
							Integer[] intlists = (Integer[]) var.getValue();
							for (int i = 0; i < length; i++) {

								((DtArrayVariable) dtVar).getElement(i).getValueObj().setValue(intlists[i]);
							}

							break;
						case CSTVariable.TYPE_STRING:
							dtVar= DtModelManager.createArrayVariableByTag(name, "com.elranex.datatype.String", 1, mode, new int[] {length});
							String[] stringlists = (String[]) var.getValue();
							for (int i = 0; i < length; i++) {

								((DtArrayVariable) dtVar).getElement(i).getValueObj().setValue(stringlists[i]);
							}

							break;
						case CSTVariable.TYPE_BOOLEAN:
							dtVar= DtModelManager.createArrayVariableByTag(name, "com.elranex.datatype.Bool", 1, mode, new int[] {length});
							Boolean[] boollists = (Boolean[]) var.getValue();
							for (int i = 0; i < length; i++) {

								((DtArrayVariable) dtVar).getElement(i).getValueObj().setValue(boollists[i]);
							}
							break;
						// Import arrays map to a String array variable element by element.
						case CSTVariable.TYPE_IMPORT:
							dtVar= DtModelManager.createArrayVariableByTag(name, "com.elranex.datatype.String", 1, mode, new int[] {length});
							String[] importlists = (String[]) var.getValue();
							for (int i = 0; i < length; i++) {

								((DtArrayVariable) dtVar).getElement(i).getValueObj().setValue(importlists[i]);
							}
							break;
						}
					}
				}
				// Stores the name as it was before the dot replacement under
				// Third_Party_Param_Name.
				dtVar.setAppData("CSTApplication", "Third_Party_Param_Name", dtName);
			} catch (Exception e) {
				SysLog.log(0, e.getMessage() + "Could not create Isight parameter for CST parameter: " + dtName);
				e.printStackTrace();
			}
			if (dtVar != null) {
				dtVariables.add(dtVar);
			}
		}

		return dtVariables;
	}
	

	/**
	 * For a/Proj.cst it checks that a/Proj/Model/PC_integration.json is a regular file. The name
	 * is cut at the first ".cst"; a name without it makes indexOf return -1 and substring throw
	 * StringIndexOutOfBoundsException.
	 */
	public boolean validateCST(File file) {
		String jsonFilePath=file.getParent() +File.separator+ file.getName().substring(0,file.getName().indexOf(".cst")) +
				File.separator+ "Model" + File.separator + "PC_integration.json";
		File jsonFile = new File(jsonFilePath);
		if(jsonFile.isFile()) {
		    return true;	
		}
		
		return false;
	}
	
	public void setInModelOption(boolean bol) {
		this.isInModelOption=bol;
	}
	
	
	/**
	 * Uses the same folder layout as validateCST, but strips from the last dot and only when
	 * ".cst" appears after the first character. So Proj.v2.cst gives folder Proj.v2, and a name
	 * without .cst is used whole.
	 */
	private String getIntegrationFilePath(File cstFile) {
		String component_Name=cstFile.getName();
		if(component_Name.indexOf(".cst")>0) {
			component_Name=component_Name.substring(0,component_Name.lastIndexOf("."));
		}
		return cstFile.getParent() +File.separator+ component_Name +
				File.separator+ "Model" + File.separator + "PC_integration.json";
	}
	
	/**
	 * The run configuration sits directly beside the project file.
	 */
	private String getConfigFilePath(File cstFile) {
		return cstFile.getParent() + File.separator + "PC_config.json";
	}

	
	/**
	 * Reads the integration file of a fixed sample project, writes a config file beside it with
	 * startVisible false, and prints the command line that would run it.
	 */
	public static void main(String[] args) throws IOException {
		String filepath = "E:\\2020\\CST\\Example_Models\\FromSampleSet\\PC_Testcases\\Case Sample 2";
		String modelName = "Eigenmode_pc_test";
		File f = new File(filepath + File.separator+modelName+".cst");
		String outputFilePath = filepath + File.separator +"testMain_output.json";

		
		CSTModelParser pModelReader = new CSTModelParser(null);
		File jsonFile = new File(pModelReader.getIntegrationFilePath(f));
		Map<String, List<CSTVariable>> variables = extractCSTVariablesFromJSONFile(jsonFile);
		String configuration = pModelReader.getConfigFilePath(f);
		writeCSTConfigFile(variables, configuration, f.getAbsolutePath(),modelName, outputFilePath,false);
		
		// Both paths are wrapped in quotes so spaces survive; an unset CST_EXEPATH prints as
		// "null" inside the quotes.
		String commandToRun2 = "\"" + System.getenv("CST_EXEPATH") + "\" -pbconfig \"" + configuration + "\"";
		
		System.out.println("\n\nRun following::::::::::::\n\n"+commandToRun2);
	}
	
	/**
	 * Null until parseFile has run once.
	 */
	@Override
	protected List<DtVariable> getFileParamsAndProperties() {
		return this.fileParamsAndProps;
	}
	
	/**
	 * Creates a File-typed scalar parameter with the given local file name and a generic binary
	 * MIME type. The handler is the inline or the file variant according to isInModelOption, and
	 * the resource name is set on the handler obtained after setHandlerType. It appends to
	 * fileParamsAndProps, so it must run after parseFile has created that list.
	 */
	private void createFileParameter(final String parameterName, final String resourceName, final String localFileName) throws VariableException, DtModelException {
		final DtScalarVariable parameter = DtModelManager.createScalarVariableByTag(
				VariableUtil.getValidVariableName(parameterName),
				"com.elranex.datatype.File",
				1,
				1, null, null);
			
			final FileValueType value = (FileValueType) parameter.getValueObj();
			
			value.setLocalFileName(localFileName);
			value.setToOption(6);
			value.setDataType("application/octet-stream");

			MetaModel handlerModel = null;
			if(isInModelOption) {
				handlerModel = MetaModelManager.instance().lookupMetaModel("com.elranex.plugin.DataHandlerInline");
			} else {
				handlerModel = MetaModelManager.instance().lookupMetaModel(
				"com.elranex.plugin.DataHandlerFile");
			}
			value.setHandlerType(handlerModel);
			value.getHandler().setResourceName(resourceName);
			
			fileParamsAndProps.add(parameter);
	}

}
