// Stand-in for the host's base of probabilistic plans: random variables with distributions and responses with limits; each sub-flow run's values kept in the plan's results.
package com.elranex.frameworks.designdriver.plan;

import com.elranex.frameworks.designdriver.parameters.DesignParameterImpl;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.parameters.DesignParameter;
import com.elranex.sdk.designdriver.plan.PlanResults;
import com.elranex.sdk.designdriver.plan.ReliabilityPlan;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.Variable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.distribution.LogNormalDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.distribution.RealDistribution;
import org.apache.commons.math3.distribution.UniformRealDistribution;

public abstract class RandomPlanImpl extends DesignPlanImpl {
    /** The execution option of parallel runs (the stand-in's sub-flows run one after another). */
    public static final String PARALLEL = "parallel";
    /** The member of a results parameter that holds the summary of the run. */
    public static final String EXECUTION_SUMMARY = "Execution Summary";

    protected final PlanResultsImpl results;
    /** The run the plan executes in; null at design time. */
    protected RuntimeEnv runEnv;

    protected RandomPlanImpl(PlanResultsImpl results) {
        this.results = results;
        setExecutionOption(PARALLEL, false);
    }

    public PlanResults getPlanResults() {
        return results;
    }

    public List<DesignParameter> getRandomVariables() {
        return getDesignParameters(ReliabilityPlan.RANDOM_VARIABLE);
    }

    public List<DesignParameter> getResponses() {
        return getDesignParameters(ReliabilityPlan.RESPONSE);
    }

    public DesignParameter addRandomVariable(String name, String distribution, double mean, double standardDeviation)
            throws DesignDriverException {
        DesignParameterImpl p = new DesignParameterImpl(name, ReliabilityPlan.RANDOM_VARIABLE);
        p.setAttributeValue(ReliabilityPlan.DISTRIBUTION, distribution);
        p.setAttributeValue(ReliabilityPlan.MEAN, mean);
        p.setAttributeValue(ReliabilityPlan.STANDARD_DEVIATION, standardDeviation);
        addDesignParameter(p);
        return p;
    }

    public DesignParameter addResponse(String name, double lowerLimit, double upperLimit) throws DesignDriverException {
        DesignParameterImpl p = new DesignParameterImpl(name, ReliabilityPlan.RESPONSE);
        p.setAttributeValue(ReliabilityPlan.LOWER_LIMIT, lowerLimit);
        p.setAttributeValue(ReliabilityPlan.UPPER_LIMIT, upperLimit);
        addDesignParameter(p);
        return p;
    }

    /** The random variable's distribution, from its mean and standard deviation. */
    public static RealDistribution getDistribution(DesignParameter rv) throws DesignDriverException {
        String kind = rv.getAttribute(ReliabilityPlan.DISTRIBUTION).getAsString();
        double m = rv.getAttribute(ReliabilityPlan.MEAN).getAsReal();
        double s = rv.getAttribute(ReliabilityPlan.STANDARD_DEVIATION).getAsReal();
        if (!(s > 0)) {
            throw new DesignDriverException(rv.getName() + ": the standard deviation must be above 0");
        }
        if (ReliabilityPlan.NORMAL.equalsIgnoreCase(kind)) {
            return new NormalDistribution(null, m, s);
        } else if (ReliabilityPlan.LOGNORMAL.equalsIgnoreCase(kind) && m > 0) {
            double shape = Math.sqrt(Math.log(1 + s * s / (m * m)));
            return new LogNormalDistribution(null, Math.log(m) - shape * shape / 2, shape);
        } else if (ReliabilityPlan.UNIFORM.equalsIgnoreCase(kind)) {
            double halfWidth = s * Math.sqrt(3);
            return new UniformRealDistribution(null, m - halfWidth, m + halfWidth);
        }
        throw new DesignDriverException(rv.getName() + ": no " + kind + " distribution of mean " + m);
    }

    public List<RealDistribution> getDistributions() throws DesignDriverException {
        List<RealDistribution> d = new ArrayList<>();
        for (DesignParameter rv : getRandomVariables()) {
            d.add(getDistribution(rv));
        }
        return d;
    }

    /** The response's limit on that side (LOWER_LIMIT or UPPER_LIMIT); NaN for none. */
    public static double getLimit(DesignParameter response, String side) {
        Value v = response.getAttribute(side);
        return v == null || v.getAsString().trim().isEmpty() ? Double.NaN : v.getAsReal();
    }

    /** True when the value lies within the response's limits. */
    public static boolean isSafe(DesignParameter response, double value) {
        double lower = getLimit(response, ReliabilityPlan.LOWER_LIMIT);
        double upper = getLimit(response, ReliabilityPlan.UPPER_LIMIT);
        return !(value < lower) && !(value > upper);
    }

    /** This plan's random variables and responses become copies of the other plan's. */
    void copyParameters(RandomPlanImpl from) {
        for (DesignParameter p : getDesignParameters()) {
            removeDesignParameter(p);
        }
        for (DesignParameter p : from.getDesignParameters()) {
            DesignParameterImpl copy = new DesignParameterImpl(p.getName(), p.getCategory());
            for (String a : p.getAttributeNames()) {
                copy.setAttributeValue(a, p.getAttribute(a));
            }
            addDesignParameter(copy);
        }
        component = from.component;
    }

    /** The random variables at their means. */
    protected Map<String, Double> getStartPoint() throws DesignDriverException {
        Map<String, Double> point = new LinkedHashMap<>();
        for (DesignParameter rv : getRandomVariables()) {
            point.put(rv.getName(), rv.getAttribute(ReliabilityPlan.MEAN).getAsReal());
        }
        return point;
    }

    public void executePlan(RuntimeEnv env, Object progress) throws DesignDriverException {
        runEnv = env;
        results.clearRuns();
        super.executePlan(env, progress);
    }

    /** Runs the point and keeps its random variables' and responses' values (or its failure) in the results. */
    public Context runDesignPoint(Map<String, Double> values) throws DesignDriverException {
        Context out;
        try {
            out = super.runDesignPoint(values);
        } catch (DesignDriverException e) {
            results.addFailedRun();
            throw e;
        }
        Map<String, Double> run = new LinkedHashMap<>(values);
        for (DesignParameter r : getResponses()) {
            if (!(out.get(r.getName()) instanceof ScalarVariable)) {
                throw new DesignDriverException("The response " + r.getName() + " is not a scalar parameter");
            }
            run.put(r.getName(), ((ScalarVariable) out.get(r.getName())).getValueObj().getAsReal());
        }
        results.addRun(run);
        return out;
    }

    /** Logs the summary in the job log and writes it into the run's results parameter of that tag, where it has one. */
    public void writeResults(String resultsTag, String summary) throws DesignDriverException {
        if (runEnv == null) {
            return;
        }
        for (String line : summary.split("\n")) {
            runEnv.getJobLog().logInfo(line);
        }
        Context ctx = runEnv.getContext();
        if (ctx.hasParameterByTag(resultsTag)) {
            Variable member = ((AggregateVariable) ctx.getParameterByTag(resultsTag)).getMember(EXECUTION_SUMMARY);
            ((ScalarVariable) member).getValueObj().setValue(summary);
        }
    }
}
