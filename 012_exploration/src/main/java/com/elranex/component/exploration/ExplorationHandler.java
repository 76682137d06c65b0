/*
 * Handler for the exploration component, whose plans are always exploration plans built from the
 * component model. initHandler first runs the base initialization and then rejects builds whose
 * major version is below 3. addedToModel and modelLoaded both let the base handler run first and
 * then work on the inherited plan's technique. addedToModel forwards the notification to the
 * technique, and modelLoaded makes sure the component carries an isParallelEnabled boolean
 * property and copies the strategy's parallel execution option into it.
 */
package com.elranex.component.exploration;

import com.elranex.common.BuildInfo;
import com.elranex.common.i18n.IString;
import com.elranex.frameworks.designdriver.component.AbstractHandler;
import com.elranex.sdk.designdriver.DesignDriverFactory;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.plan.DesignPlan;
import com.elranex.sdk.designdriver.techniques.AbstractDesignTechnique;
import com.elranex.sdk.designdriver.techniques.DesignTechnique;
import com.elranex.sdk.designdriver.techniques.ExplorationStrategy;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ProgressRange;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.vars.VariableException;

/**
 * The exploration handler.
 * This extends the DesignDriver Handler and always creates
 * exploration plans.
 */
public class ExplorationHandler extends AbstractHandler {

	/**
	 * Owner class for the localized message keys used in the exceptions below.
	 */
	@SuppressWarnings("unchecked")
	private static final transient Class CLASS = ExplorationHandler.class;
	
	/**
	 * Override to check compatibility.
	 */
	public void initHandler(DtComponent model) throws SDKException {
		// The base handler is initialized before the version check, so a failing check still
		// leaves that initialization done.
		super.initHandler(model);
		
		BuildInfo currentBuild = new BuildInfo();
		// Builds 3.x and later pass; a 2.x build throws, which stops the handler from being used.
		if (currentBuild.getMajorVersion() < 3) {
			throw new SDKException(new IString(CLASS, 51255, "This component is not supported in this release of the system."));
		}
	}
	
	/**
	 * Always return exploration plan.
	 */
	protected DesignPlan newPlan(DtComponent model) throws DesignDriverException, DtModelException {
     	return DesignDriverFactory.createExplorationPlan(model);
	}
	
	/**
	 * Notify the technique when it is initially added to the workspace.
	 */
	public void addedToModel() throws SDKException {
		super.addedToModel();
		
		// With no plan yet, the technique receives no added-to-model notification.
		if (plan != null) {
			DesignTechnique technique = plan.getTechnique();
			// Only AbstractDesignTechnique exposes the addedToModel callback, so other technique
			// types are skipped.
			if (technique != null && technique instanceof AbstractDesignTechnique) {
				((AbstractDesignTechnique)technique).addedToModel();
			}
		}
	}

	/**
	 * Override to synchronize the parallel switch/property with the technique option. 
	 */
	public void modelLoaded(ProgressRange range) throws SDKException {
		super.modelLoaded(range);
		
		// Without a component there is nowhere to store the property, so the whole sync is
		// skipped.
		if (myComponent != null) {
			try {
				// add the property
				DtScalarVariable parallel;
				// The property is created only on the first load; later loads reuse the stored
				// one, so it is never added twice.
				if (!myComponent.hasPropertyByTag("isParallelEnabled")) {
					parallel = DtModelManager.createScalarVariableByTag("isParallelEnabled",
							"com.elranex.datatype.Bool",
							2, 4,
							null, null);
					// The new property is attached before the sync below, so the value copied from
					// the strategy lands on the component's own property.
					myComponent.addProperty(parallel);
				} else {
					parallel =  (DtScalarVariable)myComponent.getPropertyByTag("isParallelEnabled");
				}
			
				// copy the strategy's parallel option into the property if they differ
				DesignTechnique strategy = plan.getTechnique();
				// A null or non-exploration technique leaves the property at its stored value.
				if (strategy != null && strategy instanceof ExplorationStrategy) {
					boolean parallelOption = ((ExplorationStrategy)strategy).getParallelExecutionOption();
					// The direction is strategy to property: on load the strategy's option
					// overwrites whatever the component had, and nothing is written when they
					// already match.
					if (parallel.getValueObj().getAsBoolean() != parallelOption) {
						parallel.getValueObj().setValue(parallelOption);
					}
				}
			} catch (DtModelException me) {
				// Model and variable failures are both wrapped with the same message, so callers
				// only deal with SDKException.
				throw new SDKException(me, new IString(CLASS, 98399, "Failed to sync parallel execution property"));
			} catch (VariableException ve) {
				throw new SDKException(ve, new IString(CLASS, 98399, "Failed to sync parallel execution property"));
			}
		}
		
	}
}
