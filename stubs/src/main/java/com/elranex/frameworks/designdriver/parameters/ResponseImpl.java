// Stand-in for the host's DOE response: a design parameter of category Response whose parameter the plan resolves.
package com.elranex.frameworks.designdriver.parameters;

import com.elranex.frameworks.designdriver.plan.DOEPlanImpl;
import com.elranex.sdk.designdriver.plan.DOEPlan;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;

public class ResponseImpl extends DesignParameterImpl {
    private final DOEPlanImpl plan;

    public ResponseImpl(DOEPlanImpl plan, String name) {
        super(name, DOEPlan.RESPONSE);
        this.plan = plan;
    }

    public VariableReference getVariableReference() throws VariableException {
        return plan.getVariableReference(getName());
    }
}
