// Stand-in for the host's design plan: technique, execution options and design parameters kept in the component's properties, run over the sub-flow.
package com.elranex.frameworks.designdriver.plan;

import com.elranex.frameworks.designdriver.parameters.DesignParameterImpl;
import com.elranex.frameworks.designdriver.techniques.OptionImpl;
import com.elranex.sdk.designdriver.DesignDriverFactory;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.parameters.DesignParameter;
import com.elranex.sdk.designdriver.plan.DesignPlan;
import com.elranex.sdk.designdriver.techniques.DesignTechnique;
import com.elranex.sdk.designdriver.techniques.Option;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.Executor;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.runtime.SubflowResults;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class DesignPlanImpl implements DesignPlan {
    /** The component property (aggregate) holding the technique, its options and the design parameters. */
    public static final String PLAN_PROPERTY = "Design Plan";
    /** The component property (aggregate) holding the execution options, one member each. */
    public static final String OPTIONS_PROPERTY = "Execution Options";
    public static final String EXECUTE_ONCE = "execute subflow once";
    public static final String TECHNIQUE = "Technique";
    private static final String TECHNIQUE_OPTIONS = "Technique Options";
    private static final String PARAMETERS = "Design Parameters";

    protected DesignTechnique technique;
    protected DtComponent component;
    private final Map<String, Option> executionOptions = new LinkedHashMap<>();
    private final List<DesignParameter> parameters = new ArrayList<>();
    private RuntimeEnv env;
    private int runs;

    protected DesignPlanImpl() {
        try {
            executionOptions.put(EXECUTE_ONCE, new OptionImpl(EXECUTE_ONCE, Value.BOOL, "false"));
        } catch (VariableException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The run of the technique over the sub-flow; the output context of the run that is the result. */
    protected abstract Context runTechnique() throws DesignDriverException;

    /** The parameter values of the single run that "execute subflow once" asks for. */
    protected abstract Map<String, Double> getStartPoint() throws DesignDriverException;

    public DesignTechnique getTechnique() {
        return technique;
    }

    public void setTechnique(DesignTechnique technique) throws DesignDriverException {
        this.technique = technique;
    }

    public void setTechnique(String pluginName) throws DesignDriverException {
        setTechnique(DesignDriverFactory.createTechnique(pluginName));
    }

    public Option getExecutionOption(String name) {
        return executionOptions.get(name);
    }

    /** Adds the execution option, or replaces the one of its name. */
    public void addExecutionOption(Option option) {
        executionOptions.put(option.getName(), option);
    }

    /** The tag of the component property that holds the plan; a plan kept elsewhere overrides it. */
    protected String getPlanPropertyTag() {
        return PLAN_PROPERTY;
    }

    /** A design parameter of the category as read from the stored plan; a plan with its own kinds overrides it. */
    protected DesignParameterImpl newDesignParameter(String name, String category) {
        return new DesignParameterImpl(name, category);
    }

    public void setExecutionOption(String name, boolean value) throws DesignDriverException {
        try {
            Option o = executionOptions.get(name);
            if (o == null) {
                executionOptions.put(name, new OptionImpl(name, Value.BOOL, String.valueOf(value)));
            } else {
                o.setValue(value);
            }
        } catch (VariableException e) {
            throw new DesignDriverException(e, "Cannot set the execution option " + name);
        }
    }

    public DtComponent getComponent() {
        return component;
    }

    public List<DesignParameter> getDesignParameters() {
        return new ArrayList<>(parameters);
    }

    protected void addDesignParameter(DesignParameter parameter) {
        parameters.add(parameter);
    }

    public void removeDesignParameter(DesignParameter parameter) {
        parameters.remove(parameter);
    }

    /** The design parameters of one category, in the order added. */
    protected List<DesignParameter> getDesignParameters(String category) {
        List<DesignParameter> result = new ArrayList<>();
        for (DesignParameter p : parameters) {
            if (p.getCategory().equals(category)) {
                result.add(p);
            }
        }
        return result;
    }

    // ---- storage in the component's properties

    public void store(DtComponent comp) throws DesignDriverException {
        try {
            DtAggregateVariable plan = DtModelManager.createAggregateVariableByTag(getPlanPropertyTag(), 2, 4);
            plan.addMember(scalar(TECHNIQUE, Value.STRING, technique == null ? "" : technique.getName()));
            DtAggregateVariable techOptions = DtModelManager.createAggregateVariableByTag(TECHNIQUE_OPTIONS, 2, 4);
            for (Option o : technique == null ? new ArrayList<Option>() : technique.getOptions()) {
                techOptions.addMember(scalar(o.getName(), o.getType(), o.getAsString()));
            }
            plan.addMember(techOptions);
            DtAggregateVariable params = DtModelManager.createAggregateVariableByTag(PARAMETERS, 2, 4);
            for (DesignParameter p : parameters) {
                DtAggregateVariable category = params.hasMember(p.getCategory())
                        ? (DtAggregateVariable) params.getMember(p.getCategory())
                        : DtModelManager.createAggregateVariableByTag(p.getCategory(), 2, 4);
                if (!params.hasMember(p.getCategory())) {
                    params.addMember(category);
                }
                DtAggregateVariable param = DtModelManager.createAggregateVariableByTag(p.getName(), 2, 4);
                for (String a : p.getAttributeNames()) {
                    Value v = p.getAttribute(a);
                    param.addMember(scalar(a, v.getType(), v.getAsString()));
                }
                category.addMember(param);
            }
            plan.addMember(params);
            DtAggregateVariable options = DtModelManager.createAggregateVariableByTag(OPTIONS_PROPERTY, 2, 4);
            for (Option o : executionOptions.values()) {
                options.addMember(scalar(o.getName(), o.getType(), o.getAsString()));
            }
            replace(comp, plan);
            replace(comp, options);
        } catch (VariableException | DtModelException e) {
            throw new DesignDriverException(e, "Cannot store the plan of " + comp.getName());
        }
    }

    private static DtScalarVariable scalar(String name, String type, String value) throws VariableException {
        DtScalarVariable s = DtModelManager.createScalarVariableByTag(name, type, 2, 4, null, null);
        s.getValueObj().setValue(value);
        return s;
    }

    private static void replace(DtComponent comp, DtAggregateVariable property) throws DtModelException {
        if (comp.hasPropertyByTag(property.getTag())) {
            comp.removePropertyByTag(property.getTag());
        }
        comp.addProperty(property);
    }

    public void restore(DtComponent comp) throws DesignDriverException {
        component = comp;
        try {
            restore(comp.hasPropertyByTag(getPlanPropertyTag()) ? comp.getPropertyByTag(getPlanPropertyTag()) : null,
                    comp.hasPropertyByTag(OPTIONS_PROPERTY) ? comp.getPropertyByTag(OPTIONS_PROPERTY) : null);
        } catch (DtModelException e) {
            throw new DesignDriverException(e, "Cannot read the plan of " + comp.getName());
        }
    }

    /** Reads the plan from the properties of a run. */
    public void restore(RuntimeEnv runEnv) throws DesignDriverException {
        try {
            restore(runEnv.hasPropertyByTag(getPlanPropertyTag()) ? runEnv.getPropertyByTag(getPlanPropertyTag()) : null,
                    runEnv.hasPropertyByTag(OPTIONS_PROPERTY) ? runEnv.getPropertyByTag(OPTIONS_PROPERTY) : null);
        } catch (RtException e) {
            throw new DesignDriverException(e, "Cannot read the plan of " + runEnv.getComponentPath());
        }
    }

    /** Reads the plan from its property and the execution options from theirs (either may be null). */
    protected void restore(Variable plan, Variable options) throws DesignDriverException {
        try {
            if (plan != null) {
                AggregateVariable p = (AggregateVariable) plan;
                String name = ((ScalarVariable) p.getMember(TECHNIQUE)).getValueObj().getAsString();
                if (!name.isEmpty()) {
                    setTechnique(name);
                    for (Variable o : ((AggregateVariable) p.getMember(TECHNIQUE_OPTIONS)).getMemberList()) {
                        Option option = technique.getOption(o.getName());
                        if (option != null) {
                            option.setValue(((ScalarVariable) o).getValueObj().getAsString());
                        }
                    }
                }
                parameters.clear();
                for (Variable category : ((AggregateVariable) p.getMember(PARAMETERS)).getMemberList()) {
                    for (Variable param : ((AggregateVariable) category).getMemberList()) {
                        DesignParameterImpl dp = newDesignParameter(param.getName(), category.getName());
                        for (Variable a : ((AggregateVariable) param).getMemberList()) {
                            dp.setAttributeValue(a.getName(), ((ScalarVariable) a).getValueObj());
                        }
                        parameters.add(dp);
                    }
                }
            }
            if (options != null) {
                for (Variable o : ((AggregateVariable) options).getMemberList()) {
                    Value v = ((ScalarVariable) o).getValueObj();
                    if (!executionOptions.containsKey(o.getName())) {
                        executionOptions.put(o.getName(), new OptionImpl(o.getName(), v.getType(), v.getAsString()));
                    }
                    executionOptions.get(o.getName()).setValue(v.getAsString());
                }
            }
        } catch (VariableException e) {
            throw new DesignDriverException(e, "The stored plan cannot be read: " + e.getMessage());
        }
    }

    // ---- running

    public void executePlan(RuntimeEnv runEnv, Object progress) throws DesignDriverException {
        env = runEnv;
        runs = 0;
        try {
            Context result;
            if (getExecutionOption(EXECUTE_ONCE).getAsBoolean()) {
                env.getJobLog().logInfo("The technique is disabled: the sub-flow runs once.");
                result = runDesignPoint(getStartPoint());
            } else if (technique == null) {
                throw new DesignDriverException("No technique is chosen for " + env.getComponentPath());
            } else {
                env.getJobLog().logInfo("Running " + technique.getName());
                result = runTechnique();
            }
            for (Variable v : env.getContext().getList()) {
                if (result.has(v.getName())) {
                    v.assignFrom(result.get(v.getName()));
                }
            }
        } catch (VariableException e) {
            throw new DesignDriverException(e, "Cannot write the result: " + e.getMessage());
        } finally {
            env.getJobLog().logInfo(runs + " sub-flow run(s)");
        }
    }

    public Context runDesignPoint(Map<String, Double> values) throws DesignDriverException {
        Context ctx = env.getSubflowContext();
        try {
            for (Map.Entry<String, Double> e : values.entrySet()) {
                if (!(ctx.get(e.getKey()) instanceof ScalarVariable)) {
                    throw new DesignDriverException(e.getKey() + " is not a scalar parameter of " + env.getComponentPath());
                }
                ctx.getScalar(e.getKey()).getValueObj().setValue(e.getValue().doubleValue());
            }
            Executor executor = env.getExecutor();
            String id = executor.runSubflow(ctx);
            SubflowResults r = executor.waitForSubflow(id);
            runs++;
            executor.discardSubflowResults(id);
            if (r.getCc() != SubflowResults.SUCCESS) {
                throw new DesignDriverException(r.getError(), "Sub-flow run " + runs
                        + (r.getCc() == SubflowResults.CANCELLED ? " was cancelled" : " failed"));
            }
            return r.getOutputContext();
        } catch (VariableException | RtException e) {
            throw new DesignDriverException(e, "Sub-flow run " + (runs + 1) + " failed: " + e.getMessage());
        }
    }
}
