package com.elranex.component.loop;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.calc.CalcException;
import com.elranex.sdk.calc.Calculation;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.VarElementNotFoundException;
import com.elranex.sdk.vars.VariableException;

/**
 * Class Loop comp while do.
 * 
 */
public class LoopCompWhileDo extends AbstractLoopType {

    /** i18n */
    private static final transient Class CLASS = LoopCompWhileDo.class;

    /** Calculation expr. */
    protected String  expr;

    /** check for max iterations */
    protected boolean chkmaxIters;

    /** Max. number of iterations. */
    protected int     maxIters;

    /** curr iteration. */
    protected int     currIteration              = 0;

    /** Conditions aggregate */
    private AggregateVariable conditions;

    /* (non-Javadoc)
     * @see AbstractLoopType#initialize()
     */
    @Override
    public void initialize(RuntimeEnv env) throws RtException, VariableException {
        super.initialize(env);
        try {
            conditions = runtime.getAggregatePropertyByTag(PROPERTY_CONDITIONS);

            // Property "conditions" is being set by UI upon loading the
            // component and upon saving it for apply. This very first check 
            // is needed in case the model has not been updated by UI yet
            // (i.e. before calling apply).
            if (!conditions.hasMemberByTag("calculation")) {
                // With expr null, hasNext returns false on its first call without evaluating
                // anything, so the loop runs zero times.
                this.expr = null;

                runtime.getJobLog().logWarn(                    
                        new IString(CLASS, 80023,
                                "Loop component is not configured. The loop will not execute.")); //$NON-NLS-1$
                
                return;
            }

            try {
                expr = conditions.getScalarMemberByTag("calculation").getValueObj().getAsString();
            } catch (VarElementNotFoundException vexc) {
                // A calculation member that exists but cannot be read as a scalar is a hard
                // failure, unlike a missing member, which only warns.
                throw new RtException(new IString(CLASS, 43257, "No expression specified in While/DoUntil loop")); //$NON-NLS-1$
            }
            chkmaxIters = runtime.getScalarPropertyByTag(PROPERTY_CHKMAXITER).getValueObj().getAsBoolean();
            // maxIters is read even when chkmaxIters is false, but hasNext only uses it when
            // chkmaxIters is true.
            maxIters = (int) runtime.getScalarPropertyByTag(PROPERTY_MAXITER).getValueObj().getAsInt();

        } catch (VariableException vexc) {
            throw new RtException(vexc, new IString(CLASS, 46011, "Failed to initialize While/DoUntil loop")); //$NON-NLS-1$
        }
     }

    /*
     * (non-Javadoc)
     * @see AbstractLoopType#hasNext(com.elranex.sdk.runtime.Context)
     */
    @Override
    public boolean hasNext(Context ctxt) throws VariableException, RtException {
        synchronized (this) {
            // This counts calls to hasNext, not finished runs. It is raised before every other
            // check. With maxIters 3, calls 1 to 3 may return true and call 4 returns false, so at
            // most 3 iterations run.
            currIteration++;
        }

        if (expr == null)
            return false;

        if (chkmaxIters == true) {
            // The limit is tested before the expression, so the condition is not evaluated once
            // the limit is hit.
            if (currIteration > maxIters) {
                runtime.getJobLog().logWarn(new IString(CLASS, 11394, "Loop reached maximum number of iterations.")); //$NON-NLS-1$
                return false;
            }
        }

        boolean evalResult = evaluateExpression(ctxt);

        // Finished loop based on eval result expression.
        if (evalResult == false && currIteration == 1) { 
            runtime.getJobLog().logWarn(new IString(CLASS, 67298, "Loop termination condition initially satisfied. Loop will not execute.")); //$NON-NLS-1$
        } else if (evalResult == false) {
            runtime.getJobLog().logInfo(new IString(CLASS, 54976, "Loop termination condition satisfied.")); //$NON-NLS-1$
        }
        return evalResult;
    }

    /* (non-Javadoc)
     * @see AbstractLoopType#isRunSequential()
     */
    @Override
	public boolean isRunSequential() throws RtException {
        // Always sequential. LoopExecutor then waits for each run and processes its output before
        // calling hasNext again.
        return true;
    }

    /**
     * Evaluate Expression.
     * 
     * @param ctxt
     *            the ctxt
     * 
     * @return true, if successful
     * 
     * @throws VariableException
     *             the variable exception
     * @throws RtException
     *             the rt exception
     */
    protected boolean evaluateExpression(Context ctxt) throws VariableException, RtException {
        try {
            // The expression is evaluated against ctxt's parameter list, and its result must
            // convert to a boolean. A CalcException is wrapped with its message.
            return (Calculation.evalScalar(expr, ctxt.getList())).getAsBoolean();
        } catch (CalcException cexc) {
            throw new RtException(cexc, new IString(CLASS, 84182, "Unable to evaluate condition expression: {0}", cexc.getMessage())); //$NON-NLS-1$
        }
    }

}
