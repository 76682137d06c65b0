package com.elranex.component.datamatching.gui.main.tabs;

import com.elranex.common.gui.ETabbedPaneTabAdder;
import com.elranex.common.i18n.IString;
import com.elranex.component.datamatching.api.model.DataModelSeriesFilter;
import com.elranex.component.datamatching.api.series.DataSeries;
import com.elranex.component.datamatching.api.series.DataSeriesType;
import com.elranex.component.datamatching.common.DMManager;
import com.elranex.component.datamatching.gui.wizard.DataSeriesWizard;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.component.datamatching.utils.DataSeriesFilterFactory;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.model.DtComponent;

import javax.swing.JComponent;

/**
 * This class is responsible for handling the adding of new Target tab.
 * 
 */
public class TargetSeriesAdder implements ETabbedPaneTabAdder
{
	private static final transient Class<TargetSeriesAdder> CLASS = TargetSeriesAdder.class;
	
	private final DMManager<DtComponent> dmMgr;
	
	private final DataMatchingModel model;
	
	public TargetSeriesAdder(DMManager<DtComponent> dmMgr, DataMatchingModel model)
	{
		
		this.dmMgr = dmMgr;
		this.model = model;

		
	}
		
	/**
	 * Runs the data series wizard and creates a target tab for the new series.
	 */
	public TargetTab getNewTargetTab(JComponent parent)
	{
		// Returns null when the wizard is cancelled, or after showing the error when an
		// SDKException occurs.
		TargetTab nTargetTab = null;
		
		DataSeries series = null;
		try
		{
			series = DataSeriesWizard.getDataSeries(parent,model, dmMgr, DataSeriesType.TARGET);
								
			if (series != null)
			{

				/* Make a new DataSeries filter Object
				 * Assign a DataSeries Object
				 */
				DataModelSeriesFilter _filter = DataSeriesFilterFactory.getNewDataSeriesFilter(series);
				
				/* Store the filter for this series into the component
				 * call the DMManager Foundation method to get the foundation
				 * call the DMManager method for target propperties to get the nvmgr
				 */				
				_filter.store(dmMgr.getFoundation()  , dmMgr.targProperties(series.getSeriesName())); 
				
								
				model.getValObj().getFileVarNameSizeMap().put(series.getSeriesName() , new Integer(series.getDataX().length));
				
				// The series is added to the model's target list before the tab is built.
				// SeriesTabbedPane.addTargetTab uses that list's last position as the insertion
				// index.
				model.addTargetDataSeries(series);
				model.addDataFilter(series, _filter);
								
				// The new series also becomes the selected target on the value object.
				model.getValObj().setSelTarget(series.getSeriesName(), series);
				
                nTargetTab = new TargetTab(dmMgr, model, series);
			} // if
		} // try

		catch (SDKException e)
		{
			ExceptionHandler.showSystemError(
			        parent,
			        e,
			        new IString(CLASS, 47512,
			                "Failed to add the new Target data set."));
		} // end catch
		return nTargetTab;
	}

	/**
	 * Returns null; target tabs are made by getNewTargetTab instead.
	 */
	public JComponent getNewTab() {
		return null;
	}

}
