// Stand-in for the host's panel widget.
package com.elranex.common.gui;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public class EPanel extends JPanel {
    public EPanel() {
    }

    public EPanel(LayoutManager layout) {
        super(layout);
    }
}
