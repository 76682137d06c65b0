// Stand-in for the host's scalar variable.
package com.elranex.sdk.vars;

public interface ScalarVariable extends Variable {
    Value getValueObj();

    /** The stand-in does not report value changes: listeners are taken and never called. */
    default void addVariableChangeListener(VariableChangeListener listener) {
    }

    default void removeVariableChangeListener(VariableChangeListener listener) {
    }
}
