// Stand-in for the host's design-model utilities.
package com.elranex.sdk.model;

import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.vars.Variable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DtUtils {
    /**
     * The parameters that the component could take on: copies of its parent's parameters that it
     * does not have yet (a mutable list).
     */
    public static List<DtVariable> getPotentialParameters(DtComponent component) {
        List<DtVariable> result = new ArrayList<>();
        DtComponent parent = component.getParentComponent();
        if (parent != null) {
            for (DtVariable v : parent.getParameterList()) {
                if (!component.hasParameter(v.getName())) {
                    result.add(v.copy());
                }
            }
        }
        return result;
    }

    /** Adds to the component a copy of each variable, with its mode and type, that it has no parameter for. */
    public static void mergeParameters(DtComponent component, Collection<? extends Variable> vars)
            throws DtModelException {
        if (vars == null) {
            return;
        }
        for (Variable v : vars) {
            if (!component.hasParameter(v.getName())) {
                component.addParameter(((DtVariable) v).copy());
            }
        }
    }
}
