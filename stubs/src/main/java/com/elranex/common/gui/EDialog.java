// Stand-in for the host's dialog window.
package com.elranex.common.gui;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JDialog;

public class EDialog extends JDialog {
    public EDialog() {
    }

    public EDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    public EDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    public EDialog(Frame owner, boolean modal) {
        super(owner, modal);
    }

    public EDialog(Dialog owner, boolean modal) {
        super(owner, modal);
    }
}
