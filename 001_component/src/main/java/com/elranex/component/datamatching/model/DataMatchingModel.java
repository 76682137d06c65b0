/*
 * Holds simulation and target data series keyed by their descriptions and hands them out raw,
 * resampled onto another series' x grid, or passed through a per-series filter, caching each
 * derived result. The interpolation type decides which side is resampled: SIMULATION resamples a
 * paired target onto a simulation's x values in getTargetDataSeries, and TARGET resamples a
 * simulation onto its paired target's x values in getSimulationDataSeries. Pairings come from the
 * ValueObject's simulation combo selection, its name map, or a relation string parsed by
 * getTargetForSimulation. Mutators clear the caches they affect and notify registered listeners
 * through fireDataModelChange unless suppressEvent is set.
 */
package com.elranex.component.datamatching.model;

import com.elranex.common.model.component.DtClonedComponent;
import com.elranex.component.calculation.ValueObject;
import com.elranex.component.datamatching.DMEditor;
import com.elranex.component.datamatching.api.model.DataModelChangeType;
import com.elranex.component.datamatching.api.model.DataModelListener;
import com.elranex.component.datamatching.api.model.DataModelSeriesFilter;
import com.elranex.component.datamatching.api.series.DataSeries;
import com.elranex.component.datamatching.api.series.DataSeriesContent;
import com.elranex.component.datamatching.api.series.DataSeriesDescription;
import com.elranex.component.datamatching.api.series.DataSeriesFoundation;
import com.elranex.component.datamatching.api.series.DataSeriesType;
import com.elranex.component.datamatching.gui.widgets.FunctionWidget;
import com.elranex.component.datamatching.model.series.DataSeriesFromValues;
import com.elranex.component.datamatching.utils.DataSeriesFilterFactory;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComboBox;

public class DataMatchingModel {

	/**
	 * Owner class passed to ResMgr when building the logged error messages.
	 */
	private static final transient Class<DataMatchingModel> CLASS = DataMatchingModel.class;

	/**
	 * Base series keyed by description; the add methods put each series as both key and value, so
	 * its description and content are the same object.
	 */
	private final HashMap<DataSeriesDescription, DataSeries> dataSeriesSimulation = new HashMap<DataSeriesDescription, DataSeries>();
	private final HashMap<DataSeriesDescription, DataSeries> dataSeriesTarget = new HashMap<DataSeriesDescription, DataSeries>();

	// Functon Widget
	private FunctionWidget functonWidget;
	private String tabName;
	private String removedTabName;
	private DtClonedComponent cloneComp;
	private DMEditor dmEditor;

	/**
	 * Derived-series caches; a missing key and a stored null both count as not computed, because
	 * every lookup treats a null get() as a miss.
	 */
	private final HashMap<DataSeriesDescription, DataSeriesContent> filteredTargetDataSeries = new HashMap<DataSeriesDescription, DataSeriesContent>();
	private final HashMap<DataSeriesDescription, DataSeriesContent> filteredSimulationDataSeries = new HashMap<DataSeriesDescription, DataSeriesContent>();
	private final HashMap<DataSeriesDescription, DataSeriesContent> interpolatedTargetDataSeries = new HashMap<DataSeriesDescription, DataSeriesContent>();
	private final HashMap<DataSeriesDescription, DataSeriesContent> interpolatedSimulationDataSeries = new HashMap<DataSeriesDescription, DataSeriesContent>();
	private Set<DtVariable> customFunctionsScalarSet = new HashSet<DtVariable>();
	private Set<DtVariable> customFunctionsArraySet = new HashSet<DtVariable>();

	/**
	 * Filters per description for the SIMULATION interpolation flavor; getDataFilter reads this
	 * map or the target-flavor map depending on interpolationType, and a null value makes it build
	 * a default filter.
	 */
	private final Map<DataSeriesDescription, DataModelSeriesFilter> dataFiltersSimFlavor = new HashMap<DataSeriesDescription, DataModelSeriesFilter>();
	private Map<DataSeriesDescription, DataModelSeriesFilter> dataFiltersTargetFlavor = new HashMap<DataSeriesDescription, DataModelSeriesFilter>();
	/**
	 * Default flavor, restored by clearMembers.
	 */
	private DataSeriesType interpolationType = DataSeriesType.SIMULATION;
	private DtComponent component;

	public ArrayList<Variable> fList = new ArrayList<Variable>();

	/**
	 * Cleared by clearMembers and handed out by reference through its getter.
	 */
	public List<DtVariable> removedTabVaiablesList = new ArrayList<DtVariable>();

	private List<DataModelListener> listeners = new ArrayList<DataModelListener>();
    /**
     * When true, fireDataModelChange sends nothing; getDataFilter and clearMembers both reset it
     * to false.
     */
    private boolean suppressEvent = false;
    
