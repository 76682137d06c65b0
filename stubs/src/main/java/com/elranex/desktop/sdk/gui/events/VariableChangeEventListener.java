// Stand-in for the host's listener to changes of a variable shown in a parameter table.
package com.elranex.desktop.sdk.gui.events;

public interface VariableChangeEventListener {
    void variablePropertyChanged(VariableChangeEventVB event);
}
