/*
 * Processes and visualises reliability results. initialize picks a results processor based on the
 * plan's technique: RBDResultsProcessor for a reliability technique, otherwise MCSResultsProcessor
 * fed with the Monte Carlo sub-plan. execute, setResultSet and hasData branch on whether the
 * reliability plan holds a sub-plan. In that case they temporarily point the shared plan field at
 * the sub-plan so the superclass works on it. initialize must run before execute, because execute
 * uses the processor it created.
 */
package com.elranex.component.reliability;

import com.elranex.common.i18n.IString;
import com.elranex.frameworks.designdriver.component.AbstractPostProcessor;
import com.elranex.frameworks.designdriver.plan.MonteCarloPlanImpl;
import com.elranex.frameworks.designdriver.plan.ReliabilityPlanImpl;
import com.elranex.frameworks.designdriver.plan.ReliabilityPlanResults;
import com.elranex.frameworks.designdriver.utils.DesignDriverUtils;
import com.elranex.frameworks.designdriver.utils.MCSResultsProcessor;
import com.elranex.frameworks.designdriver.utils.RBDResultsProcessor;
import com.elranex.sdk.designdriver.DesignDriverFactory;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.plan.DesignPlan;
import com.elranex.sdk.designdriver.plan.ReliabilityPlan;
import com.elranex.sdk.designdriver.plan.ResultsProcessor;
import com.elranex.sdk.exception.IException;
import com.elranex.sdk.frapi.FiperResultSet;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.Visualizer;
import com.elranex.sdk.vars.VariableReference;
import com.elranex.sdk.visual.VisualException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RBDPostProcessor extends AbstractPostProcessor implements Visualizer
{
	private static final transient Class CLASS = RBDExecutor.class;
    /**
     * Set by initialize according to the technique; getResultsProcessor returns the Monte Carlo
     * processor when both are set.
     */
    private RBDResultsProcessor rbdResultsProcessor;
    private MCSResultsProcessor mcsResultsProcessor;

	public RBDPostProcessor()
	{
	}

	public void initialize(DesignPlan plan)
	{
		this.plan = plan;

        // This technique-type test decides which of the two processors is built.
        if(ReliabilityPlanImpl.isTechniqueOfType(plan.getTechnique(),
                                                 "Reliability Technique"))
        {
            rbdResultsProcessor = new RBDResultsProcessor();
            rbdResultsProcessor.initialize(plan);
        }
        else
        {
            mcsResultsProcessor = new MCSResultsProcessor();
            // For a reliability plan, the sampling processor works on the Monte Carlo sub-plan
            // rather than on the plan itself.
            if(plan instanceof ReliabilityPlanImpl)
                mcsResultsProcessor.initialize(((ReliabilityPlanImpl)plan).getMCSPlan());
            else if(plan instanceof MonteCarloPlanImpl)
            {
                System.out.println("ERROR! RBDPostprocessor.initialize called with montecarlo plan.");
                // A bare Monte Carlo plan is reported on standard output but is still processed
                // directly.
                mcsResultsProcessor.initialize(plan);                
            }
        }
	}

	public void execute() throws DesignDriverException
	{
        if(plan instanceof ReliabilityPlanImpl)
        {
            DesignPlan mcsPlan = ((ReliabilityPlanImpl)plan).getMCSPlan();
            ReliabilityPlanResults planResults = (ReliabilityPlanResults)plan.getPlanResults();
            
            // With a sub-plan, its sampling results are processed first, then reliability values
            // are computed from the sub-plan's result-parameter hash into the reliability plan's
            // results.
            if(mcsPlan != null)
            {
                mcsResultsProcessor.execute();
                planResults.calculateAndSetReliabilityHash(mcsPlan.getPlanResults().getResultParameterHash());
            }
            else
                rbdResultsProcessor.execute();
        }
        else
        {
            // Any plan that is not a ReliabilityPlanImpl is rejected.
            throw new DesignDriverException(new IString(CLASS, 23457,
                                                        "Invalid plan type for reliability post processor."));
        }
	}

    public List getVariablesForDataView(DtComponent comp) throws DesignDriverException
    {
        ArrayList vars = new ArrayList();
        try
        {
            // Only the "Execution Summary" member of the results group is offered; if the tag is
            // absent, the list stays empty.
            if(comp.hasParameterByTag(getResultsParameterTag()))
            {
                DtAggregateVariable resultsGroup =
                    (DtAggregateVariable)comp.getParameterByTag(getResultsParameterTag());
                vars.add(new VariableReference(resultsGroup.getMember("Execution Summary")));
            }
        }
        catch(IException exc)
        {
            // a missing results member leaves the list empty
        }
        return vars;
    }

    protected String getResultsParameterTag()
    {
        // The tag comes from the reliability processor when it exists; otherwise the fixed
        // "Reliability Results" is used.
        if(rbdResultsProcessor != null)
            return rbdResultsProcessor.getResultsParameterTag();
        else
            return "Reliability Results";
    }

    @Override
    public void setResultSet(FiperResultSet resultSet) throws DesignDriverException
    {
        if(plan instanceof ReliabilityPlanImpl)
        {
            ReliabilityPlanImpl rbdPlan = (ReliabilityPlanImpl)plan;

            // With a sub-plan, the result set is applied to the sub-plan. Without one, it is
            // applied to the reliability plan and its results are marked for visual
            // post-processing.
            if(rbdPlan.getMCSPlan() != null)
            {
                // Swap out the plan temporarily
                plan = rbdPlan.getMCSPlan();
                try
                {
                    // Call the method on the superclass
                    super.setResultSet(resultSet);
                }
                finally
                {
                    // Restored in finally, so an exception from the superclass still leaves the
                    // field pointing at the reliability plan.
                    plan = rbdPlan;
                }
            }
            else
            {
                // Call the method on the superclass
                super.setResultSet(resultSet);

                ((ReliabilityPlanResults)plan.getPlanResults()).setVisualPostProcessing(true);
            }
        }
        else
        {
            throw new DesignDriverException(new IString(CLASS, 23457,
                                                        "Invalid plan type for reliability post processor."));
        }
    }

    @Override
    public boolean hasData()
    {
        if(plan instanceof ReliabilityPlanImpl)
        {
            ReliabilityPlanImpl rbdPlan = (ReliabilityPlanImpl)plan;

            if(rbdPlan.getMCSPlan() != null)
            {
                // Same swap as in setResultSet: the superclass is asked about the sub-plan's data,
                // then the field is set back.
                plan = rbdPlan.getMCSPlan();
            // Call the method on the superclass
                boolean retval = super.hasData();

                plan = rbdPlan;
                return retval;
            }
            else
            {            
            // Call the method on the superclass
                return super.hasData();
            }
        }
        else
            return false;
    }

    public ResultsProcessor getResultsProcessor()
    {
        // The Monte Carlo processor takes precedence; the reliability processor is returned
        // otherwise, and may be null if initialize never ran.
        if(mcsResultsProcessor != null)
            return mcsResultsProcessor;
        else
            return rbdResultsProcessor;
    }

    public void initialize(DtComponent desComp) throws VisualException
    {
        try
        {
            // Builds the plan from the component, then initialize(DesignPlan) picks the processor;
            // factory errors are wrapped as VisualException.
            DesignPlan plan = DesignDriverFactory.createReliabilityPlan(desComp);
            initialize(plan);
        }
        catch(DesignDriverException exc)
        {
            throw new VisualException(exc);
        }
    }

	public Collection getVisualPluginTypeNameList() throws VisualException
	{
		Collection visualPlugInTypeNames = new ArrayList();
        try
        {
            if (plan != null)
            {
                // Adds one visual plug-in name matching the technique type; the list is empty when
                // there is no plan or the technique is of neither type.
                if(ReliabilityPlanImpl.isTechniqueOfType(
                        plan.getTechnique(), "Reliability Technique"))
                    visualPlugInTypeNames.add("com.elranex.component.Reliability.Visual");
                else if(ReliabilityPlanImpl.isTechniqueOfType(
                        plan.getTechnique(), "Sampling Technique"))
                    visualPlugInTypeNames.add("com.elranex.component.MonteCarlo.Visual");
            }
        }
        catch(Exception exc)
        {
            throw new VisualException(exc);
        }
        return visualPlugInTypeNames;
	}

    public String getVisualID() throws VisualException {
		String retval = "";

        try
        {
            // An empty ID is returned when no plan has been set.
            if(plan == null)
                return retval;

            // Any technique not of the reliability type is reported as "Sampling Technique".
            if(ReliabilityPlanImpl.isTechniqueOfType(plan.getTechnique(),
                                                     "Reliability Technique"))
                retval = "Reliability Technique";
            else
                retval = "Sampling Technique";
        }
        catch(Exception exc)
        {
            throw new VisualException(exc);
        }
		return retval;
	}

    public DesignPlan createPlan(DtComponent designComponent) throws DesignDriverException
    {
        ReliabilityPlan rbdPlan = DesignDriverFactory.createReliabilityPlan(designComponent);
        // Parameters are expanded before initialize. When a sub-plan exists, it is expanded too
        // and returned in place of the reliability plan.
        DesignDriverUtils.expandDesignParameters(rbdPlan);
        initialize(rbdPlan);
        DesignPlan mcsPlan = rbdPlan.getMCSPlan();

        if(mcsPlan != null)
        {
            DesignDriverUtils.expandDesignParameters(mcsPlan);
            return mcsPlan;
        }
        return rbdPlan;
    }
}
