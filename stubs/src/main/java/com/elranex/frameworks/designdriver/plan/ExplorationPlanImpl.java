// Stand-in for the host's exploration plan: design variables, objectives and constraints, run by its exploration strategy.
package com.elranex.frameworks.designdriver.plan;

import com.elranex.frameworks.designdriver.parameters.DesignParameterImpl;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.parameters.DesignParameter;
import com.elranex.sdk.designdriver.plan.ExplorationPlan;
import com.elranex.sdk.designdriver.techniques.ExplorationStrategy;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.vars.VariableException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExplorationPlanImpl extends DesignPlanImpl implements ExplorationPlan {
    public ExplorationStrategy getStrategy() {
        return (ExplorationStrategy) technique;
    }

    public DesignParameter addDesignVariable(String name, double lower, double start, double upper)
            throws DesignDriverException {
        return add(name, DESIGN_VARIABLE, LOWER_BOUND, lower, START_VALUE, start, UPPER_BOUND, upper);
    }

    public DesignParameter addObjective(String name, String direction, double weight) throws DesignDriverException {
        return add(name, OBJECTIVE, DIRECTION, direction, WEIGHT, weight);
    }

    public DesignParameter addConstraint(String name, double lower, double upper) throws DesignDriverException {
        return add(name, CONSTRAINT, LOWER_BOUND, lower, UPPER_BOUND, upper);
    }

    /** A design parameter of the category with the attributes given as name, value, name, value... */
    private DesignParameter add(String name, String category, Object... attributes) throws DesignDriverException {
        DesignParameterImpl p = new DesignParameterImpl(name, category);
        try {
            for (int i = 0; i < attributes.length; i += 2) {
                p.setAttributeValue((String) attributes[i], attributes[i + 1]);
            }
        } catch (VariableException e) {
            throw new DesignDriverException(e, "Cannot set up " + category + " " + name);
        }
        addDesignParameter(p);
        return p;
    }

    public List<DesignParameter> getDesignVariables() {
        return getDesignParameters(DESIGN_VARIABLE);
    }

    public List<DesignParameter> getObjectives() {
        return getDesignParameters(OBJECTIVE);
    }

    public List<DesignParameter> getConstraints() {
        return getDesignParameters(CONSTRAINT);
    }

    protected Context runTechnique() throws DesignDriverException {
        return getStrategy().execute(this);
    }

    /** The design variables at their start values. */
    protected Map<String, Double> getStartPoint() throws DesignDriverException {
        Map<String, Double> point = new LinkedHashMap<>();
        try {
            for (DesignParameter p : getDesignVariables()) {
                point.put(p.getName(), p.getAttribute(START_VALUE).getAsReal());
            }
        } catch (VariableException e) {
            throw new DesignDriverException(e, "Bad start value: " + e.getMessage());
        }
        return point;
    }
}
