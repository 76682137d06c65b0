/*
 * Runs one CST job from a model file chosen in the context and maps the results back into context
 * variables. execute sets runEnv first, because the two private helpers read it. It then writes
 * PC_config.json beside the model file from the scalar and array variables tagged with
 * CSTApplication data. Next it runs the CST executable behind the path from Util.findMakejob with
 * "-pbconfig" and logs a capped number of stdout and stderr lines. It then requires
 * PC_output.json, parses it, and copies its output values into matching output-mode context
 * variables.
 */
package com.elranex.component.cst;

import com.elranex.common.Util;
import com.elranex.common.i18n.IString;
import com.elranex.component.cst.application.CSTModelParser;
import com.elranex.component.cst.application.CSTVariable;
import com.elranex.sdk.log.Log;
import com.elranex.sdk.runtime.AbstractComponent;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;

public class CSTExecutor extends AbstractComponent {

   private static final transient Class<CSTExecutor> CLASS = CSTExecutor.class;

   /**
    * Assigned at the start of each execute call, so it is only valid during and after a run.
    */
   private Log jobLog;

   // component name
   String componentName = null;
   /**
    * The helpers getCSTVariablesFromContext and updateContextValues read this field instead of
    * taking a parameter, so it must be assigned before either is called.
    */
   RuntimeEnv runEnv = null;

   Document modelDoc = null;
   String modelIdentifier = "";

   @Override
   public void execute(RuntimeEnv runEnv) throws RtException {

      this.runEnv = runEnv;
      Context context = runEnv.getContext();
      jobLog = runEnv.getJobLog();

      jobLog.logInfo(new IString(CLASS, 6, "Execution Started"));

      FileValueType fileValueType = null;
      String modelFileName = null;

      try {
         // The lookup takes two steps. The "cstModelFileTag" property holds the model file's name,
         // which getValidVariableName turns into the tag of the context scalar that holds the file
         // value itself.
         ScalarVariable cstModelFileNameScalarVar = (ScalarVariable) runEnv.getPropertyByTag("cstModelFileTag");
         modelFileName = cstModelFileNameScalarVar.getValueObj().getAsString();
         String modelFileVarName = VariableUtil.getValidVariableName(modelFileName);
         ScalarVariable modelFileScalarVar = context.getScalarByTag(modelFileVarName);
         fileValueType = ((FileValueType) modelFileScalarVar.getValueObj());
      } catch (VariableException vex) {
         throw new RtException(vex, new IString(CLASS, 7, "Unable to get input file. Execution will stop."));
      }

      // The file value must have a local copy on disk; a null or missing file stops the run before
      // anything is written.
      File cstModelFile = fileValueType.getLocalFile();

      if (cstModelFile == null || !cstModelFile.exists())
         throw new RtException(new IString(CLASS, 8, "There is no input file to work with. Execution will stop."));

      // The config and output paths sit in the model file's own directory. For example, a model at
      // /w/a.cst gives /w/PC_config.json and /w/PC_output.json, so a new run in that directory
      // reuses those names.
      String workDir = cstModelFile.getParentFile().getAbsolutePath();
      String cstInputFile = workDir + File.separator + "PC_config.json";
      String cstOutputFile = workDir + File.separator + "PC_output.json";

      // Get the CST variables from context
      Map<String, List<CSTVariable>> inputVariables = getCSTVariablesFromContext();

      try {
         // The propShowCST flag is handed to the config writer together with both the absolute
         // model path and the plain model file name.
         boolean showCST = ((ScalarVariable) runEnv.getPropertyByTag("propShowCST")).getValueObj().getAsBoolean();
         boolean updateGeometryFile = ((ScalarVariable) runEnv.getPropertyByTag("propUpdateGeometry")).getValueObj().getAsBoolean();
         CSTModelParser.writeCSTConfigFile(inputVariables, cstInputFile, cstModelFile.getAbsolutePath(), modelFileName, cstOutputFile, showCST);
      } catch (IOException e) {
         throw new RtException(e, new IString(CLASS, 9, "Unable to write config file. Execution will stop."));
      } catch (VariableException vex) {
         throw new RtException(vex);
      }

      String cstExe;
      long timeout;
      boolean logStdOut;
      boolean logStdErr;
      int numLinesToLog;

      try {
         // The executable comes either from the CST_EXEPATH environment variable or from the
         // propCSTExePath property. In both cases the path must name an existing regular file, so
         // a directory or a missing path stops the run here.
         boolean useCSTExeVar = runEnv.getScalarPropertyByTag("propUseCSTExeVar").getValueObj().getAsBoolean();
         if (useCSTExeVar) {
            cstExe = System.getenv("CST_EXEPATH");
            if (cstExe == null || !new File(cstExe).isFile())
               throw new RtException(new IString(CLASS, 10, "Environment variable 'CST_EXEPATH' does not point to a valid CST executable file."));
         }
         else {
            cstExe = runEnv.getScalarPropertyByTag("propCSTExePath").getValueObj().getAsString();
            if (cstExe == null || !new File(cstExe).isFile())
               throw new RtException(new IString(CLASS, 11, "Specified path to CST executable file does not" + "point to valid CST executable file."));
         }
         ScalarVariable timeoutConfigVar = (ScalarVariable) runEnv.getPropertyByTag("timeout");
         // The timeout is read as an int property, widened to long and passed unchanged to
         // Util.runSystemCommand.
         timeout = (long) timeoutConfigVar.getValueObj().getAsInt();

         logStdOut = runEnv.getScalarPropertyByTag("logSTDOut").getValueObj().getAsBoolean();
         logStdErr = runEnv.getScalarPropertyByTag("logSTDErr").getValueObj().getAsBoolean();

         // The same cap applies separately to stdout and to stderr, so up to twice this many lines
         // can be logged.
         numLinesToLog = (int) runEnv.getScalarPropertyByTag("numLinesToLog").getValueObj().getAsInt();

      } catch (VariableException vex) {
         throw new RtException(vex, new IString(CLASS, 12, "Error occurred while retrieving properties from Isight environment."));
      }

      String[] cmd = null;
      String makejob = Util.findMakejob();
      // The command line is the findMakejob path, then the CST executable, then the "-pbconfig"
      // flag and the config file path as its argument.
      cmd = new String[] { makejob, cstExe, "-pbconfig", cstInputFile };

      // This joined text is built only for the log message, with a space after every element.
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < cmd.length; i++) {
         sb.append(cmd[i] + " ");
      }