    /**
     * Supplies the simulation combo, the simulation-to-target name map and the tab name used while
     * resolving pairings.
     */
    private ValueObject valObj = null;
    
	public ValueObject getValObj() {
		return valObj;
	}
	
	/**
	 * Builds the ValueObject from the given component; the relation string stays null, so
	 * getTargetForSimulation relies on the component property.
	 */
	public DataMatchingModel(DtComponent component) {
		if (valObj==null)
		{
			valObj = new ValueObject(component); //Creating an instance of ValueObject and storing it in variable named valObj.
		}
	}

	/**
	 * Relation text of "simulation:target" pairs joined by "::"; for example
	 * "Simulation1:Target2::Simulation2:Target1" maps Simulation1 to Target2 and Simulation2 to
	 * Target1.
	 */
	private String tarSimRel; //member variable to store the target simulation relation
	
	public DataMatchingModel(String tarSimRel) {
		if (valObj==null)
		{
			valObj = new ValueObject(component); //Creating an instance of ValueObject and storing it in variable named valObj.
		}
		
		this.tarSimRel = tarSimRel;
	}
	
	/**
	 * Only the base map is emptied; caches and filters keyed by the removed series stay until
	 * clearMembers or a setter clears them.
	 */
	public void clearSimulationList() 
	{
		dataSeriesSimulation.clear();
	}

	public void clearTargetList() 
	{
		dataSeriesTarget.clear();
	}

	
	/**
	 * Resets derived caches, filters, flavor and listener registrations, but keeps the base series
	 * maps, the custom-function sets and the ValueObject's name map; listeners must register again
	 * afterwards.
	 */
	public void clearMembers() 
	{
		filteredTargetDataSeries.clear();
		filteredSimulationDataSeries.clear();
		interpolatedTargetDataSeries.clear();
		interpolatedSimulationDataSeries.clear();
		dataFiltersSimFlavor.clear();
		dataFiltersTargetFlavor.clear();
		interpolationType = DataSeriesType.SIMULATION;
		listeners.clear();
		removedTabVaiablesList.clear();
		this.suppressEvent = false;

	}
	
	/**
	 * Every interpolated and filtered result depends on which side was resampled, so all four
	 * caches are dropped before the flavor changes; stored filters survive because they are kept
	 * per flavor.
	 */
	public void setInterpolationType(DataSeriesType interpolationType) {
		this.interpolatedTargetDataSeries.clear();
		this.interpolatedSimulationDataSeries.clear();
		this.filteredTargetDataSeries.clear();
		this.filteredSimulationDataSeries.clear();
		this.interpolationType = interpolationType;
		fireDataModelChange(DataModelChangeType.INTERPOLATION);
	}

	/*
	 * Setting Change when the user changes the Target and plot data in the Plot
	 * Tab.
	 */
	public void setTargetChange() {
		// Only notifies listeners; no cache is cleared here.
		fireDataModelChange(DataModelChangeType.TARGETCHANGE);
	}

	// Reloading the data model when the tabs are added/deleted
	public void reloadAllTabs() {
		// Sends the CUSTOMFUNCTIONDELETE change type and touches no state.
		fireDataModelChange(DataModelChangeType.CUSTOMFUNCTIONDELETE);
	}

	public DataSeriesType getInterpolationType() {
		return this.interpolationType;
	}

	/**
	 * Both filtered caches are cleared because any filtered result may have used the replaced
	 * filter. A filter for a series whose name starts with "Target" is written to both flavor
	 * maps, so target filters are shared across flavors, while other series keep a separate filter
	 * per flavor.
	 */
	public void addDataFilter(DataSeriesDescription descr,
			DataModelSeriesFilter dataFilter) {
		this.filteredTargetDataSeries.clear();
		this.filteredSimulationDataSeries.clear();

		if (this.interpolationType == DataSeriesType.SIMULATION) {
			this.dataFiltersSimFlavor.put(descr, dataFilter);

			if (descr.getSeriesName().startsWith("Target")) {
				this.dataFiltersTargetFlavor.put(descr, dataFilter);
			}

		} else {
			this.dataFiltersTargetFlavor.put(descr, dataFilter);
			this.dataFiltersTargetFlavor.put(descr, dataFilter);

			if (descr.getSeriesName().startsWith("Target")) {
				this.dataFiltersSimFlavor.put(descr, dataFilter);
				this.dataFiltersSimFlavor.put(descr, dataFilter);
			}
		}
		fireDataModelChange(DataModelChangeType.FILTER);

	}

