/*
 * Shows an ArraySlice3DEditor for an array with three or more dimensions chosen on Pg2Param, so
 * the user can reduce it to a slice used as an axis data source. Building the editor can fail with
 * SDKException, so the constructor wraps that failure and throws EWizardException back to
 * Pg2Param.goingToNext. On X the page only goes next and adds the Y-axis Pg1Options page. On Y it
 * only finishes and stores the editor's data source on the owner wizard.
 */
package com.elranex.component.datamatching.gui.wizard.seriespages.parameter;

import com.elranex.common.i18n.IString;
import com.elranex.component.datamatching.api.source.DataSource;
import com.elranex.component.datamatching.api.source.DataSourceAxis;
import com.elranex.component.datamatching.gui.editors.ArraySlice3DEditor;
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

public class Pg3Param3D extends SeriesWizardPage 
{
	private static final long serialVersionUID = 6854179862065667486L;
    
	private static final transient Class<Pg3Param3D> CLASS = Pg3Param3D.class;

	private AbstractWizardPage nextPage;
	private DataSourceAxis dataSourceAxis;
	/**
	 * Unlike the 2-D editor, its construction can fail, which is why it is built inside a try
	 * block.
	 */
	private ArraySlice3DEditor sliceEditor;
	private DataMatchingModel model;
	
	
	public Pg3Param3D(DataSeriesWizard wizard, DataSourceAxis axis, DtArrayVariable var, DataMatchingModel mdl)
		throws EWizardException
	{
		super(ResMgr.getMessage(CLASS, 71542, 
				"{0} Parameter Selection",
				axis.toString()),
				wizard,mdl);
		
		dataSourceAxis = axis;
		model = mdl;
		try
		{
			// If this throws, initPage is never reached and the page is not built.
			sliceEditor = new ArraySlice3DEditor(var);
			
		}
		catch (SDKException e)
		{
			// Wrapped because the constructor may only declare EWizardException, the type the
			// wizard callbacks use.
			throw new EWizardException(e);
		}
		
		initPage();
	}


	// ===========================================================
	// AbstractWizardPage overriding
	// ===========================================================

	@Override
	public boolean goingToNext() throws EWizardException
	{
		// A Y page adds no page after itself and relies on isFinishable instead.
		if (dataSourceAxis == DataSourceAxis.X)
		{
			nextPage = new Pg1Options(getOwnerWizard(), DataSourceAxis.Y,model);
			nextPage.initialize(getOwnerWizard());
			getOwnerWizard().addPage(this, nextPage);
		}
		return true;
	}
	
	
	@Override
	public void goingToFinish() throws EWizardException
	{
		try
		{
			// The data source is created from the user's slice choice only when the wizard
			// finishes.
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
		// True only for X, the opposite of isFinishable.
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
		// With -1, the page this one added is removed from the wizard.
		if (fromIndex == -1)
			getWizard().removePage(nextPage);
		return true;
	}
	
	
	// ===========================================================
	// Private Methods
	// ===========================================================
	private void initPage() throws EWizardException
	{
		// The editor's widget fills the page's centre.
		setLayout(new BorderLayout());
		add(sliceEditor.getWidget(), BorderLayout.CENTER);
	}
}
