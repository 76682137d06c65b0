// Stand-in for the host's lookup of component parameters by path (a, agg.member, a[1] names the array a).
package com.elranex.sdk.vars;

import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtVariable;

import java.util.Collection;

public class ComponentParameterUtil {
    /**
     * The variable that the path names (indexes left off): among the component's parameters, then the
     * new ones an editor holds (by full path), then the parent's; null when none has it.
     */
    public static DtVariable getDtParameter(String path, DtComponent component, Collection<?> added,
            DtComponent parent) {
        String[] names = VariableUtil.splitVariablePath(VariableUtil.trimArrayIndexesFromName(path));
        DtVariable v = find(component, names);
        if (v == null && added != null) {
            String plain = String.join(".", names);
            for (Object o : added) {
                DtVariable a = (DtVariable) o;
                if (VariableUtil.getVariablePathAsString(a).equals(plain)) {
                    return a;
                }
                DtVariable m = a.getName().equals(names[0]) ? member(a, names) : null;
                if (m != null) {
                    return m;
                }
            }
        }
        return v == null && parent != null ? find(parent, names) : v;
    }

    /** The component's own parameter that the path names (indexes left off), or null. */
    public static DtVariable getDtParameter(String path, DtComponent component) {
        return getDtParameter(path, component, null, null);
    }

    /** The run context's variable that the path names, indexes left off ("files[1,2]" gives the array files). */
    public static Variable getRtParameter(String path, com.elranex.sdk.runtime.Context context) throws VariableException {
        String[] names = VariableUtil.splitVariablePath(VariableUtil.trimArrayIndexesFromName(path));
        Variable top = context.get(names[0]);
        if (top == null) {
            throw new VarElementNotFoundException("No parameter " + names[0]);
        }
        return VariableUtil.resolveMemberPath(top, names);
    }

    /** True when the path names a parameter of the component (or a member or element of one). */
    public static boolean isDtParameter(String path, DtComponent component) {
        return find(component, VariableUtil.splitVariablePath(VariableUtil.trimArrayIndexesFromName(path))) != null;
    }

    private static DtVariable find(DtComponent component, String[] names) {
        try {
            return component.hasParameter(names[0]) ? member(component.getParameter(names[0]), names) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static DtVariable member(DtVariable top, String[] names) {
        try {
            return (DtVariable) VariableUtil.resolveMemberPath(top, names);
        } catch (VariableException e) {
            return null;
        }
    }
}
