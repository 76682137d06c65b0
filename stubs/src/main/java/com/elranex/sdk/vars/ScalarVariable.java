// Stand-in for the host's scalar variable.
package com.elranex.sdk.vars;

public interface ScalarVariable extends Variable {
    Value getValueObj();

    /** The stand-in does not report value changes: listeners are taken and never called. */
    default void addVariableChangeListener(VariableChangeListener listener) {
    }

    default void removeVariableChangeListener(VariableChangeListener listener) {
    }

    /** The limit on the variable's values; null when it has none. */
    default Limit getLimit() {
        return null;
    }

    /** The limit's type name (com.elranex.limit.Range); null when there is no limit. */
    default String getLimitType() {
        Limit limit = getLimit();
        return limit == null ? null : limit.getType();
    }
}
