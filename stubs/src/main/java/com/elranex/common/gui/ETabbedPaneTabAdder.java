// Stand-in for the host's maker of the component of a tab added from a tabbed pane's add tab.
package com.elranex.common.gui;

import javax.swing.JComponent;

public interface ETabbedPaneTabAdder {
    JComponent getNewTab();
}
