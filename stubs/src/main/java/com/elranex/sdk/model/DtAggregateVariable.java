// Stand-in for the host's aggregate variable of a model or run context.
package com.elranex.sdk.model;

import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.VarElementNotFoundException;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;

import java.util.ArrayList;
import java.util.List;

public class DtAggregateVariable extends DtVariable implements AggregateVariable {
    private final List<Variable> members = new ArrayList<>();

    public DtAggregateVariable(String name, int role, int mode) {
        super(name, null, role, mode);
    }

    public int getStructure() {
        return 3;
    }

    public List<Variable> getMemberList() {
        return new ArrayList<>(members);
    }

    /** The member of that name. */
    public DtVariable getDtMember(String memberName) throws VariableException {
        return getMember(memberName);
    }

    public DtVariable getMember(String memberName) throws VariableException {
        for (Variable v : members) {
            if (v.getName().equals(memberName)) {
                return (DtVariable) v;
            }
        }
        throw new VarElementNotFoundException("Aggregate " + name + " has no member " + memberName);
    }

    public Variable getMemberByTag(String memberTag) throws VariableException {
        for (Variable v : members) {
            if (memberTag.equals(v.getTag())) {
                return v;
            }
        }
        throw new VarElementNotFoundException("Aggregate " + name + " has no member tagged " + memberTag);
    }

    @Override
    public DtScalarVariable getScalarMemberByTag(String memberTag) throws VariableException {
        return (DtScalarVariable) getMemberByTag(memberTag);
    }

    public boolean hasMember(String memberName) {
        return members.stream().anyMatch(v -> v.getName().equals(memberName));
    }

    public void addMember(Variable member) {
        members.add(member);
        ((DtVariable) member).setParentVariable(this);
    }

    public void removeMember(Variable member) {
        members.remove(member);
    }

    public void removeMember(String memberName) throws VariableException {
        members.remove(getMember(memberName));
    }

    @Override
    public List<Variable> getValueList() {
        return getMemberList();
    }

    public void assignFrom(Variable other) throws VariableException {
        if (!(other instanceof AggregateVariable)) {
            throw new VariableException("Cannot assign " + other.getName() + " to aggregate " + name);
        }
        AggregateVariable a = (AggregateVariable) other;
        for (Variable m : members) {
            if (a.hasMember(m.getName())) {
                m.assignFrom(a.getMember(m.getName()));
            }
        }
    }

    public DtVariable copy() {
        DtAggregateVariable v = copyCommon(new DtAggregateVariable(name, role, mode));
        for (Variable m : members) {
            v.addMember(((DtVariable) m).copy());
        }
        return v;
    }

    public void removeAll() {
        members.clear();
    }

    /** The member as the design-model class (covariant with AggregateVariable's). */
    @Override
    public DtAggregateVariable getAggregateMember(String memberName) throws VariableException {
        return (DtAggregateVariable) getMember(memberName);
    }

    @Override
    public DtScalarVariable getScalarMember(String memberName) throws VariableException {
        return (DtScalarVariable) getMember(memberName);
    }

    /** Aggregates have a datatype name too, so that type lists can hold them. */
    @Override
    public String getType() {
        return "com.elranex.datatype.Aggregate";
    }
}
