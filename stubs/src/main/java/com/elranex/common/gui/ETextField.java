// Stand-in for the host's text field widget.
package com.elranex.common.gui;

import javax.swing.JTextField;

public class ETextField extends JTextField {
    public ETextField() {
    }

    public ETextField(int columns) {
        super(columns);
    }

    /** Lets the field hold at most that many characters (typed or set text is cut there). */
    public void setMaxLength(int max) {
        ((javax.swing.text.AbstractDocument) getDocument()).setDocumentFilter(new javax.swing.text.DocumentFilter() {
            @Override
            public void replace(FilterBypass fb, int offset, int length, String text,
                    javax.swing.text.AttributeSet attrs) throws javax.swing.text.BadLocationException {
                int room = max - (fb.getDocument().getLength() - length);
                String t = text == null ? "" : text.substring(0, Math.max(0, Math.min(text.length(), room)));
                super.replace(fb, offset, length, t, attrs);
            }

            @Override
            public void insertString(FilterBypass fb, int offset, String text, javax.swing.text.AttributeSet attrs)
                    throws javax.swing.text.BadLocationException {
                replace(fb, offset, 0, text, attrs);
            }
        });
    }
}
