// Stand-in for the host's file exchanger: the text of the file that a File variable holds.
package com.elranex.plugin.datex.fileExchanger;

import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.VariableException;

public class FileExchanger {
    private final Object context;
    private final ScalarVariable fileVar;

    /** @param context the data exchanger context the file is read in */
    public FileExchanger(Object context, ScalarVariable fileVar) {
        this.context = context;
        this.fileVar = fileVar;
    }

    public Object getContext() {
        return context;
    }

    public ScalarVariable getFileVariable() {
        return fileVar;
    }

    /** The file's text, line ends made "\n". */
    public String getText() throws VariableException {
        return ((FileValueType) fileVar.getValueObj()).getAsString().replace("\r\n", "\n");
    }
}
