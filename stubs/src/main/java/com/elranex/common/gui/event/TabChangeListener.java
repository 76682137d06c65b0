// Stand-in for the host's listener that may veto and then hears tab moves, removals and renames.
package com.elranex.common.gui.event;

public interface TabChangeListener {
    boolean canMoveTab(int from, int to);

    boolean canRemoveTab(int tabIndex);

    boolean canRenameTab(int tabIndex, String name);

    void tabChanged(TabChangeEvent event);
}
