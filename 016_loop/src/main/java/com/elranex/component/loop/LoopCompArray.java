package com.elranex.component.loop;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RtUtils;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableFilter;
import com.elranex.sdk.vars.VariableReference;

/**
 * Defines a "for each element" loop over mapped arrays.  On each
 * iteration, one element of every mapped array is mapped to or from
 * its scalar parameter.
 */
public class LoopCompArray implements LoopType {

    // ---------------------------------------------------------------
    //                             Data Members
    // ---------------------------------------------------------------

    private static final transient Class CLASS = LoopCompArray.class;

    /** Iteration number about to take place.
        This variable starts with value of zero. */
    private int iteration;

    /** Number of looping iterations. */
    private int numIterations;

    private RuntimeEnv runtime;

    private LoopArrayMapping [] mappings;

    // ---------------------------------------------------------------
    //                         Public Methods
    // ---------------------------------------------------------------

    // ----- implementation of LoopType ----

    /**
     * Returns true while iterations remain.
     *
     *  @return   boolean   TRUE if the iteration count has not been reached.
     */
    @Override
    public boolean hasNext(Context runCon) throws VariableException, RtException   {
        // iteration counts elements already mapped in, so with numIterations 3 this is true for
        // iterations 0, 1 and 2.
        return (iteration < numIterations);
    } // hasNext

    /**
     * Maps the current array elements to their scalars and advances the iteration.
     *
     * @param runCon  the run Context.
     */
    @Override
    public void applyNext(Context runCon) throws VariableException {

        // Send information to subflow
        for (int i=0; i<mappings.length; i++) {
            // The element index is the iteration number, starting at 0.
            mappings[i].doInMapping(runCon, iteration);
        }

        // Advances after mapping so the next call sends the next element.
        iteration++;
    } // applyNext

    /**
     * Initialization of loop internal data.
     */
    @Override
    public void initialize(RuntimeEnv runtime) throws RtException {

        this.runtime = runtime;
        iteration    = 0;

        try
        {
            // An empty property gives -1, meaning the count is derived from the array sizes below.
            numIterations = getConstIntOrVarValue("array count");
            ArrayVariable mappingInfo = runtime.getArrayPropertyByTag("array mappings");
            // Rows of the table give the mapping count; fewer than 3 columns means rows cannot
            // hold array path, scalar path and direction.
            mappings = new LoopArrayMapping[mappingInfo.getDimSize1(1)];

            // Return if there are no array mappings defined
            if (mappings.length < 1 ||
                mappingInfo.getNumDims() < 2 ||
                mappingInfo.getDimSize1(2) < 3)
            {
                // No rows or too few columns: the count is forced to 0 so hasNext is false at
                // once.
                runtime.getJobLog().logWarn(
                        new IString(CLASS, 51012, "No arrays defined, the loop will not execute."));
                numIterations = 0;
                return;
            }

            for (int i=0; i<mappings.length; i++)
            {
                // Each row is parsed and resolved now; one bad row aborts initialization through
                // the catch below.
                mappings[i] = new LoopArrayMapping(runtime.getContext(), mappingInfo, i);
            }

            // A negative numIterations means the count is taken from the array sizes.
            // Sizeable output arrays are resized below to match numIterations.
            if (numIterations < 0)
            {
                // Check the size of the input arrays.
               for (int i=0; i<mappings.length; i++)
               {
                  // Look for an input or in-out array
                  int mapDir = mappings[i].getMappingDir();
                  // Derived count priority: first input or in-out array, else first non-sizeable
                  // output array, else the first mapping's array.
                  if (mapDir == LoopArrayMapping.MAP_IN || mapDir == LoopArrayMapping.MAP_INOUT)
                  {
                     numIterations = mappings[i].getArraySize();
                     break;
                  }
               }
               // If not set yet try set to a non sizeable output array dim.
               for (int i=0; i<mappings.length && numIterations<0; i++)
               {
                  if (mappings[i].getMappingDir() == LoopArrayMapping.MAP_OUT &&
                      !mappings[i].getArray().isSizeable())
                  {
                     numIterations = mappings[i].getArraySize();
                     break;
                  }
               }

               if (numIterations < 0)
                  numIterations = mappings[0].getArraySize();
            }

            // Check if the mapped arrays are large enough.
            for (int i=0; i<mappings.length; i++)
            {
               // The count is cut to the shortest array that cannot grow. E.g. count 5 with a
               // 3-element input array loops 3 times; a warning is logged at each cut.
               int xtent = mappings[i].getArraySize();
               // If this array has less items than the number of loop iterations, log a warning and
               // modify the iteration count.
               if (xtent < numIterations)
               {
                  // If output array and it is sizeable this is not an issue
                  if (!(mappings[i].getMappingDir() == LoopArrayMapping.MAP_OUT &&
                        mappings[i].getArray().isSizeable()))
                  {
                     numIterations = xtent;
                     runtime.getJobLog().logWarn(new IString(CLASS, 69733, "Not all mapped arrays are large enough.  Looping only {0} times", new Integer(numIterations)));
                  }
               }
            }

            // Warn if there are no iterations
            if (numIterations == 0)
            {
                runtime.getJobLog().logWarn(
                        new IString(CLASS, 31320, "Number of iterations is zero.  The loop will not execute."));
            }
            else
            {
               // Fit the size of the sizeable output arrays to the number of iterations
               for (int i=0; i<mappings.length; i++)
               {
                  if (mappings[i].getArraySize() != numIterations &&
                      mappings[i].getMappingDir() == LoopArrayMapping.MAP_OUT &&
                      mappings[i].getArray().isSizeable())
                  {
                     // Sizeable output arrays are resized to exactly the count, growing or
                     // shrinking; with zero iterations they are left as they are.
                     mappings[i].getArray().setDimSize(numIterations);
                  }
               }
            }
        } catch (Exception e) {
          // Any failure, including one invalid row, is reported as a single RtException.
          throw new RtException(e, new IString(CLASS, 79779, "Failed to initialize For Array loop."));
        }
    }

