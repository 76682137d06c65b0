package com.elranex.component.datamatching.gui.editors;

import com.elranex.common.gui.helpers.VariableBeanValueColumn;
import com.elranex.common.i18n.IString;
import com.elranex.component.datamatching.api.source.DataSource;
import com.elranex.component.datamatching.api.source.DataSourceAxis;
import com.elranex.component.datamatching.gui.common.Editor;
import com.elranex.component.datamatching.gui.common.SingleParameterTableModel;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.component.datamatching.model.source.Array1dDataSource;
import com.elranex.component.datamatching.utils.DMParameter;
import com.elranex.desktop.sdk.gui.EsiParameterTable;
import com.elranex.desktop.sdk.gui.NewVariableConfiguration;
import com.elranex.desktop.sdk.gui.VariableAddDeleteBean;
import com.elranex.desktop.sdk.gui.VariableContainer;
import com.elranex.desktop.sdk.gui.VariableReferenceFilter;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtComponentPath;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This class is the editor used whenever a user attempts to create an array 1D source parameter
 * 
 */
public class ArraySelectionEditor extends AbstractEditor implements Editor {

	private static final transient Class<ArraySelectionEditor> CLASS = ArraySelectionEditor.class;
	/** Parameter selection component  */
	private EsiParameterTable paramChooser;
	private SingleParameterTableModel tableModel = new SingleParameterTableModel();
	/** Object representing the component **/
    private final DtComponent component;
    private DataMatchingModel model;
    
    /**
     * Every selection change recomputes the dimensions and tells listeners whether a slice editor
     * follows.
     */
    private ListSelectionListener listSelectionListener = new ListSelectionListener()
	{
		public void valueChanged(ListSelectionEvent e)
		{
			handleListSelection();
		}
	};
		
	/**
	 * Filter that only allows array parameters to be y value options
	 */
	private VariableReferenceFilter paramFilter = new VariableReferenceFilter() {
		
		/**
		 * Filter 
		 *	@return	true to show the variable reference, false, to not show it
		 *	@param	varRef	The specific variable reference to be showed, or not showed.
		 *	@param	varParent	The parent container of the variable reference passed in.
		 *	@param	compPath	The component path to the parent variable container.
		 */
		public boolean isDisplayable(VariableReference varRef,
				VariableContainer varParent, DtComponentPath compPath) {
			// Any failure to read the structure hides the parameter instead of breaking the table.
			try {
				// structure 2 denotes an array parameter
				return varRef.getVariable().getStructure() == 2;
			} catch (Throwable e) {
				SysLog.log(3, e, new IString(CLASS, 42516, "Failed to determine if the file parameter {0} is an array, assuming it is not", varRef.toString()));
				return false;
			}
		}
		
		/**
		 * @return always false to prevent showing containers
		 */
		public boolean isDisplayable(VariableContainer varParent) {
			// Containers are never shown, so only individual parameters can be picked.
			return false;
		}
	};
	

	public ArraySelectionEditor(DtComponent component, DataMatchingModel model, DataSourceAxis axis)
	{
		this.component = component;
		this.model = model;
		// The axis is stored on the model during init. getSibling and handleListSelection later
		// read it from the model, not from a field.
		initPanel(model, axis);
	}
	

	@Override
	public Editor getSibling() throws SDKException {
		if(model != null)
			model.getValObj().setSourceVarForEdit(getSelected());
		// Two- and three-dimensional arrays need a further slicing step. A one-dimensional array
		// or no selection ends here with no sibling.
		switch(getSelectedDimensions(model.getValObj().getAxis()))
		{
		case 2:
			return new ArraySlice2DEditor(getSelected());
		case 3:
			return new ArraySlice3DEditor(getSelected());
		default:
			return  null;
		}
	}

	@Override
	public DataSource getDataSource(DataSourceAxis axis)
			throws SDKException {
		// Only a one-dimensional array yields a source directly. Higher dimensions return null
		// here and are handled by the slice editors from getSibling.
		if(getSelectedDimensions(axis) == 1)
			return new Array1dDataSource(axis, getSelected());
		return null;
	}
	
	/**
	 * Returns the dimension count of the selected parameter, or -1 when nothing is selected or the
	 * count cannot be read. As a side effect it clears the x or y parameter set for the given axis. For a one-dimensional
	 * array it also adds the root variable to the x or y set for the given axis.
	 */
	public int getSelectedDimensions(DataSourceAxis axis)
	{
		VariableReference ref = paramChooser.getSelectedVariableReference();
		DtVariable var = null;
		int dimensions = 0;
		if(ref != null)
		{
			try {
				var = (DtVariable)ref.getRootVariable();
			} catch (DtModelException ex) {
				ex.printStackTrace();
			}

			//handle the list changes
			if(axis == DataSourceAxis.X)
				model.getValObj().getxParamSet().clear();
			else if(axis == DataSourceAxis.Y)
				model.getValObj().getyParamSet().clear();
			try {
				dimensions = ((DtArrayVariable) ref.getVariable()).getNumDims();
			} catch (VariableException e) {
				SysLog.log(3, e,
						ResMgr.getMessage(CLASS, 19879, "Unable to get dimensions of the array parameter"));
			}
			if(dimensions == 1)
			{
				//Add to list
				if(axis == DataSourceAxis.X)
				{
					// The contains check keeps repeated selection events from adding the same
					// variable twice.
					if(!model.getValObj().getxParamSet().contains(var))
							model.getValObj().getxParamSet().add(var);
				}
				else if(axis == DataSourceAxis.Y)
				{
					if(!model.getValObj().getyParamSet().contains(var))
						model.getValObj().getyParamSet().add(var);
				}
			}
		}
		
		try {
			// A null reference gives -1, so callers fall through to their default branch.
			return ref == null ? -1 : ((DtArrayVariable)ref.getVariable()).getNumDims();
		} catch (VariableException e) {
			return -1;
		}
	}
	
