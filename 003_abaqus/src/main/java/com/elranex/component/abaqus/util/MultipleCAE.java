package com.elranex.component.abaqus.util;

import com.elranex.common.gui.EComboBox;
import com.elranex.common.id.UUIDGenerator;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;

/**
 * This class is helper class for multiple cae feature
 */
public final class MultipleCAE {
    /** constructor */
    private MultipleCAE() {
    }

    /** class of type MultipleCAE */
    private static final transient Class<MultipleCAE> CLASS = MultipleCAE.class;

    /** input parameter */
    private static final String INPUT = "input=";

    /** job parameter */
    private static final String JOB = "job=";

    /** space. */
    private static final String SINGLE_SPACE = " ";

    /**
     * returns modified isight parameter list based on the file type and odb
     * file name extension
     * @param context
     *            the context
     * @param fileType
     *            the varable type
     * @param odbName
     *            the odb file name extension
     * @return parameter list
     * @throws VariableException
     *             variable exception
     */
    public static List<Variable> getIsightParameterOfType(Context context,
        String fileType, String odbName) throws VariableException {

        List<Variable> isightParamList = new ArrayList<Variable>();
        List<?> contextList = context.getList();
        for (int i = 0; i < contextList.size(); i++) {
            Variable isightVar = (Variable) contextList.get(i);
            if (isightVar.getType().equals(fileType)) {
                String isightVariableName = isightVar.getName();
                // A null odbName matches nothing; the type must equal fileType exactly.
                if (odbName != null
                    && isightVariableName.endsWith(odbName)) {
                    isightParamList.add(isightVar);
                }
            }
        }
        return isightParamList;
    }

    /**
     * Builds one command line per "_inp" parameter, with the input and job
     * arguments pointing at that model.
     *
     * @param isightParamList
     *            the input file parameters
     * @param initialCmdLineArr
     *            the command line to copy
     * @return the command lines
     */
    public static ArrayList<String[]> getUpdatedCmdArray(
        List<Variable> isightParamList, String[] initialCmdLineArr) {

        ArrayList<String[]> finalCmdLineArr = new ArrayList<String[]>();
        // A null argument gives an empty list.
        if (isightParamList != null && initialCmdLineArr != null) {
            for (int i = 0; i < isightParamList.size(); i++) {
                // Each command line is a new array, so initialCmdLineArr stays unchanged and
                // serves every model.
                String[] newCmdLineArr = new String[initialCmdLineArr.length];
                Variable tempIsightVar = isightParamList.get(i);

                String tempIsightVariableName = tempIsightVar.getName();
                // Parameters without "_inp" in the name get no command line, so the result can be
                // shorter than the parameter list.
                if (tempIsightVariableName.lastIndexOf("_inp") != -1) {
                    // The model name is the text before the first "_inp", e.g. "beam_inp" gives
                    // "input=beam.inp" and "job=beam".
                    String temp =
                        tempIsightVariableName.substring(0,
                            tempIsightVariableName.indexOf("_inp"));
                    for (int j = 0; j < initialCmdLineArr.length; j++) {
                        String tempCmdLineVal = initialCmdLineArr[j];
                        if (tempCmdLineVal.startsWith(INPUT)) {
                            tempCmdLineVal =
                                INPUT + temp
                                    + ".inp";
                            newCmdLineArr[j] = tempCmdLineVal;
                        }
                        else {
                            if (tempCmdLineVal.startsWith("job=")) {
                                tempCmdLineVal =
                                           JOB + temp;
                                newCmdLineArr[j] = tempCmdLineVal;
                            }
                            else {
                                if (tempCmdLineVal.equals(
                                    "abaqus.bat")) {
                                    newCmdLineArr[j] =
                                        "abaqus.bat";
                                }
                                else {
                                    newCmdLineArr[j] = tempCmdLineVal;
                                }
                            }
                        }
                    }
                    finalCmdLineArr.add(newCmdLineArr);
                }

            }
        }
        return finalCmdLineArr;

    }

