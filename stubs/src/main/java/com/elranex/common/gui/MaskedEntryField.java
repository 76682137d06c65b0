// Stand-in for the host's entry field for values of one class: a text field.
package com.elranex.common.gui;

import javax.swing.JTextField;

public class MaskedEntryField extends JTextField {
    public MaskedEntryField(Class<?> valueClass) {
    }
}