	public DtArrayVariable getSelected()
	{
		// Returns null when no row is selected. The cast relies on the filter admitting only array
		// parameters.
		VariableReference ref = paramChooser.getSelectedVariableReference();
		if(ref == null)
			return null;
		return (DtArrayVariable) ref.getVariable();
	}

	private void handleListSelection()
	{
		// Listeners get true when a slice editor will follow (2D or 3D), and false otherwise,
		// including when nothing is selected.
		switch(getSelectedDimensions(model.getValObj().getAxis()))
		{
		case 2:
		case 3:
			firePropertyChangeEvent(PROP_SIBLING_CHANGE, null, true);
			break;
		default:
			firePropertyChangeEvent(PROP_SIBLING_CHANGE, null, false);
			break;
		
		}
	}
	
	
	/**
     * Builds the parameter chooser table using a special table model that takes care
     * of the details of showing the information regarding the parameter set.
     */
	private EsiParameterTable buildTable()
	{
		// create a list of available variables
        List availVars = null;
        try{
        	// If this lookup fails, the editor is still built, with an empty table.
        	availVars = DMParameter.getSelectableParameters(component, true);
        }catch(SDKException ex){
        	//Fall back to an empty list
        	availVars = new ArrayList<VariableReference>();
        	SysLog.log(3, ex, new IString(CLASS, 2677, ""));
        }

        EsiParameterTable retValue =  new EsiParameterTable(tableModel,
                availVars,
                false);
        // The filter limits rows to array parameters. getSelected and getSelectedDimensions rely
        // on this when casting to DtArrayVariable.
        retValue.setVariableFilter(paramFilter);
        retValue.setAllowedVariableChoices(5);   
        //Make it a view only table
        retValue.getTable().getSelectionModel().addListSelectionListener(listSelectionListener);
        VariableBeanValueColumn vc = (VariableBeanValueColumn) retValue.getValueColumn();
        retValue.setColumnEditable(vc,false);
        vc.setViewOnly(true);
        return retValue;
	}
	/**
	 * Init the UI
	 */
	private void initPanel(DataMatchingModel dmmodel, DataSourceAxis axis) {
		// Build up the parameter chooser table
		paramChooser = buildTable();
		
		// The axis is stored before the rest of the UI is built, and all later reads of it come
		// from the model.
		dmmodel.getValObj().setAxis(axis);
		
		// New parameters created from this panel are one-dimensional real arrays. Their datatype,
		// mode and structure cannot be changed in the dialog.
		NewVariableConfiguration nvc = new NewVariableConfiguration();
        nvc.setAllowedDims(new int[] {1});
        nvc.setArrayResizable(true);
        nvc.setArrayResizeAllowed(false);
        nvc.setDatatype("com.elranex.datatype.Real");
        nvc.setDatatypeEditable(false);
        nvc.setMode(3);
        nvc.setModeEditable(false);
        nvc.setRole(1);
        nvc.setStructure(2);
        nvc.setStructureEditable(false);
		
        //Create the parameter table
        JLabel paramChooserDesc = new JLabel(
        		ResMgr.getMessage(CLASS, 61590, "Select a single array parameter for this axis"));
        
        TitledBorder paramChooserTitle = BorderFactory.createTitledBorder(
        		ResMgr.getMessage(CLASS, 78641, "Parameter"));
        
        VariableAddDeleteBean pNewBean = new VariableAddDeleteBean(paramChooser);
        pNewBean.setBorder(paramChooserTitle);
        
        pNewBean.setNewVariableConfiguration(nvc);
        // Only adding is offered. The add-member and delete buttons are hidden.
        pNewBean.setShowAddMemberBtn(false);
        pNewBean.setShowDeleteBtn(false);
        pNewBean.setButtonLocation("South");
        
        //Create main panel
        mainPanel.setLayout(new GridBagLayout());
        
        mainPanel.add(paramChooserDesc, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
        		GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
        		new Insets(10, 10, 10, 10), 0, 0));
        
        // Weights of 1.0 let the table take all extra space, while the label stays at its natural
        // size.
        mainPanel.add(pNewBean, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
        		GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        		new Insets(0, 0, 0, 0), 0, 0));
	}
	
	/**
	 * Initializes the editor for the given {@link DtArrayVariable} that represents a selected
	 * one from the editor. This method simply re-selects the given variable in the parameter table
	 * and creates a new instance of this editor.
	 * 
	 * @param var
	 * @return an {@link ArraySelectionEditor}
	 */
	public static ArraySelectionEditor getInitializedEditor(DtComponent component, DtArrayVariable var, DataMatchingModel dmmodel) {
		// The editor is built with the axis already on the model. The given variable is then
		// marked as selected in the table model.
		ArraySelectionEditor editor = new ArraySelectionEditor(component, dmmodel, dmmodel.getValObj().getAxis());
		editor.tableModel.setSelected(var);
		return editor;
	}

}
