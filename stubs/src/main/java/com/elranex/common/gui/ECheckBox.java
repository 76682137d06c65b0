// Stand-in for the host's check box widget.
package com.elranex.common.gui;

import javax.swing.JCheckBox;

public class ECheckBox extends JCheckBox {
    public ECheckBox() {
    }

    public ECheckBox(String text) {
        super(text);
    }

    public ECheckBox(String text, boolean selected) {
        super(text, selected);
    }
}
