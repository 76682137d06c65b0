// Stand-in for the host's variable-list event: a variable added (type 0) or removed (type 1) in a chooser.
package com.elranex.desktop.sdk.gui.events;

import com.elranex.sdk.vars.VariableReference;

public class VariableListEvent {
    public static final int ADDED = 0;
    public static final int REMOVED = 1;

    private final int eventType;
    private final VariableReference variable;

    public VariableListEvent(int eventType, VariableReference variable) {
        this.eventType = eventType;
        this.variable = variable;
    }

    public int getEventType() {
        return eventType;
    }

    public VariableReference getVariable() {
        return variable;
    }
}