    /**
     * Returns the odb file names of the odb file names property, except the
     * given one.
     *
     * @param envr
     *            the runtime environment
     * @param tempParam
     *            the odb file name to leave out
     * @return the odb file names
     * @throws VariableException
     *             variable exception
     */
    public static List<String> getOdbFileToCreateAdditionalParamFile(
        RuntimeEnv envr, String tempParam) throws VariableException {
        List<String> odbFileList = new ArrayList<String>();
        // Without the property the list is empty.
        if (envr.hasPropertyByTag("OdbFileNamesProperty")) {
            String temp =
                ((ScalarVariable) envr.getPropertyByTag(
                    "OdbFileNamesProperty")).getValueObj().
                getAsString();
            // The property holds names joined by "::", with '_' in place of '.', e.g.
            // "beam_odb::plate_odb".
            String[] odbFileNames = temp
                .split("::");
            for (int i = 0; i < odbFileNames.length; i++) {
                // tempParam is compared in the same form, so "beam.odb" leaves out "beam_odb" and
                // "plate_odb" comes back as "plate.odb".
                if (!odbFileNames[i].equals(tempParam.replace(".", "_"))) {
                    odbFileList.add(odbFileNames[i].replace("_odb",
                        ".odb"));
                }
            }
        }
        return odbFileList;
    }

    /**
     * Merges the output files into one file, prefixing each line with the
     * odb name of its file.
     *
     * @param outputFileList
     *            the output files
     * @param userParamoutFile
     *            the name of the merged file
     * @return the merged file
     * @throws IOException
     *             io exception
     */
    public static File createFinalParamOutputFile(List<File> outputFileList,
        String userParamoutFile) throws IOException {

        // The merged file goes in the directory of the first file, so the list must not be empty.
        File finalOutPutParamFile =
            new File(outputFileList.get(0).getParent()
                + File.separator + userParamoutFile);
        // PrintWriter creates or empties the file, so earlier merged content is replaced.
        PrintWriter txtFile = new PrintWriter(finalOutPutParamFile);

        try {
        if (!finalOutPutParamFile.exists()) {
            finalOutPutParamFile.createNewFile();
        }
        for (int i = 0; i < outputFileList.size(); i++) {
            File odbFileName = outputFileList.get(i);
            // Each file name must contain ".odb"; the prefix is the text before it, e.g. lines of
            // "beam.odb.txt" are written as "beam_" followed by the line.
            String tempOdbName =
                odbFileName.getName().substring(
                    0,
                    odbFileName.getName().indexOf(
                        ".odb"));

            BufferedReader brd =
                new BufferedReader(new FileReader(odbFileName));
            try {
            String line = "";
            while ((line = brd.readLine()) != null) {
                // Every line ends with AbaqusConstants.NEW_LINE_CHARACTER whatever the source file
                // used.
                txtFile.write(tempOdbName + "_" + line
                    + AbaqusConstants.NEW_LINE_CHARACTER);
                txtFile.flush();
            }
            } finally {
                brd.close();
            }

        }
        } finally {
            txtFile.close();
        }
        return finalOutPutParamFile;
    }

    /**
     * Sets the output parameter values on the matching Isight variables.
     *
     * @param alOutputParams
     *            the output parameters
     * @param directoryList
     *            the parameters by name
     * @param envr
     *            the runtime environment
     * @throws VariableException
     *             variable exception
     */
    public static void populateOutPutDataInIsight(
        List<AbaqusParameter> alOutputParams,
        Map<String, AbaqusParameter> directoryList, RuntimeEnv envr)
        throws VariableException {

        for (AbaqusParameter tempOutParam : alOutputParams) {
            AbaqusParameter param = directoryList.get(tempOutParam.getName());
            String variableName = null;

            if (param != null) {
                variableName = param.getDisplayName();
            }

            // Outputs with no entry in directoryList, or whose display name is not a context
            // variable, are skipped.
            if (param != null && envr.getContext().has(variableName)) {
                Variable tempVar = envr.getContext().get(variableName);
                if (tempVar instanceof ScalarVariable) {
                    ((ScalarVariable) tempVar).getValueObj()
                        .setValue(tempOutParam.getValue());
                }
                else if (tempVar instanceof ArrayVariable) {
                    ArrayVariable var = (ArrayVariable) tempVar;
                    // Dimensions are set before the values so every index written below exists.
                    var.setDimSize(tempOutParam.getArrayDimensions());
                    // Add the objects to the value of var in appropriate
                    // index
                    setArrayValues(var, tempOutParam.getValueAsArray(),
                        new int[0]);
                }
            }

        }
    }

