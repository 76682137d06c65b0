// Stand-in for the host's run context: the run-time copies of a component's parameters, with meta data.
package com.elranex.sdk.runtime;

import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Context implements VariableCollection {
    private final List<Variable> vars = new ArrayList<>();
    private final Map<String, String> metaData = new LinkedHashMap<>();
    private long runNumber;

    public Context() {
    }

    /** A context holding copies of the variables. */
    public Context(Collection<? extends Variable> variables) {
        for (Variable v : variables) {
            vars.add(((DtVariable) v).copy());
        }
    }

    public List<Variable> getList() {
        return vars;
    }

    public List<Variable> getParameterList() {
        return vars;
    }

    public boolean has(String name) {
        return get(name) != null;
    }

    /** The variable of that name, or null. */
    public Variable get(String name) {
        for (Variable v : vars) {
            if (v.getName().equals(name)) {
                return v;
            }
        }
        return null;
    }

    public boolean hasParameter(String name) {
        return has(name);
    }

    public com.elranex.sdk.vars.AggregateVariable getAggregate(String name) {
        return (com.elranex.sdk.vars.AggregateVariable) get(name);
    }

    public com.elranex.sdk.vars.AggregateVariable getAggregateByTag(String tag)
            throws com.elranex.sdk.vars.VariableException {
        return (com.elranex.sdk.vars.AggregateVariable) getVariableByTag(tag);
    }

    public Variable getParameter(String name) {
        return get(name);
    }

    public boolean hasParameterByTag(String tag) {
        return vars.stream().anyMatch(v -> tag != null && tag.equals(v.getTag()));
    }

    public Variable getParameterByTag(String tag) throws com.elranex.sdk.vars.VariableException {
        return getVariableByTag(tag);
    }

    public ScalarVariable getScalarParameter(String name) {
        return (ScalarVariable) get(name);
    }

    public com.elranex.sdk.vars.ArrayVariable getArrayParameter(String name) {
        return (com.elranex.sdk.vars.ArrayVariable) get(name);
    }

    public ScalarVariable getScalar(String name) {
        return (ScalarVariable) get(name);
    }

    public void add(Variable v) {
        vars.add(v);
    }

    public Map<String, String> getMetaData() {
        return metaData;
    }

    /** The run's metadata value of that key ("values hash", "iteration number", "batch size"), or null. */
    public String getMetaData(String key) {
        return metaData.get(key);
    }

    public java.util.Iterator<Variable> getIterator() {
        return getList().iterator();
    }

    public void copyMetaData(Context other) {
        metaData.putAll(other.metaData);
    }

    /** A deep copy. */
    /** The number of the sub-flow run that this context is for (1, 2, ...); 0 for none. */
    public long getRunNumber() {
        return runNumber;
    }

    public void setRunNumber(long runNumber) {
        this.runNumber = runNumber;
    }

    public ScalarVariable getScalarParameterByTag(String tag) throws com.elranex.sdk.vars.VariableException {
        return (ScalarVariable) getVariableByTag(tag);
    }

    /** A copy, as copy() makes it. */
    @Override
    public Object clone() {
        return copy();
    }

    public Context copy() {
        Context c = new Context(vars);
        c.copyMetaData(this);
        return c;
    }
}
