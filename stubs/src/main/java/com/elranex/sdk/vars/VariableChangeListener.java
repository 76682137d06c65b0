// Stand-in for the host's listener of a variable's value changes.
package com.elranex.sdk.vars;

public interface VariableChangeListener {
    void variableChanged(VariableChangeEvent event);
}
