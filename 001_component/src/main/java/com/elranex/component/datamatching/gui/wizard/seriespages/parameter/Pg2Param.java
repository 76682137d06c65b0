/*
 * Lets the user pick a parameter array for one axis through ArraySelectionEditor, then routes the
 * wizard by the number of dimensions picked. goingToNext asks the editor for that count. On -1 it
 * shows a warning and stays on the page. On 1 it leads to the Y-axis Pg1Options page from X, or
 * possibly to another Pg2Param on Y. On 2 or any other count it leads to Pg3Param2D or Pg3Param3D,
 * passing the selected array. goingToFinish stores the editor's data source only after a 1-D pick,
 * which leaves 2-D and 3-D sources to the slice pages. Button state follows canNext and canFinish,
 * which the editor's "siblingChange" events set.
 */
package com.elranex.component.datamatching.gui.wizard.seriespages.parameter;

import com.elranex.common.i18n.IString;
import com.elranex.component.datamatching.api.source.DataSource;
import com.elranex.component.datamatching.api.source.DataSourceAxis;
import com.elranex.component.datamatching.gui.editors.ArraySelectionEditor;
import com.elranex.component.datamatching.gui.wizard.DataSeriesWizard;
import com.elranex.component.datamatching.gui.wizard.seriespages.Pg1Options;
import com.elranex.component.datamatching.gui.wizard.seriespages.SeriesWizardPage;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.AbstractWizardPage;
import com.elranex.sdk.gui.EWizardException;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JOptionPane;

public class Pg2Param extends SeriesWizardPage 
{
	private static final long serialVersionUID = -6680009847917305541L;
   
	private static final transient Class<Pg2Param> CLASS = Pg2Param.class;

	/**
	 * Null when no page follows, for example on Y when no X and Y parameter names match.
	 */
	private AbstractWizardPage nextPage;
	private DataSourceAxis dataSourceAxis;
	private ArraySelectionEditor arraySelectionEditor;
	/**
	 * Stays false until goingToNext sees a 1-D pick, and is read only by goingToFinish.
	 */
	private boolean is1D = false;

	private DataMatchingModel model;
	
	// Updated from the selection editor's sibling change events
	protected boolean canNext = true;
	protected boolean canFinish = false;
	/**
	 * Registered on the selection editor in initPage, and passes every event on to handleChange.
	 */
	private PropertyChangeListener changeListener = new PropertyChangeListener() {
		
				public void propertyChange(PropertyChangeEvent evt)
				{
					handleChange(evt);
				}
			};

			
	// ===========================================================
	// Public Methods
	// ===========================================================
	
	public Pg2Param(DataSeriesWizard wizard, DataSourceAxis axis, DataMatchingModel mdl)
	{
		super(ResMgr.getMessage(CLASS, 71542, 
				"{0} Parameter Selection",
				axis.toString()),
				wizard,mdl);
		dataSourceAxis = axis;
		model = mdl;
		initPage(model, axis);
		
	}


	// ===========================================================
	// AbstractWizardPage Methods
	// ===========================================================


