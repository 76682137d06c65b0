// Stand-in for the host's exploration plan: design variables with bounds and start values, objectives, constraints, a strategy.
package com.elranex.sdk.designdriver.plan;

import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.parameters.DesignParameter;
import com.elranex.sdk.designdriver.techniques.ExplorationStrategy;

import java.util.List;

public interface ExplorationPlan extends DesignPlan {
    String DESIGN_VARIABLE = "Design Variable";
    String OBJECTIVE = "Objective";
    String CONSTRAINT = "Constraint";
    String LOWER_BOUND = "Lower Bound";
    String UPPER_BOUND = "Upper Bound";
    String START_VALUE = "Start Value";
    String DIRECTION = "Direction";
    String WEIGHT = "Weight";
    String MINIMIZE = "minimize";
    String MAXIMIZE = "maximize";

    ExplorationStrategy getStrategy();

    DesignParameter addDesignVariable(String name, double lower, double start, double upper)
            throws DesignDriverException;

    /** An objective to minimize or maximize (direction), weighted in the sum of objectives. */
    DesignParameter addObjective(String name, String direction, double weight) throws DesignDriverException;

    /** A constraint lower <= value <= upper; NaN leaves a side open. */
    DesignParameter addConstraint(String name, double lower, double upper) throws DesignDriverException;

    List<DesignParameter> getDesignVariables();

    List<DesignParameter> getObjectives();

    List<DesignParameter> getConstraints();
}
