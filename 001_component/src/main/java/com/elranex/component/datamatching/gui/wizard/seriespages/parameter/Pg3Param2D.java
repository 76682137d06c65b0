/*
 * Shows an ArraySlice2DEditor for a 2-D array chosen on Pg2Param, so the user can take a slice as
 * an axis data source. On the X axis the page can only go next: it adds the Y-axis Pg1Options page
 * after itself. On the Y axis it can only finish: goingToFinish builds the data source from the
 * slice editor and stores it on the owner wizard. SDK errors raised while building the source are
 * wrapped in EWizardException with a localized message.
 */
package com.elranex.component.datamatching.gui.wizard.seriespages.parameter;

import com.elranex.common.i18n.IString;
import com.elranex.component.datamatching.api.source.DataSource;
import com.elranex.component.datamatching.api.source.DataSourceAxis;
import com.elranex.component.datamatching.gui.editors.ArraySlice2DEditor;
import com.elranex.component.datamatching.gui.wizard.DataSeriesWizard;
import com.elranex.component.datamatching.gui.wizard.seriespages.Pg1Options;
import com.elranex.component.datamatching.gui.wizard.seriespages.SeriesWizardPage;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.AbstractWizardPage;
import com.elranex.sdk.gui.EWizardException;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.BorderLayout;

public class Pg3Param2D extends SeriesWizardPage 
{
	private static final long serialVersionUID = 4501845242206819348L;

	private static final transient Class<Pg3Param2D> CLASS = Pg3Param2D.class;

	private AbstractWizardPage nextPage;
	private DataSourceAxis dataSourceAxis;
	/**
	 * Built once in the constructor from the array passed in, and supplies both the widget and the
	 * data source.
	 */
	private ArraySlice2DEditor sliceEditor;
	private DataMatchingModel model;


	// ===========================================================
	// Public Methods
	// ===========================================================

	public Pg3Param2D(DataSeriesWizard wizard, DataSourceAxis axis,
	    DtArrayVariable var, DataMatchingModel mdl)
	{ 
		// Shares message id 71542 with the other parameter pages, so they all get the same title
		// template.
		super(
				ResMgr.getMessage(CLASS, 71542, 
						"{0} Parameter Selection",
						axis.toString()),			
				wizard, mdl);
		
		dataSourceAxis = axis;
		model = mdl;
		// Must be set before initPage, which adds this editor's widget to the page.
		sliceEditor = new ArraySlice2DEditor(var);
		initPage();
	}


	// ===========================================================
	// AbstractWizardPage Methods
	// ===========================================================

	@Override
	public boolean goingToNext() throws EWizardException
	{
		// A Y page adds nothing, so it stays the last page of the wizard.
		if (dataSourceAxis == DataSourceAxis.X)
		{
			nextPage = new Pg1Options(getOwnerWizard(), DataSourceAxis.Y, model);
			nextPage.initialize(getOwnerWizard());
			getOwnerWizard().addPage(this, nextPage);
		}
		// Always returns true, because the slice editor has no check before advancing.
		return true;
	}	

	@Override
	public void goingToFinish() throws EWizardException
	{
		try
		{
			// The source is built only at finish time, so it reflects the slice as it stands then.
			DataSource ds = sliceEditor.getDataSource(dataSourceAxis);
			getOwnerWizard().setDataSource(dataSourceAxis, ds);
		}
		catch (SDKException e)
		{
			throw new EWizardException(e,
			    new IString(CLASS, 75292,
			        "Failed to create a new parameter data source"));
		}
	}

	@Override
	public boolean isNextable() throws EWizardException
	{
		// Opposite of isFinishable, so an X page only advances and a Y page only finishes.
		return dataSourceAxis == DataSourceAxis.X;
	}

	@Override
	public boolean isFinishable() throws EWizardException
	{
		return dataSourceAxis == DataSourceAxis.Y;
	}

	@Override
	public boolean entering(int fromIndex) throws EWizardException
	{
		// With -1, the page this one added is removed, and a new one is built on the next advance.
		if (fromIndex == -1)
			getWizard().removePage(nextPage);
		return true;
	}



	// ===========================================================
	// Private Methods
	// ===========================================================

	private void initPage()
	{
		setLayout(new BorderLayout());
		add(sliceEditor.getWidget(), BorderLayout.CENTER);
	}
	
	}
