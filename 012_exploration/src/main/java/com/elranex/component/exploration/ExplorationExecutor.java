package com.elranex.component.exploration;

import com.elranex.frameworks.designdriver.component.AbstractExecutor;
import com.elranex.sdk.designdriver.DesignDriverFactory;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.plan.DesignPlan;
import com.elranex.sdk.designdriver.techniques.DesignTechnique;
import com.elranex.sdk.runtime.RuntimeEnv;

/**
 * The executor for exploration/strategy plugins.
 */

public class ExplorationExecutor extends AbstractExecutor {
    
	@SuppressWarnings("unchecked")    
    private static final transient Class CLASS = ExplorationExecutor.class;

    /**
     * Returns the technique type for the exploration strategy.
     */
    protected String getTechniqueType() {
        // Must match the plug-in type that the editor's strategy chooser and the preference panel
        // list, "Exploration Strategy".
        return "Exploration Strategy";
    }
    
    /**
     * Creates an exploration design plan for the runtime.
     * 
     * @param technique, not used for exploration
     * @param env, the runtime environment of the component
     */
    protected DesignPlan createDesignPlan(DesignTechnique technique, RuntimeEnv env) throws DesignDriverException  {
    	// The plan is built from the runtime environment alone, and the technique argument is
    	// ignored.
    	return DesignDriverFactory.createExplorationPlan(env);
    }

}