    /*
     * Returns the value of the input component property with the specified tag.
     * If the tag value starts with 'C' it is assumed to be a constant and
     * will be parsed.  If it starts with 'V' it is assumed to be a variable;
     * a VariableReference will be used to find the corresponding value.
     * Note that null values (empty strings) are returned as -1.
     */
    private int getConstIntOrVarValue(String tag) throws VariableException
    {
        String stringVal = runtime.getScalarPropertyByTag(tag).getValueObj().getAsString();
        // Encoding: "" gives -1, "C12" gives 12, anything else is read as a variable path after
        // dropping its first character.
        if (stringVal.length() == 0)
            return -1;
        else if (stringVal.startsWith("C"))
        {
            try {
                // A non-number after "C" becomes a VariableException naming the tag.
                return Integer.parseInt(stringVal.substring(1));
            } catch (NumberFormatException e) {
                throw new VariableException(e, new IString(CLASS, 41856, "Cannot get value for property {0}", tag));
            }
        }
        else
        {
            // Assume that the tag starts with 'V';
            VariableReference ref = new VariableReference(runtime.getContext(), stringVal.substring(1));
            return (int) ref.getValueObj().getAsInt();
        }
    }

    /**
     * Boolean indicating if loop should be performed sequentially.
     */
    @Override
    public boolean isRunSequential() throws RtException {

        try {
            return runtime.getScalarPropertyByTag("sequential").getValueObj().getAsBoolean();
        } catch (VariableException e) {
            throw new RtException(e, e.getMessage());
        }
    } // isRunSequential

    /**
     * Performs processing of the result at the end of each run: maps the
     * scalars back into the output arrays at the run's element.
     *
     * @param cont    the runtime variables containing output
     *                variables of this loop after the run.
     *
     * @param applyResults  not used by this loop type.
     *
     */
    @Override
    public void postProcess(Context cont, boolean applyResults) throws VariableException, RtException {

        for (int i=0; i<mappings.length; i++)
        {
           // Run numbers are taken as counting from 1, so run N writes element N-1.
           mappings[i].doOutMapping(cont, ((int) cont.getRunNumber()) - 1 );
        }
    }

    /**
     * Called on the last parallel run of the loop.  Copies all component
     * variables except the mapped arrays from the subflow context to
     * the outer context.
     *
     */
    @Override
    public void handleLastParallelRun(Context subflowContext) throws RtException, VariableException
    {
        // Mapped arrays are filled per run by postProcess, so they are left out of this copy.
        RtUtils.mapContext(runtime.getContext(), subflowContext, new VariableFilter()
        {
            @Override
            public boolean accept(Variable var) throws VariableException {
                boolean accept = true;
                for (LoopArrayMapping map : mappings) {
                    // Matching is by name only, so any variable sharing a mapped array's name is
                    // skipped too.
                    if (map.getArray().getName().equals(var.getName())) {
                        accept = false;
                        break;
                    }
                }
                return accept;
            }
        });
    }

    /**
     * Should release any resources held by this object.
     */
    @Override
    public void disposeNow() {
        mappings   = null;
        runtime    = null;
    }
}
