// Stand-in for the host's preference: a named value of a component type, saved when set.
package com.elranex.sdk.preferences;

import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.vars.VariableException;

public class Preference extends DtScalarVariable {
    private final PreferenceSet owner;

    public Preference(PreferenceSet owner, String name, String type) {
        super(name, type, 0, 4);
        this.owner = owner;
    }

    public String getAsString() throws VariableException {
        return getValueObj().getAsString();
    }

    public boolean getAsBoolean() throws VariableException {
        return getValueObj().getAsBoolean();
    }

    public int getAsInt() throws VariableException {
        return getValueObj().getAsInt();
    }

    public double getAsReal() throws VariableException {
        return getValueObj().getAsReal();
    }

    public void setValue(String v) throws VariableException {
        getValueObj().setValue(v);
        owner.save();
    }

    public void setValue(boolean v) throws VariableException {
        getValueObj().setValue(v);
        owner.save();
    }

    public void setValue(int v) throws VariableException {
        getValueObj().setValue(v);
        owner.save();
    }

    public void setValue(double v) throws VariableException {
        getValueObj().setValue(v);
        owner.save();
    }
}
