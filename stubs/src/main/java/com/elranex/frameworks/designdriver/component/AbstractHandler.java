// Stand-in for the host's design-driver handler: keeps the component's plan, stored when the component is added.
package com.elranex.frameworks.designdriver.component;

import com.elranex.sdk.component.DefaultComponentHandler;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.plan.DesignPlan;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ProgressRange;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.exceptions.DtModelException;

public abstract class AbstractHandler extends DefaultComponentHandler {
    protected DesignPlan plan;

    /** The component's plan: the stored one, or a new one. */
    protected abstract DesignPlan newPlan(DtComponent component) throws DesignDriverException, DtModelException;

    /** A new component gets its plan (with the default technique) stored at once. */
    public void addedToModel() throws SDKException {
        plan = readPlan();
        plan.store(myComponent);
    }

    public void modelLoaded(ProgressRange range) throws SDKException {
        plan = readPlan();
    }

    private DesignPlan readPlan() throws SDKException {
        try {
            return newPlan(myComponent);
        } catch (DtModelException e) {
            throw new SDKException(e, "Cannot read the plan of " + myComponent.getName());
        }
    }
}
