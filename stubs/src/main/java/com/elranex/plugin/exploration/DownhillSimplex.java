// Stand-in for the host's exploration strategy plug-in: minimises the weighted objectives, with penalties for constraints, within the bounds by a downhill simplex (Apache Commons Math).
package com.elranex.plugin.exploration;

import com.elranex.frameworks.designdriver.techniques.OptionImpl;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.parameters.DesignParameter;
import com.elranex.sdk.designdriver.plan.ExplorationPlan;
import com.elranex.sdk.designdriver.techniques.AbstractDesignTechnique;
import com.elranex.sdk.designdriver.techniques.ExplorationStrategy;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.VariableException;

import java.awt.Component;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.apache.commons.math3.exception.TooManyEvaluationsException;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.SimpleValueChecker;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.NelderMeadSimplex;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.SimplexOptimizer;

public class DownhillSimplex extends AbstractDesignTechnique implements ExplorationStrategy {
    static final String MAX_EVALUATIONS = "Max Evaluations";
    static final String TOLERANCE = "Convergence Tolerance";
    static final String PARALLEL = "Parallel Execution";
    /** Added to the merit per unit of constraint violation. */
    private static final double PENALTY = 1e6;

    public DownhillSimplex() {
        try {
            addOption(new OptionImpl(MAX_EVALUATIONS, Value.INTEGER, "1000"));
            addOption(new OptionImpl(TOLERANCE, Value.REAL, "1e-10"));
            addOption(new OptionImpl(PARALLEL, Value.BOOL, "false"));
        } catch (VariableException e) {
            throw new IllegalStateException(e);
        }
    }

    public JComponent getEditor(ExplorationPlan plan) throws DesignDriverException {
        return new DownhillSimplexEditor(this, plan);
    }

    /** The strategy opens no dialogs of its own. */
    public void setParentUI(Component parent) {
    }

    public boolean getParallelExecutionOption() {
        try {
            return getOption(PARALLEL).getAsBoolean();
        } catch (VariableException e) {
            return false;
        }
    }

    /** The editor writes into the plan and the options as it applies; nothing is held back here. */
    public void storeChanges() throws DesignDriverException {
    }

    /** A replaced strategy leaves nothing behind. */
    public void cleanupDeletedStrategy() throws DesignDriverException {
    }

    /** Carries a failed sub-flow run out of the optimiser's callback. */
    private static class RunFailure extends RuntimeException {
        RunFailure(DesignDriverException e) {
            super(e);
        }
    }

    public Context execute(ExplorationPlan plan) throws DesignDriverException {
        List<DesignParameter> vars = plan.getDesignVariables();
        if (vars.isEmpty() || plan.getObjectives().isEmpty() && plan.getConstraints().isEmpty()) {
            throw new DesignDriverException("The plan needs design variables and an objective or a constraint");
        }
        int n = vars.size();
        double[] lower = new double[n], start = new double[n], upper = new double[n], steps = new double[n];
        for (int i = 0; i < n; i++) {
            lower[i] = real(vars.get(i), ExplorationPlan.LOWER_BOUND);
            start[i] = real(vars.get(i), ExplorationPlan.START_VALUE);
            upper[i] = real(vars.get(i), ExplorationPlan.UPPER_BOUND);
            if (!(lower[i] <= start[i] && start[i] <= upper[i])) {
                throw new DesignDriverException("The start value of " + vars.get(i).getName() + " lies outside its bounds");
            }
            double range = upper[i] - lower[i];
            steps[i] = range > 0 && range < Double.POSITIVE_INFINITY ? 0.1 * range : Math.max(1, 0.1 * Math.abs(start[i]));
        }
        Context[] best = {null};
        double[] bestMerit = {Double.POSITIVE_INFINITY};
        ObjectiveFunction f = new ObjectiveFunction(x -> {
            Map<String, Double> point = new LinkedHashMap<>();
            for (int i = 0; i < n; i++) {
                if (x[i] < lower[i] || x[i] > upper[i]) {
                    return Double.POSITIVE_INFINITY;
                }
                point.put(vars.get(i).getName(), x[i]);
            }
            try {
                Context out = plan.runDesignPoint(point);
                double m = merit(plan, out);
                if (m < bestMerit[0] || best[0] == null) {
                    bestMerit[0] = m;
                    best[0] = out;
                }
                return m;
            } catch (DesignDriverException e) {
                throw new RunFailure(e);
            }
        });
        try {
            double tol = getOption(TOLERANCE).getAsReal();
            new SimplexOptimizer(new SimpleValueChecker(tol, tol)).optimize(new MaxEval(getOption(MAX_EVALUATIONS).getAsInt()),
                    f, GoalType.MINIMIZE, new InitialGuess(start), new NelderMeadSimplex(steps));
        } catch (TooManyEvaluationsException e) {
            // the best design found within the allowed evaluations is the result
        } catch (RunFailure e) {
            throw (DesignDriverException) e.getCause();
        } catch (VariableException e) {
            throw new DesignDriverException(e, "Bad strategy option: " + e.getMessage());
        }
        return best[0];
    }

    /** The weighted sum of the objectives (a maximised one counted negative) plus the constraint penalties. */
    private static double merit(ExplorationPlan plan, Context out) throws DesignDriverException {
        double m = 0;
        for (DesignParameter o : plan.getObjectives()) {
            double sign = ExplorationPlan.MAXIMIZE.equalsIgnoreCase(text(o, ExplorationPlan.DIRECTION)) ? -1 : 1;
            m += sign * real(o, ExplorationPlan.WEIGHT) * response(out, o.getName());
        }
        for (DesignParameter c : plan.getConstraints()) {
            double v = response(out, c.getName());
            double lo = real(c, ExplorationPlan.LOWER_BOUND);
            double hi = real(c, ExplorationPlan.UPPER_BOUND);
            m += PENALTY * ((v < lo ? lo - v : 0) + (v > hi ? v - hi : 0));
        }
        return m;
    }

    private static double response(Context out, String name) throws DesignDriverException {
        if (!(out.get(name) instanceof ScalarVariable)) {
            throw new DesignDriverException(name + " is not a scalar parameter of the component");
        }
        try {
            return out.getScalar(name).getValueObj().getAsReal();
        } catch (VariableException e) {
            throw new DesignDriverException(e, name + ": " + e.getMessage());
        }
    }

    private static double real(DesignParameter p, String attribute) throws DesignDriverException {
        try {
            return attribute(p, attribute).getAsReal();
        } catch (VariableException e) {
            throw new DesignDriverException(e, p.getName() + ": bad " + attribute);
        }
    }

    private static String text(DesignParameter p, String attribute) throws DesignDriverException {
        try {
            return attribute(p, attribute).getAsString();
        } catch (VariableException e) {
            throw new DesignDriverException(e, p.getName() + ": bad " + attribute);
        }
    }

    private static Value attribute(DesignParameter p, String attribute) throws DesignDriverException {
        if (p.getAttribute(attribute) == null) {
            throw new DesignDriverException(p.getName() + " has no " + attribute);
        }
        return p.getAttribute(attribute);
    }
}
