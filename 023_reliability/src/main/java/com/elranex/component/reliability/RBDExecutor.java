/*
 * Runs the reliability component. It accepts techniques of either the reliability or the sampling
 * type. createDesignPlan builds a ReliabilityPlan from the runtime environment and imports its
 * configuration. It then checks that random variables exist, either in the plan itself or, when a
 * Monte Carlo sub-plan is present, in that sub-plan. If there are none it logs a warning and
 * returns null; otherwise it calls createMCSPlan before returning the plan.
 */
package com.elranex.component.reliability;

import com.elranex.common.i18n.IString;
import com.elranex.frameworks.designdriver.component.AbstractExecutor;
import com.elranex.frameworks.designdriver.plan.MonteCarloPlanImpl;
import com.elranex.sdk.designdriver.DesignDriverFactory;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.plan.DesignPlan;
import com.elranex.sdk.designdriver.plan.ReliabilityPlan;
import com.elranex.sdk.designdriver.techniques.DesignTechnique;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.Value;

public class RBDExecutor extends AbstractExecutor
{
	private static final transient Class CLASS = RBDExecutor.class;

	private Context myContext;
	private AggregateVariable randomVars;
	private AggregateVariable responses;
	private AggregateVariable resultsParm;
	private AggregateVariable mappedProperties;
	private Value runCounterVal;

	private boolean parallelSetting = true;
	private boolean runMeanValuePointSetting = true;
	private double convTolerance = 0.0;
	private long convChkInterval = 25;

	protected String getTechniqueType()
	{
		return "Reliability Technique";
	}

	protected String[] getTechniqueTypes()
	{
		// Techniques registered under either type can drive this executor.
		String[] techTypes = new String[2];
		techTypes[0] = "Reliability Technique";
		techTypes[1] = "Sampling Technique";

		return(techTypes);
	}

	protected DesignPlan createDesignPlan(DesignTechnique technique, RuntimeEnv env) throws DesignDriverException
	{
        ReliabilityPlan plan = null;

        plan = DesignDriverFactory.createReliabilityPlan(env);
        // The configuration is imported before the checks below, because they read the plan's
        // sub-plan and random variables.
        importConfiguration(plan, env);

        // With no sampling sub-plan, the random variables are counted on the reliability plan
        // itself.
        if(plan.getMCSPlan() == null)
        {
            if(plan.getRandomVariables().size() == 0)
            {
                SysLog.logWarn(new IString(CLASS, 54285,
                        "Aborting Reliability execution - no random variables specified"));
                env.getJobLog().logWarn(new IString(CLASS, 54285,
                        "Aborting Reliability execution - no random variables specified"));
                // A null return tells the caller to abort; the same warning goes to the system log
                // and to the job log.
                plan = null;
            }
        }
        else
        {
            // When a sub-plan exists, its random variables are counted instead; the cast requires
            // it to be a MonteCarloPlanImpl.
            if(((MonteCarloPlanImpl)plan.getMCSPlan()).getRandomVariables().size() == 0)
            {
                SysLog.logWarn(new IString(CLASS, 54285,
                        "Aborting Reliability execution - no random variables specified"));
                env.getJobLog().logWarn(new IString(CLASS, 54285,
                        "Aborting Reliability execution - no random variables specified"));
                plan = null;
            }
        }

        if(plan != null)
        {
            // Reached only when at least one random variable was found in the place that was
            // checked.
            plan.createMCSPlan();
        }
        return plan;
	}
}
