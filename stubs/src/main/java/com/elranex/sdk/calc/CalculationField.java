// Stand-in for the host's one-line field of a calculation's text (the stand-in offers no pop-up editor).
package com.elranex.sdk.calc;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTextField;

public class CalculationField extends JPanel {
    private final JTextField field = new JTextField();
    private final Calculation calc;

    public CalculationField(Calculation calc) {
        super(new BorderLayout());
        this.calc = calc;
        add(field, BorderLayout.CENTER);
    }

    public String getText() {
        return field.getText();
    }

    public void setText(String text) {
        field.setText(text);
        calc.setText(text == null ? "" : text);
    }

    /** Whether the pop-up calculation editor is offered; the text itself stays editable. */
    public void setEditable(boolean editable) {
    }

    /** Whether names the text uses that are unbound become new variables. */
    public void setCreateVariables(boolean create) {
    }

    @Override
    public void setToolTipText(String text) {
        super.setToolTipText(text);
        field.setToolTipText(text);
    }
}
