package com.elranex.component.loop;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.runtime.AbstractComponent;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.RtCancelledException;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RtInterruptedException;
import com.elranex.sdk.runtime.RtSubflowFailedException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.runtime.SubflowResults;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.VariableException;

import java.util.Collection;

/**
 * Loop executor class.
 * 
 */
public class LoopExecutor extends AbstractComponent {
    /** internal i18n. */
    private static final transient Class CLASS = LoopExecutor.class;

    /** Loop Type. */
    private LoopType loopType = null;

    /** Context from the last successfully completed run with the maximum run number. */
    private Context lastGoodRunContext = null;

    /** Run number of the last successful run with the maximum run number. */
    private long lastGoodRunNumber = -1;

    // Work variables set at the start of execute and cleared at the end.
    /** Runtime env. */
    private RuntimeEnv runtime;
    /** Failed runs policy. */
    private String failedRunsPolicy;
    /** Set true if iterations should be run sequentially. */
    private boolean isSequential;
    /** Input context */
    private Context inCtxt;

    /*
     * (non-Javadoc)
     *
     * @see com.elranex.sdk.runtime.AbstractComponent#execute(com.elranex.sdk.runtime.RuntimeEnv)
     */
    public void execute(RuntimeEnv runtime) throws RtException {
        try {
            // State from an earlier execute call is reset before use. The finally block clears it
            // again.
            lastGoodRunNumber = -1;
            lastGoodRunContext = null;
            failedRunsPolicy = LoopConstants.FAILED_RUNS_FAIL;
            this.runtime = runtime;
            loopType = null;
            inCtxt = null;

            // Read the failed runs policy.
            if (this.runtime.hasPropertyByTag(LoopConstants.PROPERTY_FAILED_RUNS_POLICY)) {
                String policy = this.runtime.getScalarPropertyByTag(LoopConstants.PROPERTY_FAILED_RUNS_POLICY).getValueObj()
                        .getAsString();
                // Only "fail" or "ignore" is accepted. Any other value, including an empty one,
                // logs a warning and keeps "fail". A missing property also means "fail".
                if (LoopConstants.FAILED_RUNS_FAIL.equals(policy) || LoopConstants.FAILED_RUNS_IGNORE.equals(policy)) {
                    failedRunsPolicy = policy;
                } else {
                    this.runtime.getJobLog().logWarn(new IString(CLASS, 76992,
                            "Invalid failed runs policy \"{0}\".  Using default of \"{1}\"",
                            new Object[] { policy, failedRunsPolicy }));
                }
            }

            // Find type of Loop.
            String lpType = this.runtime.getScalarPropertyByTag(LoopConstants.PROPERTY_TYPE).getValueObj().getAsString();

            // TYPES and TYPES_CLASS_COMP are parallel arrays: the name at index i selects the
            // class at index i. Matching is exact and case-sensitive.
            for (int i = 0; i < LoopConstants.TYPES.length; i++) {
                if (lpType.equals(LoopConstants.TYPES[i])) {
                    try {
                        // The loop class needs a public no-argument constructor. Any creation
                        // failure is wrapped.
                        loopType = (LoopType) LoopConstants.TYPES_CLASS_COMP[i].newInstance();
                    } catch (Exception e) {
                        throw new RtException(e, new IString(CLASS, 55274, "Failed to create a LoopType instance"));
                    }
                    break;
                }
            }

            if (loopType == null) {
                // Loop not found.
                throw new RtException(new IString(CLASS, 27775, "Unrecognized loop type: {0}", lpType));
            }

            // Call initialize method.
            loopType.initialize(this.runtime);

            // The mode is read once after initialize and holds for the whole loop.
            isSequential = loopType.isRunSequential();

            // Record current input context and iteration index.
            int runIndex = 1;

            inCtxt = this.runtime.getContext();
            
            Value runNumVal = null;
            // "Run #" is optional. When present, it is set to 1 before the first hasNext and then
            // updated in place on the input context.
            if (inCtxt.hasParameterByTag(LoopConstants.PARAM_RUN_NUM))
            {
            	runNumVal= inCtxt.getScalarParameterByTag(LoopConstants.PARAM_RUN_NUM).getValueObj();
            	runNumVal.setValue(runIndex);
            }

            // Run iterations.
            while (loopType.hasNext(inCtxt)) {
                // Interruption is checked only between iterations. A run already started is not
                // stopped here.
                if (executionThread.isInterrupted())
                    throw new RtInterruptedException(new IString(CLASS, 84193, "Loop interrupted."));

                // Generate a new context for the subflow.
                Context iterationCtxt = runtime.getExecutor().createSubflowContext();

                // Fill in changes to parameter(s).
                loopType.applyNext(iterationCtxt);

                // Run subflow.
                String runId = this.runtime.getExecutor().runSubflow(iterationCtxt);

                // If run policy is sequential, then wait for and process the run results now.
                // Otherwise periodically check for runs already completed so the results contexts can be discarded.
                if (isSequential) {
                    // In sequential mode each run is waited for and processed before hasNext is
                    // called again.
                    SubflowResults results = this.runtime.getExecutor().waitForSubflow(runId);
                    processRun(results);
                } else {
                    // In parallel mode only runs that have already finished are processed here.
                    // Others may still be running.
                    processFinishedRuns();
                }
                runIndex++;
                
                // Update the "Run #" parameter of the input context
                if (runNumVal!=null)
                {
                	// After each iteration runIndex already names the next run.
                	runNumVal.setValue(runIndex);
                }
            }
            
            // reduce on par with iteration index after loop ends
            if (runNumVal!=null)
            {
            	// The counter ends one past the last run, so it is stepped back. With 3 iterations
            	// it reaches 4 and "Run #" is left at 3. With no iterations "Run #" is left at 0.
            	runIndex--;
            	runNumVal.setValue(runIndex);
            }
            
            if (!isSequential) {
                // Then wait for all outstanding runs and process results.
                this.runtime.getExecutor().waitForSubflow();
                processFinishedRuns();

                // Runs can finish out of order. Only the output of the highest-numbered successful
                // run is handed over here.
                if (lastGoodRunContext != null) { // null if no run succeeded
                    loopType.handleLastParallelRun(lastGoodRunContext);
                }
            }
        } catch (RtException rte) {
            // Just rethrow.
            throw rte;
        } catch (Throwable t) {
            // RtException subclasses, such as cancelled, interrupted and subflow-failed, pass
            // through unchanged. Any other Throwable, including Errors, is wrapped.
            throw new RtException(t, new IString(CLASS, 83329, "Loop failed."));
        } finally {
            lastGoodRunContext = null;
            inCtxt = null;
            if (loopType != null) {
                // disposeNow always runs, whether the loop succeeded or failed.
                loopType.disposeNow();
                loopType = null;
            }
            this.runtime = null; 
        }
    }

