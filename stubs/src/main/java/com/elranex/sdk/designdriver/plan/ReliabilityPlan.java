// Stand-in for the host's reliability plan: random variables with distributions, responses with limits, a reliability technique or a Monte Carlo sub-plan.
package com.elranex.sdk.designdriver.plan;

import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.parameters.DesignParameter;

import java.util.List;

public interface ReliabilityPlan extends DesignPlan {
    String RELIABILITY_TECHNIQUE = "Reliability Technique";
    String SAMPLING_TECHNIQUE = "Sampling Technique";
    String RANDOM_VARIABLE = "Random Variable";
    String RESPONSE = "Response";
    String DISTRIBUTION = "Distribution";
    String MEAN = "Mean";
    String STANDARD_DEVIATION = "Standard Deviation";
    /** A response fails below its lower limit or above its upper limit; NaN leaves a side open. */
    String LOWER_LIMIT = "Lower Limit";
    String UPPER_LIMIT = "Upper Limit";
    String NORMAL = "Normal";
    String LOGNORMAL = "Lognormal";
    String UNIFORM = "Uniform";
    /** The distributions a random variable may have (each given by its mean and standard deviation). */
    String[] DISTRIBUTIONS = {NORMAL, LOGNORMAL, UNIFORM};

    List<DesignParameter> getRandomVariables();

    List<DesignParameter> getResponses();

    DesignParameter addRandomVariable(String name, String distribution, double mean, double standardDeviation)
            throws DesignDriverException;

    DesignParameter addResponse(String name, double lowerLimit, double upperLimit) throws DesignDriverException;

    /** The Monte Carlo sub-plan that a sampling technique runs, or null. */
    DesignPlan getMCSPlan();

    /** Makes the Monte Carlo sub-plan from this plan, where it has none and its technique is not a reliability technique. */
    void createMCSPlan() throws DesignDriverException;
}
