// Stand-in for the host's run-time utilities.
package com.elranex.sdk.runtime;

import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;

public class RtUtils {
    /** Each variable of the target takes the value of the source's variable of the same name. */
    public static void mapContext(Context target, Context source) throws VariableException {
        for (Variable v : target.getList()) {
            Variable from = source.get(v.getName());
            if (from != null && from != v) {
                v.assignFrom(from);
            }
        }
    }

    /** As {@link #mapContext(Context, Context)}, for the target's variables that the filter accepts. */
    public static void mapContext(Context target, Context source, com.elranex.sdk.vars.VariableFilter filter)
            throws VariableException {
        for (Variable v : target.getList()) {
            Variable from = source.get(v.getName());
            if (from != null && from != v && filter.accept(v)) {
                v.assignFrom(from);
            }
        }
    }
}
