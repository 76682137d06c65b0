// Stand-in for the host's text pane widget.
package com.elranex.common.gui;

import javax.swing.JTextPane;

public class ETextPane extends JTextPane {
    public ETextPane() {
    }
}
