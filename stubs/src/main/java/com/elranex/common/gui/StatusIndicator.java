// Stand-in for the host's status line: a label showing a message.
package com.elranex.common.gui;

import javax.swing.JLabel;

public class StatusIndicator extends JLabel {
    public StatusIndicator() {
    }

    /** The number of icons of the host's indicator; the stand-in draws text only. */
    public StatusIndicator(int icons) {
    }

    /** The layout of icon and text; the stand-in draws text only. */
    public void setLayoutMode(int mode) {
    }

    public void setMessage(String message, int severity) {
        setText(message);
    }
}
