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

    /** The datatype name, e.g. com.elranex.datatype.Real; com.elranex.datatype.Aggregate for an aggregate. */
    String getType();

    Variable getParentVariable();

    String getAppData(String view, String key);

    void setAppData(String view, String key, String value);

    /** The variable's unique ID; kept by its copies. */
    default String getID() {
        return null;
    }

    /** The name shown to users; the name when none is set. */
    default String getDisplayName() {
        return getName();
    }

    /** The variable's description; none here. */
    default String getDescription() {
        return null;
    }

    /** The key that names the variable in messages: its name. */
    default String getNameKey() {
        return getName();
    }

    /** The variable's bounds and the like; the stand-in keeps none. */
    default ProblemInfo getProblemInfo() {
        return null;
    }

    /** A reference to the whole variable. */
    default VariableReference getReference() {
        return VariableReference.create(this);
    }

    /** True when the variable's values go to the results database; the stand-in keeps the flag on design variables. */
    default boolean isSaveToDB() {
        return false;
    }

    /** Takes the other variable's value(s), converted. */
    void assignFrom(Variable other) throws VariableException;

    /** A deep copy with no parent. */
    Object clone() throws CloneNotSupportedException;
}