	/**
	 * Returns the filter for the current flavor, creating a default one from the unfiltered,
	 * uninterpolated series on first use; storing it through addDataFilter clears both filtered
	 * caches and fires a FILTER event.
	 */
	public DataModelSeriesFilter getDataFilter(DataSeriesDescription descr)
			throws SDKException {
		DataModelSeriesFilter filterTmp = null;
		DataSeriesContent dataSeriesTmp = null;

		// If interpolated type is Simulation, filtered data uses simulation
		// key..else use target key
		if (interpolationType == DataSeriesType.SIMULATION) {
			filterTmp = dataFiltersSimFlavor.get(descr);

		} else {
			filterTmp = dataFiltersTargetFlavor.get(descr);
		}

		// Also taken after the add methods reset this description's filter to null, so a fresh
		// default replaces it.
		if (filterTmp == null) {
			try {

				if (descr.getSeriesName().startsWith("Target")) {
					dataSeriesTmp = getTargetDataSeries(descr, false, false);

				} else {
					dataSeriesTmp = getSimulationDataSeries(descr, false, false);

				}

				filterTmp = DataSeriesFilterFactory
						.getNewDataSeriesFilter(dataSeriesTmp);
				addDataFilter(descr, filterTmp);
			} finally {
				// Runs whether or not building the filter throws, leaving events enabled
				// afterwards.
				suppressEvent = false;
			}
		}

		return filterTmp;
	}

	/**
	 * Drops every cached target result rather than just this key, and resets this series' filters
	 * in both flavors so a default is rebuilt on the next request.
	 */
	public void setTargetDataSeries(DataSeries series) {
		this.interpolatedTargetDataSeries.clear();
		this.filteredTargetDataSeries.clear();

		dataFiltersSimFlavor.put(series, null);
		dataFiltersTargetFlavor.put(series, null);
		dataSeriesTarget.put(series, series);

		fireDataModelChange(DataModelChangeType.TARGET);
	}

	/**
	 * Marks only this key as not computed by storing null, leaving cached results for other
	 * simulations intact.
	 */
	public void addSimulationDataSeries(DataSeries series) {
		interpolatedSimulationDataSeries.put(series, null);
		filteredSimulationDataSeries.put(series, null);
		dataFiltersSimFlavor.put(series, null);
		dataFiltersTargetFlavor.put(series, null);
		dataSeriesSimulation.put(series, series);

		fireDataModelChange(DataModelChangeType.SIMULATION);
	}

	public void addTargetDataSeries(DataSeries series) {
		interpolatedTargetDataSeries.put(series, null);
		filteredTargetDataSeries.put(series, null);
		dataFiltersSimFlavor.put(series, null);
		dataFiltersTargetFlavor.put(series, null);
		dataSeriesTarget.put(series, series);

		fireDataModelChange(DataModelChangeType.TARGET);
	}

	// Used in plot tab to delete tab. Deletes only target not sim
	public void removeDataSeriesOnTabDelete(DataSeriesDescription descr) {
		// Only the base entry is removed; cached results and filters for the description remain.
		if (descr.getSeriesName().startsWith("Target")) {
			dataSeriesTarget.remove(descr);
		}
	}

	/**
	 * Sorted by the natural ordering of DataSeriesDescription, so getSelectedTargetDataSeries
	 * scans targets in that order.
	 */
	public List<DataSeriesDescription> getTargetDescriptionList() 
	{
		List<DataSeriesDescription> resultList = new ArrayList<DataSeriesDescription>();
		resultList.addAll(dataSeriesTarget.values());
		Collections.sort(resultList);
		return resultList;
	}

	public List<DataSeriesDescription> getSimulationDescriptionList() 
	{
		// Unsorted; the order follows HashMap iteration.
		List<DataSeriesDescription> resultList = new ArrayList<DataSeriesDescription>();
		resultList.addAll(dataSeriesSimulation.values());
		return resultList;
	}

	// TODO May want to define return type as DataSeriesDescription instead
	public DataSeriesFoundation getSimulationFoundation(DataSeriesDescription descr) {
		return dataSeriesSimulation.get(descr);
	}

	// TODO May want to define return type as DataSeriesDescription instead
	public DataSeriesFoundation getTargetFoundation(DataSeriesDescription descr) {
		return dataSeriesTarget.get(descr);
	}

	public DataSeriesContent getTargetDataSeries(DataSeriesDescription descr)
			throws SDKException {
		// Filtered and, under SIMULATION flavor, interpolated.
		return getTargetDataSeries(descr, true, true);
	}

