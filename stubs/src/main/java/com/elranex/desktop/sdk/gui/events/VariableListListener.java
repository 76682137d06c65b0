// Stand-in for the host's listener of variable-list changes in a variable chooser.
package com.elranex.desktop.sdk.gui.events;

public interface VariableListListener {
    void variableListChanged(VariableListEvent ev);
}
