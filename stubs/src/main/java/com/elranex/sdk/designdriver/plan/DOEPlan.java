// Stand-in for the host's DOE plan: factors and responses, a DOE technique that makes the runs, execution options, results.
package com.elranex.sdk.designdriver.plan;

import com.elranex.frameworks.designdriver.utils.DesignMatrix;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.parameters.DesignParameter;
import com.elranex.sdk.designdriver.parameters.DesignParameterSetChangeListener;
import com.elranex.sdk.designdriver.parameters.Factor;
import com.elranex.sdk.designdriver.techniques.DOETechnique;
import com.elranex.sdk.designdriver.techniques.Option;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelEvent;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;

import java.util.List;

public interface DOEPlan extends DesignPlan {
    String FACTOR = "Factor";
    String RESPONSE = "Response";
    /** The execution option of parallel runs. */
    String PARALLEL = "parallel";

    DOETechnique getTechnique();

    List<DesignParameter> getFactors();

    List<DesignParameter> getResponses();

    /** A factor of the parameter (a name or a path such as g[3]). */
    Factor addFactor(String name) throws DesignDriverException;

    Factor addFactor(VariableReference ref) throws DesignDriverException;

    DesignParameter addResponse(String name) throws DesignDriverException;

    DesignParameter addResponse(VariableReference ref) throws DesignDriverException;

    /** The component's output parameters, which may become responses. */
    List<DtVariable> getOutputs();

    void addExecutionOption(Option option);

    /** Sets (or adds as an Integer) the option; a result of severity 3 when the value is refused, else null. */
    ValidationResult setExecutionOption(String name, long value) throws DesignDriverException;

    boolean getParallelExecutionOption() throws VariableException;

    void setParallelExecutionOption(boolean parallel) throws DesignDriverException;

    /** The component whose parameters the plan uses. */
    void setParameters(DtComponent component);

    void setComponent(DtComponent component);

    /** Whether the plan follows the parameters' problem formulation (bounds); kept only. */
    void setSyncWithProblemFormulation(boolean sync);

    void addDesignParameterSetChangeListener(DesignParameterSetChangeListener listener);

    void addPlanChangeListener(PlanChangeListener listener);

    /** Each factor's Baseline becomes its parameter's current value. */
    void updateFactorBaselines() throws DesignDriverException;

    /** The design matrix of the latest run, or null. */
    DesignMatrix getDesignMatrixObject();

    PlanResults getPlanResults();

    int getEstimatedSubflowRuns() throws DesignDriverException;

    /** Follows a model change; true when the plan changed (a parameter it uses was removed). */
    boolean modelChanged(DtModelEvent event, DtComponent component, DtAggregateVariable planProperty)
            throws DesignDriverException;

    void validate(List messages, DtComponent component) throws DesignDriverException;

    void validateMappedAttributesAndOptions(List messages, DtComponent component) throws DesignDriverException;

    /** Writes the plan into the component's property (planProperty's tag) and its execution options. */
    void store(DtComponent component, DtAggregateVariable planProperty, boolean all) throws DesignDriverException;

    /** Keeps the plan with the run (its blackboard entry "plan"). */
    void store(RuntimeEnv env) throws RtException;

    /** Reads the plan from the property, at design time (component) or in a run (env). */
    void restore(AggregateVariable planProperty, DtComponent component, RuntimeEnv env, boolean all)
            throws DesignDriverException;
}
