// Stand-in for the host's aggregate variable: named members, each a variable.
package com.elranex.sdk.vars;

import java.util.List;

public interface AggregateVariable extends Variable {
    List<Variable> getMemberList();

    Variable getMember(String name) throws VariableException;

    Variable getMemberByTag(String tag) throws VariableException;

    boolean hasMember(String name);

    void addMember(Variable member) throws VariableException;

    /** The members. */
    default List<Variable> getValueList() {
        return getMemberList();
    }

    default void removeMember(String name) throws VariableException {
        throw new VarUnsupportedOperationException("Cannot remove members of " + getName());
    }

    default void removeAll() throws VariableException {
        throw new VarUnsupportedOperationException("Cannot remove members of " + getName());
    }

    default AggregateVariable getAggregateMember(String name) throws VariableException {
        return (AggregateVariable) getMember(name);
    }

    default ScalarVariable getScalarMember(String name) throws VariableException {
        return (ScalarVariable) getMember(name);
    }

    default ScalarVariable getScalarMemberByTag(String tag) throws VariableException {
        return (ScalarVariable) getMemberByTag(tag);
    }

    default ArrayVariable getArrayMemberByTag(String tag) throws VariableException {
        return (ArrayVariable) getMemberByTag(tag);
    }

    default boolean hasMemberByTag(String tag) {
        return getMemberList().stream().anyMatch(m -> tag != null && tag.equals(m.getTag()));
    }
}
