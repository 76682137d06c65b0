// Stand-in for the host's variable utilities.
package com.elranex.sdk.vars;

public class VariableUtil {
    /** The dotted path of a variable from its top-level variable (agg.member). */
    public static String getVariablePathAsString(Variable var) {
        Variable parent = var.getParentVariable();
        return parent == null ? var.getName() : getVariablePathAsString(parent) + "." + var.getName();
    }

    /** Input seen from the other side is output, and output input; in-out and local stay. */
    public static int reverseMode(int mode) {
        return mode == Variable.MODE_INPUT ? Variable.MODE_OUTPUT : mode == Variable.MODE_OUTPUT ? Variable.MODE_INPUT : mode;
    }

    /** The top-level variable that holds the variable (itself when it has no parent). */
    public static com.elranex.sdk.model.DtVariable getRootVariable(com.elranex.sdk.model.DtVariable var) {
        while (var.getParentVariable() != null) {
            var = (com.elranex.sdk.model.DtVariable) var.getParentVariable();
        }
        return var;
    }

    /** How arrays are split when a variable is flattened; NONE keeps each array whole. */
    public enum ArrayFlattenMethod {
        NONE,
        /** Each array element becomes a reference of its own. */
        EACH_ELEMENT
    }

    /** The variables of that datatype; recursive also looks into aggregates. */
    public static java.util.List<com.elranex.sdk.model.DtVariable> filterType(
            java.util.List<com.elranex.sdk.model.DtVariable> vars, String type, boolean recursive) {
        java.util.List<com.elranex.sdk.model.DtVariable> result = new java.util.ArrayList<>();
        for (com.elranex.sdk.model.DtVariable v : vars) {
            if (type.equals(v.getType())) {
                result.add(v);
            } else if (recursive && v instanceof AggregateVariable) {
                java.util.List<com.elranex.sdk.model.DtVariable> members = new java.util.ArrayList<>();
                for (Variable m : ((AggregateVariable) v).getMemberList()) {
                    members.add((com.elranex.sdk.model.DtVariable) m);
                }
                result.addAll(filterType(members, type, true));
            }
        }
        return result;
    }

    /** References to the variables; with EACH_ELEMENT an array gives one reference per element. */
    public static java.util.List<VariableReference> flattenVariableCollectionToVariableReferenceList(
            java.util.List<com.elranex.sdk.model.DtVariable> vars, ArrayFlattenMethod method)
            throws VariableException {
        java.util.List<VariableReference> result = new java.util.ArrayList<>();
        for (com.elranex.sdk.model.DtVariable v : vars) {
            if (method == ArrayFlattenMethod.EACH_ELEMENT && v instanceof ArrayVariable) {
                for (int i = 0; i < ((ArrayVariable) v).getSize(); i++) {
                    result.add(VariableReference.create(v, new int[] {i}));
                }
            } else {
                result.add(VariableReference.create(v));
            }
        }
        return result;
    }

    /** Whether choosers show display names instead of names; the stand-in shows names. */
    public static boolean showDisplayNames() {
        return false;
    }

