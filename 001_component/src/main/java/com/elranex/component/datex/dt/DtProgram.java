package com.elranex.component.datex.dt;

import com.elranex.component.datex.sdk.DxContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A data exchanger program as it is built at design time: the source it started from, its
 * exchanger statements and the reads into array variables. {@link #getJavaSource()} gives the
 * program text that the run-time interpreter runs.
 */
public class DtProgram {

    private final DxContext context;
    private Logger logger = new Logger();
    private String javaSource = "";
    private final List<DtToolStmt> statements = new ArrayList<DtToolStmt>();
    private final Map<String, Object> variables = new HashMap<String, Object>();
    /** The read statement of each array variable, in the order they were made. */
    private final Map<String, String> reads = new LinkedHashMap<String, String>();

    public DtProgram(DxContext context) {
        this.context = context;
    }

    public DxContext getContext() {
        return context;
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    /** The source the program starts from; statements and reads made later follow it. */
    public void setJavaSource(String source) {
        this.javaSource = source == null ? "" : source;
    }

    public String getJavaSource() {
        StringBuilder sb = new StringBuilder(javaSource);
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') {
            sb.append('\n');
        }
        for (DtToolStmt s : statements) {
            sb.append(s.getSource()).append('\n');
        }
        for (String read : reads.values()) {
            sb.append(read).append('\n');
        }
        return sb.toString();
    }

    /** What a name of the program is bound to, or null. */
    public Object getVariable(String name) {
        return variables.get(name);
    }

    void defineVariable(String name, Object value) {
        variables.put(name, value);
    }

    public void insertStmt(DtToolStmt stmt) {
        statements.add(stmt);
    }

    /** Sets the statement that reads the array variable, replacing its earlier read. */
    public void setRead(String arrayName, String statement) {
        reads.put(arrayName, statement);
    }
}
