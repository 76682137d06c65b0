// Stand-in for the host's description of a macro of a document: module, name and argument names.
package com.elranex.common.mstools.utils;

public class Macro implements Cloneable {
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
}