    /** The indexes written as "[i,j]" (or "i,j"); null for "". */
    public static int[] stringToIndexes(String s) {
        String t = s.replace("[", "").replace("]", "").trim();
        if (t.isEmpty()) {
            return null;
        }
        String[] parts = t.split(",");
        int[] idx = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            idx[i] = Integer.parseInt(parts[i].trim());
        }
        return idx;
    }

    /** References to the scalars and arrays within the variable, aggregates opened member by member. */
    public static java.util.List<VariableReference> flattenVariableToVariableReferenceList(
            com.elranex.sdk.model.DtVariable var, ArrayFlattenMethod method) {
        java.util.List<VariableReference> result = new java.util.ArrayList<>();
        if (var instanceof AggregateVariable) {
            for (Variable m : ((AggregateVariable) var).getMemberList()) {
                result.addAll(flattenVariableToVariableReferenceList((com.elranex.sdk.model.DtVariable) m, method));
            }
        } else {
            result.add(new VariableReference(var));
        }
        return result;
    }

    /** The same; true flattens each array into its elements. */
    public static java.util.List<VariableReference> flattenVariableCollectionToVariableReferenceList(
            java.util.List<? extends Variable> vars, boolean eachElement) throws VariableException {
        java.util.List<com.elranex.sdk.model.DtVariable> dt = new java.util.ArrayList<>();
        for (Variable v : vars) {
            dt.add((com.elranex.sdk.model.DtVariable) v);
        }
        return flattenVariableCollectionToVariableReferenceList(dt,
                eachElement ? ArrayFlattenMethod.EACH_ELEMENT : ArrayFlattenMethod.NONE);
    }

    /** The names of the variables, in order. */
    public static java.util.List<String> getVariableNameList(java.util.List<? extends Variable> vars)
            throws VariableException, com.elranex.sdk.model.exceptions.DtModelException {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (Variable v : vars) {
            names.add(v.getName());
        }
        return names;
    }

    /** The names of the variables, in order (the stand-in's lists name top-level variables only, so the options change nothing). */
    public static java.util.List<String> getVariableNameList(java.util.List<? extends Variable> vars, String prefix,
            boolean topLevel, boolean members) throws VariableException, com.elranex.sdk.model.exceptions.DtModelException {
        return getVariableNameList(vars);
    }

    /** The variable of that name in the list, or null. */
    public static Variable findVariable(java.util.List<? extends Variable> vars, String name) {
        for (Variable v : vars) {
            if (v.getName().equals(name)) {
                return v;
            }
        }
        return null;
    }

    /** The component's parameter at the path (agg.member, arr[1] for an element, 0-based); throws when none. */
    public static Variable findVariable(com.elranex.sdk.model.DtComponent component, String path)
            throws VariableException {
        VariableReference ref = new VariableReference(component, path);
        int[] idx = ref.getIndexes();
        return idx == null ? ref.getVariable() : ((ArrayVariable) ref.getVariable()).getElement(idx);
    }

    /** The variable at the path in the collection (agg.member, arr[1] for an element, 0-based); throws when none. */
    public static Variable findVariable(VariableCollection variables, String path) throws VariableException {
        VariableReference ref = new VariableReference(variables, path);
        int[] idx = ref.getIndexes();
        return idx == null ? ref.getVariable() : ((ArrayVariable) ref.getVariable()).getElement(idx);
    }

    /** The indexes in a name such as a[1] or a[1,2] (a[1][2]), or null when it has none. */
    public static int[] getArrayIndexesFromName(String name) {
        int br = name.indexOf('[');
        if (br < 0) {
            return null;
        }
        String[] idx = name.substring(br + 1, name.lastIndexOf(']')).split("\\]\\s*\\[|,");
        int[] result = new int[idx.length];
        for (int i = 0; i < idx.length; i++) {
            result[i] = Integer.parseInt(idx[i].trim());
        }
        return result;
    }

    /** The variable of that name among the variables; throws when none. */
    public static Variable findVariable(java.util.Collection<? extends Variable> vars, String name)
            throws VariableException {
        for (Variable v : vars) {
            if (v.getName().equals(name)) {
                return v;
            }
        }
        throw new VarElementNotFoundException("No variable " + name);
    }

    /** The member that the rest of the path (path[1], path[2]...) names within the aggregate. */
    public static Variable resolveMemberPath(Variable var, String[] path) throws VariableException {
        for (int i = 1; i < path.length; i++) {
            if (!(var instanceof AggregateVariable)) {
                throw new VarElementNotFoundException(var.getName() + " has no member " + path[i]);
            }
            var = ((AggregateVariable) var).getMember(path[i]);
        }
        return var;
    }

    /** The names along a dotted path: agg.a[1] gives {agg, a[1]}. */
    public static String[] splitVariablePath(String path) {
        return path.trim().split("\\s*\\.\\s*");
    }

    /** Takes the indexes off the path's last name and returns them (null when it has none). */
    public static int[] extractArrayIndexes(String[] path) {
        int last = path.length - 1;
        int[] idx = getArrayIndexesFromName(path[last]);
        path[last] = trimArrayIndexesFromName(path[last]);
        return idx;
    }

    /** The variables whose mode is not the given one. */
    public static java.util.Collection filterNotMode(java.util.Collection vars, int mode) {
        java.util.List<Variable> result = new java.util.ArrayList<>();
        for (Object o : vars) {
            if (((Variable) o).getMode() != mode) {
                result.add((Variable) o);
            }
        }
        return result;
    }

    /** The variables of that mode. */
    public static java.util.Collection filterMode(java.util.Collection vars, int mode) {
        java.util.List<Variable> result = new java.util.ArrayList<>();
        for (Object o : vars) {
            if (((Variable) o).getMode() == mode) {
                result.add((Variable) o);
            }
        }
        return result;
    }

    /** The variables of that datatype (com.elranex.datatype.File). */
    public static java.util.Collection filterType(java.util.Collection vars, String type) {
        java.util.List<Variable> result = new java.util.ArrayList<>();
        for (Object o : vars) {
            if (type.equals(((Variable) o).getType())) {
                result.add((Variable) o);
            }
        }
        return result;
    }

    /** The variables not of that datatype. */
    public static java.util.Collection filterNotType(java.util.Collection vars, String type) {
        java.util.List<Variable> result = new java.util.ArrayList<>();
        for (Object o : vars) {
            if (!type.equals(((Variable) o).getType())) {
                result.add((Variable) o);
            }
        }
        return result;
    }

    /** The word for a mode: input, output, in-out or local. */
    public static String getModeDesc(int mode) {
        return mode >= 1 && mode <= 4 ? new String[] {"input", "output", "in-out", "local"}[mode - 1] : "unknown";
    }

    /** The variables whose mode is one of the modes. */
    public static java.util.List<com.elranex.sdk.model.DtVariable> filterMode(
            java.util.List<com.elranex.sdk.model.DtVariable> vars, int[] modes) {
        java.util.List<com.elranex.sdk.model.DtVariable> result = new java.util.ArrayList<>();
        for (com.elranex.sdk.model.DtVariable v : vars) {
            if (java.util.Arrays.stream(modes).anyMatch(m -> m == v.getMode())) {
                result.add(v);
            }
        }
        return result;
    }

    /** The text made a valid variable name: other characters become _, and a leading digit gets a _ before it. */
    public static String getValidVariableName(String text) {
        String name = text.trim().replaceAll("[^A-Za-z0-9_]", "_");
        return name.isEmpty() || Character.isDigit(name.charAt(0)) ? "_" + name : name;
    }

    /** The indexes written as "1,2" (no brackets). */
    public static String indexesToString(int[] indexes) {
        StringBuilder sb = new StringBuilder();
        for (int i : indexes) {
            sb.append(sb.length() == 0 ? "" : ",").append(i);
        }
        return sb.toString();
    }

    /**
     * Sets the array's elements from a block of texts: a 1-D array takes them in row order; a 2-D array
     * takes block row r, column c as element [r][c], or as [c][r] when the block lies the other way.
     */
    public static void setArrayFromString(String[][] values, com.elranex.sdk.model.DtArrayVariable array)
            throws VariableException {
        int[] dims = array.getDimSize();
        boolean transposed = dims.length == 2 && values.length > 0 && dims[0] != values.length
                && dims[0] == values[0].length && dims[1] == values.length;
        int flat = 0;
        for (int r = 0; r < values.length; r++) {
            for (int c = 0; c < values[r].length; c++, flat++) {
                if (dims.length == 2) {
                    int i = transposed ? c : r;
                    int j = transposed ? r : c;
                    if (i < dims[0] && j < dims[1]) {
                        array.getValueObj(i, j).setValue(values[r][c]);
                    }
                } else if (flat < array.getSize()) {
                    array.getValueObj(flat).setValue(values[r][c]);
                }
            }
        }
    }

    /** The array's values as nested Java arrays, one level a dimension, of the values' texts. */
    public static Object getArrayAsArrayObject(com.elranex.sdk.model.DtArrayVariable array) throws VariableException {
        return arrayObject(array, array.getDimSize(), 0, new int[array.getDimSize().length]);
    }

    private static Object arrayObject(com.elranex.sdk.model.DtArrayVariable array, int[] dims, int d, int[] at)
            throws VariableException {
        Object[] level = d == dims.length - 1 ? new String[dims[d]] : new Object[dims[d]];
        for (int i = 0; i < dims[d]; i++) {
            at[d] = i;
            level[i] = d == dims.length - 1 ? array.getValueObj(at.clone()).getAsString() : arrayObject(array, dims, d + 1, at);
        }
        return level;
    }

    /** Sizes the array as the nested arrays lie and sets its values from their texts. */
    public static void setArrayFromArrayObject(com.elranex.sdk.model.DtArrayVariable array, Object values)
            throws VariableException {
        java.util.List<Integer> dims = new java.util.ArrayList<>();
        for (Object level = values; level instanceof Object[]; level = ((Object[]) level).length > 0 ? ((Object[]) level)[0] : null) {
            dims.add(((Object[]) level).length);
        }
        array.setDimSize(dims.stream().mapToInt(Integer::intValue).toArray());
        setFromArrayObject(array, values, new int[dims.size()], 0);
    }

    private static void setFromArrayObject(com.elranex.sdk.model.DtArrayVariable array, Object values, int[] at, int d)
            throws VariableException {
        Object[] level = (Object[]) values;
        for (int i = 0; i < level.length; i++) {
            at[d] = i;
            if (d == at.length - 1) {
                array.getValueObj(at.clone()).setValue(String.valueOf(level[i]));
            } else {
                setFromArrayObject(array, level[i], at, d + 1);
            }
        }
    }

    /** Sets the array's dimensions and elements from a Java array of any element type (nested for more dimensions). */
    public static void setArrayFromArrayObject(ArrayVariable array, Object values) throws VariableException {
        java.util.List<Integer> dims = new java.util.ArrayList<>();
        for (Object level = values; level != null && level.getClass().isArray();
                level = java.lang.reflect.Array.getLength(level) > 0 ? java.lang.reflect.Array.get(level, 0) : null) {
            dims.add(java.lang.reflect.Array.getLength(level));
        }
        array.setDimSize(dims.stream().mapToInt(Integer::intValue).toArray());
        fillFromArray(array, values, new int[dims.size()], 0);
    }

    private static void fillFromArray(ArrayVariable array, Object values, int[] at, int d) throws VariableException {
        for (int i = 0; i < java.lang.reflect.Array.getLength(values); i++) {
            at[d] = i;
            Object v = java.lang.reflect.Array.get(values, i);
            if (d == at.length - 1) {
                array.getValueObj(at.clone()).setValue(v == null ? "" : v);
            } else {
                fillFromArray(array, v, at, d + 1);
            }
        }
    }

    /** The names joined by dots. */
    public static String getVariablePathAsString(java.util.List<String> names) {
        return String.join(".", names);
    }

    /** The variables from the top-level one down to the variable itself. */
    public static java.util.List<Variable> getVariablePath(Variable var) {
        java.util.LinkedList<Variable> path = new java.util.LinkedList<>();
        for (Variable v = var; v != null; v = v.getParentVariable()) {
            path.addFirst(v);
        }
        return path;
    }

    /**
     * Adds the member to the component under aggregates named as the parents (top-level first),
     * making those that the component lacks.
     */
    public static void createAggregateMember(com.elranex.sdk.model.DtComponent component, java.util.List parents,
            com.elranex.sdk.model.DtVariable member) throws com.elranex.sdk.model.exceptions.DtModelException {
        com.elranex.sdk.model.DtAggregateVariable agg = null;
        for (Object o : parents) {
            Variable p = (Variable) o;
            boolean has = agg == null ? component.hasParameter(p.getName()) : agg.hasMember(p.getName());
            com.elranex.sdk.model.DtAggregateVariable next;
            if (has) {
                Variable v = agg == null ? component.getParameter(p.getName()) : agg.getMember(p.getName());
                if (!(v instanceof com.elranex.sdk.model.DtAggregateVariable)) {
                    throw new com.elranex.sdk.model.exceptions.DtModelException(p.getName() + " is not an aggregate");
                }
                next = (com.elranex.sdk.model.DtAggregateVariable) v;
            } else {
                next = com.elranex.sdk.model.DtModelManager.createAggregateVariable(p.getName(),
                        com.elranex.sdk.model.DtVariable.ROLE_PARAMETER, p.getMode());
                if (agg == null) {
                    component.addParameter(next);
                } else {
                    agg.addMember(next);
                }
            }
            agg = next;
        }
        if (agg.hasMember(member.getName())) {
            throw new com.elranex.sdk.model.exceptions.DtModelException(member.getName() + " already exists in " + agg.getName());
        }
        agg.addMember(member);
    }

    /** The name without its indexes: a[1] gives a. */
    public static String trimArrayIndexesFromName(String name) {
        int br = name.indexOf('[');
        return br < 0 ? name : name.substring(0, br).trim();
    }

    /** A basic symbol in a text: {var path}, the path (x, agg.member, a[1]) in group 1. */
    public static final java.util.regex.Pattern BASIC_SYMBOL = java.util.regex.Pattern.compile("\\{var\\s+([^}]+?)\\s*\\}");

    /** The text with each {var path} replaced by the value of that parameter of the run's context. */
    public static String substituteBasicSymbolics(String text, com.elranex.sdk.runtime.RuntimeEnv env, boolean strict)
            throws SubstitutionException {
        return substituteBasicSymbolics(text, env.getContext().getList(), strict);
    }

    /**
     * The text with each {var path} replaced by the value of that variable (a scalar, an array element);
     * a symbol that names none stays as it is, or, when strict, throws.
     */
    public static String substituteBasicSymbolics(String text, java.util.List<? extends Variable> vars, boolean strict)
            throws SubstitutionException {
        if (text == null) {
            return null;
        }
        java.util.regex.Matcher m = BASIC_SYMBOL.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = m.group();
            try {
                String[] names = splitVariablePath(m.group(1));
                int[] idx = extractArrayIndexes(names);
                Variable v = resolveMemberPath(findVariable((java.util.Collection<? extends Variable>) vars, names[0]), names);
                value = (idx == null ? ((ScalarVariable) v).getValueObj() : ((ArrayVariable) v).getValueObj(idx))
                        .getAsString();
            } catch (RuntimeException e) {
                if (strict) {
                    throw new SubstitutionException(e, "Cannot substitute " + value + ": " + e.getMessage());
                }
            }
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
