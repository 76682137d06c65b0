// Stand-in for the host's first-order reliability method plug-in (FORM): the most probable point of each response limit by HL-RF in standard normal space (Apache Commons Math distributions), beta and the probability of failure.
package com.elranex.plugin.reliability;

import com.elranex.frameworks.designdriver.plan.RandomPlanImpl;
import com.elranex.frameworks.designdriver.plan.ReliabilityPlanResults;
import com.elranex.frameworks.designdriver.techniques.OptionImpl;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.parameters.DesignParameter;
import com.elranex.sdk.designdriver.plan.ReliabilityPlan;
import com.elranex.sdk.designdriver.techniques.AbstractDesignTechnique;
import com.elranex.sdk.designdriver.techniques.ReliabilityTechnique;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Value;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.distribution.RealDistribution;

public class FORM extends AbstractDesignTechnique implements ReliabilityTechnique {
    static final String MAX_ITERATIONS = "Max Iterations";
    static final String TOLERANCE = "Convergence Tolerance";
    /** The step in standard normal space of the finite-difference gradient. */
    private static final double STEP = 1e-4;
    private static final NormalDistribution PHI = new NormalDistribution(null, 0, 1);

    private List<DesignParameter> vars;
    private RealDistribution[] dists;

    public FORM() {
        addOption(new OptionImpl(MAX_ITERATIONS, Value.INTEGER, "20"));
        addOption(new OptionImpl(TOLERANCE, Value.REAL, "1e-4"));
    }

    /** Per response: Pf is the sum over its limits of Phi(-beta); the most probable point is that of the likelier failure. */
    public void execute(ReliabilityPlan plan) throws DesignDriverException {
        vars = plan.getRandomVariables();
        dists = new RealDistribution[vars.size()];
        for (int i = 0; i < dists.length; i++) {
            dists[i] = RandomPlanImpl.getDistribution(vars.get(i));
        }
        Map<String, Map<String, Double>> hash = ((ReliabilityPlanResults) plan.getPlanResults()).getReliabilityHash();
        for (DesignParameter response : plan.getResponses()) {
            double pf = 0;
            double[] mpp = null;
            double worst = -1;
            for (String side : new String[] {ReliabilityPlan.LOWER_LIMIT, ReliabilityPlan.UPPER_LIMIT}) {
                double limit = RandomPlanImpl.getLimit(response, side);
                if (!Double.isNaN(limit)) {
                    double[] u = new double[vars.size()];
                    double beta = mostProbablePoint(plan, response.getName(), limit, side.equals(ReliabilityPlan.LOWER_LIMIT) ? 1 : -1, u);
                    double p = PHI.cumulativeProbability(-beta);
                    pf += p;
                    if (p > worst) {
                        worst = p;
                        mpp = u;
                    }
                }
            }
            if (mpp != null) {
                Map<String, Double> stats = ReliabilityPlanResults.reliability(Math.min(pf, 1));
                for (int i = 0; i < mpp.length; i++) {
                    stats.put(vars.get(i).getName() + " at MPP", x(i, mpp[i]));
                }
                hash.put(response.getName(), stats);
            }
        }
    }

    private double x(int i, double u) {
        return dists[i].inverseCumulativeProbability(PHI.cumulativeProbability(u));
    }

    /** G(u) = sign * (response - limit), safe where G >= 0. */
    private double g(ReliabilityPlan plan, String response, double limit, double sign, double[] u) throws DesignDriverException {
        Map<String, Double> point = new LinkedHashMap<>();
        for (int i = 0; i < u.length; i++) {
            point.put(vars.get(i).getName(), x(i, u[i]));
        }
        Context out = plan.runDesignPoint(point);
        return sign * (((ScalarVariable) out.get(response)).getValueObj().getAsReal() - limit);
    }

    /** HL-RF from the origin; leaves the most probable point in u and gives beta (negative when the origin fails). */
    private double mostProbablePoint(ReliabilityPlan plan, String response, double limit, double sign, double[] u)
            throws DesignDriverException {
        int maxIterations = getOption(MAX_ITERATIONS).getAsInt();
        double tolerance = getOption(TOLERANCE).getAsReal();
        double g0 = Double.NaN;
        for (int k = 0; k < maxIterations; k++) {
            double g = g(plan, response, limit, sign, u);
            if (k == 0) {
                g0 = g;
            }
            double[] grad = new double[u.length];
            double norm2 = 0;
            double dot = 0;
            for (int i = 0; i < u.length; i++) {
                double[] v = u.clone();
                v[i] += STEP;
                grad[i] = (g(plan, response, limit, sign, v) - g) / STEP;
                norm2 += grad[i] * grad[i];
                dot += grad[i] * u[i];
            }
            if (norm2 == 0) {
                throw new DesignDriverException("FORM: " + response + " does not change with the random variables");
            }
            double move = 0;
            for (int i = 0; i < u.length; i++) {
                double next = (dot - g) / norm2 * grad[i];
                move += (next - u[i]) * (next - u[i]);
                u[i] = next;
            }
            if (Math.sqrt(move) < tolerance) {
                double beta = 0;
                for (double ui : u) {
                    beta += ui * ui;
                }
                return Math.copySign(Math.sqrt(beta), g0);
            }
        }
        throw new DesignDriverException("FORM: the most probable point of " + response + " was not found in "
                + maxIterations + " iterations");
    }
}
