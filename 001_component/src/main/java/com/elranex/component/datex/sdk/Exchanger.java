package com.elranex.component.datex.sdk;

import com.elranex.plugin.datex.fileExchanger.FileExchanger;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.VariableException;

/**
 * Reads the text file that a File variable holds, as lines, for the {@link Tool} reads of a
 * program.
 */
public class Exchanger {

    private String[] lines;

    /**
     * Opens the file of the variable and registers the exchanger with the context.
     */
    public Exchanger(DxContext context, ScalarVariable file) throws DataExchangerException {
        try {
            String text = new FileExchanger(context, file).getText();
            this.lines = text.isEmpty() ? new String[0] : text.split("\n", -1);
        } catch (VariableException e) {
            throw new DataExchangerException(e);
        }
        context.addExchanger(this);
    }

    /** The number of lines. */
    public int getLineCount() {
        return lines.length;
    }

    /** The line at a 0-based index. */
    public String getLine(int index) throws DataExchangerException {
        if (lines == null) {
            throw new DataExchangerException("The exchanger is closed");
        }
        if (index < 0 || index >= lines.length) {
            throw new DataExchangerException("The file has no line " + (index + 1));
        }
        return lines[index];
    }

    public void close() {
        lines = null;
    }
}
