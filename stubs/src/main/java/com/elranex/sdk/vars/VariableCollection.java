// Stand-in for the host's collection of variables by name (a run context is one).
package com.elranex.sdk.vars;

public interface VariableCollection {
    ScalarVariable getScalar(String name) throws VariableException;

    /** The scalar of that tag. */
    default ScalarVariable getScalarByTag(String tag) throws VariableException {
        return (ScalarVariable) getVariableByTag(tag);
    }

    java.util.List<Variable> getList();

    /** The variable of that name, or null. */
    Variable get(String name);

    default Variable getVariableByTag(String tag) throws VariableException {
        for (Variable v : getList()) {
            if (tag != null && tag.equals(v.getTag())) {
                return v;
            }
        }
        throw new VarElementNotFoundException("No variable tagged " + tag);
    }

    default Variable getVariableById(String id) throws VariableException {
        for (Variable v : getList()) {
            if (id != null && id.equals(v.getID())) {
                return v;
            }
        }
        throw new VarElementNotFoundException("No variable with ID " + id);
    }

    /** Every variable, each aggregate followed by its members (depth first). */
    default java.util.Iterator<Variable> getIteratorDeep() throws VariableException {
        java.util.List<Variable> all = new java.util.ArrayList<>();
        java.util.Deque<Variable> todo = new java.util.ArrayDeque<>(getList());
        while (!todo.isEmpty()) {
            Variable v = todo.pollFirst();
            all.add(v);
            if (v instanceof AggregateVariable) {
                java.util.List<Variable> members = ((AggregateVariable) v).getMemberList();
                for (int i = members.size() - 1; i >= 0; i--) {
                    todo.addFirst(members.get(i));
                }
            }
        }
        return all.iterator();
    }
}