    /**
     * store the output values in outputvariable updates array variable.
     *
     * @param var
     *            the array variable
     * @param value
     *            the array of one value, or sub arrays
     * @param inds
     *            the array address
     * @throws VariableException
     *             the variable exception
     */
    private static void setArrayValues(final ArrayVariable var,
        final Object[] value, final int[] inds) throws VariableException {
        // Create the list of indicies
        final int[] ds = new int[inds.length + 1];
        for (int i = 0; i < inds.length; i++) {
            ds[i] = inds[i];
        }
        // Each element fills the next index and a nested Object[] adds a level, e.g. {{1,2},{3}}
        // sets [0,0]=1, [0,1]=2 and [1,0]=3.
        for (int i = 0; i < value.length; i++) {
            // Go down the list until at last level
            ds[inds.length] = i;
            // The recursive call copies ds into its own array, so moving the last index here
            // afterwards does not disturb deeper levels.
            if (value[i] instanceof Object[]) {
                // If more levels, call again
                setArrayValues(var, (Object[]) value[i], ds);
            } else {
                // Null leaves are skipped and keep the variable's current value at that index.
                if (value[i] != null) {
                    var.getValueObj(ds).setValue(value[i]);
                }
            }
        }
    }

    /**
     * Returns the absolute paths of the odb files in the analysis directory.
     *
     * @param analysisDir
     *            the analysis directory
     * @return the odb file paths
     */
    public static List<String> getOutputFilesList(String analysisDir) {
        List<String> alOdbFilesAbsPath = new ArrayList<String>();
        // get the odb files inside the analysis dir
        File fileName = new File(analysisDir);
        if (fileName.isDirectory()) {
            int lenFileArray = fileName.list().length;
            File fileArray[] = fileName.listFiles();
            for (int j = 0; j < lenFileArray; j++) {
                // The ".odb" suffix is case sensitive, while "upgradedOdb.odb" is left out in any
                // case.
                if (fileArray[j].getName().endsWith(
                    ".odb")
                    && !fileArray[j].getName().equalsIgnoreCase(
                        "upgradedOdb.odb")) {
                    alOdbFilesAbsPath.add(fileArray[j].getAbsolutePath());
                }
            }
        }
        return alOdbFilesAbsPath;
    }

    /**
     * This method is used to substring the variable name after the keyword var
     *
     * @param varName
     *            the placeholder text
     * @return the variable name
     */
    public static String getVarName(String varName) {
        String updatedVar = varName;

        // Takes the text after the first "var", removes every '}' and trims, e.g. "{var beam}"
        // gives "beam"; text without "var" is returned unchanged.
        if (varName.contains("var")) {
            updatedVar =
                varName.substring(varName.indexOf(
                    "var")
                    + 3)
                    .replaceAll("\\}", "").trim();
        }

        return updatedVar;
    }

