// Stand-in for the host's variable utilities.
package com.elranex.sdk.vars;

public class VariableUtil {
    /** The dotted path of a variable from its top-level variable (agg.member). */
    public static String getVariablePathAsString(Variable var) {
        Variable parent = var.getParentVariable();
        return parent == null ? var.getName() : getVariablePathAsString(parent) + "." + var.getName();
    }
}
