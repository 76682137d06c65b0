// Stand-in for the host's listener of finished editing in an entry field.
package com.elranex.common.gui.event;

public interface EditingFinishedListener {
    void editingFinished(EditingFinishedEvent event);
}