	/**
	 * For a simulation description under SIMULATION flavor, returns its paired target resampled
	 * onto the simulation's x values; for a target description, resamples it onto the simulation
	 * named by the ValueObject tab name. Otherwise falls back to the raw target, or for a
	 * simulation description to its paired target unchanged, then applies the filter when asked.
	 */
	public DataSeriesContent getTargetDataSeries(DataSeriesDescription descr,
			boolean applyFilter, boolean applyInterpolation)
			throws SDKException {
		DataSeriesContent dataSeriesTmp = null;
		DataSeriesContent filteredDataSeriesTmp = null;
		DataSeriesContent simulationdataSeriesTmp = null;
		DataSeries seriesTmp =null;
		DataSeriesDescription tmpDescr = null;
		
		// Its selected item is the default target name for a simulation description.
		JComboBox sim = valObj.getSimulationCombo();

		if (applyInterpolation && interpolationType == DataSeriesType.SIMULATION) 
		{
			// Target descriptions never read the interpolated cache, so their resampled series is
			// rebuilt on each call.
			if (descr.getSeriesName().startsWith("Target"))
			{
				dataSeriesTmp = null;
			} 
			else
			{
				dataSeriesTmp = interpolatedTargetDataSeries.get(descr);
			}
			if (dataSeriesTmp == null)
			{ 
				if(!descr.getSeriesName().startsWith("Target"))
				{
					String targetName = (String) sim.getSelectedItem();
	
					// A recorded pairing overrides the combo, so once Simulation1 is mapped to
					// Target2 it stays with Target2 even if the combo later shows another target.
					if (valObj.getTargetSimMapInterp().containsKey(descr.getSeriesName()))
					{
						targetName = valObj.getTargetSimMapInterp().get(descr.getSeriesName());
					}
	
					DataSeriesDescription tmpDescr1= getSelectedTargetDataSeries(targetName);
					seriesTmp = dataSeriesTarget.get(tmpDescr1);			
					simulationdataSeriesTmp = dataSeriesSimulation.get(descr);
					if (seriesTmp != null)  // If target is selected from CF Panel
					{
						// Target first, simulation second: the target's y values are evaluated at
						// the simulation's x values.
						dataSeriesTmp = interpolatedData(seriesTmp, simulationdataSeriesTmp);
						
						// The result is cached only while the pairing is first recorded; when the
						// map already holds an entry, for example after setInterpolationType
						// cleared the cache, it is recomputed on every call.
						if (!valObj.getTargetSimMapInterp().containsKey(descr.getSeriesName()))
						{
							valObj.getTargetSimMapInterp().put(descr.getSeriesName(), seriesTmp.getSeriesName());
							interpolatedTargetDataSeries.put(descr, dataSeriesTmp);
						}
					} 
					else if (seriesTmp == null ) //If no target is selected in CF Panel
					{			
						// No loaded target matched, so the pairing is taken from the map or
						// re-read from the relation text; a VariableException is logged and leaves
						// targetStr null.
						String targetStr=null; 
						try 
						{
							// The relations are re-read from the component while this simulation
							// has no entry in the map.
							if(!getValObj().getTargetSimMapInterp().containsKey(descr.getSeriesName()))
							{
								targetStr = getTargetForSimulation(descr.getSeriesName());
							}
							else
							{
								if (getValObj().getTargetSimMapInterp().containsKey(descr.getSeriesName()))
								{
									targetStr = getValObj().getTargetSimMapInterp().get(descr.getSeriesName());
								}
							}
						} 
						catch (VariableException e) 
						{
							SysLog.log(
									3,
									e,
									ResMgr.getMessage(CLASS,
											69082,
											"Failed to get target associated with {0}",
											descr.getSeriesDisplayName()));
						}
						
						
						 tmpDescr1 = getSelectedTargetDataSeries(targetStr);
						 seriesTmp = dataSeriesTarget.get(tmpDescr1);		
						dataSeriesTmp = interpolatedData(seriesTmp, dataSeriesSimulation.get(descr));
						
						
						if (!valObj.getTargetSimMapInterp().containsKey(descr.getSeriesName()))
						{
							valObj.getTargetSimMapInterp().put(descr.getSeriesName(), seriesTmp.getSeriesName());
							interpolatedTargetDataSeries.put(descr, dataSeriesTmp);
						}
					}
				}
				else if ((dataSeriesTmp == null) && (descr.getSeriesName().startsWith("Target"))&& (this.getValObj().getTabName()!=null))
				{
					String simulationName = getValObj().getTabName();
					if (simulationName.startsWith("Simulation"))
					{
						DataSeriesDescription tmpDescr1= getSelectedSimulationDataSeries(simulationName);
						simulationdataSeriesTmp = dataSeriesSimulation.get(tmpDescr1);
						seriesTmp = dataSeriesTarget.get(descr);
						
						dataSeriesTmp = interpolatedData(seriesTmp, simulationdataSeriesTmp);
						
						// Keeps only as many points as the target has: a 5-point target resampled
						// on an 8-point simulation grid yields 8 points, of which the first 5 x/y
						// pairs are kept.
						if(seriesTmp.getDataX().length < simulationdataSeriesTmp.getDataX().length )
						{
							double[] xdata = new double[seriesTmp.getDataX().length];
							double[] ydata = new double[seriesTmp.getDataX().length];
							for(int i=0;i<seriesTmp.getDataX().length;i++)
							{
								xdata[i] = dataSeriesTmp.getDataX()[i];
								ydata[i] = dataSeriesTmp.getDataY()[i];
							}
							dataSeriesTmp = new DataSeriesFromValues(xdata, ydata);
						}
						
						if (!valObj.getTargetSimMapInterp().containsKey(descr.getSeriesName()))
						{
							valObj.getTargetSimMapInterp().put(descr.getSeriesName(), seriesTmp.getSeriesName());
							interpolatedTargetDataSeries.put(descr, dataSeriesTmp);
						}
					}
					
				}
			}
		}
		// Reached when interpolation is off, the flavor is TARGET, or no resampled series was
		// built.
		if (dataSeriesTmp == null) {
			if (descr.getSeriesName().startsWith("Target"))
			{
				dataSeriesTmp = dataSeriesTarget.get(descr);
			} 
			else
			{ 
								
				String targetStr=null; 
				try 
				{
					if (!valObj.getTargetSimMapInterp().containsKey(descr.getSeriesName()))
					{					
						targetStr = getTargetForSimulation(descr.getSeriesName());
					}
					else
					{
						targetStr = getValObj().getTargetSimMapInterp().get(descr.getSeriesName());
					}
				} 
				catch (VariableException e) 
				{
					SysLog.log(
							3,
							e,
							ResMgr.getMessage(CLASS,
									69082,
									"Failed to get target associated with {0}",
									descr.getSeriesDisplayName()));
				}
				
				
				tmpDescr = getSelectedTargetDataSeries(targetStr);
				seriesTmp = dataSeriesTarget.get(tmpDescr);	
				// Without interpolation a simulation description still resolves to its paired
				// target's raw content.
				dataSeriesTmp = seriesTmp;
			}
		}
		
		if (applyFilter) 
		{
			// Target descriptions are filtered afresh on each call, though the result is still
			// written to the cache.
			if(descr.getSeriesName().startsWith("Target"))
			{
				filteredDataSeriesTmp = null;	
			}
			else
			{	
				filteredDataSeriesTmp = filteredTargetDataSeries.get(descr);
			}
			
			if (filteredDataSeriesTmp == null) {
				
				// For a simulation description this uses the filter stored under the simulation,
				// applied to the paired target content.
				filteredDataSeriesTmp = this.getDataFilter(descr).filterDataSeries(dataSeriesTmp);
				filteredTargetDataSeries.put(descr, filteredDataSeriesTmp);
			}

			return filteredDataSeriesTmp;
		} 
		else 
		{
			return dataSeriesTmp;
		}
	}

