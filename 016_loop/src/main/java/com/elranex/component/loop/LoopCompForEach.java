/*
 * Iterates once per member of the "items" aggregate property. initialize records the member count
 * and resets a counter, and hasNext compares the counter against that count. applyNext copies the
 * member tagged "scalar" plus the counter into the iteration parameter, then advances. File-typed
 * parameters are assigned from another variable named by the member text; any other type receives
 * the member text after getValue has resolved it.
 */
package com.elranex.component.loop;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableUtil;

/**
 * Loop the number of times a aggregate has.
 * 
 */
public class LoopCompForEach extends AbstractLoopType {

    /** Loop type */
    private static final transient Class CLASS = LoopType.class;

    /** number of iterations */
    private int numIter;

    /** items */
    private AggregateVariable itemsAggregate;

    /** counter */
    private int counter;

    /* (non-Javadoc)
     * @see AbstractLoopType#initialize()
     */
    @Override
	public void initialize(RuntimeEnv runtime) throws VariableException, RtException {
        super.initialize(runtime); 
        
        if (this.iterParameter == null) {
            runtime.getJobLog().logWarn(
                    new IString(CLASS, 80023,
                            "Loop component is not configured. The loop will not execute.")); //$NON-NLS-1$          
            // With numIter at 0, hasNext is false at once; itemsAggregate stays null, so applyNext
            // must not be reached.
            numIter = 0;
            return;
        }

        itemsAggregate = runtime.getAggregatePropertyByTag(PROPERTY_ITEMS);
        // The count comes from the member list, but applyNext looks members up by tag, so three
        // members require tags "scalar0" through "scalar2".
        numIter = itemsAggregate.getMemberList().size();
        counter = 0;

        // This only warns; hasNext already returns false on its first call.
        if (numIter <= 0) {
            runtime.getJobLog().logWarn(
                    new IString(CLASS, 31320,
                                    "Number of iterations is zero.  The loop will not execute.")); //$NON-NLS-1$
        }
    }

    /* 
     * (non-Javadoc)
     * @see AbstractLoopType#hasNext(com.elranex.sdk.runtime.Context)
     */
    @Override
	public boolean hasNext(Context ctxt) {
        return (counter < numIter) ? true : false;
    }

    /* (non-Javadoc)
     * @see AbstractLoopType#applyNext(com.elranex.sdk.runtime.Context)
     */
    @Override
	public void applyNext(Context ctxt) throws VariableException, RtException {
        ScalarVariable sv = itemsAggregate.getScalarMemberByTag("scalar" + counter); //$NON-NLS-1$
        Variable var = VariableUtil.findVariable(ctxt,iterParameter);
        if (var.getType().equals("com.elranex.datatype.File")) { //$NON-NLS-1$
            // 1 = scalar structure
            if (var.getStructure() == 1) {
                try {
                    // substring(1) drops the first character of the member text before looking up
                    // the variable. Any failure, including a lookup error, is wrapped in an
                    // RtException that names both variables.
                    var.assignFrom(VariableUtil.findVariable(ctxt, sv.getValueObj().getAsString().substring(1)));
                } catch (Exception e) {
                    throw new RtException(
                        e,
                        new IString(CLASS, 83228, "Cannot set file \"{0}\" from file \"{1}\"", new Object[] { var.getName(), sv.getName()}));
                }
            } else {
                // Only scalar File parameters can be assigned; other structures abort the
                // iteration without advancing the counter.
                throw new RtException(
                    new IString(CLASS, 56980, "Cannot set value for file {0} - parameter must be a scalar",
                            new Object[] { var.getName()}));
            }
        } else {
            String val = sv.getValueObj().getAsString();
            val = getValue(ctxt, val);
            setVariableValue(ctxt, iterParameter, val);
        }
        // The counter advances only after the assignment succeeds, so an exception leaves the same
        // member as the next one offered.
        counter++;      
    }

}
