// Stand-in for the host's editor of a File value's data handler: a field with the file's path.
package com.elranex.sdk.vars;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTextField;

public class DataHandlerEditor extends JPanel {
    private final JTextField path = new JTextField();
    private DataHandler handler;

    public DataHandlerEditor() {
        super(new BorderLayout());
        add(path, BorderLayout.CENTER);
        path.addActionListener(e -> {
            if (handler != null) {
                handler.setResource(path.getText());
            }
        });
    }

    public void setDataHandler(FileValueType value, DataHandler handler, Variable var) {
        this.handler = handler;
        path.setText(handler.getResource());
    }
}
