// Stand-in for the host's design-driver runtime: picks the stored technique, builds the plan, runs it over the sub-flow.
package com.elranex.frameworks.designdriver.component;

import com.elranex.frameworks.designdriver.plan.DesignPlanImpl;
import com.elranex.sdk.designdriver.DesignDriverFactory;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.plan.DesignPlan;
import com.elranex.sdk.designdriver.techniques.DesignTechnique;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.metamodel.exceptions.MetaModelException;
import com.elranex.sdk.runtime.AbstractComponent;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.VariableException;

public abstract class AbstractExecutor extends AbstractComponent {
    /** The plug-in type of the techniques this component runs. */
    protected abstract String getTechniqueType();

    /** The plug-in types of the techniques this component runs: by default that of getTechniqueType. */
    protected String[] getTechniqueTypes() {
        return new String[] {getTechniqueType()};
    }

    /** Brings configuration into the run's plan; the stand-in's plans read all of theirs from the run's properties. */
    protected void importConfiguration(DesignPlan plan, RuntimeEnv env) throws DesignDriverException {
    }

    /** The type's design-driver post-processor, where it has one, processes the plan after its run (writes its results). */
    private void postProcess(DesignPlan plan, RuntimeEnv env) throws DesignDriverException {
        com.elranex.sdk.metamodel.MetaModel mm = env.getMetaModel();
        if (mm != null && mm.getRoleClassName(com.elranex.sdk.metamodel.MetaModel.POST_PROCESSOR) != null) {
            Object pp = mm.newRoleInstance(com.elranex.sdk.metamodel.MetaModel.POST_PROCESSOR);
            if (pp instanceof AbstractPostProcessor) {
                ((AbstractPostProcessor) pp).initialize(plan);
                ((AbstractPostProcessor) pp).execute();
            }
        }
    }

    /** The plan of the run; null ends the run without running the sub-flow. */
    protected abstract DesignPlan createDesignPlan(DesignTechnique technique, RuntimeEnv env)
            throws DesignDriverException;

    public void execute(RuntimeEnv env) throws RtException {
        try {
            DesignPlan plan = createDesignPlan(pickTechnique(env), env);
            if (plan != null) {
                plan.executePlan(env, null);
                postProcess(plan, env);
            }
        } catch (DesignDriverException e) {
            throw new RtException(e, e.getMessage());
        }
    }

    /** The technique stored in the run's plan, or null; one of another plug-in type is refused. */
    private DesignTechnique pickTechnique(RuntimeEnv env) throws DesignDriverException {
        try {
            if (!env.hasPropertyByTag(DesignPlanImpl.PLAN_PROPERTY)) {
                return null;
            }
            AggregateVariable plan = (AggregateVariable) env.getPropertyByTag(DesignPlanImpl.PLAN_PROPERTY);
            String name = ((ScalarVariable) plan.getMember(DesignPlanImpl.TECHNIQUE)).getValueObj().getAsString();
            if (name.isEmpty()) {
                return null;
            }
            if (java.util.Collections.disjoint(MetaModelManager.instance().lookupMetaModel(name).getPluginTypeNameList(),
                    java.util.Arrays.asList(getTechniqueTypes()))) {
                throw new DesignDriverException(name + " is not an " + String.join(" or ", getTechniqueTypes()));
            }
            return DesignDriverFactory.createTechnique(name);
        } catch (RtException | VariableException | MetaModelException e) {
            throw new DesignDriverException(e, "Cannot read the technique of the plan: " + e.getMessage());
        }
    }
}
