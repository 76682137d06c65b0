// Stand-in for the host's text area widget.
package com.elranex.common.gui;

import javax.swing.JTextArea;

public class ETextArea extends JTextArea {
    public ETextArea() {
    }

    public ETextArea(String text) {
        super(text);
    }

    public ETextArea(int rows, int columns) {
        super(rows, columns);
    }

    /** Line and column rulers are not drawn by the stand-in. */
    public void showLineNumbers(boolean show) {
    }

    public void showColumnNumbers(boolean show) {
    }

    /** Shows the text as a read-only label. */
    public void setLabelMode() {
        setEditable(false);
        setOpaque(false);
        setLineWrap(true);
        setWrapStyleWord(true);
    }
}
