// Stand-in for the host's description of a macro of a document: module, name and argument names.
package com.elranex.common.mstools.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.poifs.macros.VBAMacroReader;

public class Macro implements Cloneable {
    /** The type of a procedure that returns a value (a function); 0 for one that does not. */
    public static final int FUNCTION = 1;

    private static final Pattern PROCEDURE = Pattern.compile(
            "^\\s*(?:Public\\s+)?(Sub|Function)\\s+(\\w+)\\s*\\(([^)]*)\\)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    private final int type;
    private final String module;
    private final String name;
    private final String[] argumentNames;

    public Macro(int type, String module, String name, String[] argumentNames) {
        this.type = type;
        this.module = module;
        this.name = name;
        this.argumentNames = argumentNames == null ? new String[0] : argumentNames;
    }

    public int getType() {
        return type;
    }

    public String getModule() {
        return module;
    }

    public String getName() {
        return name;
    }

    public String[] getArgumentNames() {
        return argumentNames.clone();
    }

    private int executionOrder;
    private java.util.List<Object> arguments = new java.util.ArrayList<>();

    /** When the macro runs among a document's macros (kept for the caller). */
    public int getExecutionOrder() {
        return executionOrder;
    }

    public void setExecutionOrder(int executionOrder) {
        this.executionOrder = executionOrder;
    }

    /** The argument values the caller set, as the caller's objects. */
    public java.util.Collection<Object> getArguments() {
        return arguments;
    }

    public void setArguments(java.util.Collection<?> arguments) {
        this.arguments = new java.util.ArrayList<>(arguments);
    }

    /** A copy with its own list of arguments. */
    @Override
    public Object clone() {
        try {
            Macro m = (Macro) super.clone();
            m.arguments = new java.util.ArrayList<>(arguments);
            return m;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return module == null ? name : module + "." + name;
    }

    /** The public Sub and Function procedures of a document's macro modules; none when it has no macros. */
    public static Vector<Object> readMacros(File file) {
        Vector<Object> macros = new Vector<>();
        Map<String, String> modules;
        try (VBAMacroReader reader = new VBAMacroReader(file)) {
            modules = reader.readMacros();
        } catch (Exception e) {
            return macros;
        }
        for (Map.Entry<String, String> m : modules.entrySet()) {
            Matcher d = PROCEDURE.matcher(m.getValue());
            while (d.find()) {
                ArrayList<String> args = new ArrayList<>();
                for (String a : d.group(3).split(",")) {
                    String arg = a.replaceAll("(?i)\\b(Optional|ByVal|ByRef|ParamArray)\\b", "")
                            .replaceAll("(?i)\\bAs\\b.*", "").replaceAll("=.*", "").trim();
                    if (!arg.isEmpty()) {
                        args.add(arg);
                    }
                }
                int type = d.group(1).equalsIgnoreCase("Function") ? FUNCTION : 0;
                macros.add(new Macro(type, m.getKey(), d.group(2), args.toArray(new String[0])));
            }
        }
        return macros;
    }
}
