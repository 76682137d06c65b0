// Stand-in for the host's design-driver factory: plans (new, or read from a component or a run) and techniques from their plug-ins.
package com.elranex.sdk.designdriver;

import com.elranex.frameworks.designdriver.plan.DOEPlanImpl;
import com.elranex.frameworks.designdriver.plan.ExplorationPlanImpl;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.exceptions.TechniqueException;
import com.elranex.sdk.designdriver.plan.DOEPlan;
import com.elranex.sdk.designdriver.plan.ExplorationPlan;
import com.elranex.sdk.designdriver.techniques.AbstractDesignTechnique;
import com.elranex.sdk.designdriver.techniques.DesignTechnique;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.runtime.RuntimeEnv;

public class DesignDriverFactory {
    /** The plug-in role naming a technique's class in a descriptor. */
    public static final String TECHNIQUE_ROLE = "technique";

    /** A new exploration plan with the default strategy of the Exploration preferences, where that plug-in exists. */
    public static ExplorationPlan createExplorationPlan() throws DesignDriverException {
        ExplorationPlanImpl plan = new ExplorationPlanImpl();
        try {
            String name = MetaModelManager.instance().lookupMetaModel("com.elranex.component.Exploration")
                    .getPreferences().getPreferenceValue("Default Strategy", "");
            if (isPlugin(name)) {
                plan.setTechnique(name);
            }
        } catch (Exception e) {
            throw new DesignDriverException(e, "Cannot set up the default strategy: " + e.getMessage());
        }
        return plan;
    }

    /** The exploration plan stored in the component. */
    public static ExplorationPlan createExplorationPlan(DtComponent component) throws DesignDriverException {
        ExplorationPlan plan = createExplorationPlan();
        plan.restore(component);
        return plan;
    }

    /** The exploration plan stored in the properties of a run. */
    public static ExplorationPlan createExplorationPlan(RuntimeEnv env) throws DesignDriverException {
        ExplorationPlanImpl plan = (ExplorationPlanImpl) createExplorationPlan();
        plan.restore(env);
        return plan;
    }

    /** A new DOE plan, without a technique. */
    public static DOEPlan createDOEPlan() throws DesignDriverException {
        return new DOEPlanImpl();
    }

    /** A new reliability plan with the default technique of the Reliability preferences, where that plug-in exists. */
    public static com.elranex.sdk.designdriver.plan.ReliabilityPlan createReliabilityPlan() throws DesignDriverException {
        com.elranex.frameworks.designdriver.plan.ReliabilityPlanImpl plan =
                new com.elranex.frameworks.designdriver.plan.ReliabilityPlanImpl();
        try {
            String name = MetaModelManager.instance().lookupMetaModel("com.elranex.component.Reliability")
                    .getPreferences().getPreferenceValue("Default Reliability Technique", "");
            if (isPlugin(name)) {
                plan.setTechnique(name);
            }
        } catch (Exception e) {
            throw new DesignDriverException(e, "Cannot set up the default reliability technique: " + e.getMessage());
        }
        return plan;
    }

    /** The reliability plan stored in the component. */
    public static com.elranex.sdk.designdriver.plan.ReliabilityPlan createReliabilityPlan(DtComponent component)
            throws DesignDriverException {
        com.elranex.sdk.designdriver.plan.ReliabilityPlan plan = createReliabilityPlan();
        plan.restore(component);
        return plan;
    }

    /** The reliability plan stored in the properties of a run. */
    public static com.elranex.sdk.designdriver.plan.ReliabilityPlan createReliabilityPlan(RuntimeEnv env)
            throws DesignDriverException {
        com.elranex.frameworks.designdriver.plan.ReliabilityPlanImpl plan =
                (com.elranex.frameworks.designdriver.plan.ReliabilityPlanImpl) createReliabilityPlan();
        plan.restore(env);
        return plan;
    }

    private static boolean isPlugin(String name) {
        try {
            return MetaModelManager.instance().lookupMetaModel(name).getRoleClassName(TECHNIQUE_ROLE) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** A new technique made from the plug-in of that name. */
    public static DesignTechnique createTechnique(String pluginName) throws TechniqueException {
        try {
            MetaModel mm = MetaModelManager.instance().lookupMetaModel(pluginName);
            DesignTechnique t = (DesignTechnique) mm.newRoleInstance(TECHNIQUE_ROLE);
            if (t instanceof AbstractDesignTechnique) {
                ((AbstractDesignTechnique) t).setMetaModel(mm);
            }
            return t;
        } catch (Exception e) {
            throw new TechniqueException(e, "The technique " + pluginName + " could not be found in the Library");
        }
    }
}
