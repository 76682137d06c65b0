// Stand-in for the host's DOE factor: a design parameter of category Factor whose parameter the plan resolves.
package com.elranex.frameworks.designdriver.parameters;

import com.elranex.frameworks.designdriver.plan.DOEPlanImpl;
import com.elranex.sdk.designdriver.plan.DOEPlan;
import com.elranex.sdk.designdriver.parameters.Factor;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;

public class FactorImpl extends DesignParameterImpl implements Factor {
    private final DOEPlanImpl plan;

    public FactorImpl(DOEPlanImpl plan, String name) {
        super(name, DOEPlan.FACTOR);
        this.plan = plan;
    }

    public VariableReference getVariableReference() throws VariableException {
        return plan.getVariableReference(getName());
    }

    public void setAttributeValue(String name, Object value, boolean notify) throws VariableException {
        setAttributeValue(name, value);
    }
}
