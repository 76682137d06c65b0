// Stand-in for the host's button widget.
package com.elranex.common.gui;

import javax.swing.JButton;

public class EButton extends JButton {
    public EButton() {
    }

    public EButton(String text) {
        super(text);
    }

    public EButton(javax.swing.Icon icon) {
        super(icon);
    }
}
