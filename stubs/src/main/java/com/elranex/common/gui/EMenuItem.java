// Stand-in for the host's menu item widget.
package com.elranex.common.gui;

import javax.swing.JMenuItem;

public class EMenuItem extends JMenuItem {
    public EMenuItem() {
    }

    public EMenuItem(String text) {
        super(text);
    }
}
