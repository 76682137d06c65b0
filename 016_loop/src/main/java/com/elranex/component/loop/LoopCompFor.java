/*
 * Runs a counted numeric loop. initialize reads the "from", "to" and "incr" properties, passes
 * each through getValue against the runtime context, parses them as doubles, and sets the start
 * value one increment below "from". hasNext reports whether one more increment stays within "to",
 * widened by a small rounding tolerance. applyNext makes that increment and writes the new value
 * into the iteration parameter of the given context. initialize must run first, and each applyNext
 * is expected after a true hasNext, because curr carries the position between calls.
 */
package com.elranex.component.loop;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.VariableException;

/**
 * Loops checking on the number of iterations
 * 
 */
public class LoopCompFor extends AbstractLoopType {

    /** i18n */
    private static final transient Class CLASS = LoopCompFor.class;

    /** from */
    private double  from;
    /** to */
    private double  to;
    /** incr */
    private double  incr;
    /** curr */
    private double  curr;
    /** delta */
    private double  delta;

    /* (non-Javadoc)
     * @see AbstractLoopType#initialize()
     */
    @Override
	public void initialize(RuntimeEnv runtime) throws RtException, VariableException {
        super.initialize(runtime);

        Context ctxt = runtime.getContext();

        // Without an iteration parameter, every bound is zeroed and initialize returns early;
        // hasNext then refuses through its own null check.
        if (this.iterParameter == null) {
            runtime.getJobLog().logWarn(
                    new IString(CLASS, 80023,
                            "Loop component is not configured. The loop will not execute.")); //$NON-NLS-1$          
            from = 0;
            to = 0;
            incr = 0;
            delta = 0;
            return;
        }

        String val = runtime.getScalarPropertyByTag(PROPERTY_FROM).getValueObj().getAsString();
        // An empty "from", "to" or "incr" leaves incr at 0, which matches neither branch of
        // hasNext, so the loop does not run.
        if (val.length() == 0) {
            runtime.getJobLog().logWarn(
                    new IString(CLASS, 80023,
                            "Loop component is not configured. The loop will not execute.")); //$NON-NLS-1$          
            from = 0;
            to = 0;
            incr = 0;
            delta = 0;
            return;
        }
        // The text returned by getValue must parse as a double; otherwise NumberFormatException
        // propagates, since it is not caught here.
        from = Double.parseDouble(getValue(ctxt, val));

        val = runtime.getScalarPropertyByTag(PROPERTY_TO).getValueObj().getAsString();
        if (val.length() == 0) {
            runtime.getJobLog().logWarn(
                    new IString(CLASS, 80023,
                            "Loop component is not configured. The loop will not execute.")); //$NON-NLS-1$          
            from = 0;
            to = 0;
            incr = 0;
            delta = 0;
            return;
        }
        to = Double.parseDouble(getValue(ctxt, val));

        val = runtime.getScalarPropertyByTag(PROPERTY_INCR).getValueObj().getAsString();
        if (val.length() == 0) {
            runtime.getJobLog().logWarn(
                    new IString(CLASS, 80023,
                            "Loop component is not configured. The loop will not execute.")); //$NON-NLS-1$          
            from = 0;
            to = 0;
            incr = 0;
            delta = 0;
            return;
        }
        incr = Double.parseDouble(getValue(ctxt, val));

        // Store initial pre-increment value into this.curr. (Increment occurs at
        // the beginning of applyNext, such that checks to see if iteration should
        // occur can be performed.)
        curr = from - incr;

        // These checks only log; hasNext still decides. For example, with from 10, to 5 and incr
        // 1, curr starts at 9, and 9 + 1 <= 5 fails on the first call.
        if (incr > 0 && from > to) {
            runtime.getJobLog().logWarn(
                    new IString(CLASS, 75575,
                                    "Termination condition initially satisfied.  The loop will not execute."));
        } else if (incr < 0 && from < to) {
            runtime.getJobLog().logWarn(
                    new IString(CLASS, 75575,
                                    "Termination condition initially satisfied.  The loop will not execute."));            
        }

        // Tolerance for rounding errors when comparing against the end value
        delta = Math.abs(to * Math.pow(10,-13));
    }

    /* 
     * (non-Javadoc)
     * @see AbstractLoopType#hasNext(com.elranex.sdk.runtime.Context)
     */
    @Override
	public boolean hasNext(Context ctx) throws VariableException, RtException {

        // Returns false for an unconfigured component, so the executor's while loop ends after one
        // warning.
        if (this.iterParameter == null) {
            this.runtime.getJobLog().logWarn(
                    new IString(CLASS, 62715, "Aborting Loop execution - component is not configured")); //$NON-NLS-1$
            return false;
        }
        // Tests the value applyNext would produce, not the current one. For example, with from 1,
        // to 3 and incr 1, curr starts at 0 and delta is 3e-13. Values 1, 2 and 3 pass, and 3 + 1
        // > 3 + 3e-13 stops the loop, giving three iterations. The tolerance lets a sum that has
        // drifted just past "to" still count.
        if ((incr > 0) && (curr + incr <= to + delta)) {
            return true;
        } else if ((incr < 0) && (curr + incr >= to - delta)) {
            // Descending loops mirror the test, with the tolerance subtracted from "to".
            return true;
        } else
            return false;

    }

    /*
     * (non-Javadoc)
     * @see AbstractLoopType#applyNext(com.elranex.sdk.runtime.Context)
     */
    @Override
	public void applyNext(Context ctx) throws VariableException, RtException {

        // Increment current iteration's pre-increment value.  Convert
        // current iteration's pre-increment value into a string, then set into Context.      
        curr += incr;
        // Double.toString always renders a decimal form, so whole steps arrive as text such as
        // "3.0".
        String val = Double.toString(curr);
        setVariableValue(ctx, iterParameter, val);
    }

}