    /**
     * Replaces the variable placeholders in the script lines with the values
     * of the referenced variables.
     *
     * @param commandLine
     *            the script lines
     * @param envr
     *            the runtime environment
     * @return the updated script lines
     * @throws VariableException
     *             variable exception
     */
    public static String[] getUpdatedScript(String[] commandLine,
        RuntimeEnv envr) throws VariableException {
        List alVariables = envr.getContext().getList();

        // Maps each trimmed variable name to the string value of the variable it references;
        // variables without a reference or reference value are left out, so their placeholders are
        // blanked.
        HashMap<String, String> variableMap = new HashMap<String, String>();
        for (int i = 0; i < alVariables.size(); i++) {
            Variable tempVariable = (Variable) alVariables.get(i);
            String tempVarName = tempVariable.getName();
            if (tempVariable.getReference() != null
                && tempVariable.getReference().getValueObj() != null) {
                String tempVariableScript = "";
                tempVariableScript =
                    tempVariable.getReference().getValueObj()
                        .getAsString();
                variableMap.put(tempVarName.trim(), tempVariableScript);
            }
        }

        for (int k = 0; k < commandLine.length; k++) {
            String lineToBeExecuted = commandLine[k];

            // Lines starting with "REM" or "#" are script comments and keep their placeholders.
            if (!lineToBeExecuted.startsWith("REM")
                && !lineToBeExecuted.startsWith("#")) {
                // sanity check to filter not required lines
                if (lineToBeExecuted
                    .contains("var")
                    && lineToBeExecuted.contains("{")
                    && lineToBeExecuted.contains("}")) {
                    // Only the first "{" and the first "}" of the line are used, so "a {var x} b
                    // {var y}" replaces "{var x}" in this pass and "{var y}" in a later one.
                    int startIndex =
                        lineToBeExecuted.indexOf("{");
                    int endIndex =
                        lineToBeExecuted.indexOf("}");
                    String tempString =
                        lineToBeExecuted.substring(startIndex,
                            endIndex + 1);
                    String stringToSearchForReplacement =
                        getVarName(tempString).trim();
                    if (variableMap
                        .containsKey(stringToSearchForReplacement)
                        && lineToBeExecuted.contains(tempString)) {
                        // String.replace swaps every copy of this placeholder on the line, e.g.
                        // "job={var name}" becomes "job=beam" when name references "beam".
                        lineToBeExecuted =
                            lineToBeExecuted.replace(tempString,
                                variableMap.get(
                                    stringToSearchForReplacement)
                                    .toString());
                        commandLine[k] = lineToBeExecuted;
                    }
                    else {
                        // A placeholder whose name has no referenced value is removed rather than
                        // kept, so the rescan does not find it again.
                        lineToBeExecuted =
                            lineToBeExecuted.replace(tempString, "");
                        commandLine[k] = lineToBeExecuted;
                    }
                    // After each replacement the whole array is scanned again from the first line,
                    // because a pass handles only one brace pair per line; the recursion ends once
                    // no line outside "REM" and "#" lines holds "var" together with both braces.
                    getUpdatedScript(commandLine, envr);
                }
            }
        }

        // The array is changed in place; the returned array is the one passed in.
        return commandLine;
    }

    /**
     * Joins the lines, ending each with a new line character.
     *
     * @param inpFileArray
     *            the lines
     * @return the joined text
     */
    public static String getStringFromArray(String[] inpFileArray) {
        StringBuffer finalStringBuffer = new StringBuffer();

        for (int i = 0; i < inpFileArray.length; i++) {
            // Lines already ending with the new line character are not given a second one.
            if (inpFileArray[i]
                .endsWith(AbaqusConstants.NEW_LINE_CHARACTER)) {
                finalStringBuffer.append(inpFileArray[i]);
            }
            else {
                finalStringBuffer.append(inpFileArray[i]);
                finalStringBuffer
                    .append(AbaqusConstants.NEW_LINE_CHARACTER);
            }
        }
        return finalStringBuffer.toString();
    }

