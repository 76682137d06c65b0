/*
 * Provides the editor for the reliability component. It builds a reliability design plan from the
 * component and creates one RBDMainPanel on first request. It reports the plan's "random variable"
 * design parameters as the in/out parameter names. Before passing apply on to the superclass, it
 * reads the plan's "parallel" execution option.
 */
package com.elranex.component.reliability;

import com.elranex.component.reliability.gui.RBDMainPanel;
import com.elranex.frameworks.designdriver.component.AbstractEditor;
import com.elranex.frameworks.designdriver.gui.DesignDriverMainPanel;
import com.elranex.sdk.designdriver.DesignDriverFactory;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.plan.DesignPlan;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.vars.VariableException;

import java.util.Collection;

public class RBDEditor extends AbstractEditor
{
	private static final transient Class CLASS =  RBDEditor.class;

	/**
	 * Constructs a new instance of an <code>RBDEditor</code>
	 */
	public RBDEditor()
	{
		super();
	}

    protected DesignDriverMainPanel getMainPanel(DesignPlan plan)
    {
        // The panel is created on the first call and reused after that; the plan argument is not
        // used.
        if(mainPanel == null)
            mainPanel = new RBDMainPanel();
        return mainPanel;
    }

	protected DesignPlan newPlan(DtComponent component) throws DesignDriverException, DtModelException
	{
		return DesignDriverFactory.createReliabilityPlan(component);
	}
	
	protected Collection getInOutParameterNames()
	{
		// Only design parameters of the "random variable" kind are reported as in/out parameters.
		Collection paramNames = getPlan().getDesignParameterNames("random variable");
		return(paramNames);
	}
	
	@Override
	public void apply(boolean keepGUIOpen) throws SDKException
	{
        // Cleared first so that a result left from an earlier call does not carry over.
        applyFailed = false;
		/* Read the parallel execution option, reporting when it is missing */
		boolean ok = true;
		try
		{
			boolean parallel;
			// A missing option is only printed to standard output; because ok stays true,
			// super.apply still runs.
			if(plan.getExecutionOption("parallel") == null)
                System.out.println("Option is null!");
            else {
                parallel = plan.getExecutionOption("parallel").getAsBoolean();
            }
		}
        catch(VariableException e)
        {
            // A failure reading the option is rethrown as SDKException, so super.apply is skipped
            // and applyFailed stays false.
            throw new SDKException(e);
        }
		if(ok)
			super.apply(keepGUIOpen);
        else
            applyFailed = true;
	}
}
