// Stand-in for the host's results processor of a Monte Carlo plan: each response's statistics over the samples and the probability of meeting its limits.
package com.elranex.frameworks.designdriver.utils;

import com.elranex.common.utils.DoubleArrayList;
import com.elranex.frameworks.designdriver.plan.MonteCarloPlanImpl;
import com.elranex.frameworks.designdriver.plan.RandomPlanImpl;
import com.elranex.frameworks.designdriver.plan.ReliabilityPlanImpl;
import com.elranex.frameworks.designdriver.plan.ReliabilityPlanResults;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.parameters.DesignParameter;
import com.elranex.sdk.designdriver.plan.DesignPlan;
import com.elranex.sdk.designdriver.plan.PlanResults;
import com.elranex.sdk.designdriver.plan.ResultsProcessor;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

public class MCSResultsProcessor implements ResultsProcessor {
    public static final String MEAN = "Mean";
    public static final String STANDARD_DEVIATION = "Standard Deviation";
    public static final String MINIMUM = "Minimum";
    public static final String MAXIMUM = "Maximum";
    public static final String SKEWNESS = "Skewness";
    public static final String KURTOSIS = "Kurtosis";

    private MonteCarloPlanImpl plan;

    public void initialize(DesignPlan plan) {
        this.plan = (MonteCarloPlanImpl) plan;
    }

    /** The sub-plan's results go into its reliability component's results parameter. */
    public String getResultsParameterTag() {
        return ReliabilityPlanImpl.RESULTS_PARAMETER;
    }

    /** Sets each response's statistics over the successful samples in the plan's result hash; a line a response. */
    public void execute() throws DesignDriverException {
        PlanResults r = plan.getPlanResults();
        Map<String, Map<String, Double>> hash = r.getResultParameterHash();
        hash.clear();
        StringBuilder s = new StringBuilder(RBDResultsProcessor.heading(plan, "Sampling") + ": "
                + r.getNumberOfRuns() + " sample(s), " + r.getFailedRuns().size() + " failed");
        for (DesignParameter response : plan.getResponses()) {
            DoubleArrayList values = r.getRunResults(response.getName());
            if (values == null || values.size() == 0) {
                continue;
            }
            DescriptiveStatistics st = new DescriptiveStatistics(values.toArray());
            int safe = 0;
            for (double v : values.toArray()) {
                safe += RandomPlanImpl.isSafe(response, v) ? 1 : 0;
            }
            Map<String, Double> stats = new LinkedHashMap<>();
            stats.put(MEAN, st.getMean());
            stats.put(STANDARD_DEVIATION, st.getStandardDeviation());
            stats.put(MINIMUM, st.getMin());
            stats.put(MAXIMUM, st.getMax());
            stats.put(SKEWNESS, st.getSkewness());
            stats.put(KURTOSIS, st.getKurtosis());
            stats.put(ReliabilityPlanResults.PROBABILITY_OF_FAILURE, 1 - (double) safe / values.size());
            stats.put(ReliabilityPlanResults.RELIABILITY, (double) safe / values.size());
            hash.put(response.getName(), stats);
            s.append('\n').append(RBDResultsProcessor.line(response.getName(), stats));
        }
        plan.writeResults(getResultsParameterTag(), s.toString());
    }
}
