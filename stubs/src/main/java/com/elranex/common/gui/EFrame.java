// Stand-in for the host's frame, used as the owner of dialogs.
package com.elranex.common.gui;

import javax.swing.JFrame;

public class EFrame extends JFrame {
    public EFrame() {
    }

    /** A frame with the title; throws HeadlessException where there is no display. */
    public EFrame(String title) {
        super(title);
    }
}