	public DataSeriesContent getSimulationDataSeries(DataSeriesDescription descr)
			throws SDKException {
		// Filtered and, under TARGET flavor, interpolated.
		return getSimulationDataSeries(descr, true, true);
	}

	/**
	 * Under TARGET flavor returns the simulation resampled onto its paired target's x values,
	 * using the combo selection unless it is the "Select Target" placeholder, in which case the
	 * map or relation text decides; the result is then optionally filtered and cached.
	 */
	public DataSeriesContent getSimulationDataSeries(DataSeriesDescription descr,
			boolean applyFilter, boolean applyInterpolation) throws SDKException {
		DataSeriesContent dataSeriesTmp = dataSeriesSimulation.get(descr);
		DataSeriesContent filteredDataSeriesTmp;
		
		if (applyInterpolation && interpolationType == DataSeriesType.TARGET) { // If interpolation type is set as target..
			dataSeriesTmp = interpolatedSimulationDataSeries.get(descr);

			if (dataSeriesTmp == null) {
				DataSeriesContent simDesr = dataSeriesSimulation.get(descr);
				String targetName = (String)valObj.getSimulationCombo().getSelectedItem();
				DataSeriesDescription dataTmpDesr = getSelectedTargetDataSeries(targetName);
				DataSeries seriesTmp = dataSeriesTarget.get(dataTmpDesr);
				// With a real combo selection, an existing map entry still takes precedence over
				// it.
				if (!targetName.equals("Select Target"))	 // if any target being selected from the panel		
				{
					if(valObj.getTargetSimMapInterp().containsKey(descr.getSeriesName()))
					{	
						DataSeriesDescription dataTmpDesr1 = getSelectedTargetDataSeries(valObj.getTargetSimMapInterp().get(descr.getSeriesName()));
						DataSeries seriesTmp1 = dataSeriesTarget.get(dataTmpDesr1);
						seriesTmp=seriesTmp1;
					}
					// Simulation first, target second: the simulation's y values are evaluated at
					// the target's x values.
					dataSeriesTmp = interpolatedData(simDesr, seriesTmp);
					if (!valObj.getTargetSimMapInterp().containsKey(descr.getSeriesName()))
					{
						valObj.getTargetSimMapInterp().put(descr.getSeriesName(), seriesTmp.getSeriesName());
						interpolatedSimulationDataSeries.put(descr, dataSeriesTmp);
					} 
				}else if(targetName.equals("Select Target")) 
				{	
					String targetStr=null; 
					try 
					{
						if(!valObj.getTargetSimMapInterp().containsKey(descr.getSeriesName()))
						{
							targetStr = getTargetForSimulation(descr.getSeriesName());
						}
						else
						{
							targetStr = getValObj().getTargetSimMapInterp().get(descr.getSeriesName());
						}
					} 
					catch (VariableException e) 
					{
						SysLog.log(
								3,
								e,
								ResMgr.getMessage(CLASS,
										69082,
										"Failed to get target associated with {0}",
										descr.getSeriesDisplayName()));
					}
					
					DataSeriesDescription tmpDescr1 = getSelectedTargetDataSeries(targetStr);
					DataSeries tmpSeries = dataSeriesTarget.get(tmpDescr1);					
					// With no matching target the raw simulation is returned and neither the
					// pairing nor the result is recorded.
					dataSeriesTmp = (tmpSeries == null) ? simDesr : interpolatedData(simDesr, tmpSeries);
					
					if (tmpSeries != null && !valObj.getTargetSimMapInterp().containsKey(descr.getSeriesName()))
					{
						valObj.getTargetSimMapInterp().put(descr.getSeriesName(), tmpSeries.getSeriesName());
						interpolatedSimulationDataSeries.put(descr, dataSeriesTmp);
					} 
				}
      	  	}
		}

		if (applyFilter) {
			// Unlike target descriptions, filtered simulation results are read from and written to
			// the cache.
			filteredDataSeriesTmp = filteredSimulationDataSeries.get(descr);

			if (filteredDataSeriesTmp == null) {
				filteredDataSeriesTmp = this.getDataFilter(descr).filterDataSeries(dataSeriesTmp);
				filteredSimulationDataSeries.put(descr, filteredDataSeriesTmp);
			}

			return filteredDataSeriesTmp;
		} else {
			return dataSeriesTmp;
		}
	}

