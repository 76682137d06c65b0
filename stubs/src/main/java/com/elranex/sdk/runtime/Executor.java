// Stand-in for the host's sub-flow executor: runs a component's children in order, data flowing by parameter name.
package com.elranex.sdk.runtime;

import com.elranex.sdk.model.DtComponent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Executor {
    private static final AtomicInteger IDS = new AtomicInteger();

    private final Job job;
    private final DtComponent owner;
    /** The runs not yet discarded, in the order they were started. */
    private final Map<String, Future<SubflowResults>> results = new LinkedHashMap<>();
    /** The context of the owner's run, copied for each sub-flow run; null for none. */
    private final Context context;
    /** Runs the sub-flows one after another, apart from the thread that starts them. */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), r -> {
                Thread t = new Thread(r, "subflow");
                t.setDaemon(true);
                return t;
            });
    private int runs;

    public Executor(Job job, DtComponent owner) {
        this(job, owner, null);
    }

    public Executor(Job job, DtComponent owner, Context context) {
        this.job = job;
        this.owner = owner;
        this.context = context;
        worker.allowCoreThreadTimeOut(true);
    }

    /** A new context for a sub-flow run: a copy of the owner's run context as it is now. */
    public Context createSubflowContext() {
        return context != null ? context.copy() : Job.contextOf(owner);
    }

    /**
     * Starts the sub-flow on the context (which receives its outputs) and returns the sub-flow's id
     * at once; the context gets the next run number (1, 2, ... per run of the owner).
     */
    public synchronized String runSubflow(Context context) {
        String id = owner.getName() + "-" + IDS.incrementAndGet();
        context.setRunNumber(++runs);
        results.put(id, worker.submit(() -> job.runSubflow(owner, id, context)));
        return id;
    }

    /** Waits for the sub-flow to end; its results. */
    public SubflowResults waitForSubflow(String id) throws RtException {
        Future<SubflowResults> f;
        synchronized (this) {
            f = results.get(id);
        }
        if (f == null) {
            throw new RtException("No sub-flow " + id);
        }
        try {
            return f.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RtInterruptedException(e, "Interrupted while waiting for sub-flow " + id);
        } catch (ExecutionException e) {
            throw new RtException(e.getCause(), "Sub-flow " + id + " failed: " + e.getCause());
        }
    }

    /** Waits for every sub-flow not yet discarded to end. */
    public void waitForSubflow() throws RtException {
        List<String> ids;
        synchronized (this) {
            ids = new ArrayList<>(results.keySet());
        }
        for (String id : ids) {
            waitForSubflow(id);
        }
    }

    /** The results of the sub-flows that have ended and are not discarded, in the order they were started. */
    public synchronized List<SubflowResults> getSubflowResultsList() throws RtException {
        List<SubflowResults> done = new ArrayList<>();
        for (Map.Entry<String, Future<SubflowResults>> e : results.entrySet()) {
            if (e.getValue().isDone()) {
                done.add(waitForSubflow(e.getKey()));
            }
        }
        return done;
    }

    public synchronized void discardSubflowResults(String id) {
        results.remove(id);
    }

    /** The component waits on something outside (a queued job); the stand-in's job engine has nothing to hand on meanwhile. */
    public void suspendingExecution() {
    }

    /** The component goes on after suspendingExecution. */
    public void resumingExecution() {
    }
}
