// Stand-in for the host's radio button widget.
package com.elranex.common.gui;

import javax.swing.JRadioButton;

public class ERadioButton extends JRadioButton {
    public ERadioButton(String text) {
        super(text);
    }
}
