package com.elranex.component.reference;

import com.elranex.sdk.model.ModelInterface;
import com.elranex.sdk.model.ReferenceLocation;

/**
 * The RefSelectModelDialog class provides a reference config object when
 * the dialog is closed so that clients can update details about the desired
 * reference for the currently selected cell.
 *
 */
public class ReferenceConfig
{
	/**
	 * These are set only by the constructor, which does no null checks, so either may be null.
	 */
	ReferenceLocation  location;
	ModelInterface     modelIntf;

	/**
	 * Constructor method for the ReferenceConfig class.
	 *
	 * @param ref        The ReferenceLocation associated with this config.
	 * @param modelIntf  The model interface config for this reference.
	 */
	public ReferenceConfig(ReferenceLocation ref, ModelInterface modelIntf)
	{
		this.location = ref;
		this.modelIntf = modelIntf;
	}

	public ReferenceLocation getLocation()
	{
		return this.location;
	}
	
	public ModelInterface getModelInterface()
	{
		return this.modelIntf;
	}
}
