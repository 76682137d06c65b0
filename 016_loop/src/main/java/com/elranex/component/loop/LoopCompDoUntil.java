package com.elranex.component.loop;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.vars.VariableException;

/**
 * Version of the LoopCompWhileDo class, overriding the hasNext to implement "do..until" loop.
 * As opposed to the usual "while" expression which is evaluated in the
 * LoopCompWhileDo.hasNext(), this class stops when the termination expression is satisfied.
 *
 */
public class LoopCompDoUntil  extends LoopCompWhileDo {

    // ---------------------------------------------------------------
    //                         Class Variables
    // ---------------------------------------------------------------

    private static final transient Class CLASS = LoopCompDoUntil.class;


    // ---------------------------------------------------------------
    //                     Public Instance Methods
    // ---------------------------------------------------------------

    public boolean hasNext(Context runCon) throws VariableException, RtException
    {
      // check for a null expression object, since no termination
      // condition evaluation can be performed
      if (expr == null)
            return false;

      // if we've never run before, bypass the while expression and do it once
      synchronized (this)
      {
            // The counter is read and advanced under the lock. The first call returns true without
            // evaluating, so the body runs at least once whenever an expression exists.
            if (currIteration == 0)
            {
                currIteration++;
                return true;
            }
            else
                currIteration++;
      }

      // check for the maximum number of iterations condition, if applicable
      if (chkmaxIters && currIteration > maxIters)
      {
            // The counter is already advanced, so with maxIters 3 the first call returns true, the
            // second and third evaluate, and the fourth stops: at most 3 runs.
            runtime.getJobLog().logWarn(new IString(CLASS, 11394, "Loop reached maximum number of iterations."));
            return false;
      }

      // evaluate the loop termination expression; exit if condition truth is true
      boolean evalResult = evaluateExpression(runCon);
      if (evalResult)
            runtime.getJobLog().logInfo(new IString(CLASS, 54976, "Loop termination condition satisfied."));
      // The loop continues while the expression is false and stops on its first true result.
      return !evalResult;

    } // hasNext

    /**
     * Boolean indicating if loop with this implementation should be
     * performed sequentially only.  For Do-Until loops, only a sequential
     * implementation is currently supported.
     *
     *  @return   boolean   Always TRUE for this technology
     *
     *  @exception RtException  Thrown by method invocations internal to this function
     */
    @Override
    public boolean isRunSequential() throws RtException
    {
        // Each pass needs the previous pass's result to evaluate the condition, so runs cannot
        // overlap.
        return true;
    }
}
