/*
 * Base class for the data-matching widgets. It holds the manager, the model and one series
 * description, and sends property and function lookups to the target stores or the simulation
 * stores depending on that series' name. getTargetForTable chooses the target series to pair with
 * a simulation from the current tab, the simulation combo, or a simulation-to-target mapping.
 */
package com.elranex.component.datamatching.gui.widgets;

import com.elranex.component.datamatching.api.series.DataSeriesDescription;
import com.elranex.component.datamatching.common.DMManager;
import com.elranex.component.datamatching.common.NameValueMgr;
import com.elranex.component.datamatching.common.ValueListMgr;
import com.elranex.component.datamatching.gui.common.Widget;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.VariableException;

public abstract class AbstractWidget implements Widget {
	private final transient static Class<AbstractWidget> CLASS = AbstractWidget.class;
	private final DMManager<DtComponent> manager;
	private final DataMatchingModel model;
	private final DataSeriesDescription renderedSeries, renderedSimulation;

	public AbstractWidget(DMManager<DtComponent> manager, DataMatchingModel model, DataSeriesDescription simulation) {
		this.manager = manager;
		this.model = model;
		this.renderedSimulation = simulation;
		// Both fields get the same argument, so getSimulation, getTarget and getSeries all return
		// one object, and all of them return null when the widget was built without a series.
		this.renderedSeries = simulation;
	}

	/** 
	 * @return the tabs's display name 
	 */
	@Override
	public String getDisplayName() {
		return ResMgr.getMessage(CLASS, 52576, "Sub Panel");
	}


	/**
	 * Creates a popped-out copy of this widget.
	 * @return Widget
	 * @throws SDKException  
	 */
	abstract public Widget createPopOut() throws SDKException;


	protected DMManager<DtComponent> getManager() {
		return manager;
	}

	/**
	 * The prefix test is case-sensitive: "Target1" goes to targProperties("Target1"), and "Sim1"
	 * goes to simulationProperties("Sim1"). A null series throws NullPointerException here, which
	 * is why callers check getSimulation() first.
	 */
	protected NameValueMgr getProperties(){
		if(this.renderedSeries.getSeriesName().startsWith("Target")){
			return this.manager.targProperties(this.getSeries().getSeriesName());
		}else{
			return this.manager.simulationProperties(this.renderedSeries .getSeriesName());

		}
	}

	/**
	 * Uses the same "Target" prefix rule as getProperties, but returns the function list store.
	 */
	protected ValueListMgr getFunctions(){
		if(this.renderedSeries .getSeriesName().startsWith("Target")){
			return this.manager.targFunctions(this.getSeries().getSeriesName());
		}else{
			return this.manager.simulationFunctions(this.renderedSeries .getSeriesName());

		}
	}

	protected DataMatchingModel getModel() {
		return model;
	}

	protected DataSeriesDescription getSimulation() {
		return this.renderedSimulation;
	}

	protected DataSeriesDescription getTarget() {
		return this.renderedSeries;
	}

	/**
	 * The branch depends on this widget's own series, not on the argument. Target widgets use the
	 * current tab's target; otherwise the simulation combo's selection names the target directly.
	 */
	protected DataSeriesDescription getTargetForTable(DataSeriesDescription simulation) {
		DataSeriesDescription targetDescription = null;
		if (this.getSimulation().getSeriesName().startsWith("Target")) {
			String curTabName = this.model.getValObj().getTabName();
			targetDescription = this.model.getSelectedTargetDataSeries(curTabName);
		} else {
			String curSim = (String) this.model.getValObj().getSimulationCombo().getSelectedItem();
			// The "Select Target" entry means no explicit choice was made, so the target is
			// derived for the given simulation.
			if ("Select Target".equals(curSim)) {
				try {
					String target;
					// An empty interpolation map falls back to the model's own
					// simulation-to-target lookup.
					if (this.model.getValObj().getTargetSimMapInterp().size() == 0)
						target = this.model.getTargetForSimulation(simulation
								.getSeriesName());
					else {
						target = this.model.getValObj().getTargetSimMapInterp()
								.get(simulation.getSeriesName());
					}

					// If no target is found, the first entry of the target description list is
					// used.
					if (target != null)
						targetDescription = this.model
								.getSelectedTargetDataSeries(target);
					else
						targetDescription = this.model
								.getTargetDescriptionList().get(0);
				} catch (VariableException e) {
					// The error is logged and not rethrown, so the method returns null.
					SysLog.log(
							2,
							e,
							ResMgr.getMessage(
									CLASS,
									81715,
									"Error while populating the table"));
				}
			} else {
				targetDescription = this.model.getSelectedTargetDataSeries(curSim);
			}
		}
		return targetDescription;
	}

	protected DataSeriesDescription getSeries(){
		return this.renderedSeries;
	}

}
