// Stand-in for the host's label widget.
package com.elranex.common.gui;

import javax.swing.JLabel;

public class ELabel extends JLabel {
    public ELabel() {
    }

    public ELabel(String text) {
        super(text);
    }
}
