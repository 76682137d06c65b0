// Stand-in for the host's results of a plan's run: each parameter's values over the successful runs, the failed runs, the start.
package com.elranex.sdk.designdriver.plan;

import com.elranex.common.utils.DoubleArrayList;
import com.elranex.common.utils.IntegerArrayList;

import java.util.Date;
import java.util.HashMap;

public interface PlanResults {
    /** Parameter name to its values, one a successful run, in run order (factors and responses). */
    HashMap<String, DoubleArrayList> getRunResults();

    /** The values of one parameter, or null. */
    DoubleArrayList getRunResults(String name);

    /** The numbers (1, 2, ...) of the runs that failed. */
    IntegerArrayList getFailedRuns();

    /** Every run made, failed ones included. */
    int getNumberOfRuns();

    Date getStartTime();

    void setStartTime(Date start);

    /** Each result parameter's statistics by name (e.g. a response's "Mean"), as a results processor set them. */
    java.util.Map<String, java.util.Map<String, Double>> getResultParameterHash();
}