	public void addDataModelListener(DataModelListener listener) {
		// Duplicates are kept, so a listener added twice receives each event twice.
		listeners.add(listener);

	}

	public void removeDataModelListener(DataModelListener listener) {
		listeners.remove(listener);
	}

	// function to perform interpolation
	
	private DataSeriesContent interpolatedData (DataSeriesContent data1, DataSeriesContent data2) throws SDKException
	{
		
		double[] xValuesSer1 = data1.getDataX();
		double[] yValuesSer1 = data1.getDataY();
		double[] xValuesSer2 = data2.getDataX();
		double[] yValuesSer3 = null;

		if ((xValuesSer1 != null) && (yValuesSer1 != null)  // Use the x values of data2 as the grid if this is the case
				&& (xValuesSer2 != null ) && (xValuesSer1.length > 1)
				&& (yValuesSer1.length > 1)
				&& (xValuesSer2.length > 1) ) { 
			// Guards against x and y arrays of different length; only the first minLength points
			// set the range bounds.
			int minLength = Math.min(xValuesSer1.length, yValuesSer1.length);
			int iterations = xValuesSer2.length;
			yValuesSer3 = new double[iterations];

			for (int i = 0; i < iterations; i++) {

				double xsim = xValuesSer2[i];
				// Normalize negative zero at the range bounds
				if ((xValuesSer1[minLength - 1] == 0.0)|| (xValuesSer1[minLength - 1] == -0.0)) { 
					xValuesSer1[minLength - 1] = 0.0;
				}
				if ((xValuesSer1[0] == 0.0) || (xValuesSer1[0] == -0.0)) {
					xValuesSer1[0] = 0.0;
				}
				double tmp = 0;
				// Extrapolate outside the range of data1 if needed
				if (xsim < xValuesSer1[0]) {
					double baseX = xValuesSer1[0];
					double otherX = xValuesSer1[1];
					tmp = interpolateValue(baseX, yValuesSer1[0], otherX, yValuesSer1[1],
							xsim);
				}else if (xsim > xValuesSer1[minLength - 1]) {
					double baseX = xValuesSer1[minLength - 1];
					double otherX = xValuesSer1[minLength - 2];
					tmp = interpolateValue(baseX, yValuesSer1[minLength - 1], otherX,
							yValuesSer1[minLength - 2], xsim);
				} else {
					// Searches the whole x array; an exact hit returns its index, otherwise the
					// result is -(insertion point)-1.
					int iFound = Arrays.binarySearch(xValuesSer1, xsim);
					if (iFound >= yValuesSer1.length)
					{
						iFound = yValuesSer1.length - 1;
					}
					
					if (iFound >= 0) {
						tmp = yValuesSer1[iFound];
					} else {
		
						// With x [0,10], y [0,100] and xsim 4 the search returns -2, so loc is 1
						// and interpolation between (0,0) and (10,100) gives 40.
						int loc = (-1 * iFound) - 1;
		
						if (loc == 0) {
							tmp = yValuesSer1[loc];
						} else {
							double higherX = xValuesSer1[loc];
							double lowerX = xValuesSer1[loc - 1];
							double higherY = yValuesSer1[loc];
							double lowerY = yValuesSer1[loc - 1];
		
							tmp = interpolateValue(lowerX, lowerY, higherX,
									higherY, xsim); // interpolation
						}
					}
				}
				
				yValuesSer3[i] = tmp;
				
			}
		} 
		else 
		{
				yValuesSer3 =  data2.getDataY(); // if data1 is not usable just take the y values of data2
		}
		return new DataSeriesFromValues(xValuesSer2, yValuesSer3);

	}