    /**
     * Rewrites the script for the given input file with a unique job name and
     * returns that job name.
     *
     * @param tempBatScript
     *            the script file
     * @param inputfileName
     *            the input file name
     * @return the job name, or null if none was set
     * @throws IOException
     *             io exception
     */
    public static String getTempScript(File tempBatScript,
        String inputfileName) throws IOException {
        StringBuffer tempStringBuffer = new StringBuffer();
        String tempRandomName = null;
        if (tempBatScript.exists()) {
            BufferedReader brd =
                new BufferedReader(new FileReader(tempBatScript));
            try {
            String line = "";
            while ((line = brd.readLine()) != null) {
                // Splitting on single spaces keeps an empty entry for each doubled space, so
                // rejoining below writes the same spacing back, plus one trailing space.
                String[] tempCommandArray = line.split(SINGLE_SPACE);
                if (line.contains(JOB)) {
                    for (int i = 0; i < tempCommandArray.length; i++) {
                        String tempCmdCmp = tempCommandArray[i];
                        if (tempCmdCmp.startsWith(INPUT)) {
                            tempCmdCmp =
                                INPUT
                                    + inputfileName.substring(0,
                                        inputfileName.indexOf('.'))
                                    + ".inp";

                            tempCommandArray[i] = tempCmdCmp;
                        }
                        else {
                            if (tempCmdCmp.startsWith(JOB)) {
                                // The job name is the input file name up to its first '.' followed
                                // by a UUID, e.g. "beam.inp" gives "beam" plus the UUID, so
                                // repeated runs get distinct job names.
                                tempRandomName =
                                    inputfileName.substring(0,
                                        inputfileName.indexOf('.'))
                                        + UUIDGenerator.getUUIDAsString();
                                tempCmdCmp = JOB + tempRandomName;
                                tempCommandArray[i] = tempCmdCmp;
                            }
                        }
                    }
                    // Arguments are rejoined with a space after each, and no line break is
                    // appended here.
                    for (int p = 0; p < tempCommandArray.length; p++) {
                        tempStringBuffer.append(tempCommandArray[p]);
                        tempStringBuffer.append(SINGLE_SPACE);
                    }
                }
                else {
                    // Only "-odb" lines after a job line get the new name, since tempRandomName is
                    // set only while a job line is rewritten; the word after "-odb" becomes that
                    // name plus ".odb".
                    if (line.contains("-odb")) {
                        String[] tempCommandArrayForProgram =
                            line.split(SINGLE_SPACE);

                        for (int i = 0; i < tempCommandArrayForProgram.length; i++) {
                            if (tempCommandArrayForProgram[i]
                                .equals("-odb")
                                && tempRandomName != null) {
                                tempCommandArrayForProgram[i + 1] =
                                    tempRandomName
                                        + ".odb";
                            }
                        }
                        // The "-odb" line starts with a line break, which ends the job line
                        // written before it.
                        tempStringBuffer
                            .append(AbaqusConstants.NEW_LINE_CHARACTER);
                        for (int p = 0; p < tempCommandArrayForProgram.length; p++) {
                            tempStringBuffer
                                .append(tempCommandArrayForProgram[p]);
                            tempStringBuffer.append(SINGLE_SPACE);
                        }

                    }
                    else {
                        tempStringBuffer.append(line);
                        tempStringBuffer
                            .append(AbaqusConstants.NEW_LINE_CHARACTER);
                    }

                }
            }

            } finally {
                brd.close();
            }

            // The script is overwritten only after the whole file has been read and the reader
            // closed.
            BufferedWriter brW =
                new BufferedWriter(new FileWriter(tempBatScript
                    .getAbsolutePath()));
            String stringToWrite = tempStringBuffer.toString();

            brW.write(stringToWrite);
            brW.close();
        }
        // null when the script does not exist or no line contains "job=".
        return tempRandomName;
    }

    /**
     * Replaces every odb argument of the command with the given odb name.
     *
     * @param commandArray
     *            the command
     * @param replacementStr
     *            the odb name
     * @param prefix
     *            the prefix of the odb name
     * @return the command
     */
    public static String[] getOutFileArr(String[] commandArray,
        String replacementStr, String prefix) {
        if (commandArray != null && commandArray.length > 0) {
            for (int i = 0; i < commandArray.length; i++) {
                // Every argument ending in ".odb" gets the same name, e.g. prefix "out_" and
                // replacementStr "beam" give "out_beam.odb"; the array is changed in place.
                if (commandArray[i]
                    .endsWith(".odb")) {
                    commandArray[i] =
                        prefix + replacementStr
                            + ".odb";
                }
            }
        }
        return commandArray;
    }

    /**
     * Returns the value of the first job argument of the command.
     *
     * @param commandArray
     *            the command
     * @return the job name, or an empty string
     */
    public static String getJobNameFromCommandLineArray(String[] commandArray) {
        String jobName = "";
        for (int k = 0; k < commandArray.length; k++) {
            // The first argument containing "job=" wins and the name is the text after its first
            // '=', e.g. "job=beam" gives "beam"; the result is empty when none matches.
            if (commandArray[k].contains(JOB)) {
                jobName =
                    commandArray[k].trim().substring(
                        commandArray[k].trim().indexOf("=") + 1);
                break;
            }
        }
        return jobName;
    }

