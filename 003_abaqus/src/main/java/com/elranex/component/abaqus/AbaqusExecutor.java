package com.elranex.component.abaqus;

import com.elranex.common.SDKUtils;
import com.elranex.common.Util;
import com.elranex.common.i18n.IString;
import com.elranex.common.id.UUIDGenerator;
import com.elranex.component.abaqus.util.AbaqusInputParameter;
import com.elranex.component.abaqus.util.AbaqusParameter;
import com.elranex.component.abaqus.util.AbaqusVars;
import com.elranex.component.abaqus.util.DBReader;
import com.elranex.component.abaqus.util.FeatureParameters;
import com.elranex.component.abaqus.util.FileExtractor;
import com.elranex.component.abaqus.util.GridType;
import com.elranex.component.abaqus.util.Iads;
import com.elranex.component.abaqus.util.InputReader;
import com.elranex.component.abaqus.util.InputUpdater;
import com.elranex.component.abaqus.util.MachineType;
import com.elranex.component.abaqus.util.MultipleCAE;
import com.elranex.component.abaqus.util.OutputParser;
import com.elranex.component.abaqus.util.OutputStreamLogger;
import com.elranex.sdk.grid.GridPlugin;
import com.elranex.sdk.grid.exceptions.RtGridCommandFailedException;
import com.elranex.sdk.grid.exceptions.RtGridException;
import com.elranex.sdk.grid.exceptions.RtGridInterruptedException;
import com.elranex.sdk.log.Log;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.metamodel.exceptions.MetaModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.runtime.AbstractComponent;
import com.elranex.sdk.runtime.BulletinBoardNote;
import com.elranex.sdk.runtime.BulletinBoardType;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RtInterruptedException;
import com.elranex.sdk.runtime.RtSystemException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.FileUtil;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.SubstitutionException;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class AbaqusExecutor extends AbstractComponent
{
    /**
     * Owner class passed with every message key to IString and ResMgr.getMessage, so localized
     * text is looked up against this component.
     */
    private static final transient Class<?>      CLASS                            = AbaqusExecutor.class;
    private static final long                    serialVersionUID                 = 1L;

    /**
     * Set by execute after the early return for a component with no file parameters; the private
     * helpers read the context, properties, job log and run directory through it, so they only
     * work once execute has stored it.
     */
    private RuntimeEnv                           runEnv;
    /**
     * When true, updateOutputParamValue polls for the result file (bounded by waitMax) and then
     * sleeps additionalWait; updateOutputParamsGrid does the same only when its multiCpuCheckFlag
     * argument is also true.
     */
    private boolean                              wait;
    /**
     * Command line after symbolic substitution in preExecute. execute may append iads=, queue= and
     * cpus= options to it, and several places take its first token, or its quoted prefix, as the
     * Abaqus executable.
     */
    private String                               cmd;
    /**
     * File variables named by the InputParam and OutputParam properties; when both are null
     * execute returns at once. datFileParam is swapped for the InputFileForCAE variable after a
     * .cae run, and in the script path the local name of resFileParam may be rewritten to the
     * final job's .odb.
     */
    private ScalarVariable                       datFileParam, resFileParam;
    /**
     * Expected line count of the main input file, read from the "<InputParam>_LineCount" property;
     * -1 means no count, which skips the mismatch check in createUpdatedInputFile. timeout is the
     * limit handed to the local system command runs.
     */
    private long                                 numLines                         = -1,
            timeout;
    /**
     * Compared against elapsed milliseconds while waiting for a result file; a value of 0 makes
     * the wait loop run until the file appears.
     */
    private double                               waitMax;
    /**
     * Extra sleep in milliseconds after the wait loop ends, taken whether or not the file showed
     * up.
     */
    private long                                 additionalWait;
    /**
     * Output extraction settings, written to config.txt and fed line by line to OutputParser;
     * preExecute strips DO_NOT_COMPUTE_VALUES from it and appends option lines.
     */
    private String                               configString;
    private HashMap<String, String>              lineInfo;
    /**
     * Names of files that carry line definitions; an *INCLUDE line whose target is in this list
     * makes createUpdatedInputFile rewrite that file too. The shown code only adds to it.
     */
    private ArrayList<String>                    includedFiles                    = new ArrayList<String>();
    /**
     * didCae becomes true when a .cae run produced the input variable, and then stops the local
     * and queue paths from rewriting that generated file. ignore turns run failures and missing
     * results into warnings. allFrameValues is passed to DBReader; includeTensor appends
     * TENSOR_INVARIANTS to configString.
     */
    private boolean                              didCae, ignore, allFrameValues,
            includeTensor;
    /**
     * Input parameter definitions keyed by getName(); the display name on each entry is the
     * context variable whose value is written into the input file or CAE script.
     */
    private HashMap<String, AbaqusInputParameter> inpParams;
    /**
     * Output definitions keyed by result name. Every assignment loop looks a parsed result name up
     * here and writes to the context variable named by its display name; results without an entry,
     * or whose variable is not in the context, are dropped.
     */
    private HashMap<String, AbaqusParameter>      outParams;
    /**
     * Subset of the input definitions whose name contains "ABQ_"; together with the matching
     * context variables it drives the CAD parameter update section of the CAE script.
     */
    private Map<String, AbaqusInputParameter>     catParams;
    /**
     * Job log taken from runEnv in preExecute and used by every method for progress, warnings and
     * errors.
     */
    private Log                                  jobLog;
    /**
     * Whether solver stdout and stderr are echoed into the job log, and the line counts configured
     * for each; the counts are halved, rounded up, before they are given to OutputStreamLogger.
     */
    private boolean                              logSTDOut, logSTDErr;
    private int                                  numLinesSTDOut, numLinesSTDErr;
    /**
     * useGrid and useAbaqusQueue come from gridSystemType: ABAQUS selects the queue path, NONE
     * selects the local path, and any other type selects the script path. cleanup holds the
     * AbaqusVars.CLEANUP value saved in preExecute.
     */
    private boolean                              useGrid, useAbaqusQueue, cleanup;
    /**
     * gridScript is the script template for the script path, with *WorkingDir*, *ID* and
     * *StudyRunCount* tokens filled in by execute; queueName is the queue written into the command
     * in the queue path.
     */
    private String                               gridScript, queueName;
    /**
     * Appended as "cpus=<n>" to the queue command only when greater than zero.
     */
    private long                                 numCpus;
    /**
     * Created or cleared before each grid submission and filled by processFile with the local
     * names of input and output file variables; they become the file lists sent with the grid job.
     */
    private ArrayList<String>                    inputFilesList                   = null,
            outputFilesList                  = null;
    /**
     * Static, so shared by every instance in the JVM. Keyed by job id plus component id, it lets
     * release detection run once per component per job; execute clears it whenever it holds more
     * than 100 entries, which bounds its growth across jobs.
     */
    private static HashMap<String, MachineType>  releaseInfoHash                  = new HashMap<String, MachineType>();

    /**
     * LSF job states that end polling in waitForJob; getJobStatus treats only the first, DONE, as
     * success.
     */
    final static String[]                        doneStatus                       = new String[]
                                                                                  {
            "DONE" , "EXIT" , "UNKWN" , "ZOMBI" };

    /**
     * Seconds between bjobs polls in waitForJob; the system property fiper.grid.lsf.pollDelay
     * overrides it.
     */
    final static int                             POLL_DELAY = 10;

    // Batch file used for a standalone cosimulation run
    private File                                 cosimBatchFile                   = null;

    /**
     * Set by checkForError when error marker lines are found in the .dat, .sta or .msg file;
     * execute reads them to choose which file to name in the failure or warning.
     */
    private boolean                              isDatFileError, isStaFileError, isMsgFileError;

    /**
     * Order of work: zero outputs, split the command, detect the release (local and queue paths
     * only), convert a .cae input, clear empty restart files, then take the local, queue or script
     * path. Each path rewrites the input, runs, checks for errors and fills outputs, then
     * optionally applies custom script outputs. Exceptions from the grid and system command layers
     * are mapped to RtException or RtInterruptedException, and the finally block restores
     * AbaqusVars.CLEANUP.
     */
    public void execute(RuntimeEnv runEnv) throws RtException
    {
        // With neither an input nor a result file there is nothing to rewrite or read, so the run
        // is skipped; CLEANUP is restored here because this return comes before the try whose
        // finally block normally does it.
        if (datFileParam == null && resFileParam == null)
        {
            AbaqusVars.CLEANUP = cleanup;  
            return;
        }
        // Extra arguments appended to the solver command in each path when not blank; it starts
        // empty in this method.
        String cfdOptions = "";
        this.runEnv = runEnv;
        boolean outputCustomScripts = false; 
        boolean usePython = false;
        // A failed lookup is swallowed and plugin stays null; in the script path a null plugin
        // means the script is run locally rather than submitted to a grid.
        GridPlugin plugin = null;
        try 
        {
        	plugin = (GridPlugin)runEnv.getPlugin("Grid");  
        } catch (Exception e){}
        // Used only in log messages and to decide whether a run id is generated for the script
        // path; it keeps "(unknown)" when there is no plugin or its metamodel cannot be read.
        String gridName = "(unknown)";
        try {
            if (plugin != null) 
            	gridName = plugin.getMetaModel().getDisplayName();
        } catch (MetaModelException mme) {}
        try
        {
            // Outputs are reset before anything runs, so a run that stops before parsing leaves
            // zeros and empty strings instead of the previous run's values.
            zeroAllOutputs();
            
          // The first element must be the executable. For cmd "\"C:\\Abq dir\\abaqus\" job=m
          // input=m.inp" the quoted prefix "\"C:\\Abq dir\\abaqus\"" becomes element 0 with its
          // space intact, and the rest, " job=m input=m.inp", is split on spaces; because that
          // rest begins with a space the split yields an empty first token before "job=m". An
          // unquoted cmd is simply split on spaces.
          String[] command;
          if (cmd.startsWith("\"")) { // We wrapped it in quotes to allow for spaces in the
             String tempCmd = cmd.substring(1); // path to cmd, for example. Find the matching quote.
             String abaqusCommand = "\"" + tempCmd.substring(0, tempCmd.indexOf('"') + 1);        
             String cmdParams = cmd.substring(abaqusCommand.length());
             String[] tmp = cmdParams.split(" ");
             
             command = new String[tmp.length + 1];
             command[0] = abaqusCommand;
             System.arraycopy(tmp, 0, command, 1, tmp.length);
          } else {
             command = cmd.split(" ");
          }
            
            // Stays null in the script path, where release detection is skipped; the script path
            // uses the target machine type for its own release check instead.
            MachineType releaseType  = null;
            if (useGrid == false)
            {
            	// Cache key for the release detected for this component in this job; a repeat
            	// execute in the same job reuses the stored value instead of probing the
            	// executable again.
            	String releaseKey =  runEnv.getJobId() + runEnv.getComponentId();
            	if(releaseInfoHash.containsKey(releaseKey))
            	{
            		releaseType = releaseInfoHash.get(releaseKey);
            		jobLog.log(0,new IString(CLASS,99742,"Found release Information: {0}",releaseType.toString()));
            	
            	}
            	else
            	{
            	    // Release detection is run against command[0], the executable, in the run
            	    // directory; the result is cached even when it is UnSpecified, so an
            	    // unsupported release is reported again without a new probe.
            	    releaseType = DBReader.determineAbaqusInformation(runEnv.getLocalDir().getAbsolutePath(), command[0], false, false, jobLog);
            	    releaseInfoHash.put(releaseKey, releaseType);
            	}
                // An unsupported or undetected release ends the run after logging an error; no
                // exception is thrown, so the workflow continues with the zeroed outputs.
                if ((null == releaseInfoHash.get(releaseKey)) || (MachineType.UnSpecified == releaseType))
                {
                    jobLog.logError( null, 
                        ResMgr.getMessage(CLASS, 99714, "Unsupported Abaqus release detected: {0}\nPlease use a supported Abaqus release (6.12 or higher)", command[0]));
                    return;
                }
            }
            // The targetMachineType property is needed by every path: its text decides Linux line
            // endings in the script path, and its enum value is passed to output extraction and
            // release comparisons.
            String targetMCType = ((ScalarVariable)this.runEnv.getProperty("targetMachineType")).getValueObj().getAsString();
            MachineType targetMCTypeEnum = MachineType.fromString(targetMCType);

            // The .cae test is case-insensitive because the local file name is upper-cased first,
            // so model.CAE and model.cae both trigger the CAE step.
            if (datFileParam != null && ((FileValueType) datFileParam.getValueObj()).getLocalFileName().toUpperCase().endsWith(".CAE"))
            {
                // execCae runs Abaqus/CAE on the generated Python script, which writes the input
                // file. InputFileForCAE then names the context variable holding that input; if the
                // name is empty or absent, datFileParam becomes null and the run goes on with no
                // input file to rewrite.
                execCae();
                String inputForCae = ((ScalarVariable) (runEnv.getProperty("InputFileForCAE"))).getValueObj().getAsString();
                if (inputForCae.length() > 0 && runEnv.getContext().has(inputForCae))
                {
                    datFileParam = runEnv.getContext().getScalar(inputForCae);
                    didCae = true;
                }
                else
                {
                    datFileParam = null;
                }
            }
            // Clears zero-length files left by an earlier job named in the oldjob= option so the
            // restart does not pick them up. For cmd "abaqus job=b oldjob=a interactive", oldJob
            // is "oldjob=a interactive" and the name is "a", so empty a.res, a.mdl, a.stt, a.prt,
            // a.sim and a.odb in the run directory are deleted; files with content are kept.
            if (cmd!= null && cmd.indexOf("oldjob=") != -1){
            	String oldJob = cmd.substring(cmd.indexOf("oldjob="));
            	String oldJobName = oldJob.substring(oldJob.indexOf('=') + 1,oldJob.contains(" ")? oldJob.indexOf(' ') : oldJob.length());
            	String oldJobPath = runEnv.getLocalDir().getAbsolutePath() + File.separatorChar + oldJobName;
                File oldJobFile = new File(oldJobPath + ".res");
                if (oldJobFile.exists() && oldJobFile.length() <= 0)
                	oldJobFile.delete();
                oldJobFile = new File(oldJobPath + ".mdl");
                if (oldJobFile.exists() && oldJobFile.length() <= 0)
                	oldJobFile.delete();
                oldJobFile = new File(oldJobPath + ".stt");
                if (oldJobFile.exists() && oldJobFile.length() <= 0)
                	oldJobFile.delete();
                oldJobFile = new File(oldJobPath + ".prt");
                if (oldJobFile.exists() && oldJobFile.length() <= 0)
                	oldJobFile.delete();
                oldJobFile = new File(oldJobPath + ".sim");
                if (oldJobFile.exists() && oldJobFile.length() <= 0)
                	oldJobFile.delete();
                oldJobFile = new File(oldJobPath + ".odb");
                if (oldJobFile.exists() && oldJobFile.length() <= 0)
                	oldJobFile.delete();
            }
            // Bounds the static cache: once more than 100 components or jobs have been seen, every
            // cached release is dropped and detection runs again on next use.
            if (releaseInfoHash.size() > 100)
            {
            	releaseInfoHash.clear();
            }
     	    // outputCustomScripts is read only when the property exists; usePython is read only
     	    // when custom scripts are enabled, and is passed to DBReader.extractUserOutputs.
     	    if(runEnv.hasPropertyByTag("outputCustomScripts")) 
      	    {
     		    outputCustomScripts = ((ScalarVariable)runEnv.getProperty("outputCustomScripts")).getValueObj().getAsBoolean();
     	    }
            if(outputCustomScripts && runEnv.hasPropertyByTag("usePython")) 
        	{
            	usePython = ((ScalarVariable) runEnv.getProperty("usePython")).getValueObj().getAsBoolean();
        	}
            // Local path: the solver command runs directly in the run directory on this machine.
            if (!useGrid && !useAbaqusQueue)
            {
                // A blank command logs a warning and ends the run without an exception, restoring
                // CLEANUP first.
                if (cmd == null || cmd.trim().length() == 0)
                {
                    jobLog.logWarn(new IString(CLASS, 70038, "Abaqus: Command wasn't specified."));
                    AbaqusVars.CLEANUP = cleanup;
                    return;
                }
                String inputFile = "";
                // A missing input file ends the run without an exception; the message points at
                // abaqus.rpy, the CAE replay file. Otherwise the file is rewritten with the
                // current parameter values unless it was just generated by the CAE step.
                if (datFileParam != null)
                {
                    inputFile = ((FileValueType) datFileParam.getValueObj()).getLocalFileName();
                    if (!(new File(inputFile).exists()))
                    {
                        jobLog.log(3, new IString(CLASS, 89425,
                                "There was an error preparing the run, please see abaqus.rpy (abaqus_rpy output file parameter) for more information."));
                        return;
                    }
                    if (!didCae)
                        createUpdatedInputFile(inputFile, false);
                }

                // Token reduction applies only when the detected release compares at or above
                // 6.10. getIads returns null outside a design study or when the context values
                // changed, and then the command is left as it was; otherwise " iads=<value>" is
                // appended and the command is re-split on spaces.
                if (releaseType != null && MachineType.compareReleases(releaseType.getDisplayName(),"6.10") >= 0)
                {	
                	String iadsArg = getIads(inputFile);
                	if (iadsArg != null) {
                	   cmd = cmd + " iads=" + iadsArg;
                	   command = cmd.split(" ");
                	}
                }

                String[] runCommand;
                // On Windows the command is prefixed with the program path returned by
                // Util.findMakejob, so runCommand is one element longer than command; elsewhere
                // the command array is used as is.
                if (Util.isWindowsPlatform())
                {
                    runCommand = new String[command.length + 1];
                    System.arraycopy(command, 0, runCommand, 1, command.length);
                    runCommand[0] = Util.findMakejob();
                }
                else
                {
                    runCommand = command;
                }

                jobLog.log(100, new IString(CLASS, 23626, "Running Abaqus in \"{0}\"", runEnv.getLocalDir()));

                // Setup output loggers
                OutputStreamLogger stdout = null;
                OutputStreamLogger stderr = null;
                // The configured line count is halved and rounded up before it reaches
                // OutputStreamLogger: 20 gives (19/2)+1 = 10, 21 gives 11, and 0 or 1 give 1.
                if (logSTDOut) stdout = new OutputStreamLogger("stdout: ", 100, (numLinesSTDOut - 1) / 2 + 1, null, jobLog);
                if (logSTDErr) stderr = new OutputStreamLogger("stderr: ", 100, (numLinesSTDErr - 1) / 2 + 1, null, jobLog);

                // Log command string
                String commandStr = "";
                // Tokens containing "iads=" are left out of the logged command, so the logged text
                // differs from what is run whenever a token reduction value was added.
                for (int i = 0; i < runCommand.length; i++)
                {
                   if (runCommand[i].indexOf("iads=") == -1) {
                      commandStr += runCommand[i] + ' ';
                   }
                }
                commandStr = commandStr.trim();
                jobLog.log(0, new IString(CLASS, 38410, "Command: {0}", commandStr));

                // Stays -1 if a launch throws anything other than an interruption, so the failure
                // handling below still sees a non-zero status.
                int result = -1;

                // MultipleCAE builds per-job command variants from the File parameters whose names
                // carry _inp and _odb; an empty list means this run has a single job and the plain
                // runCommand is used.
                ArrayList<String[]> list = MultipleCAE.getUpdatedCmdArray(MultipleCAE.getSelectedJob(
                        MultipleCAE.getIsightParameterOfType(runEnv.getContext(), "com.elranex.datatype.File", "_inp"),
                        MultipleCAE.getIsightParameterOfType(runEnv.getContext(), "com.elranex.datatype.File", "_odb")), runCommand);

                // Text form of the command in the cfdOptions branch, built only for the log
                // message.
                String cosimBatchFileCommand = "";

                try
                {
                    // With extra options, the cleaned command and then each space-separated option
                    // become one argument list that is run with the normal timeout.
                    if (cfdOptions.trim().length()>0)
                    {
                        ArrayList<String> tempList = new ArrayList<String>();
                        for (String str : MultipleCAE.getValidCommand(runCommand))
                        {
                            tempList.add(str);
                            cosimBatchFileCommand = cosimBatchFileCommand + " " + str;
                        }
                        for (String str : cfdOptions.split(" "))
                        {
                            tempList.add(str);
                            cosimBatchFileCommand = cosimBatchFileCommand + " " + str;
                        }
                        jobLog.log(100, new IString(CLASS, 99710, "Abaqus Cosimulation command...{0}", cosimBatchFileCommand));

                        result = Util.runSystemCommandStreams(tempList.toArray(new String[0]), null, stdout,
                                                             stderr, null, runEnv.getLocalDir(), timeout, null, 
                                                             new String[]{"DSLS_CONFIG", "CATInstallPath"});
                    }
                    else if (runEnv.getScalarProperty("standaloneCosim").getValueObj().getAsBoolean() == true)
                    {
                        // Standalone cosimulation: the partner connection arguments are gathered
                        // through the bulletin board, the full command is written into a batch
                        // file, and that file is run with a timeout of 0L, then deleted once the
                        // run returns.
                        jobLog.log(100, new IString(CLASS, 99698, "Running Abaqus Cosimulation...."));
                        String cosimArgs = constructCosimArguments(); 
                        cosimBatchFile =  generateCosimLaunchBatch(cmd + " " + cosimArgs);
                        String[] cmdStr = new String[1]; 
                        cmdStr[0] = cosimBatchFile.getAbsolutePath();
                        jobLog.log(100, new IString(CLASS, 99699, "Command For {0}    ::     {1} ", new Object[]{runEnv.getComponentPath(), cmd + " " + cosimArgs}));
                        result = Util.runSystemCommandStreams(cmdStr, null, stdout, stderr, null, runEnv.getLocalDir(), 0L, null,
                                                              new String[]
                                                              { 
                                "DSLS_CONFIG", "CATInstallPath"
                                                              });
                        cosimBatchFile.delete();
                    }
                    else if (list.isEmpty() == true)
                    {
                        // Single job: the command goes through MultipleCAE.getValidCommand before
                        // running; DSLS_CONFIG and CATInstallPath are the environment variable
                        // names handed to the runner.
                        result = Util.runSystemCommandStreams(MultipleCAE.getValidCommand(runCommand), null, stdout, stderr, null, runEnv.getLocalDir(), timeout, null,
                                                              new String[]
                                { 
                                "DSLS_CONFIG", "CATInstallPath"
                                                              });
                    } 
                    else
                    {
                    	// Multiple jobs run one after another in list order; result is overwritten
                    	// each time, so only the last job's exit status reaches the checks below.
                    	for (int i = 0; i < list.size(); i++)
                    	{
                    		result = Util.runSystemCommandStreams(MultipleCAE.getValidCommand(list.get(i)), null, stdout, stderr, null, runEnv.getLocalDir(), timeout, null,
                    				new String[]
                    						{ 
                    				"DSLS_CONFIG", "CATInstallPath"
                    						});
                    	}
                    }
                    jobLog.log(0, new IString(CLASS, 0, "runstatus = {0}", result)); 
                }
                catch (Util.SysCommandInterruptedException e)
                {
                    // Interruptions are rethrown so the outer handler zeroes outputs and reports
                    // an interrupted run; every other launch exception is only logged.
                    throw e;
                }
                catch(Exception e)
                {
                    // Logging the exception without rethrowing lets execution fall through to the
                    // status check, where a result still at -1 is treated as a failed run.
                    jobLog.log(0, e, new IString(CLASS, 39859, "MultipleCAE Command Exception:"));
                }
                // checkForError derives the .dat, .sta and .msg names from the input path by
                // swapping its extension; for "/run/m.inp" it reads "/run/m.dat". An empty input
                // path counts as an error there, since it returns true.
                int runStatus = result;

                boolean errFound = checkForError(inputFile);
                // With errors found and ignore off, the first set flag (.dat, then .sta, then
                // .msg) picks the exception; with ignore on, only the first set flag is logged as
                // a warning. A non-zero exit is handled the same way afterwards.
                if (runStatus != 0 || errFound)
                {
                   if (errFound)
                   {
                      if (!ignore)
                      {
                         if (isDatFileError) {
                            jobLog.logError(new IString(CLASS, 57991, "Error(s) found in .dat file."));
                            throw new RtException(new IString(CLASS, 57991, "Error(s) found in .dat file."));
                         }
                         if (isStaFileError) {
                            jobLog.logError(new IString(CLASS, 99767, "Error(s) found in {0} file.", ".sta"));
                            throw new RtException(new IString(CLASS, 99767, "Error(s) found in {0} file.",".sta"));
                         }
                         if (isMsgFileError) {
                            jobLog.logError(new IString(CLASS, 99767, "Error(s) found in {0} file.", ".msg"));
                            throw new RtException(new IString(CLASS, 99767, "Error(s) found in {0} file.",".msg"));
                         }
                      }
                      else if (isDatFileError) {
                         jobLog.logWarn(new IString(CLASS, 57991, "Error(s) found in .dat file."));
                      } else if (isStaFileError) {
                         jobLog.logWarn(new IString(CLASS, 99767, "Error(s) found in {0} file.",".sta"));
                      } else if (isMsgFileError) {
                         jobLog.logWarn(new IString(CLASS, 99767, "Error(s) found in {0} file.",".msg"));
                      }
                   }
                   if (runStatus != 0)
                   {
                      if (!ignore)
                         throw new RtException(new IString(CLASS, 31978, "Abaqus command failed with exit code {0}",runStatus));
                      else
                         jobLog.logWarn(new IString(CLASS, 31978, "Abaqus command failed with exit code {0}", runStatus));
                   }
                   // Reached with ignore off only when an error was reported without any file flag
                   // being set, such as an empty input path; the run then ends without reading
                   // results. With ignore on, result reading continues.
                   if (!ignore)
                      return;
                }

                // Results: updateOutputParamValue waits for and parses the result file, and the
                // params.txt it leaves in the run directory is then parsed and copied into the
                // outputs.
                if (resFileParam != null)
                {
                    FileValueType resFileVal = (FileValueType) resFileParam.getValueObj();
                    String resPath = resFileVal.getLocalFileName();
                    File resFile = new File(resPath);
                    ArrayList<File> paramsFiles = new ArrayList<File>();
                    
                    // Database names from the OdbFileNamesProperty entries other than the main
                    // result; each gets its own extraction and params file when several result
                    // databases are requested.
                    ArrayList<String> dbNamesForOdb = (ArrayList<String>) MultipleCAE.getOdbFileToCreateAdditionalParamFile(this.runEnv, resFile.getName());
                    updateOutputParamValue(targetMCTypeEnum, resFile);
                    // A "::" in OdbFileNamesProperty means several result databases. Each
                    // extraction's params.txt is renamed to "<db name>_params.txt" before the next
                    // one can overwrite it; for main result m.odb and extra db n.odb this gives
                    // m.odb_params.txt and n.odb_params.txt.
                    if( ((ScalarVariable) runEnv.getPropertyByTag("OdbFileNamesProperty")).getValueObj().getAsString().contains("::"))
                    {
                    	File file = new File(this.runEnv.getLocalDir() + File.separator + "params.txt");
                    	File file2 = new File(this.runEnv.getLocalDir() + File.separator + resFile.getName() + "_" +  "params.txt");
                    	if(file.exists())
                    	{
                    	    try
                    	    {
                    	    	file.renameTo(file2);
                    	    	paramsFiles.add(file2);
							} catch (Exception e) {
								jobLog.log(0, new IString(CLASS, 19974,"Error in renaming the params.txt file"));
							}
                    	}
                    	// For each extra database, the params file name is added to the merge list
                    	// before extraction runs, then the fresh params.txt is renamed to it.
                    	for( int iDb = 0; iDb < dbNamesForOdb.size(); iDb++)
                    	{
                    		File  dbParamsFile 			= 		new File(this.runEnv.getLocalDir() + File.separator  + dbNamesForOdb.get(iDb));
                    		File paramsTxtFile         	=       new File(this.runEnv.getLocalDir() + File.separator  + "params.txt");
                    	    File paramsTxtFileForDbName =       new File(this.runEnv.getLocalDir() + File.separator +  dbNamesForOdb.get(iDb) + "_" +  "params.txt");
                    		paramsFiles.add(paramsTxtFileForDbName);
                    		updateOutputParamValue(targetMCTypeEnum, dbParamsFile);
                    		if(paramsTxtFile.exists())
                    		{
                    			paramsTxtFile.renameTo(paramsTxtFileForDbName);
                    		}
                    	}
                    }
                    else
                    {
                        paramsFiles.add(new File(this.runEnv.getLocalDir() + File.separator  + "params.txt"));
                    }
                    try
                    {
                    	// Merging is needed only with more than one params file;
                    	// MultipleCAE.createFinalParamOutputFile combines them into params.txt,
                    	// which is then parsed as the single source of output values.
                    	if(paramsFiles.size() > 1)
                    	{
                    		MultipleCAE.createFinalParamOutputFile(paramsFiles, "params.txt");
                    	}
                    	// The empty second argument and allFrameValues are passed to DBReader as
                    	// is; the parsed list is assigned to outputs through outParams by
                    	// MultipleCAE.populateOutPutDataInIsight.
                    	List<AbaqusParameter> mergedParamList = DBReader.parseExtractedOutputs(this.runEnv.getLocalDir() + File.separator  + "params.txt","", allFrameValues).getParamters();
                    	MultipleCAE.populateOutPutDataInIsight(mergedParamList, outParams, runEnv);
                    } catch (IOException e) {
						jobLog.log(0, new IString(CLASS, 19497,"Error in populating the output parameters"));
						throw new RtException(new IString(CLASS, 19497,"Error in populating the output parameters"));
					}
                    // The result file check comes after output population, so with ignore on any
                    // values already parsed stay in place while the missing file is only logged.
                    if (!resFile.exists())
                    {
                        if (!ignore)
                            throw new RtException(new IString(CLASS, 23486, "Results file does not exist."));
                        else
                            jobLog.logWarn(new IString(CLASS, 23486, "Results file does not exist."));
                    }
                }
                
                // Custom outputs: when enabled and userscript_odb.py exists in the run directory,
                // its results are extracted and written into the matching output variables, and
                // the run ends there.
                if(((ScalarVariable) runEnv.getProperty("outputCustomScripts")).getValueObj().getAsBoolean())
                {
                   File outputFile = new File(runEnv.getLocalDir().getAbsolutePath() + File.separatorChar + "userscript_odb.py");
                   if(outputFile.exists())
                   {
                      // The executable is taken from the command: "\"C:\\Abq dir\\abaqus\" job=m"
                      // gives "\"C:\\Abq dir\\abaqus\"" with quotes kept, and "abaqus job=m" gives
                      // "abaqus"; a command without spaces is used whole.
                      String fileName = cmd.trim();
                      if (fileName.startsWith("\""))
                      {
                         String tempCmd = fileName.substring(1);
                         fileName = "\"" + tempCmd.substring(0, tempCmd.indexOf('"') + 1);
                      }
                      else if (fileName.indexOf(' ') != -1)
                      {
                         fileName = fileName.substring(0, fileName.indexOf(' '));
                      }       
                      
                      List<AbaqusParameter> outList = null;
                      try 
                      { 
                         // An IOException from the user script extraction fails the run even with
                         // ignore on.
                         outList = DBReader.extractUserOutputs(outputFile, fileName, false, usePython).getParamters();
                      }
                      catch (IOException e) 
                      { 
                         throw new RtException(e, ResMgr.getMessage(CLASS, 24554, "Error getting distributions")); 
                      }
                      
                      if (outList != null)
                      {
                         // Same mapping as the other result loops: a result name is looked up in
                         // outParams, and its display name must exist in the context; array
                         // outputs are resized to the result's dimensions before setArrayValues
                         // fills them.
                         for (int i = 0; i < outList.size(); i++)
                         {
                            AbaqusParameter param = outList.get(i);
                            Variable element = null;
                            AbaqusParameter outParam = outParams.get(param.getName());
                            String outName = null;
                            if (outParam != null) {
                                outName = outParam.getDisplayName();
                            }
                            
                            if (outParam != null && runEnv.getContext().has(outName))
                            {
                               element = runEnv.getContext().get(outName);
                               if (element instanceof ScalarVariable)
                               {
                                  ((ScalarVariable) element).getValueObj().setValue(param.getValue());
                               }
                               else if (element instanceof ArrayVariable)
                               {
                                  ArrayVariable var = (ArrayVariable)element;
                                  var.setDimSize(param.getArrayDimensions());
                                  setArrayValues(var, param.getValueAsArray (), new int[0]);
                               }
                            }
                         }
                      }
                      return;
                   } 
                   // Custom outputs were requested but the script file is absent; only a warning
                   // is logged and the normal outputs already set stay in place.
                   jobLog.logWarn(new IString(CLASS, 24234, "Custom output script file does not exist: {0}", outputFile.getPath()));
                }
                return;
            }
            // Queue path: the command is submitted to an Abaqus queue, the job id is read from its
            // output, and the job is polled with LSF bjobs until it reaches a final state.
            if (useAbaqusQueue)
            {
                if (cmd == null || cmd.trim().length() == 0)
                {
                    jobLog.logWarn(new IString(CLASS, 70038, "Abaqus: Command wasn't specified."));
                    AbaqusVars.CLEANUP = cleanup;
                    return;
                }
                String inputFile = "";
                // Same input handling as the local path: a missing file ends the run without an
                // exception, and a file not produced by the CAE step is rewritten with current
                // parameter values.
                if (datFileParam != null)
                {
                    inputFile = ((FileValueType) datFileParam.getValueObj()).getLocalFileName();
                    if (!(new File(inputFile).exists()))
                    {
                        jobLog.log(3, new IString(CLASS, 89425,
                                "There was an error preparing the run, please see abaqus.rpy (abaqus_rpy output file parameter) for more information."));
                        return;
                    }
                    if (!didCae)
                        createUpdatedInputFile(inputFile, false);
                }

                if (releaseType != null && MachineType.compareReleases(releaseType.getDisplayName(),"6.10") >= 0)
                {	
                	String iadsArg = getIads(inputFile);
                	if (iadsArg != null) {
                	   cmd = cmd + " iads=" + iadsArg;
                	   command = cmd.split(" ");
                	}
                }
		        
                // The run mode word is replaced by the queue option, or the option is appended:
                // with queueName "long", "abaqus job=m interactive" becomes "abaqus job=m
                // queue=long", and "abaqus job=m" becomes "abaqus job=m queue=long". Only the
                // first occurrence is replaced.
                if (cmd.indexOf("interactive") >= 0)
                	cmd = cmd.replaceFirst("interactive", "queue=" + queueName);
                else if (cmd.indexOf("background") >= 0)
                    cmd = cmd.replaceFirst("background", "queue=" + queueName);
                else
                    cmd = cmd + " queue=" + queueName;
                // cpus= is added only for a positive count; command is re-split from cmd at this
                // point, so it then also carries every option added to cmd so far.
                if (numCpus > 0)
                {
                    cmd = cmd + " cpus=" + numCpus;
                    command = cmd.split(" ");
                }
                // On Windows element 0 is the program path from Util.findMakejob followed by the
                // command; elsewhere runCommand is the command array itself.
                String runCommand[] = new String[command.length + 1];
                System.arraycopy(command, 0, runCommand, 1, command.length);
                if (Util.isWindowsPlatform())
                    runCommand[0] = Util.findMakejob();
                else
                   runCommand = command;

                jobLog.log(100, new IString(CLASS, 23626, "Running Abaqus in \"{0}\"", runEnv.getLocalDir()));

                // Setup output files for the queue run
                try {
                   // Prepares the run directory for a queue run through DBReader; a failure here
                   // aborts the run.
                   DBReader.setupOutputFilesForAbaqusQueue(runEnv.getLocalDir().getAbsolutePath());
                }
                catch (IOException ioe) {
                   throw new RtException(ioe, new IString(CLASS,69473 ,"Error setting up files for execution"));
                }
                
                // The command text is built and logged only when the log level admits level 0
                // messages, saving the string work otherwise.
                if (jobLog.getLevel() <= 0)
                {
                    // Log command string
                    String commandStr = "";
                    for (int i = 0; i < runCommand.length; i++)
                    {
                       if (runCommand[i].indexOf("iads=") == -1) {
                          commandStr += runCommand[i] + ' ';
                       }
                    }
                    commandStr = commandStr.trim();
                    jobLog.log(0, new IString(CLASS, 38410, "Command: {0}", commandStr));
                }

                // config.txt holds configString for the extraction step; FileWriter truncates any
                // earlier content, so each run starts from the current settings.
                String configPath = runEnv.getLocalDir().getAbsolutePath() + File.separatorChar + "config.txt";

                try
                {
                    File configFile = new File(configPath);
                    if (!configFile.exists()) configFile.createNewFile();
                    PrintWriter writer = new PrintWriter(new FileWriter(configFile));
                    writer.print(configString);
                    writer.flush();
                    writer.close();
                }
                catch (IOException ex)
                {
                    throw new RtException(ex, new IString(CLASS, 18466, "Error rewriting input file"));
                }
                
                int runstatus = -1;
                // Per-job commands built from the _inp File parameters; whether they are used
                // depends on OdbFileNamesProperty below.
                ArrayList<String[]> list = MultipleCAE.getUpdatedCmdArray(MultipleCAE.getIsightParameterOfType(runEnv.getContext(),
                        "com.elranex.datatype.File", "_inp"), runCommand);
                
                // Without "::" in OdbFileNamesProperty, the list is reduced to the single
                // runCommand and runWiseAbaqusQueue stays true; with it, each per-job command is
                // submitted in turn.
                String data = ((ScalarVariable)runEnv.getPropertyByTag("OdbFileNamesProperty")).getValueObj().getAsString();                     
                boolean runWiseAbaqusQueue = true;
                if(data.contains("::"))
                {
                    runWiseAbaqusQueue = false;   
                }
                else
                {
                	list.clear();
                	list.add(runCommand);
                }
                try
                {
                	ArrayList<File> paramsFiles = new ArrayList<File>();
                	// Each pass submits one job, waits for it, checks its status and collects its
                	// params file; paramsFiles is shared across passes so all params files can be
                	// merged after the loop.
                	for(int i = 0 ; i < list.size(); i++)
                	{
               		    String errMsg = "";
               		    String fName; 
               		    StringBuffer conOutput = new StringBuffer();
               		    StringBuffer conError = new StringBuffer();
               		    if(runWiseAbaqusQueue)
               		    {
               		    	// Single-job mode names the result after the job= value in runCommand
               		    	// plus ".odb", and aligns input= and job= with the first _odb File
               		    	// parameter: for a parameter named "model_odb", "input=x.inp" becomes
               		    	// "input=model.inp" and "job=x" becomes "job=model", unless the token
               		    	// already contains "model".
               		    	fName = MultipleCAE.getJobNameFromCommandLineArray(runCommand) + ".odb";
               		    	Variable var = MultipleCAE.getIsightParameterOfType(runEnv.getContext(),"com.elranex.datatype.File", "_odb").get(0);
               		    	String nameToCheck = var.getName().substring(0, var.getName().indexOf("_odb"));
               		    	for( int j = 0; j < runCommand.length; j++)
               		    	{
               		    		String runCmdStr = runCommand[j];
               		    		if(runCmdStr.startsWith("input=") && !runCmdStr.contains(nameToCheck))
               		    		{
               		    			runCommand[j] = "input=" + nameToCheck + ".inp";
               		    		}
               		    		if(runCmdStr.startsWith("job=") && !runCmdStr.contains(nameToCheck))
               		    		{
               		    			runCommand[j] = "job=" + nameToCheck;
               		    		}
               		    	}
               		        if (cfdOptions.trim().length()>0)
                            {
                                ArrayList<String> tempList = new ArrayList<String>();
                                String[] validCommand = MultipleCAE.getValidCommand(runCommand);
                                for (String str : validCommand)
                                {
                                    tempList.add(str);
                                }
                                for (String str : cfdOptions.split(" "))
                                {
                                    tempList.add(str);
                                }
                                // Submission runs with no timeout (0L) and captures console output
                                // and errors into conOutput and conError, since the job id is read
                                // from the output.
                                runstatus = Util.runSystemCommand(tempList.toArray(new String[0]),"",conOutput,conError,null,
                    					new File(runEnv.getLocalDir().getAbsolutePath()),0L,null,new String[]{"DSLS_CONFIG","CATInstallPath"});
                            }
               		    	else 
               		    	{
               		    		runstatus = Util.runSystemCommand(MultipleCAE.getValidCommand(runCommand),"",conOutput,conError,null,
                    					new File(runEnv.getLocalDir().getAbsolutePath()),0L,null,new String[]{"DSLS_CONFIG","CATInstallPath"});
               		    	}
               		    }
               		    else
               		    {
               		    	fName = MultipleCAE.getJobNameFromCommandLineArray(list.get(i)) + ".odb";
               		    	// Multi-job mode names the result after each command's own job= value
               		    	// and submits that command as is.
               		    	runstatus = Util.runSystemCommand(MultipleCAE.getValidCommand(list.get(i)),"",conOutput,conError,null,
                    					new File(runEnv.getLocalDir().getAbsolutePath()),0L,null,new String[]{"DSLS_CONFIG","CATInstallPath"});
               		    }
                    	
                    	// A failed submission puts stdout then stderr into the message; with
                    	// ignore on it is only logged and the loop still tries to parse a job id
                    	// from the output.
                    	if (runstatus != 0)
                    	{
                    		if(conOutput.length() > 0)
                    			errMsg += conOutput+" ";
                    		if(conError.length() > 0)
                    			errMsg += conError;
                    		if (!ignore)
                    			throw new RtException(new IString(CLASS, 49969, "Abaqus queue command failed: {0}",errMsg));
                    		else
                    			jobLog.logWarn(new IString(CLASS, 49969, "Abaqus queue command failed: {0}",errMsg));
                    	}
                    // The job id is the text between the first '<' and the next '>' in the
                    // submission output; a missing id throws RtGridException, which is caught
                    // below as a failed queue command.
                    String jobId = parseLSFJobId(conOutput);
                    jobLog.log(1, new IString(CLASS, 44524, "Abaqus job ID {0}",jobId));
                    // The executor is told execution is suspended while this thread waits for the
                    // queue job; every way out of the following try resumes it exactly once.
                    runEnv.getExecutor().suspendingExecution();
                    String jobStatus = null;
                    // True while a resume is still owed; the interrupt handler and the finally
                    // block both check it, so resumingExecution is never called twice for one
                    // suspend.
                    boolean sentInterrupt = true;
                    try
                    {
                    	jobStatus = waitForJob(jobId);
                    }
                    catch (RtGridInterruptedException gie)
                    {
                    	if (sentInterrupt){
                    		runEnv.getExecutor().resumingExecution();
                    		sentInterrupt = false;
                    	}
                    	try {
                    		// An interrupted wait kills the LSF job with bkill; a kill failure is
                    		// ignored so the interruption itself is what gets reported.
                    		terminateJob(jobId);
                    	}catch (RtGridException gex) {}
                    	throw new RtInterruptedException(gie, new IString(CLASS, 47942,
                    	"Abaqus queue command execution was interrupted. Process was terminated."));
                    }
                    catch (RtGridException ge)
                    {
                    	throw new RtException(ge, new IString(CLASS, 29395,
                    	"Abaqus queue command Execution Failed due to exception."));
                    }
                    finally
                    {
                    	if (sentInterrupt)
                    	{
                    		runEnv.getExecutor().resumingExecution();
                    		sentInterrupt = false;
                    	}
                    }
                    
                    // Any final state other than DONE, such as EXIT, counts as a failed job; with
                    // ignore on it is logged and result reading continues.
                    if (getJobStatus(jobStatus) != 0 )
                    {
                    	if (!ignore)
                    		throw new RtException(new IString(CLASS, 28220, "Abaqus job failed with code \"{0}\"", jobStatus));
                    	else
                    		jobLog.logWarn( new IString(CLASS, 28220, "Abaqus job failed with code \"{0}\"", jobStatus));
                    }
                    jobLog.logInfo(new IString(CLASS,78402, "Abaqus queue command returned {0} for job ID: {1}",new Object[]{jobStatus,jobId}));
	               
	               // For an .odb result with "::" in OdbFileNamesProperty, the params.txt produced
	               // for this job is renamed to "<job>.odb_params.txt" and queued for merging. A
	               // non-.odb result is parsed directly into the outputs without waiting.
	               if(resFileParam!=null)
	               {
	                    FileValueType resFileVal=(FileValueType)resFileParam.getValueObj();
	       		        String resPath = resFileVal.getLocalFileName();
	       		        File resFile = new File(resPath);
	       		        if(resPath.endsWith(".odb"))
	       		        {
		       		        if (((ScalarVariable)runEnv.getPropertyByTag("OdbFileNamesProperty")).getValueObj().getAsString().contains("::"))
		                 	{
		       		        	 File file = new File(this.runEnv.getLocalDir() + File.separator + "params.txt");
		       		        	 File paramsFile = new File(this.runEnv.getLocalDir() + File.separator + fName + "_" + "params.txt");
		                        	if(file.exists())
		                        	{
		                        	    try
		                        	    {
		                        	    	file.renameTo(paramsFile);
		                        	    	paramsFiles.add(paramsFile);
		    						} catch (Exception e) {
		    								jobLog.log(0, new IString(CLASS, 19974,"Error in renaming the params.txt file"));
		    						}
		                        	}
		                 	}
	       		        }
	       		        else
	       		        {
	               			updateOutputParamsGrid(resFile.getAbsolutePath(),false);
	       		        }
	               	}
                }
                // After all jobs, several params files are merged into params.txt, and params.txt
                // is parsed with no waiting (flag false); updateOutputParamsGrid throws when the
                // file does not exist.
                try
                {
                	if(paramsFiles.size() > 1)
                	{
                		MultipleCAE.createFinalParamOutputFile(paramsFiles, "params.txt");
                	}
                	updateOutputParamsGrid(runEnv.getLocalDir().getAbsolutePath() + File.separatorChar + "params.txt", false);
                }
                catch (IOException e) {
                	throw new RtException(e, new IString(CLASS,64792, "Error in updating the Parameter"));
                }
               }
               catch (Util.SysCommandFailedException sce) {
            	   // A launch failure from the system command layer ends the queue path with an
            	   // exception regardless of ignore.
            	   throw new RtException(sce, new IString(CLASS, 87984, "Abaqus queue command failed"));
               }
                
                // Same custom output handling as in the local path, applied after queue results
                // were read.
                if(((ScalarVariable) runEnv.getProperty("outputCustomScripts")).getValueObj().getAsBoolean())
                {
                   File outputFile = new File(runEnv.getLocalDir().getAbsolutePath() + File.separatorChar + "userscript_odb.py");
                   if(outputFile.exists())
                   {
                      String fileName = cmd.trim();
                      if (fileName.startsWith("\""))
                      {
                          String tempCmd = fileName.substring(1);
                          fileName = "\"" + tempCmd.substring(0, tempCmd.indexOf('"') + 1);
                      }
                      else if (fileName.indexOf(' ') != -1)
                      {
                          fileName = fileName.substring(0, fileName.indexOf(' '));
                      }       
                      
                      List<AbaqusParameter> outList = null;
                      try 
                      { 
                         outList = DBReader.extractUserOutputs(outputFile, fileName, false, usePython).getParamters();
                      }
                      catch (IOException e) 
                      { 
                          throw new RtException(e, ResMgr.getMessage(CLASS, 24554, "Error getting distributions")); 
                      }
                      
                      if (outList != null)
                      {
                         for (int i = 0; i < outList.size(); i++)
                         {
                            AbaqusParameter param = outList.get(i);
                            Variable element = null;
                            AbaqusParameter outParam = outParams.get(param.getName());
                            String outName = null;
                            if (outParam != null) {
                                outName = outParam.getDisplayName();
                            }
                            
                            if (outParam != null && runEnv.getContext().has(outName))
                            {
                               element = runEnv.getContext().get(outName);
                               if (element instanceof ScalarVariable)
                               {
                                  ((ScalarVariable) element).getValueObj().setValue(param.getValue());
                               }
                               else if (element instanceof ArrayVariable)
                               {
                                  ArrayVariable var = (ArrayVariable)element;
                                  var.setDimSize(param.getArrayDimensions());
                                  setArrayValues(var, param.getValueAsArray (), new int[0]);
                               }
                            }
                         }
                      }
                      return;
                   } 
                   jobLog.logWarn(new IString(CLASS, 24234, "Custom output script file does not exist: {0}", outputFile.getPath()));
                }
                return;
            }

            // Script path: a script is generated from gridScript, written to the run directory,
            // and either run locally (no plugin) or submitted through the Grid plugin together
            // with its input and output files.
            String uuid = "";
            String finalJob = "";
            String inputFile = "";
            // Unlike the other two paths, a missing input file here throws, and the input is
            // always rewritten because the didCae flag is not consulted.
            if (datFileParam != null)
            {
                inputFile = ((FileValueType) datFileParam.getValueObj()).getLocalFileName();
                if (!(new File(inputFile).exists()))
                    throw new RtException(ResMgr.getMessage(CLASS, 89425,
                            "There was an error preparing the run, please see abaqus.rpy (abaqus_rpy output file parameter) for more information."));
                createUpdatedInputFile(inputFile, false);
            }

            File scriptFile = null;
            // The script file name depends on the platform running this component, while line
            // endings below depend on the target machine type.
            String scriptFileName = "iSIGHT_script.bat";
            if (!Util.isWindowsPlatform())
            {
                scriptFileName = "iSIGHT_script.sh";
            }
            String path = runEnv.getLocalDir().getAbsolutePath() + File.separatorChar + scriptFileName;
            // Setup the script file
            try
            {
                scriptFile = new File(path);
                
                if (!scriptFile.exists())
                    scriptFile.createNewFile();
                
                if (!Util.isWindowsPlatform()) {
                   // The script must be executable on non-Windows platforms before it can be run
                   // directly.
                   Util.unixChmod(scriptFile, "+x");
                }

                // *WorkingDir* tokens become the absolute run directory; replaceAll treats the
                // replacement as a pattern replacement, so a backslash or dollar sign in the path
                // is interpreted by replaceAll.
                String gridScriptText = gridScript.replaceAll("\\*WorkingDir\\*", runEnv.getLocalDir().getAbsolutePath());
                // A new UUID replaces every *ID* token unless the grid is named SSH, where *ID* is
                // replaced by the empty string; the same uuid is later used to find an output
                // database named with it appended.
                if (!gridName.equalsIgnoreCase("SSH")) {
                   uuid = UUIDGenerator.getUUIDAsString();
                }
                gridScriptText = gridScriptText.replaceAll("\\*ID\\*", uuid);
                
                //
                // Handle token reduction (for design study reruns)
                //
                if (gridScriptText.indexOf("*StudyRunCount*") > 0) {
                
                	// *StudyRunCount* is replaced by "iads=<value>" only when the target release
                	// compares at or above 6.10 and getIads returns a value; otherwise the token
                	// is removed. The indexOf test requires the token to appear after the first
                	// character.
                	if (MachineType.compareReleases(targetMCTypeEnum.getDisplayName(),"6.10") >= 0) {
                			
                       String iadsArg = getIads(inputFile);
                       if (iadsArg == null) iadsArg = "";
                       if (iadsArg.length() > 0) {
                          gridScriptText = gridScriptText.replaceAll("\\*StudyRunCount\\*", "iads=" + iadsArg);
                       } else {
                          gridScriptText = gridScriptText.replaceAll("\\*StudyRunCount\\*", ""); 
                       }
                	} else {
                      gridScriptText = gridScriptText.replaceAll("\\*StudyRunCount\\*", "");                        		
                	}
                }
                
                // A regex for splitting the script into lines: "\\r\\n" matches CRLF for Windows
                // targets and "\\n" matches LF when targetMachineType starts with "Linux".
                String newLine = "\\r\\n";
                if (targetMCType.startsWith("Linux")) {
                    	newLine = "\\n";
                }   
                
                // Non-empty, non-comment script lines, used to find the final job name
                String scriptCommandLines[] = gridScriptText.split(newLine);
                String newScript = "";
                // Blank lines and lines whose first word is "rem" or "#" are dropped, so a job=
                // option in a comment is not taken as the final job.
                for (String line : scriptCommandLines)
                {
                    if (line.trim().length() > 0 && !line.split("\\s")[0].equalsIgnoreCase("rem") && !line.split("\\s")[0].equalsIgnoreCase("#"))
                        newScript = newScript + line + "\n";
                }
                
                // The first job= in the remaining lines names the final job; the value ends at the
                // first space, newline or tab. For "abaqus job=run7 input=m.inp\n" the space after
                // run7 comes first, giving "run7"; with no terminator at all, the rest of the text
                // is used.
                int finalJobPosition = newScript.indexOf("job=");
                if (finalJobPosition >= 0)
                {
                    int spacePosition = newScript.indexOf(' ', finalJobPosition);
                    int lineBreakPosition = newScript.indexOf('\n', finalJobPosition);
                    if (lineBreakPosition > -1 && (spacePosition < 0 || lineBreakPosition < spacePosition))
                        spacePosition = lineBreakPosition;
                    int tabPosition = newScript.indexOf('\t', finalJobPosition);
                    if (tabPosition > -1 && tabPosition < spacePosition)
                        spacePosition = tabPosition;
                    if (spacePosition >= 0)
                        finalJob = newScript.substring(finalJobPosition, spacePosition).replaceFirst("job=", "");
                    else
                        finalJob = newScript.substring(finalJobPosition).replaceFirst("job=", "");
                    // An .odb result is renamed to "<finalJob>.odb" in its own folder:
                    // "C:\\run\\m.odb" with finalJob "run7" becomes "C:\\run\\run7.odb". A path
                    // without the platform separator is left unchanged.
                    if (resFileParam != null)
                    {
                        FileValueType fileVal = (FileValueType) resFileParam.getValueObj();
                        String resPath = fileVal.getLocalFileName();
                        if (resPath.endsWith(".odb"))
                        {
                            int lastSlashLoc = resPath.lastIndexOf(File.separator);
                            if (lastSlashLoc >= 0)
                                fileVal.setLocalFileName(resPath.substring(0, lastSlashLoc + 1) + finalJob + ".odb");
                        }
                    }
                }
                
               PrintWriter pw = new PrintWriter(new FileWriter(path));
               // For Linux targets CRLF pairs are turned into LF before writing, so a template
               // edited on Windows still runs there; other targets keep the text as is.
               if (targetMCType.startsWith("Linux"))
               {
                    // swap newlines
                   gridScriptText = gridScriptText.replaceAll("\r\n", "\n");
               }
               pw.write(gridScriptText);
               pw.flush();
               pw.close();
            }
            catch (IOException ioe)
            {
                throw new RtException(ioe, ResMgr.getMessage(CLASS, 92299, "Error executing model"));
            }

            // Setup config file:
            String configPath = runEnv.getLocalDir().getAbsolutePath() + File.separatorChar + "config.txt";

            try
            {
                // Same config.txt writing as in the queue path; the file is listed among the grid
                // job's input files below.
                File configFile = new File(configPath);
                if (!configFile.exists()) 
                    configFile.createNewFile();
                PrintWriter writer = new PrintWriter(new FileWriter(configFile));
                writer.print(configString);
                writer.flush();
                writer.close();
            }
            catch (IOException ex)
            {
                throw new RtException(ex, new IString(CLASS, 18466, "Error rewriting input file"));
            }

            // The executable token, taken from cmd the same way as elsewhere, is passed to
            // DBReader.setupOutputFiles along with the target machine type.
            String cmdString = cmd.trim();
            if (cmdString.startsWith("\""))
            {
                String tempCmd = cmdString.substring(1);
                cmdString = "\"" + tempCmd.substring(0, tempCmd.indexOf('"') + 1);
            }
            else if (cmdString.indexOf(' ') != -1)
            {
                cmdString = cmdString.substring(0, cmdString.indexOf(' '));
            }
            try {
                DBReader.setupOutputFiles(targetMCTypeEnum, runEnv.getLocalDir().getAbsolutePath(), cmdString, false);
            } catch (IOException e) { throw new RtException(e, new IString(CLASS,69473 ,"Error setting up files for execution"));  }
            
            // The script itself is the only command element; everything the solver needs is inside
            // the script text.
            String scriptPathCmd[] = new String[1];
            scriptPathCmd[0] = (new File(path)).getAbsolutePath();

            jobLog.log(100, new IString(CLASS, 23626, "Running Abaqus in \"{0}\"", runEnv.getLocalDir()));
             
            // Setup output loggers
            OutputStreamLogger stdout = null;
            OutputStreamLogger stderr = null;
            if (logSTDOut)
            {
                stdout = new OutputStreamLogger("stdout: ", 100, (numLinesSTDOut - 1) / 2 + 1, null, jobLog);
            }
            if (logSTDErr)
            {
                stderr = new OutputStreamLogger("stderr: ", 100, (numLinesSTDErr - 1) / 2 + 1, null, jobLog);
            }

            // Log command string
            String commandStr = "";
            // Builds the logged command from the script path, leaving out any iads= token as the
            // other paths do.
            for (int i = 0; i < scriptPathCmd.length; i++) {
                if (scriptPathCmd[i].indexOf("iads=") == -1) {
                    commandStr += scriptPathCmd[i] + ' ';
                }
            }
            // Without a Grid plugin the script is run locally with the configured timeout, and
            // results are read with multiCpuCheckFlag true, so the wait settings apply.
            if (plugin == null)
            {
                jobLog.log(0, new IString(CLASS, 38410, "Command: {0}", commandStr));

                int result = Util.runSystemCommandStreams(
                		MultipleCAE.getValidCommand(scriptPathCmd), null, stdout,
                		stderr, null, runEnv.getLocalDir(), timeout, null, 
                		new String[]{"DSLS_CONFIG", "CATInstallPath"});
                // A non-zero exit fails the run unless ignore is on; with ignore on, results are
                // still read.
                if (result != 0)
                {
                    if (!ignore)
                        throw new RtException(new IString(CLASS, 31978, "Abaqus command failed with exit code {0}", result));
                    else
                        jobLog.logWarn(new IString(CLASS, 31978, "Abaqus command failed with exit code {0}", result));
                }

                // For an .odb result the values come from params.txt in the run directory, and
                // updateOutputParamsGrid waits for paramsdone.txt; any other result file is parsed
                // directly, waiting for its .sta file.
                if (resFileParam != null)
                {
                    FileValueType resFileVal = (FileValueType) resFileParam.getValueObj();
                    String resPath = resFileVal.getLocalFileName();
                    File resFile = new File(resPath);
                    if (resPath.endsWith(".odb"))
                    {
                    	updateOutputParamsGrid(runEnv.getLocalDir().getAbsolutePath() + File.separatorChar + "params.txt",true);
                    }
                    else
                    {
                        updateOutputParamsGrid(resFile.getAbsolutePath(),true);
                    }
                }
            }
            else
            {
                // Grid submission: the job carries every input and output file variable of the
                // context plus the script and its helper files, and submitJobAndWait blocks until
                // the grid job ends.
                jobLog.logInfo(new IString(CLASS, 41237, "Running {0} grid command: \"{1}\"", new Object[]
                { gridName, commandStr }));
                try
                {
                    // Get input/output files
                    if (inputFilesList == null) 
                    	inputFilesList = new ArrayList<String>();
                    else 
                    	inputFilesList.clear();
                    if (outputFilesList == null) 
                    	outputFilesList = new ArrayList<String>();
                    else 
                    	outputFilesList.clear();
                    // Walks the whole context, including arrays and aggregates, and sorts File
                    // variables into inputFilesList and outputFilesList by mode.
                    getInputOutputFiles(runEnv.getContext().getList());
                }
                catch (VariableException e)
                {
                    throw new RtException(e, new IString(CLASS, 33457, "Unable to get input/output file parameters. Something is very wrong."));
                }
                // The script, exec.exe and config.txt are sent with the job; params.txt and
                // paramsdone.txt are expected back, and paramsdone.txt is the marker
                // updateOutputParamsGrid can wait for.
                inputFilesList.add((new File(path)).getAbsolutePath());
                inputFilesList.add((new File(runEnv.getLocalDir().getAbsolutePath(), "exec.exe")).getAbsolutePath());
                inputFilesList.add((new File(runEnv.getLocalDir().getAbsolutePath(), "config.txt")).getAbsolutePath());
                outputFilesList.add((new File(runEnv.getLocalDir().getAbsolutePath(), "params.txt")).getAbsolutePath());
                outputFilesList.add((new File(runEnv.getLocalDir().getAbsolutePath(), "paramsdone.txt")).getAbsolutePath());

                String inputFiles[] = inputFilesList.toArray(new String[inputFilesList.size()]);
                String outputFiles[] = outputFilesList.toArray(new String[outputFilesList.size()]);

                // Suspend execution while the grid job runs
                runEnv.getExecutor().suspendingExecution();
                // Exit status of the last submission; it is only logged below, not checked.
                int result = -1;
                ArrayList<String> nameOfFiles = new ArrayList<String>();
                ArrayList<File> paramsFiles = new ArrayList<File>();
                // The finally block below resumes the executor whatever happens in the
                // submissions, matching the suspend just before this try.
                try
                {
                	// OdbFileNamesProperty decides below whether several result databases are
                	// expected, as in the other paths.
                	String data = ((ScalarVariable)runEnv.getPropertyByTag("OdbFileNamesProperty")).getValueObj().getAsString();
                    if (cfdOptions.trim().length() > 0)
                    {
                        ArrayList<String> tempList = new ArrayList<String>();
                        
                        for (String str : MultipleCAE.getValidCommand(scriptPathCmd))
                        {
                            tempList.add(str);
                        }
                        for (String str : cfdOptions.split(" "))
                        {
                            tempList.add(str);
                        }
                       
                        // The cfdOptions variant appends the options after the script path; either
                        // way the call waits for the grid job and copies output files back to the
                        // run directory.
                        result = plugin.submitJobAndWait(tempList.toArray(new String[0]), null, stdout, stderr, inputFiles, outputFiles, runEnv.getLocalDir(), jobLog);
                    }
                    else
                    {
                        result = plugin.submitJobAndWait(MultipleCAE.getValidCommand(scriptPathCmd), null, stdout, stderr, inputFiles, outputFiles, runEnv.getLocalDir(), jobLog);
                    }
                    String str = null;
                    String inp = "";
                    // Pairs input files with databases: each .inp output contributes its base name
                    // up to the first dot, and an .odb output sets str to its base name if it
                    // exists, or, if not, to "<last inp name><uuid>" when that database exists.
                    // Order matters, since the .odb test uses the last .inp name seen.
                    for(int i = 0; i < outputFiles.length; i++)
                    {
                    	String file = outputFiles[i];
                       	if(file.endsWith(".inp"))
                       	{
                       		File tempFile = new File(file);
                   		    inp = tempFile.getName().substring(0, tempFile.getName().indexOf("."));
                       		nameOfFiles.add(inp);
                       	}
                       	else if(file.endsWith(".odb"))
                        {
                       		File odbFile =new File(file);
                   			if(odbFile.exists())
                   			{
                   				str = odbFile.getName().substring(0, odbFile.getName().indexOf("."));
                   			}
                            else if(new File(odbFile.getParent() + File.separatorChar + inp + uuid + ".odb").exists())
               			    {
               			        // The odb carries the run id appended to the input name
               			        File tempFile1 =new File(odbFile.getParent() + File.separatorChar + inp + uuid + ".odb");
                                str = tempFile1.getName().substring(0, tempFile1.getName().indexOf("."));
               			    }
                        }
                    }
                    // input becomes the last recorded input name that str begins with; with names
                    // ["a","b"] and str "a1f3", input is "a".
                    String input = null;
                    for (int i = 0 ; i < nameOfFiles.size(); i++)
                    {
                    	if( str != null && str.startsWith(nameOfFiles.get(i)))
                    	{
                    		input = nameOfFiles.get(i);
                    	}
                    }
                    // With several databases, the params.txt returned by the first job is renamed
                    // to "<input>.odb_params.txt", and every other input is run as its own grid
                    // job whose params.txt is renamed likewise.
                    if( data.contains("::"))
                    {
                    	File file = new File(runEnv.getLocalDir().getAbsoluteFile() + File.separator + "params.txt");
                     	File paramsFile = new File(runEnv.getLocalDir().getAbsoluteFile() + File.separator + input + ".odb" + "_" + "params.txt");
                     	if(file.exists())
                     	{
                     		file.renameTo(paramsFile);
                         	paramsFiles.add(paramsFile);
                     	}
                     	try
                     	{
                     		for( int i = 0 ; i  < nameOfFiles.size(); i ++)
                     		{
                     			// Run the remaining input files that did not produce the first odb
                     			if(!str.startsWith(nameOfFiles.get(i)))
                     			{
                 					// MultipleCAE builds a temporary script for "<name>.odb" and
                 					// the matching output file list; the same script path command
                 					// is then submitted with that list.
                 					String []cmdParams = MultipleCAE.getOutFileArr(outputFiles, MultipleCAE.getTempScript(scriptFile, (nameOfFiles.get(i)+ ".odb")), runEnv.getLocalDir().getAbsolutePath());
                 					result = plugin.submitJobAndWait(MultipleCAE.getValidCommand(scriptPathCmd), null, stdout, stderr, inputFiles, cmdParams, runEnv.getLocalDir(), jobLog);	
                 					File tempFile = new File(runEnv.getLocalDir().getAbsoluteFile() + File.separator + "params.txt");
                                 	File tempParamsFile = new File(runEnv.getLocalDir().getAbsoluteFile() + File.separator + nameOfFiles.get(i) + ".odb" + "_" + "params.txt");
                                 	if(tempFile.exists())
                                 	{
                                 		tempFile.renameTo(tempParamsFile);
                                     	paramsFiles.add(tempParamsFile);
                                 	}
                     			}
                     		}
                     		// All collected params files are merged into params.txt, which the
                     		// result reading below parses.
                     		MultipleCAE.createFinalParamOutputFile(paramsFiles, "params.txt");
                     	}
                     	catch (IOException e)
                     	{
            		        jobLog.logError(new IString(CLASS, 8693, "Error(s) found in creation of output file needed to populate the data in Isight"));
            		        throw new RtException(new IString(CLASS, 8693, "Error(s) found in creation of output file needed to populate the data in Isight"));
            	        }
                    }
                }
                finally
                {
                    // Resumes the executor even when a submission throws, so the executor is not
                    // left suspended after a failed grid job.
                    runEnv.getExecutor().resumingExecution();
                }
                // Logs the last exit code together with the plugin's status text and job id; a
                // failed grid job does not throw here.
                jobLog.logInfo(new IString(CLASS, 90194, "{0} command returned {1, number} ({2}) for grid job ID: {3}",
                        new Object[]{gridName, new Integer(result), plugin.getJobStatusAsString(), plugin.getJobIDAsString()}));
                        
               // Results after a grid run are read without waiting (flag false), since
               // submitJobAndWait has already returned the output files.
               if (resFileParam != null)
               {
       	           FileValueType resFileVal = (FileValueType) resFileParam.getValueObj();
                   String resPath = resFileVal.getLocalFileName();
                   File resFile = new File(resPath);
                   if (resPath.endsWith(".odb"))
                   {
                   		updateOutputParamsGrid(runEnv.getLocalDir().getAbsolutePath() + File.separatorChar + "params.txt",false);
                   }
                   else
                   {
                          updateOutputParamsGrid(resFile.getAbsolutePath(),false);
                   }
                }
            }

		    // The .dat path is the input file's folder, up to its last backslash or slash, plus
		    // finalJob. "C:\\run\\m.inp" with "run7" gives "C:\\run\\run7.dat", and with no
		    // separator it gives "run7.dat".
		    String datFile = inputFile.substring(0 , Math.max(inputFile.lastIndexOf('\\'), inputFile.lastIndexOf('/')) + 1)+ finalJob +".dat";
            // Scans the final job's .dat (and .sta and .msg beside it) for error markers; a
            // missing .dat is silent in grid mode and counts as no error.
            boolean errFound = checkForError(datFile);
            if (errFound)
            {
                if (!ignore)
                {
                    throw new RtException(new IString(CLASS, 57991, "Error(s) found in .dat file."));
                }
                else
                {
                    jobLog.logWarn(new IString(CLASS, 57991, "Error(s) found in .dat file."));
                }
            }
            
            // Same custom output handling as in the other paths, applied after the script path
            // results.
            if(((ScalarVariable) runEnv.getProperty("outputCustomScripts")).getValueObj().getAsBoolean())
            {
               File outputFile = new File(runEnv.getLocalDir().getAbsolutePath() + File.separatorChar + "userscript_odb.py");
               if(outputFile.exists())
               {
                  String fileName = cmd.trim();
                  if (fileName.startsWith("\""))
                  {
                      String tempCmd = fileName.substring(1);
                      fileName = "\"" + tempCmd.substring(0, tempCmd.indexOf('"') + 1);
                  }
                  else if (fileName.indexOf(' ') != -1)
                  {
                      fileName = fileName.substring(0, fileName.indexOf(' '));
                  }       
                  
                  List<AbaqusParameter> outList = null;
                  try 
                  { 
                     outList = DBReader.extractUserOutputs(outputFile, fileName, false, usePython).getParamters();
                  }
                  catch (IOException e) 
                  { 
                      throw new RtException(e, ResMgr.getMessage(CLASS, 24554, "Error getting distributions")); 
                  }
                  
                  if (outList != null)
                  {
                     for (int i = 0; i < outList.size(); i++)
                     {
                        AbaqusParameter param = outList.get(i);
                        Variable element = null;
                        AbaqusParameter outParam = outParams.get(param.getName());
                        String outName = null;
                        if (outParam != null) {
                            outName = outParam.getDisplayName();
                        }
                        
                        if (outParam != null && runEnv.getContext().has(outName))
                        {
                           element = runEnv.getContext().get(outName);
                           if (element instanceof ScalarVariable)
                           {
                              ((ScalarVariable) element).getValueObj().setValue(param.getValue());
                           }
                           else if (element instanceof ArrayVariable)
                           {
                              ArrayVariable var = (ArrayVariable)element;
                              var.setDimSize(param.getArrayDimensions());
                              setArrayValues(var, param.getValueAsArray (), new int[0]);
                           }
                        }
                     }
                  }
                  return;
               } 
               jobLog.logWarn(new IString(CLASS, 24234, "Custom output script file does not exist: {0}", outputFile.getPath()));
            }
            return;
        }
        catch (RtGridInterruptedException gie)
        {
            // An interrupted grid job is terminated through the plugin before the interruption is
            // reported; termination errors are ignored.
            try
            {
                plugin.terminateJob();
            }
            catch (RtGridException e)
            {
            }
            throw new RtInterruptedException(gie, new IString(CLASS, 32200,
                    "Command execution was interrupted. Process was terminated."));
        }
        catch (RtGridCommandFailedException e)
        {
            throw new RtException(e, new IString(CLASS, 60124, "Command Execution Failed due to exception."));
        }
        catch (Util.SysCommandInterruptedException e)
        {
            // A locally run command that was interrupted leaves outputs zeroed again, so partial
            // values parsed before the interruption do not remain.
            zeroAllOutputs();
            throw new RtInterruptedException(e, new IString(CLASS, 32200,
                    "Command execution was interrupted. Process was terminated."));
        }
        catch (VariableException vex)
        {
            throw new RtException(vex, new IString(CLASS, 92061, "Error occurred while retrieving variables from Isight environment."));
        }
        catch (Util.SysCommandFailedException e)
        {
            throw new RtException(e, ResMgr.getMessage(CLASS, 19799, "Error executing job, system command failed"));
        }
        finally { AbaqusVars.CLEANUP = cleanup; }

    }

    /**
     * Returns the token reduction value for a design study run, or null. It proceeds only when the
     * context metadata "values hash" equals a fresh hash of the context values (or
     * SDKUtils.shouldForceR847() is true) and "iteration number" is present; any exception is
     * logged and yields null.
     */
    private String getIads(String filePath) {
    	//
    	// See if we need to and can append a token reduction value
    	//
    	if (filePath == null) {
    		return null;
    	}
    	
    	String iads = null;
    	Context context = runEnv.getContext();
    	
    	//
    	// Check metadata to see if context variables have changed
    	//
        boolean bForceOldWay = SDKUtils.shouldForceR847();
        // The stored hash marks which values the design study set; comparing it with the current
        // hash tells whether the context still holds those values.
        String oldHash = context.getMetaData("values hash");
        if (bForceOldWay || oldHash != null) {
            try {
            	String hash = SDKUtils.getValuesHash(context.getList(), false, false);
            	if (bForceOldWay || oldHash.equals(hash)) {
            		String iterNum = context.getMetaData("iteration number");
            		if (iterNum != null) {
                		int iIterNum = Integer.parseInt(iterNum);
                		// A missing or non-positive "batch size" falls back to 1, which makes the
                		// run count equal the iteration number.
                		String batchSizeStr = context.getMetaData("batch size");
                		int iBatchSize = -1;
                		if (batchSizeStr != null) {
                			iBatchSize = Integer.parseInt(batchSizeStr);
                		}
                		if (iBatchSize < 1) {
                			// Use default batch size
                			iBatchSize = 1;
                		}
                		// Run count is the iteration number divided by the batch size, rounded up:
                		// iteration 7 with batch 3 gives (7+2)/3 = 3, and iteration 6 with batch 3
                		// gives 8/3 = 2.
                		int iRunCount = (iIterNum + iBatchSize - 1) / iBatchSize;
                		jobLog.log(0, "batchNum = " + iRunCount + " , batchSize = " + iBatchSize);
                		// Iads.computeIads turns the input file path, run count and batch size
                		// into the value appended as iads=.
                		iads = Iads.computeIads(filePath, iRunCount, iBatchSize);
                		
                		return iads;
                	}
            	}
            } catch (Exception ex) {
            	jobLog.log(2, ex, ResMgr.getMessage(CLASS, 22702, "Error obtaining design study information - token reduction will not be applied."));
            }
        }
        return null;
    }
    
    
    /**
     * Turns the .cae model into an input file: writes execInp.py, writes a one-line command file
     * that runs "<exe> cae noGUI=<run dir>/execInp.py", runs it, and checks errors.txt. Any line
     * in errors.txt or a non-zero exit makes it throw, so execute only continues when CAE finished
     * cleanly.
     */
    public void execCae() throws RtException
    {
        try
        {
            // The executable normally comes from cmd; an empty cmd falls back to the "Abaqus
            // Command" preference of the component's metamodel.
            String cae = cmd;
            if (cae.length() == 0)
            {
                try
                {
                    cae = MetaModelManager.instance().lookupMetaModel("com.elranex.component.Abaqus").getPreferences()
                            .getPreference("Abaqus Command").getAsString();
                } catch (MetaModelException mme)
                {
                    throw new RtException(mme, ResMgr.getMessage(CLASS, 19381, "Could not get Abaqus command preference."));
                } catch (VariableException ve)
                {
                    throw new RtException(ve, ResMgr.getMessage(CLASS, 19381, "Could not get Abaqus command preference."));
                }
            }
            // Only the executable is kept: a quoted command keeps its quoted prefix, otherwise
            // everything from the first space on is dropped.
            if (cae.startsWith("\""))
            {
                String tempCmd = cae.substring(1);
                cae = "\"" + tempCmd.substring(0, tempCmd.indexOf('"') + 1);
            }
            else if (cae.indexOf(' ') != -1)
               cae = cae.substring(0, cae.indexOf(' '));  
            
            // The Python script is written only when there is an input variable, because
            // createPyUpdaterFile reads the .cae path from datFileParam.
            if (datFileParam != null)
                createPyUpdaterFile(runEnv.getLocalDir());
           
            File bat;

            // The command file is cmd.bat on Windows and cmd elsewhere; FileWriter truncates it so
            // each run writes a fresh single line.
            if (Util.isWindowsPlatform())
            {
                bat = new File(runEnv.getLocalDir().getAbsolutePath() + File.separatorChar + "cmd.bat");
            }
            else
            {
                bat = new File(runEnv.getLocalDir().getAbsolutePath() + File.separatorChar + "cmd");
            }

            try
            {
                if (!bat.exists()) 
                    bat.createNewFile();

                PrintWriter pw = new PrintWriter(new FileWriter(bat));
                pw.write(cae + " cae noGUI=\"" + runEnv.getLocalDir().getAbsolutePath() + File.separatorChar + "execInp.py\"");
                pw.flush();
                pw.close();
            }
            catch (IOException ex)
            {
                throw new RtException(ex, new IString(CLASS, 66759, "Error executing job, error creating cmd file."));
            }

            // This first value is replaced in both branches below: Windows runs the batch file
            // through the program from Util.findMakejob, and other platforms make the file
            // executable and run it directly.
            String scriptCommand[] = new String[1];
            scriptCommand[0] = "\"" + runEnv.getLocalDir().getAbsolutePath() + File.separatorChar + "cmd.bat\"";

            if (Util.isWindowsPlatform())
            {
                scriptCommand = new String[2];
                scriptCommand[0] = Util.findMakejob();
                scriptCommand[1] = "\"" + bat.getAbsolutePath() + '"';
            }
            else
            {
                // Chmod the abaqus file executable
                Util.unixChmod(bat, "+x");
                scriptCommand = new String[1];
                scriptCommand[0] = bat.getAbsolutePath();
            }

            // CAE runs without a timeout (0L) and without capturing its output; errors are
            // reported by the generated script through errors.txt instead.
            int runstatus = Util.runSystemCommand(MultipleCAE.getValidCommand(scriptCommand), null, null, null, null, runEnv.getLocalDir(), 0L, null,
                                                  new String[]
                    { 
                    "DSLS_CONFIG", "CATInstallPath"
                                                  });

            // The generated script appends every caught Python exception to errors.txt in the run
            // directory.
            File errorFile = new File(runEnv.getLocalDir().getAbsolutePath() + File.separatorChar + "errors.txt");

            if (errorFile.exists())
            {
                try
                {
                    BufferedReader reader = new BufferedReader(new FileReader(errorFile));
                    try
                    {
                    String line = reader.readLine();
                    while (line != null)
                    {
                    	// Lines carrying one of the known CAD or regeneration messages throw at
                    	// once with that message; other lines are logged as errors, and reading
                    	// continues.
                    	if (line.contains("Error while enabling CAD connection.")) 
                    		throw new RtException(new IString(CLASS, 75995, "{0}", line));
                    	else if (line.contains("Error while updating CATIA V5 parameters.")) 
                    		throw new RtException(new IString(CLASS, 75995, "{0}", "Error while updating CATIA V5 parameters."));
                    	else if (line.contains("CAD Connection port number not specified")) 
                    		throw new RtException(new IString(CLASS, 75995, "{0}", "CAD Connection port number not specified"));
                    	else if (line.contains("One or more instance of CATIA V5 already running on machine. All other instances of CATIA V5 must be closed.")) 
                    		throw new RtException(new IString(CLASS, 75995, "{0}", "One or more instance of CATIA V5 already running on machine. All other instances of CATIA V5 must be closed."));
                    	else if (line.contains("Either the assembly or mesh regeneration failed.")) 
                    		throw new RtException(new IString(CLASS, 75995, "{0}", "Either the assembly or mesh regeneration failed."));
                    	else 
                    		jobLog.logError(line);
                        line = reader.readLine();
                    }
                    }
                    finally
                    {
                        // The reader is closed even when a known message throws out of the loop.
                        reader.close();
                    }
                }
                catch (FileNotFoundException fnfe)
                {
                    throw new RtException(fnfe, ResMgr.getMessage(CLASS, 7949, "Could not read python script's error messages."));
                }
                catch (IOException ioe)
                {
                    throw new RtException(ioe, ResMgr.getMessage(CLASS, 7949, "Could not read python script's error messages."));
                }
            }
            // Existence of errors.txt alone fails the run, even when every line in it was only
            // logged.
            if (runstatus != 0 || errorFile.exists())
            {
                throw new RtException(new IString(CLASS, 89425,
                        "There was an error preparing the run, please see abaqus.rpy (abaqus_rpy output file parameter) for more information."));
            }
        }
        catch (Util.SysCommandFailedException e)
        {
            throw new RtException(e, new IString(CLASS, 19799, "Error executing job, system command failed"));
        }

    }

    // Writes the Abaqus/CAE python script that updates the model and writes the input file
    private void createPyUpdaterFile(File runDir) throws RtException
    {
        // Builds execInp.py in three stages: collect inputs (CAD export files, parameter values,
        // CAD parameter groups), write the CAE session setup (opening or upgrading the model, CAD
        // connection, CAD parameter updates), then write one update block per input parameter
        // followed by remeshing, user hooks and input file writing. Each generated block catches
        // its own Python exceptions and appends them to errors.txt, which execCae checks.
        try
        {
            String strSw2DraContexFiles = "";
            ArrayList<String> swFileNameArr = new ArrayList<String> ();
            ArrayList<Variable> vars = (ArrayList<Variable>) runEnv.getContext().getList();
            String strSolidWorksDLL = "";
            boolean isSw2AbqEnvSet = false;  
            // The sw2Abq property turns on collection of CAD export files: input File variables
            // whose reference path ends in _sldprt or _sldasm and whose description is
            // "Export2Abq".
            boolean bSw2abq = ((ScalarVariable)runEnv.getPropertyByTag("sw2Abq")).getValueObj().getAsBoolean();
            if (bSw2abq)
            {               
              for (Variable var : vars)
              {
                 if (var.getMode() == 1
                       && var.getType().equals("com.elranex.datatype.File"))
                 {                              
                    try
                    {
                       String strSw2DraContexFile = var.getReference().getFullPathName().toLowerCase();    
                       if(!strSw2DraContexFile.endsWith("_sldprt") && !strSw2DraContexFile.endsWith("_sldasm"))
                       {
                          continue;
                       }
                       // The SW2ABQ_PLUGIN_DLL_PATH environment variable is read for each matching
                       // file; when it is missing, a level 2 message is logged and the files are
                       // still collected, but no import lines are written for them later.
                       Map<String,String> envMap = System.getenv();
                       if(envMap.containsKey("SW2ABQ_PLUGIN_DLL_PATH"))
                       {
                          strSolidWorksDLL = envMap.get("SW2ABQ_PLUGIN_DLL_PATH");                      
                          strSolidWorksDLL = strSolidWorksDLL.trim();
                          // Quotes are removed and whitespace trimmed so the path can be embedded
                          // in the generated subprocess call.
                          strSolidWorksDLL = strSolidWorksDLL.replace("\"","");
                          isSw2AbqEnvSet = true;                            
                       }
                       else
                       {
                          jobLog.log(2, new IString(CLASS, 99715, "Environment variable SW2ABQ_PLUGIN_DLL_PATH is not defined. Hence SolidWorks-Abaqus Geometry Associativity will be ignored."));
                       }      

                       if(var.getDescription() != null && var.getDescription().equals("Export2Abq")) {
                          String strSwFileName = ((FileValueType)var.getReference().getValueObj()).getLocalFile().getAbsolutePath();
                          // Files are joined with a "##" separator; the trailing separator is cut
                          // off when the list is written into the script.
                          strSw2DraContexFiles = strSw2DraContexFiles + strSwFileName + "##";
                          swFileNameArr.add(strSwFileName);
                          if(strSw2DraContexFile.endsWith("_sldasm"))
                          {
                             jobLog.log(100, new IString(CLASS, 99716, "Adding SolidWorks assembly file \"{0}\" to the list of files to be exported to Abaqus/CAE",strSwFileName));
                             continue;
                          }
                          jobLog.log(100, new IString(CLASS,99717,"Adding SolidWorks part file \"{0}\" to the list of files to be exported to Abaqus/CAE",strSwFileName));
                       }
                    }
                    catch (Exception e)
                    {
                       // A failure on one file variable is logged and the loop continues with the
                       // next variable.
                       jobLog.log(3, e, new IString(CLASS, 99718, "Error while processing file parameter: {0}", var.getName()));
                    }                
                 }
              }     
              if(isSw2AbqEnvSet)
              {
                 jobLog.log(100, new IString(CLASS, 99719, "Environment variable: SW2ABQ_PLUGIN_DLL_PATH={0}", strSolidWorksDLL));
              }
            }
                  
            // The script sits in the run directory under the fixed name that the command file
            // refers to.
            File pyUpdaterFile = new File(runDir.getAbsolutePath() + File.separatorChar + "execInp.py");

            if (!pyUpdaterFile.exists())
                pyUpdaterFile.createNewFile();

            PrintWriter pw = new PrintWriter(new FileWriter(pyUpdaterFile));

            pw.write("# Code Automatically generated by Isight\n\n");
            pw.write("import os\n");
            pw.write("import subprocess\n");
            pw.write("from abaqus import *\n");
            pw.write("from abaqusConstants import *\n");
            pw.write("import __main__\n");
            pw.write("import section\n");
            pw.write("import regionToolset\n");
            pw.write("import displayGroupMdbToolset as dgm\n");
            pw.write("import part\n");
            pw.write("import material\n");
            pw.write("import assembly\n");
            pw.write("import step\n");
            pw.write("import interaction\n");
            pw.write("import load\n");
            pw.write("import mesh\n");
            pw.write("import job\n");
            pw.write("import sketch\n");
            pw.write("import visualization\n");
            pw.write("import xyPlot\n");
            pw.write("import displayGroupOdbToolset as dgo\n");
            pw.write("import connectorBehavior\n");
            pw.write("import textRepr\n");
            pw.write("import sys\n");

            pw.write("from sys import exit\n");
            pw.write("from section import *\n\n");

            // remeshParts and needs_remeshing are Python globals that the parameter update blocks
            // append to or set, and the closing block reads them to decide which parts to
            // regenerate and mesh.
            pw.write("remeshParts = []\n");
            pw.write("needs_remeshing = 0\n");
            HashMap<String, Variable> abqVars=new HashMap<String, Variable>();      

            ArrayList<String> valuesObjectStrings = new ArrayList<String>();
            ArrayList<String> valuesObjectNames = new ArrayList<String>();
            // Collects every input or input-output variable that is not a File; the names and
            // values become the Python dict "values" that the user hooks receive, and variables
            // whose name contains "ABQ_" are also kept for the CAD parameter update.
            Iterator varIter = runEnv.getContext().getIterator();
            while (varIter.hasNext())
            {
                Variable var = (Variable) varIter.next();

                // Don't do anything with this variable if it's not an input or
                // input-output parameter
                if (!(var.getMode() == 1 || var.getMode() == 3)
                        || var.getType().equals("com.elranex.datatype.File"))
                    continue;

                if (var instanceof ScalarVariable)
                {
                    valuesObjectNames.add(var.getName());
                    
                    if (var.getName().contains("ABQ_"))
                    {
                       abqVars.put(var.getName(), var);
                    }
                    
                    valuesObjectStrings.add(((ScalarVariable) var).getValueObj().getAsString());
                }
                else if (var instanceof ArrayVariable)
                {
                    valuesObjectNames.add(var.getName());
                    // Arrays are written as nested Python tuples by generateArrayString.
                    valuesObjectStrings.add(generateArrayString((ArrayVariable) var, 0, new int[0]));
                }
            }
            
            pw.write("values = {");
            for (int j = 0; j < valuesObjectNames.size(); j++)
            {
                if (j != 0)
                    pw.write(", ");
                // Values are embedded in single quotes, so backslashes are doubled and quotes
                // escaped: the value C:\a'b is written as 'C:\\a\'b'. Every value, numeric or not,
                // reaches Python as a string.
                pw.write("'" + valuesObjectNames.get(j) + "': '" + valuesObjectStrings.get(j).replace("\\", "\\\\").replace("'", "\\'") + "'");
            }
            pw.write("}\n\n");
            
            // The .cae path is the resolved file name with any "{rundir}" replaced by the run
            // directory, or the local file name when no resolved name exists; caeDir is its parent
            // folder, or null when the path has no folder part.
            FileValueType fileDescriptor = (FileValueType) datFileParam.getValueObj();
            String caePath = fileDescriptor.getResolvedFileName();
            if (caePath == null) {
                caePath = fileDescriptor.getLocalFileName();
            } else if (caePath.indexOf("{rundir}") != -1) {
                caePath = caePath.replace("{rundir}", runEnv.getLocalDir().getAbsolutePath());
            }
            String caeDir = (new File(caePath)).getParent();
            
            Map<String, String> catParamMap = new HashMap<String, String>(); 
            
            Iterator<String> catIter = catParams.keySet().iterator();
            String installDir = runEnv.getLocalDir().getAbsolutePath();
            // Binding to port 0 lets the operating system choose a free port; the socket is closed
            // at once and only the number is used, written into the script's CAD connection calls.
            ServerSocket servSock = new ServerSocket(0);
            int portNum = servSock.getLocalPort();
            servSock.close();
            
            // Checked after getAbsolutePath, so this branch is reached only if that call returns
            // null.
            if (installDir == null)
            {
               jobLog.log(3, ResMgr.getMessage(CLASS, 99669, "Could not locate Runtime directory."));
               throw new RuntimeException(ResMgr.getMessage(CLASS, 99669, "Could not locate Runtime directory."));
            }
            
            // CAD parameter groups are built only when both catParams and the ABQ_ context
            // variables are present; each definition must match a context variable by its display
            // name.
            if (!catParams.isEmpty() && !abqVars.isEmpty())
            {
                boolean hasCATParam = false;
                while (catIter.hasNext())
                {
                    String key = catIter.next();
                    AbaqusInputParameter param = catParams.get(key);
                    
                    if (abqVars.containsKey(param.getDisplayName()))
                    {
                       hasCATParam=true;
                       ScalarVariable sVar = (ScalarVariable) abqVars.get(param.getDisplayName());  
                       
                       // The titles are split on "::": part 3 names the CAD assembly and the
                       // optional part 4 a sub-assembly. Fewer than four parts throws, which
                       // surfaces as the generic "Error rewriting input file".
                       String[] nameTitlesSplit = param.getNameTitles().split("::");
                       String assembly = nameTitlesSplit[3];
                       String subAssembly = "";
                       if(nameTitlesSplit.length > 4)
                       {
                          subAssembly = nameTitlesSplit[4];
                       }
                       
                       // This title value means the CAD root could not be resolved, so the update
                       // cannot be written and the run fails.
                       if (assembly.equals("Root cannot be resolved.")) {
                    	   jobLog.logWarn(new IString(CLASS, 99670, "Some CATIA parameters selected by user could not be updated because of missing eaf files"));
                    	   throw new RtException(new IString(CLASS, 99670, "Some CATIA parameters selected by user could not be updated because of missing eaf files"));
                       }
                       
                       String origName = param.getOriginalName(); 
                       if (sVar != null)
                       {
                          String newValue = sVar.getValueObj().getAsString();
                          String[] nameInfo = origName.split("__");
                          String elemName = nameInfo[2];
                          String partName = nameInfo[1];
                          
                          // Group key: the original name up to its last "__", plus the assembly
                          // and optional sub-assembly. For original name "Model-1__Part-1__d1" and
                          // assembly "C:/cad/a.prt", the key is "Model-1__Part-1__C:/cad/a.prt".
                          String assemblyPart = origName.substring(0,origName.lastIndexOf("__")) + "__" + assembly;
                          if(subAssembly.length() > 0)
                          {
                             assemblyPart += "__" + subAssembly; 
                          }
                          
                          String mapEntry;
                          if (catParamMap.isEmpty() == false && catParamMap.containsKey(assemblyPart))
                          {
                             mapEntry = catParamMap.get(assemblyPart);
                          }
                          else
                          {               
                             catParamMap.put(assemblyPart, "");
                             mapEntry = "";
                          }
             
                          // Each parameter adds a tuple to its group's text, for example
                          // "('Part-1', 'd1', 25.0), ". The value is written unquoted, so it must
                          // be valid Python, and the trailing comma keeps a one-entry group a
                          // tuple.
                          catParamMap.put(assemblyPart, mapEntry + "('" + InputUpdater.getSubstitutedName(partName) + "', '" + elemName + "', " + newValue + "), " );
                       }                     
                    }                                       
                }
                if(hasCATParam)
                {
                   // The CAT_CAI_BAT_FILE environment variable must be set and name an existing
                   // file before any CAD connection code is written; only its existence is checked
                   // here.
                   Map<String,String> envMap = System.getenv();
                   if(!envMap.containsKey("CAT_CAI_BAT_FILE"))
                   {
                      jobLog.logError(new IString (CLASS, 99769, "Required environment variable 'CAT_CAI_BAT_FILE' for CAI does not exists"));
                      throw new RtException(new IString (CLASS, 99769, "Required environment variable 'CAT_CAI_BAT_FILE' for CAI does not exists"));
                   }
                   String batFile = envMap.get("CAT_CAI_BAT_FILE").trim() ;
                   File file = new File(batFile);
                   if(!file.exists())
                   {
                      jobLog.logError(new IString (CLASS, 99768, "Required environment variable 'CAT_CAI_BAT_FILE' for CAI points to a file {0} which does not exists." ,batFile));
                      throw new RtException(new IString (CLASS, 99768, "Required environment variable 'CAT_CAI_BAT_FILE' for CAI points to a file {0} which does not exists." ,batFile));
                   }
                   
                   // The script first enables a CAD connection on the chosen port; a failure
                   // writes a known message to errors.txt, which execCae turns into an exception,
                   // and stops the script.
                   pw.write("try:\n");
                   pw.write("    session.enableCADConnection(CADName='CATIA V5', portNum=" + portNum + ")\n");
                   pw.write("except Exception, ex:\n");
                   pw.write("    # write the error to an error file\n");
                   pw.write("    errFile = open('errors.txt','a')\n");
                   pw.write("    errFile.write(str(ex))\n");
                   pw.write("    errFile.write('Error while enabling CAD connection.')\n");
                   pw.write("    errFile.close()\n");
                   pw.write("    exit()\n\n");
                   
                   // The helper program is unpacked from the jar into a temp file in the run
                   // directory, and its path is given forward slashes so it can be embedded in a
                   // Python string.
                   File exeFile = File.createTempFile("CATConn", ".exe", new File(installDir));
                   FileExtractor.unpack("/com/elranex/component/abaqus/util/python/OpenCATIAandEnableCADConnection.exe", exeFile);
                   String exePath = exeFile.getAbsolutePath();
                   if(exePath.contains("\\") || exePath.indexOf(File.separatorChar) != -1)
                   {
                      exePath = exePath.replace(File.separatorChar, '/').replace("\\", "/");
                   }

                   pw.write("try:\n");
                   
                   // The generated code removes CATDICTIONARYPATH from the environment while the
                   // helper runs and puts it back afterwards when the saved value is longer than
                   // one character.
                   pw.write("    catDictPath=''\n");
                   pw.write("    if (os.environ.has_key('CATDICTIONARYPATH')):\n");
                   pw.write("        catDictPath = os.environ['CATDICTIONARYPATH']\n");  
                   pw.write("        del os.environ['CATDICTIONARYPATH']\n");
                   pw.write("    subprocess.call(['" + exePath + "', '" + portNum + "'])\n");                                     
                   pw.write("    if (catDictPath.__len__() > 1):\n");                         
                   pw.write("        os.environ['CATDICTIONARYPATH']=catDictPath\n");    
                     
                   pw.write("    session.setCADPortNumber(CADName='CATIA V5', Port=" + portNum + ")\n");
                   pw.write("except Exception, ex:\n");
                   pw.write("    # write the error to an error file\n");
                   pw.write("    errFile = open('errors.txt','a')\n");
                   pw.write("    errFile.write(str(ex))\n");
                   pw.write("    errFile.write('Error while enabling CAD connection.')\n");
                   pw.write("    errFile.close()\n");
                   pw.write("    exit()\n\n");
                }
            }
            
            pw.write("# Open the .cae file\n");
            pw.write("# Perform upgrade if necessary\n");
            pw.write("upgraded_cae=0\n");
            pw.write("# convert Windows path to Unix path if necessary\n");
            // Raw string literals keep Windows backslashes intact, and replace() then converts
            // them to forward slashes in Python; without a folder the names are used as given and
            // the upgraded copy goes to the current directory.
            if (caeDir != null)
            {
                pw.write("caeFilePath = r\"" + caePath + "\".replace(\"\\\\\", \"/\")\n");
                pw.write("upgradeCaeFilePath = os.path.join(r\"" + caeDir + "\",'upgraded.cae').replace(\"\\\\\", \"/\")\n");
            }
            else
            {
                pw.write("caeFilePath = '" + caePath + "'\n");
                pw.write("upgradeCaeFilePath = 'upgraded.cae'\n");
            }
            pw.write("try:\n");
            pw.write("    mdb = openMdb(caeFilePath)\n");
            
            // When CAD export files were collected, the script displays the root assembly, enables
            // the CAD connection, runs the extracted export program on the file list, imports each
            // exported .eaf file and meshes every instance; errors there are written to errors.txt
            // without stopping the script.
            if(swFileNameArr.size() > 0) {               
               pw.write("    session.viewports['Viewport: 1'].setValues(displayedObject=None)\n");
               pw.write("    a = mdb.models[session.sessionState[session.currentViewportName]['modelName']].rootAssembly\n");
               pw.write("    session.viewports['Viewport: 1'].setValues(displayedObject=a)\n");
               pw.write("    session.viewports['Viewport: 1'].assemblyDisplay.setValues(optimizationTasks=OFF, geometricRestrictions=OFF, stopConditions=OFF)\n");
               pw.write("    session.viewports['Viewport: 1'].assemblyDisplay.setValues(interactions=ON, constraints=ON, connectors=ON, engineeringFeatures=ON)\n");          
               
               File swExportExeFile = File.createTempFile("SW_ExportToAbqCae", ".exe", new File(installDir));
               FileExtractor.unpack("/com/elranex/component/abaqus/util/python/SW_ExportToAbqCae.exe", swExportExeFile);   
               
               pw.write("    session.enableCADConnection(CADName='SolidWorks')\n");            
               pw.write("    try:\n");
               pw.write("        session.viewports['Viewport: 1'].partDisplay.geometryOptions.setValues(referenceRepresentation=ON)\n");                                          
               // Drops the final "##" so the program receives a clean list: "C:/w/a##C:/w/b##"
               // becomes "C:/w/a##C:/w/b". The plugin path and the list are joined with a "$" into
               // a single argument.
               String swFiles = strSw2DraContexFiles.substring(0,strSw2DraContexFiles.length()-2);
               pw.write("        subprocess.call([\"" + swExportExeFile.getName() + "\", \"" + strSolidWorksDLL.replace("\\","/")+"$"+swFiles.replace("\\","/") + "\"]);\n");
               
               for (String swPartFileName : swFileNameArr) 
               {
                  File swPartFile = new File(swPartFileName);
                  if (isSw2AbqEnvSet && !swPartFileName.isEmpty()) 
                  {                     
                     // Each file's .eaf is expected in an ExportToAbq folder beside it, named
                     // after the file up to its first dot: "C:\\w\\a.x" gives
                     // "C:\\w\\ExportToAbq\\a.eaf"; backslashes are doubled for the Python string.
                     pw.write("        mdb.models[session.sessionState[session.currentViewportName]['modelName']].rootAssembly.importEafFile(filename='" + (swPartFile.getParent() + File.separatorChar + "ExportToAbq" + File.separatorChar + swPartFile.getName().substring(0, swPartFile.getName().indexOf(".")) + ".eaf'").replace("\\", "\\\\") + ")\n");
                  }
               }
               
               pw.write("        modelsList = mdb.models.keys()\n");
               pw.write("        for assembly in modelsList:\n");
               pw.write("            rootAsm = mdb.models[assembly].rootAssembly\n");
               pw.write("            instancesList = rootAsm.instances.keys()\n");
               pw.write("            for instance in instancesList:\n");
               pw.write("                inst = (rootAsm.instances[instance], )\n");
               pw.write("                thisInstance = rootAsm.instances[instance]\n");
               pw.write("                if thisInstance.dependent == 0:\n");
               pw.write("                    rootAsm.generateMesh(regions=inst)\n");
               pw.write("                else:\n");                          
               pw.write("                    p = thisInstance.part\n");
               pw.write("                    p.generateMesh()\n");     
               pw.write("            rootAsm.regenerate()\n");
                                          
               pw.write("    except Exception, ex:\n");
               pw.write("        errFile = open('errors.txt','a')\n");
               pw.write("        errFile.write(str(ex));\n");
               pw.write("        errFile.close();\n");
            }
            
            // An MdbError mentioning an incompatible release makes the script upgrade the model
            // into upgraded.cae and open that copy; any other error, or a failed upgrade, is
            // written to errors.txt and the script exits with status 1.
            pw.write("except MdbError, ex:\n");
            pw.write("    # search for incompatible release number error message\n");
            pw.write("    # automatically upgrade the cae file if this message is detected\n");
            pw.write("    if(str(ex).find('incompatible release number') > -1):\n");
            pw.write("        upgradeMdb(caeFilePath, upgradeCaeFilePath)\n");
            pw.write("        upgraded_cae=1\n");
            pw.write("        if(os.path.exists(upgradeCaeFilePath)):\n");
            pw.write("            mdb = openMdb(upgradeCaeFilePath)\n");
            pw.write("        else:\n");
            pw.write("            # write the error to an error file\n");
            pw.write("            errFile = open('errors.txt','a')\n");
            pw.write("            errFile.write(str(ex))\n");
            pw.write("            errFile.close()\n");
            pw.write("            exit(1)\n");
            pw.write("    else:\n");
            pw.write("        # write the error to an error file\n");
            pw.write("        errFile = open('errors.txt','a')\n");
            pw.write("        errFile.write(str(ex))\n");
            pw.write("        errFile.close()\n");
            pw.write("        exit(1)\n");
            pw.write("models = mdb.models\n\n");
            
            // After an upgrade every part and root assembly is unlocked and the model saved, so
            // the parameter updates below can modify them.
            pw.write("if(upgraded_cae):\n");
            pw.write("    for modelKey in models.keys():\n");
            pw.write("        model = models[modelKey]\n");
            pw.write("        parts = model.parts\n");
            pw.write("        for partKey in parts.keys():\n");
            pw.write("            part = parts[partKey]\n");
            pw.write("            part.Unlock()\n");
            pw.write("        a = model.rootAssembly\n");
            pw.write("        a.unlock()\n");
            pw.write("    mdb.save()\n\n");
            
            // One block per CAD parameter group, numbered paramFile1.par_abq, paramFile2.par_abq
            // and so on in the run directory: write the modified parameters, then push them to the
            // CAD session.
            if (!catParams.isEmpty())
            {
                Iterator<String> assemblyIter = catParamMap.keySet().iterator();
                int fileNum = 1;
                boolean hasException = false;
                
                if (catParamMap.size() > 0)
                {
                    pw.write("try:\n");
                    hasException = true;
                }

                while (assemblyIter.hasNext())
                {
                    String assemblyPart = assemblyIter.next();
                    // The key splits on "__" into model, part and CAD reference, plus an optional
                    // fourth element from the sub-assembly; model and part names pass through
                    // InputUpdater.getSubstitutedName.
                    String[] assemblyPartArray = assemblyPart.split("__");
                    
                    assemblyPartArray[0] = InputUpdater.getSubstitutedName(assemblyPartArray[0]);
                    assemblyPartArray[1] = InputUpdater.getSubstitutedName(assemblyPartArray[1]);
                                        
                    String paramVars = catParamMap.get(assemblyPart);                  
                    String paramFilePath = (runEnv.getLocalDir().getAbsolutePath() +
                                                                  File.separatorChar + "paramFile" + fileNum + ".par_abq").replace("\\", "/");
                    // A reference containing "/", "\\" or ":" is used as the CAD part file path,
                    // with backslashes turned into forward slashes; otherwise it is a file name
                    // under the run directory's CADFiles folder.
                    if ((assemblyPartArray[2].contains("/")) || (assemblyPartArray[2].contains("\\")) || (assemblyPartArray[2].contains(":")))
                    {
                        String CADPartPath = "";
                        if (assemblyPartArray[2].contains("\\"))
                        {
                            CADPartPath = assemblyPartArray[2].replace("\\", "/");
                        }
                        else if (assemblyPartArray[2].contains("\\\\"))
                        {
                            CADPartPath = assemblyPartArray[2].replace("\\\\", "/");
                        }
                        else
                        {
                            CADPartPath = assemblyPartArray[2];
                        }
                        pw.write("    mdb.models['" + assemblyPartArray[0] + "'].parts['" + assemblyPartArray[1] + "']" +
                                  ".writeCADParameters(paramFile='" + paramFilePath + "'," + " modifiedParams=(" + paramVars + "))\n");                         
                        pw.write("    session.updateCADParameters(modelName='" + assemblyPartArray[0] + "', CADName='CATIA V5', parameterFile='" + paramFilePath + "', CADPartFile='" + CADPartPath + "')\n");
                    }
                    else
                    {
                        // A plain file name is first associated with the part: one path when the
                        // key had three elements, two CADFiles paths when it had a sub-assembly,
                        // before the parameters are written and pushed.
                        if (assemblyPartArray.length == 3)
                        {
                            pw.write("    mdb.models['" + assemblyPartArray[0] + "'].parts['" + assemblyPartArray[1] + "']" +
                                              ".setAssociatedCADPaths('" + assemblyPartArray[2] + "', )\n");
                        }
                        else if (assemblyPartArray.length > 3)
                        {
                            String path1 = (runEnv.getLocalDir().getAbsolutePath() + "\\CADFiles\\" + assemblyPartArray[2]).replace("\\", "/");
                            String path2 = (runEnv.getLocalDir().getAbsolutePath() + "\\CADFiles\\" + assemblyPartArray[3]).replace("\\", "/");
                            pw.write("    mdb.models['" + assemblyPartArray[0] + "'].parts['" + assemblyPartArray[1] + "']" +
                                              ".setAssociatedCADPaths('" + path1 + "', '" + path2 + "')\n");
                        }
                        pw.write("    mdb.models['" + assemblyPartArray[0] + "'].parts['" + assemblyPartArray[1] + "']" +
                                          ".writeCADParameters(paramFile=r'" + paramFilePath + "'," + " modifiedParams=(" + paramVars + "))\n");
                        pw.write("    session.updateCADParameters(modelName='" + assemblyPartArray[0] + "', CADName='CATIA V5', parameterFile=r'" + paramFilePath + "', CADPartFile=r'" + runEnv.getLocalDir().getAbsolutePath().replace("\\", "/") + "/CADFiles/" + assemblyPartArray[2] + "')\n");
                    }
                    fileNum++;
                }                
                // The try opened above is closed with a handler that records a known message in
                // errors.txt, which execCae turns into an exception.
                if (hasException)
                {
                    pw.write("except Exception, ex:\n");
                    pw.write("    # write the error to an error file\n");
                    pw.write("    errFile = open('errors.txt','a')\n");
                    pw.write("    errFile.write(str(ex))\n");
                    pw.write("    errFile.write('Error while updating CATIA V5 parameters.')\n");
                    pw.write("    errFile.close()\n\n");
                }
                // After CAD updates every instance in every model is meshed (independent ones
                // through the assembly, dependent ones through their part) and the assembly is
                // regenerated.
                pw.write("try:\n");                
                pw.write("    modelsList = mdb.models.keys()\n");
                pw.write("    for assembly in modelsList:\n");
                pw.write("        rootAsm = mdb.models[assembly].rootAssembly\n");
                pw.write("        instancesList = rootAsm.instances.keys()\n");
                pw.write("        for instance in instancesList:\n");
                pw.write("            inst = (rootAsm.instances[instance], )\n");
                pw.write("            thisInstance = rootAsm.instances[instance]\n");
                pw.write("            if thisInstance.dependent == 0:\n");
                pw.write("                rootAsm.generateMesh(regions=inst)\n");
                pw.write("            else:\n");                          
                pw.write("                p = thisInstance.part\n");
                pw.write("                p.generateMesh()\n\n");                        
                pw.write("        rootAsm.regenerate()\n");
                // When CAD parameter groups were written, another helper program is unpacked and
                // called at the end of the meshing block.
                if (hasException)
                {                	
                	File exitExeFile = File.createTempFile("CATExit", ".exe", new File(installDir));
                    FileExtractor.unpack("/com/elranex/component/abaqus/util/python/CatClose.exe", exitExeFile);
                    String exePath = exitExeFile.getAbsolutePath();
                    if(exePath.contains("\\") || exePath.indexOf(File.separatorChar) != -1)
                    {
                        exePath = exePath.replace(File.separatorChar, '/').replace("\\", "/");
                    }                	
                    pw.write("    subprocess.call(['"+exePath+"'])\n");
                }
                
                pw.write("except Exception, ex:\n");
                pw.write("    # write the error to an error file\n");
                pw.write("    errFile = open('errors.txt','a')\n");
                pw.write("    errFile.write(str(ex))\n");
                pw.write("    errFile.write('Either the assembly or mesh regeneration failed.')\n");
                pw.write("    errFile.close()\n\n");
            }

            // custom update script
            pw.write("try:\n");
            // A userscript_cae_pre.py in the run directory, if present, is imported and given the
            // model database and the values dict before any parameter is updated; its errors are
            // recorded without stopping the script.
            pw.write("    if os.path.exists('userscript_cae_pre.py'):\n");
            pw.write("        import userscript_cae_pre\n");
            pw.write("        userscript_cae_pre.runUserScript(mdb, values)\n");

            pw.write("except Exception, ex:\n");
            pw.write("    # write the error to an error file\n");
            pw.write("    errFile = open('errors.txt','a')\n");
            pw.write("    errFile.write(str(ex))\n");
            pw.write("    errFile.close()\n\n");
            
            pw.write("# Setup the parameters\n");

            // Sorts each input definition that has a context variable: parameters whose titles
            // have FEATURE as the third part are grouped per model, part and feature key, split
            // into sketch parameters (name ending in _sketch) and the rest; all others go to list
            // unchanged.
            Iterator<AbaqusInputParameter> paramIter = inpParams.values().iterator();
            
            // Number of sketch parameters over all features
            int featureParametersCount  = 0;
            
            HashMap<String, FeatureParameters> mapOfFeatureParamsList = new HashMap<String, FeatureParameters>();
            ArrayList<AbaqusInputParameter> list= new ArrayList<AbaqusInputParameter>();
            // Features that have at least one sketch parameter
            HashMap<String, Boolean> featureHasSketch = new HashMap<String, Boolean>();
            while (paramIter.hasNext())
            {
                AbaqusInputParameter param = paramIter.next();                
                if (!runEnv.getContext().hasParameter(param.getDisplayName())) 
                {
                    continue;
                }
            	String[] nameTitlesSplit = param.getNameTitles().split("::");
            	String[] nameInfoSplit = param.getOriginalName().split("__");
            	
            	// A feature key is built from the first three "__" parts of the original name:
            	// "Model-1__Part-1__Cut-1__d" gives "Model-1::Part-1::Cut-1" after name
            	// substitution. Feature parameters with fewer than three parts are skipped
            	// entirely.
            	if (nameTitlesSplit.length > 2 && "FEATURE".equals((nameTitlesSplit[2].toUpperCase()))) 
            	{      	
            		if(nameInfoSplit.length > 2)
            		{
            			String set1 = InputUpdater.getSubstitutedName(nameInfoSplit[0]) + "::" + InputUpdater.getSubstitutedName(nameInfoSplit[1]) + "::" + InputUpdater.getSubstitutedName(nameInfoSplit[2]);                  
                		if(mapOfFeatureParamsList.containsKey(set1) == false) 
                		{
                			mapOfFeatureParamsList.put(set1, new FeatureParameters());           			
                		}
                		FeatureParameters featureParams = mapOfFeatureParamsList.get(set1);                 		
                		if (param.getName().toLowerCase().endsWith("_sketch"))
                		{
                			ArrayList<AbaqusInputParameter> sketchParamsList = featureParams.getSketchParamsList();                                        
                			sketchParamsList.add(param);
                			featureParams.setSketchParamsList(sketchParamsList);
                			featureHasSketch.put(set1, true);
                			// Counts sketch parameters over all features; the write loop compares
                			// its running total with this to spot the very last sketch parameter.
                			featureParametersCount++;
                			continue;
        				}
        				ArrayList<AbaqusInputParameter> nonSketchParamsList = featureParams.getNonsketchParamsList();                                    
        				nonSketchParamsList.add(param); 
        				featureParams.setNonsketchParamsList(nonSketchParamsList);
        			}
        			continue;
				}
				// Add all non-feature parameters to the list without any
				// modifications
				list.add(param);
            } 	
            
            // Non-feature parameters are written first, in list order; only the first gets first1
            // true, which InputUpdater.getUpdateLines receives as its last argument.
            int set1Count = 0;
            String cmdForRemesh = "";
            if(mapOfFeatureParamsList.isEmpty())
            {
                // With no feature parameters, needs_remeshing is set to 0 after the last
                // non-feature block.
                cmdForRemesh = "\nneeds_remeshing = 0 ";
            }
            for (AbaqusInputParameter param:list) 
            {
                boolean first1;
                if(++set1Count == 1)
                {
                    first1 = true;
                } else {
                    first1 = false;
                }
                Variable paramVar = runEnv.getContext().getParameter(param.getDisplayName());
                pw.write("\n# Code to update non feature parameter: " + param.getDisplayName() + "\n");
                pw.write(InputUpdater.getUpdateLines(param, paramVar, false, first1) + (set1Count == list.size() ? cmdForRemesh : "") + "\n\n");
            }
            
            // Feature groups are written in HashMap iteration order; k counts groups so the last
            // one can be recognised.
            Iterator<Map.Entry<String, FeatureParameters>> entries = mapOfFeatureParamsList.entrySet().iterator();
            int k = 0;
            boolean lastFeatureWithoutSketch = false;
            boolean isLastSketchPara = false;
            int sketchTotal = 0;
            boolean first = false;
            ArrayList<String> storeExceptionPartName = new ArrayList<String> ();
            while(entries.hasNext())                
            {                    
               k++;
               FeatureParameters values = entries.next().getValue();
               ArrayList<AbaqusInputParameter> sketchParameterList = values.getSketchParamsList();
               ArrayList<AbaqusInputParameter> nonSketchParameterList = values.getNonsketchParamsList();
               
               // True for the last group when there are no sketch parameters at all; its last
               // non-sketch block then also sets needs_remeshing to 1.
               if(featureParametersCount == 0 && k == mapOfFeatureParamsList.size())                      
               {
                  lastFeatureWithoutSketch = true; 
               } 
               
               int featureIndex = 0;
               int eleCount = 0;
               // featureIndex counts parameters within this feature across both lists, so only the
               // very first one of the feature can open it.
               for(AbaqusInputParameter setupAbaqusParam : nonSketchParameterList)                                                                       
               {	  
            	   String[] stringValues = setupAbaqusParam.getOriginalName().split("__");
                   featureIndex++;
                   eleCount++;                
                   String partName = InputUpdater.getSubstitutedName(stringValues[0])+"::"+InputUpdater.getSubstitutedName(stringValues[1])+"::"+InputUpdater.getSubstitutedName(stringValues[2]);
                   // The first parameter of a feature that has not been opened yet records the
                   // feature and sets first, which asks InputUpdater.getUpdateLines for opening
                   // lines.
                   if (featureIndex == 1 && storeExceptionPartName.contains(partName) == false) 
                   {
                      storeExceptionPartName.add(partName);
                      first = true;
                   }                      
                   Variable paramVar = runEnv.getContext().getParameter(setupAbaqusParam.getDisplayName());
                   // Opening a new feature closes the previous one: if it had sketch parameters
                   // and the last sketch parameter has not been reached, the script deletes the
                   // model's "__edit__" sketch, and in both cases the current part is queued in
                   // remeshParts.
                   if (first && storeExceptionPartName.size() > 1)
                   {
                      String previousPart = storeExceptionPartName.get(storeExceptionPartName.size() - 2);
                      String modelName = previousPart.substring(0, previousPart.indexOf("::"));
                      if (featureHasSketch.containsKey(previousPart) && featureHasSketch.get(previousPart) && !isLastSketchPara)
                      {
                         pw.write("\ndel mdb.models['" + InputUpdater.getSubstitutedName(modelName) + "'].sketches['__edit__']\n");           
                         pw.write("\nremeshParts.append(p)\n");    
                      }
                      else if (!isLastSketchPara)
                      {
                         pw.write("\nremeshParts.append(p)\n");
                      }
                   }   
                   pw.write("\n# Code to update non sketch feature parameter: " + setupAbaqusParam.getDisplayName() + "\n");
                   pw.write(InputUpdater.getUpdateLines(setupAbaqusParam, paramVar, false, first));
                                        
                   // The last non-sketch parameter queues its part for remeshing when it ends the
                   // last feature and that feature has no sketch parameters.
                   if(lastFeatureWithoutSketch && eleCount == nonSketchParameterList.size())
                   {
                      pw.write("\nneeds_remeshing = 1\nremeshParts.append(p)\n\n");
                   }
                   else if(k == mapOfFeatureParamsList.size() && eleCount == nonSketchParameterList.size() && sketchParameterList.isEmpty())
                   {
                      pw.write("\nremeshParts.append(p)\n");
                   }
                   first = false;
               }
               first = false;
               
               String cmdString = "";
               int sketchCount = 0;
               // Sketch parameters continue featureIndex, so a feature with only sketch parameters
               // is opened by its first sketch parameter.
               for(AbaqusInputParameter sketchParam: sketchParameterList)                        
               {
            	   String[] originalNameInfo = sketchParam.getOriginalName().split("__");
            	   originalNameInfo[0] = InputUpdater.getSubstitutedName(originalNameInfo[0]);
            	   originalNameInfo[1] = InputUpdater.getSubstitutedName(originalNameInfo[1]);
            	   originalNameInfo[2] = InputUpdater.getSubstitutedName(originalNameInfo[2]);
                   featureIndex++;
                   sketchCount++;                
                   sketchTotal++;
                    
            	   String storeFeature = originalNameInfo[0] + "::" + originalNameInfo[1] + "::" + originalNameInfo[2];
                    
                   if (featureIndex == 1 && storeExceptionPartName.contains(storeFeature) == false) 
                   {
                      storeExceptionPartName.add(storeFeature);
                      first = true;
                   }
                   isLastSketchPara = false;
                   // isLastSketchPara is true only for the sketch parameter that brings the
                   // running total up to the overall sketch count, and it is passed to
                   // InputUpdater.getUpdateLines.
                   if(sketchTotal == featureParametersCount)
                   {
                      isLastSketchPara = true;   
                   }   
                   // Only the feature's last sketch parameter sets cmdString to the line that
                   // assigns the edited sketch back to the feature; earlier ones leave it empty.
                   if(sketchCount == sketchParameterList.size())
                   {
                      cmdString = "\np.features['" + originalNameInfo[2] + "'].setValues(sketch=s2)";
                   }                   
                   Variable sketchVar = runEnv.getContext().get(sketchParam.getDisplayName());	
                        
                   // The first sketch parameter of a feature writes opening lines (first argument
                   // true); when it also opens the feature, the previous feature is closed and the
                   // part is looked up in models before the update.
                   if(sketchCount == 1) 
                   {
                      if(first)
                      {
                         if(storeExceptionPartName.size() > 1)
                         {
                            String previousPart = storeExceptionPartName.get(storeExceptionPartName.size() - 2);
                            String modelName = previousPart.substring(0, previousPart.indexOf("::"));
                            if (featureHasSketch.containsKey(previousPart) && featureHasSketch.get(previousPart) && !isLastSketchPara)
                            {
                               pw.write("del mdb.models['" + InputUpdater.getSubstitutedName(modelName) + "'].sketches['__edit__']\n");           
                               pw.write("remeshParts.append(p)\n");        
                            }
                            else
                            {
                               pw.write("remeshParts.append(p)\n");   
                            }
                         }  
                         pw.write("\n# Code to update first sketch parameter: " + sketchParam.getDisplayName() + "\n");
                         pw.write("p = models['" + originalNameInfo[0] + "'].parts['" + originalNameInfo[1] + "']\n");                                        
                         // The feature's sketch assignment is appended here unless this is the
                         // overall last sketch parameter.
                         pw.write(InputUpdater.getUpdateLines(sketchParam, sketchVar, isLastSketchPara , true)+ (isLastSketchPara == false ? cmdString : "") + "\n\n");
                      }
                      else 
                      {
                         pw.write("\n# Code to update first sketch parameter: " + sketchParam.getDisplayName() + "\n");
                         pw.write(InputUpdater.getUpdateLines(sketchParam, sketchVar, isLastSketchPara, true)+ (isLastSketchPara == false ? cmdString : "") + "\n\n");
                      }
                   } 
                   else
                   {
                      // Later sketch parameters write continuation lines; the last one overall
                      // omits the sketch assignment.
                      if(isLastSketchPara)
                      {
                         pw.write("\n# Code to update last sketch parameter: " + sketchParam.getDisplayName() + "\n");
                         pw.write(InputUpdater.getUpdateLines(sketchParam, sketchVar, isLastSketchPara, false)+"\n\n");
                      }
                      else 
                      {
                         pw.write("\n# Code to update sketch parameter: " + sketchParam.getDisplayName() + "\n");
                         pw.write(InputUpdater.getUpdateLines(sketchParam, sketchVar, isLastSketchPara, false)+ cmdString + "\n\n");
                      }
                   }
                   first = false;
               }               
            }
            // Closing block: when needs_remeshing is set, each queued part is regenerated once,
            // every instance of a regenerated part is meshed (per part or per assembly region),
            // errors in meshing are ignored, and userscript_cae_post.py runs if present.
            pw.write("partNames = []\n");
            
            pw.write("\ntry:\n");
            pw.write("    if(needs_remeshing):\n");
            pw.write("        remeshed = []\n");
            pw.write("        for part in remeshParts:\n");
            pw.write("            if remeshed.count(part) < 1:\n");
            pw.write("                part.regenerate()\n");
            pw.write("                remeshed.append(part)\n");
            pw.write("                partNames.append(part.name)\n");
            pw.write("        for model in models.keys():\n");
            pw.write("            a = mdb.models[model].rootAssembly\n");
            pw.write("            instances = a.instances\n");
            pw.write("            for instance in instances.keys():\n");
            pw.write("                a.regenerate()\n");            
            pw.write("                partInstance = instances[instance]\n");
            pw.write("                part = partInstance.part\n");
            pw.write("                if(partInstance.dependent and part.name in partNames):\n");
            pw.write("                    try:\n");
            pw.write("                        part.generateMesh()\n");
            pw.write("                    except:\n");
            pw.write("                        pass\n");
            pw.write("                elif(part.name in partNames):\n");
            pw.write("                    try:\n");
            pw.write("                        partInstances=(a.instances[instance], )\n");
            pw.write("                        a.generateMesh(regions=partInstances)\n");
            pw.write("                    except:\n");
            pw.write("                        pass\n");
            pw.write("            a.regenerate()\n\n");
      
            // custom update script
            pw.write("        if os.path.exists('userscript_cae_post.py'):\n");
            pw.write("            import userscript_cae_post\n");
            pw.write("            userscript_cae_post.runUserScript(mdb, values)\n");

            // Every job in the model writes its input file; a model without jobs writes errors.txt
            // with "w", replacing earlier content, and execCae then fails the run. The model is
            // saved last, and any exception in this block is appended to errors.txt.
            pw.write("    # Write the updated input file\n");
            pw.write("    jobs = mdb.jobs\n");
            pw.write("    numjobs = len(jobs.keys())\n");
            pw.write("    if(numjobs == 0):\n");
            pw.write("        errorFile = open ('errors.txt','w')\n");
            pw.write("        errorFile.write(\"Error: no jobs found in CAE model\\n\")\n");
            pw.write("        errorFile.close()\n");
            pw.write("    else:\n");
            pw.write("        for jobKey in jobs.keys():\n");
            pw.write("            job = jobs[jobKey]\n");
            pw.write("            job.writeInput(consistencyChecking=OFF)\n");
            pw.write("    # Save the updated cae file\n");
            pw.write("    mdb.save()\n");
            pw.write("except Exception, ex:\n");
            pw.write("    # write the error to an error file\n");
            pw.write("    errFile = open('errors.txt','a')\n");
            pw.write("    errFile.write(str(ex))\n");
            pw.write("    errFile.close()\n\n");
            pw.flush();
            pw.close();
        }
        catch (IOException ioe)
        {
            throw new RtException(ioe, new IString(CLASS, 18466, "Error rewriting input file"));
        }
        catch (VariableException ve)
        {
            throw new RtException(ve, new IString(CLASS, 18466, "Error rewriting input file"));
        }
        catch (SubstitutionException se)
        {
            throw new RtException(se, new IString(CLASS, 18466, "Error rewriting input file"));
        }
        catch(Exception e)
        {
            // Every failure while building the script, including runtime errors, is reported as
            // the same input rewrite error with the cause attached.
            throw new RtException(e, new IString(CLASS, 18466, "Error rewriting input file"));
        }
    }

    /**
     * Renders an array variable as nested Python tuples, one level per dimension: a 2x2 array
     * holding 1,2 and 3,4 gives "((1, 2), (3, 4))". depth always equals indices.length, so
     * newIndices has room for the index at this depth; a zero-length dimension gives "()".
     */
    private String generateArrayString(ArrayVariable var, int depth, int[] indices) throws VariableException
    {
        StringBuffer sb = new StringBuffer("(");
        int[] dims = var.getDimSize();

        int[] newIndices = new int[indices.length + 1];
        for (int i = 0; i < indices.length; i++)
        {
            newIndices[i] = indices[i];
        }
        for (int i = 0; i < dims[depth]; i++)
        {
            newIndices[depth] = i;
            if (i > 0)
                sb.append(", ");

            if (depth + 1 < dims.length)
            {
                sb.append(generateArrayString(var, depth + 1, newIndices));
            }
            else
            {
                sb.append(var.getValueObj(newIndices).getAsString());
            }
        }
        sb.append(')');

        return sb.toString();
    }

    /**
     * Loads all settings for the next execute into fields. It saves AbaqusVars.CLEANUP and sets it
     * to false until execute restores it, resets the file parameters and didCae, parses output and
     * input definitions and line definitions, chooses the run mode, removes leftover parameter
     * list files, extends configString, and substitutes symbolics into the command.
     */
    public void preExecute(RuntimeEnv runEnv) throws RtException
    {
        cleanup = AbaqusVars.CLEANUP;
        AbaqusVars.CLEANUP = false;
        
        datFileParam = null;
        resFileParam = null;
        didCae = false;
        try
        {
            // A missing or empty versionCreated marks definitions from an older format; curVersion
            // is passed to every parameter constructor and selects the output definition separator
            // when the definitions come from a file.
            boolean curVersion = runEnv.hasProperty("versionCreated");
            if (curVersion)
            {
                String version = ((ScalarVariable) runEnv.getProperty("versionCreated")).getValueObj().getAsString();
                if (version == null || version.equals(""))
                    curVersion = false;
            }

            ignore = ((ScalarVariable) runEnv.getPropertyByTag("ignoreErrors")).getValueObj().getAsBoolean();

            timeout = ((ScalarVariable) runEnv.getPropertyByTag("timeout")).getValueObj().getAsLong();

            wait = ((ScalarVariable) runEnv.getProperty("waitProp")).getValueObj().getAsBoolean();
            waitMax = ((ScalarVariable) runEnv.getProperty("waitMaxProp")).getValueObj().getAsReal();
            additionalWait = ((ScalarVariable) runEnv.getProperty("additionalWaitProp")).getValueObj().getAsInt();

            String lineDefStr = ((ScalarVariable) runEnv.getProperty("inputLineDefs")).getValueObj().getAsString();
            String lineDefs[] = lineDefStr.split(":");
            lineInfo = new HashMap<String, String>();

            configString = ((ScalarVariable) runEnv.getProperty("configString")).getValueObj().getAsString();

            String inputVar = ((ScalarVariable) runEnv.getProperty("InputParam")).getValueObj().getAsString();
            String outputVar = ((ScalarVariable) runEnv.getProperty("OutputParam")).getValueObj().getAsString();
            cmd = ((ScalarVariable) runEnv.getProperty("cmdProp")).getValueObj().getAsString();

            logSTDOut = ((ScalarVariable) runEnv.getProperty("logSTDOut")).getValueObj().getAsBoolean();
            logSTDErr = ((ScalarVariable) runEnv.getProperty("logSTDErr")).getValueObj().getAsBoolean();
            numLinesSTDOut = (int) ((ScalarVariable) runEnv.getProperty("numLinesSTDOut")).getValueObj().getAsInt();
            numLinesSTDErr = (int) ((ScalarVariable) runEnv.getProperty("numLinesSTDErr")).getValueObj().getAsInt();

            allFrameValues = ((ScalarVariable) runEnv.getProperty("allFrameValues")).getValueObj().getAsBoolean();

            includeTensor = ((ScalarVariable) runEnv.getProperty("includeTensor")).getValueObj().getAsBoolean();

            boolean engMin = ((ScalarVariable) runEnv.getProperty("engMin")).getValueObj().getAsBoolean();
            boolean engMax = ((ScalarVariable) runEnv.getProperty("engMax")).getValueObj().getAsBoolean();
            String engMinValueOpt = "";
            if (runEnv.hasProperty("engMinMax") || runEnv.hasPropertyByTag("engMinMax"))
            {
               ScalarVariable minMax = ((ScalarVariable) runEnv.getProperty("engMinMax"));
               engMinValueOpt = "PERCENTAGE=" + minMax.getValueObj().getAsString();
            }

            String[] inputParamDefs;

            // Input definitions come from the InParams string or, when an InParamsFile property
            // exists, from that file's text with its lines joined by '\n'; either way they are
            // separated by "&&".
            if (runEnv.hasProperty("InParamsFile") == false)
            {
                inputParamDefs = ((ScalarVariable) runEnv.getProperty("InParams")).getValueObj().getAsString().split("&&");
            }
            else
            {
                // Converting file to string array
                FileValueType fileVal = (FileValueType) ((ScalarVariable) runEnv.getProperty("InParamsFile")).getValueObj();
                StringBuffer sb = new StringBuffer();
                // With no handler the text stays empty, which gives a single empty definition that
                // the check below skips.
                if (fileVal.getHandler() != null)
                {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fileVal.getHandler().getInputStream()));
                    String next = reader.readLine();
                    boolean first = true;
                    while (next != null)
                    {
                        if (!first)
                        {
                            sb.append('\n');
                        }
                        first = false;
                        sb.append(next);
                        next = reader.readLine();
                    }
                    reader.close();
                }
                inputParamDefs = sb.toString().split("&&");
            }

            String[] outputParamDefs;

            // The OutParams string separates definitions with "*"; definitions read from
            // OutParamsFile use "&&", or "*" when curVersion is false.
            if (runEnv.hasProperty("OutParamsFile") == false)
            {
                outputParamDefs = ((ScalarVariable) runEnv.getProperty("OutParams")).getValueObj().getAsString().split("\\*");
            }
            else
            {
                // Converting file to string array
                FileValueType fileVal = (FileValueType) ((ScalarVariable) runEnv.getProperty("OutParamsFile")).getValueObj();
               StringBuffer sb = new StringBuffer();
               if (fileVal.getHandler() != null)
               {
                  BufferedReader reader = new BufferedReader(new InputStreamReader(fileVal.getHandler().getInputStream()));
                  String next = reader.readLine();
                  boolean first = true;
                  while (next != null)
                  {
                     if (!first)
                     {
                        sb.append('\n');
                     }
                     first = false;
                     sb.append(next);
                     next = reader.readLine();
                  }
                  reader.close();
               }

               String delim = "&&";
               if (!curVersion)
               {
                  delim = "\\*";               		
               }
               
               outputParamDefs = sb.toString().split(delim);
            }

            // Read output parameter defs and add to list
            outParams = new HashMap<String, AbaqusParameter>();
            // Splitting an empty string yields one empty element, so this check skips parsing when
            // nothing was defined.
            if (outputParamDefs.length != 1 || !outputParamDefs[0].trim().equals(""))
            {
                for (int i = 0; i < outputParamDefs.length; i++)
                {
                    AbaqusParameter newParam = new AbaqusParameter(outputParamDefs[i], curVersion);
                    outParams.put(newParam.getName(), newParam);
                }
            }

            // Read input parameter defs and add to list
            inpParams = new HashMap<String, AbaqusInputParameter>();
            catParams = new HashMap<String, AbaqusInputParameter>();
            if (lineDefs.length != 1 || !lineDefs[0].trim().equals(""))
            {
                for (int i = 0; i < lineDefs.length; i++)
                {
                    // A definition without '@' cannot be split into key and spec, so it is printed
                    // to standard output and skipped.
                    if (lineDefs[i].indexOf('@') != -1)
                    {
                        String key = lineDefs[i].substring(0, lineDefs[i].indexOf('@'));
                        String value = lineDefs[i].substring(lineDefs[i].indexOf('@') + 1);
                        // The file name before the comma is recorded so that
                        // createUpdatedInputFile can recognise *INCLUDE lines pointing at it.
                        String name = key.split(",")[0];
                        if (!includedFiles.contains(name))
                            includedFiles.add(name);
                        lineInfo.put(key, value);
                    }
                    else
                    {
                        System.out.println("Error line: " + lineDefs[i]);
                    }
                }

            }
            if (inputParamDefs.length != 1 || !inputParamDefs[0].trim().equals(""))
            {
                for (int i = 0; i < inputParamDefs.length; i++)
                {
                    AbaqusInputParameter newParam = new AbaqusInputParameter(inputParamDefs[i], curVersion);
                    inpParams.put(newParam.getName(), newParam);
                    // Every input definition also goes through separateCatParamsIfSelected, which
                    // files ABQ_ names into catParams.
                    separateCatParamsIfSelected(newParam);
                }
            }

            if (inputVar != null && !inputVar.equals(""))
            {
                datFileParam = runEnv.getContext().getScalar(inputVar);

                // The expected line count lives in "<input variable>_LineCount"; without it
                // numLines keeps its earlier value, -1 on a fresh instance.
                String lineCountProperty = inputVar + "_LineCount";
                if (runEnv.hasProperty(lineCountProperty))
                    numLines = ((ScalarVariable) runEnv.getScalarProperty(lineCountProperty)).getValueObj().getAsInt();
            }
            if (outputVar != null && !outputVar.equals(""))
            {
                resFileParam = runEnv.getContext().getScalar(outputVar);
            }

            // When a CommandScript property exists, the command is taken from the CommandScript
            // context variable instead of cmdProp.
            if (runEnv.hasProperty("CommandScript"))
            {
                cmd = runEnv.getContext().getScalar("CommandScript").getValueObj().getAsString();
            }
            
            // Without a gridSystemType property both flags keep their earlier values, false on a
            // fresh instance, which selects the local path.
            if (runEnv.hasPropertyByTag("gridSystemType"))
            {
                GridType gridSystemType = GridType.fromString(((ScalarVariable) runEnv.getProperty("gridSystemType")).getValueObj().getAsString());
                useGrid = (gridSystemType != GridType.NONE && gridSystemType != GridType.ABAQUS);
                useAbaqusQueue = (gridSystemType == GridType.ABAQUS);
            }
            
            if (runEnv.hasPropertyByTag("lsfScript"))
            {
               gridScript = ((ScalarVariable) runEnv.getProperty("lsfScript")).getValueObj().getAsString();
            }
            // Whether or not lsfScript exists, gridScript is split into lines, updated by
            // MultipleCAE.getUpdatedScript and joined again.
            gridScript = MultipleCAE.getStringFromArray(MultipleCAE.getUpdatedScript(gridScript.split("\n"),runEnv));
            queueName = ((ScalarVariable)runEnv.getProperty("queueName")).getValueObj().getAsString();
            numCpus = ((ScalarVariable)runEnv.getProperty("numCpus")).getValueObj().getAsInt();

            // Removes parameter list files left in the run directory, so files from an earlier run
            // are not mistaken for this run's.
            File testParamsFile = new File(runEnv.getLocalDir().getAbsolutePath() + File.separatorChar + "OutParams.txt");
            File testSelectParamsFile = new File(runEnv.getLocalDir().getAbsolutePath() + File.separatorChar + "OutSelectedParams.txt");
            File inputParamsFile = new File(runEnv.getLocalDir().getAbsolutePath() + File.separatorChar + "InParams.txt");
            File inputSelectParamsFile = new File(runEnv.getLocalDir().getAbsolutePath() + File.separatorChar + "InSelectedParams.txt");
            if (testParamsFile.exists())
                testParamsFile.delete();
            if (testSelectParamsFile.exists())
                testSelectParamsFile.delete();
            if (inputParamsFile.exists())
                inputParamsFile.delete();
            if (inputSelectParamsFile.exists())
                inputSelectParamsFile.delete();

            configString = configString.replaceAll("DO_NOT_COMPUTE_VALUES", "");
            // Each enabled option adds its own line to configString; the PERCENTAGE= setting is
            // appended last without a trailing newline.
            if (includeTensor)
            {
                configString = configString + "TENSOR_INVARIANTS\n";
            }

            if (engMin)
            {
                configString = configString + "ENGINEERING_MIN\n";
            }

            if (engMax)
            {
                configString = configString + "ENGINEERING_MAX\n";
            }

            if (engMinValueOpt.equals("") == false)
            {
               configString = configString + engMinValueOpt;
            }

            // A doubled "{{" is reduced to "{" before substitution, so "job={{name}" becomes
            // "job={name}" and the substitution step then sees it as a single-brace reference.
            cmd = cmd.replaceAll("\\{\\{", "\\{");            
            jobLog = runEnv.getJobLog();            
            cmd = FileUtil.substituteSymbolics(cmd, null, runEnv, false);

            jobLog.log(0, new IString(CLASS, 99743,
                 "Command line arguments after variable substitution : {0}", cmd));
        }
        catch (VariableException vex)
        {
            throw new RtException(vex, new IString(CLASS, 92061, "Error occurred while retrieving variables from Isight environment."));
        }
        catch (IOException ioe)
        {
            throw new RtException(ioe, new IString(CLASS, 92061, "Error occurred while retrieving variables from Isight environment."));
        }
        catch (SubstitutionException se)
        {
            throw new RtException(se, new IString(CLASS, 99744, "Error occurred during executing variables substitution."));
        }
    }

    
    /**
     * Resets every output-mode variable (mode 2): string scalars become "", other scalars 0,
     * arrays are rebuilt with default values by zeroArray. File outputs and COMP_ERR_CODE are left
     * untouched.
     */
    private void zeroAllOutputs() throws RtException
    {
        Variable ele;
        try
        {
            Iterator iter = runEnv.getContext().getIterator();
            while (iter.hasNext())
            {
                ele = (Variable) iter.next();
                if (ele.getMode() == 2)
                {
                    if (ele instanceof ScalarVariable)
                    {
                        ScalarVariable scalar = (ScalarVariable) ele;
                        if (scalar.getType().equals("com.elranex.datatype.String"))
                            scalar.getValueObj().setValue("");
                        else if (scalar.getType().equals("com.elranex.datatype.File"))
                            continue;
                        else if (scalar.getName().equals("COMP_ERR_CODE"))
                            continue;
                        else
                            scalar.getValueObj().setValue(0L);
                    }
                    else if (ele instanceof ArrayVariable)
                    {
                        zeroArray((ArrayVariable) ele);
                    }
                }
            }
        }
        catch (VariableException ve)
        {
            throw new RtException(ve, new IString(CLASS, 57059, "Error in component execution, Zeroing outputs"));
        }
    }

 
    /**
     * Returns true when any error marker was found, and also for a null or empty path. The .dat
     * file is scanned for "***error" (any case) and for the line announcing errors in the msg
     * file, which triggers one scan of the .msg file; the .sta file is scanned when present. A
     * missing .dat returns false, with a warning only outside grid mode.
     */
    private boolean checkForError(String datFileStr) throws RtException
    {
        BufferedReader datReader = null, msgReader = null, staReader = null;
        if (datFileStr == null || datFileStr.equals(""))
            return true;

        // Sibling names come from swapping the extension after the last dot: "/run/m.inp" gives
        // "/run/m.dat", "/run/m.sta" and, below, "/run/m.msg".
        String datPathStr = datFileStr.substring(0, datFileStr.lastIndexOf('.')) + ".dat";
        File datFile = new File(datPathStr);
        String staFileStr = datFileStr.substring(0, datFileStr.lastIndexOf('.')) + ".sta";
        File staFile = new File(staFileStr);
        if (!datFile.exists() && !useGrid)
        {
            IString ex = new IString(CLASS, 98164, "Abaqus Output File ({0}) Does Not Exist.", datPathStr);
            jobLog.logWarn(ex);
            return false;
        }
        else if (!datFile.exists() && useGrid)
        {
            return false;
        }

        boolean isErrMessages = false;
        try
        {
            datReader = new BufferedReader(new FileReader(datFile));
            String nextLine = datReader.readLine();

            int lineNum = 0;
            boolean isProcessMsgFile = false;
            while (nextLine != null)
            {
                lineNum++;

                // Each matching line is logged with its line number and marks a .dat error.
                if (nextLine.toLowerCase().indexOf("***error") != -1)
                {
                    IString ex = new IString(CLASS, 25884, "Error in dat file at line {0}. \n{1}", new Object[]
                    { Integer.toString(lineNum), nextLine });
                    isDatFileError = true;    
                    jobLog.logError(ex);
                    isErrMessages = true;
                }

                // The announcement line is itself logged as an error; the .msg file is scanned
                // only the first time it appears, and a missing .msg file returns immediately
                // without the .sta scan.
                if (nextLine.toUpperCase().indexOf("ERROR MESSAGES ON THE MSG FILE") != -1)
                {
                    IString ex = new IString(CLASS, 25884, "Error in dat file at line {0}. \n{1}", new Object[]
                    { Integer.toString(lineNum), nextLine });
                    jobLog.logError(ex);
                    isErrMessages = true;
                    if (!isProcessMsgFile)
                    {
                        // Parse msg file and display error messages
                        int lineNumMsg = 0;
                        isProcessMsgFile = true;
                        File msgFile = new File(datFileStr.substring(0, datFileStr.lastIndexOf('.')) + ".msg");
                        if (!msgFile.exists())
                        {
                            IString ex1 = new IString(CLASS, 69572, "Abaqus Message File ({0}) Does Not Exist.", msgFile.getAbsolutePath());
                            jobLog.logWarn(ex1);
                            datReader.close();
                            return isErrMessages;
                        }
                        msgReader = new BufferedReader(new FileReader(msgFile));
                        String nextLineMsg = msgReader.readLine();
                        while (nextLineMsg != null)
                        {
                            lineNumMsg++;
                            if (nextLineMsg.toLowerCase().indexOf("***error") != -1)
                            {
                                IString ex2 = new IString(CLASS, 81353, "Error in msg file at line {0}. \n{1}", new Object[]
                                { Integer.toString(lineNumMsg), nextLineMsg });
                                jobLog.logError(ex2);
                                isMsgFileError = true;
                            }
                            nextLineMsg = msgReader.readLine();
                        }
                    }
                }
                nextLine = datReader.readLine();
            }
            // The .sta scan runs only after the whole .dat file was read; each "***error" line
            // there is logged with its line number.
            if (staFile.exists())
            {
               staReader = new BufferedReader(new FileReader(staFile));
               String nextSTALine = staReader.readLine();
               int lineNum1 = 0;
    
               while (nextSTALine != null)
               {
                  lineNum1++;
   
                  if (nextSTALine.toLowerCase().indexOf("***error") != -1)
                  {
                     // Print out Errors from the Sta File
                     IString ex = new IString(CLASS, 99770, "Error found in .sta file at line {0}: {1}", new Object[]{Integer.toString(lineNum1),nextSTALine});
                     isStaFileError = true;    
                     jobLog.logError(ex);
                     isErrMessages = true;
                  }               
                  nextSTALine = staReader.readLine();
               }
            }
         
            if (datReader != null) datReader.close();
            if (msgReader != null) msgReader.close();
            if (staReader != null) staReader.close();
        }
        catch (FileNotFoundException fnfe)
        {
            throw new RtException(fnfe, new IString(CLASS, 1511, "Error parsing dat file."));
        }
        catch (IOException ioe)
        {
            throw new RtException(ioe, new IString(CLASS, 1511, "Error parsing dat file."));
        }
         
        return isErrMessages;
    }
    

    /**
     * Replaces an array output with a new array of the same dimensions whose elements hold Java
     * defaults (0, 0.0, false, or null for strings); File arrays are left as they are.
     */
    private void zeroArray(ArrayVariable var) throws VariableException
    {
        Class componentType = null;
        if (var.getType().equals("com.elranex.datatype.File"))
            return;
        else if (var.getType().equals("com.elranex.datatype.Integer"))
            componentType = int.class;
        else if (var.getType().equals("com.elranex.datatype.Real"))
            componentType = double.class;
        else if (var.getType().equals("com.elranex.datatype.Bool"))
            componentType = boolean.class;
        else if (var.getType().equals("com.elranex.datatype.String"))
            componentType = String.class;

        Object array = Array.newInstance(componentType, var.getDimSize());
        VariableUtil.setArrayFromArrayObject(var, array);
    }

    /**
     * Copies a nested Object[] result into the array variable, recursing once per dimension:
     * values [[1,2],[3]] set (0,0)=1, (0,1)=2 and (1,0)=3. Null leaves are skipped, so those
     * elements keep their zeroed values.
     */
    private void setArrayValues(ArrayVariable var, Object values[], int[] indices) throws VariableException
    {
        int[] newIndices = new int[indices.length + 1];
        for (int i = 0; i < indices.length; i++)
        {
            newIndices[i] = indices[i];
        }
        for (int i = 0; i < values.length; i++)
        {
            newIndices[indices.length] = i;
            if (values[i] instanceof Object[])
            {
                setArrayValues(var, (Object[]) values[i], newIndices);
            }
            else if (values[i] != null)
            {
                var.getValueObj(newIndices).setValue(values[i]);
            }
        }
    }

    /**
     * Rewrites an input file in place with current parameter values. The original is renamed to
     * "<name>.template" and copied line by line into a new file of the original name; lines with a
     * lineInfo entry are replaced through createNewLine, and included files named in line
     * definitions are rewritten recursively with fileAlreadyExists true.
     */
    private void createUpdatedInputFile(String fileName, boolean fileAlreadyExists) throws RtException
    {
        long tempNumLines = -1;
        try
        {
            // The main input uses numLines; any other file uses the property "<name with dots as
            // underscores>_LineCount", so "part.inp" looks for part_inp_LineCount.
            if (fileName.equals(((FileValueType) datFileParam.getValueObj()).getLocalFileName()))
                tempNumLines = numLines;
            else
            {
                String propertyName = (new File(fileName)).getName().replace('.', '_') + "_LineCount";
                if (runEnv.hasProperty(propertyName))
                {
                    tempNumLines = ((ScalarVariable) runEnv.getScalarProperty(propertyName)).getValueObj().getAsInt();
                }
            }

            BufferedReader tempReader = new BufferedReader(new FileReader(new File(fileName)));
            long totalLinesInFile = 0;
            // Lines are counted only for a top-level call; included files skip counting and the
            // mismatch check.
            if (!fileAlreadyExists && totalLinesInFile > -1)
            {
                while (tempReader.readLine() != null)
                    totalLinesInFile++;
            }
            tempReader.close();

            /* Check for line definition mismatch for included files */
            if (tempNumLines >= 0 && totalLinesInFile != tempNumLines && !fileAlreadyExists)
            {
                InputReader reader = new InputReader(runEnv);
                lineInfo = reader.readInputFiles(configString, fileName);
            }

            File dat = new File(fileName);
            File tmp = new File(fileName + ".template");
            // The renamed template stays on disk as the read source, and the new file of the
            // original name receives the rewritten text.
            dat.renameTo(tmp);

            File newDat = new File(fileName);
            newDat.createNewFile();
            BufferedReader reader = new BufferedReader(new FileReader(tmp));
            PrintWriter writer = new PrintWriter(new FileWriter(newDat));

            String nextLine = reader.readLine();
            int lineNum = 0;
            int numNewLines = 0;

            while (nextLine != null)
            {
                lineNum++;
                // A replacement that spans several lines consumes the same number of template
                // lines: a two-line replacement sets numNewLines to 1, so the next template line
                // is skipped instead of written.
                if (numNewLines > 0)
                {
                    numNewLines--;
                }
                else
                {
                    String newLine = nextLine;

                    // *INCLUDE lines, and non-comment lines with INPUT=, INPU= or INP=, name
                    // another file; spaces are removed before the name after the '=' is taken.
                    if (nextLine.toUpperCase().startsWith("*INCLUDE") || (((nextLine.toUpperCase().indexOf("INPUT=") != -1)
                            || (nextLine.toUpperCase().indexOf("INPU=") != -1) || (nextLine.toUpperCase().indexOf("INP=") != -1))
                            && !nextLine.startsWith("**")))
                    {
                        nextLine = nextLine.replaceAll(" ", "");
                        String name = "";
                        if (nextLine.toUpperCase().indexOf("INPUT=") != -1)
                            name = nextLine.substring((nextLine.toUpperCase().indexOf("INPUT=") + 6)).trim();
                        else if (nextLine.toUpperCase().indexOf("INP=") != -1)
                            name = nextLine.substring((nextLine.toUpperCase().indexOf("INP=") + 4)).trim();
                        else if (nextLine.toUpperCase().indexOf("INPU=") != -1)
                            name = nextLine.substring((nextLine.toUpperCase().indexOf("INPU=") + 5)).trim();

                        if (includedFiles.contains(name))
                        {
                            createUpdatedInputFile(newDat.getParent() + File.separator + name, true);
                        }
                    }
                    // Keys use the file name and the 1-based template line number, matching the
                    // keys from inputLineDefs.
                    String key = newDat.getName() + "," + lineNum;
                    if (lineInfo.containsKey(key))
                    {
                        newLine = createNewLine(lineInfo.get(key));
                        // A line with '=' but no comma writes its values as "name= value", so the
                        // replacement's commas are turned into "= ".
                        if (nextLine.indexOf(',') == -1 && nextLine.indexOf('=') != -1)
                            newLine = newLine.replaceAll(",", "= ");
                        numNewLines = newLine.split("\n").length - 1;
                    }

                    writer.println(newLine);
                }
                nextLine = reader.readLine();
            }
            writer.flush();
            writer.close();
            reader.close();
        }
        catch (IOException ioe)
        {
            throw new RtException(ioe, new IString(CLASS, 18466, "Error rewriting input file"));
        }
        catch (VariableException ve)
        {
            throw new RtException(ve, new IString(CLASS, 18466, "Error rewriting input file"));
        }
    }

    /**
     * Builds a replacement line from a spec "<var>+<pos>,...@<values>". The values part is split
     * on commas, '=' and newlines; each listed variable that exists in the context replaces the
     * value at its position, and the values are joined back. For "P1+1@5,10.0,3" with real P1 =
     * 12.5 the result is "5,12.5,3".
     */
    private String createNewLine(String data) throws RtException
    {
        String newLine = "";
        String varsAndPos[] = data.substring(0, data.indexOf('@')).split(",");
        String dataInfo = data.substring(data.indexOf('@') + 1);
        String values[] = dataInfo.split(",|=|\\n");
        String valuesOnly[] = dataInfo.split(",");
        boolean newLinesAfterValue[] = new boolean[values.length];
        int numExtraNewLines = 0;
        // Tracks line breaks inside values: for values "1,2\n3,4" the comma split gives "2\n3" at
        // index 1, so values[2] becomes "\n3" and is flagged. The join below adds no comma before
        // it, rebuilding "1,2\n3,4". The offset grows by one with each break found.
        for (int i = 0; i < valuesOnly.length; i++)
        {
            if (valuesOnly[i].indexOf('\n') != -1)
            {
                numExtraNewLines++;
                newLinesAfterValue[i + numExtraNewLines] = true;
                values[i + numExtraNewLines] = '\n' + values[i + numExtraNewLines];
            }

        }
        try
        {
            for (int i = 0; i < varsAndPos.length; i++)
            {
                int delim = varsAndPos[i].lastIndexOf('+');
                // The position follows the last '+', so variable names may contain '+'; a name
                // found in inpParams is mapped to its display name before the context lookup.
                String varName = varsAndPos[i].substring(0, delim);
                String pos = varsAndPos[i].substring(delim + 1);
                if (inpParams.containsKey(varName))
                    varName = inpParams.get(varName).getDisplayName();

                if (runEnv.getContext().has(varName))
                {
                    int ipos = Integer.parseInt(pos);
                    String type = ((ScalarVariable) runEnv.getContext().get(varName)).getType();
                    if (runEnv.getContext().has(varName) && ipos < values.length)
                    {
                        // Real variables are written with String.valueOf of a double and all
                        // others through getAsInt, so a non-real value loses any fraction.
                        if (type.endsWith(".Real"))
                            values[ipos] = String.valueOf(((ScalarVariable) runEnv.getContext().get(varName)).getValueObj().getAsReal());
                        else
                            values[ipos] = String.valueOf(((ScalarVariable) runEnv.getContext().get(varName)).getValueObj().getAsInt());
                        if (newLinesAfterValue[ipos])
                        {
                            values[ipos] = '\n' + values[ipos];
                        }
                    }

                }
            }
            for (int i = 0; i < values.length; i++)
            {
                if (i == 0)
                    newLine = newLine + values[i];
                else if (newLinesAfterValue[i])
                {
                    newLine = newLine + values[i];
                }
                else
                    newLine = newLine + ',' + values[i];
            }
            // split drops trailing empty strings, so a spec ending in a comma would lose it; it is
            // added back here.
            if (data.endsWith(","))
            {
                newLine += ',';
            }
        }
        catch (VariableException ve)
        {
            throw new RtException(ve, ResMgr.getMessage(CLASS, 25498, "Error creating new line"));
        }

        return newLine;
    }

    /**
     * Zeroes outputs, optionally waits for the result file, then requires its .sta file. A .dat
     * result is parsed by OutputParser and assigned to outputs here; any other result has
     * config.txt written and DBReader.extractOutputs run on it, whose params.txt execute reads
     * afterwards. A missing result file only logs a warning.
     */
    private void updateOutputParamValue(MachineType user, File resFile) throws RtException
    {
        zeroAllOutputs();

        try
        {
            if (wait)
            {
                long startTime = System.currentTimeMillis();
                long currTime = startTime;

                // Polls every 500 ms until the file exists or waitMax milliseconds have passed;
                // waitMax 0 keeps polling until the file appears, and interruptions of the sleep
                // are ignored.
                while (!resFile.exists() && (currTime - startTime < waitMax || waitMax == 0))
                {
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException ie)
                    {
                    }
                    currTime = System.currentTimeMillis();
                }

                try
                {
                    Thread.sleep(additionalWait);
                }
                catch (InterruptedException ie)
                {
                }
            }

            // Returning here leaves the outputs zeroed; execute decides later whether the missing
            // file fails the run.
            if (!resFile.exists())
            {
                IString ex = new IString(CLASS, 69076, "Abaqus Output File Does Not Exist.");
                jobLog.logWarn(ex);
                return;
            }
            else
            {
                String resFileStr = resFile.getAbsolutePath();
                String staFileStr = resFileStr.substring(0, resFileStr.lastIndexOf('.')) + ".sta";
                File staFile = new File(staFileStr);

                // The .sta file must exist; with wait on it is polled for up to 5 seconds, and
                // without wait its absence throws at once.
                if (!staFile.exists())
                {
                    long startTime = System.currentTimeMillis();
                    long currTime = startTime;

                    while (wait && !staFile.exists() && currTime - startTime < 5000)
                    {
                        try
                        {
                            Thread.sleep(500);
                        }
                        catch (InterruptedException ie)
                        {
                            throw new RtException(ie, ResMgr.getMessage(CLASS, 6291, "Error executing job, an interruption occurred"));

                        }
                        currTime = System.currentTimeMillis();
                    }
                    if (!staFile.exists())
                    {
                        IString ex = new IString(CLASS, 99668, "Waiting for output file ({0}) timed out.",
                                staFile.getAbsolutePath());
                        throw new RtException(ex);
                    }
                }

                // Parse the results file, setting the calculated values of the
                // output parameters
                BufferedReader configReader = new BufferedReader(new StringReader(configString));
                FileInputStream dat = new FileInputStream(resFile);
                try
                {
                // Only a .dat result is parsed in Java; an empty parse result zeroes the outputs
                // again.
                if (resFile.getName().endsWith(".dat"))
                {
                    List<AbaqusParameter> tempList = OutputParser.parseOutput(dat, configReader, runEnv).getParamters();
                    // Assign data to output variables
                    if (tempList.isEmpty())
                    {
                        zeroAllOutputs();
                    }
                    else
                    {
                        for (int i = 0; i < tempList.size(); i++)
                        {
                            AbaqusParameter el = tempList.get(i);
                            Variable element = null;
                            AbaqusParameter outParam = outParams.get(el.getName());
                            String outName = null;
                            if (outParam != null) {
                                outName = outParam.getDisplayName();
                            }

                            if (outParam != null && runEnv.getContext().has(outName))
                            {
                                element = runEnv.getContext().get(outName);
                                if (element instanceof ScalarVariable)
                                {
                                    ((ScalarVariable) element).getValueObj().setValue(el.getValue());
                                }
                                else if (element instanceof ArrayVariable)
                                {
                                    ArrayVariable array = (ArrayVariable) element;
                                    array.setDimSize(el.getArrayDimensions());
                                    setArrayValues(array, el.getValueAsArray(), new int[0]);
                                }
                            }
                        }
                    }

                }
                else
                {
                    // config.txt is rewritten from configString before extraction, since
                    // DBReader.extractOutputs is given its path.
                    String configPath = runEnv.getLocalDir().getAbsolutePath() + File.separatorChar + "config.txt";

                    try
                    {
                        File configFile = new File(configPath);
                        if (!configFile.exists()) configFile.createNewFile();
                        PrintWriter writer = new PrintWriter(new FileWriter(configFile));
                        writer.print(configString);
                        writer.flush();
                        writer.close();
                    }
                    catch (IOException ex)
                    {
                        throw new RtException(ex, new IString(CLASS, 18466, "Error rewriting input file"));
                    }

                    // The executable token is taken from cmd as in execute and passed to DBReader
                    // with the machine type and allFrameValues.
                    String cmdString = cmd.trim();
                    if (cmdString.startsWith("\""))
                    {
                        String tempCmd = cmdString.substring(1);
                        cmdString = "\"" + tempCmd.substring(0, tempCmd.indexOf('"') + 1);
                    }
                    else if (cmdString.indexOf(' ') != -1)
                        cmdString = cmdString.substring(0, cmdString.indexOf(' '));
                       	 
                    DBReader.extractOutputs(resFile, configPath, null, true, cmdString, user, allFrameValues, false);
                }
                }
                finally
                {
                if (dat != null)
                    dat.close();
                if (configReader != null)
                    configReader.close();
                }
            }
        }
        catch (IOException ioe)
        {
            throw new RtException(ioe, ResMgr.getMessage(CLASS, 24554, "Error getting distributions"));
        }
        catch (VariableException ve)
        {
            throw new RtException(ve, ResMgr.getMessage(CLASS, 24554, "Error getting distributions"));
        }
    }

    /**
     * Reads results after a script or queue run. For a .dat path it waits for the .sta file beside
     * it; for any other path, such as params.txt, it waits for "<base>done.txt", so
     * "/run/params.txt" waits for "/run/paramsdone.txt". Waiting happens only when wait and
     * multiCpuCheckFlag are both true, and a missing result file throws.
     */
    private void updateOutputParamsGrid(String datPath,boolean multiCpuCheckFlag) throws RtException
    {
        String staPath = datPath.substring(0, datPath.lastIndexOf('.')) + "done.txt";
        if (datPath.endsWith(".dat"))
        {
            File file = new File(datPath);
            String fileName = file.getAbsolutePath();
            staPath = fileName.substring(0, fileName.lastIndexOf('.')) + ".sta";
        }
        File resFile = new File(datPath);
        File staFile = new File(staPath);

        zeroAllOutputs();

        try
        {
            if (wait && multiCpuCheckFlag)
            {
                long startTime = System.currentTimeMillis();
                long currTime = startTime;

                // Same polling as updateOutputParamValue: 500 ms steps up to waitMax milliseconds,
                // or without limit when waitMax is 0, followed by additionalWait.
                while (!staFile.exists() && (currTime - startTime < waitMax || waitMax == 0))
                {
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException ie)
                    {
                    }
                    currTime = System.currentTimeMillis();
                }
                try
                {
                    Thread.sleep(additionalWait);
                }
                catch (InterruptedException ie)
                {
                }
            }

            if (!resFile.exists())
            {
                IString ex = new IString(CLASS, 46353, "Abaqus Output File Does Not Exist: {0}", datPath);
                throw new RtException(ex);
            }

            // Parse the results file, setting the calculated values of the
            // output parameters
            List<AbaqusParameter> tempList = null;
            // A .dat file is parsed by OutputParser with configString; anything else is read as an
            // extracted parameter file through DBReader.extractOutputsFromParam.
            if (datPath.endsWith(".dat"))
            {
               BufferedReader configReader = new BufferedReader(new StringReader(configString));
               FileInputStream dat = new FileInputStream(resFile);
               tempList = OutputParser.parseOutput(dat, configReader, runEnv).getParamters();

               if (configReader != null)
                   configReader.close();
               if (dat != null)
                   dat.close();
            }
            else
            {
                tempList = DBReader.extractOutputsFromParam(datPath).getParamters();
            }
            // Assign data to output variables
            if (tempList.isEmpty())
            {
                zeroAllOutputs();
            }
            else
            {
                for (int i = 0; i < tempList.size(); i++)
                {
                    AbaqusParameter el = tempList.get(i);
                    Variable element = null;
                    AbaqusParameter outParam = outParams.get(el.getName());
                    String outName = null;
                    if (outParam != null) {
                        outName = outParam.getDisplayName();
                    }

                    if (outParam != null && runEnv.getContext().has(outName))
                    {
                        element = runEnv.getContext().get(outName);
                        if (element instanceof ScalarVariable)
                        {
                            ((ScalarVariable) element).getValueObj().setValue(el.getValue());
                        }
                        else if (element instanceof ArrayVariable)
                        {
                            ArrayVariable array = (ArrayVariable) element;
                            array.setDimSize(el.getArrayDimensions());
                            setArrayValues(array, el.getValueAsArray(), new int[0]);
                        }
                    }
                }
            }
        }

        catch (VariableException ve)
        {
            throw new RtException(ve, ResMgr.getMessage(CLASS, 24554, "Error getting distributions"));
        }
        catch (IOException ioe)
        {
            throw new RtException(ioe, ResMgr.getMessage(CLASS, 24554, "Error getting distributions"));
        }

    }

    /**
     * Walks variables recursively by structure code (1 scalar, 2 array, 3 aggregate) and passes
     * every File value to processFile; aggregates are descended into their members, and other
     * codes are skipped.
     */
    private void getInputOutputFiles(Collection<? extends Variable> collection) throws VariableException, RtException
    {
        Iterator<? extends Variable> i = collection.iterator();

        // Loop through variables: 1 = scalar, 2 = array, 3 = aggregate
        while (i.hasNext())
        {
            Variable next = (Variable) i.next();

            switch (next.getStructure())
            {
            case 1:
                if (next.getType().equals("com.elranex.datatype.File"))
                {
                    processFile(next, (FileValueType) ((ScalarVariable) next).getValueObj());
                }
                break;
            case 2:
                if (next.getType().equals("com.elranex.datatype.File"))
                {
                    ArrayVariable arrayVar = (ArrayVariable) next;
                    // Every element of a File array is recorded under the array variable's mode.
                    for (FileValueType fileVal : (Collection<FileValueType>) (Collection) arrayVar.getValueList())
                    {
                        processFile(next, fileVal);
                    }
                }
                break;
            case 3:
                getInputOutputFiles(((AggregateVariable) next).getMemberList());
                break;
            default:
                break;
            }
        }
    }

    /**
     * Adds a file's local name to inputFilesList for input-mode variables (1) or to
     * outputFilesList for output-mode variables (2); other modes are not sent with the grid job.
     * Any failure, including a null list, is wrapped in RtSystemException naming the variable.
     */
    private void processFile(Variable var, FileValueType file) throws VariableException, RtException
    {
        try
        {
            // 1 = input, 2 = output
            switch (var.getMode())
            {
            case 1:
            {
                String filePath = file.getLocalFileName();
                inputFilesList.add(filePath);
            }
                break;
            case 2:
            {
                String filePath = file.getLocalFileName();
                outputFilesList.add(filePath);
            }
                break;
            default:
                break;
            }
        }
        catch (Throwable t)
        {
            throw new RtSystemException(t, new IString(CLASS, 61402, "Failed while preprocessing file variable \"{0}\".", var.getName()));
        }
    }

    /**
     * Takes the job id from LSF submission output: "Job <1234> is submitted to queue <normal>."
     * gives "1234". Without a '<', or without a '>' after it, substring throws and the method
     * reports an unparsable id.
     */
    private String parseLSFJobId(StringBuffer buf) throws RtGridException
    {
        String s = buf.toString();

        int startPos = s.indexOf('<');
        int endPos = -1;
        if (startPos >= 0)
        {
            endPos = s.indexOf('>', startPos);
        }
        String jobId = null;
        try
        {
            jobId = s.substring(startPos + 1, endPos);
        }
        catch (IndexOutOfBoundsException e)
        {
            throw new RtGridException(new IString(CLASS, 72421, "Cannot parse LSF job id"));
        }
        return jobId;

    }

    /**
     * Sleeps pollDelay seconds, then asks for the job's state, until one of doneStatus appears,
     * and returns that state. An invalid fiper.grid.lsf.pollDelay value is reported as an
     * interruption, and an interrupted sleep ends the loop with RtGridInterruptedException.
     */
    private String waitForJob(String jobID) throws RtGridException
    {
        boolean interrupted = false;
        String status = null;
        String pollDelayStr = null;
        int pollDelay = POLL_DELAY;
        try
        {
            pollDelayStr = System.getProperty("fiper.grid.lsf.pollDelay");
            if (pollDelayStr != null)
                pollDelay = Integer.parseInt(pollDelayStr);
        }
        catch (NumberFormatException e)
        {
            throw new RtGridInterruptedException(e, new IString(CLASS, 53573, "Invalid setting for property fiper.grid.lsf.pollDelay"));
        }

        while (status == null)
        {
            try
            {
                Thread.sleep(1000 * pollDelay);
            }
            catch (InterruptedException e)
            {
                interrupted = true;
                break;
            }
            // A bjobs failure throws out of this loop as RtGridException, which execute reports as
            // a failed queue command.
            String currentStatus = getJobStatusAsString(jobID);

            for (int i = 0; i < doneStatus.length; i++)
            {
                if (currentStatus.equals(doneStatus[i]))
                {
                    status = currentStatus;
                    break;
                }
            }
        }
        if (interrupted)
        {
            throw new RtGridInterruptedException(new IString(CLASS, 46264, "Grid job was interrupted"));
        }
        else
        {
            return status;
        }
    }

    /**
     * Runs "bjobs -w <id>" (command overridable by fiper.grid.lsf.bjobsCmd) and returns the third
     * word of the second output line, the STAT column. The line is cut one character before its
     * newline, and a line with fewer than three words yields its last word.
     */
    private String getJobStatusAsString(String jobID) throws RtGridException
    {
        String args[] =
        { "bjobs", "-w", "" };
        String bjobs = System.getProperty("fiper.grid.lsf.bjobsCmd");
        if (bjobs == null)
        {
            bjobs = "bjobs";
        }
        args[0] = addWindowsExe(bjobs);
        args[2] = jobID;
        String input = "";
        StringBuffer out = new StringBuffer();
        StringBuffer err = new StringBuffer();

        runLSFCommand(args, input, out, err, null);

        String output = out.toString();
        String strippedOutput = "";
        try
        {
            // Output with fewer than two newlines makes substring throw, which is reported as an
            // unparsable status.
            int startPos = output.indexOf('\n');
            int endPos = output.indexOf('\n', startPos + 1);
            strippedOutput = output.substring(startPos + 1, endPos - 1);
            StringTokenizer tokens = new StringTokenizer(strippedOutput);
            int i = 0;
            while (tokens.hasMoreTokens() && i < 3)
            {
                strippedOutput = tokens.nextToken();
                i++;
            }
        }
        catch (IndexOutOfBoundsException e)
        {
            throw new RtGridException(e, new IString(CLASS, 77752, "Cannot parse LSF job status"));
        }
        return strippedOutput;
    }

    /**
     * Maps a final state to an exit-style code: 0 for DONE, 1 for every other state.
     */
    private int getJobStatus(String jobStatusAsString)
    {
        if (jobStatusAsString.equals(doneStatus[0]))
            return 0;
        else
            return 1;
    }

    /**
     * Runs an LSF command with no timeout and captures its output. A launch failure becomes
     * RtGridCommandFailedException; a non-zero exit becomes RtGridException carrying stdout
     * followed by stderr.
     */
    private void runLSFCommand(String cmdArgs[], String input, StringBuffer out, StringBuffer err, File workingDir) throws RtGridException
    {
        int result = -1;
        try
        {
            result = Util.runSystemCommand(MultipleCAE.getValidCommand(cmdArgs), input, out, err, null, workingDir, 0L, null,
                                           new String[]
                    { "DSLS_CONFIG", "CATInstallPath"
                    });
        }
        catch (Util.SysCommandFailedException e)
        {
            throw new RtGridCommandFailedException(e, new IString(CLASS, 10933, "LSF grid adapter command failed"));
        }
        if (result != 0)
        {
            String errMsg = "";
            if (out.toString().length() > 0)
            {
                errMsg = errMsg.concat(out.toString() + " ");
            }
            if (err.toString().length() > 0)
            {
                errMsg = errMsg.concat(err.toString());
            }
            throw new RtGridException(new IString(CLASS, 60984, "LSF grid adapter command failed: {0}", errMsg));
        }
    }

    /**
     * LSF commands get ".exe" on Windows, so an overridden command name should be given without
     * that extension.
     */
    private String addWindowsExe(String cmd)
    {
        if (Util.isWindowsPlatform())
        {
            return cmd + ".exe";
        }
        return cmd;

    }

    /**
     * Kills a queued LSF job with "bkill <id>" (command overridable by fiper.grid.lsf.bkillCmd); a
     * null id is rejected before anything runs.
     */
    public void terminateJob(String pidStr) throws RtGridException
    {
        if (pidStr == null)
        {
            throw new RtGridException(new IString(CLASS, 48117, "terminateJob called with null jobID"));
        }
        String args[] =
        { "bkill", "" };
        String bkill = System.getProperty("fiper.grid.lsf.bkillCmd");
        if (bkill == null)
        {
            bkill = "bkill";
        }
        args[0] = addWindowsExe(bkill);

        args[1] = pidStr;
        String input = "";
        StringBuffer out = new StringBuffer();
        StringBuffer err = new StringBuffer();

        runLSFCommand(args, input, out, err, null);
    }

    /**
     * Input definitions whose name contains "ABQ_" are also filed under catParams, which the CAE
     * script uses for CAD parameter updates.
     */
    private void separateCatParamsIfSelected(AbaqusInputParameter param)
    {
        String name = param.getName();
        if (name.contains("ABQ_"))
        {
           catParams.put(name, param);
        }
    }

    /**
     * Builds the connection arguments for a standalone cosimulation. A free port on the local host
     * is chosen, "Abaqus:<host>:<port>" is posted to the job's "mytopic" bulletin board, and after
     * a 30-second pause the other notes are read: a CONTROLLER note gives the remote connection
     * and every other note adds a partner. With port 50000, "CONTROLLER:hA:6000" and
     * "Fluid:hB:7000" the result is "-listenerport 50000 -remoteconnection hA:6000,hB:7000".
     */
    private String constructCosimArguments() throws RtException 
    {
        try
        {
           Log jobLog = runEnv.getJobLog();
           boolean cosimFlag = true;
           String srcHost = null;
           String srcPort = null;
           int portNum1 = -1;
           Set<String> addedEngines = new HashSet<String>();

           if (cosimFlag)
           {
              String cosimListenerHost;
              try 
              {
                 // Binding port 0 on the local host address picks a free port and gives the host
                 // name to advertise; the socket is closed right away and only the numbers are
                 // used.
                 ServerSocket servSock = new ServerSocket(0,0,InetAddress.getLocalHost());
                 portNum1 = servSock.getLocalPort();
                 cosimListenerHost = servSock.getInetAddress().getHostName();
                 servSock.close();
                 jobLog.log(100, new IString(CLASS, 99697, "For component {0}  ::   Host - {1}    Port - {2} ",new Object[]{runEnv.getComponentPath(),cosimListenerHost,Integer.valueOf(portNum1)}));
              }
              catch (Throwable t) 
              {
                 throw new RtException(t, new IString(CLASS, 59214, "Failed to create server socket."));
              }

              String body = "Abaqus:" + cosimListenerHost + ":" + portNum1;
              runEnv.postBulletinBoardNote( BulletinBoardType.JOB,"mytopic", body);
        
              // Give the other cosimulation engines time to post their notes
              Thread.sleep(30000L);
              // The component's own note is skipped by exact text match; partner notes go into a
              // set, so identical notes count once.
              for (BulletinBoardNote note : (List<BulletinBoardNote>) (List) runEnv.getBulletinBoardNoteList(BulletinBoardType.JOB, "mytopic"))
              {
                 if (note.getBody().equals(body)) 
                 {
                    continue;
                 }
                 String next = note.getBody(); 
                 if (next.startsWith("CONTROLLER:")) 
                 {
                    String [] tokens = next.split(":");
                    srcHost = tokens[1];
                    srcPort = tokens[2];                       
                    continue;
                 } 
                 addedEngines.add(next);
              }
           }

           String cosimArg = "-listenerport " + portNum1 + " -remoteconnection " + srcHost + ":" + srcPort + ",";

           for (String str : addedEngines) 
           {
              String [] tokens = str.split(":");
              // Partner notes must have exactly three colon-separated parts, the name, host and
              // port; any other shape fails the setup.
              if (tokens.length != 3) 
              {
                 throw new RtException (new IString(CLASS, 70094, "Cosimuation bulletin board message does not contain expected data '{0}'", str));
              }
              String tHost = tokens[1];
              String tPort = tokens[2];
              cosimArg += tHost + ":" + tPort + ",";
           }
           // Removes the comma left after the last connection entry.
           if (cosimArg.endsWith(",")) cosimArg = cosimArg.substring(0, cosimArg.lastIndexOf(","));               
                    
           return  cosimArg;
       	}
       	catch(Throwable e)
		{
			e.printStackTrace();
			// Every failure, including an interrupted pause, is printed and rewrapped as a setup
			// failure.
			throw new RtException(e,"Failed cosimulation command arguments setup.");
		}
    }
    	
  /**
   * Writes "Abaqus_Std_<work item id>.bat" in the run directory: local scope, echo off, the two
   * ABAQUS_ diagnostic variables, then the command and an exit. Write errors are logged at info
   * level and the file reference assigned so far is returned anyway.
   */
  private File generateCosimLaunchBatch(String cmd)
    {
       File batFile = null;
       try
       {
       	String location = runEnv.getLocalDir().getAbsolutePath();
          batFile = new File(location, "Abaqus_Std_" + runEnv.getWorkitemId() + ".bat");
          FileWriter fw = new FileWriter(batFile);
          BufferedWriter bw = new BufferedWriter(fw);
          StringBuffer contents = new StringBuffer();
          contents.append("setlocal \n");
          contents.append("echo off \n\n");
          contents.append("title Abaqus STD \n");
          contents.append("set ABAQUS_MPF_DIAGNOSTIC_LEVEL=1023 \n");
          contents.append("set ABAQUS_CSE_SIGNAL=ON \n\n");
          contents.append(cmd + "\n\n");
          contents.append("Exit \n\n");
          contents.append("endlocal \n");
          
          bw.write(contents.toString());
          bw.close();
          return batFile;
       }
       catch(Exception e)
       {
       	runEnv.getJobLog().logInfo(new IString(CLASS,99696,"Error while creating Abaqus batch file."));
          return batFile;
       }
    }
    
}
