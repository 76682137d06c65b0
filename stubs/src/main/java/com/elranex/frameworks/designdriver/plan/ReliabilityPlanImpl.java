// Stand-in for the host's reliability plan: random variables and responses kept in the component's properties, run by a reliability technique, or by a sampling technique through its Monte Carlo sub-plan.
package com.elranex.frameworks.designdriver.plan;

import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.plan.DesignPlan;
import com.elranex.sdk.designdriver.plan.ReliabilityPlan;
import com.elranex.sdk.designdriver.techniques.DesignTechnique;
import com.elranex.sdk.designdriver.techniques.ReliabilityTechnique;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.metamodel.exceptions.MetaModelException;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.Value;

public class ReliabilityPlanImpl extends RandomPlanImpl implements ReliabilityPlan {
    /** The component's output parameter (aggregate) that a run's results go into. */
    public static final String RESULTS_PARAMETER = "Reliability Results";
    private MonteCarloPlanImpl mcsPlan;

    public ReliabilityPlanImpl() {
        super(new ReliabilityPlanResults());
    }

    /** True when the technique's plug-in is of that type. */
    public static boolean isTechniqueOfType(DesignTechnique technique, String type) {
        try {
            return technique != null
                    && MetaModelManager.instance().lookupMetaModel(technique.getName()).getPluginTypeNameList().contains(type);
        } catch (MetaModelException e) {
            return false;
        }
    }

    /** A sampling technique is also the Monte Carlo sub-plan's. */
    public void setTechnique(DesignTechnique t) throws DesignDriverException {
        super.setTechnique(t);
        if (mcsPlan != null && isTechniqueOfType(t, SAMPLING_TECHNIQUE)) {
            mcsPlan.setTechnique(t);
        }
    }

    public MonteCarloPlanImpl getMCSPlan() {
        return mcsPlan;
    }

    public void createMCSPlan() throws DesignDriverException {
        if (mcsPlan == null && !isTechniqueOfType(technique, RELIABILITY_TECHNIQUE)) {
            mcsPlan = new MonteCarloPlanImpl();
            copyToMCSPlan(null);
        }
    }

    /**
     * The sub-plan takes this plan's random variables, responses, execution options and sampling technique. The
     * earlier sub-plan is the current one or none (createMCSPlan keeps an existing one), so it adds nothing.
     */
    public void copyToMCSPlan(DesignPlan previous) throws DesignDriverException {
        if (mcsPlan != null) {
            mcsPlan.copyParameters(this);
            copyOptions(this, mcsPlan);
            if (isTechniqueOfType(technique, SAMPLING_TECHNIQUE)) {
                mcsPlan.setTechnique(technique);
            }
        }
    }

    /** This plan takes the sub-plan's random variables, responses and execution options. */
    public void copyFromMCSPlan() throws DesignDriverException {
        if (mcsPlan != null) {
            copyParameters(mcsPlan);
            copyOptions(mcsPlan, this);
        }
    }

    private static void copyOptions(DesignPlanImpl from, DesignPlanImpl to) throws DesignDriverException {
        for (String name : new String[] {EXECUTE_ONCE, PARALLEL}) {
            to.setExecutionOption(name, from.getExecutionOption(name).getAsBoolean());
        }
    }

    public void deleteMCSPlan() {
        mcsPlan = null;
    }

    /** Also stores the sub-plan (its execution options are then the component's) and adds the results parameter. */
    public void store(DtComponent comp) throws DesignDriverException {
        super.store(comp);
        if (mcsPlan != null) {
            mcsPlan.store(comp);
        } else if (comp.hasPropertyByTag(MonteCarloPlanImpl.MCS_PLAN_PROPERTY)) {
            comp.removePropertyByTag(MonteCarloPlanImpl.MCS_PLAN_PROPERTY);
        }
        if (!comp.hasParameterByTag(RESULTS_PARAMETER)) {
            DtAggregateVariable r = DtModelManager.createAggregateVariableByTag(RESULTS_PARAMETER, 1, 2);
            r.addMember(DtModelManager.createScalarVariableByTag(EXECUTION_SUMMARY, Value.STRING, 1, 2, null, null));
            comp.addParameter(r);
        }
    }

    public void restore(DtComponent comp) throws DesignDriverException {
        super.restore(comp);
        mcsPlan = null;
        if (comp.hasPropertyByTag(MonteCarloPlanImpl.MCS_PLAN_PROPERTY)) {
            mcsPlan = new MonteCarloPlanImpl();
            mcsPlan.restore(comp);
            shareTechnique();
        }
    }

    public void restore(RuntimeEnv env) throws DesignDriverException {
        super.restore(env);
        mcsPlan = null;
        if (env.hasPropertyByTag(MonteCarloPlanImpl.MCS_PLAN_PROPERTY)) {
            mcsPlan = new MonteCarloPlanImpl();
            mcsPlan.restore(env);
            shareTechnique();
        }
    }

    /** Plan and sub-plan hold the one sampling technique object, so that its options are edited once. */
    private void shareTechnique() throws DesignDriverException {
        if (isTechniqueOfType(technique, SAMPLING_TECHNIQUE)) {
            mcsPlan.setTechnique(technique);
        }
    }

    /** A sampling technique runs the Monte Carlo sub-plan; otherwise the plan runs its reliability technique. */
    public void executePlan(RuntimeEnv env, Object progress) throws DesignDriverException {
        ((ReliabilityPlanResults) results).getReliabilityHash().clear();
        if (mcsPlan != null && isTechniqueOfType(technique, SAMPLING_TECHNIQUE)) {
            runEnv = env;
            mcsPlan.executePlan(env, progress);
        } else {
            super.executePlan(env, progress);
        }
    }

    /** The reliability technique's run; the parameters keep their values. */
    protected Context runTechnique() throws DesignDriverException {
        if (!(technique instanceof ReliabilityTechnique)) {
            throw new DesignDriverException(technique.getName() + " is not a reliability technique");
        }
        ((ReliabilityTechnique) technique).execute(this);
        return new Context();
    }
}
