// Stand-in for the host's job engine: runs a component and its sub-flows in run directories, as a station would.
package com.elranex.sdk.runtime;

import com.elranex.sdk.log.Log;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.vars.DataHandler;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Job {
    private final Log log = new Log(null);
    private final StationEnv station = new StationEnv();
    private final File runDir;
    private final Map<DtComponent, Component> runtimes = new LinkedHashMap<>();
    private final Map<DtComponent, List<Context>> contexts = new LinkedHashMap<>();

    public Job(File runDir) {
        this.runDir = runDir;
    }

    public Log getLog() {
        return log;
    }

    public StationEnv getStation() {
        return station;
    }

    /** The dotted path of a component below the model's root (Task1.Calc1). */
    public static String pathOf(DtComponent c) {
        return c.getParentComponent() == null ? c.getName() : pathOf(c.getParentComponent()) + "." + c.getName();
    }

    /** A run context holding copies of the component's parameters. */
    public static Context contextOf(DtComponent c) {
        return new Context(c.getParameterList());
    }

    /** The context of the component's latest run in this job, or null. */
    public Context getLastContext(DtComponent c) {
        List<Context> runs = getContexts(c);
        return runs.isEmpty() ? null : runs.get(runs.size() - 1);
    }

    /** The contexts of the component's runs in this job, in run order (the rows of its run results). */
    public List<Context> getContexts(DtComponent c) {
        return contexts.getOrDefault(c, new ArrayList<>());
    }

    private File dirOf(DtComponent c) {
        return new File(runDir, pathOf(c).replace('.', File.separatorChar));
    }

    /** Runs one component on the context: inputs staged, runtime executed, output files collected. */
    public void execute(DtComponent c, Context ctx) throws RtException {
        File dir = dirOf(c);
        dir.mkdirs();
        contexts.computeIfAbsent(c, k -> new ArrayList<>()).add(ctx);
        try {
            if (!started) {
                started = true;
                preload(c);
            }
            stageFiles(ctx.getList(), dir, true);
            DtComponent model = referencedModel(c);
            if (model != null) {
                // The host runs a reference's model, or a B2B component's partner model, in its place.
                runReferenced(c, model, ctx);
                stageFiles(ctx.getList(), dir, false);
                return;
            }
            if (c.getActiveApproximation() != null) {
                // The host evaluates an approximation component itself, in place of its runtime.
                c.getActiveApproximation().execute(ctx, log);
                stageFiles(ctx.getList(), dir, false);
                return;
            }
            Component rt = runtimes.get(c);
            if (rt == null) {
                rt = (Component) c.getMetaModel().newRoleInstance(MetaModel.RUNTIME);
                rt.initialize(station);
                runtimes.put(c, rt);
            }
            if (rt instanceof AbstractComponent) {
                ((AbstractComponent) rt).executionThread = Thread.currentThread();
                ((AbstractComponent) rt).metaModel = c.getMetaModel();
            }
            executeTimed(rt, new RuntimeEnv(this, c, ctx, dir));
            stageFiles(ctx.getList(), dir, false);
        } catch (RtException e) {
            throw e;
        } catch (Exception e) {
            throw new RtException(e, c.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Executes the run as the run of this thread (SysRuntime.getRuntimeEnv); where its "timeout" property
     * is above 0 ms, listeners hear a RuntimeMessageTimeout when that time is up, and the run then fails.
     */
    private void executeTimed(Component rt, RuntimeEnv env) throws Exception {
        long timeout = env.hasPropertyByTag("timeout") ? env.getScalarPropertyByTag("timeout").getValueObj().getAsLong() : 0;
        java.util.concurrent.atomic.AtomicBoolean timedOut = new java.util.concurrent.atomic.AtomicBoolean();
        java.util.Timer timer = null;
        if (timeout > 0) {
            timer = new java.util.Timer("timeout", true);
            timer.schedule(new java.util.TimerTask() {
                public void run() {
                    timedOut.set(true);
                    station.post(new RuntimeMessageTimeout(env));
                }
            }, timeout);
        }
        RuntimeEnv outer = SysRuntime.CURRENT.get();
        SysRuntime.CURRENT.set(env);
        try {
            rt.configEnvironment(env);
            rt.preExecute(env);
            rt.execute(env);
            rt.postExecute(env);
        } finally {
            SysRuntime.CURRENT.set(outer);
            if (timer != null) {
                timer.cancel();
            }
        }
        if (timedOut.get()) {
            throw new RtException(env.getComponentPath() + " timed out after " + timeout + " ms");
        }
    }

    /** Stages input files into the run directory, or collects output files from it. */
    private static void stageFiles(List<Variable> vars, File dir, boolean inputs) throws IOException, VariableException {
        for (Variable v : vars) {
            if (v instanceof com.elranex.sdk.vars.AggregateVariable) {
                // the File members of an aggregate parameter are staged as File parameters are
                stageFiles(((com.elranex.sdk.vars.AggregateVariable) v).getMemberList(), dir, inputs);
                continue;
            }
            if (!(v instanceof ScalarVariable) || !(((ScalarVariable) v).getValueObj() instanceof FileValueType)) {
                continue;
            }
            FileValueType f = (FileValueType) ((ScalarVariable) v).getValueObj();
            f.setLocalDir(dir);
            boolean isInput = v.getMode() == Variable.MODE_INPUT || v.getMode() == Variable.MODE_INOUT;
            boolean isOutput = v.getMode() == Variable.MODE_OUTPUT || v.getMode() == Variable.MODE_INOUT;
            if (f.getLocalFileName() == null) {
                f.setLocalFileName(v.getName());
            }
            File local = f.getLocalFile();
            DataHandler h = f.getHandler();
            if (inputs && isInput && (h.isInline() || new File(h.getResource()).isFile())) {
                try (InputStream in = h.getInputStream()) {
                    Files.copy(in, local.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } else if (!inputs && isOutput && local.isFile() && !h.isInline()) {
                h.setResource(local.getPath());
            } else if (!inputs && isOutput && local.isFile()) {
                h.setContent(Files.readAllBytes(local.toPath()));
            }
        }
    }

    /** The models this job runs for references (a library one fetched per its fetch mode). */
    private final Map<DtComponent, DtComponent> referenced = new LinkedHashMap<>();
    private final java.util.Deque<String> libraryChain = new java.util.ArrayDeque<>();
    private boolean started;

    /** Fetches, as the job starts, the library models of the references that load theirs then (fetch mode 0). */
    private void preload(DtComponent c) throws Exception {
        com.elranex.sdk.model.ReferenceLocation loc = c.getReferenceLocation();
        if (loc != null && loc.getType() == 1 && loc.getLibraryFetchMode() == 0) {
            referenced.put(c, c.getReferenceRoot());
        }
        for (DtComponent child : c.getComponentList()) {
            preload(child);
        }
    }

    /** The model the host runs for the component: a reference's, a B2B component's partner model; else null. */
    private DtComponent referencedModel(DtComponent c) throws Exception {
        if ("com.elranex.component.B2B".equals(c.getType())) {
            String partner = property(c, "partnerId");
            if (partner.isEmpty()) {
                throw new RtException(c.getName() + ": no partner model is chosen");
            }
            log.logInfo(pathOf(c) + ": runs model " + property(c, "modelname") + " " + property(c, "modelverstr")
                    + " of partner " + partner);
            return com.elranex.sdk.pse.SysPSE.getPSE().getPartnerModel(partner, property(c, "modelname"),
                    com.elranex.sdk.version.Version.create(property(c, "modelverstr")));
        }
        com.elranex.sdk.model.ReferenceLocation loc = c.getReferenceLocation();
        if (loc == null) {
            return null;
        }
        if (loc.getType() != 1 || loc.getLibraryFetchMode() == 2 || !referenced.containsKey(c)) {
            referenced.put(c, c.getReferenceRoot());
        }
        return referenced.get(c);
    }

    private static String property(DtComponent c, String tag) throws Exception {
        return ((ScalarVariable) c.getPropertyByTag(tag)).getValueObj().getAsString();
    }

    /**
     * Runs the model's root for the component: inputs in and outputs back by name; a library model met
     * again on its own chain of references fails.
     */
    private void runReferenced(DtComponent c, DtComponent model, Context ctx) throws Exception {
        com.elranex.sdk.model.ReferenceLocation loc = c.getReferenceLocation();
        String path = loc != null && loc.getType() == 1 ? loc.getModelDetails().getFolderPathAndObjectName() : null;
        if (path != null && libraryChain.contains(path)) {
            throw new RtException(c.getName() + ": published-model reference cycle through " + path);
        }
        if (path != null) {
            libraryChain.push(path);
        }
        try {
            Context sub = contextOf(model);
            for (Variable v : sub.getList()) {
                if ((v.getMode() == Variable.MODE_INPUT || v.getMode() == Variable.MODE_INOUT) && ctx.has(v.getName())) {
                    v.assignFrom(ctx.get(v.getName()));
                }
            }
            execute(model, sub);
            for (Variable v : sub.getList()) {
                if ((v.getMode() == Variable.MODE_OUTPUT || v.getMode() == Variable.MODE_INOUT) && ctx.has(v.getName())) {
                    ctx.get(v.getName()).assignFrom(v);
                }
            }
        } finally {
            if (path != null) {
                libraryChain.pop();
            }
        }
    }

    /** Runs the owner's children in order on the context; see stubs/README.md for the data flow. */
    SubflowResults runSubflow(DtComponent owner, String id, Context ctx) {
        for (DtComponent child : owner.getComponentList()) {
            Context cctx = contextOf(child);
            try {
                for (Variable v : cctx.getList()) {
                    if ((v.getMode() == Variable.MODE_INPUT || v.getMode() == Variable.MODE_INOUT) && ctx.has(v.getName())) {
                        v.assignFrom(ctx.get(v.getName()));
                    }
                }
                execute(child, cctx);
                for (Variable v : cctx.getList()) {
                    if ((v.getMode() == Variable.MODE_OUTPUT || v.getMode() == Variable.MODE_INOUT) && ctx.has(v.getName())) {
                        ctx.get(v.getName()).assignFrom(v);
                    }
                }
            } catch (Exception e) {
                log.logError(pathOf(child) + ": " + e.getMessage());
                int cc = e instanceof RtCancelledException ? SubflowResults.CANCELLED : SubflowResults.FAILED;
                return new SubflowResults(id, cc, ctx, e);
            }
        }
        return new SubflowResults(id, SubflowResults.SUCCESS, ctx, null);
    }

    /** Ends the job: listeners hear that it ended, then every runtime is destroyed. */
    public void end() {
        station.post(new RuntimeMessageJobEnded(id));
        for (Component rt : new ArrayList<>(runtimes.values())) {
            try {
                rt.destroy(station);
            } catch (RtException e) {
                log.logError(e.getMessage());
            }
        }
        runtimes.clear();
    }

    private static final java.util.concurrent.atomic.AtomicInteger JOBS = new java.util.concurrent.atomic.AtomicInteger();
    private final String id = "job" + JOBS.incrementAndGet();

    /** The job's id, unique in this process. */
    public String getId() {
        return id;
    }
}