    /**
     * Returns the input file variables that have an odb file variable of the
     * same model.
     *
     * @param alInpFile
     *            the input file variables
     * @param alOdbFile
     *            the odb file variables
     * @return the matching input file variables
     */
    public static List<Variable> getSelectedJob(List<Variable> alInpFile,
        List<Variable> alOdbFile) {
        List<Variable> finalList = new ArrayList<Variable>();
        for (int p = 0; p < alInpFile.size(); p++) {
            Variable tempInpVariable = alInpFile.get(p);
            // Every name must contain its suffix; the model is the text before the first "_inp" or
            // "_odb", so "beam_inp" is kept when "beam_odb" exists.
            String inpJobModelName =
                tempInpVariable.getName().substring(
                    0,
                    tempInpVariable.getName().indexOf(
                        "_inp"));
            boolean foundAbaqusModel = false;
            for (int k = 0; k < alOdbFile.size(); k++) {
                Variable tempOdbVariable = alOdbFile.get(k);
                String odbJobModelName =
                    tempOdbVariable.getName().substring(
                        0,
                        tempOdbVariable.getName().indexOf(
                            "_odb"));

                if (inpJobModelName.equals(odbJobModelName)) {
                    foundAbaqusModel = true;
                    break;
                }
            }

            // Kept variables stay in the order of alInpFile.
            if (foundAbaqusModel) {
                finalList.add(tempInpVariable);
            }

        }
        return finalList;
    }

    /**
     * Makes the input file name of the command match its odb file name.
     *
     * @param cmd
     *            the command
     * @return the checked command
     */
    public static String validateCmd(String cmd) {

        String inputStr = "INPUT=";
        // Upper case because getIndex compares it against each line upper-cased.
        String odbStr = "exec.exe -odb".toUpperCase();
        // separate the command into lines
        String[] cmdArr = cmd.split(System.getProperty("line.separator"));
        // get the line number having input=, exec.exe -odb
        int inputIndex = getIndex(cmdArr, inputStr);
        int odbIndex = getIndex(cmdArr, odbStr);

        String input;
        String odb;
        if ((inputIndex != -1) && (odbIndex != -1)) {
            input = getInpFileName(cmdArr[inputIndex]);
            odb = getODBFileName(cmdArr[odbIndex]);
            // An odb name that only starts with the input name, such as "beam_2" for "beam",
            // counts as matching and leaves the input line alone.
            if (!odb.startsWith(input)) {
                // replaceAll reads the input name as a regular expression and replaces every match
                // on that line, e.g. "input=plate.inp" with odb name "beam" becomes
                // "input=beam.inp".
                cmdArr[inputIndex] = cmdArr[inputIndex].replaceAll(input, odb);
                return convertArrayToString(cmdArr);
            }
            else {
                // Even when unchanged, the lines are rejoined with the platform line separator.
                return convertArrayToString(cmdArr);
            }
        }
        else {
            // Commands lacking either line are returned as given.
            return cmd;
        }
    }

    /**
     * Returns the input file name, without extension, of the line.
     *
     * @param s
     *            the line
     * @return the input file name
     */
    private static String getInpFileName(String s) {

        String str1 = null;
        // 6 is the length of "input="; this search is case sensitive, unlike getIndex.
        String temp = s.substring(s.indexOf(INPUT) + 6);
        // Text up to the first '.', e.g. "input=plate.inp" gives "plate".
        str1 = (temp.substring(0, temp.indexOf("."))).trim();
        return str1;

    }

    /**
     * Returns the odb file name of the line, up to its "*ID*" marker.
     *
     * @param s
     *            the line
     * @return the odb file name
     */
    private static String getODBFileName(String s) {

        String str1 = null;
        // 4 is the length of "-odb".
        String temp =
            s.substring(s.indexOf("-odb") + 4);
        temp = temp.substring(0, temp.indexOf(".odb"));
        // The name must contain "*ID*" before ".odb"; e.g. "exec.exe -odb beam*ID*7.odb" gives
        // "beam".
        temp = temp.substring(0, temp.indexOf("*ID*"));
        str1 = temp.trim();
        return str1;

    }

