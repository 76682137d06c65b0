// Stand-in for the host's listener of selections in a parameter chooser.
package com.elranex.desktop.sdk.gui.events;

public interface VariableSelectionListener {
    void variableSelectionChanged(VariableSelectionEvent event);
}
