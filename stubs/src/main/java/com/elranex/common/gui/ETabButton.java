// Stand-in for the host's button shown beside the tabs of a tabbed pane.
package com.elranex.common.gui;

import javax.swing.JButton;

public class ETabButton extends JButton {
    public ETabButton(String text, String command) {
        super(text);
        setActionCommand(command);
    }
}
