/*
 * Swing editor that binds a component to a model published by a remote partner. open copies the
 * stored model name, version, partner name and partner id into read-only fields and lists the
 * component's parameters. The Find button lets the user pick a remote model and reads it on a
 * ModelReadThread, which hands its result or error back to processModelReadResults on the Swing
 * event thread. apply writes the chosen model's variables and identity back into the component,
 * but only once a read has succeeded, because remoteModelVars stays null until then. initEditor
 * must run before open so that both variable tables already have their columns and mode filters.
 */
package com.elranex.component.b2b;

import com.elranex.common.gui.DelayedStatus;
import com.elranex.common.gui.EButton;
import com.elranex.common.gui.ELabel;
import com.elranex.common.gui.EPanel;
import com.elranex.common.gui.ETextField;
import com.elranex.common.gui.Utility;
import com.elranex.common.gui.helpers.VariableBeanFilter;
import com.elranex.common.i18n.IString;
import com.elranex.desktop.sdk.AbstractDesktopEditor;
import com.elranex.desktop.sdk.gui.VariableBean;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.gui.ProgressRange;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.ModelInterface;
import com.elranex.sdk.pse.PSEException;
import com.elranex.sdk.pse.SysPSE;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableCollection;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

public class B2BEditorUI extends AbstractDesktopEditor
{
	/**
	 * Passed with each message id so that resource lookups and log messages resolve against this
	 * class.
	 */
	private static final transient Class CLASS = B2BEditorUI.class;

	private GridBagLayout gridBagLayout1 = new GridBagLayout();
	private ELabel eLabel1 = new ELabel();
	private ELabel eLabel2 = new ELabel();
	private ELabel eLabel3 = new ELabel();
	private ETextField modelNameFld = new ETextField();
	private ETextField modelVerFld = new ETextField();
	private ETextField modelLocFld = new ETextField();
	private EButton findBtn = new EButton();
	private EPanel ePanel1 = new EPanel();
	private GridBagLayout gridBagLayout2 = new GridBagLayout();
	private VariableBean inputsVarBean = new VariableBean();
	private VariableBean outputsVarBean = new VariableBean();

	private ELabel eLabel4 = new ELabel();
	private ELabel eLabel5 = new ELabel();
	
	/**
	 * Partner id taken from the component in open, or from the chosen model after a read; apply
	 * stores it back unchanged.
	 */
	private String partnerId;
	/**
	 * Progress dialog shown while a read runs; it is created in findBtn_actionPerformed and closed
	 * in processModelReadResults.
	 */
	private DelayedStatus statusDlg;
	/**
	 * Model picked in the browser dialog; processModelReadResults takes the name, version and
	 * partner from this field rather than from the thread.
	 */
	private RemoteModelRef	findDlgModelRef;
	/**
	 * Variables of the last successfully read remote model; while this is null, apply returns
	 * without touching the component.
	 */
	private VariableCollection remoteModelVars = null;
	
	/**
	 * Fetches one remote model's interface off the event thread so the UI stays responsive while
	 * the partner is queried.
	 */
	private class ModelReadThread extends Thread
	{
		private List 					queryResults = null;
		private RemoteModelRef			remoteModel = null;

		/**
		 * Written by run and read by the queued Runnable; at most one of mi and error is non-null
		 * after a run.
		 */
		private ModelInterface mi;
		private Throwable error;
		
		public ModelReadThread( RemoteModelRef remoteModelRef)
		{
			remoteModel = remoteModelRef;
		}
		
		public void run()
		{
			mi = null;
			error = null;
			try
			{
				mi = SysPSE.getPSE().getPartnerModelInterface(
								remoteModel.getPartnerInfo().getPartnerId(), 
								remoteModel.getModelName(), 
								remoteModel.getModelVer());
				SysLog.logDebug( new IString( CLASS, -1, "Got model content from partner {0}", mi));
			}
			catch( Throwable t)
			{
				error = t;
			}
			
			// Transfer control to the AWT event thread to update the UI.
			SwingUtilities.invokeLater( new Runnable() {
				public void run()
				{
					// The result is handed over even on failure, so the wait cursor and the status
					// dialog are cleared in every outcome.
					processModelReadResults( mi, ModelReadThread.this, 
										 error );
				}
			});
		}
	}
	