	// Linear Interpolation function, based on the first point
	private double interpolateValue(double baseX, double baseY,
			double otherX, double otherY, double xsim) {
		return ((xsim - baseX) * (otherY - baseY) / (otherX - baseX))
				+ baseY;
	}

	private void fireDataModelChange(DataModelChangeType changeType) {
		if (!suppressEvent) {
			// One event object is shared by all listeners; a listener that adds or removes
			// listeners during the callback makes the ArrayList iterator throw
			// ConcurrentModificationException.
			DataModelEventImpl event = new DataModelEventImpl(changeType);

			for (DataModelListener listener : listeners) {
				listener.dataModelChanged(event);
			}
		}
	}

	/**
	 * Package-private and false until setCompareTab is called.
	 */
	boolean isCompareTab;
	
	public boolean isCompareTab() {
		return isCompareTab;
	}
	
	public void setCompareTab(boolean isCompareTab) {
		this.isCompareTab = isCompareTab;
	}
	
	// sets the functon widget
	public void setFunctionWidgetObject(FunctionWidget functionWidget) {
		this.functonWidget = functionWidget;
	}

	public FunctionWidget getFunctionWidgetObject() {
		return this.functonWidget;
	}
	
	/**
	 * Separate from the ValueObject's tab name, which is the one getTargetDataSeries consults.
	 */
	public String getTabName() {
		return tabName;
	}
	
	//sets the tab name
	public void setTabName(String tabName) {
		this.tabName = tabName;
	}

	/**
	 * Returns the live set, so callers' changes go straight into the model.
	 */
	public Set<DtVariable> getScalarParameterSet() {
		return customFunctionsScalarSet;
	}

	public Set<DtVariable> getArrayParameterSet() {
		return this.customFunctionsArraySet;
	}
	
	//retrieves the selected target data series
	public DataSeriesDescription getSelectedTargetDataSeries(String targetStr) 
	{
		
		ArrayList<DataSeriesDescription> tmpList = (ArrayList<DataSeriesDescription>) this.getTargetDescriptionList();
		
		DataSeriesDescription curTarget=null;
		if ("Select Target".equals(targetStr))
		{
			targetStr = "Target";
		}
		for (int i = 0; i < tmpList.size(); i++) 
		{			
			if (tmpList.get(i).getSeriesName().equals(targetStr)|| tmpList.get(i).getSeriesDisplayName().equals(targetStr))
			{
				curTarget = tmpList.get(i);
			}
		}	
		return curTarget;
	}
	
	//retrieves the selected simulation data
	public DataSeriesDescription getSelectedSimulationDataSeries(String simStr) 
	{
		
		ArrayList<DataSeriesDescription> tmpList = (ArrayList<DataSeriesDescription>) this.getSimulationDescriptionList();
		
		DataSeriesDescription curSimulation=null;	
		
		for (int i = 0; i < tmpList.size(); i++) 
		{			
			if (tmpList.get(i).getSeriesName().equals(simStr)|| tmpList.get(i).getSeriesDisplayName().equals(simStr))
			{
				curSimulation = tmpList.get(i);
			}
		}	
		return curSimulation;
	}
	
	
	public ArrayList<Variable> getfList() {
		return this.fList;
	}

	public List<DtVariable> getRemovedTabVaiablesList() {
		return this.removedTabVaiablesList;
	}
	
	public String getRemovedTabName() {
		return removedTabName;
	}

	//sets the removed tab name( on delete of the parent tab name from plot window)
	public void setRemovedTabName(String removedTabName) {
		this.removedTabName = removedTabName;
	}

