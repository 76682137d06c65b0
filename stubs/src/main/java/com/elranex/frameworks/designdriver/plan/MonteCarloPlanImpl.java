// Stand-in for the host's Monte Carlo plan: its sampling technique draws points of the random variables; one sub-flow run a point.
package com.elranex.frameworks.designdriver.plan;

import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.parameters.DesignParameter;
import com.elranex.sdk.designdriver.techniques.SamplingTechnique;
import com.elranex.sdk.runtime.Context;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MonteCarloPlanImpl extends RandomPlanImpl {
    /** The component property (aggregate) holding the plan, beside its reliability plan's. */
    public static final String MCS_PLAN_PROPERTY = "MCS Plan";

    public MonteCarloPlanImpl() {
        super(new PlanResultsImpl());
    }

    protected String getPlanPropertyTag() {
        return MCS_PLAN_PROPERTY;
    }

    /** Runs the sub-flow at each sample; a failed run is logged and the next one runs. The parameters keep their values. */
    protected Context runTechnique() throws DesignDriverException {
        if (!(technique instanceof SamplingTechnique)) {
            throw new DesignDriverException(technique.getName() + " is not a sampling technique");
        }
        List<DesignParameter> vars = getRandomVariables();
        double[][] samples = ((SamplingTechnique) technique).generateSamples(getDistributions());
        for (double[] sample : samples) {
            Map<String, Double> point = new LinkedHashMap<>();
            for (int i = 0; i < vars.size(); i++) {
                point.put(vars.get(i).getName(), sample[i]);
            }
            try {
                runDesignPoint(point);
            } catch (DesignDriverException e) {
                runEnv.getJobLog().logWarn("Run " + results.getNumberOfRuns() + " failed: " + e.getMessage());
            }
        }
        return new Context();
    }
}
