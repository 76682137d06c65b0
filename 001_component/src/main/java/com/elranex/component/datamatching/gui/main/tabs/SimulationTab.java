package com.elranex.component.datamatching.gui.main.tabs;

import com.elranex.component.datamatching.api.series.DataSeriesDescription;
import com.elranex.component.datamatching.common.DMManager;
import com.elranex.component.datamatching.gui.widgets.FunctionWidget;
import com.elranex.component.datamatching.gui.widgets.GraphWidget;
import com.elranex.component.datamatching.gui.widgets.SourceWidget;
import com.elranex.component.datamatching.gui.widgets.TableWidget;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtComponent;

/**
 * SimulationTab is a specialized AbstractSDK Tab.  It just passes 
 * the higher level data series to the Abstract Tab and allows it 
 * to force the individual widgets as necessary.
 */

public class SimulationTab extends AbstractTab
{
 	private final DataSeriesDescription simulation;
 	String tabName;

	/**
	 * Constructor.
	 * 
	 * @param dmMgr the Data Matching manager.
	 * @param model the Data Matching model.
	 * @param simDesc the simulation data series description
	 * @throws SDKException 
	 */
	public SimulationTab(DMManager<DtComponent> dmMgr,DataMatchingModel model, DataSeriesDescription simDesc) throws SDKException
	{
		// getBuilder is static because it must run before the super constructor. The widgets are
		// built before the simulation field is set.
		super(dmMgr, model,getBuilder(dmMgr, model,simDesc));
		simulation = simDesc;            
	}

	/**
     * {@inheritDoc}
     */

	public DataSeriesDescription getDataSeriesDescription()
	{
		return simulation;
	}
		
	public String getDisplayName()
	{
		return simulation.getSeriesDisplayName();
	}

	private static TabBuilder getBuilder(DMManager<DtComponent> dmMgr,DataMatchingModel model, DataSeriesDescription series) throws SDKException
	{
		AbstractTab.TabBuilder builder = new AbstractTab.TabBuilder(model);

		// set up widgets and add them to the builder
		SourceWidget source = new SourceWidget(dmMgr, model,series);
		builder.setSource(source);

        // Two identical filters that are listened to separately
		FunctionWidget filter1 = new FunctionWidget(dmMgr, model,series,false);
		// The second widget differs only by the true flag; target tabs have just one function
		// widget.
		FunctionWidget filter2 = new FunctionWidget(dmMgr, model,series,true);
		builder.setFunctionList1(filter1);
        builder.setFunctionList2(filter2);

		builder.setTable(new TableWidget(dmMgr, model,series)); 
		builder.setGraph(new GraphWidget(dmMgr, model,series));

		
		return builder;
	}

    /**
     * Set the simulation tab name.
     * @param tabName
     */
    public void setTabName(String tabName)
    {        
        // Store the name given for this simulation tab.
        this.tabName = tabName;
    }

}
