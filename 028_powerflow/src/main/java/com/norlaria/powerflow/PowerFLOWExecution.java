/*
 * Runs one pass of a multi-step simulation workflow for a model directory: setters load the
 * configuration, execute() copies the model into a run directory and then runs each enabled step.
 * Each step either runs directly as a child process or goes into a job list handed to the solver
 * launch command, after which poll_for_completion queries exastatus until the jobs end. Progress
 * is saved through ProjectRunStatus under the model directory. When a later call to execute()
 * finds that saved status, updateSteps merges it with what exastatus reports, and
 * updateStepsFromStepStatus turns off the steps already done so the run resumes in its original
 * directory. The checkbox fields and the shared steps field hold the same choices, the latter
 * split into coarse and fine variants, and several methods overwrite steps. Most failures come
 * back as message strings, with an empty string meaning success, while checkConsistency gathers
 * path, executable and tool-version problems into one multi-line message.
 */
package com.norlaria.powerflow;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class PowerFLOWExecution {

    /**
     * Gates logDebugToFile; while it is false every "VIT:" trace call does nothing, and the local
     * log methods only forward to the support object.
     */
    boolean debug = false;
    
    static public Object PowerFLOWExecution_2 = null;

    /**
     * Source tree that execute() copies into the run directory; it also holds the
     * project_run_status directory, versions.txt and the .pins file.
     */
    private String modelDirectory                                     = new String("");
    /**
     * setRunNumber stores this zero-padded to four digits, but the five-argument constructor
     * stores it exactly as given.
     */
    private String runNumber                                          = new String("");
    /**
     * Working directory for this pass; in resume mode execute() replaces it with the original run
     * directory taken from the saved status.
     */
    private String runDirectory                                       = new String("");
    private String coarseCaseFile                                     = new String("");
    private String fineCaseFile                                       = new String("");

    /**
     * Each row is read as name, value, unit, tool by index; execute() reads indices 0 to 3, so
     * rows written to the design file need four entries.
     */
    private ArrayList<ArrayList<String>> designSpaceValues            = new ArrayList<ArrayList<String>>();

    /**
     * Replaced wholesale by extractResponseSpaceFromFile once execute() finds
     * response_var_values.txt; until then it stays the empty list.
     */
    private ArrayList<ArrayList<String>> responseSpaceValues          = new ArrayList<ArrayList<String>>();

    /**
     * Root whose "bin" subdirectory, or "com" on Windows, must hold exastatus, exaqsub and
     * exasignal for checkConsistency to accept it.
     */
    private String powerFlowInstallationPath                          = new String("");
    private String powerDeltaLaunchCommand                            = new String("");
    private String powerCaseLaunchCommand                             = new String("");
    private String powerInsightLaunchCommand                          = new String("");
    private String powerflowLaunchCommand                             = new String("");

    /**
     * One flag per workflow step; the setters copy each into the matching coarse and fine entries
     * of steps.
     */
    private boolean powerDeltaCheckbox                                = false;
    private boolean prePowerCaseCheckbox                              = false;
    private boolean powerCaseCheckbox                                 = false;
    private boolean powerFLOWSolverCheckbox                           = false;
    private boolean postPowerFLOWSolverCheckbox                       = false;
    private boolean powerInsightCheckbox                              = false;

    /**
     * When true, the delta, pre-case and case steps are not run directly by execute() but written
     * into the job list for the launch command.
     */
    private boolean launchPrePowerFLOWSolverWithPowerFlowLauncherCheckbox  = false;
    /**
     * When true, the post-solver command and the insight step are written into the fine job of the
     * job list instead of being run directly.
     */
    private boolean launchPostPowerFLOWSolverWithPowerFlowLauncherCheckbox = false;
    /**
     * When true and the pre-solver launcher flag is false, execute() does not poll after
     * submission, and check_poll_result treats a job that has reached a solver stage as completed.
     */
    private boolean markAsCompletedAfterSimulationSubmission          = false;

    private String prePowerCaseCommand                                = new String(""); // optional
    private String postSimulationCommand                              = new String(""); // optional

    /**
     * Extra launcher arguments, split by parseArgs and appended after the job list option and to
     * the version queries.
     */
    private String powerflowLaunchCommandArguments                    = new String(""); // optional
    
    /**
     * Optional seed for the first simulation; a relative path is resolved against modelDirectory
     * when the job list is written.
     */
    private String seedFile                                           = new String("");

    /**
     * Selects the two-stage layout: a "coarse" subdirectory job runs first and the fine job is
     * seeded from its end checkpoint.
     */
    private boolean coarseToFineCheckbox                              = false;

    /**
     * When true, each launch command string is split into program and arguments by parseArgs after
     * every backslash is doubled; when false the whole string is used as one program path.
     */
    private boolean original_code_path                                = false;

    /**
     * Last step/status text logged by poll_for_completion; kept across calls so only changes are
     * logged and written to the status file.
     */
    private String previous_result                                    = new String("");

    private PowerFLOWSupport powerflow_support                        = new PowerFLOWSupport();

    /**
     * True only while execute() is inside the launcher block, so stop() sends abort signals only
     * when jobs may be queued.
     */
    private boolean exaqsub_running = false;

    /**
     * Holds the saved step, status, run number and directories; it is read and written under
     * projectRunStatusDirectoryName inside modelDirectory.
     */
    private ProjectRunStatus projectRunStatus = new ProjectRunStatus();
    private final String projectRunStatusDirectoryName = "project_run_status";

    /**
     * Finer-grained copy of the checkboxes: case, pre-case, discretizer and simulator each have
     * coarse and fine entries, so a resumed run can skip part of a step.
     */
    public class Steps {
        public boolean powerDeltaCheckbox = false;
        public boolean prePowerCaseCoarseCheckbox = false;
        public boolean prePowerCaseFineCheckbox = false;
        public boolean powerCaseCoarseCheckbox = false;
        public boolean powerCaseFineCheckbox = false;
        public boolean discretizerCoarseCheckbox = false;
        public boolean simulatorCoarseCheckbox = false;
        public boolean discretizerFineCheckbox = false;
        public boolean simulatorFineCheckbox = false;
        public boolean postPowerFLOWSolverCheckbox = false;
        public boolean powerInsightCheckbox = false;
    }

    /**
     * Shared by several methods: updateSteps, updateStepsFromStepStatus and myStringStepStatus
     * each replace it, and execute() reads it to decide what to run.
     */
    private Steps steps = new Steps();

    /**
     * Set by execute() when a saved run status was read; it switches file-name lookup, the
     * directory merge and updateSteps into resume mode.
     */
    private boolean projectHistoryUpdated = false;

    /**
     * Builds a fresh Steps from the checkbox fields alone, ignoring any changes made to
     * this.steps; prePowerCaseFineCheckbox keeps its default false here, while
     * setPrePowerCaseCheckbox sets both pre-case entries.
     */
    Steps getOriginalSteps() {
        Steps original_steps = new Steps();

        original_steps.powerDeltaCheckbox                     = this.powerDeltaCheckbox;
        original_steps.prePowerCaseCoarseCheckbox             = this.prePowerCaseCheckbox;
        original_steps.powerCaseCoarseCheckbox                = this.powerCaseCheckbox;
        original_steps.powerCaseFineCheckbox                  = this.powerCaseCheckbox;
        original_steps.discretizerCoarseCheckbox              = this.powerFLOWSolverCheckbox;
        original_steps.discretizerFineCheckbox                = this.powerFLOWSolverCheckbox;
        original_steps.simulatorCoarseCheckbox                = this.powerFLOWSolverCheckbox;
        original_steps.simulatorFineCheckbox                  = this.powerFLOWSolverCheckbox;
        original_steps.postPowerFLOWSolverCheckbox            = this.postPowerFLOWSolverCheckbox;
        original_steps.powerInsightCheckbox                   = this.powerInsightCheckbox;

        return original_steps;
    }

    /**
     * Reads the step and status of the original run directory, allowing a .fake_exastatus file,
     * and turns them into steps still to run; if the read fails, step stays -1 and
     * updateStepsFromStepStatus throws "Step unrecognized".
     */
    Steps getFakeSteps(String run_directory) throws Exception {
        int step = -1;
        int status = -1;

        Object exastatus_data_file = null;
        try {
            NumericStepStatus step_status = new NumericStepStatus(this.projectRunStatus.getOriginalRunDirectory(), true);
            step = step_status.getStep();
            status = step_status.getStatus();

            logDebugToFile("VIT: getFakeSteps: step/status line: '" + step + "'/'" + status);

        } catch (Exception e) {}

        return updateStepsFromStepStatus(step, status);
    }

    /**
     * Sets the core run identity; runNumber is not zero-padded here, unlike setRunNumber.
     */
    public PowerFLOWExecution(String modelDirectory, String runNumber, String runDirectory, String coarseCaseFile, ArrayList<ArrayList<String>> designSpaceValues) {
        this.modelDirectory = modelDirectory;
        this.runNumber = runNumber;
        this.runDirectory = runDirectory;
        this.coarseCaseFile = coarseCaseFile;
        this.designSpaceValues = designSpaceValues;
    }

    public PowerFLOWExecution() {}

    public void setOriginalCodePath(boolean original_code_path) {
        this.original_code_path = original_code_path;
    }

    /**
     * Hands the same reflective logging callback to both the support object and projectRunStatus
     * so their messages reach one sink; the other set...Log methods do the same per level.
     */
    public void setLogDebug(Object plugin, Method pluginMethod) { 
        powerflow_support.setLogDebug(plugin, pluginMethod);
        this.projectRunStatus.setLogDebug(plugin, pluginMethod);
    }

    /**
     * Also appends to the debug file when debug is on; any file error is swallowed so logging
     * never interrupts the caller.
     */
    public void localLogDebug(String message) { 
        try {
            if (debug)
                logDebugToFile(message);
        } catch (Exception e) {
        }
        powerflow_support.logDebug(message);
    }

    public void setLogError(Object plugin, Method pluginMethod) {
        powerflow_support.setLogError(plugin, pluginMethod);
        this.projectRunStatus.setLogError(plugin, pluginMethod);
    }

    public void localLogError(String message) {
        try {
            if (debug)
                logDebugToFile(message);
        } catch (Exception e) {
        }
        powerflow_support.logError(message);
    }

    public void setLogWarning(Object plugin, Method pluginMethod) {
        powerflow_support.setLogWarning(plugin, pluginMethod);
        this.projectRunStatus.setLogWarning(plugin, pluginMethod);
    }

    public void localLogWarning(String message) {
        try {
            if (debug)
                logDebugToFile(message);
        } catch (Exception e) {
        }
        powerflow_support.logWarning(message);
    }

    public void setLogInfo(Object plugin, Method pluginMethod) {
        powerflow_support.setLogInfo(plugin, pluginMethod);
        this.projectRunStatus.setLogInfo(plugin, pluginMethod);
    }

    public void localLogInfo(String message) {
        try {
            if (debug)
                logDebugToFile(message);
        } catch (Exception e) {
        }
        powerflow_support.logInfo(message);
    }

    public void setModelDirectory(String modelDirectory) {
        this.modelDirectory = modelDirectory;
    }

    /**
     * Long.parseLong throws NumberFormatException for non-numeric text; "7" becomes "0007", while
     * "12345" stays "12345" because %04d only pads.
     */
    public void setRunNumber(String runNumber) { this.runNumber = String.format("%04d", Long.parseLong(runNumber)); }

    public void setRunDirectory(String runDirectory) { this.runDirectory = runDirectory; }

    public void setDesignSpaceValues(ArrayList<ArrayList<String>> designSpaceValues) {
        this.designSpaceValues = designSpaceValues;
    }

    public void setPowerFlowInstallationPath(String powerFlowInstallationPath) {
        this.powerFlowInstallationPath = powerFlowInstallationPath;
    }

    public void setPowerDeltaLaunchCommand(String powerDeltaLaunchCommand) {
        this.powerDeltaLaunchCommand = powerDeltaLaunchCommand;
    }

    public void setPowerCaseLaunchCommand(String powerCaseLaunchCommand) {
        this.powerCaseLaunchCommand = powerCaseLaunchCommand;
    }

    public void setPowerInsightLaunchCommand(String powerInsightLaunchCommand) {
        this.powerInsightLaunchCommand = powerInsightLaunchCommand;
    }

    public void setPowerflowLaunchCommand(String powerflowLaunchCommand) {
        this.powerflowLaunchCommand = powerflowLaunchCommand;
    }

    /**
     * Each checkbox setter writes both the plain field and the matching steps entries, so
     * getOriginalSteps and steps agree until a resume clears entries.
     */
    public void setPowerDeltaCheckbox(boolean powerDeltaCheckbox) {
        this.powerDeltaCheckbox = powerDeltaCheckbox;
        steps.powerDeltaCheckbox = powerDeltaCheckbox;
    }

    public void setPrePowerCaseCheckbox(boolean prePowerCaseCheckbox) {
        this.prePowerCaseCheckbox = prePowerCaseCheckbox;
        steps.prePowerCaseCoarseCheckbox = prePowerCaseCheckbox;
        steps.prePowerCaseFineCheckbox = prePowerCaseCheckbox;
    }

    public void setPowerCaseCheckbox(boolean powerCaseCheckbox) {
        this.powerCaseCheckbox = powerCaseCheckbox;
        steps.powerCaseCoarseCheckbox = powerCaseCheckbox;
        steps.powerCaseFineCheckbox = powerCaseCheckbox;
    }

    /**
     * One solver flag drives all four discretizer and simulator entries, coarse and fine alike.
     */
    public void setPowerFLOWSolverCheckbox(boolean powerFLOWSolverCheckbox) {
        this.powerFLOWSolverCheckbox = powerFLOWSolverCheckbox;
        steps.discretizerCoarseCheckbox = this.powerFLOWSolverCheckbox;
        steps.simulatorCoarseCheckbox = this.powerFLOWSolverCheckbox;
        steps.discretizerFineCheckbox = this.powerFLOWSolverCheckbox;
        steps.simulatorFineCheckbox = this.powerFLOWSolverCheckbox;
    }

    public void setPostPowerFLOWSolverCheckbox(boolean postPowerFLOWSolverCheckbox) {
        this.postPowerFLOWSolverCheckbox = postPowerFLOWSolverCheckbox;
        steps.postPowerFLOWSolverCheckbox = postPowerFLOWSolverCheckbox;
    }

    public void setPowerInsightCheckbox(boolean powerInsightCheckbox) {
        this.powerInsightCheckbox = powerInsightCheckbox;
        steps.powerInsightCheckbox = powerInsightCheckbox;
    }

    public void setLaunchPrePowerFLOWSolverWithPowerFlowLauncherCheckbox(boolean launchPrePowerFLOWSolverWithPowerFlowLauncherCheckbox) {
        this.launchPrePowerFLOWSolverWithPowerFlowLauncherCheckbox = launchPrePowerFLOWSolverWithPowerFlowLauncherCheckbox;
    }

    public void setLaunchPostPowerFLOWSolverWithPowerFlowLauncherCheckbox(boolean launchPostPowerFLOWSolverWithPowerFlowLauncherCheckbox) {
        this.launchPostPowerFLOWSolverWithPowerFlowLauncherCheckbox = launchPostPowerFLOWSolverWithPowerFlowLauncherCheckbox;
    }

    public void setMarkAsCompletedAfterSimulationSubmission(boolean markAsCompletedAfterSimulationSubmission) {
        this.markAsCompletedAfterSimulationSubmission = markAsCompletedAfterSimulationSubmission;
    }

    public void setPrePowerCaseCommand(String prePowerCaseCommand) {
        this.prePowerCaseCommand = prePowerCaseCommand;
    }

    public void setPostSimulationCommand(String postSimulationCommand) {
        this.postSimulationCommand = postSimulationCommand;
    }

    public void setPowerflowLaunchCommandArguments(String powerflowLaunchCommandArguments) {
        this.powerflowLaunchCommandArguments = powerflowLaunchCommandArguments;
    }

    public void setSeedFile(String seedFile) {
        this.seedFile = seedFile;
    }

    /**
     * The two case file names are passed later to get_case_cdi_names; when both resolve to the
     * same file, one case invocation prepares both the coarse and the fine inputs.
     */
    public void setCoarseToFineSettings(boolean coarseToFineCheckbox, String coarseCaseFile, String fineCaseFile) {
        this.coarseToFineCheckbox = coarseToFineCheckbox;
        this.coarseCaseFile = coarseCaseFile;
        this.fineCaseFile = fineCaseFile;
    }

    /**
     * Translates between exastatus step names and numbers; the step numbers follow workflow order,
     * so numeric comparison of steps tells which is further along.
     */
    private class StepStatusConversion {

        private BidirectionalMap<String, Integer> stepTable = new BidirectionalMap<String, Integer>();
        private BidirectionalMap<String, Integer> statusTable = new BidirectionalMap<String, Integer>();

        public StepStatusConversion() {
            stepTable.put("none", -1);
            stepTable.put("predelta_coarse", 1);
            stepTable.put("delta_coarse", 2);
            stepTable.put("postdelta_coarse", 3);
            stepTable.put("predelta", 4);
            stepTable.put("delta", 5);
            stepTable.put("postdelta", 6);
            stepTable.put("precase_coarse", 7);
            stepTable.put("case_coarse", 8);
            stepTable.put("postcase_coarse", 9);
            stepTable.put("predisc_coarse", 10);
            stepTable.put("disc_coarse", 11);
            stepTable.put("postdisc_coarse", 12);
            stepTable.put("predecomp_coarse", 13);
            stepTable.put("decomp_coarse", 14);
            stepTable.put("postdecomp_coarse", 15);
            stepTable.put("presim_coarse", 16);
            stepTable.put("sim_coarse", 17);
            stepTable.put("postsim_coarse", 18);
            stepTable.put("premeasavg_coarse", 19);
            stepTable.put("measavg_coarse", 20);
            stepTable.put("postmeasavg_coarse", 21);
            stepTable.put("precase", 22);
            stepTable.put("case", 23);
            stepTable.put("postcase", 24);
            stepTable.put("predisc", 25);
            stepTable.put("disc", 26);
            stepTable.put("postdisc", 27);
            stepTable.put("predecomp", 28);
            stepTable.put("decomp", 29);
            stepTable.put("postdecomp", 30);
            stepTable.put("presim", 31);
            stepTable.put("sim", 32);
            stepTable.put("postsim", 33);
            stepTable.put("premeasavg", 34);
            stepTable.put("measavg", 35);
            stepTable.put("postmeasavg", 36);
            stepTable.put("preinsight", 37);
            stepTable.put("insight", 38);
            stepTable.put("postinsight", 39);

            // Several names share a value, and the reverse map keeps the last one put:
            // getStatusKey(1) returns "pending" and getStatusKey(3) returns "aborted".
            statusTable.put("notavailable", -1);
            statusTable.put("suspended", 1);
            statusTable.put("notstarted", 1);
            statusTable.put("pending", 1);
            statusTable.put("started", 2);
            statusTable.put("killed", 3);
            statusTable.put("aborted", 3);
            statusTable.put("finished", 4);
        }

        /**
         * A number not in the table, such as 0, maps to "none".
         */
        public String getStepKey(int step_value) {
            java.lang.String key = stepTable.getKey(step_value);
            if (key == null)
                return "none";
            else
                return key;
        }

        /**
         * An unknown name, including a suffixed one such as "none_coarse", gives -1, the same
         * value as "none".
         */
        public int getStepValue(String step_key) {
            Integer value = stepTable.get(step_key);
            if (value == null)
                return -1;
            else
                return value.intValue();
        }

        public String getStatusKey(int status_value) {
            java.lang.String key = statusTable.getKey(status_value);
            if (key == null)
                return "notavailable";
            else
                return key;
        }

        /**
         * Unknown status text gives -1, the same value as "notavailable", so it is read as unknown
         * rather than as an error.
         */
        public int getStatusValue(String status_key) {
            Integer value = statusTable.get(status_key);
            if (value == null)
                return -1;
            else
                return value.intValue();
        }
    }

    /**
     * Keeps a forward and a reverse map in step; writes and removals are synchronized, reads are
     * not. When two keys share a value the reverse entry is overwritten, so getKey returns the key
     * put last.
     */
    private class BidirectionalMap<KeyType, ValueType> {

        private Map<KeyType, ValueType> keyToValueMap = new ConcurrentHashMap<KeyType, ValueType>();
        private Map<ValueType, KeyType> valueToKeyMap = new ConcurrentHashMap<ValueType, KeyType>();

        public synchronized void put(KeyType key, ValueType value) {
            keyToValueMap.put(key, value);
            valueToKeyMap.put(value, key);
        }

        public synchronized ValueType removeByKey(KeyType key) {
            ValueType value = keyToValueMap.remove(key);
            valueToKeyMap.remove(value);
            return value;
        }

        public synchronized KeyType removeByValue(ValueType value) {
            KeyType key = valueToKeyMap.remove(value);
            keyToValueMap.remove(key);
            return key;
        }

        public boolean containsKey(KeyType key) {
            return keyToValueMap.containsKey(key);
        }

        public boolean containsValue(ValueType value) {
            return keyToValueMap.containsValue(value);
        }

        /**
         * Looks up the reverse map, so the result for a shared value is the key put last.
         */
        public KeyType getKey(ValueType value) {
            return valueToKeyMap.get(value);
        }

        public ValueType get(KeyType key) {
            return keyToValueMap.get(key);
        }
    }

    /**
     * Finds the current step and status of the jobs in a run directory as text, either from a
     * .fake_exastatus file or by asking exastatus about each job in order.
     */
    private class StringStepStatus {

        private String step = "";
        private String status = "";
        private String retval = "";

        public String getStep() { return step; }
        public String getStatus() { return status; }
        public String getRetval() { return retval; }

        /**
         * A .fake_exastatus file in the run directory stands in for live exastatus output when a
         * caller allows fake results.
         */
        private boolean hasFakeResults(String run_directory) {
            String file_name = run_directory + File.separator + ".fake_exastatus";
            return (new File(file_name)).exists();
        }

        /**
         * Takes only the first line of the file; "sim_coarse finished" gives step "sim_coarse" and
         * status "finished". A read failure, an empty file or a line that does not split into
         * exactly two words leaves step and status empty.
         */
        private void getFakeResults(String run_directory) {
            retval = "";
            step = "";
            status = "";

            String line = "";

            String file_name = run_directory + File.separator + ".fake_exastatus";
                if ((new File(file_name)).exists()) {
                    localLogWarning("Reading fake exastatus results from: " + file_name);
                    Object exastatus_data_file = null;
                    BufferedReader reader = null;
                    try {

                        exastatus_data_file = new FileInputStream(file_name);
                        InputStreamReader char_reader = new InputStreamReader((InputStream)exastatus_data_file, Charset.forName("UTF-8"));
                        reader = new BufferedReader(char_reader);

                        line = reader.readLine();

                        reader.close();
                        char_reader.close();
                        ((InputStream)exastatus_data_file).close();
                    } catch (Exception e) {
                        localLogError("Couldn't read fake exastatus results from: " + file_name + ": " + e.getMessage());
                    }

                // readLine returns null for an empty file, and the null check keeps retval empty
                // in that case.
                if (line != null) {
                    retval = line;
                    String[] parts = retval.split(" ");
                    if (parts.length == 2) {
                        step = parts[0].trim();
                        status = parts[1].trim();
                    }
                }
            }
        }

        /**
         * Rethrows failures as a plain Exception carrying only the message, so the original type
         * and stack are dropped.
         */
        public StringStepStatus(File run_directory, boolean get_fake_results) throws Exception {
            if (get_fake_results && hasFakeResults(run_directory.getAbsolutePath()))
                getFakeResults(run_directory.getAbsolutePath());
            else {
                try {
                    myStringStepStatus(run_directory.toString(), get_fake_results);
                    } catch (Exception e) {
                    throw new Exception(e.getMessage());
                }
            }
        }

        public StringStepStatus(String run_directory, boolean get_fake_results) throws Exception {
            if (get_fake_results && hasFakeResults(run_directory))
                getFakeResults(run_directory);
            else {
                try {
                    myStringStepStatus(run_directory, get_fake_results);
                } catch (Exception e) {
                    throw new Exception(e.getMessage());
                }
            }
        }

        /**
         * Splits one exastatus answer; "sim finished" with coarse_finished false gives
         * {"sim_coarse", "finished"}. Fewer than two words give two empty strings.
         */
        private String[] retvalToStepStatus(boolean coarse_finished, String line) {
            String current_step = "";
            String current_status = "";

            String[] parts = line.split(" ");
            if (parts.length >= 2) {
                if (coarse_finished) {
                    current_step = parts[0];
                } else {
                    current_step = parts[0] + "_coarse";
                }
                current_status = parts[1];
            }

            return new String[] { current_step, current_status };
        }

        /**
         * Reads .exa_jobctl_sequence in the job directory and returns one {directory, job name}
         * pair per job, the job name being the second field. Lines are taken in pairs and only the
         * first of each pair is parsed; a parsed line needs at least three fields or an exception
         * is thrown. A missing file gives an empty list.
         */
        private List<String[]> getJobSequenceList(String job_directory) throws Exception {
            List<String[]> jobs = new ArrayList<String[]>();

            String exa_jobctl_sequence_file_name = job_directory + File.separator + ".exa_jobctl_sequence";
            if (! (new File(exa_jobctl_sequence_file_name)).exists())
                return jobs; // empty

            try (BufferedReader r = new BufferedReader(new FileReader(exa_jobctl_sequence_file_name))) {

                String line = null;

                // job lines alternate with lines that are skipped
                boolean has_jobs = true;
                while (has_jobs && (line = r.readLine()) != null) {
                    ArrayList<String> jobinfo = powerflow_support.parseLine(line);
                    if (jobinfo.size() <= 2)
                        throw new Exception("Unexpected job control sequence file format: line contains less than two columns.");
                    jobs.add(new String[] { job_directory, jobinfo.get(1) });
                    // Reads the companion line of the pair and drops it; reaching end of file here
                    // ends the loop.
                    if ((line = r.readLine()) == null)
                        has_jobs = false;
                }
            }

            return jobs;
        }

        /**
         * Decides whether the coarse and/or the fine job sequence apply, queries exastatus for
         * each job in order, and parses the last answer into step and status. With no jobs retval
         * stays "none notavailable"; if the coarse stage is still open the step becomes
         * "none_coarse", which StepStatusConversion maps to -1 anyway.
         */
        private void myStringStepStatus(String run_directory, boolean get_fake_results) throws Exception {

            retval = "none notavailable";

            // Traces the full call stack so the debug file shows which path asked for a status.
            logDebugToFile("VIT: Entering StringStepStatus Actual: " + run_directory + "\n" + Arrays.toString(new Throwable().getStackTrace()).replaceAll(",", "\n"));

            String exastatus_relative_location = "bin";
            String exastatus_command = "exastatus";

            boolean coarse_finished = false;

            boolean need_coarse_status = false;
            boolean need_fine_status = false;

            // this gets the fake steps if we have fake results, and the regular steps otherwise
            if (get_fake_results && hasFakeResults(run_directory))
                steps = getFakeSteps(run_directory);
            else
                steps = getOriginalSteps();

            // These locals shadow the checkbox fields and are computed from steps, which may
            // already have been trimmed for a resumed run.
            boolean powerFLOWSolverCheckbox     = (steps.discretizerCoarseCheckbox || steps.simulatorCoarseCheckbox);
            boolean powerFLOWSolverFineCheckbox = (steps.discretizerFineCheckbox || steps.simulatorFineCheckbox);
            boolean powerCaseCheckbox           = (steps.powerCaseCoarseCheckbox || steps.powerCaseFineCheckbox);
            boolean prePowerCaseCheckbox        = (steps.prePowerCaseCoarseCheckbox || steps.prePowerCaseFineCheckbox);

            // Fine jobs matter whenever fine solver steps run or either launcher option is set,
            // because launched steps appear in the fine job sequence.
            if (powerFLOWSolverFineCheckbox || launchPrePowerFLOWSolverWithPowerFlowLauncherCheckbox || launchPostPowerFLOWSolverWithPowerFlowLauncherCheckbox) {
logDebugToFile("VIT: need_fine_status");
                need_fine_status = true;
            }

            // In coarse-to-fine mode, launched pre-solver steps run in the coarse job, so coarse
            // status is needed. Fine status is then dropped unless fine solver, post-solver,
            // insight or fine case work remains.
            if (coarseToFineCheckbox) {
                if (steps.powerDeltaCheckbox && launchPrePowerFLOWSolverWithPowerFlowLauncherCheckbox) {
                    need_coarse_status = true;
logDebugToFile("VIT: need_coarse_status 1: steps.powerDeltaCheckbox " + steps.powerDeltaCheckbox);
                    if (!(powerFLOWSolverFineCheckbox || steps.postPowerFLOWSolverCheckbox || steps.powerInsightCheckbox)) {
                        need_fine_status = false;
logDebugToFile("VIT: not need fine status 1: myPowerFLOWSolverCheckbox steps.postPowerFLOWSolverCheckbox steps.powerInsightCheckbox: " + powerFLOWSolverFineCheckbox + " " + steps.postPowerFLOWSolverCheckbox + " " + steps.powerInsightCheckbox);
                    }
                    if (steps.powerCaseFineCheckbox) {
                        need_fine_status = true;
logDebugToFile("VIT: need fine status 1");
                    }
                }
                if (prePowerCaseCheckbox && launchPrePowerFLOWSolverWithPowerFlowLauncherCheckbox) {
                    need_coarse_status = true;
logDebugToFile("VIT: need_coarse_status 2: myPrePowerCaseCheckbox: " + prePowerCaseCheckbox);
                    if (!(powerFLOWSolverFineCheckbox || steps.postPowerFLOWSolverCheckbox || steps.powerInsightCheckbox)) {
                        need_fine_status = false;
logDebugToFile("VIT: not need fine status 2: myPowerFLOWSolverCheckbox steps.postPowerFLOWSolverCheckbox steps.powerInsightCheckbox: " + powerFLOWSolverFineCheckbox + " " + steps.postPowerFLOWSolverCheckbox + " " + steps.powerInsightCheckbox);
                    }
                    if (steps.powerCaseFineCheckbox) {
                        need_fine_status = true;
logDebugToFile("VIT: need fine status 2");
                    }
                }
                if (powerCaseCheckbox && launchPrePowerFLOWSolverWithPowerFlowLauncherCheckbox) {
                    need_coarse_status = true;
logDebugToFile("VIT: need_coarse_status 3: myPowerCaseCheckbox: " + powerCaseCheckbox);
                    if (!(powerFLOWSolverFineCheckbox || steps.postPowerFLOWSolverCheckbox || steps.powerInsightCheckbox)) {
                        need_fine_status = false;
logDebugToFile("VIT: not need fine status 3: myPowerFLOWSolverCheckbox steps.postPowerFLOWSolverCheckbox steps.powerInsightCheckbox: " + powerFLOWSolverFineCheckbox + " " + steps.postPowerFLOWSolverCheckbox + " " + steps.powerInsightCheckbox);
                    }
                    if (steps.powerCaseFineCheckbox) {
                        need_fine_status = true;
logDebugToFile("VIT: need fine status 3");
                    }
                }
                // Any coarse discretizer or simulator step runs in the coarse job, so coarse
                // status is always needed for it.
                if (powerFLOWSolverCheckbox) {
                    need_coarse_status = true;
logDebugToFile("VIT: need_coarse_status 4: myPowerFLOWSolverCheckbox: " + powerFLOWSolverCheckbox);
                }
            }

            // coarse_finished only decides whether a parsed step name gets the "_coarse" suffix;
            // it is true when no coarse job has to be queried.
            if (coarseToFineCheckbox) {
                coarse_finished = !need_coarse_status;
logDebugToFile("VIT: coarse_finished 1: " + coarse_finished);
            } else {
                coarse_finished = true;
logDebugToFile("VIT: coarse_finished 2: " + coarse_finished);
            }

            List<String> pathList = getAdditionalPathList();

            // On Windows the status command lives under "com" with a ".com" suffix instead of
            // under "bin".
            if (System.getProperty("os.name").startsWith("Windows")) {
                exastatus_relative_location = "com";
                exastatus_command = "exastatus.com";
            }

            // If the installation path exists the command is made absolute; otherwise the bare
            // name is resolved through pathList when it is run.
            if ((new File(powerFlowInstallationPath)).exists()) {
                exastatus_command = powerFlowInstallationPath + File.separator + exastatus_relative_location + File.separator + exastatus_command;
            }

            List<String> command = new ArrayList<String>();
            command.add(exastatus_command);
            command.add("-m");

            List<String> last_command = new ArrayList<String>();
            last_command.add(exastatus_command);
            last_command.add("-m");
            last_command.add("-j");
            last_command.add("last");

            // With fake results in coarse-to-fine mode and no coarse step left to run, only the
            // fine sequence is queried and names are parsed without the coarse suffix.
            if (hasFakeResults(run_directory)) {
                if (coarseToFineCheckbox) {
                    if (!steps.prePowerCaseCoarseCheckbox && !steps.powerCaseCoarseCheckbox && !steps.discretizerCoarseCheckbox && !steps.simulatorCoarseCheckbox && !steps.powerDeltaCheckbox) {
                        need_coarse_status = false;
                        need_fine_status = true;
                        coarse_finished = true;
                    }
                }
            }

            String check_first_step = "";
            String check_first_status = "";

            logDebugToFile("VIT: myStringStepStatus: meat of StringStepStatus");
            logDebugToFile("VIT: coarseToFineCheckbox: " + coarseToFineCheckbox);
            logDebugToFile("VIT: powerDeltaCheckbox: " + steps.powerDeltaCheckbox);
            logDebugToFile("VIT: prePowerCaseCoarseCheckbox: " + steps.prePowerCaseCoarseCheckbox);
            logDebugToFile("VIT: prePowerCaseFineCheckbox: " + steps.prePowerCaseFineCheckbox);
            logDebugToFile("VIT: powerCaseCoarseCheckbox: " + steps.powerCaseCoarseCheckbox);
            logDebugToFile("VIT: powerCaseFineCheckbox: " + steps.powerCaseFineCheckbox);
            logDebugToFile("VIT: discretizerCoarseCheckbox: " + steps.discretizerCoarseCheckbox);
            logDebugToFile("VIT: simulatorCoarseCheckbox: " + steps.simulatorCoarseCheckbox);
            logDebugToFile("VIT: discretizerFineCheckbox: " + steps.discretizerFineCheckbox);
            logDebugToFile("VIT: simulatorFineCheckbox: " + steps.simulatorFineCheckbox);
            logDebugToFile("VIT: postPowerFLOWSolverCheckbox: " + steps.postPowerFLOWSolverCheckbox);
            logDebugToFile("VIT: powerInsightCheckbox: " + steps.powerInsightCheckbox);
            logDebugToFile("VIT: need_coarse_status final: " + need_coarse_status);
            logDebugToFile("VIT: coarse_finished final: " + coarse_finished);
            logDebugToFile("VIT: need_fine_status final: " + need_fine_status);

            List<String[]> jobctl_sequence_list = new ArrayList<String[]>();

            // The coarse list is built first and fine jobs are appended after it, so the loop
            // below visits every coarse job before any fine job.
            if (need_coarse_status) {
                jobctl_sequence_list = new ArrayList<String[]>();
                String jobctl_sequence_file_name = run_directory + File.separator + "coarse" + File.separator + ".exa_jobctl_sequence";
                if ((new File(jobctl_sequence_file_name)).exists())
                    jobctl_sequence_list = getJobSequenceList(run_directory + File.separator + "coarse");
            }
            // Fine jobs use the sequence file in the run directory itself rather than in the
            // "coarse" subdirectory.
            if (need_fine_status) {
                String jobctl_sequence_file_name = run_directory + File.separator + ".exa_jobctl_sequence";
                if ((new File(jobctl_sequence_file_name)).exists())
                    jobctl_sequence_list.addAll(getJobSequenceList(run_directory));
            }

            // query each job in order, stopping at the first one that is not finished
            for (String[] jobctl_sequence_elem : jobctl_sequence_list) {
                // Each entry carries its own directory, so exastatus runs in "coarse" for coarse
                // jobs and in the run directory for fine jobs.
                String current_job_run_directory = jobctl_sequence_elem[0];
                String current_job = jobctl_sequence_elem[1];
                logDebugToFile("VIT: myStringStepStatus: job jobDirectory: " + current_job + " " + current_job_run_directory);

                List<String> current_command = new ArrayList<String>();
                current_command.addAll(command);
                current_command.add("-j");
                current_command.add(current_job);
                // Passes -m and -j with the job name; the trimmed output is expected to begin with
                // "<step> <status>", for example "sim started".
                retval = powerflow_support.call_command_quietly(null, current_command, "Exa Status", current_job_run_directory, pathList);
                retval = retval.trim();
                // The job directory decides the suffix: a directory ending in "coarse" means the
                // answer is about the coarse stage.
                if (current_job_run_directory.endsWith("coarse"))
                    coarse_finished = false;
                else
                    coarse_finished = true;

                String[] check_first_step_status = retvalToStepStatus(coarse_finished, retval);
                check_first_step = check_first_step_status[0];
                check_first_status = check_first_step_status[1];

                logDebugToFile("VIT: myStringStepStatus: checkFirstStep checkFirstStatus: " + check_first_step + " " + check_first_status);

                // Stopping here leaves retval holding the first unfinished job's answer, or the
                // last job's answer when every job finished.
                if (!check_first_status.equals("finished"))
                    break;
            }

            logDebugToFile("VIT: myStringStepStatus: 1st retval: " + retval + " (" + check_first_step + " " + check_first_status + ")");
            logDebugToFile("VIT: myStringStepStatus: 1st retval: " + retval + " (" + check_first_step + " " + check_first_status + ")");

            // The same rule as retvalToStepStatus, but each word is trimmed and the result is
            // stored in the fields read by getStep and getStatus.
            String[] parts = retval.split(" ");
            if (parts.length >= 2) {
                if (coarse_finished) {
                    step = parts[0].trim();
                } else {
                    step = parts[0].trim() + "_coarse";
                }
                status = parts[1].trim();
            }

logDebugToFile("VIT: myStringStepStatus: Ending retval: " + retval);
logDebugToFile("VIT: myStringStepStatus: Ending step: " + step);
logDebugToFile("VIT: myStringStepStatus: Ending status: " + status);
logDebugToFile("VIT: myStringStepStatus: Ending StringStepStatus");
        }
    }

    /**
     * Numeric form of a step and status, built from either the saved run status labels or the
     * exastatus text, so the two sources can be compared by number.
     */
    private class NumericStepStatus {

        static final int POWERFLOW_EXECUTION_STEP_UNKNOWN              = -1;

        static final int POWERFLOW_EXECUTION_STEP_COARSE_PREDELTA      = 1;
        static final int POWERFLOW_EXECUTION_STEP_COARSE_DELTA         = 2;
        static final int POWERFLOW_EXECUTION_STEP_COARSE_POSTDELTA     = 3;
        static final int POWERFLOW_EXECUTION_STEP_FINE_PREDELTA        = 4;
        static final int POWERFLOW_EXECUTION_STEP_FINE_DELTA           = 5;
        static final int POWERFLOW_EXECUTION_STEP_FINE_POSTDELTA       = 6;
        static final int POWERFLOW_EXECUTION_STEP_COARSE_PRECASE       = 7;
        static final int POWERFLOW_EXECUTION_STEP_COARSE_CASE          = 8;
        static final int POWERFLOW_EXECUTION_STEP_COARSE_POSTCASE      = 9;
        static final int POWERFLOW_EXECUTION_STEP_COARSE_PREDISC       = 10;
        static final int POWERFLOW_EXECUTION_STEP_COARSE_DISC          = 11;
        static final int POWERFLOW_EXECUTION_STEP_COARSE_POSTDISC      = 12;
        static final int POWERFLOW_EXECUTION_STEP_COARSE_PREDECOMP     = 13;
        static final int POWERFLOW_EXECUTION_STEP_COARSE_DECOMP        = 14;
        static final int POWERFLOW_EXECUTION_STEP_COARSE_POSTDECOMP    = 15;
        static final int POWERFLOW_EXECUTION_STEP_COARSE_PRESIM        = 16;
        static final int POWERFLOW_EXECUTION_STEP_COARSE_SIM           = 17;
        static final int POWERFLOW_EXECUTION_STEP_COARSE_POSTSIM       = 18;
        static final int POWERFLOW_EXECUTION_STEP_COARSE_PREMEASAVG    = 19;
        static final int POWERFLOW_EXECUTION_STEP_COARSE_MEASAVG       = 20;
        static final int POWERFLOW_EXECUTION_STEP_COARSE_POSTMEASAVG   = 21;
        static final int POWERFLOW_EXECUTION_STEP_FINE_PRECASE         = 22;
        static final int POWERFLOW_EXECUTION_STEP_FINE_CASE            = 23;
        static final int POWERFLOW_EXECUTION_STEP_FINE_POSTCASE        = 24;
        static final int POWERFLOW_EXECUTION_STEP_FINE_PREDISC         = 25;
        static final int POWERFLOW_EXECUTION_STEP_FINE_DISC            = 26;
        static final int POWERFLOW_EXECUTION_STEP_FINE_POSTDISC        = 27;
        static final int POWERFLOW_EXECUTION_STEP_FINE_PREDECOMP       = 28;
        static final int POWERFLOW_EXECUTION_STEP_FINE_DECOMP          = 29;
        static final int POWERFLOW_EXECUTION_STEP_FINE_POSTDECOMP      = 30;
        static final int POWERFLOW_EXECUTION_STEP_FINE_PRESIM          = 31;
        static final int POWERFLOW_EXECUTION_STEP_FINE_SIM             = 32;
        static final int POWERFLOW_EXECUTION_STEP_FINE_POSTSIM         = 33;
        static final int POWERFLOW_EXECUTION_STEP_FINE_PREMEASAVG      = 34;
        static final int POWERFLOW_EXECUTION_STEP_FINE_MEASAVG         = 35;
        static final int POWERFLOW_EXECUTION_STEP_FINE_POSTMEASAVG     = 36;
        static final int POWERFLOW_EXECUTION_STEP_FINE_PREINSIGHT      = 37;
        static final int POWERFLOW_EXECUTION_STEP_FINE_INSIGHT         = 38;
        static final int POWERFLOW_EXECUTION_STEP_FINE_POSTINSIGHT     = 39;

        static final int POWERFLOW_EXECUTION_STATUS_UNKNOWN            = -1;
        static final int POWERFLOW_EXECUTION_STATUS_PENDING            = 1;
        static final int POWERFLOW_EXECUTION_STATUS_RUNNING            = 2;
        static final int POWERFLOW_EXECUTION_STATUS_TERMINATED         = 3;
        static final int POWERFLOW_EXECUTION_STATUS_FINISHED           = 4;

        private int step                                               = POWERFLOW_EXECUTION_STEP_UNKNOWN;
        private int status                                             = POWERFLOW_EXECUTION_STATUS_UNKNOWN;

        private String stepString                                      = "";
        private String statusString                                    = "";

        public int getStep() { return step; }
        public int getStatus() { return status; }

        public String getStepString() { return stepString; }
        public String getStatusString() { return statusString; }

        /**
         * Collapses a step number into the coarser label stored in the run status file; step 14
         * (coarse decomposition) gives "DISC_COARSE", and step 33 (fine post-simulation) gives
         * "POSTSOLVER". Steps 1, 4, 6 and the unknown step give "".
         */
        public String getProjectRunStepString() {
            if (step == POWERFLOW_EXECUTION_STEP_COARSE_DELTA ||
                step == POWERFLOW_EXECUTION_STEP_FINE_DELTA ||
                step == POWERFLOW_EXECUTION_STEP_COARSE_POSTDELTA) {
                return "DELTA";
            }
            else if (step == POWERFLOW_EXECUTION_STEP_COARSE_PRECASE) {
                return "PRECASE";
            }
            else if (step == POWERFLOW_EXECUTION_STEP_COARSE_CASE ||
                step == POWERFLOW_EXECUTION_STEP_COARSE_POSTCASE) {
                return "CASE_COARSE";
            }
            else if (step == POWERFLOW_EXECUTION_STEP_COARSE_PREDISC ||
                step == POWERFLOW_EXECUTION_STEP_COARSE_DISC ||
                step == POWERFLOW_EXECUTION_STEP_COARSE_POSTDISC ||
                step == POWERFLOW_EXECUTION_STEP_COARSE_PREDECOMP ||
                step == POWERFLOW_EXECUTION_STEP_COARSE_DECOMP ||
                step == POWERFLOW_EXECUTION_STEP_COARSE_POSTDECOMP) {
                return "DISC_COARSE";
            }
            else if (step == POWERFLOW_EXECUTION_STEP_COARSE_PRESIM ||
                step == POWERFLOW_EXECUTION_STEP_COARSE_SIM ||
                step == POWERFLOW_EXECUTION_STEP_COARSE_POSTSIM) {
                return "SIM_COARSE";
            }
            else if (step == POWERFLOW_EXECUTION_STEP_COARSE_PREMEASAVG ||
                step == POWERFLOW_EXECUTION_STEP_COARSE_MEASAVG ||
                step == POWERFLOW_EXECUTION_STEP_COARSE_POSTMEASAVG) {
                return "SIM_COARSE";
            }
            else if (step == POWERFLOW_EXECUTION_STEP_FINE_PRECASE) {
                return "CASE_FINE";
            }
            else if (step == POWERFLOW_EXECUTION_STEP_FINE_CASE ||
                step == POWERFLOW_EXECUTION_STEP_FINE_POSTCASE) {
                return "CASE_FINE";
            }
            else if (step == POWERFLOW_EXECUTION_STEP_FINE_PREDISC ||
                step == POWERFLOW_EXECUTION_STEP_FINE_DISC ||
                step == POWERFLOW_EXECUTION_STEP_FINE_POSTDISC ||
                step == POWERFLOW_EXECUTION_STEP_FINE_PREDECOMP ||
                step == POWERFLOW_EXECUTION_STEP_FINE_DECOMP ||
                step == POWERFLOW_EXECUTION_STEP_FINE_POSTDECOMP) {
                return "DISC_FINE";
            }
            else if (step == POWERFLOW_EXECUTION_STEP_FINE_PRESIM ||
                step == POWERFLOW_EXECUTION_STEP_FINE_SIM) {
                return "SIM_FINE";
            }
            else if (step == POWERFLOW_EXECUTION_STEP_FINE_POSTSIM ||
                step == POWERFLOW_EXECUTION_STEP_FINE_PREMEASAVG ||
                step == POWERFLOW_EXECUTION_STEP_FINE_MEASAVG ||
                step == POWERFLOW_EXECUTION_STEP_FINE_POSTMEASAVG) {
                return "POSTSOLVER";
            }
            else if (step == POWERFLOW_EXECUTION_STEP_FINE_PREINSIGHT ||
                step == POWERFLOW_EXECUTION_STEP_FINE_INSIGHT ||
                step == POWERFLOW_EXECUTION_STEP_FINE_POSTINSIGHT) {
                return "INSIGHT";
            }
            else
                return "";
        }

        /**
         * Gives "ERROR" for any terminated status. For the main steps the status decides: for step
         * 17 a running status gives "INCOMPLETE" and a finished one "COMPLETE". Pre-steps always
         * count as incomplete, while the remaining post-steps count as complete, so step 18 gives
         * "COMPLETE" even while running.
         */
        public String getProjectRunStatusString() {
            if (status == POWERFLOW_EXECUTION_STATUS_TERMINATED) {
                return "ERROR";
            }
            else if (step == POWERFLOW_EXECUTION_STEP_UNKNOWN ||
                step == POWERFLOW_EXECUTION_STEP_COARSE_PREDELTA ||
                step == POWERFLOW_EXECUTION_STEP_COARSE_PREDISC ||
                step == POWERFLOW_EXECUTION_STEP_COARSE_PRESIM ||
                step == POWERFLOW_EXECUTION_STEP_FINE_PRECASE ||
                step == POWERFLOW_EXECUTION_STEP_FINE_PREDISC ||
                step == POWERFLOW_EXECUTION_STEP_FINE_PRESIM ||
                step == POWERFLOW_EXECUTION_STEP_FINE_PREINSIGHT) {
                return "INCOMPLETE";
            }
            else if (step == POWERFLOW_EXECUTION_STEP_COARSE_DELTA ||
                step == POWERFLOW_EXECUTION_STEP_COARSE_CASE ||
                step == POWERFLOW_EXECUTION_STEP_COARSE_DISC ||
                step == POWERFLOW_EXECUTION_STEP_COARSE_SIM ||
                step == POWERFLOW_EXECUTION_STEP_FINE_CASE ||
                step == POWERFLOW_EXECUTION_STEP_FINE_DISC ||
                step == POWERFLOW_EXECUTION_STEP_FINE_SIM ||
                step == POWERFLOW_EXECUTION_STEP_FINE_INSIGHT ||
                step == POWERFLOW_EXECUTION_STEP_FINE_MEASAVG ||
                step == POWERFLOW_EXECUTION_STEP_FINE_PREMEASAVG ||
                step == POWERFLOW_EXECUTION_STEP_FINE_POSTMEASAVG) {
                if (status == POWERFLOW_EXECUTION_STATUS_PENDING ||
                    status == POWERFLOW_EXECUTION_STATUS_RUNNING || status == POWERFLOW_EXECUTION_STATUS_UNKNOWN) {
                    return "INCOMPLETE";
                } else if (status == POWERFLOW_EXECUTION_STATUS_FINISHED) {
                    return "COMPLETE";
                } else {
                    return "ERROR";
                }
            }
            else {
                return "COMPLETE";
            }
        }


        /**
         * Wraps an already numeric pair; used when updateSteps writes a merged result back as
         * labels.
         */
        public NumericStepStatus(int current_step, int current_status) {
            step = current_step;
            status = current_status;
        }

        public NumericStepStatus(ProjectRunStatus project_run_status) throws Exception {
            myNumericStepStatus(project_run_status);
        }

        /**
         * Maps each saved label to one representative step, "DELTA" to 2 and "POSTSOLVER" to 33,
         * so getProjectRunStepString maps it back to the same label. "INCOMPLETE" and "RESTART"
         * both become pending; an unknown label or status throws with the file name.
         */
        private void myNumericStepStatus(ProjectRunStatus project_run_status) throws Exception {
            String[] step_status_array = project_run_status.getStepStatus();
            stepString = step_status_array[0].trim();
            statusString = step_status_array[1].trim();

            if (stepString.toUpperCase().equalsIgnoreCase("DELTA"))
                step = POWERFLOW_EXECUTION_STEP_COARSE_DELTA;
            else if (stepString.toUpperCase().equalsIgnoreCase("PRECASE"))
                step = POWERFLOW_EXECUTION_STEP_COARSE_PRECASE;
            else if (stepString.toUpperCase().equalsIgnoreCase("CASE_COARSE"))
                step = POWERFLOW_EXECUTION_STEP_COARSE_CASE;
            else if (stepString.toUpperCase().equalsIgnoreCase("DISC_COARSE"))
                step = POWERFLOW_EXECUTION_STEP_COARSE_DISC;
            else if (stepString.toUpperCase().equalsIgnoreCase("SIM_COARSE"))
                step = POWERFLOW_EXECUTION_STEP_COARSE_SIM;
            else if (stepString.toUpperCase().equalsIgnoreCase("CASE_FINE"))
                step = POWERFLOW_EXECUTION_STEP_FINE_CASE;
            else if (stepString.toUpperCase().equalsIgnoreCase("DISC_FINE"))
                step = POWERFLOW_EXECUTION_STEP_FINE_DISC;
            else if (stepString.toUpperCase().equalsIgnoreCase("SIM_FINE"))
                step = POWERFLOW_EXECUTION_STEP_FINE_SIM;
            else if (stepString.toUpperCase().equalsIgnoreCase("POSTSOLVER"))
                step = POWERFLOW_EXECUTION_STEP_FINE_POSTSIM;
            else if (stepString.toUpperCase().equalsIgnoreCase("INSIGHT"))
                step = POWERFLOW_EXECUTION_STEP_FINE_INSIGHT;
            else
                throw new Exception("Run Status File formatted improperly: " + project_run_status.getFilename());

            if (statusString.toUpperCase().equals("INCOMPLETE") ||
                statusString.toUpperCase().equals("RESTART")) {
                status = POWERFLOW_EXECUTION_STATUS_PENDING;
            } else if (statusString.toUpperCase().equals("COMPLETE")) {
                status = POWERFLOW_EXECUTION_STATUS_FINISHED;
            } else if (statusString.toUpperCase().equals("ERROR")) {
                status = POWERFLOW_EXECUTION_STATUS_TERMINATED;
            } else
                throw new Exception("Run Status File formatted improperly: " + project_run_status.getFilename());
        }

        /**
         * Treats the text as a run directory path and never allows fake results.
         */
        public NumericStepStatus(String line) throws Exception {
            try {
                myNumericStepStatus(new File(line), false);
            } catch (Exception e) {
                throw new Exception(e.getMessage());
            }
        }

        public NumericStepStatus(String line, boolean get_fake_results) throws Exception {
            try {
                myNumericStepStatus(new File(line), get_fake_results);
            } catch (Exception e) {
                throw new Exception(e.getMessage());
            }
        }

        public NumericStepStatus(File run_directory) {
            myNumericStepStatus(run_directory, false);
        }

        public NumericStepStatus(File run_directory, boolean get_fake_results) {
            myNumericStepStatus(run_directory, get_fake_results);
        }

        /**
         * Queries StringStepStatus and converts the text through StepStatusConversion. Any failure
         * leaves both values at -1 and is only logged at debug level, so a failed exastatus call
         * looks the same as an unknown state.
         */
        public void myNumericStepStatus(File run_directory, boolean get_fake_results) {
            step = POWERFLOW_EXECUTION_STEP_UNKNOWN;
            status = POWERFLOW_EXECUTION_STATUS_UNKNOWN;

            try {
                StringStepStatus ss = new StringStepStatus(run_directory, get_fake_results);
                stepString = ss.getStep();
                statusString = ss.getStatus();

                StepStatusConversion ssc = new StepStatusConversion();

                logDebugToFile("VIT: myNumericStepStatus: retval step/status line: '" + ss.getRetval() + "' '" + ss.getStep() + "'/'" + ss.getStatus());
                step = ssc.getStepValue(stepString);
                status = ssc.getStatusValue(statusString);
                logDebugToFile("VIT: myNumericStepStatus: step/status line: '" + step + "'/'" + status);

            } catch (Exception e) {
                step = POWERFLOW_EXECUTION_STEP_UNKNOWN;
                status = POWERFLOW_EXECUTION_STATUS_UNKNOWN;
                localLogDebug("Couldn't get exastatus status: " + e.getMessage());
            }            
        }
    }


    /**
     * Tells whether a launch command can be run. Windows asks the support helper to locate it;
     * elsewhere an absolute path must name an existing non-directory, and a relative name must
     * survive massage_command and be found by "which" with exit code "0" and an absolute path on
     * stdout. Empty text gives false.
     */
    public boolean isInPath(String executable_string, List<String> pathList) {

        String trimmed_executable_string = "";

        if (original_code_path) {
            // In original_code_path mode only the first parsed token is checked, so arguments
            // after the program name are ignored.
            List<String> parsed_executable_string = powerflow_support.parseArgs(executable_string.replace("\\", "\\\\"));
            if (parsed_executable_string.size() == 0)
                return false;
            trimmed_executable_string = parsed_executable_string.get(0);
        } else
            trimmed_executable_string = executable_string;

        if (trimmed_executable_string.equals(""))
            return false;

        if (System.getProperty("os.name").startsWith("Windows")) {
            if (powerflow_support.getWindowsCommandPath(trimmed_executable_string, pathList).equals(""))
                return false;
            else
                return true;
        } else {
            File file_string = new File(trimmed_executable_string);
            if (file_string.isAbsolute() && (! file_string.isDirectory()) && file_string.exists()) {
                return true;

            } else if (!file_string.isAbsolute()) {
                List<String> massaged_command = new ArrayList<String>();
                massaged_command.add(trimmed_executable_string);

                massaged_command = powerflow_support.massage_command(massaged_command, getAdditionalPathList());
                // An empty first element after massaging means the helper could not resolve the
                // name.
                if ((massaged_command.size() > 0) && massaged_command.get(0).equals("")) {
                    return false;
                }

                List<String> command = new ArrayList<String>();
                command.add("which");
                command.add(trimmed_executable_string);
                try {
                    String directory = ".";
                    String[] stdout_stderr_status = new String[3];
                    File modelDirectoryFile = new File(modelDirectory);
                    // "which" runs in modelDirectory when that exists, otherwise in the current
                    // directory.
                    if (!modelDirectory.equals("") && modelDirectoryFile.exists())
                        directory = modelDirectory;
                    powerflow_support.call_command(stdout_stderr_status, command, "Is In Path", directory, false, pathList, false, false);
                    if (!stdout_stderr_status[2].equals("0"))
                        return false;
                    String path = stdout_stderr_status[0];
                    file_string = new File(path);
                    if (file_string.isAbsolute() && (! file_string.isDirectory())) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    localLogDebug("Problem in isInPath: " + command.toString() + ": " + e.getMessage());
                    return false;
                }
            } else
                return false;
        }
    }

    /**
     * Builds the search path from the model directory and the installation's bin (com on Windows)
     * directory, then runs the full check against the model directory.
     */
    public String checkConsistency(boolean ignore_executable_errors) {
        java.util.List<String> additionalPathList = new ArrayList<String>();
        additionalPathList.add(modelDirectory);
        String binDirectory = new String("bin");
        if (System.getProperty("os.name").startsWith("Windows")) {
            binDirectory = "com";
        }
        additionalPathList.add(powerFlowInstallationPath + File.separator + binDirectory);
        return checkConsistency(ignore_executable_errors, modelDirectory, additionalPathList);

    }

    /**
     * Collects every problem and returns them joined with newlines, or "" when none is found. If
     * consistency_directory is not an existing directory it returns a single fixed message at once
     * and skips every other check, including the installation and version checks.
     */
    public String checkConsistency(boolean ignore_executable_errors, String consistency_directory, List<String> pathList) {
        String retval = "";

        java.util.Vector<String> errorMessages = new java.util.Vector<String>();

        File file_modelDirectory = new File(consistency_directory);
        if (file_modelDirectory.exists() && file_modelDirectory.isDirectory()) {

            // Logs the whole configuration at debug level before checking it, so a failed check
            // can be traced to its inputs.
            localLogDebug("Checkboxes:\n" +
                          "powerDeltaCheckbox: " + Boolean.toString(powerDeltaCheckbox) + ";\n" +
                          "prePowerCaseCheckbox: " + Boolean.toString(prePowerCaseCheckbox) +";\n" +
                          "powerCaseCheckbox: " + Boolean.toString(powerCaseCheckbox) + ";\n" +
                          "powerFLOWSolverCheckbox: " + Boolean.toString(powerFLOWSolverCheckbox) + ";\n" +
                          "postPowerFLOWSolverCheckbox: " + Boolean.toString(postPowerFLOWSolverCheckbox) + ";\n" +
                          "powerInsightCheckbox: " + Boolean.toString(powerInsightCheckbox) + ";\n" +
                          "markAsCompletedAfterSimulationSubmission: " +
 Boolean.toString(markAsCompletedAfterSimulationSubmission) + ";\n" +
    "launchPrePowerFLOWSolverWithPowerFlowLauncherCheckbox: " +
Boolean.toString(launchPrePowerFLOWSolverWithPowerFlowLauncherCheckbox) + ";\n" +
    "launchPostPowerFLOWSolverWithPowerFlowLauncherCheckbox: " +
 Boolean.toString(launchPostPowerFLOWSolverWithPowerFlowLauncherCheckbox) + ";\n" +
    "prePowerCaseCommand: " + prePowerCaseCommand + ";\n" +
    "postSimulationCommand: " + postSimulationCommand + ";\n" +
    "coarseToFineCheckbox: " + coarseToFineCheckbox + ";\n" +
    "fineCaseFile: " + fineCaseFile + ";\n" +
    "coarseCaseFile: " + coarseCaseFile + ";\n" +
    "modelDirectory: " + modelDirectory + ";\n" +
    "powerFlowInstallationPath: " + powerFlowInstallationPath + ";\n" +
    "powerDeltaLaunchCommand: " + powerDeltaLaunchCommand + ";\n" +
    "powerCaseLaunchCommand: " + powerCaseLaunchCommand + ";\n" +
    "powerflowLaunchCommand: " + powerflowLaunchCommand + ";\n" +
    "powerInsightLaunchCommand: " + powerInsightLaunchCommand + ";\n" +
    "powerflowLaunchCommandArguments: " + powerflowLaunchCommandArguments + "\n");

            File modelDirectoryFile = new File(modelDirectory);
            // modelDirectory is checked separately from consistency_directory; it must be
            // absolute, existing and a directory.
            if (!modelDirectoryFile.isAbsolute() || !modelDirectoryFile.exists() || !modelDirectoryFile.isDirectory()) {
                errorMessages.add("Model Directory must be an existing absolute path, not \"" + modelDirectory + "\"");
            }

// executable tests

            if (powerDeltaCheckbox) {
                // Each enabled step's launch command must resolve through isInPath against the
                // given path list.
                if (! isInPath(powerDeltaLaunchCommand, pathList)) {
                    errorMessages.add("PowerDELTA Launch Command is invalid, please update configuration/preferences: \"" + powerDeltaLaunchCommand + "\"");
                }
            }

            if (powerCaseCheckbox) {
                if (! isInPath(powerCaseLaunchCommand, pathList)) {
                    errorMessages.add("PowerCASE Launch Command is invalid, please update configuration/preferences: \"" + powerCaseLaunchCommand + "\"");
                }
            }

            if (powerFLOWSolverCheckbox) {
                if (! isInPath(powerflowLaunchCommand, pathList)) {
                    errorMessages.add("PowerFLOW Launch Command is invalid, please update configuration/preferences: \"" + powerflowLaunchCommand + "\"");
                }
            }

            if (powerInsightCheckbox) {
                if (! isInPath(powerInsightLaunchCommand, pathList)) {
                    errorMessages.add("PowerINSIGHT Launch Command is invalid, please update configuration/preferences: \"" + powerInsightLaunchCommand + "\"");
                }
            }

            // With mark-complete set and the post launcher off, execute() runs neither the
            // post-solver command nor the insight step directly or through the launcher, so
            // selecting them is reported as an error.
            if (markAsCompletedAfterSimulationSubmission && (! launchPostPowerFLOWSolverWithPowerFlowLauncherCheckbox)) {
                if (postPowerFLOWSolverCheckbox || powerInsightCheckbox) {
                    errorMessages.add("ERROR: post-PowerFLOW Solver and/or PowerINSIGHT can't be selected if selecting Mark Run Complete After Solver Submission but not Launch Post-PowerFLOW Solver With Workflow Launcher Checkbox.");
                }
            }
           
            if (prePowerCaseCheckbox) {
                if (! isInPath(prePowerCaseCommand, pathList)) {
                    errorMessages.add("ERROR: Pre-PowerCASE Checkbox selected but invalid Pre-PowerCASE Launch Command given.");
                }
            }

            if (postPowerFLOWSolverCheckbox) {
                if (! isInPath(postSimulationCommand, pathList)) {
                    errorMessages.add("ERROR: Post-PowerFLOW Solver Checkbox selected but invalid Post-PowerFLOW Solver Launch Command given.");
                }
            }

// workflow easy logic errors
            if (ignore_executable_errors) {
                if (powerDeltaCheckbox) {
                    if (!powerCaseCheckbox) {
                        if (powerFLOWSolverCheckbox) {
                            localLogWarning("Unexpected gaps in workflow checkbox combination.");
                            errorMessages.add("Warning: Unexpected gaps in workflow checkbox combination.");
                        }
                    }
                }
            }

// workflow more difficult errors

            try {
                if (powerCaseCheckbox) {
                    if (coarseToFineCheckbox) {

                        // In resume mode the case files are looked up in modelDirectory, because
                        // the run directory has not been filled yet.
                        String run_directory = runDirectory;
                        if (projectHistoryUpdated)
                            run_directory = modelDirectory;

                        String[] cdi_names = powerflow_support.get_case_cdi_names(runNumber, run_directory, coarseCaseFile, fineCaseFile, coarseToFineCheckbox);
                        String processed_coarse_case_file_name = cdi_names[0];
                        String processed_fine_case_file_name = cdi_names[1];

                        // Equal processed names mean one case file serves both stages, so that
                        // file must define a coarse variant.
                        if (processed_fine_case_file_name.equals(processed_coarse_case_file_name)) {
                            List<String> command = null;
                            if (original_code_path) {
                                command = powerflow_support.parseArgs(powerCaseLaunchCommand.replace("\\", "\\\\"));
                            } else {
                                command = new ArrayList<String>();
                                command.add(powerCaseLaunchCommand);
                            }
                            command.add("-no_gui");
                            command.add("-has_coarse_variant");
                            command.add(processed_fine_case_file_name);
                            String variant_check_result = powerflow_support.call_command(null, command, "PowerCASE coarse variant check", modelDirectory, pathList);
                            // Expects output such as "Coarse Variant: No"; any output not starting
                            // with "Coarse Variant:" is reported as a missing status.
                            if (variant_check_result.startsWith("Coarse Variant:")) {
                                String[] parts = variant_check_result.split(":");
                                if (parts[1].trim().equals("No"))
                                    errorMessages.add("ERROR: coarse to fine selected with single case file and no coarse variant defined.");
                            }
                            else
                                errorMessages.add("ERROR: No coarse variant status found.");
                        }
                    }
                }
            } catch (Exception e) {
                errorMessages.add("ERROR: PowerCASE coarse variant check: " + e.getMessage());
            }

            // Each enabled step needs its input in the model directory: a .frm file for delta, the
            // case files for case, a .pins file for insight; the helper's exception message
            // becomes the error text.
            if (powerDeltaCheckbox) {
                try {
                    powerflow_support.find_file_with_extension(modelDirectory, ".frm", null, true);
                } catch (Exception e) {
                    errorMessages.add(e.getMessage());
                }
            }

            if (powerCaseCheckbox) {
                try {
                    powerflow_support.get_case_files(modelDirectory, coarseCaseFile, fineCaseFile, coarseToFineCheckbox);
                } catch (Exception e) {
                    errorMessages.add(e.getMessage());
                }
            }

            if (powerInsightCheckbox) {
                try {
                    powerflow_support.find_file_with_extension(modelDirectory, ".pins", null, true);
                } catch (Exception e) {
                    errorMessages.add(e.getMessage());
                }
            }
        }
        else
            return new String("Working directory not set. Unable to run consistency checks.");

        File file_powerFlowInstallationPath = new File(powerFlowInstallationPath);
        // The installation path must be absolute and contain all three of exastatus, exaqsub and
        // exasignal in its bin or com directory.
        if (file_powerFlowInstallationPath.isAbsolute() && file_powerFlowInstallationPath.exists() && file_powerFlowInstallationPath.isDirectory()) {

            String relative_installation_path = "bin";
            String execs = "exastatus";
            String execq = "exaqsub";
            String execsig = "exasignal";
            if (System.getProperty("os.name").startsWith("Windows")) {
                relative_installation_path = "com";
                execs += ".com";
                execq += ".com";
                execsig += ".com";
            }

            File file_powerFlowInstallationPathStatus = new File(powerFlowInstallationPath + File.separator + relative_installation_path + File.separator + execs);
            File file_powerFlowInstallationPathQsub = new File(powerFlowInstallationPath + File.separator + relative_installation_path + File.separator + execq);
            File file_powerFlowInstallationPathSignal = new File(powerFlowInstallationPath + File.separator + relative_installation_path + File.separator + execsig);
            if (! (file_powerFlowInstallationPathStatus.exists()
                    && file_powerFlowInstallationPathQsub.exists()
                    && file_powerFlowInstallationPathSignal.exists()))
                errorMessages.add("PowerFLOW Installation Path must contain valid PowerFLOW installation including exaqsub, exastatus and exasignal, not \"" + powerFlowInstallationPath + "\"");
        } else
            errorMessages.add("PowerFLOW Installation Path must be an existing absolute path, not \"" + powerFlowInstallationPath + "\"");

        String conflictingVersions = "";

        /*
         *  version mismatch detection
         */

        localLogDebug("Versions Consistency Check");
        // Version and compatibility checks cover only the tools whose steps are enabled.
        java.util.List<String> componentList = new ArrayList<String>();
        if (powerDeltaCheckbox)
            componentList.add("PowerDELTA");
        if (powerCaseCheckbox)
            componentList.add("PowerCASE");
        if (powerFLOWSolverCheckbox)
            componentList.add("PowerFLOW");
        if (powerInsightCheckbox)
            componentList.add("PowerINSIGHT");

        conflictingVersions = checkVersionsConsistency(componentList, consistency_directory, pathList);
        if (! conflictingVersions.equals(""))
            errorMessages.add(conflictingVersions);

        localLogDebug("Compatibility Check");
        conflictingVersions = checkCompatibility(componentList, consistency_directory, pathList);
        if (! conflictingVersions.equals(""))
            errorMessages.add(conflictingVersions);

        localLogDebug("PowerFLOW Consistency Check");
        // Always compares the solver launcher's version with exastatus, whichever steps are
        // enabled.
        conflictingVersions = checkPowerFlowConsistency(consistency_directory, pathList);
        if (! conflictingVersions.equals(""))
            errorMessages.add(conflictingVersions);

        // Each message goes on its own line, so the returned text ends with a newline when it is
        // not empty.
        if (errorMessages.size() > 0) {
            StringBuffer errorMessageOutputStringBuffer_ = new StringBuffer();
            for (String errorMessage_ : errorMessages)
                errorMessageOutputStringBuffer_.append(errorMessage_+"\n");
            retval = errorMessageOutputStringBuffer_.toString();
        }

        return retval;
    }


    /**
     * Uses the instance's original_code_path setting to pick the file format.
     */
    public ArrayList<ArrayList<String>> extractValuesFromValuesFile(String valuesFile) throws Exception {
        return extractValuesFromValuesFile(valuesFile, original_code_path);
    }

    /**
     * Reads one variable per line in one of two formats and returns rows of name, value, unit and
     * possibly tool. Errors on single lines are collected and thrown together as one exception
     * after the whole file is read, so earlier good rows are still parsed but not returned.
     */
    public ArrayList<ArrayList<String>> extractValuesFromValuesFile(String valuesFile, boolean original_code_path) throws Exception {
        ArrayList<ArrayList<String>> retval = new ArrayList<ArrayList<String>>();

        FileReader f = new FileReader(valuesFile);
        BufferedReader r = new BufferedReader(f);

        String line;

        Vector<String> exceptionMessages = new Vector<String>();

        while ((line = r.readLine()) != null) {
            try {
                if (original_code_path) {
                    localLogDebug("Values Parse line: " + line);
                    ArrayList<String> result = powerflow_support.parseLine(line);
                    // Whitespace-parsed rows need two to four fields; a two-field row is padded
                    // with an empty unit, so rows hold three or four entries.
                    if (result.size() >= 2 && result.size() <= 4) {
                        while(result.size() < 3) {
                            result.add("");
                        }
                        // Rows with an empty name or a name starting with "#" are comments and are
                        // skipped.
                        if (!result.get(0).equals("") && !result.get(0).startsWith("#")) {
                            StringBuffer printout = new StringBuffer();
                            printout.append("Parsing variable: varName: " + result.get(0) + ", ");
                            printout.append("value: " + result.get(1) + ", ");
                            printout.append("unit: " + result.get(2));
                            if (result.size() == 4) {
                                printout.append("tool: " + result.get(3));
                            }
                            localLogDebug(printout.toString());
                            retval.add(result);
                        }
                    }
                } else {
                    // name = value lines
                    localLogDebug("Values parse line: " + line);
                    // Only lines with exactly one "=" are used; "x = 1.5" gives the row [x, 1.5,
                    // "", tool], and lines with no "=" or several are skipped.
                    String[] parts = line.split("=");
                    if (parts.length == 2) {
                        String varName = parts[0].trim();
                        if (!varName.equals("") && !varName.startsWith("#")) {
                            String value = parts[1].trim();
                            String tool = "";
                            // The tool is inferred from the file name's ending, so values from
                            // DELTA_design_var_values.txt are tagged powerdelta; any other name
                            // gives an empty tool.
                            if (valuesFile.endsWith("DELTA_design_var_values.txt")) {
                                tool = "powerdelta";
                            } else if (valuesFile.endsWith("CASE_design_var_values.txt")) {
                                tool = "powercase";
                            }
                            StringBuffer printout = new StringBuffer();
                            ArrayList<String> result = new ArrayList<String>();
                            printout.append("Parsing variable: varName: " + varName + ", ");
                            result.add(varName);
                            printout.append("value: " + value + ", ");
                            result.add(value);
                            printout.append("unit: ");
                            result.add("");
                            printout.append("tool: " + tool);
                            result.add(tool);
                            localLogDebug(printout.toString());
                            retval.add(result);
                        }
                    }
                }
            } catch (Throwable t) {
                String message = t.getMessage();
                localLogError(message);
                exceptionMessages.add(message);
            }
        }

        r.close();

        if (exceptionMessages.size() > 0) {
            StringBuffer exceptionMessagesStringBuffer = new StringBuffer();
            for (String exceptionBufferMessage : exceptionMessages) {
                exceptionMessagesStringBuffer.append(exceptionBufferMessage + "\n");
            }
            String exceptionBuffer = exceptionMessagesStringBuffer.toString();
            throw new Exception(exceptionBuffer);
        }

        return retval;
    }

    /**
     * Always parses the whitespace format, whatever original_code_path says, and replaces
     * responseSpaceValues only when parsing succeeds.
     */
    private void extractResponseSpaceFromFile(String responseFile) throws Exception {
        try {
            responseSpaceValues = extractValuesFromValuesFile(responseFile, true);
        } catch (Exception e) {throw e;}
    } 

    /**
     * Search path for child commands: the current runDirectory first, then the installation's bin
     * (com on Windows) directory. Because execute() may switch runDirectory in resume mode, later
     * calls give the original run directory.
     */
    public List<String> getAdditionalPathList() {
        List<String> retval = new ArrayList<String>();
        retval.add(runDirectory);

        String relative_installation_path = new String("bin");
        if (System.getProperty("os.name").startsWith("Windows")) {
            relative_installation_path = "com";
        }

        retval.add(powerFlowInstallationPath + File.separator + relative_installation_path);

        return retval;
    }

    /**
     * Marks the program of each enabled step's launch command executable through the support
     * helper, relative to runDirectory; in parsed mode only the first token is used, and an empty
     * parse is skipped.
     */
    private void make_launch_commands_executable() {
        if (original_code_path) {
            if (powerDeltaCheckbox) { List<String> command = powerflow_support.parseArgs(powerDeltaLaunchCommand.replace("\\", "\\\\")); if (command.size() > 0) powerflow_support.set_executable(runDirectory, command.get(0)); }

            if (prePowerCaseCheckbox) { List<String> command = powerflow_support.parseArgs(prePowerCaseCommand.replace("\\", "\\\\")); if (command.size() > 0) powerflow_support.set_executable(runDirectory, command.get(0)); }
            if (powerCaseCheckbox) { List<String> command = powerflow_support.parseArgs(powerCaseLaunchCommand.replace("\\", "\\\\")); if (command.size() > 0) powerflow_support.set_executable(runDirectory, command.get(0)); }
            if (powerFLOWSolverCheckbox) { List<String> command = powerflow_support.parseArgs(powerflowLaunchCommand.replace("\\", "\\\\")); if (command.size() > 0) powerflow_support.set_executable(runDirectory, command.get(0)); }
            if (postPowerFLOWSolverCheckbox) { List<String> command = powerflow_support.parseArgs(postSimulationCommand.replace("\\", "\\\\")); if (command.size() > 0) powerflow_support.set_executable(runDirectory, command.get(0)); }
            if (powerInsightCheckbox) { List<String> command = powerflow_support.parseArgs(powerInsightLaunchCommand.replace("\\", "\\\\")); if (command.size() > 0) powerflow_support.set_executable(runDirectory, command.get(0)); }
        } else {
            if (powerDeltaCheckbox) powerflow_support.set_executable(runDirectory, powerDeltaLaunchCommand);
            if (prePowerCaseCheckbox) powerflow_support.set_executable(runDirectory, prePowerCaseCommand);
            if (powerCaseCheckbox) powerflow_support.set_executable(runDirectory, powerCaseLaunchCommand);
            if (powerFLOWSolverCheckbox) powerflow_support.set_executable(runDirectory, powerflowLaunchCommand);
            if (postPowerFLOWSolverCheckbox) powerflow_support.set_executable(runDirectory, postSimulationCommand);
            if (powerInsightCheckbox) powerflow_support.set_executable(runDirectory, powerInsightLaunchCommand);
        }
    }

    /**
     * Starts from the checkbox steps and turns off every step before the given step, and the given
     * step itself when its status is finished. Step 17 (coarse simulation) with status 4 clears
     * delta, coarse pre-case and case, coarse discretizer and simulator, and the fine pre-case and
     * case unless they are still due, leaving fine solver, post and insight as configured. Any
     * step without a branch, including -1, throws.
     */
    private Steps updateStepsFromStepStatus(int step, int status) throws Exception {
        logDebugToFile("VIT: updateStepsFromStepStatus: begin step status: " + step + " " + status);

        String run_directory = null;
        String tRunNumber = null;
        String original_run_directory = this.projectRunStatus.getOriginalRunDirectory();

        String fine_file_name = "";
        String coarse_file_name = "";
        String processed_fine_case_file_name = "";
        String processed_coarse_case_file_name = "";
        String processed_fine_cdi_file_name = "";
        String processed_coarse_cdi_file_name = "";

        boolean exception_execute_coarse_disc_and_sim = false;
        boolean exception_skip_fine_case = false;

        // The original run number is zero-padded to four digits, matching how run numbers appear
        // in processed file names.
        tRunNumber = String.format("%04d", this.projectRunStatus.getOriginalRunNumber());
        run_directory = original_run_directory;

        // Without a case step, or when resuming, the case and cdi names are looked up in
        // modelDirectory instead of the original run directory.
        if (this.powerCaseCheckbox || this.powerFLOWSolverCheckbox || this.powerInsightCheckbox) {
            if (this.projectHistoryUpdated || !this.powerCaseCheckbox)
                run_directory = modelDirectory;

            String[] file_names = powerflow_support.get_case_cdi_names(tRunNumber, run_directory, coarseCaseFile, fineCaseFile, coarseToFineCheckbox);
            fine_file_name = file_names[0];
            coarse_file_name = file_names[1];
            processed_fine_case_file_name = file_names[2];
            processed_coarse_case_file_name = file_names[3];
            processed_fine_cdi_file_name = file_names[4];
            processed_coarse_cdi_file_name = file_names[5];
            
        }

        // With a separate coarse case file and pre-solver steps launched, the fine case is built
        // inside the fine job after the coarse job, so fine case steps are handled by later
        // branches.
        if (coarseToFineCheckbox && launchPrePowerFLOWSolverWithPowerFlowLauncherCheckbox && !coarse_file_name.equals(fine_file_name)) {
            exception_skip_fine_case = true;
        }


        logDebugToFile("VIT: updateStepsFromStepStatus: processed_fine_case_file_name processed_fine_cdi_file_name: '" + original_run_directory + File.separator + processed_fine_case_file_name + "' '" + original_run_directory + File.separator + processed_fine_cdi_file_name + "'");

        Boolean lateCaseFine = false;

        // Both processed fine outputs already present in the original run directory mean the fine
        // case has been produced.
        if ((new File(original_run_directory + File.separator + processed_fine_case_file_name)).exists()
            && (new File(original_run_directory + File.separator + processed_fine_cdi_file_name)).exists()) {
                lateCaseFine = true;
        }

        logDebugToFile("VIT: updateStepsFromStepStatus: lateCaseFine exception_skip_fine_case: " + exception_skip_fine_case + " " + lateCaseFine);

        String coarse_ckpt_file = new String("");

        if (coarseToFineCheckbox) {
            // Builds coarse/<coarse cdi base>.ckpt.fnc in the original run directory; the coarse
            // cdi name must contain a dot, since its text after the last dot is replaced.
            coarse_ckpt_file = original_run_directory + File.separator + "coarse" + File.separator + processed_coarse_cdi_file_name.substring(0, processed_coarse_cdi_file_name.lastIndexOf('.')) + ".ckpt.fnc";
        }

        logDebugToFile("VIT: updateStepsFromStepStatus: coarse_ckpt_file: " + coarse_ckpt_file);

        // Without a coarse end checkpoint the fine simulation has nothing to seed from, so the
        // branches for fine case steps turn coarse discretizer and simulator back on.
        if (!(new File(coarse_ckpt_file)).exists() && powerFLOWSolverCheckbox) {
            exception_execute_coarse_disc_and_sim = true;
        }

        logDebugToFile("VIT: updateStepsFromStepStatus: exception_execute_coarse_disc_and_sim: " + exception_execute_coarse_disc_and_sim);

        // Resets the shared steps before clearing, so stale changes from an earlier query do not
        // carry over.
        steps = getOriginalSteps();

        if (step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_COARSE_PREDELTA ||
            step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_FINE_PREDELTA) {
            // do all steps
        }
        else if (step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_COARSE_DELTA ||
            step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_FINE_DELTA) {
            if (status == NumericStepStatus.POWERFLOW_EXECUTION_STATUS_FINISHED)
                steps.powerDeltaCheckbox = false;
        }
        else if (step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_COARSE_POSTDELTA) {
            steps.powerDeltaCheckbox = false;
        }
        else if (step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_COARSE_PRECASE) {
            steps.powerDeltaCheckbox = false;
            if (status == NumericStepStatus.POWERFLOW_EXECUTION_STATUS_FINISHED)
                steps.prePowerCaseCoarseCheckbox = false;
        }
        else if (step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_COARSE_CASE) {
            steps.powerDeltaCheckbox = false;
            steps.prePowerCaseCoarseCheckbox = false;
            if (status == NumericStepStatus.POWERFLOW_EXECUTION_STATUS_FINISHED)
                steps.powerCaseCoarseCheckbox = false;
        }
        else if (step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_COARSE_POSTCASE) {
            steps.powerDeltaCheckbox = false;
            steps.prePowerCaseCoarseCheckbox = false;
            steps.powerCaseCoarseCheckbox = false;
        }
        else if (!exception_skip_fine_case && step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_FINE_PRECASE) {
            steps.powerDeltaCheckbox = false;
            steps.prePowerCaseCoarseCheckbox = false;
            steps.powerCaseCoarseCheckbox = false;
            if (status == NumericStepStatus.POWERFLOW_EXECUTION_STATUS_FINISHED)
                steps.prePowerCaseFineCheckbox = false;
            if (exception_execute_coarse_disc_and_sim) {
                steps.discretizerCoarseCheckbox = true;
                steps.simulatorCoarseCheckbox = true;
            }
        }
        else if (!exception_skip_fine_case && step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_FINE_CASE) {
            steps.powerDeltaCheckbox = false;
            steps.prePowerCaseCoarseCheckbox = false;
            steps.powerCaseCoarseCheckbox = false;
            steps.prePowerCaseFineCheckbox = false;
            if (status == NumericStepStatus.POWERFLOW_EXECUTION_STATUS_FINISHED)
                steps.powerCaseFineCheckbox = false;
            if (exception_execute_coarse_disc_and_sim) {
                steps.discretizerCoarseCheckbox = true;
                steps.simulatorCoarseCheckbox = true;
            }
        }
        else if (!exception_skip_fine_case && step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_FINE_POSTCASE) {
            steps.powerDeltaCheckbox = false;
            steps.prePowerCaseCoarseCheckbox = false;
            steps.powerCaseCoarseCheckbox = false;
            steps.prePowerCaseFineCheckbox = false;
            steps.powerCaseFineCheckbox = false;
            if (exception_execute_coarse_disc_and_sim) {
                steps.discretizerCoarseCheckbox = true;
                steps.simulatorCoarseCheckbox = true;
            }
        }
        else if (step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_COARSE_PREDISC) {
            steps.powerDeltaCheckbox = false;
            steps.prePowerCaseCoarseCheckbox = false;
            steps.powerCaseCoarseCheckbox = false;
            if (!(exception_skip_fine_case && !lateCaseFine)) {
                steps.prePowerCaseFineCheckbox = false;
                steps.powerCaseFineCheckbox = false;
            }
        }
        else if (step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_COARSE_DISC) {
            steps.powerDeltaCheckbox = false;
            steps.prePowerCaseCoarseCheckbox = false;
            steps.powerCaseCoarseCheckbox = false;
            if (!(exception_skip_fine_case && !lateCaseFine)) {
                steps.prePowerCaseFineCheckbox = false;
                steps.powerCaseFineCheckbox = false;
            }
            if (status == NumericStepStatus.POWERFLOW_EXECUTION_STATUS_FINISHED)
                steps.discretizerCoarseCheckbox = false;
        }
        else if (step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_COARSE_POSTDISC ||
                 step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_COARSE_PREDECOMP ||
                 step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_COARSE_DECOMP ||
                 step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_COARSE_POSTDECOMP ||
                 step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_COARSE_PRESIM) {
            steps.powerDeltaCheckbox = false;
            steps.prePowerCaseCoarseCheckbox = false;
            steps.powerCaseCoarseCheckbox = false;
            if (!(exception_skip_fine_case && !lateCaseFine)) {
                steps.prePowerCaseFineCheckbox = false;
                steps.powerCaseFineCheckbox = false;
            }
        }
        else if (step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_COARSE_SIM) {
            steps.powerDeltaCheckbox = false;
            steps.prePowerCaseCoarseCheckbox = false;
            steps.powerCaseCoarseCheckbox = false;
            if (!(exception_skip_fine_case && !lateCaseFine)) {
                steps.prePowerCaseFineCheckbox = false;
                steps.powerCaseFineCheckbox = false;
            }
            steps.discretizerCoarseCheckbox = false;
            if (status == NumericStepStatus.POWERFLOW_EXECUTION_STATUS_FINISHED)
                steps.simulatorCoarseCheckbox = false;
        }
        else if (step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_COARSE_POSTSIM ||
            step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_FINE_PREDISC ||
            step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_COARSE_PREMEASAVG ||
            step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_COARSE_MEASAVG ||
            step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_COARSE_POSTMEASAVG) {
            steps.powerDeltaCheckbox = false;
            steps.prePowerCaseCoarseCheckbox = false;
            steps.powerCaseCoarseCheckbox = false;
            if (!(exception_skip_fine_case && !lateCaseFine)) {
                steps.prePowerCaseFineCheckbox = false;
                steps.powerCaseFineCheckbox = false;
            }
            steps.discretizerCoarseCheckbox = false;
            steps.simulatorCoarseCheckbox = false;
        }
        else if (exception_skip_fine_case && step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_FINE_PRECASE) {
            steps.powerDeltaCheckbox = false;
            steps.prePowerCaseCoarseCheckbox = false;
            steps.prePowerCaseFineCheckbox = false;
            steps.powerCaseCoarseCheckbox = false;
            steps.prePowerCaseFineCheckbox = false;
            steps.discretizerCoarseCheckbox = false;
            steps.simulatorCoarseCheckbox = false;
            if (status == NumericStepStatus.POWERFLOW_EXECUTION_STATUS_FINISHED)
                steps.prePowerCaseFineCheckbox = false;
            if (exception_execute_coarse_disc_and_sim) {
                steps.discretizerCoarseCheckbox = true;
                steps.simulatorCoarseCheckbox = true;
            }
        }
        else if (exception_skip_fine_case && step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_FINE_CASE) {
            steps.powerDeltaCheckbox = false;
            steps.prePowerCaseCoarseCheckbox = false;
            steps.prePowerCaseFineCheckbox = false;
            steps.powerCaseCoarseCheckbox = false;
            steps.prePowerCaseFineCheckbox = false;
            steps.discretizerCoarseCheckbox = false;
            steps.simulatorCoarseCheckbox = false;
            if (status == NumericStepStatus.POWERFLOW_EXECUTION_STATUS_FINISHED)
                steps.powerCaseFineCheckbox = false;
            if (exception_execute_coarse_disc_and_sim) {
                steps.discretizerCoarseCheckbox = true;
                steps.simulatorCoarseCheckbox = true;
            }

        }
        else if (exception_skip_fine_case && (step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_FINE_POSTCASE ||
                 step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_FINE_PREDISC ||
                 step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_COARSE_PREMEASAVG ||
                 step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_COARSE_MEASAVG ||
                 step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_COARSE_POSTMEASAVG)) {
            steps.powerDeltaCheckbox = false;
            steps.prePowerCaseCoarseCheckbox = false;
            steps.prePowerCaseFineCheckbox = false;
            steps.powerCaseCoarseCheckbox = false;
            steps.prePowerCaseFineCheckbox = false;
            steps.powerCaseFineCheckbox = false;
            steps.discretizerCoarseCheckbox = false;
            steps.simulatorCoarseCheckbox = false;
            if (exception_execute_coarse_disc_and_sim) {
                steps.discretizerCoarseCheckbox = true;
                steps.simulatorCoarseCheckbox = true;
            }
        }
        else if (step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_FINE_DISC) {
            steps.powerDeltaCheckbox = false;
            steps.prePowerCaseCoarseCheckbox = false;
            steps.prePowerCaseFineCheckbox = false;
            steps.powerCaseCoarseCheckbox = false;
            steps.powerCaseFineCheckbox = false;
            steps.discretizerCoarseCheckbox = false;
            steps.simulatorCoarseCheckbox = false;
            if (status == NumericStepStatus.POWERFLOW_EXECUTION_STATUS_FINISHED)
                steps.discretizerFineCheckbox = false;
        }
        else if (step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_FINE_POSTDISC ||
            step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_FINE_PREDECOMP ||
            step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_FINE_DECOMP ||
            step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_FINE_POSTDECOMP ||
            step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_FINE_PRESIM) {
            steps.powerDeltaCheckbox = false;
            steps.prePowerCaseCoarseCheckbox = false;
            steps.prePowerCaseFineCheckbox = false;
            steps.powerCaseCoarseCheckbox = false;
            steps.powerCaseFineCheckbox = false;
            steps.discretizerCoarseCheckbox = false;
            steps.simulatorCoarseCheckbox = false;
            steps.discretizerFineCheckbox = false;
        }
        else if (step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_FINE_SIM ||
                 step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_FINE_PREMEASAVG) {
            steps.powerDeltaCheckbox = false;
            steps.prePowerCaseCoarseCheckbox = false;
            steps.prePowerCaseFineCheckbox = false;
            steps.powerCaseCoarseCheckbox = false;
            steps.powerCaseFineCheckbox = false;
            steps.discretizerCoarseCheckbox = false;
            steps.simulatorCoarseCheckbox = false;
            steps.discretizerFineCheckbox = false;
            if (status == NumericStepStatus.POWERFLOW_EXECUTION_STATUS_FINISHED)
                steps.simulatorFineCheckbox = false;
        }
        else if (step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_FINE_POSTSIM ||
                 step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_FINE_MEASAVG ||
                 step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_FINE_POSTMEASAVG) {
            steps.powerDeltaCheckbox = false;
            steps.prePowerCaseCoarseCheckbox = false;
            steps.prePowerCaseFineCheckbox = false;
            steps.powerCaseCoarseCheckbox = false;
            steps.powerCaseFineCheckbox = false;
            steps.discretizerCoarseCheckbox = false;
            steps.simulatorCoarseCheckbox = false;
            steps.discretizerFineCheckbox = false;
            steps.simulatorFineCheckbox = false;
            if (status == NumericStepStatus.POWERFLOW_EXECUTION_STATUS_FINISHED)
                steps.postPowerFLOWSolverCheckbox = false;
        }
        else if (step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_FINE_PREINSIGHT) {
            steps.powerDeltaCheckbox = false;
            steps.prePowerCaseCoarseCheckbox = false;
            steps.prePowerCaseFineCheckbox = false;
            steps.powerCaseCoarseCheckbox = false;
            steps.powerCaseFineCheckbox = false;
            steps.discretizerCoarseCheckbox = false;
            steps.simulatorCoarseCheckbox = false;
            steps.discretizerFineCheckbox = false;
            steps.simulatorFineCheckbox = false;
            steps.postPowerFLOWSolverCheckbox = false;
        }
        else if (step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_FINE_INSIGHT) {
            steps.powerDeltaCheckbox = false;
            steps.prePowerCaseCoarseCheckbox = false;
            steps.prePowerCaseFineCheckbox = false;
            steps.powerCaseCoarseCheckbox = false;
            steps.powerCaseFineCheckbox = false;
            steps.discretizerCoarseCheckbox = false;
            steps.simulatorCoarseCheckbox = false;
            steps.discretizerFineCheckbox = false;
            steps.simulatorFineCheckbox = false;
            steps.postPowerFLOWSolverCheckbox = false;
            if (status == NumericStepStatus.POWERFLOW_EXECUTION_STATUS_FINISHED)
                steps.powerInsightCheckbox = false;
        }
        else if (step == NumericStepStatus.POWERFLOW_EXECUTION_STEP_FINE_POSTINSIGHT) {
            steps.powerDeltaCheckbox = false;
            steps.prePowerCaseCoarseCheckbox = false;
            steps.prePowerCaseFineCheckbox = false;
            steps.powerCaseCoarseCheckbox = false;
            steps.powerCaseFineCheckbox = false;
            steps.discretizerCoarseCheckbox = false;
            steps.simulatorCoarseCheckbox = false;
            steps.discretizerFineCheckbox = false;
            steps.simulatorFineCheckbox = false;
            steps.postPowerFLOWSolverCheckbox = false;
            steps.powerInsightCheckbox = false;
        }
        else
            throw new Exception("Step unrecognized: " + step);

        return steps;
    }

    /**
     * Outside resume mode this just returns the checkbox steps. In resume mode it reads the saved
     * label, asks exastatus about the original run directory, and refuses to continue while jobs
     * are running or pending. Otherwise it takes the further-along of the two positions, writes it
     * back if it changed, and derives the steps still to run.
     */
    private Steps updateSteps() throws Exception {
        // Find previous step

        steps = getOriginalSteps();

        if (projectHistoryUpdated) {
                String[] step_status_array = this.projectRunStatus.getStepStatus();
                // Only these four saved statuses are accepted; any other text throws with the
                // status file name.
                if (step_status_array[1].toUpperCase().equals("COMPLETE") ||
                    step_status_array[1].toUpperCase().equals("ERROR") ||
                    step_status_array[1].toUpperCase().equals("INCOMPLETE") ||
                    step_status_array[1].toUpperCase().equals("RESTART")) {
        
                    NumericStepStatus numericStepStatus = new NumericStepStatus(this.projectRunStatus);
                    int fromProjectHistoryStep = numericStepStatus.getStep();
                    int fromProjectHistoryStatus = numericStepStatus.getStatus();
        
                    NumericStepStatus fakeRPSStatus = null;
                    int step = -1;
                    int status = -1;
                    try {
                        fakeRPSStatus = new NumericStepStatus(this.projectRunStatus.getOriginalRunDirectory(), true);
                        step = fakeRPSStatus.getStep();
                        status = fakeRPSStatus.getStatus();

                        logDebugToFile("VIT: updateSteps: step/status line: '" + step + "'/'" + status);
        
                    } catch (Exception e) {}
    
                    // Pending covers exastatus "pending", "notstarted" and "suspended", since all
                    // three map to the same number, so any of them also blocks a restart.
                    if (status == NumericStepStatus.POWERFLOW_EXECUTION_STATUS_RUNNING || status == NumericStepStatus.POWERFLOW_EXECUTION_STATUS_PENDING) {
                        throw new Exception("Jobs from current run are still in progress -- not re-starting.");
                    }
    
                    int newStep = -1;
                    int newStatus = -1;
    
                    // RESTART means the saved position is used as is, whatever exastatus reports.
                    if (step_status_array[1].toUpperCase().equals("RESTART")) {
                        newStep = numericStepStatus.getStep();
                        newStatus = numericStepStatus.getStatus();
                    }
                    else {
                        // The larger step number wins; saved CASE_FINE/COMPLETE (23/4) and
                        // exastatus disc/finished (26/4) give 26/4. At the same step the higher
                        // status wins, and a lower exastatus status is logged and replaced by the
                        // saved one.
                        if (step >= fromProjectHistoryStep) {
                            newStep = step;
                            newStatus = status;
                            if (step == fromProjectHistoryStep) {
                                if (status > fromProjectHistoryStatus) {
                                    newStatus = status;
                                }
                                else if (status < fromProjectHistoryStatus) {
                                    localLogWarning("Unexpected status: exastatus reports a status preceding the Project Run status");
                                    newStatus = fromProjectHistoryStatus;
                                }
                            }
                        } else {
                            // When exastatus is behind the saved position its answer is dropped;
                            // the warning appears only with the post launcher on and a known
                            // exastatus result.
                            if (launchPostPowerFLOWSolverWithPowerFlowLauncherCheckbox && !step_status_array[1].toUpperCase().equals("RESTART") && (step != NumericStepStatus.POWERFLOW_EXECUTION_STEP_UNKNOWN || status != NumericStepStatus.POWERFLOW_EXECUTION_STATUS_UNKNOWN))
                                localLogWarning("Unexpected step: exastatus reports a step preceding the Project Run step: Ignoring exastatus result.");
                            newStep = fromProjectHistoryStep;
                            newStatus = fromProjectHistoryStatus;
                        }
                    }

                        StepStatusConversion ssc = new StepStatusConversion();

                        logDebugToFile("VIT: updateSteps: Exastatus: " + fakeRPSStatus.getStepString() + "/" + fakeRPSStatus.getStatusString() + " internally translates to: " + step + "/" + status + " " + ssc.getStepKey(step) + "/" + ssc.getStatusKey(status));
                        localLogDebug("Project Run Status: " + numericStepStatus.getStepString() + "/" + numericStepStatus.getStatusString() + " internally translates to: " + fromProjectHistoryStep + "/" + fromProjectHistoryStatus + " " + ssc.getStepKey(fromProjectHistoryStep) + "/" + ssc.getStatusKey(fromProjectHistoryStatus));
                        localLogDebug("Exastatus: " + fakeRPSStatus.getStepString() + "/" + fakeRPSStatus.getStatusString() + " internally translates to: " + step + "/" + status + " " + ssc.getStepKey(step) + "/" + ssc.getStatusKey(status));

                        localLogDebug("Re-executing given this step/status: "+ newStep + "/" + newStatus + " (" + ssc.getStepKey(newStep) + "/" + ssc.getStatusKey(newStatus) + ")");

                        // Writing the merged result back keeps the status file in step with what
                        // exastatus saw, so the next resume starts from the same place.
                        if ((fromProjectHistoryStep != newStep) || (fromProjectHistoryStatus != newStatus)) {
                            NumericStepStatus new_step_status = new NumericStepStatus(newStep, newStatus);
                            updateStepStatus(new_step_status.getProjectRunStepString(), new_step_status.getProjectRunStatusString());
                        }

                        steps = updateStepsFromStepStatus(newStep, newStatus);

                }
                else {
                    throw new Exception("Status unrecognized in Run Status File: " + step_status_array[1] + ": " + projectRunStatus.getFilename());
                }
        }

        return steps;
    }

    /**
     * Removes everything under top_directory whose relative path ends with extension, compared
     * without case; a matching directory such as "model.geo" is removed as a whole. Returns true
     * in every case, including a missing directory.
     */
    boolean deleteFiles(String top_directory, String extension) {
        File top_directory_file = new File(top_directory);
        if (!top_directory_file.isDirectory())
            return true;

        Collection<File> files = powerflow_support.listFileTree(top_directory_file, true);
        if (files == null)
            return true;

        for (File file : files) {
            String partial = file.getPath().substring((new String(top_directory + File.separator)).length());
            if (partial.toLowerCase().endsWith(extension.toLowerCase())) {
                if (file.isDirectory()) {
                    if (powerflow_support.removeDirectory(file)) {
                    }
                }
                else {
                    if (file.delete()) {
                    }
                }
            }
        }

        return true;
    }

    /**
     * Strips the prefix by length; with a prefix lacking a trailing separator each result starts
     * with a separator, for example "/sub/a.txt", and both trees get the same treatment, so the
     * strings compare equally.
     */
    Collection<String> convertFileCollectionToStringCollection(Collection<File> file_collection, String prefix) {
        Set<String> file_set = new HashSet<String>();
        for (File file_element : file_collection) {
            file_set.add(file_element.getPath().substring(prefix.length()));
        }
        return file_set;
    }

    /**
     * Deletes each file in the first tree whose relative path also exists in the second; the
     * second tree is never changed.
     */
    boolean deleteDuplicateFiles(String delete_from_directory, String compare_against_directory) {

        Collection<String> delete_from_files = convertFileCollectionToStringCollection(powerflow_support.listFileTree(new File(delete_from_directory), true), delete_from_directory);
        Collection<String> compare_against_files = convertFileCollectionToStringCollection(powerflow_support.listFileTree(new File(compare_against_directory), true), compare_against_directory);

        for (String delete_element_string: delete_from_files) {
            if (compare_against_files.contains(delete_element_string)) {
                if ((new File(delete_from_directory + File.separator + delete_element_string)).delete()) {
                }
            }
        }
        return true;
    }

    /**
     * File.delete only removes empty directories, so a duplicate directory that still holds files
     * stays.
     */
    boolean deleteDuplicateDirs(String delete_from_directory, String compare_against_directory) {
        Collection<String> delete_from_dirs = convertFileCollectionToStringCollection(powerflow_support.listDirTree(new File(delete_from_directory), true), delete_from_directory);
        Collection<String> compare_against_dirs = convertFileCollectionToStringCollection(powerflow_support.listDirTree(new File(compare_against_directory), true), compare_against_directory);

        for (String delete_element_string: delete_from_dirs) {
            if (compare_against_dirs.contains(delete_element_string)) {
                if ((new File(delete_from_directory + File.separator + delete_element_string)).delete()) {
                }
            }
        }
        return true;
    }

    /**
     * Files go first so that emptied duplicate directories can be removed in the second pass.
     */
    boolean deleteDuplicatesInTree(String delete_from_directory, String compare_against_directory) {
        if (deleteDuplicateFiles(delete_from_directory, compare_against_directory)) {
        }
        if (deleteDuplicateDirs(delete_from_directory, compare_against_directory)) {
        }

        return true;
    }

    /**
     * Runs the whole workflow once and returns "" on success or the first error text. Order
     * matters: resume detection and step trimming, copying the model into the run directory, the
     * resume-mode merge, consistency and version recording, the design variables file, direct
     * steps, the launcher job list and polling, post steps, and finally reading the response
     * values. A non-empty retval stops every later step.
     */
    public String execute() {
        localLogInfo("Execute.");

        localLogInfo("Version: 1.2e");
        localLogInfo("Configuration:\n" +
            "modelDirectory: " + modelDirectory + "\n" +
            "runNumber: " + runNumber + "\n" +
            "runDirectory: " + runDirectory + "\n" +
            "coarseCaseFile: " + coarseCaseFile + "\n" +
            "fineCaseFile: " + fineCaseFile + "\n" +
            "powerFlowInstallationPath: " + powerFlowInstallationPath + "\n" +
            "powerDeltaLaunchCommand: " + powerDeltaLaunchCommand + "\n" +
            "powerCaseLaunchCommand: " + powerCaseLaunchCommand + "\n" +
            "powerInsightLaunchCommand: " + powerInsightLaunchCommand + "\n" +
            "powerflowLaunchCommand: " + powerflowLaunchCommand + "\n" +
            "powerDeltaCheckbox: " + Boolean.toString(powerDeltaCheckbox) +"\n" +
            "prePowerCaseCheckbox: " + Boolean.toString(prePowerCaseCheckbox) +"\n" +
            "powerCaseCheckbox: " + Boolean.toString(powerCaseCheckbox) +"\n" +
            "powerFLOWSolverCheckbox: " + Boolean.toString(powerFLOWSolverCheckbox) +"\n" +
            "powerInsightCheckbox: " + Boolean.toString(powerInsightCheckbox) +"\n" +
            "launchPrePowerFLOWSolverWithPowerFlowLauncherCheckbox: " + Boolean.toString(launchPrePowerFLOWSolverWithPowerFlowLauncherCheckbox) +"\n" +
            "launchPostPowerFLOWSolverWithPowerFlowLauncherCheckbox: " + Boolean.toString(launchPostPowerFLOWSolverWithPowerFlowLauncherCheckbox) +"\n" +
            "prePowerCaseCommand: " + prePowerCaseCommand + "\n" +
            "postSimulationCommand: " + postSimulationCommand + "\n" +
            "powerflowLaunchCommandArguments: " + powerflowLaunchCommandArguments + "\n" +
            "seedFile: " + seedFile + "\n" +
            "coarseToFineCheckbox: " + Boolean.toString(coarseToFineCheckbox) + "\n");

        // With no step selected nothing is created or written, and the empty result reads as
        // success.
        if (!powerDeltaCheckbox && !prePowerCaseCheckbox && !powerCaseCheckbox && !powerFLOWSolverCheckbox && !postPowerFLOWSolverCheckbox && !powerInsightCheckbox) {
            localLogDebug("No workflow checkboxes selected.  Exiting silently.");
            return new String(""); // nothing selected
        }

        String retval = new String("");
        List<String> pathList = getAdditionalPathList();

        // The model directory is copied into the run directory below, so the run directory may not
        // lie inside it.
        if (powerflow_support.is_directory_in(runDirectory, modelDirectory))
            return new String("Run directory is under model directory.");

        // runNumber must be numeric here, because the status file stores it as a number.
        projectRunStatus.setCurrentRunNumber(Long.parseLong(runNumber));
        projectRunStatus.setCurrentRunDirectory(runDirectory);

        List<List<String>> parameter_strings = new ArrayList<List<String>>();

        // Only name and value go into the status file; unit and tool are dropped.
        for (int ind = 0; ind < designSpaceValues.size(); ind++) {
            ArrayList<String> parameter = designSpaceValues.get(ind);
            String parameter_string = parameter.get(0);
            String parameter_value_string = parameter.get(1);
            parameter_strings.add(new ArrayList<String>(Arrays.asList(new String[] { parameter_string, parameter_value_string })));
        }

        projectRunStatus.setParameters(parameter_strings);

        try {
            // A readable saved status switches this pass into resume mode.
            projectRunStatus.readFile(modelDirectory + File.separator + projectRunStatusDirectoryName);
            localLogInfo("Run status file found in model directory.  Re-executing run where we left off...");
            projectHistoryUpdated = true;
        } catch (Exception e) {
            // Only these two messages mean a fresh project; any other read error aborts the run
            // with its message.
            if (e.getMessage().contains("No Project Run Status directory") || e.getMessage().contains("History file not found in directory"))
                projectHistoryUpdated = false;
            else
                return e.getMessage();
        }

        try {
            // updateSteps failures, including jobs still in progress, end the run before any file
            // is copied.
            steps = updateSteps();
        } catch (Exception e) { return e.getMessage(); }
        
        String fine_file_name = "";
        String coarse_file_name = "";
        String processed_fine_case_file_name = "";
        String processed_coarse_case_file_name = "";

        (new File(runDirectory)).mkdirs();

        try {
            // Geometry files already in the run directory are copied into powercase_input for the
            // case step to import.
            if (steps.powerCaseCoarseCheckbox || steps.powerCaseFineCheckbox) {
                localLogDebug("Copy geometry files in run directory to powercase_input sub-directory.");
                // copy to run directory/powercase_input
                ArrayList<String> includeTypes = new ArrayList<String>(Arrays.asList(".nas", ".NAS", ".stl", ".STL"));
                powerflow_support.copyFolder(new File(runDirectory), new File(runDirectory + File.separator + "powercase_input"), null, includeTypes, 3, 1);
            }
            // Any pre-solver step needs powercase_input; otherwise an empty leftover one is
            // removed.
            if (steps.powerDeltaCheckbox || steps.powerCaseCoarseCheckbox || steps.powerCaseFineCheckbox) {
                localLogDebug("Creating powercase_input directory.");
                (new File(runDirectory + File.separator + "powercase_input")).mkdirs();
            } else {
                File powercase_input_dir = new File(runDirectory + File.separator + "powercase_input");
                if (powercase_input_dir.isDirectory())
                    if (powercase_input_dir.list().length == 0) {
                        powercase_input_dir.delete();
                    }
            }

            localLogDebug("Copy model directory to run directory.");
            // Status, lock and result files, and the status directory, are never copied; delta and
            // case inputs are left out when their steps will not run.
            ArrayList<String> excludes = new ArrayList<String>(Arrays.asList(new String[] { ".pins", ".fnc", ".lock", ".rcv", "versions.txt", File.separator + "project_run_status" }));
            if (!steps.powerDeltaCheckbox) {
                excludes.add(".frm");
                excludes.add(".geo");
            }
            if (!(steps.powerCaseCoarseCheckbox || steps.powerCaseFineCheckbox))
                excludes.add(".case");

            powerflow_support.copyFolder(new File(modelDirectory), new File(runDirectory), excludes, null, 3, 0);

            // get file names
            
            String run_directory = null;
            String tRunNumber = null;

            String fine_cdi_name = "";
            String coarse_cdi_name = "";

            if (this.powerCaseCheckbox || this.powerFLOWSolverCheckbox || this.powerInsightCheckbox) {
                run_directory = runDirectory;
                // Case file names are resolved in modelDirectory when resuming or when the case
                // step is off, as in updateStepsFromStepStatus.
                if (projectHistoryUpdated || !this.powerCaseCheckbox)
                    run_directory = modelDirectory;

                tRunNumber = String.format("%04d", this.projectRunStatus.getOriginalRunNumber());

                String[] file_names = powerflow_support.get_case_cdi_names(tRunNumber, run_directory, coarseCaseFile, fineCaseFile, coarseToFineCheckbox);
                fine_file_name = file_names[0];
                coarse_file_name = file_names[1];
                processed_fine_case_file_name = file_names[2];
                processed_coarse_case_file_name = file_names[3];
                fine_cdi_name = file_names[4];
                coarse_cdi_name = file_names[5];
            }

            // Case files copied in but not processed in this pass are deleted from the run
            // directory; the coarse file is kept when it is the same as the fine file.
            if (!steps.powerCaseCoarseCheckbox && !coarse_file_name.equals("") && !fine_file_name.equals(coarse_file_name)) {
                if ((new File(runDirectory + File.separator + coarse_file_name)).delete()) {
                }
            }
            if (!steps.powerCaseFineCheckbox) {
                if ((new File(runDirectory + File.separator + fine_file_name)).delete()) {
                }
            }

            // Keeps the new run directory's path, because runDirectory may be switched to the
            // original run directory below.
            String localRunDirectory = runDirectory;
            // In resume mode the new directory is merged into the original run: outputs of steps
            // that will rerun are deleted there, files the original already has are removed from
            // the new directory, the rest is copied over, duplicates are removed again, and work
            // continues in the original directory under its run number.
            if (this.projectHistoryUpdated) {

                String tOriginalRunDirectory = projectRunStatus.getOriginalRunDirectory();
                File originalRunDirectory = new File(tOriginalRunDirectory);
                if (originalRunDirectory.isAbsolute() && originalRunDirectory.exists() && originalRunDirectory.isDirectory()) {

                    String tOriginalRunNumber = String.format("%04d", projectRunStatus.getOriginalRunNumber());

// remove files
                    if (steps.powerDeltaCheckbox) {
                        localLogDebug("Remove PowerDELTA data files (.frm files and .geo directory) from original run directory.");
                        // The non-short-circuit | makes sure both deletions run.
                        if (deleteFiles(tOriginalRunDirectory, ".frm") | deleteFiles(tOriginalRunDirectory, ".geo")) {
                        }
                    }
                    if (((steps.powerCaseCoarseCheckbox && !fine_file_name.equals(coarse_file_name)) || steps.powerCaseFineCheckbox)) {
                        localLogDebug("Remove PowerCASE data files (.case files) from original run directory.");
                    }
                    if (steps.powerCaseCoarseCheckbox && !fine_file_name.equals(coarse_file_name))
                        if ((new File(tOriginalRunDirectory + File.separator + coarse_file_name)).delete()) {
                        }
                    if (steps.powerCaseFineCheckbox)
                        if ((new File(tOriginalRunDirectory + File.separator + fine_file_name)).delete()) {
                        }

                    localLogDebug("Delete files found in original run directory from new run directory.");
                    if (deleteDuplicatesInTree(runDirectory, tOriginalRunDirectory)) {
                    }
    
                    localLogDebug("Copy files from new run directory to original run directory.");
                    powerflow_support.copyFolder(new File(runDirectory), new File(tOriginalRunDirectory), null, null, 3, 0);
    
                    localLogDebug("Delete files found in original run directory from new run directory.");
                    if (deleteDuplicatesInTree(runDirectory, tOriginalRunDirectory)) {
                    }
    
                    // From here on every step, path list and poll uses the original run directory.
                    runDirectory = tOriginalRunDirectory;
                    runNumber = tOriginalRunNumber;
                }
                else
                    return "Original Run Directory must be an existing absolute path, but is \"" + tOriginalRunDirectory + "\"";
            }

            localLogInfo("Check Consistency.");
            // Problems found here are only logged as warnings; the run continues and retval is
            // cleared.
            retval = checkConsistency(false, runDirectory, getAdditionalPathList());
            if (!retval.equals("")) {
                localLogWarning(retval);
                retval = "";
                // proceeding...
            }

            localLogInfo("Versions Recording.");
            try {
                // A failure to record versions is logged and does not stop the run.
                recordVersions(modelDirectory, runDirectory);
                } catch (Exception e) {localLogError("Versions Recording failed: " + e.getMessage());}

// design variables file
            Integer paramColumn1 = 1;
            Integer paramColumn2 = 1;
            Integer paramColumn3 = 1;
            Integer paramColumn4 = 1;

            for (int ind = 0; ind < designSpaceValues.size(); ind++) {
                                                        
                ArrayList<String> parameter = designSpaceValues.get(ind);
                String parameterName_ = parameter.get(0);
                String parameterValue = parameter.get(1);
                String parameterUnit = parameter.get(2);
                String parameterTool = parameter.get(3);
                if (parameterName_.length() + 3 > paramColumn1)
                    paramColumn1 = parameterName_.length() + 3;
                if (parameterValue.length() + 3 > paramColumn2)
                    paramColumn2 = parameterValue.length() + 3;
                if (parameterUnit.length() + 3 > paramColumn3)
                    paramColumn3 = parameterUnit.length() + 3;
                if (parameterTool.length() + 3 > paramColumn4)
                    paramColumn4 = parameterTool.length() + 3;
            }

            String designVarFileName = "design_var_values.txt";
            File designVarFile = new File(runDirectory +File.separator + designVarFileName);
            String designVarFilePath = designVarFile.toString();
            // Only rows tagged powerdelta or powercase are written, each field quoted, with all
            // but the last followed by a comma and padded to its column.
            PrintStream designVarFilePS = new PrintStream(new FileOutputStream(designVarFile));

            for (int ind = 0; ind < designSpaceValues.size(); ind++) {
                                                        
                ArrayList<String> parameter = designSpaceValues.get(ind);
                String parameterName_ = parameter.get(0);
                String parameterValue = parameter.get(1);
                String parameterUnit = parameter.get(2);
                String parameterTool = parameter.get(3);

                localLogDebug("Test parameter " + parameterName_ + " " + parameterValue);
                if (parameterTool != null) {
                    if (parameterTool.equals("powerdelta") || parameterTool.equals("powercase")) {
                        designVarFilePS.println(String.format("%-"+paramColumn1.toString()+"s %-"+paramColumn2.toString()+"s %-"+paramColumn3.toString()+"s %-"+paramColumn4.toString()+"s", "\""+parameterName_ +"\",", "\""+parameterValue+"\",", "\""+parameterUnit +"\",", "\""+parameterTool +"\""));
                    }
                }                
            }
            designVarFilePS.close();
            localLogDebug("Contents of " + designVarFileName + ":\n" + powerflow_support.extractColumnsFromValuesFile(true, designVarFilePath));


            String responseVarFileName = "response_var_values.txt";
            String responseVarFilePath = runDirectory + File.separator + "response_var_values.txt";
            
            make_launch_commands_executable();

            // Runs the delta step directly, regenerating from the design variables and exporting
            // into powercase_input. The .frm is saved under a run-numbered name, so "body.frm" in
            // run "0007" becomes "body_Run_0007.frm".
            if (retval.equals("") && steps.powerDeltaCheckbox && !launchPrePowerFLOWSolverWithPowerFlowLauncherCheckbox) {

                updateStepStatus("DELTA", "INCOMPLETE");

                try {
                    String filenameFrm = powerflow_support.find_file_with_extension(runDirectory, ".frm", null, true);
                    String filenameFrmSave = filenameFrm.substring(0,filenameFrm.lastIndexOf('.'))+"_Run_"+runNumber+".frm";

                    List<String> command = null;
                    if (original_code_path) {
                        command = powerflow_support.parseArgs(powerDeltaLaunchCommand.replace("\\", "\\\\"));
                    } else {
                        command = new ArrayList<String>();
                        command.add(powerDeltaLaunchCommand);
                    }
                    command.add("-nogui");
                    command.add("-set_design_var_values");
                    command.add(designVarFileName);
                    command.add("-regen");
                    command.add("-auto_export_dir");
                    command.add("powercase_input");
                    command.add("-save");
                    command.add(filenameFrmSave);
                    command.add(filenameFrm);
                    
                    String[] stdout_stderr_status = new String[3];

                    powerflow_support.call_command(stdout_stderr_status, command, "PowerDELTA", runDirectory, pathList);
                    // The exit status comes back as text; anything but "0" marks DELTA as an error
                    // and stops later steps.
                    if (!stdout_stderr_status[2].equals("0")) {
                        updateStepStatus("DELTA", "ERROR");
                        retval = "PowerDELTA error: " + stdout_stderr_status[1];
                        localLogError(retval);
                    } else {
                        updateStepStatus("DELTA", "COMPLETE");
                        // After success the unnumbered .frm and its .geo directory are removed, so
                        // only the saved copy remains.
                        localLogDebug("Deleting original file: " + runDirectory + File.separator + filenameFrm);
                        (new File(runDirectory + File.separator + filenameFrm)).delete();
                        localLogDebug("Deleting original directory: " + runDirectory + File.separator + filenameFrm.substring(0,filenameFrm.lastIndexOf('.'))+".geo");
                        powerflow_support.removeDirectory((new File(runDirectory + File.separator + filenameFrm.substring(0,filenameFrm.lastIndexOf('.'))+".geo")));
                    }
                } catch (Exception e) {localLogError(e.getMessage());retval=e.getMessage();}
            }

            if (retval.equals("") && (steps.prePowerCaseCoarseCheckbox || steps.prePowerCaseCoarseCheckbox) && !launchPrePowerFLOWSolverWithPowerFlowLauncherCheckbox) {

                // The status is marked incomplete before the command runs, so a crash leaves a
                // resumable record.
                updateStepStatus("PRECASE", "INCOMPLETE");

                try {

                    List<String> command = null;
                    if (original_code_path) {
                        command = powerflow_support.parseArgs(prePowerCaseCommand.replace("\\", "\\\\"));
                    } else {
                        command = new ArrayList<String>();
                        command.add(prePowerCaseCommand);
                    }

                    String[] stdout_stderr_status = new String[3];

                    powerflow_support.call_command(stdout_stderr_status, command, "Pre-PowerCASE", runDirectory, pathList);
                    if (!stdout_stderr_status[2].equals("0")) {
                        updateStepStatus("PRECASE", "ERROR");
                        retval = "Pre-PowerCASE error: " + stdout_stderr_status[1];
                        localLogError(retval);
                    } else {
                        updateStepStatus("PRECASE", "COMPLETE");
                    }
                } catch (Exception e) {localLogError(e.getMessage());retval=e.getMessage();}
            }

            // The coarse subdirectory must exist before the case step writes the coarse cdi into
            // it and before the coarse job runs there.
            if (coarseToFineCheckbox) {
                localLogDebug("Creating coarse directory.");
                (new File(runDirectory + File.separator + "coarse")).mkdirs();
            }

            if (retval.equals("") && (steps.powerCaseCoarseCheckbox || steps.powerCaseFineCheckbox) && !launchPrePowerFLOWSolverWithPowerFlowLauncherCheckbox) {

                try {

                    // A separate coarse case file is processed first and writes its cdi into the
                    // coarse subdirectory.
                    if (steps.powerCaseCoarseCheckbox && coarseToFineCheckbox && !fine_file_name.equals(coarse_file_name)) {
                        updateStepStatus("CASE_COARSE", "INCOMPLETE");

                        List<String> command = null;
                        if (original_code_path) {
                            command = powerflow_support.parseArgs(powerCaseLaunchCommand.replace("\\", "\\\\"));
                        } else {
                            command = new ArrayList<String>();
                            command.add(powerCaseLaunchCommand);
                        }
                        command.add("-no_gui");
                        command.add("-set_case_var_values");
                        command.add(designVarFileName);
                        command.add("-import_all_parts");
                        command.add("powercase_input");
                        command.add("-prepare_cdi");
                        command.add("coarse" + File.separator + coarse_cdi_name);
                        command.add("-save");
                        command.add(processed_coarse_case_file_name);
                        command.add(coarse_file_name);
                        
                        String[] stdout_stderr_status = new String[3];

                        powerflow_support.call_command(stdout_stderr_status, command, "Coarse PowerCASE", runDirectory, pathList);
                        if (!stdout_stderr_status[2].equals("0")) {
                            updateStepStatus("CASE_COARSE", "ERROR");
                            retval = "Coarse PowerCASE error: " + stdout_stderr_status[1];
                            localLogError(retval);
                        } else {
                            updateStepStatus("CASE_COARSE", "COMPLETE");
                            localLogDebug("Deleting original file: " + runDirectory + File.separator + coarse_file_name);
                            // Failing to delete the processed input becomes the result and stops
                            // every later step.
                            if (!(new File(runDirectory + File.separator + coarse_file_name)).delete()) {
                                retval = new String("Failed to delete: " + coarse_file_name);
                            }
                        }
                    }
                    
                    if (retval.equals("") && steps.powerCaseFineCheckbox) {
                        updateStepStatus("CASE_FINE", "INCOMPLETE");
    
                        List<String> command = null;
                        if (original_code_path) {
                            command = powerflow_support.parseArgs(powerCaseLaunchCommand.replace("\\", "\\\\"));
                        } else {
                            command = new ArrayList<String>();
                            command.add(powerCaseLaunchCommand);
                        }
                        command.add("-no_gui");
                        command.add("-set_case_var_values");
                        command.add(designVarFileName);
                        command.add("-import_all_parts");
                        command.add("powercase_input");
                        command.add("-prepare_cdi");
                        command.add(fine_cdi_name);
                        // When one case file serves both stages, the fine invocation also prepares
                        // the coarse cdi in the coarse subdirectory.
                        if (coarseToFineCheckbox && fine_file_name.equals(coarse_file_name)) {
                            command.add("-prepare_coarse_cdi");
                            command.add("coarse" + File.separator + coarse_cdi_name);
                        }
                        command.add("-save");
                        command.add(processed_fine_case_file_name);
                        command.add(fine_file_name);
                        
                        String[] stdout_stderr_status = new String[3];

                        powerflow_support.call_command(stdout_stderr_status, command, "PowerCASE", runDirectory, pathList);
                        if (!stdout_stderr_status[2].equals("0")) {
                            updateStepStatus("CASE_FINE", "ERROR");
                            retval = "PowerCASE error: " + stdout_stderr_status[1];
                            localLogError(retval);
                        } else {
                            updateStepStatus("CASE_FINE", "COMPLETE");
                            localLogDebug("Deleting original file: " + runDirectory + File.separator + fine_file_name);
                            if (!(new File(runDirectory + File.separator + fine_file_name)).delete()) {
                                retval = new String("Failed to delete: " + fine_file_name);
                            }
                        }
                    }

                } catch (Exception e) {localLogError(e.getMessage());retval=e.getMessage();}
            }

            // The launcher runs when solver steps remain, when post steps go through the launcher,
            // or when pre-solver steps go through the launcher; only the first case needs retval
            // to be empty.
            if ((retval.equals("") && (steps.discretizerCoarseCheckbox || steps.discretizerFineCheckbox || steps.simulatorCoarseCheckbox || steps.simulatorFineCheckbox)) || (launchPostPowerFLOWSolverWithPowerFlowLauncherCheckbox && (steps.postPowerFLOWSolverCheckbox || steps.powerInsightCheckbox)) || (launchPrePowerFLOWSolverWithPowerFlowLauncherCheckbox && (steps.powerDeltaCheckbox || steps.prePowerCaseCoarseCheckbox || steps.prePowerCaseFineCheckbox || steps.powerCaseCoarseCheckbox || steps.powerCaseFineCheckbox))) {
            
                // Lets stop() know that queued jobs may need abort signals.
                exaqsub_running = true;

                try {
                    // Inputs the launched jobs replace; they are deleted, relative to
                    // runDirectory, once the launcher returns.
                    Vector<String> rmfiles = new Vector<String>();

                    // Text for the coarse job and for the fine job; without coarse-to-fine both
                    // end up on a single fine line.
                    StringBuffer coarse_command_string_buffer = new StringBuffer();
                    StringBuffer fine_command_string_buffer = new StringBuffer();

                    String final_coarse_cdi_name = new String("");
                    String final_fine_cdi_name = new String("");

                    List<String> command = null;
                    if (original_code_path) {
                        command = powerflow_support.parseArgs(powerflowLaunchCommand.replace("\\", "\\\\")); 
                    } else {
                        command = new ArrayList<String>();
                        command.add(powerflowLaunchCommand);
                    }

                    if (steps.powerDeltaCheckbox && launchPrePowerFLOWSolverWithPowerFlowLauncherCheckbox) {
                        String filenameFrm = powerflow_support.find_file_with_extension(runDirectory, ".frm", null, true);
                        // Same run-numbered save name as the direct delta path.
                        String filenameFrmSave = filenameFrm.substring(0,filenameFrm.lastIndexOf('.'))+"_Run_"+runNumber+".frm";
                        if (coarseToFineCheckbox) {
                            coarse_command_string_buffer.append("\n--jobcd delta,.. ");
                        }
                         
                        coarse_command_string_buffer.append("\n--delta_launch_cmd '" + powerDeltaLaunchCommand + "'" + "\n" +

                                      "\t--delta_set_design_var_values " + "\"" + designVarFileName + "\"" + "\n" +
                                       "\t--delta_regen " + "\n" +
                                       "\t--delta_export_dir powercase_input " + "\n" +
                                       "\t--delta " + "\"" + filenameFrm + "\"" + "\n" +
                                       "\t--delta_save " + "\"" + filenameFrmSave + "\"" + "\n");

                        
                        rmfiles.add(filenameFrm);
                        rmfiles.add(filenameFrm.substring(0,filenameFrm.lastIndexOf('.'))+".geo");
                    }

                    if ((steps.prePowerCaseCoarseCheckbox || steps.prePowerCaseFineCheckbox) && launchPrePowerFLOWSolverWithPowerFlowLauncherCheckbox) {
                        if (coarseToFineCheckbox) {
                            coarse_command_string_buffer.append("\n--jobcd precase,.. \n");
                        }
                         
                        // The pre-case command is attached as a pre-job of the case job.
                        coarse_command_string_buffer.append("\n--prejob 'case," + prePowerCaseCommand + "'" + "\n");
                    }


                    if ((steps.powerCaseCoarseCheckbox || steps.powerCaseFineCheckbox) && launchPrePowerFLOWSolverWithPowerFlowLauncherCheckbox) {

                        // Separate case files: the coarse job builds the coarse case and the fine
                        // job builds the fine case.
                        if (coarseToFineCheckbox && !fine_file_name.equals(coarse_file_name)) {
                            if (steps.powerCaseCoarseCheckbox) {
                                coarse_command_string_buffer.append("\n--jobcd case,.. \n" +
                                    "\t--case_launch_cmd '" + powerCaseLaunchCommand + "'" + "\n" +
                                    "\t--case_set_case_var_values " + "\"" + designVarFileName + "\"" + "\n" +
                                    "\t--case_import_all_parts powercase_input " + "\n" +
                                    "\t--case_prepare_fine_cdi " + "\"" + "coarse" + File.separator + coarse_cdi_name + "\"" + "\n" +
                                    "\t--case_save " + "\"" + processed_coarse_case_file_name + "\"" + "\n" +
                                    "\t--case " + "\"" + coarse_file_name + "\"" + "\n");
                                if (final_coarse_cdi_name.equals("")) final_coarse_cdi_name = coarse_cdi_name;
                                rmfiles.add(coarse_file_name);
                            }
                            if (steps.powerCaseFineCheckbox) {
                                fine_command_string_buffer.append("\n--case_launch_cmd '" + powerCaseLaunchCommand + "'" + "\n" +
                                    "\t--case_set_case_var_values " + "\"" + designVarFileName + "\"" + "\n" +
                                    "\t--case_import_all_parts powercase_input " + "\n" +
                                    "\t--case_prepare_cdi " + "\n" +
                                    "\t--case_save " + "\"" + processed_fine_case_file_name + "\"" + "\n" +
                                    "\t--case " + "\"" + fine_file_name + "\"" + "\n");
                                if (final_fine_cdi_name.equals("")) final_fine_cdi_name = fine_cdi_name;
                                rmfiles.add(fine_file_name);
                            }
                        } else {
                            // Single case file, or no coarse-to-fine: one case invocation in the
                            // coarse buffer prepares the fine cdi and, with one shared file, the
                            // coarse cdi too.
                            if (coarseToFineCheckbox)
                                coarse_command_string_buffer.append("\n--jobcd case,.. \n");
                            coarse_command_string_buffer.append("\n--case_launch_cmd '" + powerCaseLaunchCommand + "'" + "\n" +
                                "\t--case_set_case_var_values " + "\"" + designVarFileName + "\"" + "\n" +
                                "\t--case_import_all_parts powercase_input " + "\n" +
                                "\t--case_prepare_fine_cdi " + "\"" + fine_cdi_name + "\"" + "\n");
                            if (coarseToFineCheckbox && fine_file_name.equals(coarse_file_name)) {
                                coarse_command_string_buffer.append("\t--case_prepare_coarse_cdi " + "\"" + "coarse" + File.separator + coarse_cdi_name + "\"" + "\n");
                                final_coarse_cdi_name = coarse_cdi_name;
                            }
                            coarse_command_string_buffer.append("\t--case_save " + "\"" + processed_fine_case_file_name + "\"" + "\n" +
                                "\t--case " + "\"" + fine_file_name + "\"" + "\n");
                            if (final_fine_cdi_name.equals("")) final_fine_cdi_name = fine_cdi_name;
                            rmfiles.add(fine_file_name);
                        }

                    }

                    if (steps.discretizerCoarseCheckbox || steps.discretizerFineCheckbox || steps.simulatorCoarseCheckbox || steps.simulatorFineCheckbox) {
                        // Without a case step the fine cdi is whatever .cdi file the helper finds
                        // in the run directory.
                        if (!(powerCaseCheckbox)) {
                            fine_cdi_name = powerflow_support.find_file_with_extension(runDirectory, ".cdi", null, false);
                        }

                        String coarse_checkpoint_name = new String("");

                        if (final_fine_cdi_name.equals("")) final_fine_cdi_name = fine_cdi_name;

                        if (coarseToFineCheckbox) {
                            // The fine simulation seeds from coarse/<coarse cdi base>.ckpt.fnc;
                            // "x.cdi" gives "x.ckpt.fnc".
                            coarse_checkpoint_name = coarse_cdi_name.substring(0,coarse_cdi_name.lastIndexOf('.'))+".ckpt.fnc";
                            final_coarse_cdi_name = coarse_cdi_name;
                        }

                        if (coarseToFineCheckbox && fine_file_name.equals(coarse_file_name)) {
                            if (steps.discretizerCoarseCheckbox) {
                                coarse_command_string_buffer.append("\n--disc \n");
                            }
                            if (steps.discretizerFineCheckbox) {
                                fine_command_string_buffer.append("\n--disc \n");
                            }
                            if (steps.simulatorCoarseCheckbox) {
                                // The coarse simulation writes a checkpoint at its end so the fine
                                // simulation can seed from it; an optional seed file is passed,
                                // resolved against modelDirectory if relative.
                                if (seedFile.equals("")) {
                                    coarse_command_string_buffer.append("\n--sim \n\t--mme_checkpoint_at_end \n");
                                } else {
                                    if ((new File(seedFile)).isAbsolute())
                                        coarse_command_string_buffer.append("\n--sim \n\t--seed \""+seedFile+"\"" + "\n\t--mme_checkpoint_at_end \n");
                                    else
                                        coarse_command_string_buffer.append("\n--sim \n\t--seed \""+modelDirectory + File.separator + seedFile+"\"" + "\n\t--mme_checkpoint_at_end \n");
                                }
                            }
                            if (steps.simulatorFineCheckbox) {
                                fine_command_string_buffer.append("\n--sim \n" + "\t--seed \"" + "coarse" + File.separator + coarse_checkpoint_name + "\""+"\n");
                            }
                        }

                        else if (coarseToFineCheckbox && !fine_file_name.equals(coarse_file_name)) {

                            if (steps.discretizerCoarseCheckbox) {
                                coarse_command_string_buffer.append("\n--disc \n");
                            }
                            if (steps.discretizerFineCheckbox) {
                                fine_command_string_buffer.append("\n--disc \n");
                            }
                            if (steps.simulatorCoarseCheckbox) {
                                if (seedFile.equals("")) {
                                    coarse_command_string_buffer.append("\n--sim \n\t--mme_checkpoint_at_end \n");
                                } else {
                                    if ((new File(seedFile)).isAbsolute())
                                        coarse_command_string_buffer.append("\n--sim \n\t--seed \""+seedFile+"\"" + "\n\t--mme_checkpoint_at_end \n");
                                    else
                                        coarse_command_string_buffer.append("\n--sim \n\t--seed \""+modelDirectory + File.separator + seedFile+"\"" + "\n\t--mme_checkpoint_at_end \n");
                                }
                            }
                            if (steps.simulatorFineCheckbox) {
                                fine_command_string_buffer.append("\n--sim \n" + "\t--seed \"" + "coarse" + File.separator + coarse_checkpoint_name + "\"" + "\n");
                            }
                        }

                        else {
                            if (steps.discretizerFineCheckbox) {
                                fine_command_string_buffer.append("\n--disc \n");
                            }
                            if (steps.simulatorFineCheckbox) {
                                fine_command_string_buffer.append("\n--sim \n");
                                if (!seedFile.equals("")) {
                                    if ((new File(seedFile)).isAbsolute())
                                        fine_command_string_buffer.append("\t--seed " + "\"" + seedFile + "\"" + "\n");
                                    else 
                                        fine_command_string_buffer.append("\t--seed " + "\"" + modelDirectory + File.separator + seedFile + "\"" + "\n");
                                }
                            }
                        }
                    }

                    if (steps.postPowerFLOWSolverCheckbox && launchPostPowerFLOWSolverWithPowerFlowLauncherCheckbox) { 
                        // The post-solver command becomes a post-job of the simulation.
                        fine_command_string_buffer.append("\n--postjob 'sim," + postSimulationCommand + "'" + "\n");
                    }
                    if (steps.powerInsightCheckbox && launchPostPowerFLOWSolverWithPowerFlowLauncherCheckbox) {
                        if (!(powerCaseCheckbox)) {
                            fine_cdi_name = powerflow_support.find_file_with_extension(runDirectory, ".cdi", null, false);
                        }

                        // The .pins file is read from and saved back to modelDirectory, so insight
                        // results gather there across runs.
                        String filenamePins = powerflow_support.find_file_with_extension(modelDirectory, ".pins", null, true);
                        fine_command_string_buffer.append("\n--insight_launch_cmd '" + powerInsightLaunchCommand + "'" + "\n" +
                                      "\t--joboptions insight,--lock " + "\n" +
                                      "\t--insight_run " + "Runs/Run_" + runNumber + " --insight_add_run " + "\"" + fine_cdi_name + "\"" + "\n" +
                                      "\t--insight_gen_content " + "\n" +
                                      "\t--insight_get_response_var_values " + "\"" + responseVarFileName + "\"" + "\n" +
                                      "\t--insight_save " + "\"" + modelDirectory + File.separator + filenamePins + "\"" + "\n" +
                                       "\t--insight " + "\"" + modelDirectory + File.separator + filenamePins + "\"" + "\n");
                                    }

                    // The job list is written fresh each pass under a fixed name in the run
                    // directory.
                    String joblistname = runDirectory + File.separator + ".powerflow_job_list_run.txt";

                    PrintStream joblist = new PrintStream(new FileOutputStream(new File(joblistname)));

                    joblist.println("# job name  | wait for jobs | run dir | exaqsub options");

                    // Coarse-to-fine writes a "coarse" job run in "coarse" and a "fine" job run in
                    // "." that waits for "coarse"; if the coarse text is empty the wait column is
                    // left blank.
                    if (coarseToFineCheckbox) {
                        String wait_for_coarse = "coarse";
                        if (coarse_command_string_buffer.length() != 0) {
                            // Each line ends with the cdi to use and " ; ".
                            joblist.println("coarse      |               | coarse  | "+"--allow_missing_files " + coarse_command_string_buffer.toString() + " " + final_coarse_cdi_name + " ; ");
                        } else {
                            wait_for_coarse = "      ";
                        }
                        if (fine_command_string_buffer.length() != 0) {
                            joblist.println("fine        | "+wait_for_coarse+"        | .       | " + fine_command_string_buffer.toString() + " " + final_fine_cdi_name + " ; ");
                        }
                    } else {
                        // Without coarse-to-fine, the pre-solver text and the solver text share
                        // one fine line.
                        joblist.println("fine        |               | .       | " + coarse_command_string_buffer.toString() + " " + fine_command_string_buffer.toString() + " " + final_fine_cdi_name + " ; ");
                    }

                    joblist.close();

                    command.add("--job_list");
                    // Passed as a relative name, because the launcher runs with runDirectory as
                    // its working directory.
                    command.add(".powerflow_job_list_run.txt");

                    command.addAll(powerflow_support.parseArgs(powerflowLaunchCommandArguments));

                    localLogDebug("Contents of " + joblistname + ":\n" + powerflow_support.read_file_to_string(joblistname));

                    String[] stdout_stderr_status = new String[3];

                    powerflow_support.call_command(stdout_stderr_status, command, "PowerFLOW Workflow Launch Command", runDirectory, pathList);
                    if (!stdout_stderr_status[2].equals("0")) {
                        retval = "PowerFLOW Workflow Launch Command error: " + stdout_stderr_status[1];
                        localLogError(retval);
                    } else {
                        // Polls unless mark-complete is set and the pre launcher is off; a poll
                        // error becomes the result.
                        if (launchPrePowerFLOWSolverWithPowerFlowLauncherCheckbox || !markAsCompletedAfterSimulationSubmission) {
                            retval = poll_for_completion(runDirectory, null);
                            if (!retval.equals("")) {
                                localLogError(retval);
                            }
                        }
                    }

                    // Remove old files
                
                    Vector<String> failed_filenames = new Vector<String>();
                    // Deletions run even after a launch or poll error; a directory always counts
                    // as removed, a file only if delete succeeds.
                    for (int ind = 0; ind < rmfiles.size(); ind++) {
                        File file_to_delete = new File(runDirectory + File.separator + rmfiles.get(ind));
                        boolean delete_succeeded = false;
                        if (file_to_delete.isDirectory()) {
                            localLogDebug("Deleting original directory: " + file_to_delete);
                            powerflow_support.removeDirectory(file_to_delete);
                            delete_succeeded = true;
                        } else {
                            localLogDebug("Deleting original file: " + file_to_delete);
                            delete_succeeded = file_to_delete.delete();
                        }
                        if (!delete_succeeded)
                            failed_filenames.add(rmfiles.get(ind));
                    }
                    if (failed_filenames.size() > 0) {
                        StringBuffer failed_filename_stringbuffer = new StringBuffer();
                        failed_filename_stringbuffer.append("Failed to delete: ");
                        for (int ind = 0; ind < failed_filenames.size(); ind++) {
                            failed_filename_stringbuffer.append(failed_filenames.get(ind));
                            if (ind < failed_filenames.size() - 1)
                            failed_filename_stringbuffer.append(", ");
                        }
                        // Delete failures are appended to any earlier error with "; " rather than
                        // replacing it.
                        if (retval.equals(""))
                            retval = failed_filename_stringbuffer.toString();
                        else
                            retval += "; " + failed_filename_stringbuffer.toString();
                    }
                } catch (Exception e) {localLogError(e.getMessage());retval=e.getMessage();}

                // Reset after the catch, so it is cleared whether or not the block failed.
                exaqsub_running = false;
            }

            // Runs the post-solver command directly only when it is not launched and mark-complete
            // is off.
            if (retval.equals("") && steps.postPowerFLOWSolverCheckbox && !launchPostPowerFLOWSolverWithPowerFlowLauncherCheckbox && !markAsCompletedAfterSimulationSubmission) {

                updateStepStatus("POSTSOLVER", "INCOMPLETE");

                try {

                    List<String> command = null;
                    if (original_code_path) {
                        command = powerflow_support.parseArgs(postSimulationCommand.replace("\\", "\\\\"));
                    } else {
                        command = new ArrayList<String>();
                        command.add(postSimulationCommand);
                    }
                    
                    String[] stdout_stderr_status = new String[3];

                    powerflow_support.call_command(stdout_stderr_status, command, "Post-Simulation", runDirectory, pathList);
                    if (!stdout_stderr_status[2].equals("0")) {
                        updateStepStatus("POSTSOLVER", "ERROR");
                        retval = "Post-Simulation error: " + stdout_stderr_status[1];
                        localLogError(retval);
                    } else {
                        updateStepStatus("POSTSOLVER", "COMPLETE");
                    }
                } catch (Exception e) {localLogError(e.getMessage());retval=e.getMessage();}
            }

            if (retval.equals("") && steps.powerInsightCheckbox && !launchPostPowerFLOWSolverWithPowerFlowLauncherCheckbox && !markAsCompletedAfterSimulationSubmission) {

                updateStepStatus("INSIGHT", "INCOMPLETE");

                try {

                    // Without a case step the cdi to add is found in the run directory, as in the
                    // launcher path.
                    if (!(powerCaseCheckbox)) {
                        fine_cdi_name = powerflow_support.find_file_with_extension(runDirectory, ".cdi", null, false);
                    }

                    String filenamePins = powerflow_support.find_file_with_extension(modelDirectory, ".pins", null, true);


                    List<String> command = null;
                    if (original_code_path) {
                        command = powerflow_support.parseArgs(powerInsightLaunchCommand.replace("\\", "\\\\"));
                    } else {
                        command = new ArrayList<String>();
                        command.add(powerInsightLaunchCommand);
                    }
                    command.add("--no_gui");
                    command.add("--lock");
                    // The run is registered as "Runs/Run_<runNumber>", and the .pins file is both
                    // saved to and opened from modelDirectory.
                    command.add("--run");
                    command.add("Runs/Run_" + runNumber);
                    command.add("--add_run");
                    command.add(runDirectory + File.separator + fine_cdi_name);
                    command.add("--gen_content");
                    command.add("--get_response_var_values");
                    command.add(responseVarFileName);
                    command.add("--save");
                    command.add(modelDirectory + File.separator + filenamePins);
                    command.add(modelDirectory + File.separator + filenamePins);

                    String[] stdout_stderr_status = new String[3];

                    powerflow_support.call_command(stdout_stderr_status, command, "PowerINSIGHT", runDirectory, pathList);
                    if (!stdout_stderr_status[2].equals("0")) {
                        updateStepStatus("INSIGHT", "ERROR");
                        retval = "PowerINSIGHT error: " + stdout_stderr_status[1];
                        localLogError(retval);
                    } else {
                        updateStepStatus("INSIGHT", "COMPLETE");
                    }
                } catch (Exception e) {localLogError(e.getMessage());retval=e.getMessage();}

            }

            // writeRun returns "" for any input, so this leaves the result empty.
            if (retval.equals("") && !fine_cdi_name.equals("") && !markAsCompletedAfterSimulationSubmission) {
                retval = writeRun(fine_cdi_name);
            }

            if (retval.equals("") && (!markAsCompletedAfterSimulationSubmission && steps.powerInsightCheckbox)) {
                // Checks every 5 seconds until the insight step writes the response file; this
                // loop has no exit other than the file appearing.
                while (!(new File(responseVarFilePath)).exists()) {
                    localLogWarning("Waiting for response space file from PowerINSIGHT.");
                    Thread.sleep(5000);
                }
            }

            // Response values are read whenever the file exists, even if insight did not run in
            // this pass.
            if ((new File(responseVarFilePath)).exists()) {
                extractResponseSpaceFromFile(responseVarFilePath);
                localLogDebug("Contents of " + responseVarFileName + ":\n" + powerflow_support.extractColumnsFromValuesFile(true, responseVarFilePath));
            }

            // On Windows in resume mode the response file is copied back into the new run
            // directory, since work happened in the original one.
            if (projectHistoryUpdated) {
                if (System.getProperty("os.name").startsWith("Windows")) {
                    File file_responseVarFilePath = new File(responseVarFilePath);
                    if (file_responseVarFilePath.exists()) {
                        File file_final_responseVarFilePath = new File(localRunDirectory + File.separator + "response_var_values.txt");
                        powerflow_support.copyFile(file_responseVarFilePath, file_final_responseVarFilePath);
                    }
                }
            }

            // On Windows a manifest of the original run directory is written into the current run
            // directory; elsewhere the original directory's contents are copied there.
            if (projectHistoryUpdated) {
                    if (System.getProperty("os.name").startsWith("Windows")) {
                        String run_files_location_path = this.projectRunStatus.getCurrentRunDirectory() + File.separator + "Run_files_location.txt";
                        localLogInfo("This file lists the run directory and its contents: " + run_files_location_path);
                        powerflow_support.createManifest(this.projectRunStatus.getOriginalRunDirectory(), run_files_location_path);
                    } else
                        powerflow_support.copyFolder(new File(this.projectRunStatus.getOriginalRunDirectory()), new File(this.projectRunStatus.getCurrentRunDirectory()), null, null, 2, 2);
            }

        } catch (Exception e) { retval = "Execution Exception: " + retval + " " + e.getMessage(); }

        localLogInfo("Completed Execute. (" + retval + ")");

        return retval;
    }

    /**
     * Returns an empty string for any input.
     */
    private String writeRun(String cdi_file) {
        return "";
    }

    /**
     * Tells whether a run may be marked complete before the solver finishes. The last enabled
     * pre-solver step (case, else precase, else delta) counts when finished, and a listed solver,
     * post or insight step counts while finished, started, pending, suspended or not started.
     * Names are compared without the coarse suffix, so "sim_coarse" never matches.
     */
    private boolean checkStatusFields(String step, String status) {
        List<String> status_fields = Arrays.asList(new String[] { "predisc", "disc", "postdisc", "predecomp",
            "decomp", "postdecomp", "presim", "sim", "postsim", "preinsight", "insight", "postinsight" });
        String end_step = new String("");
        if (powerCaseCheckbox)
            end_step = "case";
        else if (prePowerCaseCheckbox)
            end_step = "precase";
        else if (powerDeltaCheckbox)
            end_step = "delta";

        for (String status_field : status_fields) {
            // This test does not depend on the loop variable, so it decides on the first pass;
            // with the end step "case", "case finished" gives true.
            if (step.equals(end_step) && status.equals("finished"))
                return true;
            if (step.equals(status_field) && (status.equals("finished") || status.equals("started") || status.equals("pending") || status.equals("suspended") || status.equals("notstarted"))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Classifies one poll: "error" for aborted or killed, "completed" for finished, "" to keep
     * polling. With mark-complete and solver or launcher work, a solver-stage state also counts as
     * completed, so "sim started" ends polling.
     */
    private String check_poll_result(String step, String status) {
        try { 
            logDebugToFile("VIT: Entering check_poll_result: " + step + " " + status); 
        } catch (Exception e) { 
            e.printStackTrace();
        }
        if (status.equals("aborted") || status.equals("killed")) {
            try { 
                logDebugToFile("VIT: check_poll_result: error"); 
            } catch (Exception e) { 
                e.printStackTrace();
            }
            return "error";
        }
        else if (status.equals("finished")) {
            try { 
                logDebugToFile("VIT: check_poll_result: 1st completed"); 
            } catch (Exception e) { 
                e.printStackTrace();
            }
            return "completed";
        }
        else if (markAsCompletedAfterSimulationSubmission && (powerFLOWSolverCheckbox || launchPrePowerFLOWSolverWithPowerFlowLauncherCheckbox || launchPostPowerFLOWSolverWithPowerFlowLauncherCheckbox) && checkStatusFields(step, status)) {
            try { 
                logDebugToFile("VIT: check_poll_result: 2nd completed: " + markAsCompletedAfterSimulationSubmission + " " + (powerFLOWSolverCheckbox || launchPrePowerFLOWSolverWithPowerFlowLauncherCheckbox || launchPostPowerFLOWSolverWithPowerFlowLauncherCheckbox) + " " + checkStatusFields(step, status)); 
                logDebugToFile("VIT: check_poll_result: 2nd completed: (check_for_completion: (markAsCompletedAfterSimulationSubmission:" + markAsCompletedAfterSimulationSubmission + ") && (powerFLOWSolverCheckbox:" + powerFLOWSolverCheckbox + " || launchPrePowerFLOWSolverWithPowerFlowLauncherCheckbox:" + launchPrePowerFLOWSolverWithPowerFlowLauncherCheckbox + " || launchPostPowerFLOWSolverWithPowerFlowLauncherCheckbox: " + launchPostPowerFLOWSolverWithPowerFlowLauncherCheckbox + ") && (checkStatusFields(status_fields:" + checkStatusFields(step, status) + ")"); 
            } catch (Exception e) { 
                e.printStackTrace();
            }
            return "completed";
        }
        else {
            try { 
                logDebugToFile("VIT: check_poll_result: keep going"); 
            } catch (Exception e) { 
                e.printStackTrace();
            }
            // A suspended job keeps polling but is warned about on every poll.
            if (status.equals("suspended"))
                localLogWarning("Job suspended: " + step + " " + status);
            return "";
        }
    }

    /**
     * Delegates to the support helper under the launcher's label.
     */
    private boolean check_powerflow_solver(Process process) throws Exception {
        return powerflow_support.check_process(process, "PowerFLOW Workflow Launch Command");
    }

    /**
     * Updates the saved status and writes it at once; a write failure is only a warning, so the
     * step itself proceeds.
     */
    private void updateStepStatus(String step, String status) {
        projectRunStatus.setStepStatus(step, status);
        try {
            this.projectRunStatus.writeFile(modelDirectory + File.separator + this.projectRunStatusDirectoryName);
        } catch (Exception e) {
            localLogWarning("Couldn't write project history file: " + projectRunStatus.getFilename() + ":" + e.getMessage());
        }
    }

    /**
     * Turns one exastatus "<step> <status>" into a saved label and status and writes it only when
     * either changed. "sim_coarse started" becomes SIM_COARSE/INCOMPLETE; coarse and fine delta or
     * pre-case share one label, and unlisted steps such as "predisc" or "none" are ignored.
     */
    private void setExastatusToProjectHistory(String exa_step_status) {
        List<String> result = powerflow_support.parseArgs(exa_step_status);

        String[] stepStatus = this.projectRunStatus.getStepStatus();
        String oldStep = stepStatus[0];
        String oldStatus = stepStatus[1];

        boolean recognizedStep = true;
        if (result.size() > 1) {
            String exaStep = result.get(0);
            String step = oldStep;
            if (exaStep.equals("delta") || exaStep.equals("delta_coarse"))
                step = "DELTA";
            else if (exaStep.equals("precase") || exaStep.equals("precase_coarse"))
                step = "PRECASE";
            else if (exaStep.equals("case_coarse"))
                step = "CASE_COARSE";
            else if (exaStep.equals("case"))
                step = "CASE_FINE";
            else if (exaStep.equals("disc_coarse"))
                step = "DISC_COARSE";
            else if (exaStep.equals("disc"))
                step = "DISC_FINE";
            else if (exaStep.equals("sim_coarse"))
                step = "SIM_COARSE";
            else if (exaStep.equals("sim"))
                step = "SIM_FINE";
            else if (exaStep.equals("postsim"))
                step = "POSTSOLVER";
            else if (exaStep.equals("insight"))
                step = "INSIGHT";
            else
                recognizedStep = false;

            if (recognizedStep) {
                String exaStatus = result.get(1);
                String status = "";
    
                // Only finished counts as complete and only aborted or killed as an error; every
                // other state is incomplete.
                if (exaStatus.equals("finished"))
                    status = "COMPLETE";
                else if (exaStatus.equals("aborted") || exaStatus.equals("killed"))
                    status = "ERROR";
                else
                    status = "INCOMPLETE";

                if (!step.equals(oldStep) || !status.equals(oldStatus)) {
                    updateStepStatus(step, status);
                }
            }
        }
    }

    /**
     * Polls exastatus until the jobs finish or fail, waiting 5, 10, 15, 20, 25 and then 30 seconds
     * between polls. Returns "" when completed, the "step status" text such as "sim aborted" on
     * error, or a failure message if an exception occurs.
     */
    public String poll_for_completion(String run_directory, Process process) {
        String check_for_completion_result = "";

        boolean shouldExit = false;
        String retval = "";

        long sleep = 0;
        long sleep_increment = 5000; // ms
        long max_sleep = 30000;
        try {
            logDebugToFile("VIT: poll_for_completion: Outside of StringStepStatus, about to go in");
        } catch (Exception e) {}
        while (!shouldExit && check_for_completion_result.equals(""))  {
            try {
                // A fresh status object per poll, so each loop reads the current job state; fake
                // results are not used.
                StringStepStatus ncsp = new StringStepStatus(run_directory, false); // never use fake results

                retval = ncsp.getStep() + " " + ncsp.getStatus();

                // Only a changed status is logged and written to the status file, compared across
                // calls through previous_result.
                if (!retval.equals(previous_result)) {
                    localLogInfo("PowerFLOW Status: " + retval);
                    setExastatusToProjectHistory(retval);
                    previous_result = retval;
                }

                logDebugToFile("VIT: poll_for_completion: call_result/retval: " + retval);
                logDebugToFile("VIT: poll_for_completion: step: " + ncsp.getStep()); 
                logDebugToFile("VIT: poll_for_completion: status: " + ncsp.getStatus()); 
                String poll_result = check_poll_result(ncsp.getStep(), ncsp.getStatus());
                logDebugToFile("VIT:poll_for_completion:  poll_result: " + poll_result); 
                if (poll_result.equals("")) 
                    shouldExit = false;
                else {
                    if (poll_result.equals("completed")) {
                        shouldExit = true;
                    } else {
                        // A non-empty result that is not "completed" is an error; the status text
                        // becomes the returned value.
                        shouldExit = true;
                        check_for_completion_result = retval;
                    }
                }
                if (!shouldExit) {
                    // The wait grows by 5 seconds per poll and stops growing at 30 seconds.
                    if (sleep < max_sleep)
                        sleep += sleep_increment;
                    Thread.sleep(sleep);
                }
            } catch (Exception e) {
                check_for_completion_result = "Poll for completion failed: " + e.getMessage();
                localLogError(check_for_completion_result);
            }
        }

        return check_for_completion_result.trim();
    }

    /**
     * Returns the stored list itself, so callers share it with this object.
     */
    public ArrayList<ArrayList<String>> getResponseSpaceValues() {
        return responseSpaceValues;
    }

    /**
     * While the launcher block runs, sends "exasignal --abort" in the run directory and, if
     * present, in the coarse subdirectory, logging failures. It then asks the support helper to
     * stop any commands it started, whether or not jobs were queued.
     */
    public void stop() {
        if (exaqsub_running) {
            try {
                List<String> command = new ArrayList<String>();
                // The bare name is resolved through getAdditionalPathList, which includes the
                // installation's bin directory.
                command.add("exasignal");
                command.add("--abort");
                String[] stdout_stderr_status = new String[3];
                powerflow_support.call_command(stdout_stderr_status, command, "Exa Signal Abort", runDirectory, getAdditionalPathList());
                if (!stdout_stderr_status[2].equals("0"))
                    localLogError("Exa Signal error: " + stdout_stderr_status[1]);
            } catch (Exception e) {String message = e.getMessage();localLogError("Exa Signal error: " + message);}

            String coarse_job_directory = runDirectory + File.separator + "coarse";
            File coarse_job_directory_file = new File(coarse_job_directory);
            if (coarse_job_directory_file.exists() && coarse_job_directory_file.isDirectory()) {
                try {
                    List<String> command = new ArrayList<String>();
                    command.add("exasignal");
                    command.add("--abort");
                    String[] stdout_stderr_status = new String[3];
                    powerflow_support.call_command(stdout_stderr_status, command, "Exa Signal Coarse Abort", coarse_job_directory, getAdditionalPathList());
                    if (!stdout_stderr_status[2].equals("0"))
                        localLogError("Exa Signal error: " + stdout_stderr_status[1]);
                } catch (Exception e) {String message = e.getMessage();localLogError("Exa Signal error: " + message);}
            }
        }
        powerflow_support.stop_commands();
    }

    /**
     * Queries the versions of every tool, not just the enabled ones, and writes them sorted by
     * name. The model directory's versions.txt is written only when absent, through a temp file
     * that is then renamed, so the first run's versions become the reference for
     * checkVersionsConsistency; the run directory's .versions.txt is overwritten every time.
     * Collected problems are thrown together at the end.
     */
    private void recordVersions(String writeDir, String jobDir) throws Exception {

        java.util.List<String> messages = new ArrayList<String>();

        Map<String, String> versions = new HashMap<String, String>();
        List<String> componentList = new ArrayList<String>();
        componentList.add("PowerDELTA");
        componentList.add("PowerCASE");
        componentList.add("PowerINSIGHT");
        componentList.add("PowerFLOW");
        componentList.add("exastatus");
        componentList.add("exasignal");
        Map<String, String> componentVersions = getVersions(componentList, jobDir, getAdditionalPathList());

        String errorMessage = "";
        // The ERROR entry carries query failures; it is reported and removed so it is not written
        // as a version line.
        if (componentVersions.keySet().contains("ERROR")) {
            errorMessage = componentVersions.get("ERROR");
            messages.add(errorMessage);
            componentVersions.remove("ERROR");
        }

        Map<String, String> sortedVersions = new TreeMap<String, String>(componentVersions);
        StringBuffer versionString = new StringBuffer();

        for (String key : sortedVersions.keySet()) {
            String value = componentVersions.get(key);
            versionString.append(key+": "+ value +"\n");
        }

        localLogDebug(versionString.toString());

        PrintStream out_ = null;

        String filenameVersions = writeDir+File.separator+"versions.txt";
        File f_ = new File(filenameVersions);
        if (!f_.exists()) {
            File f2_ = File.createTempFile("versions_",".txt",new File(writeDir));
                try {
                    localLogDebug("Writing " + f_.toString() + ".");
                    out_ = new PrintStream(new FileOutputStream(f2_));
                    out_.print(versionString.toString());
                    out_.close();
                    f2_.renameTo(f_);
                } catch (Exception e) { messages.add("Couldn't write file: "+f2_.toString()+" or "+f_.toString()); }
        }

        String filenameRunVersions = "";
        try {
            filenameRunVersions = jobDir+File.separator+".versions.txt";
            File fRunVersions_ = new File(filenameRunVersions);
            localLogDebug("Writing " + filenameRunVersions + ".");
            PrintStream outRunVersions_ = new PrintStream(new FileOutputStream(fRunVersions_));
            outRunVersions_.print(versionString.toString());
            outRunVersions_.close();
        } catch (Exception e) {messages.add("Couldn't write file: "+filenameRunVersions);}

        if (messages.size() > 0) {
            StringBuffer allMessages = new StringBuffer();
            for (String message: messages)
                allMessages.append(message+"\n");
            throw new Exception(allMessages.toString());
        }
    }

    /**
     * Asks each listed tool for its version, for most through --product_version. A non-zero exit
     * or an exception records "Indeterminate"; exception messages are collected under an "ERROR"
     * key. One output array is reused, so each query overwrites the previous one's output.
     */
    private Map<String, String> getVersions(List<String> componentList, String directory, List<String> pathList) {

        java.util.List<String> createVersionsErrorMessages = new ArrayList<String>();

        List<String> command = new ArrayList<String>();
        String[] stdout_stderr_status = new String[3];
        Map<String, String> versions = new HashMap<String, String>();

        String relative_installation_path = "bin";
        if (System.getProperty("os.name").startsWith("Windows")) {
            relative_installation_path = "com";
        }

        if (componentList.contains("PowerDELTA")) {
            try {
                // The delta tool needs special handling to read its version; see
                // fudgeCallPowerDeltaVersion.
                fudgeCallPowerDeltaVersion(stdout_stderr_status, directory, pathList);
                if (!stdout_stderr_status[2].equals("0"))
                    versions.put("PowerDELTA", "Indeterminate");
                else
                    versions.put("PowerDELTA", stdout_stderr_status[0].trim());

            } catch (Exception e) {versions.put("PowerDELTA", "Indeterminate");createVersionsErrorMessages.add("PowerDELTA" + e.getMessage());} // tolerate
        }

        if (componentList.contains("PowerCASE")) {
            try {
                if (original_code_path) {
                    command = powerflow_support.parseArgs(powerCaseLaunchCommand.replace("\\", "\\\\"));
                } else {
                    command = new ArrayList<String>();
                    command.add(powerCaseLaunchCommand);
                }
                command.add("-no_gui");
                command.add("--product_version");
                powerflow_support.call_command_quietly(stdout_stderr_status, command, "PowerCASE Product Version", directory, pathList);
                if (!stdout_stderr_status[2].equals("0"))
                    versions.put("PowerCASE", "Indeterminate");
                else
                    versions.put("PowerCASE", stdout_stderr_status[0].trim());

            } catch (Exception e) {versions.put("PowerCASE", "Indeterminate");createVersionsErrorMessages.add("PowerCASE: " + e.getMessage());} // tolerate
        }

        if (componentList.contains("PowerINSIGHT")) {
            try {
                if (original_code_path) {
                    command = powerflow_support.parseArgs(powerInsightLaunchCommand.replace("\\", "\\\\"));
                } else {
                    command = new ArrayList<String>();
                    command.add(powerInsightLaunchCommand);
                }
                command.add("--no_gui");
                command.add("--product_version");
                powerflow_support.call_command_quietly(stdout_stderr_status, command, "PowerINSIGHT Product Version", directory, pathList);
                if (!stdout_stderr_status[2].equals("0"))
                    versions.put("PowerINSIGHT", "Indeterminate");
                else
                    versions.put("PowerINSIGHT", stdout_stderr_status[0].trim());

            } catch (Exception e) {versions.put("PowerINSIGHT", "Indeterminate");createVersionsErrorMessages.add("PowerINSIGHT: " + e.getMessage());} // tolerate
                                                                                                     
        }

        if (componentList.contains("PowerFLOW")) {
            try {
                if (original_code_path) {
                    command = powerflow_support.parseArgs(powerflowLaunchCommand.replace("\\", "\\\\"));
                } else {
                    command = new ArrayList<String>();
                    command.add(powerflowLaunchCommand);
                }
                command.add("--product_version");
                // Launcher arguments are added so the version comes from the same setup the
                // workflow uses.
                command.addAll(powerflow_support.parseArgs(powerflowLaunchCommandArguments));
                powerflow_support.call_command_quietly(stdout_stderr_status, command, "PowerFLOW Product Version", directory, pathList);
                if (!stdout_stderr_status[2].equals("0"))
                    versions.put("PowerFLOW", "Indeterminate");
                else
                    versions.put("PowerFLOW", stdout_stderr_status[0].trim());

            } catch (Exception e) {versions.put("PowerFLOW", "Indeterminate");createVersionsErrorMessages.add("PowerFLOW: " + e.getMessage());} // tolerate
        }
        if (componentList.contains("exastatus")) {
            try {

                String exastatus_command = "exastatus";
                if (System.getProperty("os.name").startsWith("Windows")) {
                    exastatus_command = "exastatus.com";
                }

                // The status tools are addressed by absolute path when the installation exists,
                // otherwise by bare name through pathList.
                if ((new File(powerFlowInstallationPath)).exists()) {
                    exastatus_command = powerFlowInstallationPath + File.separator + relative_installation_path + File.separator + exastatus_command;
                }

                command = new ArrayList<String>();
                command.add(exastatus_command);
                command.add("--product_version");
                powerflow_support.call_command_quietly(stdout_stderr_status, command, "PowerFLOW Product Version", directory, pathList);
                if (!stdout_stderr_status[2].equals("0"))
                    versions.put("exastatus", "Indeterminate");
                else
                    versions.put("exastatus", stdout_stderr_status[0].trim());

            } catch (Exception e) {versions.put("exastatus", "Indeterminate");createVersionsErrorMessages.add("exastatus: " + e.getMessage());} // tolerate
        }
        if (componentList.contains("exasignal")) {
            try {
                String exasignal_command = "exasignal";
                if (System.getProperty("os.name").startsWith("Windows")) {
                    exasignal_command = "exasignal.com";
                }

                if ((new File(powerFlowInstallationPath)).exists()) {
                    exasignal_command = powerFlowInstallationPath + File.separator + relative_installation_path + File.separator + exasignal_command;
                }

                command = new ArrayList<String>();
                command.add(exasignal_command);
                command.add("--product_version");
                powerflow_support.call_command_quietly(stdout_stderr_status, command, "PowerFLOW Product Version", directory, pathList);                                                                   
                if (!stdout_stderr_status[2].equals("0"))
                    versions.put("exasignal", "Indeterminate");
                else
                    versions.put("exasignal", stdout_stderr_status[0].trim());

            } catch (Exception e) {versions.put("exasignal", "Indeterminate");createVersionsErrorMessages.add("exasignal: " + e.getMessage());} // tolerate
        }

        // Every indeterminate version is warned about, since the later consistency checks cannot
        // compare it.
        for (String key: versions.keySet()) {
            if (versions.get(key).equals("Indeterminate"))
                localLogWarning("Unable to determine version of " + key + " to be invoked by " + key + " Launch Command (using --product_version option). Thus it is not possible to verify that the " + key + " Launch Command matches the previous execution of the project.");
        }

        if (createVersionsErrorMessages.size() > 0) {
            StringBuffer createVersionsErrorMessagesStringBuffer = new StringBuffer();
            for (String createVersionsErrorMessage_ : createVersionsErrorMessages)
                createVersionsErrorMessagesStringBuffer.append(createVersionsErrorMessage_+"\n");
            versions.put("ERROR", "Getting Versions: " + createVersionsErrorMessagesStringBuffer.toString());
        }

        return versions;
    }



    /**
     * Starts the delta tool with -nogui -exit and takes the third space-separated word of its
     * release message as a version. For the two versions named below that word is used directly
     * with exit status "0"; otherwise the tool is asked again with --product_version. Output with
     * fewer than three words throws, and getVersions records the tool as indeterminate.
     */
    private String fudgeCallPowerDeltaVersion(String[] stdout_stderr_status, String directory, List<String> pathList) throws Exception {
        List<String> command = new ArrayList<String>();

        try {
            if (original_code_path) {
                command = powerflow_support.parseArgs(powerDeltaLaunchCommand.replace("\\", "\\\\"));
            } else {
                command = new ArrayList<String>();
                command.add(powerDeltaLaunchCommand);
            }
            command.add("-nogui");
            command.add("-exit");

            powerflow_support.call_command_quietly_enable_release_message(stdout_stderr_status, command, "PowerDELTA Product Version", directory, pathList);
            String deltaVersion = stdout_stderr_status[0].split(" ")[2];

            // for 2.2a and 2.2b the version is taken from the release message
            if (!(deltaVersion.equals("2.2a") || deltaVersion.equals("2.2b"))) {
                if (original_code_path) {
                    command = powerflow_support.parseArgs(powerDeltaLaunchCommand.replace("\\", "\\\\"));
                } else {
                    command = new ArrayList<String>();
                    command.add(powerDeltaLaunchCommand);
                }
                command.add("-nogui");
                command.add("--product_version");
                powerflow_support.call_command_quietly(stdout_stderr_status, command, "PowerDELTA Product Version", directory, pathList);
            } else {
                stdout_stderr_status[0] = "Exa PowerDELTA Version "+deltaVersion;
                stdout_stderr_status[2] = "0";
            }
        } catch (Exception e) { throw new Exception(e.getMessage()); }

        return stdout_stderr_status[0];
    }

    /**
     * Compares current versions with those in the model directory's versions.txt for the given
     * tools. A missing file, a missing entry or an indeterminate value on either side is skipped,
     * and differences are listed as component(old, new).
     */
    public String checkVersionsConsistency(List<String> componentList, String directory, List<String> pathList) {

        String retval = new String("");

        Vector<String> error_messages = new Vector<String>();

        Map<String, String> componentVersions = null;

        String modelVersionsFilename = modelDirectory + File.separator + "versions.txt";

        if ((new File(modelVersionsFilename)).exists()) {
            Map<String, String> versionsFile = getVersionsFromFile(modelVersionsFilename);
            componentVersions = getVersions(componentList, directory, pathList);

            for (String component: componentList) {
                String versionFile = versionsFile.get(component);
                String versionCurrent = componentVersions.get(component);

                localLogDebug("Checking: " + component + ":" + versionFile + ":" + versionCurrent);

                if (versionFile != null && !versionFile.equals("Indeterminate")) {
                    if (versionCurrent != null && !versionCurrent.equals("Indeterminate")) {
                        if (!versionFile.equals(versionCurrent))
                            error_messages.add(component+"("+versionFile+", "+versionCurrent+")");
                    }
                }
            }
        }

        if (error_messages.size() > 0) {
            StringBuffer error_message_bufstr = new StringBuffer();
            for (String error_message: error_messages)
                error_message_bufstr.append(error_message+"\n");
            retval = "Previous run used different tools than current run: " + error_message_bufstr.toString();
        }

        return retval;
    }

    /**
     * Reads "name: value" lines; splitting on ":" needs exactly two parts, so a value that itself
     * contains ":" is skipped. A missing or unreadable file gives an empty map.
     */
    private Map<String, String> getVersionsFromFile(String filename) {

        Map<String, String> versionsFile = new HashMap<String, String>();

        try (BufferedReader r = new BufferedReader(new FileReader(filename))) {
            String line;
            while ((line = r.readLine()) != null) {
                String[] parts = line.split(":");
                if (parts.length == 2) {
                    versionsFile.put(parts[0].trim(), parts[1].trim());
                }
            }
        } catch (Exception e) {
            localLogDebug("Ignoring missing versions file: " + filename);}
        return versionsFile;
    }

    /**
     * The solver launcher and exastatus must report the same version text; two "Indeterminate"
     * values count as equal, so no mismatch is reported when both queries fail.
     */
    private String checkPowerFlowConsistency(String directory, List<String> pathList) {

        String retval = "";

        java.util.List<String> componentList = new ArrayList<String>();
        componentList.add("PowerFLOW");
        componentList.add("exastatus");
        Map<String, String> componentVersions = getVersions(componentList, directory, pathList);

        if (!componentVersions.get("PowerFLOW").equals(componentVersions.get("exastatus")))
            retval = new String("PowerFLOW Launch Command and PowerFLOW tools version mismatch: (" + componentVersions.get("PowerFLOW") + ":" + componentVersions.get("exastatus") + ")");

        return retval;
    }

    /**
     * Queries each listed tool with --opt_compat_version, the same way getVersions queries
     * versions, and checks the number in the fourth word against that tool's range. "Optimization
     * Compatibility Version 3" gives 3, which lies in [1,100]; answers without exactly four words,
     * including "Indeterminate", are skipped.
     */
    public String checkCompatibility(List<String> componentList, String directory, List<String> pathList) {
        String retval = "";

        java.util.List<String> createCompatVersionsErrorMessages = new ArrayList<String>();

        List<String> command = new ArrayList<String>();
        String[] stdout_stderr_status = new String[3];
        Map<String, String> compatVersions = new HashMap<String, String>();

        String relative_installation_path = "bin";
        if (System.getProperty("os.name").startsWith("Windows")) {
            relative_installation_path = "com";
        }

        if (componentList.contains("PowerDELTA")) {
            try {
                fudgeCallPowerDeltaOptCompatVersion(stdout_stderr_status, directory, pathList);
                if (!stdout_stderr_status[2].equals("0"))
                    compatVersions.put("PowerDELTA", "Indeterminate");
                else
                    compatVersions.put("PowerDELTA", stdout_stderr_status[0].trim());

            } catch (Exception e) {compatVersions.put("PowerDELTA", "Indeterminate");createCompatVersionsErrorMessages.add("PowerDELTA" + e.getMessage());} // tolerate
        }

        if (componentList.contains("PowerCASE")) {
            try {
                if (original_code_path) {
                    command = powerflow_support.parseArgs(powerCaseLaunchCommand.replace("\\", "\\\\"));
                } else {
                    command = new ArrayList<String>();
                    command.add(powerCaseLaunchCommand);
                }
                command.add("-no_gui");
                command.add("--opt_compat_version");
                powerflow_support.call_command_quietly(stdout_stderr_status, command, "PowerCASE Optimization Compatibility Version", directory, pathList);
                if (!stdout_stderr_status[2].equals("0"))
                    compatVersions.put("PowerCASE", "Indeterminate");
                else
                    compatVersions.put("PowerCASE", stdout_stderr_status[0].trim());
            } catch (Exception e) {compatVersions.put("PowerCASE", "Indeterminate");createCompatVersionsErrorMessages.add("PowerCASE: " + e.getMessage());} // tolerate
        }

        if (componentList.contains("PowerINSIGHT")) {
            try {
                if (original_code_path) {
                    command = powerflow_support.parseArgs(powerInsightLaunchCommand.replace("\\", "\\\\"));
                } else {
                    command = new ArrayList<String>();
                    command.add(powerInsightLaunchCommand);
                }
                command.add("--no_gui");
                command.add("--opt_compat_version");
                powerflow_support.call_command_quietly(stdout_stderr_status, command, "PowerINSIGHT Optimization Compatibility Version", directory, pathList);
                if (!stdout_stderr_status[2].equals("0"))
                    compatVersions.put("PowerINSIGHT", "Indeterminate");
                else
                    compatVersions.put("PowerINSIGHT", stdout_stderr_status[0].trim());

            } catch (Exception e) {compatVersions.put("PowerINSIGHT", "Indeterminate");createCompatVersionsErrorMessages.add("PowerINSIGHT: " + e.getMessage());} // tolerate
                                                                                                     
        }
        if (componentList.contains("PowerFLOW")) {
            try {
                if (original_code_path) {
                    command = powerflow_support.parseArgs(powerflowLaunchCommand.replace("\\", "\\\\"));
                } else {
                    command = new ArrayList<String>();
                    command.add(powerflowLaunchCommand);
                }
                command.add("--opt_compat_version");
                command.addAll(powerflow_support.parseArgs(powerflowLaunchCommandArguments));
                powerflow_support.call_command_quietly(stdout_stderr_status, command, "PowerFLOW Optimization Compatibility Version", directory, pathList);
                if (!stdout_stderr_status[2].equals("0"))
                    compatVersions.put("PowerFLOW", "Indeterminate");
                else
                    compatVersions.put("PowerFLOW", stdout_stderr_status[0].trim());

            } catch (Exception e) {compatVersions.put("PowerFLOW", "Indeterminate");createCompatVersionsErrorMessages.add("PowerFLOW: " + e.getMessage());} // tolerate
        }
        if (componentList.contains("exastatus")) {
            try {

                String exastatus_command = "exastatus";
                if (System.getProperty("os.name").startsWith("Windows")) {
                    exastatus_command = "exastatus.com";
                }

                if ((new File(powerFlowInstallationPath)).exists()) {
                    exastatus_command = powerFlowInstallationPath + File.separator + relative_installation_path + File.separator + exastatus_command;
                }

                command = new ArrayList<String>();
                command.add(exastatus_command);
                command.add("--opt_compat_version");
                powerflow_support.call_command_quietly(stdout_stderr_status, command, "PowerFLOW Optimization Compatibility Version", directory, pathList);
                if (!stdout_stderr_status[2].equals("0"))
                    compatVersions.put("exastatus", "Indeterminate");
                else
                    compatVersions.put("exastatus", stdout_stderr_status[0].trim());

            } catch (Exception e) {compatVersions.put("exastatus", "Indeterminate");createCompatVersionsErrorMessages.add("exastatus: " + e.getMessage());} // tolerate
        }
        if (componentList.contains("exasignal")) {
            try {
                String exasignal_command = "exasignal";
                if (System.getProperty("os.name").startsWith("Windows")) {
                    exasignal_command = "exasignal.com";
                }

                if ((new File(powerFlowInstallationPath)).exists()) {
                    exasignal_command = powerFlowInstallationPath + File.separator + relative_installation_path + File.separator + exasignal_command;
                }

                command = new ArrayList<String>();
                command.add(exasignal_command);
                command.add("--opt_compat_version");
                powerflow_support.call_command_quietly(stdout_stderr_status, command, "PowerFLOW Optimization Compatibility Version", directory, pathList);
                if (!stdout_stderr_status[2].equals("0"))
                    compatVersions.put("exasignal", "Indeterminate");
                else
                    compatVersions.put("exasignal", stdout_stderr_status[0].trim());

            } catch (Exception e) {compatVersions.put("exasignal", "Indeterminate");createCompatVersionsErrorMessages.add("exasignal: " + e.getMessage());} // tolerate
        }

        for (String key: compatVersions.keySet()) {
            if (compatVersions.get(key).equals("Indeterminate"))
                localLogWarning("Unable to determine version of " + key + " to be invoked by " + key + " Launch Command (using --opt_compat_version option). Thus it is not possible to verify that the " + key + " Launch Command is compatible with this version of PowerFLOW Optimization Solution.");
        }

        // check compatibility between optimization tools and workflow
        int minCompat = 1;
        int maxCompat = 100;

        // Every tool currently accepts compatibility versions 1 through 100 inclusive.
        Map<String, int[]> compatibility_ranges = new HashMap<String, int[]>();
        compatibility_ranges.put("PowerDELTA", new int[] { 1, 100 });
        compatibility_ranges.put("PowerCASE", new int[] { 1, 100 });
        compatibility_ranges.put("PowerINSIGHT", new int[] { 1, 100 });
        compatibility_ranges.put("PowerFLOW", new int[] { 1, 100 });
        compatibility_ranges.put("exastatus", new int[] { 1, 100 });
        compatibility_ranges.put("exasignal", new int[] { 1, 100 });

        for (String key: componentList) {
            // Every tool in componentList gets an entry above, so this lookup is never null; a
            // non-numeric fourth word makes parseInt throw NumberFormatException out of this
            // method.
            String[] parts = compatVersions.get(key).split(" ");
            if (parts.length == 4) {
                int componentVersion = Integer.parseInt(parts[3]);
                int[] range = compatibility_ranges.get(key);
                if (range != null && range.length == 2) {
                    minCompat = range[0];
                    maxCompat = range[1];
                    localLogDebug("Checking: " + key + ":" + componentVersion + " in " + "[" + minCompat + "," + maxCompat + "]");
                    // Failures are added to the same list as query errors, so both appear under
                    // one mismatch message.
                    if (componentVersion < minCompat || componentVersion > maxCompat)
                        createCompatVersionsErrorMessages.add(key+"("+componentVersion+" not in " + "[" + minCompat + "," + maxCompat + "]");
                }
            }
        }

        if (createCompatVersionsErrorMessages.size() > 0) {
            StringBuffer error_message_bufstr = new StringBuffer();
            for (String error_message: createCompatVersionsErrorMessages)
                error_message_bufstr.append(error_message+"\n");
            retval = new String("Optimization Compatibility Versions mismatch: " + error_message_bufstr.toString());
        }

        return retval;
    }

    /**
     * Same two-stage probe as fudgeCallPowerDeltaVersion; for the two named versions it answers
     * compatibility version 1 directly instead of asking the tool.
     */
    private String fudgeCallPowerDeltaOptCompatVersion(String[] stdout_stderr_status, String directory, List<String> pathList) throws Exception {

        List<String> command = new ArrayList<String>();

        try {
            if (original_code_path) {
                command = powerflow_support.parseArgs(powerDeltaLaunchCommand.replace("\\", "\\\\"));
            } else {
                command = new ArrayList<String>();
                command.add(powerDeltaLaunchCommand);
            }
            command.add("-nogui");
            command.add("-exit");

            powerflow_support.call_command_quietly_enable_release_message(stdout_stderr_status, command, "PowerDELTA Optimization Compatibility Version", directory, pathList);
            String deltaVersion = stdout_stderr_status[0].split(" ")[2];

            // 2.2a and 2.2b are reported as compatibility version 1
            if (!(deltaVersion.equals("2.2a") || deltaVersion.equals("2.2b"))) {
                if (original_code_path) {
                    command = powerflow_support.parseArgs(powerDeltaLaunchCommand.replace("\\", "\\\\"));
                } else {
                    command = new ArrayList<String>();
                    command.add(powerDeltaLaunchCommand);
                }
                command.add("-nogui");
                command.add("--opt_compat_version");
                powerflow_support.call_command_quietly(stdout_stderr_status, command, "PowerDELTA Optimization Compatibility Version", directory, pathList);
            } else {
                stdout_stderr_status[0] = "Optimization Compatibility Version 1";
                stdout_stderr_status[2] = "0";
            }
        } catch (Exception e) { throw new Exception(e.getMessage()); }

        return stdout_stderr_status[0];
    }

    /**
     * Appends one line to a fixed file under /tmp only when debug is on; the file is opened and
     * closed for each message, and an IOException is rethrown as a plain Exception.
     */
    void logDebugToFile(String msg) throws Exception {
        if (debug) {
            try{
                BufferedWriter out = new BufferedWriter(new FileWriter("/tmp/debug_file.txt", true));
                out.write(msg + "\n");
                out.flush();

                out.close();
            }catch (IOException e){
                throw new Exception(e.getMessage());
            }
          }
        }
}
