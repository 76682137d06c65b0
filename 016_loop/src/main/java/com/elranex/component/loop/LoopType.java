package com.elranex.component.loop;

import com.elranex.common.Disposable;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.VariableException;

/**
 * This class defines an interface used to implement the loop types
 *
 */
public interface LoopType extends Disposable, LoopConstants
{
    /**
     * Method to determine if there are more records next step
     *
     * @param ctx Context to execute loop
     * @return true if loop has next step, otherwise return false
     * @throws VariableException forwarded from VariableException
     */
    public boolean hasNext(Context ctx)
            throws VariableException, RtException;

    /**
     * Method to perform the next steps 
     * @param ctx Context to execute loop
     * @throws VariableException forwarded from VariableException
     */
    public void applyNext(Context ctx)
            throws VariableException, RtException;

    /**
     * Method to initialize variable
     * @param rtEnv the runtime environment
     * @throws RtException forwarded from RtException
     */
    public void initialize(RuntimeEnv rtEnv)
            throws RtException, VariableException;

    /**
     * Method to determine if current run sequential
     */
    public boolean isRunSequential()
            throws RtException;

    /**
     * Method to post process
     * @param ctx Context to execute loop
     * @throws RtException forwarded from RtException
     */
    public void postProcess(Context ctx, boolean anyChanges)
            throws VariableException, RtException;

    /**
     * Method to handle last parallel run
     *
     * @param copiedCtx the copied context of the run
     * @throws RtException forwarded from RtException
     */
    public void handleLastParallelRun(Context copiedCtx)
            throws RtException, VariableException;
}
