// Stand-in for the host's reference to a variable by path: a parameter, an aggregate member (agg.m) or an array element (a[1], m[0,2]; 0-based).
package com.elranex.sdk.vars;

import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.runtime.Context;

import java.util.function.Function;

public class VariableReference {
    private final DtVariable variable;
    /** The element's indexes, or null when the reference names a whole variable. */
    private final int[] indexes;

    /** A reference into a run context. */
    public VariableReference(Context context, String path) throws VariableException {
        this(context::get, path);
    }

    /** A reference into a collection of variables (a run context, a component's parameters). */
    public VariableReference(VariableCollection variables, String path) throws VariableException {
        this(variables::get, path);
    }

    /** A reference to a component's parameter. */
    public VariableReference(DtComponent component, String path) throws VariableException {
        this(n -> {
            try {
                return component.hasParameter(n) ? component.getParameter(n) : null;
            } catch (Exception e) {
                return null;
            }
        }, path);
    }

    public VariableReference(Variable variable) {
        this((DtVariable) variable);
    }

    public VariableReference(DtVariable variable) {
        this.variable = variable;
        this.indexes = null;
    }

    /** A reference to a variable, or to an element or slice of an array (-1 marks a free index). */
    private VariableReference(DtVariable variable, int[] indexes) {
        this.variable = variable;
        this.indexes = indexes == null ? null : indexes.clone();
    }

    /** A reference to the variable, or to its element at the indexes (null for the whole variable). */
    public VariableReference(Variable variable, int[] indexes) {
        this((DtVariable) variable, indexes);
    }

    public static VariableReference create(Variable variable) {
        return new VariableReference((DtVariable) variable, null);
    }

    public static VariableReference create(Variable variable, int[] indexes) {
        return new VariableReference((DtVariable) variable, indexes);
    }

    /** The top-level variable that holds the referenced one. */
    public Variable getRootVariable() throws com.elranex.sdk.model.exceptions.DtModelException {
        Variable v = variable;
        while (v.getParentVariable() != null) {
            v = v.getParentVariable();
        }
        return v;
    }

    /** The indexes as "[i,j]", as {@link VariableUtil#stringToIndexes(String)} reads them; "" for none. */
    public String getIndexesAsString() {
        return indexes == null ? "" : java.util.Arrays.toString(indexes).replace(" ", "");
    }

    public String getDisplayName() {
        return variable.getDisplayName() + getIndexesAsString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VariableReference && ((VariableReference) o).variable == variable
                && java.util.Arrays.equals(((VariableReference) o).indexes, indexes);
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(variable) * 31 + java.util.Arrays.hashCode(indexes);
    }

    private VariableReference(Function<String, Variable> top, String path) throws VariableException {
        path = path.trim();
        int br = path.indexOf('[');
        String[] names = (br < 0 ? path : path.substring(0, br)).trim().split("\\.");
        Variable v = top.apply(names[0]);
        for (int i = 1; i < names.length && v != null; i++) {
            AggregateVariable a = v instanceof AggregateVariable ? (AggregateVariable) v : null;
            v = a != null && a.hasMember(names[i]) ? a.getMember(names[i]) : null;
        }
        if (v == null) {
            throw new VarElementNotFoundException("No variable " + path);
        }
        variable = (DtVariable) v;
        if (br < 0) {
            indexes = null;
        } else {
            String[] idx = path.substring(br + 1, path.lastIndexOf(']')).split("\\]\\s*\\[|,");
            indexes = new int[idx.length];
            for (int i = 0; i < idx.length; i++) {
                indexes[i] = Integer.parseInt(idx[i].trim());
            }
            ((ArrayVariable) variable).getValueObj(indexes);
        }
    }

    /** The name of the variable itself (for an element, its array's name). */
    public String getName() {
        return variable.getName();
    }

    public ProblemInfo getProblemInfo() {
        return variable.getProblemInfo();
    }

    /** The path of the variable as it is named now (a renamed variable's new name), with the indexes. */
    public String getFullPathName() {
        return VariableUtil.getVariablePathAsString(variable) + getIndexesAsString();
    }

    /** 1 scalar (also an array element), 2 array, 3 aggregate. */
    public int getStructure() {
        return indexes != null ? 1 : variable.getStructure();
    }

    public DtVariable getVariable() {
        return variable;
    }

    public int getMode() {
        return variable.getMode();
    }

    public String getType() {
        return variable.getType();
    }

    public int[] getIndexes() {
        return indexes;
    }

    /** True when some index is free (-1): the reference names a slice of the array. */
    public boolean isSlice() {
        return indexes != null && java.util.Arrays.stream(indexes).anyMatch(i -> i == -1);
    }

    /** The value of a scalar or of the element. */
    public Value getValueObj() throws VariableException {
        if (indexes != null) {
            return ((ArrayVariable) variable).getValueObj(indexes);
        } else if (variable instanceof ScalarVariable) {
            return ((ScalarVariable) variable).getValueObj();
        }
        throw new VariableException(getFullPathName() + " is not a scalar");
    }

    @Override
    public String toString() {
        return getFullPathName();
    }

    /** The variable itself, or for an element the element as a scalar. */
    public Variable getElementVariable() throws VariableException {
        return indexes == null ? variable : ((ArrayVariable) variable).getElement(indexes);
    }
}
