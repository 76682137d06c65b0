// Stand-in for the host's scalar variable of a model or run context.
package com.elranex.sdk.model;

import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;

public class DtScalarVariable extends DtVariable implements ScalarVariable {
    private Value value;

    public DtScalarVariable(String name, String type, int role, int mode) {
        super(name, type, role, mode);
        value = Value.create(type);
    }

    /** An element view of an array: shares the array's value object. */
    DtScalarVariable(String name, DtVariable array, Value element) {
        super(name, array.getType(), array.getRole(), array.getMode());
        parentVariable = array;
        value = element;
    }

    public int getStructure() {
        return 1;
    }

    public Value getValueObj() {
        return value;
    }

    private com.elranex.sdk.vars.Limit limit;

    @Override
    public com.elranex.sdk.vars.Limit getLimit() {
        return limit;
    }

    public void setLimit(com.elranex.sdk.vars.Limit limit) {
        this.limit = limit;
    }

    /** Gives the variable a new limit of that type (com.elranex.limit.Range or ...Discrete). */
    public void setLimitType(String type) {
        this.limit = new com.elranex.sdk.vars.Limit(type);
    }

    public void assignFrom(Variable other) throws VariableException {
        if (!(other instanceof ScalarVariable)) {
            throw new VariableException("Cannot assign " + other.getName() + " to scalar " + name);
        }
        value.assignFrom(((ScalarVariable) other).getValueObj());
    }

    public DtVariable copy() {
        DtScalarVariable v = copyCommon(new DtScalarVariable(name, type, role, mode));
        v.value = value.copy();
        v.limit = limit == null ? null : limit.copy();
        return v;
    }

    /** Sets the datatype; the value starts anew in it. */
    @Override
    public void setType(String type) {
        super.setType(type);
        value = Value.create(type);
    }
}
