/*
 * Hosts an IntervalEditor so the user can define a data source for one axis of a series as an
 * interval. On the X axis the page can only move forward: goingToNext checks the model's
 * step-value flag, then builds a Y-axis Pg1Options page, initializes it and inserts it after this
 * page. On the Y axis the page can only finish: goingToFinish asks the editor for the axis data
 * source and stores it on the owner wizard. entering removes the page added earlier when it is
 * called with -1.
 */
package com.elranex.component.datamatching.gui.wizard.seriespages.interval;

import com.elranex.component.datamatching.api.source.DataSource;
import com.elranex.component.datamatching.api.source.DataSourceAxis;
import com.elranex.component.datamatching.gui.editors.IntervalEditor;
import com.elranex.component.datamatching.gui.wizard.DataSeriesWizard;
import com.elranex.component.datamatching.gui.wizard.seriespages.Pg1Options;
import com.elranex.component.datamatching.gui.wizard.seriespages.SeriesWizardPage;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.AbstractWizardPage;
import com.elranex.sdk.gui.EWizardException;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.BorderLayout;

import javax.swing.JOptionPane;

public class Pg2Interval extends SeriesWizardPage 
{
	private static final long serialVersionUID = -9216624102006131793L;

	/**
	 * Used as the lookup key for every ResMgr message on this page.
	 */
	private static final transient Class<Pg2Interval> CLASS = Pg2Interval.class;

	private IntervalEditor intervalEditor;
	/**
	 * Holds the Y-axis page added by the last goingToNext on X, and stays null on a Y page.
	 */
	private AbstractWizardPage nextPage;
	private DataSourceAxis dataSourceAxis;
	private DataMatchingModel model;
	
	
	public Pg2Interval(DataSeriesWizard wizard, DataSourceAxis axis, DataMatchingModel mdl)
	{
		// The title comes from a message template, with axis.toString() filling {0}.
		super(ResMgr.getMessage(CLASS, 46422, "{0} Interval Definition", axis.toString()), wizard, mdl);
		
		this.dataSourceAxis = axis;
		model = mdl;
		// Runs after model is assigned, because the editor is built from it.
		initPage();
	}


	// ===========================================================
	// AbstractWizardPage overriding
	// ===========================================================

	@Override
	public boolean goingToNext() throws EWizardException
	{
		// A Y page returns true without adding a page, so it stays the last page.
		if (dataSourceAxis == DataSourceAxis.X)
		{
			// To handle the case if Step Value is blank or not a valid number
			
			if(!model.getValObj().isHasStepValue())
			{
				// This branch runs only when the flag is already false.
				model.getValObj().setHasStepValue(false);
				
				JOptionPane.showMessageDialog(null,
			                ResMgr.getMessage(CLASS, 100002,
			                    "Please enter proper step value"));
				// Returning false keeps the wizard on this page until a usable step value is
				// entered.
				return false;
				
			}
			// A new page is built on every advance, so it reads the model as it is at that moment.
			nextPage = new Pg1Options(getOwnerWizard(), DataSourceAxis.Y, model);
			nextPage.initialize(getOwnerWizard());
			getOwnerWizard().addPage(this, nextPage);	
			return true;
		}	
		return true;
	}

	
	@Override
	public void goingToFinish() throws EWizardException
	{
		try
		{
			// SDKException is wrapped because the wizard callbacks may only throw
			// EWizardException.
			DataSource ds = intervalEditor.getDataSource(dataSourceAxis);
			getOwnerWizard().setDataSource(dataSourceAxis, ds);
		}
		catch (SDKException e)
		{
			throw new EWizardException(e);
		}
	}

	@Override
	public boolean isNextable() throws EWizardException
	{
		// An X page can only go next and a Y page can only finish, matching the two goingTo
		// methods.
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
		if (fromIndex == -1)
			getWizard().removePage(nextPage);
		return true;
	}
	
	
	// ===========================================================
	// Private Methods
	// ===========================================================
	private void initPage()
	{
		intervalEditor = new IntervalEditor(model);
		
		setLayout(new BorderLayout());
		add(intervalEditor.getWidget(), BorderLayout.CENTER);
	}
}
