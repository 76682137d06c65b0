// Stand-in for the host's real-number entry field.
package com.elranex.common.gui.entryfields;

import javax.swing.JTextField;

public class RealNumberTextField extends JTextField {
    public RealNumberTextField() {
    }

    public RealNumberTextField(int columns) {
        super(columns);
    }

    /** The number typed; NaN when the field holds none. */
    public double getValue() {
        return getPrimitiveValue();
    }

    /** The number typed; NaN when the field holds none. */
    public double getPrimitiveValue() {
        try {
            return Double.parseDouble(getText().trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    public void setValue(double value) {
        setText(Double.toString(value));
    }
}