	public DtClonedComponent getCloneComp() {
		return cloneComp;
	}

	public void setCloneComp(DtClonedComponent cloneComp) {
		this.cloneComp = cloneComp;
	}
	
	//function that returns the target 
	public String getTargetForSimulation(String simName) throws VariableException {
		
		HashMap tarSimHash = getValObj().getTargetSimMapInterp(); //getting the Hashmap details from ValueObject Class
		
		try
		{
			DtComponent dtComponent = valObj.getDtComponent();  //initializing the component by getting value from ValueObject class
		
		if (dtComponent != null && dtComponent.hasPropertyByTag("TargetSimulationRelation")) { //checking  existence of the property -- TargetSimulationRelation
			
			DtVariable varPair = dtComponent
					.getPropertyByTag("TargetSimulationRelation"); //retrieving the property value to DtVariable Value
			try {
				// Segments without ":" are skipped; a single pair such as "Simulation1:Target1" is
				// handled by the else branch, and for "A:B:C" only A is mapped, to B.
				String pair = varPair.getReference().getValueObj().getAsString();
				
				//Retrieving the Target and Simulation Table from the Saved State
				if (pair.contains("::")) {
					String[] splitPair = pair.split("::");
					for (int index = 0; index < splitPair.length; index++) {
						String secondPair = splitPair[index];
						if (secondPair.contains(":")) {

							String[] splitSecondPair = secondPair.split(":");
							tarSimHash.put(splitSecondPair[0],
									splitSecondPair[1]);
						}
					}
				} 
				else if (pair.contains(":")) 
				{
					String[] splitPair = pair.split(":");
					tarSimHash.put(splitPair[0], splitPair[1]);
				}
			} 
			catch (VariableException e) 
			{
				SysLog.log(
						3,
						e,
						ResMgr.getMessage(CLASS, 1166,
								" Unable to get value from property"
								 + "\"TargetSimulationRelation\""));

			}

		} 
			//if TargetSimulationRelation property does not exist
			else 
			{
				if (this.tarSimRel == null)
				{
					return "Target";
				}
				String pair = this.tarSimRel;

					if (pair.contains("::")) 
					{
						String[] splitPair = pair.split("::");
						for (int index = 0; index < splitPair.length; index++) 
						{
							String secondPair = splitPair[index];
							if (secondPair.contains(":")) 
							{
								String[] splitSecondPair = secondPair.split(":");
								tarSimHash.put(splitSecondPair[0],splitSecondPair[1]);
							}
						}
					}
					else if (pair.contains(":")) 
					{
						String[] splitPair = pair.split(":");
						tarSimHash.put(splitPair[0], splitPair[1]);					
					}
			}
			
		}
		catch (DtModelException e) 
		{
			// A missing component property is logged and the lookup below still runs against
			// whatever the map already holds.
			SysLog.log(
					3,
					e,
					ResMgr.getMessage(CLASS, 84648,
							" Unable to get  property \"TargetSimulationRelation\""));

		}
		
		return (String) tarSimHash.get(simName);
	}
	
	//retrieves the simulation data series
	public DataSeries getSimDataSeries(DataSeriesDescription des)
	{
		return dataSeriesSimulation.get(des);
	}
	
	/**
	 * Dropping the entry forces the next getTargetDataSeries call with filtering to rebuild it.
	 */
	public void updatefilteredTargetDataSeries(DataSeriesDescription targetDesr)
	{
		
		if (filteredTargetDataSeries.containsKey(targetDesr))
		{
			filteredTargetDataSeries.remove(targetDesr);
		}
	}
	
	/**
	 * Dropping the entry forces the next interpolated request for this description to resample
	 * again.
	 */
	public void updateInterpolatedTargetSeries(DataSeriesDescription targetDesr)
	{
		
		if (interpolatedTargetDataSeries.containsKey(targetDesr))
		{
			interpolatedTargetDataSeries.remove(targetDesr);
		}
	}
	
	public DMEditor getDmEditor() {
		return dmEditor;
	}

	public void setDmEditor(DMEditor dmEditor) {
		this.dmEditor = dmEditor;
	}
	
	/**
	 * Public form of interpolatedData; an SDKException is logged and null is returned instead.
	 */
	public DataSeriesContent getInterpolatedData(DataSeriesContent data1, DataSeriesContent data2)
	{
		DataSeriesContent tempNewSeries=null;
		 
		 try
		{
			 tempNewSeries = interpolatedData(data1, data2);
		} 
		catch (SDKException e) 
		{
			  SysLog.log(3, e, ResMgr.getMessage(CLASS, 100003,
			  "Error during interpolation while checking for Infinity or NAN values"));
		}	
		return tempNewSeries;
	}
	 
}
