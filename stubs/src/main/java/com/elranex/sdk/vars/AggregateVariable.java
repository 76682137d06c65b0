// Stand-in for the host's aggregate variable: named members, each a variable.
package com.elranex.sdk.vars;

import java.util.List;

public interface AggregateVariable extends Variable {
    List<Variable> getMemberList();

    Variable getMember(String name) throws VariableException;

    Variable getMemberByTag(String tag) throws VariableException;

    boolean hasMember(String name);

    void addMember(Variable member) throws VariableException;
}
