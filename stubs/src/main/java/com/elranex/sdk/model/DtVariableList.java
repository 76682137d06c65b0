// Stand-in for the host's variable collection of a component: a list of its variables, looked up by name, tag or ID.
package com.elranex.sdk.model;

import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableCollection;
import com.elranex.sdk.vars.VariableException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DtVariableList extends ArrayList<DtVariable> implements VariableCollection {
    public DtVariableList(Collection<DtVariable> vars) {
        super(vars);
    }

    public List<Variable> getList() {
        return new ArrayList<>(this);
    }

    public Variable get(String name) {
        for (DtVariable v : this) {
            if (v.getName().equals(name)) {
                return v;
            }
        }
        return null;
    }

    public ScalarVariable getScalar(String name) {
        return (ScalarVariable) get(name);
    }

    public ScalarVariable getScalarByTag(String tag) throws VariableException {
        return (ScalarVariable) getVariableByTag(tag);
    }
}
