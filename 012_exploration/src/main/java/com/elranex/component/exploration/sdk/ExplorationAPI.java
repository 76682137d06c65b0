/*
 * Adapts the generic design-driver API to exploration by supplying an exploration plan, a
 * driver-type label from the message resources, and a storing step. The inherited `plan` and
 * `component` fields are the shared state: the getters cast the plan to ExplorationPlan, and
 * storePlan writes it to the component. main is a standalone run that builds a model with an
 * exploration component holding a calculator, applies the driver and saves the model to a fixed
 * file path.
 */
package com.elranex.component.exploration.sdk;

import com.elranex.sdk.designdriver.DesignDriverFactory;
import com.elranex.sdk.designdriver.component.AbstractDesignDriverAPI;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.plan.DesignPlan;
import com.elranex.sdk.designdriver.plan.ExplorationPlan;
import com.elranex.sdk.designdriver.techniques.ExplorationStrategy;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.server.Logon;

import java.io.FileOutputStream;

public class ExplorationAPI extends AbstractDesignDriverAPI {

	private static final transient Class CLASS = ExplorationAPI.class;
	
	
	@Override
	protected DesignPlan createPlan() throws DesignDriverException {
		return DesignDriverFactory.createExplorationPlan();
	}

	@Override
	protected String getDriverType() {
		// The message id and the literal "Exploration" are both passed to the resource lookup for
		// this class.
		return ResMgr.getMessage(CLASS, 31395, "Exploration");
	}

	@Override
	protected void storePlan() throws SDKException {
		ExplorationPlan plan = getExplorationPlan();
		// Nothing is stored unless both a plan and its strategy exist; strategy changes are stored
		// before the plan itself is stored on the component.
		if (plan != null && plan.getStrategy() != null) {
			plan.getStrategy().storeChanges();
			plan.store(component);
		}
	}


	public ExplorationPlan getExplorationPlan() {
		// The cast throws ClassCastException if the inherited plan is not an ExplorationPlan.
		return (ExplorationPlan)this.plan;
	}

	
	public ExplorationStrategy getExplorationStrategy() {
		// Unlike storePlan, there is no null check, so this throws NullPointerException when no
		// plan is set.
		return getExplorationPlan().getStrategy();
	}

	
	public static void main(String[] args) {
		try {
			Logon.initStandalone();
			DtComponent exploration = DtModelManager.createComponent("com.elranex.component.Exploration", "My Exploration");
			DtComponent calc = DtModelManager.createComponent("com.elranex.component.Calculator", "My Calculator");
			DtModelManager model = DtModelManager.createModel(exploration);
			exploration.addComponent(calc, true);
			ExplorationAPI expAPI = (ExplorationAPI) (Object) exploration.getAPI();	
			expAPI.apply();
			FileOutputStream out = new FileOutputStream("c:\\expAPI.zmf");
			// The stream is closed even if saving fails, and any exception is printed rather than
			// rethrown.
			try {
				model.saveModel(out);
			} finally {
				out.close();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
