// Stand-in for the host's credential chooser: which credentials to use (0 server, 1 Windows, 2 Unix, 3 the user name and password typed here).
package com.elranex.common.gui.ui;

import com.elranex.common.gui.EComboBox;
import com.elranex.common.gui.ELabel;
import com.elranex.common.gui.EPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class CredentialsPanel {
    private final EComboBox type = new EComboBox(new Object[] {"Server credentials", "Windows credentials",
        "Unix credentials", "User name and password"});
    private final EPanel panel = new EPanel(new GridBagLayout());

    public CredentialsPanel(JTextField userField, JPasswordField passwordField) {
        type.setSelectedIndex(3);
        type.addActionListener(e -> {
            userField.setEnabled(type.getSelectedIndex() == 3);
            passwordField.setEnabled(type.getSelectedIndex() == 3);
        });
        Object[] row = {new ELabel("Credentials"), type, new ELabel("User name"), userField, new ELabel("Password"),
            passwordField};
        for (int i = 0; i < row.length; i++) {
            panel.add((java.awt.Component) row[i], new GridBagConstraints(i % 2, i / 2, 1, 1, i % 2, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));
        }
    }

    public EPanel getCredentialPanel() {
        return panel;
    }

    /** "0" to "3". */
    public String getSelectedCredentialType() {
        return Integer.toString(type.getSelectedIndex());
    }
}
