// Stand-in for the host's results of a reliability plan: its runs, and each response's reliability (beta, probability of failure).
package com.elranex.frameworks.designdriver.plan;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.math3.distribution.NormalDistribution;

public class ReliabilityPlanResults extends PlanResultsImpl {
    public static final String BETA = "Beta";
    public static final String PROBABILITY_OF_FAILURE = "Probability of Failure";
    public static final String RELIABILITY = "Reliability";
    private static final NormalDistribution STANDARD_NORMAL = new NormalDistribution(null, 0, 1);

    private final Map<String, Map<String, Double>> reliabilityHash = new LinkedHashMap<>();
    private boolean visualPostProcessing;

    /** Each response's reliability results by name (BETA, PROBABILITY_OF_FAILURE, RELIABILITY, ...). */
    public Map<String, Map<String, Double>> getReliabilityHash() {
        return reliabilityHash;
    }

    /** The reliability results of a response of that probability of failure: beta = -PhiInv(Pf), reliability = 1 - Pf. */
    public static Map<String, Double> reliability(double probabilityOfFailure) {
        Map<String, Double> r = new LinkedHashMap<>();
        r.put(BETA, -STANDARD_NORMAL.inverseCumulativeProbability(probabilityOfFailure));
        r.put(PROBABILITY_OF_FAILURE, probabilityOfFailure);
        r.put(RELIABILITY, 1 - probabilityOfFailure);
        return r;
    }

    /** Sets each response's reliability from the probability of failure in a Monte Carlo plan's statistics. */
    public void calculateAndSetReliabilityHash(Map<String, Map<String, Double>> mcsHash) {
        reliabilityHash.clear();
        for (Map.Entry<String, Map<String, Double>> e : mcsHash.entrySet()) {
            Double pf = e.getValue().get(PROBABILITY_OF_FAILURE);
            if (pf != null) {
                reliabilityHash.put(e.getKey(), reliability(pf));
            }
        }
    }

    /** Whether the results are shown by a visual plug-in; kept only. */
    public void setVisualPostProcessing(boolean visual) {
        visualPostProcessing = visual;
    }

    public boolean isVisualPostProcessing() {
        return visualPostProcessing;
    }
}
