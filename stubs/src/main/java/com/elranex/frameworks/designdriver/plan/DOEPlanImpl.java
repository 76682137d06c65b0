// Stand-in for the host's DOE plan: factors and responses kept in a component property, run by its DOE technique one design-matrix row a sub-flow run; the runs' values and failures are its results.
package com.elranex.frameworks.designdriver.plan;

import com.elranex.common.i18n.IString;
import com.elranex.frameworks.designdriver.parameters.DesignParameterImpl;
import com.elranex.frameworks.designdriver.parameters.FactorImpl;
import com.elranex.frameworks.designdriver.parameters.ResponseImpl;
import com.elranex.frameworks.designdriver.techniques.OptionImpl;
import com.elranex.frameworks.designdriver.utils.DesignMatrix;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.parameters.DesignParameter;
import com.elranex.sdk.designdriver.parameters.DesignParameterSetChangeEvent;
import com.elranex.sdk.designdriver.parameters.DesignParameterSetChangeListener;
import com.elranex.sdk.designdriver.parameters.Factor;
import com.elranex.sdk.designdriver.plan.DOEPlan;
import com.elranex.sdk.designdriver.plan.PlanChangeEvent;
import com.elranex.sdk.designdriver.plan.PlanChangeListener;
import com.elranex.sdk.designdriver.plan.PlanResults;
import com.elranex.sdk.designdriver.techniques.DOETechnique;
import com.elranex.sdk.designdriver.techniques.DesignTechnique;
import com.elranex.sdk.designdriver.techniques.Option;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelEvent;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DOEPlanImpl extends DesignPlanImpl implements DOEPlan {
    private final List<DesignParameterSetChangeListener> setListeners = new ArrayList<>();
    private final List<PlanChangeListener> planListeners = new ArrayList<>();
    private final PlanResultsImpl results = new PlanResultsImpl();
    private DesignMatrix matrix;
    /** The run whose context the factors and responses refer to; null at design time. */
    private RuntimeEnv runEnv;
    private String planTag = "doe plan";
    private boolean syncWithProblemFormulation = true;

    public DOEPlanImpl() {
        try {
            setExecutionOption(PARALLEL, false);
        } catch (DesignDriverException e) {
            throw new IllegalStateException(e);
        }
    }

    public DOETechnique getTechnique() {
        return (DOETechnique) technique;
    }

    public void setTechnique(DesignTechnique t) throws DesignDriverException {
        super.setTechnique(t);
        firePlanChanged(PlanChangeEvent.TECHNIQUE_CHANGED, t);
    }

    private void firePlanChanged(int type, Object changed) throws DesignDriverException {
        for (PlanChangeListener l : new ArrayList<>(planListeners)) {
            l.planChanged(new PlanChangeEvent(this, type, changed));
        }
    }

    public List<DesignParameter> getFactors() {
        return getDesignParameters(FACTOR);
    }

    public List<DesignParameter> getResponses() {
        return getDesignParameters(RESPONSE);
    }

    /** The parameter of that name (or path) in the run's context, or else of the component. */
    public VariableReference getVariableReference(String name) throws VariableException {
        return runEnv != null ? new VariableReference(runEnv.getContext(), name) : new VariableReference(component, name);
    }

    public Factor addFactor(String name) throws DesignDriverException {
        FactorImpl f = new FactorImpl(this, name.trim());
        try {
            VariableReference ref = f.getVariableReference();
            double baseline = ref.getStructure() == 1 ? ref.getValueObj().getAsReal() : 0;
            f.setAttributeValue(Factor.BASELINE, baseline);
            f.setAttributeValue(Factor.LOWER, baseline);
            f.setAttributeValue(Factor.UPPER, baseline);
            f.setAttributeValue(Factor.LEVELS, 2);
        } catch (VariableException e) {
            throw new DesignDriverException(e, "Cannot add the factor " + name + ": " + e.getMessage());
        }
        addDesignParameter(f);
        for (DesignParameterSetChangeListener l : new ArrayList<>(setListeners)) {
            l.designParameterSetChanged(new DesignParameterSetChangeEvent(this, f));
        }
        return f;
    }

    public Factor addFactor(VariableReference ref) throws DesignDriverException {
        return addFactor(ref.getFullPathName());
    }

    public DesignParameter addResponse(String name) throws DesignDriverException {
        ResponseImpl r = new ResponseImpl(this, name.trim());
        try {
            r.getVariableReference();
        } catch (VariableException e) {
            throw new DesignDriverException(e, "Cannot add the response " + name + ": " + e.getMessage());
        }
        addDesignParameter(r);
        return r;
    }

    public DesignParameter addResponse(VariableReference ref) throws DesignDriverException {
        return addResponse(ref.getFullPathName());
    }

    public List<DtVariable> getOutputs() {
        List<DtVariable> outputs = new ArrayList<>();
        for (DtVariable v : component.getParameterList()) {
            if (v.getMode() == 2 || v.getMode() == 3) {
                outputs.add(v);
            }
        }
        return outputs;
    }

    public ValidationResult setExecutionOption(String name, long value) throws DesignDriverException {
        Option o = getExecutionOption(name);
        try {
            if (o == null) {
                o = new OptionImpl(name, Value.INTEGER, String.valueOf(value));
                addExecutionOption(o);
            } else if (o instanceof OptionImpl && !((OptionImpl) o).accepts(value)) {
                return new ValidationResult(3, component, new IString(name + " must be at least "
                        + ((OptionImpl) o).getLowerBound() + "; " + value + " is refused"));
            } else {
                o.setValue(value);
            }
        } catch (VariableException e) {
            throw new DesignDriverException(e, "Cannot set the execution option " + name);
        }
        firePlanChanged(PlanChangeEvent.OPTION_CHANGED, o);
        return null;
    }

    public boolean getParallelExecutionOption() throws VariableException {
        return getExecutionOption(PARALLEL).getAsBoolean();
    }

    public void setParallelExecutionOption(boolean parallel) throws DesignDriverException {
        setExecutionOption(PARALLEL, parallel);
    }

    public void setParameters(DtComponent comp) {
        component = comp;
    }

    public void setComponent(DtComponent comp) {
        component = comp;
    }

    public void setSyncWithProblemFormulation(boolean sync) {
        syncWithProblemFormulation = sync;
    }

    public void addDesignParameterSetChangeListener(DesignParameterSetChangeListener listener) {
        setListeners.add(listener);
    }

    public void addPlanChangeListener(PlanChangeListener listener) {
        planListeners.add(listener);
    }

    public void updateFactorBaselines() throws DesignDriverException {
        try {
            for (DesignParameter p : getFactors()) {
                VariableReference ref = ((Factor) p).getVariableReference();
                if (ref.getStructure() == 1) {
                    p.setAttributeValue(Factor.BASELINE, ref.getValueObj().getAsReal());
                }
            }
        } catch (VariableException e) {
            throw new DesignDriverException(e, "Cannot read a factor's baseline: " + e.getMessage());
        }
    }

    public DesignMatrix getDesignMatrixObject() {
        return matrix;
    }

    public PlanResults getPlanResults() {
        return results;
    }

    /** The rows the technique makes: the sum of the factors' levels, and one baseline run if the technique adds it. */
    public int getEstimatedSubflowRuns() throws DesignDriverException {
        return technique == null ? 0 : getTechnique().generateDesign(this).getNumRows();
    }

    public boolean modelChanged(DtModelEvent event, DtComponent comp, DtAggregateVariable planProperty)
            throws DesignDriverException {
        List<DtModelEvent> events = event.getEventType() == DtModelEvent.ACCUMULATED
                ? event.getAccumulatedEvents() : java.util.Collections.singletonList(event);
        boolean changed = false;
        for (DtModelEvent e : events) {
            if (e.getEventType() == DtModelEvent.ELEMENT_REMOVED && e.getModelElement() instanceof DtVariable
                    && e.getParentCompForEvent() == comp) {
                String removed = ((DtVariable) e.getModelElement()).getName();
                for (DesignParameter p : getDesignParameters()) {
                    if (isOf(p, removed)) {
                        removeDesignParameter(p);
                        changed = true;
                    }
                }
            } else if (e.getEventType() == DtModelEvent.ELEMENT_CHANGED && e.getChangeType() == DtModelEvent.CHANGE_NAME
                    && e.getModelElement() instanceof DtVariable && e.getParentCompForEvent() == comp) {
                // a renamed parameter: the factor or response (or its elements) takes the new name
                String old = (String) e.getOldValue();
                for (DesignParameter p : getDesignParameters()) {
                    if (isOf(p, old)) {
                        ((DesignParameterImpl) p).setName(e.getNewValue() + p.getName().substring(old.length()));
                        changed = true;
                    }
                }
            }
        }
        if (changed) {
            store(comp, planProperty, true);
        }
        return changed;
    }

    /** True when the factor or response is the named parameter or one of its elements. */
    private static boolean isOf(DesignParameter p, String name) {
        return p.getName().equals(name) || p.getName().startsWith(name + "[");
    }

    /** An error for each factor or response that names no parameter of the component, and for a missing technique. */
    public void validate(List messages, DtComponent comp) throws DesignDriverException {
        if (technique == null) {
            messages.add(new ValidationResult(3, comp, new IString(comp.getName() + ": no DOE technique is chosen")));
        }
        for (DesignParameter p : getDesignParameters()) {
            try {
                new VariableReference(comp, p.getName());
            } catch (VariableException e) {
                messages.add(new ValidationResult(3, comp, new IString(comp.getName() + ": " + p.getCategory() + " "
                        + p.getName() + " is not a parameter of the component"), p.getName()));
            }
        }
    }

    /** The stand-in maps no attributes to parameters, and an option is checked when it is set: nothing to report. */
    public void validateMappedAttributesAndOptions(List messages, DtComponent comp) throws DesignDriverException {
    }

    protected String getPlanPropertyTag() {
        return planTag;
    }

    protected DesignParameterImpl newDesignParameter(String name, String category) {
        return FACTOR.equals(category) ? new FactorImpl(this, name)
                : RESPONSE.equals(category) ? new ResponseImpl(this, name) : super.newDesignParameter(name, category);
    }

    public void store(DtComponent comp, DtAggregateVariable planProperty, boolean all) throws DesignDriverException {
        planTag = planProperty.getTag();
        store(comp);
    }

    public void store(RuntimeEnv env) throws RtException {
        env.getBlackBoard().setEntry("plan", this);
    }

    public void restore(AggregateVariable planProperty, DtComponent comp, RuntimeEnv env, boolean all)
            throws DesignDriverException {
        planTag = planProperty.getTag();
        component = comp;
        runEnv = env;
        try {
            Variable options = comp != null
                    ? (comp.hasPropertyByTag(OPTIONS_PROPERTY) ? comp.getPropertyByTag(OPTIONS_PROPERTY) : null)
                    : (env.hasPropertyByTag(OPTIONS_PROPERTY) ? env.getPropertyByTag(OPTIONS_PROPERTY) : null);
            restore(planProperty, options);
        } catch (DtModelException | RtException e) {
            throw new DesignDriverException(e, "Cannot read the execution options: " + e.getMessage());
        }
    }

    // ---- running

    public void executePlan(RuntimeEnv env, Object progress) throws DesignDriverException {
        runEnv = env;
        results.clearRuns();
        super.executePlan(env, progress);
    }

    /**
     * Runs the sub-flow once a row of the technique's design matrix, one after another (the stand-in's
     * sub-flows do not run in parallel); a failed run is recorded and the next one runs. The component's
     * parameters keep their values.
     */
    protected Context runTechnique() throws DesignDriverException {
        matrix = getTechnique().generateDesign(this);
        for (int r = 0; r < matrix.getNumRows(); r++) {
            Map<String, Double> point = new LinkedHashMap<>();
            for (int c = 0; c < matrix.getNumColumns(); c++) {
                point.put(matrix.getAssignment(c), matrix.getValue(r, c));
            }
            try {
                Context out = runDesignPoint(point);
                // the values the run had: an Integer factor holds its level rounded
                Map<String, Double> run = new LinkedHashMap<>();
                List<String> names = new ArrayList<>(point.keySet());
                for (DesignParameter p : getResponses()) {
                    names.add(p.getName());
                }
                for (String name : names) {
                    run.put(name, new VariableReference(out, name).getValueObj().getAsReal());
                }
                results.addRun(run);
            } catch (DesignDriverException | VariableException e) {
                results.addFailedRun();
                runEnv.getJobLog().logWarn("Run " + results.getNumberOfRuns() + " failed: " + e.getMessage());
            }
        }
        return new Context();
    }

    /** The factors at their baselines. */
    protected Map<String, Double> getStartPoint() throws DesignDriverException {
        Map<String, Double> point = new LinkedHashMap<>();
        try {
            for (DesignParameter p : getFactors()) {
                point.put(p.getName(), p.getAttribute(Factor.BASELINE).getAsReal());
            }
        } catch (VariableException e) {
            throw new DesignDriverException(e, "Bad baseline: " + e.getMessage());
        }
        return point;
    }
}
