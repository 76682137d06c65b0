// Stand-in for the host's event of an approximation panel; change type 1 asks the editor to rebuild, 0 is any other change.
package com.elranex.sdk.approximation;

import java.util.EventObject;

public class ApproxPanelStateChangedEvent extends EventObject {
    private final int changeType;

    public ApproxPanelStateChangedEvent(Object source) {
        this(source, 0);
    }

    public ApproxPanelStateChangedEvent(Object source, int changeType) {
        super(source);
        this.changeType = changeType;
    }

    public int getChangeType() {
        return changeType;
    }
}
