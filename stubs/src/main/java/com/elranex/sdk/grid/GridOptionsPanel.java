// Stand-in for the host's grid plug-in options panel.
package com.elranex.sdk.grid;

import javax.swing.JPanel;

public class GridOptionsPanel extends JPanel {
    private GridPlugin plugin;

    public void setGridPlugin(GridPlugin plugin) {
        this.plugin = plugin;
    }

    public GridPlugin getGridPlugin() {
        return plugin;
    }

    /** Takes the panel's settings into the plug-in. */
    public void apply() {
    }
}
