// Stand-in for the host's DOE factor: a parameter varied by a DOE technique, attributes Lower, Upper, "# Levels", Relation, Baseline.
package com.elranex.sdk.designdriver.parameters;

import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;

public interface Factor extends DesignParameter {
    String LOWER = "Lower";
    String UPPER = "Upper";
    String LEVELS = "# Levels";
    String RELATION = "Relation";
    String BASELINE = "Baseline";

    /** The parameter the factor varies: of the plan's component, or of its run. */
    VariableReference getVariableReference() throws VariableException;

    /** Sets an attribute; the flag (tell the plan's listeners) is not used by the stand-in. */
    void setAttributeValue(String name, Object value, boolean notify) throws VariableException;
}
