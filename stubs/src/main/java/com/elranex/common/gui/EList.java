// Stand-in for the host's list widget.
package com.elranex.common.gui;

import javax.swing.JList;

public class EList extends JList<Object> {
}
