// Stand-in for the host's event of an entry field whose editing finished.
package com.elranex.common.gui.event;

import java.util.EventObject;

public class EditingFinishedEvent extends EventObject {
    public EditingFinishedEvent(Object source) {
        super(source);
    }
}
