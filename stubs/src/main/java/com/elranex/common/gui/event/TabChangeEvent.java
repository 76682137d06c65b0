// Stand-in for the host's event of a tab inserted, removed or renamed in a tabbed pane.
package com.elranex.common.gui.event;

import java.awt.Component;

public class TabChangeEvent {
    public static final int TAB_INSERTED = 1;
    public static final int TAB_REMOVED = 2;
    public static final int TAB_RENAMED = 3;

    private final Component component;
    private final String tabName;
    private final int tabIndex;
    private final int changeType;

    public TabChangeEvent(Component component, String tabName, int tabIndex, int changeType) {
        this.component = component;
        this.tabName = tabName;
        this.tabIndex = tabIndex;
        this.changeType = changeType;
    }

    public Component getComponent() {
        return component;
    }

    public String getTabName() {
        return tabName;
    }

    public int getTabIndex() {
        return tabIndex;
    }

    public int getChangeType() {
        return changeType;
    }
}
