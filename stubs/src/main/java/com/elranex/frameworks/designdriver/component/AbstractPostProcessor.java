// Stand-in for the host's design-driver post-processor: its plan, the variables it shows in the data view, its results parameter.
package com.elranex.frameworks.designdriver.component;

import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.plan.DesignPlan;
import com.elranex.sdk.exception.IException;
import com.elranex.sdk.model.DtComponent;

import java.util.List;

public abstract class AbstractPostProcessor {
    protected DesignPlan plan;

    public abstract List getVariablesForDataView(DtComponent caller) throws IException;

    public abstract void execute() throws DesignDriverException;

    /** The tag of the parameter holding the results. */
    protected abstract String getResultsParameterTag();
}
