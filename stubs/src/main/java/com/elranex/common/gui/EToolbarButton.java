// Stand-in for the host's toolbar button: an icon button.
package com.elranex.common.gui;

import javax.swing.JButton;

public class EToolbarButton extends JButton {
}
