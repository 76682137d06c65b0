// Stand-in for the host's calculation scan listener: hears of names that no variable holds, and of syntax errors.
package com.elranex.sdk.calc;

import com.elranex.sdk.vars.Variable;

/**
 * Receives the events of {@link Calculation#scan(boolean, CalcListener)}.
 */
public interface CalcListener {
    /**
     * A name that the text uses and that no bound variable has (or, for a scan of all names, any
     * name used). The arguments are those that {@link Calculation#createVar} takes.
     *
     * @param name the name as the text uses it (unquoted, full path for agg.member)
     * @param varType the mode the new variable gets: 2 (output) when the text assigns to it,
     *        1 (input) otherwise
     * @param valueType the structure: 2 (array) when the text uses it with an index, 1 (scalar)
     *        otherwise
     * @param units units text, or null (the language carries none, so always null)
     * @param dims for an array, the size of each dimension (the largest literal index used plus
     *        one, at least 1); null for a scalar
     * @param primitiveValue null, or a variable whose datatype the new variable takes (Real when
     *        null)
     * @return true to go on with the scan, false to stop it
     */
    boolean createVarEvent(String name, int varType, int valueType, String units, int[] dims,
            Variable primitiveValue);

    /**
     * A syntax error in the text.
     *
     * @param e the error, with its start offset
     * @return true to go on with the next statement, false to stop the scan
     */
    default boolean errorEvent(CalcException e) {
        return false;
    }
}
