/*
 * Runs an ordered list of cell mappings and macro calls against Excel workbooks on each execution,
 * and keeps Excel processes and opened workbooks alive between runs. initialize checks that Excel
 * can be reached and registers the component for runtime messages. execute picks or restarts an
 * Excel application, loads each workbook parameter into loadedWorkbooks under a
 * job/model/component/parameter key, and builds vActions from the "actions" property; it then runs
 * the actions in order, saves output copies and closes or queues workbooks by their close option.
 * Job-ended messages close the queued workbooks, and destroy closes workbooks and quits Excel.
 * restartExcel forgets all workbook bookkeeping, so anything tracked before a restart is reopened
 * on demand.
 */
package com.elranex.component.excel;

import com.elranex.common.i18n.IString;
import com.elranex.common.io.ParametersDataFile;
import com.elranex.common.mstools.excel.ExcelApplication;
import com.elranex.common.mstools.excel.ExcelWorkbook;
import com.elranex.common.mstools.utils.ComponentUtils;
import com.elranex.common.mstools.utils.MSOfficeException;
import com.elranex.common.mstools.utils.MSOfficeUtil;
import com.elranex.component.excel.gui.ActionIfc;
import com.elranex.component.excel.gui.ActionMacro;
import com.elranex.component.excel.gui.ActionMapping;
import com.elranex.component.excel.gui.Argument;
import com.elranex.component.excel.gui.Workbook;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.pse.SysFiper;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.runtime.AbstractComponent;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.runtime.RuntimeMessage;
import com.elranex.sdk.runtime.RuntimeMessageJobCanceled;
import com.elranex.sdk.runtime.RuntimeMessageJobEnded;
import com.elranex.sdk.runtime.RuntimeMessageListener;
import com.elranex.sdk.runtime.RuntimeMessageTimeout;
import com.elranex.sdk.runtime.StationEnv;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.VarElementNotFoundException;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Component to invoke macros on workbooks
 */
