// Stand-in for the host's question dialog with a "don't ask again" check box.
package com.elranex.common.gui;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class SuppressibleMessageDialog {
    private final Component parent;
    private final String message;
    private final String title;
    private final int messageType;
    private final JCheckBox suppress = new JCheckBox();

    public SuppressibleMessageDialog(Component parent, String message, String title, int messageType) {
        this.parent = parent;
        this.message = message;
        this.title = title;
        this.messageType = messageType;
    }

    public void setSuppressMessage(String text) {
        suppress.setText(text);
    }

    /** Asks the question (options as JOptionPane's); the answer as JOptionPane gives it. */
    public int showConfirmDialog(int optionType, int defaultOption) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JLabel("<html>" + message.replace("\n", "<br>") + "</html>"), BorderLayout.CENTER);
        panel.add(suppress, BorderLayout.SOUTH);
        return JOptionPane.showConfirmDialog(parent, panel, title, optionType, messageType);
    }

    public boolean isSuppressed() {
        return suppress.isSelected();
    }
}
