package com.elranex.component.fmuserver;

import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.Value;

/**
 * Driver contract: one design point per EvaluateDesign call, and Discard frees the driver.
 */
public interface ApproxFMUDriverItf
{	
	//Perform a normal evaluation on the inputs received in the inVals, store output values in outVals
	public void EvaluateDesign( RuntimeEnv currentRunEnv, Value[] inVals, Value[] outVals ) throws RtException;
	
	//Releases the resources held by the driver, such as its native counterpart
	public void Discard();
}