      jobLog.logInfo(new IString(CLASS, 13, "Running CST: {0}", sb.toString()));

      // Remove output left by an earlier run so that only this run's output is read.
      new File(cstOutputFile).delete();

      // Execute the CST command
      int result;
      StringBuffer standardOut = new StringBuffer();
      StringBuffer standardErr = new StringBuffer();
      try {
         // The process runs in runEnv.getLocalDir(), not in the model file's directory, so the CST
         // side must locate files through the absolute paths in the config. A nonzero return code
         // does not stop the run by itself. Success is decided by the output file check further
         // down.
         result = Util.runSystemCommand(cmd, null, standardOut, standardErr, null, runEnv.getLocalDir(), timeout);
      } catch (Util.SysCommandFailedException e) {
         throw new RtException(e, new IString(CLASS, 14, "Error executing job, command failed"));
      }

      String stringOutBuffer = standardOut.toString();
      String stringErrBuffer = standardErr.toString();

      // Dump the standard output to the log
      if (stringOutBuffer != null && logStdOut) {
         long numberOfLines = 0;

         int newLineIndex = stringOutBuffer.indexOf('\n');
         String currentOut = null;
         // Each line is logged, including a last line without a trailing newline, and at most
         // numLinesToLog lines are logged. For example, "a\nb\n" logs "a" and "b".
         while ((stringOutBuffer.length() > 0) && (numberOfLines < numLinesToLog)) {

            currentOut = (newLineIndex == -1) ? stringOutBuffer : stringOutBuffer.substring(0, newLineIndex);
            // Lines starting with "WARNING:" go to the job log as warnings and every other line
            // goes in as info, which keeps CST warnings visible at warning level.
            if (currentOut.startsWith("WARNING:")) {
               jobLog.logWarn(currentOut);
            }
            else {
               jobLog.logInfo(currentOut);
            }
            numberOfLines++;

            // When no newline is left, the remaining text counts as the last line and the buffer
            // becomes empty, which ends the loop.
            stringOutBuffer = (newLineIndex == -1) ? "" : stringOutBuffer.substring(newLineIndex + 1);
            newLineIndex = stringOutBuffer.indexOf('\n');
         }
         // The notice appears whenever the count reaches the cap, whether or not lines were
         // dropped. With numLinesToLog 3 and exactly three lines, it is still logged, and with a
         // cap of 0 it appears even though nothing was logged.
         if ((numberOfLines >= numLinesToLog)) {
            jobLog.logInfo(new IString(CLASS, 15, "Log {0} is stripped off. {1} lines are logged.", new Object[] { "logSTDOut", new Integer(numLinesToLog) }));
         }
         // The return code is only logged when stdout logging is enabled.
         jobLog.logInfo(new IString(CLASS, 16, "CST command returned code {0}", new Integer(result)));
      }

