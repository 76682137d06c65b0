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

    /** The results of the runs, as the host's results store gave them; null before setResultSet. */
    protected com.elranex.sdk.frapi.FiperResultSet resultSet;

    /** Processes the plan (after its run, or as read from its component). */
    public void initialize(DesignPlan plan) {
        this.plan = plan;
    }

    /** The runs' results from the host's results store; the stand-in's plans keep their runs' values themselves. */
    public void setResultSet(com.elranex.sdk.frapi.FiperResultSet resultSet) throws DesignDriverException {
        this.resultSet = resultSet;
    }

    /** True when there are runs to process: rows of the result set, or else runs kept in the plan's results. */
    public boolean hasData() {
        if (resultSet != null) {
            return resultSet.getNumRows() > 0;
        }
        return plan != null && plan.getPlanResults() != null && plan.getPlanResults().getNumberOfRuns() > 0;
    }
}
