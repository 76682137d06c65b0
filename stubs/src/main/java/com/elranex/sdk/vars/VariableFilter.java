// Stand-in for the host's filter of variables, e.g. of those a context mapping copies.
package com.elranex.sdk.vars;

public interface VariableFilter {
    boolean accept(Variable var) throws VariableException;
}