    /**
     * Returns the index of the first line containing the search text, ignoring
     * case of the line.
     *
     * @param s
     *            the lines
     * @param search
     *            the upper case text to search
     * @return the index, or -1
     */
    private static int getIndex(String s[], String search) {

        int index = -1;
        for (int r = 0; r < s.length; r++) {
            // Only the line is upper-cased, so search must already be upper case.
            if (s[r].toUpperCase().contains(search)) {
                index = r;
                break;
            }
        }
        return index;

    }

    /**
     * Joins the lines with the line separator.
     *
     * @param s
     *            the lines
     * @return the joined text
     */
    private static String convertArrayToString(String[] s) {

        String finalString = "";
        int length = s.length;
        for (int i = 0; i < length; i++) {
            // No separator follows the last line.
            if (i != (length - 1)) {
                finalString =
                    finalString + s[i]
                        + System.getProperty("line.separator");
            }
            else {
                finalString = finalString + s[i];
            }
        }
        return finalString;

    }

    /**
     * Checks whether the context has an input file variable of a model with
     * output files, or a cae input file variable.
     *
     * @param envr
     *            the runtime environment
     * @return true if such a variable is found
     * @throws VariableException
     *             variable exception
     */
    public static boolean checkInOutFiles(RuntimeEnv envr)
        throws VariableException {
        boolean foundModelInputFiles = false;
        List alInputVariables = envr.getContext().getList();
        String typeMetaData = "";

        for (int i = 0; i < alInputVariables.size(); i++) {
            Variable tempValue = (Variable) alInputVariables.get(i);

            // If variable is of type file and name ends with _inp
            typeMetaData = tempValue.getType();
            if (typeMetaData.equals("com.elranex.datatype.File")) {
                String tempName = tempValue.getName();
                int tempVarType = tempValue.getMode();
                // check if the input file variable name ends with the
                // input file key
                if (tempVarType == 1
                    && tempName.endsWith("_inp")) {
                    // The model name lies between the first '_' and the last "_inp", or is the text
                    // before "_inp" when that holds the only '_', e.g.
                    // "in_beam_inp" gives "beam", which counts when "beam_odb" or "beam_dat" is a
                    // parameter.
                    final String fileVar =
                        tempName
                            .substring(tempName.indexOf("_") < tempName.lastIndexOf("_inp")
                                ? tempName.indexOf("_") + 1 : 0,
                                tempName
                                    .lastIndexOf(
                                        "_inp"));
                    if (envr.getContext().hasParameter(
                        fileVar + "_odb")
                        || envr.getContext().hasParameter(
                            fileVar + "_dat")) {
                        foundModelInputFiles = true;
                        break;
                    }
                }
                else if (tempVarType == 1
                    && tempName.endsWith("cae")) {
                    foundModelInputFiles = true;
                    break;
                }
            }

        }
        return foundModelInputFiles;
    }

    /**
     * Fills the combo box with the odb file names of the analysis directory.
     *
     * @param jcb
     *            the combo box
     * @param analysisDir
     *            the analysis directory
     */
    public static void fillComboboxItems(JComboBox jcb, String analysisDir) {
        // Cleared first so repeated calls do not duplicate entries.
        jcb.removeAllItems();

        File folder = new File(analysisDir);
        if (folder.exists() && folder.isDirectory()) {
            // listFiles makes no order guarantee, so item order follows the file system.
            for (File file : folder.listFiles()) {
                if (file.getName().endsWith(".odb")
                    && !file.getName().equalsIgnoreCase(
                        "upgradedOdb.odb")) {
                    jcb.addItem(file.getName());
                }
            }
        }
    }