	public B2BEditorUI() {
		 
	}
	
	/**
	 * The superclass setup runs first and the widgets are built afterwards. Both tables are then
	 * limited to name and value columns, with inputs in edit mode 2 and outputs in edit mode 1.
	 */
	public void initEditor(DtComponent theStartComp, ProgressRange progressRange) throws SDKException
	{
		super.initEditor(theStartComp, progressRange);
		
		jbInit();
		
		// Set the prefered sizes for the variable list boxes.
		inputsVarBean.setPreferredSize(new Dimension(250,250));
		outputsVarBean.setPreferredSize(new Dimension(250,250));
		
		// Set the edit modes for the variables.
		inputsVarBean.setEditMode(2);
		outputsVarBean.setEditMode(1);

		inputsVarBean.setColumns( new TableColumn[] {inputsVarBean.getNameColumn(), inputsVarBean.getValueColumn()});
		outputsVarBean.setColumns( new TableColumn[] {outputsVarBean.getNameColumn(), outputsVarBean.getValueColumn()});
		
		// Set the allowed variable modes.
		VariableBeanFilter inputFilter = new VariableBeanFilter();
		// The output filter below admits modes 2 and 3, so a mode-3 variable appears in both
		// tables while modes 1 and 2 appear in only one.
		inputFilter.setAllowedModes( new int[] {1, 3 });
		inputsVarBean.setVariableFilter( inputFilter);
      
		VariableBeanFilter outputFilter = new VariableBeanFilter();
		outputFilter.setAllowedModes( new int[] {2, 3 });
		outputsVarBean.setVariableFilter( outputFilter);
		
	}
	
	/**
	 * Initialize the editor with the content from the component.
	 */
	public void open() throws SDKException
	{
		// Without a component, the fields stay empty and no error is raised.
		if( component != null)
		{
			try
			{
				// Each property is cast to DtScalarVariable. A missing property or one of another
				// type raises an exception, which the catch below wraps as an SDKException.
				String initName = ((DtScalarVariable ) component.getPropertyByTag("modelname")).getValueObj().getAsString();
				String verStr =  ((DtScalarVariable ) component.getPropertyByTag("modelverstr")).getValueObj().getAsString();
				String partnerName = ((DtScalarVariable ) component.getPropertyByTag("partnerName")).getValueObj().getAsString();
				partnerId = ((DtScalarVariable ) component.getPropertyByTag("partnerId")).getValueObj().getAsString();
				
				// A component that still has a 'modelver' property loses it here. If that
				// component names a model, its shown version becomes 1.0.0 instead of the stored
				// version string. The removal changes the component directly, not through apply.
				if( component.hasProperty("modelver"))
				{
					if( initName.length() > 0)
					{
						verStr = "1.0.0";
					}
					
					// Delete the old property.
					component.removeProperty("modelver");
				}
				
				modelNameFld.setText( initName);
				modelVerFld.setText( verStr);
				modelLocFld.setText( partnerName);
				
				// Both tables receive the same full parameter list; the mode filters set in
				// initEditor decide which rows each one shows.
				inputsVarBean.setVariableList( component.getParameterList());
				outputsVarBean.setVariableList( component.getParameterList());
			}
			catch (Exception e)
			{
				throw new SDKException( e, new IString( CLASS, 50410, "Failed to initialize B2B UI."));
			}      
		}
	}

