// Stand-in for the host's design plan: a technique, execution options and design parameters, run over the sub-flow.
package com.elranex.sdk.designdriver.plan;

import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.parameters.DesignParameter;
import com.elranex.sdk.designdriver.techniques.DesignTechnique;
import com.elranex.sdk.designdriver.techniques.Option;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.RuntimeEnv;

import java.util.List;
import java.util.Map;

public interface DesignPlan {
    DesignTechnique getTechnique();

    void setTechnique(DesignTechnique technique) throws DesignDriverException;

    /** Sets a new technique made from the plug-in of that name. */
    void setTechnique(String pluginName) throws DesignDriverException;

    /** The execution option of that name, or null. */
    Option getExecutionOption(String name);

    void setExecutionOption(String name, boolean value) throws DesignDriverException;

    /** The component whose plan this is, or null. */
    DtComponent getComponent();

    List<DesignParameter> getDesignParameters();

    void removeDesignParameter(DesignParameter parameter);

    /** Writes the plan into the component's properties. */
    void store(DtComponent component) throws DesignDriverException;

    /** Reads the plan from the component's properties, where it has one. */
    void restore(DtComponent component) throws DesignDriverException;

    /** Runs the plan over the run's sub-flow and writes the result into the run's context; progress is not shown. */
    void executePlan(RuntimeEnv env, Object progress) throws DesignDriverException;

    /** Runs the sub-flow once with the given parameter values; its output context. */
    Context runDesignPoint(Map<String, Double> values) throws DesignDriverException;

    /** The results of the plan's latest run; null for a plan that keeps none. */
    default PlanResults getPlanResults() {
        return null;
    }

    /** The names of the design parameters of that category (case ignored), in the order added. */
    default java.util.Collection<String> getDesignParameterNames(String category) {
        List<String> names = new java.util.ArrayList<>();
        for (DesignParameter p : getDesignParameters()) {
            if (p.getCategory().equalsIgnoreCase(category)) {
                names.add(p.getName());
            }
        }
        return names;
    }
}
