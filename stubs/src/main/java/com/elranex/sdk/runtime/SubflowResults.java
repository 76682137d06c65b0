// Stand-in for the host's results of one sub-flow run: completion code (10 success, 20 cancelled, else failed) and output context.
package com.elranex.sdk.runtime;

public class SubflowResults {
    public static final int SUCCESS = 10;
    public static final int CANCELLED = 20;
    public static final int FAILED = 30;

    private final String subflowId;
    private final int cc;
    private Context outputContext;
    private final Throwable error;
    private final long runNumber;

    public SubflowResults(String subflowId, int cc, Context outputContext, Throwable error) {
        this.subflowId = subflowId;
        this.cc = cc;
        this.outputContext = outputContext;
        this.error = error;
        this.runNumber = outputContext == null ? 0 : outputContext.getRunNumber();
    }

    public String getSubflowId() {
        return subflowId;
    }

    public int getCc() {
        return cc;
    }

    public Context getOutputContext() {
        return outputContext;
    }

    /** Why the sub-flow failed, or null. */
    public Throwable getError() {
        return error;
    }

    /** The run number that the executor gave the run's context (0 for none). */
    public long getRunNumber() {
        return runNumber;
    }

    public void discardResultContexts() {
        outputContext = null;
    }
}
