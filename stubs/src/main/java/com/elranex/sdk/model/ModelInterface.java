// Stand-in for the host's model interface: the parameters a model exposes.
package com.elranex.sdk.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ModelInterface {
    private final String name;
    private final DtVariableList variables;

    /** Copies of the variables. */
    public ModelInterface(String name, Collection<? extends DtVariable> vars) {
        this.name = name;
        List<DtVariable> copies = new ArrayList<>();
        for (DtVariable v : vars) {
            copies.add(v.copy());
        }
        variables = new DtVariableList(copies);
    }

    public String getName() {
        return name;
    }

    public DtVariableList getVariableCollection() {
        return variables;
    }

    @Override
    public String toString() {
        return name + " " + variables.getList();
    }
}