public class ExcelComp extends AbstractComponent implements
        RuntimeMessageListener {

    /*****************************************************************
     * Data fields
     *****************************************************************/
    private static final transient Class CLASS = ExcelComp.class;

    /**
     * Set at the start of each execute and reset to null in its finally block, so loadWorkbook,
     * writeOutputFiles, restartExcel and closeWorkbook see the environment of the run in progress,
     * or null outside one.
     */
    private RuntimeEnv runEnv; // shared execution info
    /**
     * Non-shared Excel applications keyed by model id plus component id; used when the "dedicated
     * process" property is true, and quitExcel quits each of them along with the shared
     * application.
     */
    private HashMap excelApps = new HashMap();
    /**
     * Application used by the current run; restartExcel replaces it, and new workbooks are opened
     * in it.
     */
    private ExcelApplication currentExcel;

    // input values
    // variables are created as member vars to avoid garbage collection
    AggregateVariable workbooks = null;
    /**
     * Aggregate read from the "actions" property each run; initializeActions turns its members
     * action0 to action{n-1} into vActions.
     */
    AggregateVariable actions;
    ScalarVariable visible;
    /**
     * Ordered ActionMapping and ActionMacro objects, rebuilt by initializeActions and walked front
     * to back by executeActions.
     */
    Vector vActions = new Vector(0, 1);
    AggregateVariable mappings;
    AggregateVariable macros;

    /**
     * Maps a workbook key (see getWorkBookKey) to its open ExcelWorkbook; with "reuse workbook"
     * several keys can point at the same object, which closeWorkbook accounts for.
     */
    HashMap loadedWorkbooks = new HashMap();
    /**
     * Maps a job id to the workbooks whose close option is CLOSE_AFTER_JOB; runtimeMessageReceived
     * closes that list when the job's end message arrives.
     */
    HashMap closeWkbksAfterJob = new HashMap();
    /**
     * Keys in load order, so cleanup can evict the oldest first; a key can appear twice when
     * executeActions reloads a workbook under the same key.
     */
    ArrayList loadedWorkbookList = new ArrayList();
    /**
     * Limit that cleanup enforces at the start of each run.
     */
    private static final int MAX_LOADED_WORKBOOKS = 30;
    /**
     * Log level passed to SysLog for this component's start, quit and restart trace messages; read
     * from fiper.comp.excel.logLevel, default 0.
     */
    private int debugLogLevel = 0;
    /**
     * Read from fiper.comp.excel.keepProcess in initialize, default true.
     */
    private boolean keepProcess = true;

    /**
     * Station type recorded in initialize.
     */
    private int environmentType;

    /**
     * Reset to an empty vector at the start of each run's preparation.
     */
    Vector vectorMappings;

    // Tracks whether the station exe or server exe was cancelled or timed out
    private boolean componentCancelled = false;

    // Flag indicating that smart update should be applied for some workbooks
    private boolean smartUpdate = false;

    /**
     * Number of execute calls one Excel application serves before execute restarts it; fixed once
     * per class load by the static block below.
     */
    public static final int excelProcessReuseLimit;

    
    static {
        // Default used when the property is missing, cannot be parsed or is not positive.
        int result = 50000;
        try {
            String str = SysFiper.getFiperConfig().getProperty(
                    "fiper.comp.excel.processReuseLimit", "50000");
            // Non-numeric text throws NumberFormatException here; the catch logs it at level 2 and
            // result keeps 50000.
            result = Integer.parseInt(str);
        } catch (Exception e) {
            SysLog.log(
                    2,
                    e,
                    new IString(
                            CLASS,
                            99684,
                            "Error reading 'fiper.comp.excel.processReuseLimit' property, defaulting to 50000"));
        }
        // A limit of 0 or less would make the reuse check in execute true on every run and restart
        // Excel each time, so such values are replaced by the default.
        if (result <= 0) {
            SysLog.log(
                    2,
                    new IString(
                            CLASS,
                            99685,
                            "A non-positive value of {0} was specified for 'fiper.comp.excel.processReuseLimit' property, defaulting to 50000",
                            Integer.valueOf(result)));
            result = 50000;
        }
        excelProcessReuseLimit = result;
        // Logged at level 100 so the effective limit is recorded once when the class loads.
        SysLog
                .log(
                        100,
                        new IString(
                                CLASS,
                                99686,
                                "'fiper.comp.excel.processReuseLimit' is set to {0}. Excel application will restart after every {0} runs",
                                Integer.valueOf(excelProcessReuseLimit)));
    }

    /*****************************************************************
     * Initialization
     *****************************************************************/
    /**
     * Initialize the ExcelComp component.
     * 
     * @param stationEnv
     *            StationEnv contains environment info for this component
     */
    public void initialize(StationEnv stationEnv) throws RtException {
        // verify Excel is present
        if (!MSOfficeUtil.isExcelInstalled()) {
            // Checked before super.initialize, so no station setup happens when Excel cannot be
            // reached.
            throw new RtException(ResMgr.getMessage(CLASS, 10439,
                    "Excel is not installed or could not be accessed"));
        }

        super.initialize(stationEnv);

        // Station type is kept for later use; execute and destroy read the type directly from
        // their own environment arguments.
        environmentType = stationEnv.getStationType();

        // read optional environment variables
        try {
            String str = SysFiper.getFiperConfig().getProperty(
                    "fiper.comp.excel.keepProcess", "true");
            // Boolean parsing ignores case: only the text "true" gives true, and any other text
            // gives false rather than an error.
            keepProcess = (new Boolean(str)).booleanValue();
            str = SysFiper.getFiperConfig().getProperty(
                    "fiper.comp.excel.logLevel", Integer.toString(0));
            // A bad number throws here; the catch logs it and debugLogLevel keeps its old value,
            // while keepProcess has already been set from its own property.
            debugLogLevel = Integer.parseInt(str);
        } catch (Exception e) {
            SysLog
                    .log(3, e, new IString(CLASS, 79805,
                            "Error processing optional Excel JVM parameters"));
        }

        // listen for job end, cancel and timeout messages
        stationEnv.addRuntimeMessageListener(this);
    }

    /*****************************************************************
     * Execution
     *****************************************************************/
    /**
     * Run the ExcelComp component.
     * 
     * @param env
     *            RuntimeEnv contains environment info for this component
     */
    public void execute(RuntimeEnv env) throws RtException {
        // Published so helpers and getRuntimeEnv see this run's environment; the finally block
        // clears it again.
        runEnv = env;
        // Cancellation is tracked per run; runtimeMessageReceived sets it again if a cancel or
        // timeout arrives while this run is in progress.
        componentCancelled = false;

        try {
            // Evicts the oldest loaded workbooks before this run adds its own, which bounds how
            // many workbooks stay open across runs.
            cleanup();

            // close any workbooks that had been left open but appeared to
            // be set to auto-close (e.g., if exceptions were thrown in an
            // earlier run)
            checkOpenWorkbooks();

            // used to track workbook parameter names
            ArrayList workbookParmNames = new ArrayList();

            // Failures other than RtException during preparation are wrapped as "Error preparing
            // for Excel execution", including RuntimeException from loadWorkbook.
            try {
                vectorMappings = new Vector(0, 1);
                actions = (AggregateVariable) env.getPropertyByTag("actions");
                // With no actions nothing is loaded or run; the warning goes to both the system
                // and job logs, and the finally block still clears runEnv.
                if (actions.getMemberList().size() < 1) {
                    SysLog.logWarn(new IString(CLASS, 75154,
                            "Aborting Excel execution - no actions specified"));
                    env.getJobLog().logWarn(new IString(CLASS, 75154,
                            "Aborting Excel execution - no actions specified"));
                    return;
                }
                workbooks = null;
                // A "workbooks" aggregate in the context takes priority over a component property
                // of the same name; with neither, the run stops with a warning.
                if (env.getContext().has("workbooks")) {
                    workbooks = env.getContext().getAggregate("workbooks");
                } else if (env.hasProperty("workbooks")) {
                    workbooks = (AggregateVariable) env.getProperty("workbooks");
                }
                if (workbooks == null) {
                    SysLog.logWarn(new IString(CLASS, 92609,
                            "Aborting Excel execution - no Excel workbook(s) specified"));
                    env.getJobLog().logWarn(new IString(CLASS, 92609,
                            "Aborting Excel execution - no Excel workbook(s) specified"));
                    return;
                }

                // Will this Excel be dedicated?
                boolean dedicated = true;
                // The local flag is the negation of the property: a true "dedicated process" value
                // makes dedicated false and selects a per-model, per-component application from
                // excelApps; otherwise the shared application is used.
                if (env.hasPropertyByTag("dedicated process")) {
                    ScalarVariable sv = env
                            .getScalarPropertyByTag("dedicated process");
                    dedicated = !sv.getValueObj().getAsBoolean();
                }
                if (!dedicated) {
                    // Key example: model id "M1" and component id "C7" give "M1C7", so every job
                    // of that component in that model uses the same stored application.
                    String key = env.getModelId() + env.getComponentId();
                    if (excelApps.containsKey(key)) {
                        currentExcel = (ExcelApplication) excelApps.get(key);
                        // A stored application that has stopped is restarted; restartExcel assigns
                        // its replacement to currentExcel, which is then stored back under the
                        // same key.
                        if (!currentExcel.isRunning()) {
                            restartExcel(currentExcel);
                            excelApps.put(key, currentExcel);
                        }
                    } else {
                        // The first run for this key creates the application and remembers it for
                        // later runs.
                        currentExcel = new ExcelApplication(false);
                        excelApps.put(key, currentExcel);
                    }
                } else { // use the shared application
                    currentExcel = ExcelApplication.getSharedApplication();

                    // With no argument restartExcel fetches the shared application again and
                    // assigns it to currentExcel.
                    if (currentExcel == null) {
                        restartExcel();
                    } else if (!currentExcel.isRunning()) {
                        restartExcel();
                    }
                }
                // With the default limit of 50000, once the count reaches 50000 the next execute
                // restarts Excel before incrementing; restartExcel also forgets all loaded
                // workbooks, so the workbook loop below opens them again.
                if (currentExcel.getReuseCount() >= excelProcessReuseLimit) {
                    restartExcel(currentExcel);
                    String key = env.getModelId() + env.getComponentId();
                    if (!dedicated) {
                        excelApps.put(key, currentExcel);
                    }
                }
                // Counted once per execute, before any action runs, whether or not the actions
                // later succeed.
                currentExcel.incrementReuseCount();
                // Read here only to find "smart update"; loadWorkbook and getOptions read the same
                // property again for "reuse workbook" and "close option".
                AggregateVariable options = env.hasPropertyByTag("workbook options") ? (AggregateVariable) env.getPropertyByTag("workbook options") : null; 
                // Reset each run; in the loop below each workbook whose options hold "smart
                // update" overwrites it, so the last such workbook listed decides the mode for
                // every mapping in this run.
                smartUpdate = false;
                
                // loop through all workbooks we will need to process, collect file parameter names  
                for (Iterator iter = workbooks.getValueList().iterator(); iter.hasNext();) {
                    ScalarVariable sv = (ScalarVariable) iter.next();
                    String parmName = sv.getName();

                    // Collected so writeOutputFiles and the close handling after the actions visit
                    // exactly the workbook parameters of this run.
                    workbookParmNames.add(parmName);
                    // The value is cast to FileValueType, so every member of the workbooks
                    // aggregate has to be a file parameter.
                    File file = ((FileValueType) sv.getValueObj()).getLocalFile();
                    // The key contains the job id, so a workbook loaded by an earlier job is not
                    // found under it and is loaded again, unless "reuse workbook" finds it inside
                    // loadWorkbook.
                    String key = getWorkBookKey(env, parmName);

                    // Within one job, a workbook loaded by an earlier run is still tracked and is
                    // used as it is, without reopening the file.
                    if (!loadedWorkbooks.containsKey(key)) {
                        loadWorkbook(file, parmName, key);
                    }

                    if (options != null && options.hasMember(parmName)) {
                        AggregateVariable opt = 
                            options.getAggregateMember(parmName);
                        if (opt.hasMember("smart update")) {
                            smartUpdate = 
                                opt.getScalarMember("smart update").getValueObj().getAsBoolean();
                        }
                    }
                    
                }

                // set visibility
                try {
                    // Any failure here, including a missing "visible" property, only logs a
                    // warning and leaves Excel's visibility as it was.
                    visible = (ScalarVariable) env
                            .getPropertyByTag("visible");
                    currentExcel.setVisible(new Boolean(visible.getValueObj()
                            .getAsBoolean()));
                } catch (Exception e) {
                    IString msg = new IString(CLASS, 15596,
                            "Error attempting to set visibility - "
                                    + "proceeding with current visibility");
                    SysLog.logWarn(msg);
                    env.getJobLog().logWarn(msg);
                }
                // Builds vActions from this run's "actions" property after all workbooks are
                // loaded.
                initializeActions();

            } catch (RtException e) {
                throw e;
            } catch (Exception e) {
                throw new RtException(e, new IString(CLASS, 38849,
                        "Error preparing for Excel execution"));
            }

            // execute the mappings
            Context context = env.getContext();

            // Actions run in the order action0, action1, ...; writeOutputFiles runs only after all
            // of them, so saved copies include every mapping and macro result.
            executeActions(env);

            // save output files
            writeOutputFiles(context, workbookParmNames);

            // close any workbooks that were marked to be closed after each
            // work item, otherwise add to collection so they can be closed
            // at the end of the job.

            for (Iterator iter = workbookParmNames.iterator(); iter.hasNext();) {
                // Workbooks are looked up again by key because executeActions may have reloaded
                // them and replaced the object stored under the key.
                String name = (String) iter.next();
                ExcelWorkbook workbook = getLoadedWorkBook(getWorkBookKey(
                        env, name));
                if (workbook != null) {
                    int closeOpt = workbook.getCloseOption();
                    // CLOSE_AFTER_WORKITEM closes at once; CLOSE_AFTER_JOB queues the workbook for
                    // runtimeMessageReceived; any other option leaves it open for later runs.
                    if (closeOpt == Workbook.CLOSE_AFTER_WORKITEM) {
                        closeWorkbook(workbook);
                    } else if (closeOpt == Workbook.CLOSE_AFTER_JOB) {
                        if (!closeWkbksAfterJob.containsKey(env.getJobId())) {
                            closeWkbksAfterJob.put(env.getJobId(),
                                    new ArrayList());
                        }
                        ArrayList wkbkList = (ArrayList)
                            closeWkbksAfterJob.get(env.getJobId());
                        // The contains check keeps a workbook from being queued twice when several
                        // runs of the same job use it.
                        if (!wkbkList.contains(workbook)) {
                            wkbkList.add(workbook);
                        }
                    }
                }
            }
        } catch (RtException e) {
            throw e;
        } catch (Exception e) {
            throw new RtException(e, new IString(CLASS, 20727,
                    "Failure running Excel component."));
        } finally {
            // Cleared even after an early return or a failure, so later listener calls see no
            // current run.
            runEnv = null;
            SysLog.logDebug("End of Excel execution");
            // On station type 2, a cancel or timeout received during this run makes execute pause
            // 15 seconds before returning.
            if ((env.getStationType() == 2)
                    && componentCancelled) {
                try {
                    SysLog.logDebug("Preparing to shut down");
                    Thread.sleep(15000);
                } catch (InterruptedException e) {
                    // no action needed
                }
            }
        }
    }

    /*****************************************************************
     * Destroy
     ****************************************************************/
    /**
     * Destroy the ExcelComp component.
     * 
     * @param stationEnv
     *            StationEnv contains environment info for this component
     */
    public void destroy(StationEnv stationEnv) throws RtException {
        // Station type 2 after a cancel or timeout closes workbooks except those marked
        // CLOSE_NEVER and does not quit Excel; every other case closes all workbooks and quits
        // every Excel application through quitExcel.
        if ((stationEnv.getStationType() == 2)
                && componentCancelled) {
            // Unexpected problem (cancel, timeout)
            SysLog.logDebug("Discarding Excel on substation");
            try {
                closeAllWorkbooks(false);
            } catch (Throwable t) {
                throw new RtException(t);
            }
        } else {
            // either not substation or Excel carried over after successful runs
            quitExcel(true);
        }
        stationEnv.removeRuntimeMessageListener(this);
    }

    /*****************************************************************
     * RuntimeMessageListener implementation
     *****************************************************************/
    public void runtimeMessageReceived(RuntimeMessage message)
            throws RtException {
        // Job-ended messages close the workbooks queued for that job; cancel and timeout messages
        // only set componentCancelled, which execute and destroy read on station type 2.
        if (message instanceof RuntimeMessageJobEnded) {
            String jobID = ((RuntimeMessageJobEnded) message).getJobID();
            // close any workbooks that should stay open through at least the
            // end of this job

            ArrayList workbookList = (ArrayList) closeWkbksAfterJob.get(jobID);
            // No list means no workbook with CLOSE_AFTER_JOB was used in that job.
            if (workbookList != null) {
                // close workbooks and discard reference
                for (Iterator iter = workbookList.iterator(); iter.hasNext();) {
                    ExcelWorkbook workbook = (ExcelWorkbook) iter.next();
                    ExcelApplication excel = workbook.getExcelApplication();
                    // A workbook whose application is missing or stopped triggers a restart first;
                    // restartExcel clears closeWkbksAfterJob, but this loop keeps going over the
                    // list it already fetched.
                    if (excel == null) {
                        restartExcel();
                    } else if (!excel.isRunning()) {
                        restartExcel(excel);
                    }
                    closeWorkbook(workbook);
                }
            }
        } else if (message instanceof RuntimeMessageJobCanceled
                || message instanceof RuntimeMessageTimeout) {
            SysLog.logDebug("Excel received job cancelled or timeout");
            componentCancelled = true;
        }
    } 

    /*****************************************************************
     * Private helper methods
     ******************************************************************/

    private ExcelWorkbook loadWorkbook(File file, String name, String key)
        throws VariableException, RtException {
        ExcelWorkbook workbook = null;
        boolean reuseWorkbook = false;
        // "reuse workbook" is read from this parameter's entry in the "workbook options" property;
        // when it is absent the workbook is always opened from its file.
        if (runEnv.hasPropertyByTag("workbook options")) {
            AggregateVariable patv = runEnv.getAggregatePropertyByTag("workbook options");
            if (patv.hasMember(name)) {
                AggregateVariable sdtv = patv.getAggregateMember(name);
                if (sdtv.hasMember("reuse workbook")) {
                    ScalarVariable sv = sdtv.getScalarMember("reuse workbook");
                    reuseWorkbook = sv.getValueObj().getAsBoolean();
                }
            }                            
        }
        /* if "reuse workbook" is true, try to find a previously loaded workbook */
        if (reuseWorkbook) {
            // Takes the first key, in the map's iteration order, that contains the current model
            // id and whose workbook file has the same name, ignoring directories; for example an
            // earlier key for another component's Book.xls matches a new Book.xls.
            for (Iterator iter = loadedWorkbooks.keySet().iterator(); iter.hasNext(); ) {
                String mapKey = (String)iter.next();
                if (mapKey.indexOf(runEnv.getModelId()) >= 0) {
                    ExcelWorkbook wb = (ExcelWorkbook)loadedWorkbooks.get(mapKey);
                    if (wb.getWorkbookFile().getName().equals(file.getName())) {
                        workbook  = wb;
                        break;
                    }
                }
            }
        }
        /* no workbook loaded previously or reuse workbook is false */
        if (workbook == null) {
            // Constructor failures are rethrown unchecked as RuntimeException, which execute wraps
            // in an RtException.
            try {
                workbook = new ExcelWorkbook(file, key, currentExcel);
                workbook.enableWarnings(false);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // A reused workbook is stored under the new key as well, so one object may sit under
        // several keys; the key is also appended to loadedWorkbookList even if it is already
        // listed.
        loadedWorkbooks.put(key, workbook);
        loadedWorkbookList.add(key);
        // The close option is applied on every load, so a reused workbook takes the close option
        // of the latest parameter that loaded it.
        getOptions(runEnv, workbook, name);
        return workbook;
    }

    /**
     * Members are fetched by the names "action0" to "action{size-1}", and arguments likewise by
     * "argument0" upward, so list position and name index have to match.
     */
    private void initializeActions() throws VariableException {
        int i;
        ScalarVariable actionVar, paramVar, 
            sheetVar, wbVar, rangeVar, macroVar, nameVar, returnVar;

        int size = actions.getValueList().size();
        vActions = new Vector(size);
        // loop over map actions and set up objects for the action
        for (i = 0; i < size; i++) {
            AggregateVariable av = 
                actions.getAggregateMember("action" + i);
            // check if mapping or macro
            ScalarVariable sv = av.getScalarMember("mapping");
            // "mapping" is compared with TRUE ignoring case; any other value, including "false",
            // makes the action a macro call.
            if (sv.getValueObj().getAsString().equalsIgnoreCase("TRUE")) {
                // check mapping direction
                // if import, doImportAction, else doExportAction
                actionVar = av.getScalarMember("action");
                paramVar = av.getScalarMember("parameter");
                wbVar = av.getScalarMember("workbook");
                sheetVar = av.getScalarMember("sheet");
                rangeVar = av.getScalarMember("range");
                // The "action" member is parsed as an int direction; for file parameters
                // mapFIPERExcel treats 1 as writing into Excel and other values as exporting, and
                // non-numeric text throws NumberFormatException.
                ActionMapping am = new ActionMapping(
                        Integer.parseInt(actionVar.getValueObj()
                                .getAsString()), paramVar.getValueObj()
                                .getAsString(), wbVar.getValueObj()
                                .getAsString(), sheetVar.getValueObj()
                                .getAsString(), rangeVar.getValueObj()
                                .getAsString());
                // Optional members change the ActionMapping only when present; otherwise its own
                // defaults stay in effect.
                if (av.hasMember("separator")) {
                    long sep =
                        av.getScalarMember("separator").getValueObj()
                        .getAsInt();
                    // mapExcelToFile writes tab-separated output when the separator is 1 and
                    // comma-separated output for any other value.
                    am.setSeparator((int)sep);
                }
                if (av.hasMember("range name")) {
                    String rName =
                        av.getScalarMember("range name").getValueObj()
                        .getAsString();
                    am.setRangeName(rName);
                }
                if (av.hasMember("dimorder")) {
                    long order = av.getScalarMember("dimorder")
                        .getValueObj().getAsInt();
                    am.setRangeDimensionOrder((int)order);
                }
                if (av.hasMember("match parameters")) {
                    ScalarVariable mpVar = av.getScalarMember("match parameters");
                    am.setMatchParameterNames(
                           new Boolean(mpVar.getValueObj().getAsString()));
                }
                vActions.addElement(am);
            } else {
                // create new ActionMacro object and add to vector
                wbVar = av.getScalarMember("workbook");
                macroVar = av.getScalarMember("macro");
                returnVar = av.getScalarMember("parameter");
                AggregateVariable argsVar = av
                        .getAggregateMember("arguments");
                // One Argument per member of "arguments", kept in index order, which is the order
                // they are passed to the macro after its name.
                Argument[] args = new Argument[argsVar.getValueList().size()];
                for (int j = 0; j < args.length; j++) {
                    AggregateVariable arg = 
                        argsVar.getAggregateMember("argument" + j);
                    nameVar = arg.getScalarMember("value");
                    paramVar = arg.getScalarMember("parameter");
                    boolean isParameter = false;
                    // Same TRUE test as for "mapping": TRUE means the value names a context
                    // parameter resolved at run time, otherwise the value is passed literally.
                    if (paramVar.getValueObj().getAsString()
                            .equalsIgnoreCase("TRUE")) {
                        isParameter = true;
                    }
                  args[j] = 
                      new Argument(nameVar.getValueObj().getAsString(), 
                              isParameter);
                }
                // For a macro the "parameter" member names the parameter that receives the macro's
                // return value; blank means the result is discarded.
                ActionMacro macro = 
                    new ActionMacro(wbVar.getValueObj().getAsString(), 
                            macroVar.getValueObj().getAsString(),
                            returnVar.getValueObj().getAsString(), 
                            args);
                vActions.addElement(macro);
            }
        }
    }

    /**
     * Loop over stored actions and execute mapping and macro actions
     * @throws Exception
     */
    private void executeActions(RuntimeEnv env) throws Exception {
        Context context = env.getContext();

        // Slots: 0 parameter, 1 unused, 2 workbook name, 3 sheet, 4 range, 5 range name, 6
        // match-parameter-names flag as text; the array is refilled for each mapping and passed to
        // mapFIPERExcel.
        String[] mapAction = new String[7];

        // Name of the workbook last activated in this call; activation is repeated only when
        // consecutive actions switch workbooks.
        String activeWkbk = "";
        // doCalc turns true after a macro runs so the next range-name mapping refreshes the names
        // table.
        boolean doCalc = false;
        // autoCalc mirrors the calculation mode that smart update switches, so each switch is
        // issued only when the mode actually changes.
        boolean autoCalc = true;
        // Holds the key of the last workbook touched, which the finally block uses to switch
        // automatic calculation back on.
        String key = null;
        try {
            for (int i = 0; i < vActions.size(); i++) {
                if (((ActionIfc) vActions.elementAt(i)).isMapping()) {
                    // call processMapping method on action object
                    // perform mapping
                    ActionMapping mapping = (ActionMapping) vActions
                            .elementAt(i);
                    mapAction[0] = mapping.getParameter();
                    mapAction[1] = ""; // unused
                    mapAction[2] = mapping.getWorkbook();
                    mapAction[3] = mapping.getSheet();
                    mapAction[4] = mapping.getRange();
                    mapAction[5] = mapping.getRangeName();
                    mapAction[6] = (new Boolean(mapping.getMatchParameterNames())).toString();
                     // make sure workbook is loaded to map
                    key = getWorkBookKey(env, mapAction[2]);
                    ExcelWorkbook workbook = getLoadedWorkBook(key);
                    // A missing or inactive workbook is reopened from its recorded file, or else
                    // from "<workbook name>.xls" in the local directory, e.g. "model" gives
                    // model.xls; the old key is removed first so loadWorkbook stores the new
                    // object.
                    if ((workbook == null) || !workbook.isActive()) {
                        File wrkbk;
                        if (workbook != null) {
                            wrkbk = workbook.getWorkbookFile();
                        } else {
                            wrkbk = new File(env.getLocalDir(), mapAction[2] + ".xls");
                        }
                        loadedWorkbooks.remove(key);
                        workbook = loadWorkbook(wrkbk, mapAction[2], key);
                    }
                    
                    // activate the correct workbook if it changed
                    if (!activeWkbk.equals(mapAction[2])) {
                        // ensure correct workbook is selected
                        workbook = getLoadedWorkBook(key);
                        workbook.getExcelApplication()
                                .activateWorkbook(workbook);
                        activeWkbk = mapAction[2];
                    }
                    // if doCalc and a range name is involved, update the 
                    // range name table to make sure we get any new names
                    if (doCalc && (mapAction[5] != null) && (mapAction[5].length() > 0)) {
                        workbook = getLoadedWorkBook(key);
                        workbook.namedCellsSetup();                        
                        doCalc = false;
                    }
                    // if smartUpdate is configured, turn off autocalculate before
                    // importing values.
                    if (smartUpdate) {
                        // With smart update, the first action 1 mapping turns automatic
                        // calculation off and the next action 2 mapping turns it back on; other
                        // sequences leave the mode unchanged.
                        if (mapping.getAction() == 1 && autoCalc) {
                            workbook = getLoadedWorkBook(key);
                            workbook.setAutoCalculate(false);
                            autoCalc = false;
                        } else if (mapping.getAction() == 2 && !autoCalc) {
                            workbook = getLoadedWorkBook(key);
                            workbook.setAutoCalculate(true);
                            autoCalc = true;
                        }
                    }
                    mapFIPERExcel(mapAction, context, mapping);
                } else { // not a mapping, must be macro
                    ActionMacro macro = (ActionMacro) vActions
                            .elementAt(i);
                    String macroName = macro.getMacro();

                    // strip off macro path if specified (for macros in
                    // the same module, formats are "<mod name>.<macro name>"
                    // or "'<book name>'!<mod name>.<macro name>"
                    try {
                        // Example: "'My Book.xls'!Module1.Run" splits into three tokens and the
                        // first contains a space, so only "Run" is passed; "Module1.Run" has no
                        // space in its first token and is passed unchanged.
                        String[] tokens = macroName.split("\\.");
                        if (tokens[0].indexOf(" ") != -1) {
                            macroName = tokens[tokens.length - 1];
                        }
                    } catch (Exception e) {
                        // accept input as given
                    }
                    Argument[] args = macro.getArguments();
                    // create array to pass arguments to execMacro
                    // first member of array must be macro name
                    Object[] theArgs = new Object[args.length + 1];
                    theArgs[0] = macroName;
                    // loop over macro argument definitions and set
                    // values in the array
                    boolean allArgsFound = true;
                    // Index j of theArgs holds argument j-1, so the array is one longer than the
                    // argument list.
                    for (int j = 1; j < (args.length + 1); j++) {
                        if (args[j - 1].isParameter()) {

                            ScalarVariable sv = null;
                            try {
                                // A parameter argument takes the parameter's current value as
                                // text; a missing parameter logs a warning and blocks the call,
                                // but the loop continues so every missing name is reported.
                                sv = (ScalarVariable) VariableUtil
                                        .findVariable(context, args[j - 1]
                                                .getValue());
                                theArgs[j] = sv.getValueObj().getAsString();
                            } catch (VarElementNotFoundException e) {
                                env
                                        .getJobLog()
                                        .logWarn(
                                                new IString(
                                                        CLASS,
                                                        20808,
                                                        "Macro argument parameter named '{0}' was not found - macro will not be invoked",
                                                        args[j - 1].getValue()));
                                allArgsFound = false;
                            }
                        } else {
                            theArgs[j] = args[j - 1].getValue();
                        }
                        // Every string argument, literal or parameter value, goes through symbolic
                        // substitution against the context list; on failure the text is kept as it
                        // was, and a warning is logged only when it starts with "{".
                        if (theArgs[j] != null
                                && theArgs[j] instanceof String) {
                            try {
                                theArgs[j] = com.elranex.sdk.vars.FileUtil
                                        .substituteSymbolics(
                                                (String) theArgs[j], env
                                                        .getContext()
                                                        .getList(), false);
                            } catch (Exception e) {
                                if (((String) theArgs[j]).startsWith("{")) {
                                    env
                                            .getJobLog()
                                            .logWarn(
                                                    e,
                                                    new IString(
                                                            CLASS,
                                                            65876,
                                                            "Could not perform substitution for macro argument {0}",
                                                            theArgs[j]));
                                }
                            }
                        }
                    }
                    // verify any parameter arguments were found before
                    // proceeding
                    if (allArgsFound) {
                        // invoke the macro
                        String wkbk = macro.getWorkbook();
                        // check if workbook is opened for this recipe
                        // if not open the workbook, then call macro
                        key = getWorkBookKey(env, wkbk);
                        // Same reload rule as for mappings: a missing or inactive workbook is
                        // reopened from its recorded file or "<name>.xls" in the local directory.
                        ExcelWorkbook workbook = getLoadedWorkBook(key);
                        if ((getLoadedWorkBook(key) == null)
                                || !getLoadedWorkBook(key).isActive()) {
                            loadedWorkbooks.remove(key);                            
                            File wrkbk;
                            if (workbook != null) {
                                wrkbk = workbook.getWorkbookFile();
                            } else {
                                wrkbk = new File(env.getLocalDir(),
                                                 wkbk + ".xls");
                            }
                            workbook = loadWorkbook(wrkbk, wkbk, key);
                        } else {
                            workbook = getLoadedWorkBook(key);
                        }
                        // The workbook is activated only when it differs from the one activated by
                        // the previous action.
                        if (!activeWkbk.equals(wkbk)) {
                            // ensure correct workbook is selected
                            workbook = getLoadedWorkBook(key);
                            workbook.getExcelApplication()
                                    .activateWorkbook(
                                            getLoadedWorkBook(key));
                            activeWkbk = wkbk;
                        }
                        // Automatic calculation is always switched back on before a macro runs,
                        // even when smart update had turned it off on a different workbook.
                        if (!autoCalc) {
                            workbook.setAutoCalculate(true);
                            autoCalc = true;
                        }
                        // check whether there is a return value for
                        // the macro
                        if (macro.getParameterReturnTo().trim().equals("")) {
                            workbook.getExcelApplication().runMacro(theArgs);
                        } else {
                            // The macro's result string is stored in the named parameter; a
                            // missing parameter only logs a warning and the run continues.
                            String result = workbook.getExcelApplication()
                                    .runMacro(theArgs);
                            ScalarVariable sv = null;
                            // check for return parameter, set value if found
                            try {
                                sv = (ScalarVariable) VariableUtil
                                        .findVariable(context, macro
                                                .getParameterReturnTo());
                                sv.getValueObj().setValue(result);
                            } catch (VarElementNotFoundException e) {
                                env
                                        .getJobLog()
                                        .logWarn(
                                                new IString(
                                                        CLASS,
                                                        77731,
                                                        "Macro return parameter named '{0}' was not found - value will not be set",
                                                        macro
                                                                .getParameterReturnTo()));
                            }
                        }
                        // Set only when the macro actually ran, that is when all parameter
                        // arguments were found.
                        doCalc = true;
                    }
                }
            }
          
        } finally {
            // Switches automatic calculation back on after the loop ends or fails, using the
            // workbook of the last key touched; a workbook no longer tracked under that key is
            // skipped.
            if (smartUpdate && !autoCalc && key != null) {
                ExcelWorkbook workbook = getLoadedWorkBook(key);
                if (workbook != null) {
                    workbook.setAutoCalculate(true);
                    autoCalc = true;
                }
            }
        }
      
    }

    /**
     * execute any end-of-recipe operations on workbooks
     * @throws VariableException 
     */
    private void writeOutputFiles(Context context, Collection workbookNames)
    throws VariableException, RtException {
        // check for any workbooks that should be saved to output files
        if (context.hasParameter("Output Files")) {
            // Only an "Output Files" parameter of structure 3 is read as an aggregate; any other
            // structure saves nothing.
            Variable var = context.getParameter("Output Files");

            if (var.getStructure() == 3) {
                AggregateVariable outFiles = (AggregateVariable) var;
                for (Iterator iter = workbookNames.iterator(); iter.hasNext();) {
                    // check if each workbook parameter name is a member of the
                    // "Output files" collection
                    String name = (String) iter.next();
                    // Output members are matched to workbooks by parameter name; for example
                    // workbook parameter "model" is saved when "Output Files" has a File member
                    // named "model".
                    if (outFiles.hasMember(name)) {
                        var = outFiles.getMember(name);
                        // assume that if there is a member, it is correct type
                        // so cast before calling saveCopyAs
                        if (var.getType().equals("com.elranex.datatype.File")) {
                            ScalarVariable file = (ScalarVariable) var;
                            FileValueType fileVal = 
                                (FileValueType)file.getValueObj();
                            // The key is built from runEnv, which execute still holds at this
                            // point.
                            ExcelWorkbook workbook = getLoadedWorkBook(getWorkBookKey(runEnv, name));
                            String filename = 
                                fileVal.getLocalFileName();
                            // A member without a local file name is skipped with a warning, and
                            // the remaining workbooks are still processed.
                            if (filename == null) {
                                IString str = new IString(CLASS,
                                        84109,
                                        "Cannot save modified workbook for {0} - file name is undefined",
                                        runEnv.getComponentPath());
                                SysLog.logWarn(str);
                                runEnv.getJobLog().logWarn(str);
                                continue;
                            }
                            try {
                              // Save failures are logged with the exception message and do not
                              // stop the remaining workbooks or fail the run.
                              workbook.saveCopyAs(filename);
                            } catch (Exception e) {
                                IString str = new IString(CLASS,
                                        71171,
                                        "Cannot save modified workbook for {0} - {1}",
                                        new Object[] { runEnv.getComponentPath(),
                                                e.getMessage() });
                                SysLog.logWarn(str);
                                runEnv.getJobLog().logWarn(str);                                        
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * @return RuntimeEnv - the runtime environment of the currently runninng
     *         job, if any.
     */
    public RuntimeEnv getRuntimeEnv() {
        // Returns null between runs, because execute clears runEnv in its finally block.
        return runEnv;
    }

    /**
     * restartExcel restarts Excel using the shared application.
     * 
     * @throws RtException
     */
    public synchronized void restartExcel() throws RtException {
        // Passing null makes restartExcel fetch the shared application.
        restartExcel(null);
    }

    /**
     * @param excel
     *            ExcelApplication to restart
     * @throws RtException
     */
    private synchronized void restartExcel(ExcelApplication excel)
            throws RtException {

        boolean useSharedApp = false;
        boolean dedicated = false;
        try {
            // Same negation as in execute: a true "dedicated process" value makes dedicated false;
            // with no run in progress or no such property, dedicated stays false.
            if (runEnv != null && runEnv.hasPropertyByTag("dedicated process")) {
                ScalarVariable sv = runEnv
                        .getScalarPropertyByTag("dedicated process");
                dedicated = !sv.getValueObj().getAsBoolean();
            }
        } catch (VariableException e2) {
            throw new RtException(e2);
        }

        // The shared application is chosen when no application is given or the property is false;
        // an application given with the property true or absent is replaced by a new
        // ExcelApplication(false).
        if (excel == null || dedicated) {
            useSharedApp = true;
        }

        SysLog.log(debugLogLevel, "Excel Component: restarting Excel");
        try {

            if (excel != null) {
                // Quit failures are logged at level 2 and the restart continues.
                excel.quit();
            }

        } catch (Exception e) {
            SysLog.log(2, e, new IString(CLASS, 70363,
                    "Error restarting Excel from component"));
        }

        try {
            if (currentExcel != null) {
                // The previous currentExcel is released even when it is a different object from
                // the application that was just quit.
                currentExcel.releaseExcel();
            }
            if (runEnv != null) {
                runEnv.getStationLog().logInfo(
                        new IString(CLASS, 71911,
                                "Excel application was closed.  " +
                        		"Re-starting Excel..."));
            }

            if (useSharedApp) {
                currentExcel = ExcelApplication.getSharedApplication();
            } else {
                currentExcel = new ExcelApplication(false);
            }

            // A replacement application that is not running fails the restart with RtException.
            if (!currentExcel.isRunning()) {
                throw new RtException(new IString(CLASS, 63885,
                        "Failed to re-initialize Excel ActiveX interface."));
            }

            String msg = currentExcel.getMessage();
            // A message reported by the application goes to the job log with its own type when a
            // run is in progress, and always to the system log at level 2.
            if (msg != null) {
                if (runEnv != null) {
                    runEnv.getJobLog().log(currentExcel.getMessageType(), msg);
                }
                SysLog.log(2, msg);
            }

            // Every tracked workbook, load-order key and per-job close queue is forgotten, across
            // all jobs and components, so later lookups miss and callers reopen workbooks.
            loadedWorkbooks.clear();
            loadedWorkbookList.clear();
            closeWkbksAfterJob.clear();
        } catch (RtException e) {
            throw e;
        } catch (Exception e) {
            // Unexpected failures are wrapped with the same message as a non-running application.
            throw new RtException(e, new IString(CLASS, 63885,
                    "Failed to re-initialize Excel ActiveX interface."));
        }
    }

    private synchronized void quitExcel(boolean logout) throws RtException {

        SysLog.log(debugLogLevel, "Excel Component: quitting Excel");
        try {
            /* close all open workbooks, if any */
            closeAllWorkbooks(logout);
        } catch (Throwable t) {
            throw new RtException(t);            
        } finally {
            // Runs in finally, so the quit step is reached even when closing workbooks failed.
            ArrayList list = new ArrayList(excelApps.values());
            list.add(ExcelApplication.getSharedApplication());
            for (Iterator iter = list.iterator(); iter.hasNext();) {
                ExcelApplication excel = (ExcelApplication) iter.next();

                // Each per-component application and the shared application is quit and released
                // when no workbooks remain tracked or logout is true; quit failures are logged and
                // the loop moves on.
                if ((excel != null)
                        && ((loadedWorkbooks.size() == 0) || logout)) {
                    try {
                        SysLog.log(debugLogLevel, "calling quit");
                        excel.quit();
                        SysLog.log(debugLogLevel, "done quitting");
                        excel.releaseExcel();
                    } catch (Throwable t) {
                        // ignore failures
                        SysLog.log(debugLogLevel, t, "Error quitting Excel");
                    }
                }
            }
           
        }
    }

    /**
     * Iterates a clone because closeWorkbook removes entries from loadedWorkbooks during the loop.
     */
    private void closeAllWorkbooks(boolean logout) throws Throwable {
        /* close all open workbooks, if any */
        for (Iterator iter = ((HashMap) loadedWorkbooks.clone()).values()
                .iterator(); iter.hasNext();) {
            ExcelWorkbook workbook = (ExcelWorkbook) iter.next();
            // Without logout, CLOSE_NEVER workbooks are left open in Excel but still dropped from
            // tracking by the clear below.
            if (!logout && (workbook.getCloseOption() == Workbook.CLOSE_NEVER)) {
                continue;
            }

            closeWorkbook(workbook);
        }
 
        // may not be empty if workbook was closed after being reloaded
        loadedWorkbooks.clear();
        loadedWorkbookList.clear();
        closeWkbksAfterJob.clear();
    }

    private void closeWorkbook(ExcelWorkbook workbook)
        throws RtException {
        // Not quiet, so close failures are logged.
        closeWorkbook(workbook, false);
    }

    private void closeWorkbook(ExcelWorkbook workbook, boolean quiet)
        throws RtException {
        String errorMessage = null;
        if (workbook != null) {
            String key = workbook.getKey();
            // Other keys that hold this same object, created by "reuse workbook", are removed
            // first, iterating a clone because the map changes inside the loop.
            for (Object obj : ((HashMap)loadedWorkbooks.clone()).keySet()) {
                String mapKey = (String)obj;
                if (!mapKey.equals(key) && 
                    (ExcelWorkbook)loadedWorkbooks.get(mapKey) == workbook) {
                    loadedWorkbooks.remove(mapKey);
                    loadedWorkbookList.remove(mapKey);
                }
            }
            // When this is the last tracked workbook and its application reports a single open
            // workbook, Excel is made invisible before that workbook closes.
            if (loadedWorkbooks.size() == 1) {
                // hide Excel before closing the last Workbook
                try {
                    ExcelApplication excelApp = 
                        workbook.getExcelApplication(); 
                    if (excelApp != null) {
                        int count = excelApp.getWorkbookCount();
                        if (count == 1) {
                            excelApp.setVisible(new Boolean(false)); 
                        }                          
                    }
                } catch (Exception e) {
                    IString msg = new IString(CLASS, 15596,
                            "Error attempting to set visibility - "
                                    + "proceeding with current visibility");
                    SysLog.logWarn(msg);
                    runEnv.getJobLog().logWarn(msg);
                }

            }
            // A non-null return is treated as the failure message.
            errorMessage = workbook.closeWorkbook(false);
        }

        // Failures are logged to the job log with the component path when a run is in progress and
        // always to the system log; quiet suppresses both.
        if ((workbook == null) || (errorMessage != null)) {
            if (!quiet) {
                IString msg = 
                    new IString(CLASS, 12668,
                            "Cannot close workbook " +
                        	"for Excel component - {0}", errorMessage);
                if (runEnv != null) {
                    msg = new IString(CLASS, 40263,
                            "Cannot close workbook for {0} - {1}",
                            new Object[] { runEnv.getComponentPath(),
                                    errorMessage });
                    runEnv.getJobLog().logWarn(msg);
                }
                SysLog.logWarn(msg);
            }
        }
        // Tracking entries are removed even when closing failed.
        loadedWorkbooks.remove(workbook.getKey());
        loadedWorkbookList.remove(workbook.getKey());
        if (loadedWorkbooks.size() == 0) {
            SysLog.logDebug("All Excel workbooks are now closed");
        }
    }
    
    /**
     * Called at the start of execute; workbooks that are no longer active are closed quietly and
     * dropped from tracking, so this run loads them again.
     */
    private void checkOpenWorkbooks() throws RtException {
        for (Iterator iter = ((HashMap)(loadedWorkbooks.clone())).
                 values().iterator(); iter.hasNext(); ) {
            ExcelWorkbook workbook = (ExcelWorkbook)iter.next();
            if (!workbook.isActive()) {
                closeWorkbook(workbook, true);
            }
        }
    }

    /**
     * Map actions using context or property variables and Excel cells by naming
     * references
     * 
     * @param mapping
     *            strings describing parameter, workbook, sheet, range,
     *            range name and header option
     * @param context
     *            context containing the mapped variables
     * @param actionMapping
     *            ActionMapping describing the mapping to be performed
     * @throws VariableException
     *             remote
     */
    private void mapFIPERExcel(String[] mapping, Context context,
            ActionMapping actionMapping) throws VariableException, RtException {
        
        // For file parameters, direction 1 copies the file into Excel and any other value exports
        // the range to the file.
        int direction = actionMapping.getAction();

        // contextKey may carry array indexes; VariableUtil separates the indexes from the bare
        // parameter name.
        String contextKey = mapping[0];
        String wrkbkName = mapping[2];
        String sheetName = mapping[3];

        // verify exists and is active
        ExcelWorkbook workbook = getLoadedWorkBook(
                getWorkBookKey(runEnv, wrkbkName));
        // The workbook has to be tracked already; executeActions reloads missing ones before
        // calling here, so a missing entry fails the run.
        if (workbook == null) {
            throw new RtException(
                                  new IString(
                                        CLASS,
                                        20359,
                                        "Error mapping to workbook {0} - workbook "
                                                + "could not be accessed", mapping[2])); 
        }
        
        // parse array indexes
        int[] arrayIndexes = VariableUtil.getArrayIndexesFromName(contextKey);
        
        // read the assigned context variable
        Variable sv = null;
        try {
            sv = VariableUtil.findVariable(
                    context, VariableUtil.trimArrayIndexesFromName(contextKey));
        } catch (VarElementNotFoundException e1) {
            // A missing parameter only logs a warning and skips this mapping instead of failing
            // the run.
            runEnv.getJobLog()
                    .logWarn(
                            new IString(
                                    CLASS,
                                    27181,
                                    "Parameter named '{0}' was not found - mapping will be ignored",
                                    contextKey));
            return;
        }
        
        String type = sv.getType();

        String range = mapping[4];
        String sheetToUse = sheetName;
        try {
            // A range name overrides the mapping's sheet and range; any failure, such as an
            // unknown name or text without "!", falls back to the sheet and range given in the
            // mapping.
            if (mapping[5] != null) {
                if (mapping[5].length() > 0) {
                    String rangeStr = workbook.getRangeValueFromRangeName(mapping[5]);
                    /* names are in format: =sheetname!$col$row or =sheetname!$col$row:$col$row                     */
                    StringTokenizer tok = new StringTokenizer(rangeStr, "!");
                    // Example: "='Sheet 1'!$A$1:$B$3" gives the first token "='Sheet 1'"; dropping
                    // "=" and the quotes leaves Sheet 1, and "$A$1:$B$3" goes to
                    // ComponentUtils.getRange.
                    sheetToUse = (tok.nextToken()).substring(1).trim();
                    if (sheetToUse.startsWith("'") && sheetToUse.endsWith("'")) {
                        sheetToUse = sheetToUse.substring(1, sheetToUse.length() - 1);
                    }
                    range = ComponentUtils.getRange(tok.nextToken());
                }
            }
        } catch (Exception e) {
            sheetToUse = sheetName;
            range = mapping[4];
        }
        /* Check if variable is proper type - if so handle as special case */
        if (type.equals("com.elranex.datatype.File")) {
            // For file parameters, slot 6 says whether the file's first line and the range's first
            // row hold column names.
            boolean hasHeader = new Boolean(mapping[6]).booleanValue();
            // get file containing data to be imported
            if (direction == 1) {
                try {
                    mapFileToExcel((ScalarVariable) sv, workbook, sheetToUse, range, hasHeader);
                } catch (MSOfficeException e) {    // fail immediately
                    // MSOffice failures while importing fail the run at once.
                    throw new RtException(e);
                }
            } else {
                mapExcelToFile((ScalarVariable) sv, workbook, sheetToUse, range, hasHeader, actionMapping);
            }
        } else { // handle other types
            // map a single cell/variable.
            
            if (sv.getStructure() == 1
                || (sv.getStructure() == 2 
                    && arrayIndexes != null)) {               
               ActionMapping.mapScalar(sv, arrayIndexes, workbook, sheetToUse, range, direction, this);
            } else {              
               // variable must be either 2-d or 1-d array
               ArrayVariable av = (ArrayVariable)sv;
               ActionMapping.mapArray(av, arrayIndexes, workbook, sheetToUse, range,
                          direction, actionMapping.getRangeDimensionOrder(), this);
            }            
        }        
    }
    
  
    private void mapFileToExcel(ScalarVariable sv, ExcelWorkbook workbook, 
            String sheetName, String range, boolean hasHeader)
        throws VariableException, RtException, MSOfficeException {
        
        // get file containing data to be imported
        FileValueType fileVal = (FileValueType) sv.getValueObj();
        File theFile = fileVal.getLocalFile();
        // read the data file, with or without a header row
        int headerRow = -1;
        if (hasHeader) {
            // Header row 1 tells ParametersDataFile that the first line holds column names; -1
            // means the file has none.
            headerRow = 1;
        }
        ParametersDataFile mappingFile = new ParametersDataFile(theFile);
        mappingFile.setHeaderRow(headerRow);
        try {
            // Read failures fail the run with the file's absolute path in the message.
            mappingFile.read();
        } catch (SDKException e) {
          throw new RtException(e, new IString(CLASS, 91164, "Error reading file {0} to map into "
              + "Excel", theFile.getAbsolutePath()));
        }
        String[][] data = mappingFile.getDataAsString();
        
        // determine source row to start with and number of
        // rows to extract
        int sep = range.indexOf(":");
        String firstCell = range;
        String lastCell = range;
        if (sep != -1) {
            firstCell = range.substring(0, sep);
            lastCell = range.substring(sep + 1, range.length());
        }
        int colStart = ExcelWorkbook.getExcelColumn(firstCell);
        
        int rowStart = ExcelWorkbook.getExcelRow(firstCell);
        if (!hasHeader) {
            for (int rowOffset = 0; rowOffset < data.length; rowOffset++) {
                // The column count comes from the first data row and is used for every row.
                for (int colOffset = 0; 
                     colOffset < data[0].length; colOffset++) {                   
                    workbook.setCellValue(sheetName, 
                        data[rowOffset][colOffset],
                        colStart + colOffset, rowStart + rowOffset);     
                }
            }
        } else {
            // With a header, each cell in the range's first row from colStart to colEnd is matched
            // to a file column name and that column is written below it; e.g. B1="y", C1="x" and
            // file columns [x, y] put column 1 under B and column 0 under C, starting at row 2.
            ArrayList theHeaders = new ArrayList(mappingFile.getParameterNames());
            int colEnd = ExcelWorkbook.getExcelColumn(lastCell);
            ExcelWorkbook.getExcelRow(lastCell);
            // search in range for column headings
            int colOffset = colStart;
            while (colOffset <= colEnd) {                
                int idx = theHeaders.indexOf(workbook.
                           getCellValue(sheetName,  colOffset, rowStart));
                if (idx >= 0) {
                  for (int row = 0; row < data.length; row++) {
                    workbook.setCellValue(sheetName, data[row][idx], colOffset, 
                                          rowStart + 1 + row);     
                  }
                }                                          
                colOffset++;
            }            
        }
        
    }
    
    
    private void mapExcelToFile(ScalarVariable sv, ExcelWorkbook workbook, 
                                 String sheetName, String range, 
                                 boolean hasHeader, ActionMapping actionMapping)
       throws VariableException, RtException {
        
      // file to receive the exported data
      FileValueType fileVal = (FileValueType) sv.getValueObj();
      File theFile = fileVal.getLocalFile();       
      
      String firstCell = range;
      String lastCell = range;
      int colStart = 0;
      int colEnd = 0;
      int rowStart = 0;
      int rowStop = 0;
      int iRows = 0;
      int iCols = 0;
      boolean entireWorksheet = false;
          
      // The range text "worksheet" exports every cell of the sheet and turns header handling off.
      if (range.equals("worksheet")) {
          entireWorksheet = true;
          hasHeader = false;
      } else {
         // determine source row to start with and number of
         // rows to extract
          int sep = range.indexOf(":");
          if (sep != -1) {
              firstCell = range.substring(0, sep);
              lastCell = range.substring(sep + 1, range.length());
          }
          colStart = ExcelWorkbook.getExcelColumn(firstCell);
          colEnd = ExcelWorkbook.getExcelColumn(lastCell);
          rowStart = ExcelWorkbook.getExcelRow(firstCell);
          rowStop = ExcelWorkbook.getExcelRow(lastCell);
          // Example: "B2:D5" gives iCols 3 and iRows 4; a single cell "B2" gives 1 and 1.
          iCols = 1 + colEnd - colStart;
          iRows = 1 + rowStop - rowStart;
      }
      String[][] data = null;
      
      if (hasHeader) {         
          
           if (hasHeader) {
              
               int row = rowStart;
               String content = "xxx";
               ArrayList theHeaders = new ArrayList();
               // assume continuous header names downwards until a blank is 
               // returned
               while (content.length() > 0) {                   
                   try {
                    content = workbook.getCellValue(sheetName, colStart, row);       
                   } catch (MSOfficeException e) {
                       throw new RtException(e);
                   }
                   if (content.length() > 0) {
                      theHeaders.add(content);                  
                   }
                   row++;
               }
               for (int col = colStart+1; col <= colEnd; col++) {
                   
               }
           }
          
      } else if (entireWorksheet) {
          data = workbook.getCellsSnapshot(sheetName);
      } else {
       
          // Reads the rectangle between the first and last cell as strings, sized by the counts
          // computed above.
          data = workbook.getCellsSnapshot(sheetName, firstCell, lastCell, 
                                           iRows, iCols);
      }
      // Without data nothing is written and the file is left as it was.
      if (data != null && data.length > 0) {
          String separator = ",";
          // Separator 1 selects tab; any other value, including an unset one, keeps comma.
          if (actionMapping.getSeparator() == 1) {
              separator = "\t";
          }
          BufferedWriter out = null;
          try {
              out = new BufferedWriter(new FileWriter(theFile));
              for (int i = 0; i < data.length; i++) {
                  // Row width comes from the first row, and values are written as they are,
                  // without quoting.
                  for (int j = 0; j < data[0].length; j++) {
                      out.write(data[i][j]);
                      if (j != data[0].length - 1) {
                          out.write(separator);
                      }  
                  }  
                  out.newLine();
              }
              out.close();
          } catch (Exception e) {
              // Write failures fail the run with the target file's absolute path.
              throw new RtException(e,
                new IString(CLASS, 46408,
                    "Error writing file {0} mapped from Excel", theFile.getAbsolutePath())
              );
          } finally {
              // Closes again when writing failed before the close above; errors from this second
              // close are ignored.
              if (out != null) {
                  try {
                      out.close();
                  } catch (Exception e) {
                      // no action needed
                  }
              }
          }
          
      }
      
      
  }
    

    /**
     * Releases some workbooks if the number of loaded workbooks exceed the
     * number of maximum allowed workbooks at any time.
     */
    private void cleanup() {
        // Example: 32 tracked keys give exceeds 2, and the inclusive loop removes the 3 oldest,
        // leaving 29; with 29 or fewer keys exceeds is negative and nothing is removed.
        int exceeds = loadedWorkbookList.size() - MAX_LOADED_WORKBOOKS;

        for (int i = 0; i <= exceeds; i++) {
            // A listed key whose workbook is no longer tracked makes the close throw inside the
            // try; the failure is ignored and the key is still dropped.
            String key = (String) loadedWorkbookList.get(0);
            loadedWorkbookList.remove(0);
            ExcelWorkbook workbook = getLoadedWorkBook(key);
            try {
                workbook.closeWorkbook(true);
            } catch (Exception e) {
                // ignore any failures
            }
            loadedWorkbooks.remove(key);
        }
    }

    /**
     * get the loadedWorkbook with the given key.
     * 
     * @param key
     * @return ExcelWorkbook
     */
    private ExcelWorkbook getLoadedWorkBook(String key) {
        // Returns null for a key that is not loaded, which callers treat as "needs loading" or
        // skip.
        return (ExcelWorkbook) loadedWorkbooks.get(key);
    }

    /**
     * Only "close option" is applied, as an int compared with the Workbook.CLOSE_ constants;
     * without it the workbook keeps its current close option.
     */
    private void getOptions(RuntimeEnv env, ExcelWorkbook workbook, 
                            String workBookParamName) 
    throws VariableException, RtException {
        AggregateVariable options = null;
        if (env.hasPropertyByTag("workbook options")) {
            options = env.getAggregatePropertyByTag("workbook options");
        }
        if (options != null) {
            AggregateVariable valAgg = null;
            if (options.hasMember(workBookParamName)) {
                valAgg = options
                        .getAggregateMember(workBookParamName);
                ScalarVariable option = null;
                if (valAgg.hasMember("close option")) {
                    option = valAgg
                            .getScalarMember("close option");
                    workbook.setCloseOption((int) option.getValueObj()
                            .getAsInt());
                }
            }
        }
    }

    /**
     * create a workbook key using the jobID, modelID, componentID and
     * workbook Parameter Name
     * 
     * @param env
     * @param workBookParmName
     * @return key
     */    
    private String getWorkBookKey(RuntimeEnv env, String workBookParmName) 
        throws RtException {
        // Plain concatenation with no separator, e.g. job "J1", model "M1", component "C7" and
        // parameter "input" give "J1M1C7input"; loadWorkbook's reuse search relies on the model id
        // appearing inside the key.
        String str = env.getJobId() + env.getModelId() +
                     env.getComponentId() + workBookParmName;  
        return str;
    }

}
