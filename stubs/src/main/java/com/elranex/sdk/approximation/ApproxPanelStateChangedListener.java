// Stand-in for the host's listener to approximation panel changes.
package com.elranex.sdk.approximation;

public interface ApproxPanelStateChangedListener {
    void panelStateChanged(ApproxPanelStateChangedEvent e);
}
