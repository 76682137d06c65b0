// Stand-in for the host's design-driver scripting API: the component's plan, stored on apply.
package com.elranex.sdk.designdriver.component;

import com.elranex.sdk.component.DefaultComponentAPI;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.plan.DesignPlan;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtComponent;

public abstract class AbstractDesignDriverAPI extends DefaultComponentAPI {
    protected DesignPlan plan;

    protected abstract DesignPlan createPlan() throws DesignDriverException;

    /** The kind of design driver, for messages. */
    protected abstract String getDriverType();

    protected void storePlan() throws SDKException {
        plan.store(component);
    }

    /** Binds the API to the component and reads its stored plan. */
    public void initialize(DtComponent component) throws SDKException {
        super.initialize(component);
        plan = createPlan();
        plan.restore(component);
    }

    public void apply() throws SDKException {
        try {
            storePlan();
        } catch (SDKException e) {
            throw new SDKException(e, "The " + getDriverType() + " plan cannot be applied: " + e.getMessage());
        }
    }
}