    /**
     * This is called to handle any completed Runs (as opposed to Subflows in
     * the general case) since a parallel loop by definition is not waiting on
     * Runs.
     *
     * @throws RtException
     *             the rt exception
     * @throws VariableException
     *             the variable exception
     */
    private void processFinishedRuns() throws RtException, VariableException {
        // Every result currently listed is processed.
        for (SubflowResults results : (Collection<SubflowResults>) runtime.getExecutor().getSubflowResultsList()) {
            processRun(results);
        }
    }

    /**
     * Process the results from a Run (as opposed to a Subflow in general).
     *
     * @param results
     *            the results
     *
     * @throws RtException
     *             the rt exception
     * @throws VariableException
     *             the variable exception
     */
    private void processRun(SubflowResults results) throws RtException, VariableException {
        long runNumber = results.getRunNumber();
        try {
            switch (results.getCc()) {
            case 10: // run completed successfully
                // Only a higher run number replaces the saved context, so a run that finishes late but
                // has a lower number does not overwrite it.
                if (runNumber > lastGoodRunNumber) {
                    lastGoodRunNumber = runNumber;
                    lastGoodRunContext = results.getOutputContext();
                }
                // In sequential mode every successful output is handed over, so the final call sees
                // the last run.
                if (isSequential) {
                    // Sequential runs hand each output context over right away.
                    loopType.handleLastParallelRun(results.getOutputContext());
                }
                // postProcess is called for both sequential and parallel runs.
                loopType.postProcess(results.getOutputContext(), isSequential);
                break;
            case 20: // run cancelled
                // Cancel the rest of the loop.
                throw new RtCancelledException(new IString(CLASS, 58433,
                        "Loop run {0,number} was cancelled.  Cancelling Loop execution.", new Long(runNumber)));
            default:
                // Under "fail", the first failed run aborts the loop. Under "ignore", it is logged and
                // the loop continues. A failed run never becomes lastGoodRunContext.
                if (LoopConstants.FAILED_RUNS_FAIL.equals(failedRunsPolicy)) {
                    throw new RtSubflowFailedException(new IString(CLASS, 93073, "Loop run {0,number} failed.", new Long(
                            runNumber)));
                } else { // LoopConstants.FAILED_RUNS_IGNORE.equals(failedRunsPolicy)
                    runtime.getJobLog().logInfo(
                            new IString(CLASS, 96692, "Loop run {0,number} failed and was ignored.", new Long(runNumber)));
                }
                break;
            }
        } finally {
            // Can discard the contexts, since we know we're done with them.
            results.discardResultContexts();
            runtime.getExecutor().discardSubflowResults(results.getSubflowId());
        }
    }

}
