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
    private final Map<DtComponent, Context> lastContexts = new LinkedHashMap<>();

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
        return lastContexts.get(c);
    }

    private File dirOf(DtComponent c) {
        return new File(runDir, pathOf(c).replace('.', File.separatorChar));
    }

    /** Runs one component on the context: inputs staged, runtime executed, output files collected. */
    public void execute(DtComponent c, Context ctx) throws RtException {
        File dir = dirOf(c);
        dir.mkdirs();
        lastContexts.put(c, ctx);
        try {
            stageFiles(ctx.getList(), dir, true);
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
            rt.execute(new RuntimeEnv(this, c, ctx, dir));
            stageFiles(ctx.getList(), dir, false);
        } catch (RtException e) {
            throw e;
        } catch (Exception e) {
            throw new RtException(e, c.getName() + ": " + e.getMessage());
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
            boolean isInput = v.getMode() == 1 || v.getMode() == 3;
            boolean isOutput = v.getMode() == 2 || v.getMode() == 3;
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

    /** Runs the owner's children in order on the context; see HOST.md for the data flow. */
    SubflowResults runSubflow(DtComponent owner, String id, Context ctx) {
        for (DtComponent child : owner.getComponentList()) {
            Context cctx = contextOf(child);
            try {
                for (Variable v : cctx.getList()) {
                    if ((v.getMode() == 1 || v.getMode() == 3) && ctx.has(v.getName())) {
                        v.assignFrom(ctx.get(v.getName()));
                    }
                }
                execute(child, cctx);
                for (Variable v : cctx.getList()) {
                    if ((v.getMode() == 2 || v.getMode() == 3) && ctx.has(v.getName())) {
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
