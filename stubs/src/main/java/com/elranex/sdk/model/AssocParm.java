// Stand-in for the host's association of a parameter with an approximation (one input or output).
package com.elranex.sdk.model;

import com.elranex.sdk.vars.VariableReference;

public class AssocParm {
    private final VariableReference ref;

    public AssocParm(VariableReference ref) {
        this.ref = ref;
    }

    public VariableReference getParameterRef() {
        return ref;
    }
}
