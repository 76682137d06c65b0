// Stand-in for the host's run environment of one component run: its context, properties, job log, run directory and sub-flow executor.
package com.elranex.sdk.runtime;

import com.elranex.sdk.log.Log;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.vars.Variable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RuntimeEnv {
    private final Job job;
    private final DtComponent component;
    private final Context context;
    private final List<DtVariable> properties = new ArrayList<>();
    private File localDir;
    private final Executor executor;

    public RuntimeEnv(Job job, DtComponent component, Context context, File localDir) {
        this.job = job;
        this.component = component;
        this.context = context;
        this.localDir = localDir;
        for (DtVariable p : component.getPropertyList()) {
            properties.add(p.copy());
        }
        this.executor = new Executor(job, component, context);
    }

    private final BlackBoard blackBoard = new BlackBoard();

    /** The run's blackboard. */
    public BlackBoard getBlackBoard() {
        return blackBoard;
    }

    public Context getContext() {
        return context;
    }

    /** A new context for a sub-flow run, holding copies of this context's variables. */
    public Context getSubflowContext() {
        return context.copy();
    }

    public Executor getExecutor() {
        return executor;
    }

    public Log getJobLog() {
        return job.getLog();
    }

    /** The run's number: its context's (1, 2, ... for the runs of a sub-flow; 0 for a top-level run). */
    public long getRunNumber() {
        return context.getRunNumber();
    }

    /** The run directory; throws, as the host's does, when it cannot be had. */
    public File getLocalDir() throws RtException {
        return localDir;
    }

    public void setLocalDir(File dir) {
        localDir = dir;
    }

    private int localDirCleanupOption = 1;

    /** What becomes of the run directory after the run: 0 delete, 1 or 2 keep (the stand-in keeps every one). */
    public void setLocalDirCleanupOption(int option) {
        localDirCleanupOption = option;
    }

    public int getLocalDirCleanupOption() {
        return localDirCleanupOption;
    }

    public StationEnv getStationEnv() {
        return job.getStation();
    }

    public void addRuntimeMessageListener(RuntimeMessageListener l) {
        job.getStation().addRuntimeMessageListener(l);
    }

    public void removeRuntimeMessageListener(RuntimeMessageListener l) {
        job.getStation().removeRuntimeMessageListener(l);
    }

    public String getComponentPath() {
        return Job.pathOf(component);
    }

    public Variable getProperty(String name) throws RtException {
        return find(name, false);
    }

    public Variable getPropertyByTag(String tag) throws RtException {
        return find(tag, true);
    }

    public boolean hasProperty(String name) {
        return lookup(name, false) != null;
    }

    public boolean hasPropertyByTag(String tag) {
        return lookup(tag, true) != null;
    }

    private Variable lookup(String key, boolean byTag) {
        for (DtVariable p : properties) {
            if (key.equals(byTag ? p.getTag() : p.getName())) {
                return p;
            }
        }
        return null;
    }

    private Variable find(String key, boolean byTag) throws RtException {
        Variable v = lookup(key, byTag);
        if (v == null) {
            throw new RtException("Component " + component.getName() + " has no property " + key);
        }
        return v;
    }

    public com.elranex.sdk.vars.ScalarVariable getScalarProperty(String name) throws RtException {
        return (com.elranex.sdk.vars.ScalarVariable) getProperty(name);
    }

    public com.elranex.sdk.vars.ScalarVariable getScalarPropertyByTag(String tag)
            throws com.elranex.sdk.vars.VariableException {
        return (com.elranex.sdk.vars.ScalarVariable) propertyByTag(tag);
    }

    public com.elranex.sdk.vars.AggregateVariable getAggregatePropertyByTag(String tag)
            throws com.elranex.sdk.vars.VariableException {
        return (com.elranex.sdk.vars.AggregateVariable) propertyByTag(tag);
    }

    public com.elranex.sdk.vars.ArrayVariable getArrayPropertyByTag(String tag)
            throws com.elranex.sdk.vars.VariableException {
        return (com.elranex.sdk.vars.ArrayVariable) propertyByTag(tag);
    }

    private Variable propertyByTag(String tag) throws com.elranex.sdk.vars.VariableException {
        Variable v = lookup(tag, true);
        if (v == null) {
            throw new com.elranex.sdk.vars.VarElementNotFoundException(
                    "Component " + component.getName() + " has no property tagged " + tag);
        }
        return v;
    }

    public com.elranex.sdk.vars.AggregateVariable getAggregateProperty(String name) throws RtException {
        return (com.elranex.sdk.vars.AggregateVariable) getProperty(name);
    }

    public com.elranex.sdk.metamodel.MetaModel getMetaModel() {
        return component.getMetaModel();
    }

    private static final java.util.concurrent.atomic.AtomicLong WORKITEMS = new java.util.concurrent.atomic.AtomicLong();
    /** Each run of a component is one work item. */
    private final String workitemId = "workitem" + WORKITEMS.incrementAndGet();

    public String getJobId() {
        return job.getId();
    }

    /** The id of the model: that of its root component. */
    public String getModelId() {
        DtComponent root = component;
        while (root.getParentComponent() != null) {
            root = root.getParentComponent();
        }
        return root.getID();
    }

    public int getStationType() {
        return getStationEnv().getStationType();
    }

    public String getComponentId() {
        return component.getID();
    }

    public String getWorkitemId() {
        return workitemId;
    }

    public com.elranex.sdk.log.Log getStationLog() {
        return job.getStation().getStationLog();
    }

    /** The component's plug-in of that kind (e.g. "Grid") as a run-time instance, or null when it has none. */
    public Plugin getPlugin(String kind) throws RtException {
        com.elranex.sdk.model.DtPlugin p = component.getPlugin(kind);
        try {
            Plugin rt = p == null ? null : (Plugin) p.getMetaModel().newRoleInstance(com.elranex.sdk.metamodel.MetaModel.RUNTIME);
            if (rt instanceof com.elranex.sdk.component.PluginRuntime) {
                ((com.elranex.sdk.component.PluginRuntime) rt).initialize(this, p);
            }
            return rt;
        } catch (com.elranex.sdk.model.exceptions.DtModelException e) {
            throw new RtException(e, e.getMessage());
        }
    }

    /** The job's bulletin boards: notes by job and topic. */
    private static final java.util.Map<String, List<BulletinBoardNote>> BOARD = new java.util.HashMap<>();

    /** Posts a note that every component of the job can read under the topic. */
    public void postBulletinBoardNote(BulletinBoardType type, String topic, String body) {
        synchronized (BOARD) {
            BOARD.computeIfAbsent(getJobId() + "\u0000" + topic, k -> new ArrayList<>()).add(new BulletinBoardNote(topic, body));
        }
    }

    /** The notes posted in the job under the topic, oldest first. */
    public List<BulletinBoardNote> getBulletinBoardNoteList(BulletinBoardType type, String topic) {
        synchronized (BOARD) {
            return new ArrayList<>(BOARD.getOrDefault(getJobId() + "\u0000" + topic, new ArrayList<>()));
        }
    }
}
