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
 * TargetTab is a specialized AbstractSDK Tab.  It just passes 
 * the higher level data series to the Abstract Tab and allows it 
 * to force the individual widgets as necessary.
 */

public class TargetTab extends AbstractTab
{

 	private final DataSeriesDescription target;

	/**
	 * Constructor.
	 * 
	 * @param targetDesc the target data series description
	 * @throws SDKException 
	 */
	public TargetTab(DMManager<DtComponent> dmMgr,DataMatchingModel model, DataSeriesDescription targetDesc) throws SDKException
	{
		// getBuilder is static because it must run before the super constructor. The widgets are
		// built before the target field is set.
		super(dmMgr, model,getBuilder(dmMgr, model,targetDesc));
		target = targetDesc;            
	}

	/**
     * {@inheritDoc}
     */

	public DataSeriesDescription getDataSeriesDescription()
	{
		return target;
	}
		
	public String getDisplayName()
	{
		return getDataSeriesDescription().getSeriesDisplayName();
	}

	private static TabBuilder getBuilder(DMManager<DtComponent> dmMgr,DataMatchingModel model, DataSeriesDescription series) throws SDKException
	{
		AbstractTab.TabBuilder builder = new AbstractTab.TabBuilder(model);

		// set up widgets and add them to the builder
		builder.setSource(new SourceWidget(dmMgr, model,series));

		// Targets get a single function widget, with the false flag; simulation tabs add a second
		// one.
		builder.setFunctionList1(new FunctionWidget(dmMgr, model,series,false));

		builder.setTable(new TableWidget(dmMgr, model,series)); 
		builder.setGraph(new GraphWidget(dmMgr, model,series));

		return builder;
	}
    
}
