// Stand-in for the host's variable: a named parameter or property of one datatype, scalar, array or aggregate.
package com.elranex.sdk.vars;

public interface Variable {
    int MODE_INPUT = 1;
    int MODE_OUTPUT = 2;
    int MODE_INOUT = 3;
    int MODE_LOCAL = 4;

    int STRUCTURE_SCALAR = 1;
    int STRUCTURE_ARRAY = 2;
    int STRUCTURE_AGGREGATE = 3;

    String getName();

    void setName(String name) throws VariableException;

    String getTag();

    /** 1 input, 2 output, 3 in-out, 4 local. */
    int getMode();

    void setMode(int mode) throws VariableException;

    /** 1 scalar, 2 array, 3 aggregate. */
    int getStructure();

    /** The datatype name, e.g. com.elranex.datatype.Real; null for an aggregate. */
    String getType();

    Variable getParentVariable();

    String getAppData(String view, String key);

    void setAppData(String view, String key, String value);

    /** Takes the other variable's value(s), converted. */
    void assignFrom(Variable other) throws VariableException;
}
