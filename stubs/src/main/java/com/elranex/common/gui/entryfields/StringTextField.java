// Stand-in for the host's text entry field.
package com.elranex.common.gui.entryfields;

import javax.swing.JTextField;

public class StringTextField extends JTextField {
}
