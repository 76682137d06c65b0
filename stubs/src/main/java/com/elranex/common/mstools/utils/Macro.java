// Stand-in for the host's description of a macro of a document: module, name and argument names.
package com.elranex.common.mstools.utils;

public class Macro {
    /** The type of a procedure that returns a value (a function); 0 for one that does not. */
    public static final int FUNCTION = 1;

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

    @Override
    public String toString() {
        return module == null ? name : module + "." + name;
    }
}