	@Override
	public boolean goingToNext() throws EWizardException
	{
		// The editor is asked about the model's current axis, not dataSourceAxis, and -1 is
		// handled as a rejected selection.
		int ndim = arraySelectionEditor.getSelectedDimensions(model.getValObj().getAxis());
		if (ndim == -1)
		{
			String msg = null;
			String title=null;
			// If both the X and Y parameter sets are non-empty, the rejection is reported as a
			// duplicate name. Otherwise it is reported as a missing parameter.
			if ((model.getValObj().getxParamSet().size()!=0) & 
					(model.getValObj().getyParamSet().size()!=0))
			{
			    msg = ResMgr.getMessage(CLASS, 93926,
                    "Parameter with the same name already exists");
			    title =  ResMgr.getMessage(CLASS, 44,
			    "Duplicate Parameter Name");
			}
			else
			{
				msg = ResMgr.getMessage(CLASS, 91211,
                    "There is no parameter for this axis,\n"
                        + "please select one as the data source.\n");
				title =  ResMgr.getMessage(CLASS, 21413,
				"No Parameter Selected");
			}
			JOptionPane.showMessageDialog(this, msg,
							title, JOptionPane.WARNING_MESSAGE);
			// Returning false keeps the wizard on this page.
			return false;
		}

		if (ndim == 1)
		{
			is1D = true;
			if (dataSourceAxis == DataSourceAxis.X)
			{
				nextPage = new Pg1Options(getOwnerWizard(), DataSourceAxis.Y, model);
			}
			
			// On the Y axis a 1-D pick adds a page only when an X and a Y parameter share a name,
			// ignoring case. That page is another Y selection page. If no names match, no page is
			// added.
			if (dataSourceAxis == DataSourceAxis.Y) { 
				// Reset first, so a page built by an earlier call is not added again when no names
				// match.
				nextPage = null;
				
				for (DtVariable paramX : model.getValObj().getxParamSet() )
				{
				   for (DtVariable paramY : model.getValObj().getyParamSet() )
				   {
					   if (paramX.getName().equalsIgnoreCase(paramY.getName())) {
						   // Each matching pair builds a new page and overwrites the last one, so
						   // only the last match's page is added.
						   nextPage = new Pg2Param(getOwnerWizard(), dataSourceAxis, model);
				    	}
				   }
				}
			}
		}
		else if (ndim == 2)
		{
			// Clearing is1D makes goingToFinish skip, because the 2-D slice page sets the data
			// source itself.
			is1D = false;
			nextPage = new Pg3Param2D(getOwnerWizard(), dataSourceAxis, arraySelectionEditor.getSelected(), model);
		}
		else
		{
			is1D = false;
			// Any count other than -1, 1 or 2 reaches here. For example, 3 leads to a 3-D slice
			// page.
			nextPage = new Pg3Param3D(getOwnerWizard(), dataSourceAxis, arraySelectionEditor.getSelected(), model);
		}
		
		if (nextPage!=null)
		{
			nextPage.initialize(getOwnerWizard());
			getOwnerWizard().addPage(this, nextPage);
		}

		// Returns true even when no page was added.
		return true;
	}
	

	@Override
	public void goingToFinish() throws EWizardException
	{
		if (is1D)
		{
			try
			{
				DataSource ds = arraySelectionEditor.getDataSource(dataSourceAxis);
				getOwnerWizard().setDataSource(dataSourceAxis, ds);
			}
			catch (SDKException e)
			{
				throw new EWizardException(e,
				    new IString(CLASS, 75292,
				        "Failed to create a new parameter data source"));
			}
		}
	}

	@Override
	public boolean isNextable() throws EWizardException
	{
		// On X this is true whenever either flag is set. After any siblingChange event canFinish
		// is the negation of canNext, so an X page stays nextable. On Y it depends on canNext
		// alone.
		return (canNext) 
			|| (dataSourceAxis == DataSourceAxis.X && canFinish);
	}

	@Override
	public boolean isFinishable() throws EWizardException
	{
		// Finish is offered only on Y, and only after an event has cleared canNext.
		return (dataSourceAxis == DataSourceAxis.Y)&&(canFinish);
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

	private void handleChange(PropertyChangeEvent evt)
	{
		String property = evt.getPropertyName();
		
		// Other property names skip the flag update but still refresh the wizard.
		if (property.equals("siblingChange"))
		{
			canNext = ((Boolean)evt.getNewValue()).booleanValue();
			// The two flags are kept as opposites, so a Y page offers either Next or Finish, never
			// both.
			canFinish = !canNext;
		}
		try {
			getOwnerWizard().updateWizardState();
		} catch (EWizardException e) {
			// The exception is printed rather than rethrown, because propertyChange cannot throw
			// checked exceptions.
			e.printStackTrace();
		}
		
	}
	
	private void initPage(DataMatchingModel model, DataSourceAxis axis)
	{
		// The editor needs the owner wizard's component, so getOwnerWizard must already work when
		// the constructor calls this.
		arraySelectionEditor = new ArraySelectionEditor(getOwnerWizard().getComponent(), model, axis);
		arraySelectionEditor.addPropertyChangeListener(
					changeListener);
		
		setLayout(new BorderLayout());
		add(arraySelectionEditor.getWidget(), BorderLayout.CENTER);
		
	}
}