      if (stringErrBuffer != null && logStdErr) {
         long numLines = 0;

         int newLineIndex = stringErrBuffer.indexOf('\n');
         String currentErr = null;
         // Stderr is split the same way as stdout, but every line is logged as an error regardless
         // of its prefix.
         while ((stringErrBuffer.length() > 0) && (numLines < numLinesToLog)) {

            currentErr = (newLineIndex == -1) ? stringErrBuffer : stringErrBuffer.substring(0, newLineIndex);
            jobLog.logError(currentErr);
            numLines++;

            stringErrBuffer = (newLineIndex == -1) ? "" : stringErrBuffer.substring(newLineIndex + 1);
            newLineIndex = stringErrBuffer.indexOf('\n');
         }
         if ((numLines >= numLinesToLog)) {
            jobLog.logInfo(new IString(CLASS, 15, "Log {0} is stripped off. {1} lines are logged.", new Object[] { "logSTDErr", new Integer(numLinesToLog) }));
         }
      }

      File outputFile = new File(cstOutputFile);
      // Because any earlier PC_output.json was deleted before the run, this check only passes if
      // this run produced the file.
      if (!outputFile.exists()) {
         throw new RtException(new IString(CLASS, 17, "Output file not generated : {0}", cstOutputFile));
      }

      // Update values to context
      Map<String, List<CSTVariable>> outputVariables = null;
      // Failures while reading the output or updating values stop the run with an error.
      try {
         // The parsed map is keyed like the input map, and updateContextValues reads only its
         // "outputVariables" entry.
         outputVariables = CSTModelParser.extractCSTVariablesFromJSONFile(outputFile);
         updateContextValues(outputVariables);
      } catch (IOException | VariableException e) {
         throw new RtException(e, new IString(CLASS, 18, "Failed to retrieve and update output values"));
      }
   }

   /**
    * Collects the context variables that carry CSTApplication/CSTVariableKey app data, converting
    * each into a CSTVariable named by its Third_Party_Param_Name. Mode 1 variables go to
    * "inputVariables" and mode 2 variables go to "outputVariables", while other modes are dropped.
    * A null context gives an empty map, and otherwise both keys are present even when their lists
    * are empty.
    */
   private Map<String, List<CSTVariable>> getCSTVariablesFromContext() throws RtException {
      List<CSTVariable> inputVariables = new ArrayList<>();
      List<CSTVariable> outputVariables = new ArrayList<>();

      Map<String, List<CSTVariable>> allVariablesMap = new HashMap<>();
      Context context = runEnv.getContext();
      if (context == null)
         return allVariablesMap;

      ScalarVariable inputCountVar = null, inOutCountVar = null, outputCountVar = null;
      try {
         // Each count property is fetched only if the runtime reports it, so a missing tag leaves
         // its variable null instead of throwing from getPropertyByTag.
         if (runEnv.hasPropertyByTag("inputVariableCount$"))
            inputCountVar = (ScalarVariable) runEnv.getPropertyByTag("inputVariableCount$");
         if (runEnv.hasPropertyByTag("inOutVariableCount$"))
            inOutCountVar = (ScalarVariable) runEnv.getPropertyByTag("inOutVariableCount$");
         if (runEnv.hasPropertyByTag("outputVariableCount$"))
            outputCountVar = (ScalarVariable) runEnv.getPropertyByTag("outputVariableCount$");

         int inputVariableCount = (int) inputCountVar.getValueObj().getAsInt();
         int outputVariableCount = (int) outputCountVar.getValueObj().getAsInt();

         Set<String> inputVariableNames = new HashSet<>(inputVariableCount);
         Set<String> outputVariableNames = new HashSet<>(outputVariableCount);

         for (int i = 0; i < inputVariableCount; i++) {
            inputVariableNames.add("inputVariables" + i);
         }

         for (int i = 0; i < outputVariableCount; i++) {
            outputVariableNames.add("outputVariables" + i);
         }

         // Read the CST variables from the Isight context
         for (Object var : context.getList()) {

            // Only scalar and array variables are considered, and any other entry type in the
            // context list is skipped.
            if ((var instanceof ScalarVariable) || (var instanceof ArrayVariable)) {
               Variable isightVar = (Variable) var;
               // we need to check the variables, CST Application applicable
               // or not
               Object cstApplicationData = isightVar.getAppData("CSTApplication", "CSTVariableKey");
               // The presence of this app data key is the sole marker that a variable belongs to
               // the CST exchange; its value is not otherwise used.
               if (cstApplicationData != null) {
                  // This name is what updateContextValues later compares, ignoring case, against
                  // the names in the parsed output.
                  String paramName = isightVar.getAppData("CSTApplication", "Third_Party_Param_Name");
                  CSTVariable cstVar = new CSTVariable(paramName);

                  if (isightVar instanceof ScalarVariable) {
                     ScalarVariable scalarVar = (ScalarVariable) isightVar;
                     String dataType = null;
                     // The element type strings map to the config type names Real to "float",
                     // Integer to "integer", String to "string" and Bool to "boolean". Any other
                     // type leaves both data type and value unset on the CSTVariable.
                     switch (scalarVar.getType()) {
                        case "com.elranex.datatype.Real":
                           dataType = "float";
                           cstVar.setDataType(dataType);
                           cstVar.setValue(scalarVar.getValueObj().getAsReal());
                           break;
                        case "com.elranex.datatype.Integer":
                           dataType = "integer";
                           cstVar.setDataType(dataType);
                           cstVar.setValue(scalarVar.getValueObj().getAsInt());
                           break;
                        case "com.elranex.datatype.String":
                           dataType = "string";
                           cstVar.setDataType(dataType);
                           cstVar.setValue(scalarVar.getValueObj().getAsString());
                           break;
                        case "com.elranex.datatype.Bool":
                           dataType = "boolean";
                           cstVar.setDataType(dataType);
                           cstVar.setValue(scalarVar.getValueObj().getAsBoolean());
                           break;
                     }
                  }
                  else { // Currently Assumption is array is 1-Dimensional

                     ArrayVariable arrVar = (ArrayVariable) isightVar;
                     String dataType = null;
                     // Arrays are always flagged as one-dimensional. Their elements are copied in
                     // index order into a boxed array of getSize() entries whose Java type matches
                     // the mapped data type.
                     cstVar.setIs1DArrayValue(true);
                     int length = arrVar.getSize();
                     Object[] values = null;
                     switch (arrVar.getType()) {
                        case "com.elranex.datatype.Real":
                           dataType = "float";
                           cstVar.setDataType(dataType);
                           values = new Double[length];
                           for (int i = 0; i < values.length; i++) {
                              ((Double[]) values)[i] = arrVar.getElement(i).getValueObj().getAsReal();
                           }
                           break;

                        case "com.elranex.datatype.Integer":
                           dataType = "integer";
                           cstVar.setDataType(dataType);
                           values = new Integer[length];
                           for (int i = 0; i < values.length; i++) {
                              ((Integer[]) values)[i] = (int) arrVar.getElement(i).getValueObj().getAsInt();
                           }
                           break;

                        case "com.elranex.datatype.String":
                           dataType = "string";
                           cstVar.setDataType(dataType);
                           values = new String[length];
                           for (int i = 0; i < values.length; i++) {
                              ((String[]) values)[i] = arrVar.getElement(i).getValueObj().getAsString();
                           }
                           break;

                        case "com.elranex.datatype.Bool":
                           dataType = "boolean";
                           cstVar.setDataType(dataType);
                           values = new Boolean[length];
                           for (int i = 0; i < values.length; i++) {
                              ((Boolean[]) values)[i] = arrVar.getElement(i).getValueObj().getAsBoolean();
                           }
                           break;
                        // For an unmapped element type, values stays null and null is stored as
                        // the value.
                        default:
                           break;
                     }
                     cstVar.setValue(values);
                  }

                  // Determine the mode of the parameter (1 = input, 2 = output)
                  int mode = isightVar.getMode();
                  cstVar.setMode(mode);

                  switch (mode) {
                     case 1:
                        inputVariables.add(cstVar);
                        break;

                     case 2:
                        outputVariables.add(cstVar);
                        break;

                     default:
                        break;
                  }
               }
            }
         }

         allVariablesMap.put("inputVariables", inputVariables);
         allVariablesMap.put("outputVariables", outputVariables);

      } catch (VariableException vex) {
         // Any variable read error ends collection and is reported with a single generic message.
         throw new RtException(new IString(CLASS, 19, "Unable to load the selected variable values"));
      }
      return allVariablesMap;

   }

   /**
    * For each parsed output variable, scans the whole context for mode-2 variables whose
    * Third_Party_Param_Name matches its name ignoring case, so one CST output can update several
    * context variables. The casts assume the parser's value types: Double for Real, Integer for
    * Integer, String for String and Bool scalars, and boxed arrays for 1-D arrays.
    */
   private void updateContextValues(Map<String, List<CSTVariable>> outputVariables) throws VariableException {
      List<CSTVariable> output = outputVariables.get("outputVariables");
      // The cast assumes getList returns an ArrayList; another List implementation would fail with
      // ClassCastException here.
      ArrayList<Variable> contextList = (ArrayList<Variable>) runEnv.getContext().getList();
      for (CSTVariable cstVariable : output) {
         for (Variable var : contextList) {
            switch (var.getMode()) {
               // output parameters only
               case 2:
                  String paramName = var.getAppData("CSTApplication", "Third_Party_Param_Name");
                  if (paramName != null) {
                     if (paramName.equalsIgnoreCase(cstVariable.getName())) {
                        boolean updated = false;
                        if (var instanceof ScalarVariable) {
                           ScalarVariable scalarVar = (ScalarVariable) var;

                           switch (scalarVar.getType()) {
                              case "com.elranex.datatype.Real":
                                 // The cast and unboxing require a Double value, so a null value
                                 // throws NullPointerException and an Integer throws
                                 // ClassCastException.
                                 scalarVar.getValueObj().setValue((double) cstVariable.getValue());
                                 break;
                              case "com.elranex.datatype.Integer":
                                 scalarVar.getValueObj().setValue((int) cstVariable.getValue());
                                 break;
                              case "com.elranex.datatype.String":
                                 scalarVar.getValueObj().setValue((String) cstVariable.getValue());
                                 break;
                              case "com.elranex.datatype.Bool":
                                 // Boolean scalars arrive as text, and Boolean.valueOf gives true
                                 // only for "true" in any case. For example, "TRUE" becomes true
                                 // while "1" becomes false.
                                 scalarVar.getValueObj().setValue(Boolean.valueOf((String) cstVariable.getValue()));
                                 break;
                           }
                           // Any scalar counts as updated, even when its type matched no case and
                           // nothing was written.
                           updated = true;
                        }
                        else if (var instanceof ArrayVariable) {
                           ArrayVariable arrVar = (ArrayVariable) var;
                           // The dimensions string is comma-separated. For example, "5" gives one
                           // dimension of length 5, so elements 0 to 4 are written. "2,3" splits
                           // into two parts, writes nothing, yet still counts as updated.
                           String dimensions = cstVariable.getDimensionsOfArray();
                           String[] dims = dimensions.split(",");

                           if (dims.length == 1) {
                              int length = Integer.parseInt(dims[0]);

                              // The switch uses the data type name from the parsed file rather
                              // than the context variable's type, so the two must agree for the
                              // element setters to accept the values.
                              switch (cstVariable.getDataType()) {
                                 case "float":
                                    Double[] doubleVals = (Double[]) cstVariable.getValue();
                                    for (int i = 0; i < length; i++) {
                                       arrVar.getElement(i).getValueObj().setValue(doubleVals[i].doubleValue());
                                    }
                                    break;
                                 case "string":
                                    String[] stringVals = (String[]) cstVariable.getValue();
                                    for (int i = 0; i < length; i++) {
                                       arrVar.getElement(i).getValueObj().setValue(stringVals[i]);
                                    }
                                    break;
                                 case "integer":
                                    Integer[] intVals = (Integer[]) cstVariable.getValue();
                                    for (int i = 0; i < length; i++) {
                                       arrVar.getElement(i).getValueObj().setValue(intVals[i]);
                                    }
                                    break;
                                 case "boolean":
                                    Boolean[] boolVals = (Boolean[]) cstVariable.getValue();
                                    for (int i = 0; i < length; i++) {
                                       arrVar.getElement(i).getValueObj().setValue(boolVals[i]);
                                    }
                                    break;
                              }
                           }
                           updated = true;
                        }

                        // Since both scalar and array branches set the flag, this warning fires
                        // only for a matched variable that is neither scalar nor array.
                        if (!updated)
                           runEnv.getJobLog().logWarn(new IString(CLASS, 20, "Value of output parameter could not be updated at runtime: {0}", var.getName()));
                     }
                  }
                  break;
            }
         }
      }
   }
}
