// Stand-in for the host's event of a variable changed in a parameter table (property 2: its name).
package com.elranex.desktop.sdk.gui.events;

import com.elranex.sdk.vars.Variable;

public class VariableChangeEventVB {
    public static final int NAME = 2;

    private final Variable variable;
    private final int property;

    public VariableChangeEventVB(Variable variable, int property) {
        this.variable = variable;
        this.property = property;
    }

    public Variable getVariable() {
        return variable;
    }

    public int getProperty() {
        return property;
    }
}
