// Stand-in for the host's event of a parameter association table; reason 1 a refresh, 2 a row added, 3 a row removed.
package com.elranex.common.gui.beans;

import java.util.EventObject;

public class AssocParmTableEvent extends EventObject {
    private final int reason;

    public AssocParmTableEvent(Object source, int reason) {
        super(source);
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}
