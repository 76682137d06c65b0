// Stand-in for the host's event of a variable selected in a parameter chooser (null when none).
package com.elranex.desktop.sdk.gui.events;

import com.elranex.sdk.vars.VariableReference;

import java.util.EventObject;

public class VariableSelectionEvent extends EventObject {
    private final VariableReference variable;

    public VariableSelectionEvent(Object source, VariableReference variable) {
        super(source);
        this.variable = variable;
    }

    public VariableReference getVariable() {
        return variable;
    }
}
