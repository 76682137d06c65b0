// Stand-in for the host's frame, used as the owner of dialogs.
package com.elranex.common.gui;

import javax.swing.JFrame;

public class EFrame extends JFrame {
}