    /**
     * Adds the files included by the input file, and the files they include,
     * to the combo box.
     *
     * @param inpFilePath
     *            the combo box
     * @param file
     *            the input file
     * @param flag
     *            true to keep the current items
     * @throws IOException
     *             io exception
     */
    public static void getIncludedFilesPath(EComboBox inpFilePath, File file,
        boolean flag) throws IOException {

        if (file.exists()) {

            // With flag false the combo box is cleared first.
            if (!flag) {
                inpFilePath.removeAllItems();
            }
            String line = "";
            BufferedReader bfRd =
                new BufferedReader(new FileReader(file.getAbsolutePath()));

            try {
            while ((line = bfRd.readLine()) != null) {
                // Keys match in any case: a "*INCLUDE" line, or any line with "INPUT=", "INP=" or
                // "INPU=".
                if (line.toUpperCase().startsWith("*INCLUDE")
                    || line.toUpperCase().indexOf("INPUT=") != -1
                    || line.toUpperCase().indexOf("INP=") != -1
                    || line.toUpperCase().indexOf("INPU=") != -1) {

                    // Lines starting with "**" are input file comments and are skipped.
                    if (!line.startsWith("**")) {
                        String pathForIncludedFile = "";
                        // "INPUT=" is tried first, then "INP=", then "INPU="; none of the three
                        // contains another.
                        if (line.toUpperCase().indexOf(
                            "INPUT=") != -1) {
                            pathForIncludedFile =
                                line.substring(
                                    line.toUpperCase().indexOf("INPUT=")
                                        + 6).trim();
                        }
                        else {
                            if (line.toUpperCase().indexOf("INP=") != -1) {
                                pathForIncludedFile =
                                    line.substring(
                                        line.toUpperCase().indexOf("INP=")
                                            + 4).trim();
                            }
                            else {
                                if (line.toUpperCase().indexOf(
                                    "INPU=") != -1) {
                                    pathForIncludedFile =
                                        line.substring(
                                            line.toUpperCase().indexOf(
                                                "INPU=") + 5).trim();
                                }
                            }
                        }
                        // The path ends at the first comma, e.g. "*Include, input=part.inp, ..."
                        // gives "part.inp".
                        if (pathForIncludedFile.indexOf(',') != -1) {
                            pathForIncludedFile =
                                pathForIncludedFile.substring(0,
                                    pathForIncludedFile.indexOf(',')).trim();
                        }
                        // A "*INCLUDE" line with none of the keys gives an empty path and is
                        // ignored.
                        if (!pathForIncludedFile.equals("")) {
                            // A path already listed is not added again, but its file is still
                            // read.
                            if (!inpFilePath.containsItem(pathForIncludedFile)) {
                                inpFilePath.addItem(pathForIncludedFile);
                            }
                            // Included paths resolve against the directory of the including file;
                            // nested files are read with flag true so their entries add to the
                            // list.
                            File includedFilePath =
                                new File(file.getParent() + File.separator
                                    + pathForIncludedFile);
                            if (includedFilePath.exists()) {
                                getIncludedFilesPath(inpFilePath,
                                    includedFilePath, true);
                            }

                        }

                    }
                }
            }
            } finally {
                bfRd.close();
            }
        }
    }

    /**
     * Drops empty arguments, and the "iads" arguments after "cae", from the
     * command.
     *
     * @param initialCommand
     *            the command
     * @return the valid command
     */
    public static String[] getValidCommand(String[] initialCommand) {
        boolean isCaeFound = false;
        ArrayList<String> validCommandList = new ArrayList<String>();
        for (int i = 0; i < initialCommand.length; i++) {
            String command = initialCommand[i];
            // From the first "cae" argument on, in any case, arguments starting with "iads" are
            // dropped; those before it are kept.
            if (command.equalsIgnoreCase("cae")) {
                isCaeFound = true;
            }
            if (isCaeFound) {
                command = command.toLowerCase().trim();
                if (command.startsWith("iads")) {
                    // This blanks the entry in the caller's array as well.
                    initialCommand[i] = "";
                }
            }
            // Empty and blank arguments are dropped, e.g. {"abaqus", "cae", " ", "iads=1"} gives
            // {"abaqus", "cae"}.
            if (!initialCommand[i].trim().equals("")) {
                validCommandList.add(initialCommand[i]);
            }
        }
        return validCommandList.toArray(new String[0]);
    }

    /**
     * @param args
     *            the arguments
     */
    public static void main(String[] args) {
    }

}
