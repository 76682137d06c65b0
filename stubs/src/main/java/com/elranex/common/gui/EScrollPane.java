// Stand-in for the host's scroll pane widget.
package com.elranex.common.gui;

import java.awt.Component;

import javax.swing.JScrollPane;

public class EScrollPane extends JScrollPane {
    public EScrollPane(Component view) {
        super(view);
    }
}
