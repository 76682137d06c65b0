// Stand-in for the host's results processor of a design plan: the statistics and summary of a plan's runs.
package com.elranex.sdk.designdriver.plan;

import com.elranex.sdk.designdriver.exceptions.DesignDriverException;

public interface ResultsProcessor {
    void initialize(DesignPlan plan);

    /** Works out the results of the plan's runs and writes them into the results parameter. */
    void execute() throws DesignDriverException;

    /** The tag of the component parameter (aggregate) holding the results. */
    String getResultsParameterTag();
}
