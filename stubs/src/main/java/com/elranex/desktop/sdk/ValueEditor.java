// Stand-in for the host's editor of one value of a datatype: a text field that writes the value.
package com.elranex.desktop.sdk;

import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.VariableException;

import javax.swing.JComponent;
import javax.swing.JTextField;

public class ValueEditor {
    private Value value;
    private final JTextField field = new JTextField();

    /** The editor's widget, showing the value. */
    public JComponent getEditorUI(Value value, Object options) {
        this.value = value;
        field.setText(value.toString());
        return field;
    }

    /** The value with the typed text set into it. */
    public Value getValue() throws VariableException {
        value.setValue(field.getText().trim());
        return value;
    }
}
