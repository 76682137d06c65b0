/*
 * Handles the reliability component. It creates a reliability plan from the component. During
 * initialisation it refuses to run on builds whose major version is below 3.
 */
package com.elranex.component.reliability;

import com.elranex.common.BuildInfo;
import com.elranex.common.i18n.IString;
import com.elranex.frameworks.designdriver.component.AbstractHandler;
import com.elranex.sdk.designdriver.DesignDriverFactory;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.plan.DesignPlan;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.exceptions.DtModelException;

/**
 * A handler for the Reliability component.
 */
public class RBDHandler extends AbstractHandler
{
	private static final transient Class CLASS = RBDHandler.class;
	
	/**
	 * Constructs a new instance of an <code>RBDHandler</code>
	 */
	public RBDHandler()
	{
	}
	
	protected DesignPlan newPlan(DtComponent component) throws DesignDriverException, DtModelException
	{
		// Uses the same factory call as the editor and the post-processor, so all of them build
		// the same kind of plan.
		return DesignDriverFactory.createReliabilityPlan(component);
	}

    @Override
    public void initHandler(DtComponent component) throws SDKException
    {
        // The superclass initialises first, so a rejected version fails only after that work is
        // done.
        super.initHandler(component);
        final BuildInfo buildInfo = new BuildInfo();
        // For example, a build with major version 2 makes initHandler throw SDKException with the
        // "not supported" message.
        if (buildInfo.getMajorVersion() < 3) {
            throw new SDKException(new IString(CLASS, 86958,
                "This component is not supported in this release of the system."));
        }
    }
}
