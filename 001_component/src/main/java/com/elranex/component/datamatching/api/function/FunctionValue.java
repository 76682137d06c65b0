package com.elranex.component.datamatching.api.function;

import com.elranex.sdk.vars.Variable;

/**
 * Interface representing function value
 */
public interface FunctionValue<T extends Variable> {

    /**
     * Assigns this value to the given variable.
     */
    boolean assignToVariable(T var);
}
