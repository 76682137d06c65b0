// Stand-in for the host's sub-flow executor: runs a component's children in order, data flowing by parameter name.
package com.elranex.sdk.runtime;

import com.elranex.sdk.model.DtComponent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Executor {
    private static final AtomicInteger IDS = new AtomicInteger();

    private final Job job;
    private final DtComponent owner;
    private final Map<String, SubflowResults> results = new ConcurrentHashMap<>();

    public Executor(Job job, DtComponent owner) {
        this.job = job;
        this.owner = owner;
    }

    /** Runs the sub-flow on the context (which receives its outputs) and returns the sub-flow's id. */
    public String runSubflow(Context context) {
        String id = owner.getName() + "-" + IDS.incrementAndGet();
        results.put(id, job.runSubflow(owner, id, context));
        return id;
    }

    public SubflowResults waitForSubflow(String id) throws RtException {
        SubflowResults r = results.get(id);
        if (r == null) {
            throw new RtException("No sub-flow " + id);
        }
        return r;
    }

    public void discardSubflowResults(String id) {
        results.remove(id);
    }
}
