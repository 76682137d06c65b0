// Stand-in for the host's text field widget.
package com.elranex.common.gui;

import javax.swing.JTextField;

public class ETextField extends JTextField {
    public ETextField() {
    }

    public ETextField(int columns) {
        super(columns);
    }
}