	/**
	 * Lays out a three-column grid with labels in column 0, the read-only fields in column 1 and
	 * the Find button in column 2 spanning the first three rows. Row 3 holds ePanel1 across all
	 * columns and takes all extra space, with the inputs and outputs tables side by side under
	 * their header labels.
	 */
	private void jbInit()
	{
      eLabel1.setText(ResMgr.getMessage( CLASS, 0x1D7F, "Remote model name"));
      setLayout(gridBagLayout1);
      eLabel2.setText(ResMgr.getMessage( CLASS, 0x1627C, "Version"));
      eLabel3.setText(ResMgr.getMessage( CLASS, 0xC9A6, "Location"));
      // The three fields are grey and not editable because they are filled only from the component
      // or from a model chosen with Find.
      modelVerFld.setBackground(Color.lightGray);
      modelVerFld.setEditable(false);
      modelLocFld.setBackground(Color.lightGray);
      modelLocFld.setEditable(false);
      findBtn.setText(ResMgr.getMessage( CLASS, 0x1639C, "Find..."));
      findBtn.addActionListener(new java.awt.event.ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          findBtn_actionPerformed(e);
        }
      });
      ePanel1.setLayout(gridBagLayout2);
      eLabel4.setText(ResMgr.getMessage( CLASS, 0x7A2D, "Inputs"));
      eLabel4.setOpaque(true);
      eLabel4.setForeground(Color.white);
      eLabel4.setBackground(new Color(99, 116, 149));
      eLabel4.setHorizontalAlignment(SwingConstants.CENTER);
      eLabel5.setText(ResMgr.getMessage( CLASS, 0x4C88, "Outputs"));
      eLabel5.setOpaque(true);
      eLabel5.setForeground(Color.white);
      eLabel5.setBackground(new Color(99, 116, 149));
      eLabel5.setHorizontalAlignment(SwingConstants.CENTER);
      modelNameFld.setBackground(Color.lightGray);
      modelNameFld.setEditable(false);
      this.add(eLabel1,  new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
              ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
      this.add(eLabel2,  new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
              ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
      this.add(eLabel3,  new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
              ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
      // Column 1 gets the horizontal slack through the name field's weight, and the version and
      // location fields follow it because they fill horizontally.
      this.add(modelNameFld,  new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
              ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      this.add(modelVerFld,  new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
              ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
      this.add(modelLocFld,  new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
              ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
      this.add(findBtn,  new GridBagConstraints(2, 0, 1, 3, 0.0, 0.0
              ,GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
      this.add(ePanel1,  new GridBagConstraints(0, 3, 3, 1, 1.0, 1.0
              ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		// Equal weights give the inputs and outputs tables equal shares of the panel's width and
		// height, while the header row below keeps its preferred height.
		ePanel1.add(inputsVarBean,  new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
		ePanel1.add(outputsVarBean,  new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));

		ePanel1.add(eLabel4,  new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
		ePanel1.add(eLabel5,  new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
    }

    /**
     * Checks the connection, lets the user pick a remote model in a dialog, then starts a
     * background read of that model; the result arrives later in processModelReadResults.
     */
    void findBtn_actionPerformed(ActionEvent e)
	{
		// If not connected, we can't do much.
		try
		{
			// If the availability check itself throws, the error is shown and no dialog opens.
			if( ! SysPSE.getPSE().isAvailable())
			{
				JOptionPane.showMessageDialog( this,
											ResMgr.getMessage(CLASS, 0x178A2, 
														"No {0} connection is available to find partners.", 
														"SIMULIA Execution Engine"),
											ResMgr.getMessage(CLASS, 0x1C91, "No Connection"),
											JOptionPane.ERROR_MESSAGE );
				return;
			}

		}
		catch( PSEException pe)
		{
			ExceptionHandler.showSystemError( this, pe, 
										  new IString( CLASS, 0xB64E, "Failed checking {0} connection.", 
													"SIMULIA Execution Engine"));
			return;
		}
		
		// Show the remote model browser dialog.
		RemoteModelBrowserDialog findDlg = 
			  (RemoteModelBrowserDialog) Utility.createDialog( RemoteModelBrowserDialog.class, this, true);
		findDlg.setTitle( ResMgr.getMessage( CLASS, 0x2A6C, "Remote Model Browser"));	     
		findDlg.setSize( 600, 300);

		Utility.centerWindow( this, findDlg);
		findDlg.show();
		
		// The selection is read as soon as show returns; a null reference leaves the editor and
		// its fields unchanged.
		findDlgModelRef = findDlg.getRemoteModelRef();

		if( findDlgModelRef != null)
		{
			ModelReadThread modelReaderThread = new ModelReadThread( findDlgModelRef);
			// The thread starts before statusDlg is assigned. This order works because the thread
			// posts its result with invokeLater, and that call cannot run until this handler
			// returns on the event thread.
			modelReaderThread.start();
			
			setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR));
			
			statusDlg = new DelayedStatus( this, ResMgr.getMessage( CLASS, 0x17E05, "Please Wait"),
						  ResMgr.getMessage( CLASS, 0x17EC8, "Reading details from remote model..."),
						  "", 2);
		}
      
	}
	
	/**
	 * Handles three outcomes on the event thread. An error is shown as a read failure, a null
	 * interface gets its own message, and any other result switches the fields and both tables to
	 * the remote model. In the first two cases remoteModelVars keeps its previous value.
	 */
	private void processModelReadResults( ModelInterface mi, Thread callerThread, Throwable error)
	{
		// Re-enable the cursor and get rid of the progress dialog.
		setCursor( Cursor.getDefaultCursor());
		// The dialog is closed and dropped in every outcome, before any message dialog appears, so
		// the next Find creates a fresh one.
		statusDlg.close();
		statusDlg = null;
		
		if( error != null)
		{
			// Inform the user of any error.
			ExceptionHandler.showError( this, error, new IString( CLASS, 0x9916, "Failed to read model parameters from remote model."),
									new IString( CLASS, 0x117AF, "Remote Model Read Failure"));
		}
		else if (mi == null)
		{
			// no vars returned from service
			JOptionPane.showMessageDialog( this, 
				ResMgr.getMessage(CLASS, 0x527C, "Remote service returned no model parameter information.\n\nRemote service probably failed."),
				ResMgr.getMessage(CLASS, 0x117AF, "Remote Model Read Failure"),
				JOptionPane.ERROR_MESSAGE);
		}
		 
		else
		{
			try
			{
				// Set first; apply relies on this field being non-null as the sign that a read
				// succeeded.
				remoteModelVars = mi.getVariableCollection();
				modelNameFld.setText( findDlgModelRef.getModelName());
				// Name, version and location come from the dialog's selection, not from mi.
				modelVerFld.setText( findDlgModelRef.getModelVer().toString());
				modelLocFld.setText( findDlgModelRef.getPartnerInfo().getDisplayName());
				partnerId = findDlgModelRef.getPartnerInfo().getPartnerId();


				inputsVarBean.setVariableList( remoteModelVars.getList());
				outputsVarBean.setVariableList( remoteModelVars.getList());
			}
			catch( Throwable t)
			{
				// Catch and handle any exception while processing the model details.
				ExceptionHandler.showError( this, t, new IString( CLASS, 0x9916, "Failed to read model parameters from remote model."),
										new IString( CLASS, 0x117AF, "Remote Model Read Failure"));
			}
		}
	}
	
	/**
	 * Replaces the component's parameters with the remote model's variables and stores the shown
	 * name, version, location and partner id in its properties. Any failure along the way is
	 * wrapped as an SDKException.
	 */
	public void apply() throws SDKException
	{
		try
		{
			if( remoteModelVars == null)
			{
				return;
			}
			  
			// Remove all parameters from the component.
			java.util.ArrayList oldParms = new java.util.ArrayList( component.getParameterList());
			// Removal walks a copy of the parameter list so that the loop never iterates the list
			// it is shrinking.
			for( int i = 0; i < oldParms.size(); i++)
			{
				component.removeParameter( (DtVariable) oldParms.get(i));
			}
			// Add new parameters to the component.
			java.util.Iterator newParms = remoteModelVars.getList().iterator();
			while( newParms.hasNext())
			{
				Variable var = (Variable) newParms.next();
				// Each remote Variable is converted by DtModelManager into a new DtVariable before
				// it is added.
				DtVariable dtVar = DtModelManager.createVariable(var);
				component.addParameter( dtVar);
			}
			
			// Modify properties to reflect the  current model and version.
			((DtScalarVariable ) component.getPropertyByTag("modelname")).getValueObj().setValue( modelNameFld.getText());
			((DtScalarVariable ) component.getPropertyByTag("modelverstr")).getValueObj().setValue( modelVerFld.getText());
			((DtScalarVariable ) component.getPropertyByTag("partnerName")).getValueObj().setValue( modelLocFld.getText());
			((DtScalarVariable ) component.getPropertyByTag("partnerId")).getValueObj().setValue( partnerId);
			
		}
		catch( Throwable t)
		{
			throw new SDKException( t, new IString( CLASS, 0x11DF6, "B2B editor failed to apply changes."));
		}
	}
}
