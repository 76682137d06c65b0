package com.elranex.component.datamatching.gui.main.tabs;

import com.elranex.common.gui.ETabbedPaneTabAdder;
import com.elranex.common.i18n.IString;
import com.elranex.component.datamatching.api.model.DataModelSeriesFilter;
import com.elranex.component.datamatching.api.series.DataSeriesType;
import com.elranex.component.datamatching.common.DMManager;
import com.elranex.component.datamatching.gui.wizard.DataSeriesWizard;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.component.datamatching.model.series.DataSeriesFromSource;
import com.elranex.component.datamatching.utils.DataSeriesFilterFactory;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.model.DtComponent;

import javax.swing.JComponent;

/**
 * This class is responsible for handling the adding of new Simulation tab.
 * 
 */
public class SimulationSeriesAdder implements ETabbedPaneTabAdder
{
	private static final transient Class<SimulationSeriesAdder> CLASS = SimulationSeriesAdder.class;
	
	private final DMManager<DtComponent> dmMgr;
	
	private final DataMatchingModel model;
	
	public SimulationSeriesAdder(DMManager<DtComponent> dmMgr, DataMatchingModel model)
	{
		
		this.dmMgr = dmMgr;
		this.model = model;
	}
		
	/**
	 * Runs the data series wizard and creates a simulation tab for the new series.
	 */
	public SimulationTab getNewSimulationTab(JComponent parent)
	{
		// Returns null when the wizard is cancelled, or after showing the error when an
		// SDKException occurs.
		SimulationTab nSimTab = null;

		DataSeriesFromSource series = null;
		try
		{
			/* Instantiate an object of DataSeriesWizard 
			 * Which will return a DataSeries Object
			 */
			series = DataSeriesWizard.getDataSeries(parent,model, dmMgr, DataSeriesType.SIMULATION);
								
			if (series != null)
			{

				/* Make a new DataSeries filter Object
				 * Assign a DataSeries Object
				 */
				DataModelSeriesFilter _filter = DataSeriesFilterFactory.getNewDataSeriesFilter(series);
				
				/* Store the filter for this series into the component
				 * call the DMManager Foundation method to get the foundation
				 * call the DMManager method for simulation propperties to get the nvmgr	 
				 */				
				_filter.store(dmMgr.getFoundation(), dmMgr.simulationProperties(series.getSeriesName()));
				
				
				// Records the number of X points per series name: a series with 50 X values maps
				// to 50.
				model.getValObj().getFileVarNameSizeMap().put(series.getSeriesName() , new Integer(series.getDataX().length));
				
				model.addSimulationDataSeries(series);
				model.addDataFilter(series, _filter);
				
                // The tab is built last, because its widgets read the series and filter already
                // added to the model.
                nSimTab = new SimulationTab(dmMgr, model, series);
			} // if
		} // try

		catch (SDKException e)
		{
			ExceptionHandler.showSystemError(
			        parent,
			        e,
			        new IString(CLASS, 6733,
			                "Failed to add the new simulation data set."));
		} // end catch
		
		return nSimTab;
	}
	
	/**
	 * Returns null; simulation tabs are made by getNewSimulationTab instead.
	 */
	public JComponent getNewTab() {
		return null;
	}

}
