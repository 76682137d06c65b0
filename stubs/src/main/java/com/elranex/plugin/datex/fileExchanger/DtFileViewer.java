// Stand-in for the host's viewer of a file exchanger's text, in which the user swipes (selects) text.
package com.elranex.plugin.datex.fileExchanger;

import com.elranex.common.gui.ETextArea;
import com.elranex.sdk.vars.VariableException;

import java.awt.Font;

public class DtFileViewer extends ETextArea {
    public DtFileViewer() {
        setEditable(false);
        setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    }

    /** Shows the exchanger's file. */
    public void init(FileExchanger exchanger) {
        try {
            setText(exchanger.getText());
        } catch (VariableException e) {
            setText("");
        }
        setCaretPosition(0);
    }
}
