package com.elranex.component.abaqus.gui;

import com.elranex.common.gui.EMenuButton;
import com.elranex.common.gui.helpers.SortFilterConfig;
import com.elranex.common.model.ArraySliceIterator;
import com.elranex.component.abaqus.util.AbaqusExtraction;
import com.elranex.component.abaqus.util.AbaqusParameter;
import com.elranex.desktop.sdk.gui.EsiParameterTable;
import com.elranex.desktop.sdk.gui.EsiParameterTableModel;
import com.elranex.desktop.sdk.gui.VariableTreeNode;
import com.elranex.desktop.sdk.gui.events.VariableChangeEventListener;
import com.elranex.desktop.sdk.gui.events.VariableChangeEventVB;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.MappingDescriptor;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

public class ParamPanel extends JPanel {

	/**
	 * Logging Information
	 */
	private static final transient Class<ParamPanel> CLASS = ParamPanel.class;

	// Strings for the filter combo box
	private static final String FILTER_ALL_MSG = ResMgr.getMessage(CLASS, 34157, "ALL"); // $NON-NLS-$
	
	// Panel Variables
	private EMenuButton btnSelect = new EMenuButton();
	private	JButton btnUnselectAll = new JButton(ResMgr.getMessage(CLASS, 36794, "Deselect All"));
	private JComboBox cmbFilter = new JComboBox();
	private ParameterTableModel paramTableModel = new ParameterTableModel();
	private EsiParameterTable paramTable = new EsiParameterTable(paramTableModel, null, true);

	protected JPanel parentBtnPanel = new JPanel(new BorderLayout());
	
	private List<AbaqusParameter> availableParameters = new ArrayList<AbaqusParameter>();
	
	private int defaultIOMode = 0;
	
	// Listeners
	private boolean ignoreFilterEvent = false;
	
	// renamedMap - maps the new name to the original
	private Map<String, String> renamedToOriginalMap = new HashMap<String, String>();
	// originalMap - maps the original name to the new name
	// originalMap is needed because given the original name, we need to find out if it was
	// renamed, and if so, directly what to change the name to
	private Map<String, String> originalToRenamedMap = new HashMap<String, String>();	
	private VariableChangeListener variableNameListener = new VariableChangeListener();
	
	// List of all variables in the table, used to validate name changes
	protected List<DtVariable> allVariables = null;
	
	protected DtComponent component;
	
	protected Map<String, List<DtVariable>> mappingsTo = new HashMap<String, List<DtVariable>>(); 
	protected Map<String, List<DtVariable>> mappingsFrom = new HashMap<String, List<DtVariable>>();
	
	/**
	 * Creates the panel for the given default I/O mode and component.
	 */
	public ParamPanel(int defaultIOMode, DtComponent component) {
		this.component = component;
		this.defaultIOMode = defaultIOMode;
		// The listener fields are declared further down, but all field initializers run before
		// this constructor body, so init() can attach them without finding them null.
		init();
	}
	
	public void setAvailableAbaqusParameters(AbaqusExtraction extract, List<AbaqusParameter> selectedParams) {
		setAvailableAbaqusParameters(extract.getParamters(), extract.getFilters(), selectedParams);
	}
	
	/**
	 * This method sets the table with available parameters, table filters from the driver, and
	 * if passed in, a list of previously selected parameters.
	 * @param alldata - All data returned by the driver
	 * @param filterList - List of filters used to filter parameters
	 * @param selectedList - Parameters to be selected when the tab is first displayed, optional.
	 */
	public void setAvailableAbaqusParameters(List<AbaqusParameter> alldata, Set<String> filterList, List<AbaqusParameter> selectedList) {
		// Suppresses the item events fired while the combo box is emptied and refilled, so they do
		// not refilter the table against half-built contents.
		ignoreFilterEvent = true;
		paramTableModel.clearVariableList();
		
		// save result data
		this.availableParameters = alldata;

		// Populate the filter combo box and select the ALL filter.
		this.cmbFilter.removeAllItems();
		this.cmbFilter.addItem(FILTER_ALL_MSG);
		if (filterList != null && filterList.size() > 0) {
			this.cmbFilter.setEnabled(true);

			// sort the filter array first
			Object[] sa = filterList.toArray();
			Arrays.sort(sa);
						
			// add the sorted elements to the filter combo box
			for (int i = 0 ; i < sa.length ; i++) {
				this.cmbFilter.addItem(sa[i]);
			}
			// Adding the first item to an empty combo box selects it. This only restores ALL if
			// some other entry ended up selected.
			if (this.cmbFilter.getSelectedIndex() > 0 && !this.cmbFilter.getSelectedItem().equals(ParamPanel.FILTER_ALL_MSG)) {
				this.cmbFilter.setSelectedItem(ParamPanel.FILTER_ALL_MSG);
			}
		}
		else {
			// There are no filters in the list, so disable the filter
			this.cmbFilter.setEnabled(false);
		}
		ignoreFilterEvent = false;

		// Sort setup applied again before the table is refilled, the same as in init().
		SortFilterConfig sfCfg = new SortFilterConfig(3);
		int[] sortOrder = sfCfg.getSortOrder();
		int[] sortTemplate = sfCfg.getSortInfo();
		sortTemplate[1] = 1;
		sortOrder[0] = 1;
		this.paramTable.setSortFilterConfig(sfCfg);
		// update the table display
		this.handleFilterSelection(FILTER_ALL_MSG, 0);
		this.allVariables = (List<DtVariable>) (List) this.paramTable.getVariableList();
				
		// mark all previously selected variables as selected
		if (selectedList != null) { 
			boolean allSelected = false;
			boolean firstTime = true;
			for (Iterator<VariableReference> iter = this.paramTable.getVariableReferenceList().iterator(); iter
					.hasNext();) {
				VariableReference varRef = iter.next();
				boolean variableChecked = false;
				if (varRef != null && varRef.getVariable() != null) {
					for (Iterator<AbaqusParameter> iter2 = selectedList.iterator(); iter2
							.hasNext();) {
						AbaqusParameter currDT = iter2.next();
						if (currDT.getDisplayName().equals(varRef.getVariable().getName()) && currDT.getActive()) {
							variableChecked = true;
							break;
						}
					}
				}

				if (variableChecked) {
					// the first time a previously selected variable is hit,
					// ask the user if they want to select all previous variables on the table
					if ((allSelected == false) && (firstTime == true)) {
						// The question is asked once, at the first table variable that matches an
						// active previously selected parameter. The answer applies to all later
						// matches.
						firstTime = false;
						int response = JOptionPane
								.showConfirmDialog(
										null,
										ResMgr
												.getMessage(
														CLASS,
														79311,
														"Would you like to select all previously selected parameters?"), // $NON-NLS-1$
										ResMgr.getMessage(CLASS,
												65923, "Select Parameters"), // $NON-NLS-1$
										javax.swing.JOptionPane.YES_NO_OPTION);
						if (response == javax.swing.JOptionPane.YES_OPTION) {
							allSelected = true;
						}
					}
					if (allSelected) {
						try {
							this.paramTableModel.addSelectedVariable(varRef);
						} catch (VariableException e) {
							e.printStackTrace();
						}
					}
				}
				// the user declined, so stop looking
				if ((firstTime == false) && (allSelected == false)) {
					// A "No" ends the scan, so nothing from the previous selection is checked.
					break;
				}
			}
			this.updateTableDisplay();		
		}
	}

	public List<DtVariable> getSelectedParameters() {
		List<DtVariable> vars = new ArrayList<DtVariable>();
		if (this.paramTableModel != null) {
			for (Iterator<VariableReference> varRefIter = this.paramTableModel.getSelectedVariableList().iterator(); varRefIter.hasNext();) {
				VariableReference varRef = varRefIter.next();
				vars.add((DtVariable)varRef.getVariable());
			}
		}
		return vars;
	}

	/**
	 * Selects the parameters whose names are in the given list.
	 * 
	 * @param returnVarNames
	 *            List
	 */
	public void selectGivenParmaters(List<String> returnVarNames) {
		// Clear all selected parameters
		this.handleAllSelection(false);
		// select all of the parameters passed in
		for (Iterator<VariableReference> iter = this.paramTable.getVariableReferenceList().iterator(); iter
				.hasNext();) {
			VariableReference varRef = iter.next();
			try {
				// Matching is by reference name. A failure on one entry is printed and the rest
				// are still processed.
				if(returnVarNames.contains(varRef.getName())){
					this.paramTableModel.addSelectedVariable(varRef);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		// update the table display
		this.updateTableDisplay();
	}

	/**
	 * This method initializes the driver parameters panel.
	 */
	private void init() {
		// Create the parameter table
		this.paramTable.setArrayElementsExposed(false);
		this.paramTable.setAllowedVariableChoices(2);
		this.paramTable.setEditMode(0);

		// Create the filter combo box
		JLabel filterLabel = new JLabel(ResMgr.getMessage(CLASS, 1670, "Filter")); // $NON-NLS-$
		Dimension s = new Dimension(200, 20);
		// Editable so the user can type a free-text filter as well as pick from the list.
		this.cmbFilter.setEditable(true);
		this.cmbFilter.addItemListener(this.cmbFilterItemListener);
		this.cmbFilter.setMinimumSize(s);
		this.cmbFilter.setToolTipText(ResMgr
						.getMessage(
								CLASS,
								13367,
								"Type in combo box or select from pulldown menu to filter parameters displayed in the selection table")); // $NON-NLS-1$

		// Create the buttons
		JMenuItem btnSelectMenu = new JMenuItem(ResMgr
				.getMessage(CLASS, 61430, "All")); // $NON-NLS-$
		JMenuItem btnSelectHighMenu = new JMenuItem(ResMgr
				.getMessage(CLASS, 34400, "Highlighted")); // $NON-NLS-$
		btnSelectMenu.addActionListener(this.btnSelectAllListener);
		btnSelectHighMenu.addActionListener(this.btnSelectHighlightedListener);
		this.btnSelect.setText(ResMgr.getMessage(CLASS, 6482, "Select")); // $NON-NLS-$  
		this.btnSelect.setToolTipText(ResMgr
				.getMessage(CLASS, 58455,
						"Select All or Highlighted Parameters")); // $NON-NLS-1$
		// Clicking the button itself selects all, the same as the "All" menu item.
		this.btnSelect.addActionListener(this.btnSelectAllListener);
		this.btnSelect.addMenuItem(btnSelectMenu);
		this.btnSelect.addMenuItem(btnSelectHighMenu);

		this.btnUnselectAll.setToolTipText(ResMgr
								.getMessage(
										CLASS,
										54716,
										"Unselect All Parameters")); // $NON-NLS-1$
		this.btnUnselectAll.addActionListener(this.btnUnselectAllListener);

		JPanel opFilterPanel = new JPanel(new FlowLayout());
		opFilterPanel.add(this.btnSelect);
		opFilterPanel.add(this.btnUnselectAll);
		opFilterPanel.add(filterLabel);
		opFilterPanel.add(this.cmbFilter);
		this.parentBtnPanel.add(opFilterPanel, BorderLayout.CENTER);

		// Layout the panel
		this.setLayout(new BorderLayout());
		add(this.paramTable, BorderLayout.CENTER);
		add(this.parentBtnPanel, BorderLayout.SOUTH);

		SortFilterConfig sfCfg = new SortFilterConfig(3);
		int[] sortOrder = sfCfg.getSortOrder();
		int[] sortTemplate = sfCfg.getSortInfo();
		sortTemplate[1] = 1;
		sortOrder[0] = 1;
		this.paramTable.setSortFilterConfig(sfCfg);
	}

	/**
	 * This method handles the type and selection events from the filter combo
	 * box. The filter can either be a pulldown selection or a user defined
	 * filter entered into the combo box. However, in either case, a list is
	 * generated containing the parameter names that should be displayed in the
	 * table.
	 */
	private void handleFilterSelection(String selFilter, int selFilterIdx) {
		// turn off filter event listener
		this.ignoreFilterEvent = true;
		// A null or empty filter leaves the table as it was. The event flag is still cleared
		// below.
		if (selFilter == null || selFilter.length() == 0) {
			// Nothing to do;
		} else {
			List<AbaqusParameter> filteredParamList = null;
			// An editable JComboBox reports index -1 when its text is not one of the list items.
			// That case is treated as a typed filter.
			if (selFilterIdx != -1) {
				// selection made from the combobox
				// Selections come from either the combo box filter list, or
				// from the display name.
				if (selFilter.equals(FILTER_ALL_MSG)) {
					// selected ALL filter
					// no need to do anything
					filteredParamList = this.availableParameters;
				} else {
					// Selected filter from the combobox filter list
					filteredParamList = new ArrayList<AbaqusParameter>();
					// look for matches using both the filter string and
					// displayname
					for (Iterator<AbaqusParameter> iter = this.availableParameters
							.iterator(); iter.hasNext();) {
						AbaqusParameter currParam = iter.next();
						String filterString = currParam.getFilterString();
						String selFilterLowerCase = selFilter.toLowerCase();
						// Matches when the parameter's filter string equals the selection
						// (ignoring case), or when the display name holds the selection between
						// underscores. Example: filter "S" matches "Node_S_11", because
						// "node_s_11" contains "_s_".
						if (selFilterLowerCase.equals(filterString.toLowerCase())
								|| currParam.getDisplayName().toLowerCase()
										.indexOf('_' + selFilterLowerCase + '_') != -1) {
							filteredParamList.add(currParam);
						}
					}
				}
			} else {
				// User entered value into the combo box, so this is treated as
				// a filter by the table
				filteredParamList = new ArrayList<AbaqusParameter>();
				String selFilterLowerCase = selFilter.toLowerCase();
				for (Iterator<AbaqusParameter> iter = this.availableParameters.iterator(); iter.hasNext();) {
					AbaqusParameter currParam = iter.next();
					// Typed text matches anywhere in the display name, ignoring case. Example:
					// "mis" matches "Node_MISES".
					if (currParam.getDisplayName().toLowerCase().indexOf(selFilterLowerCase) != -1) {
						filteredParamList.add(currParam);
					}
				}
			}

			ArrayList<DtVariable> dtVarList = new ArrayList<DtVariable>();
			// The loop sits inside one try, so a failed conversion drops that parameter and every
			// one after it. The table still gets those converted so far.
			try {
				for (int i = 0; i < filteredParamList.size(); i++) {
					AbaqusParameter driverVar = filteredParamList.get(i);
					DtVariable var = driverVar.toDtVariable(defaultIOMode);
					dtVarList.add(var);
				}
			} catch (VariableException e) {
				SysLog.log(
						3,
						e,
						ResMgr
								.getMessage(
										CLASS,
										27999,
										"Error updating parameters")); // $NON-NLS-$
			}
			this.paramTable.setVariableList(dtVarList);
			this.allVariables = (List<DtVariable>) (List) this.paramTable.getVariableList();
		}
		this.ignoreFilterEvent = false;
	}

	/**
	 * Handles selections and typed input in the filter combo box.
	 */
	private ItemListener cmbFilterItemListener = new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
			// only handle the event if it wasn't caused by our own updates
			if (!ignoreFilterEvent) {
				// Items are Strings, both the ALL text and the filter names added from the String
				// set, as well as typed text.
				String item = (String) e.getItem();
				handleFilterSelection(item, cmbFilter.getSelectedIndex());
			}
		}
	};

	/**
	 * Action Listener for the Select All Button
	 */
	private ActionListener btnSelectAllListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			handleSelectAll();
		}
	};

	private ActionListener btnUnselectAllListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			handleUnselectAll();
		}
	};

	private ActionListener btnSelectHighlightedListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			handleSelectHighlighted();
		}
	};

	private void handleSelectAll() {
		this.handleAllSelection(true);
	}

	private void handleUnselectAll() {
		this.handleAllSelection(false);
	}

	private void handleAllSelection(boolean selected) {
		for (Iterator<VariableReference> iter = this.paramTable.getVariableReferenceList().iterator(); iter.hasNext();) {
			VariableReference varRef = iter.next();
			// Rows without a variable are skipped.
			if (varRef != null && varRef.getVariable() != null) {
				try {
					if (selected) {
						this.paramTableModel.addSelectedVariable(varRef);
					} else {
						this.paramTableModel.removeSelectedVariable(varRef);
					}
				} catch (VariableException e) {
					e.printStackTrace();
				}
			}
		}
		// update the table display
		this.updateTableDisplay();
	}

	private void handleSelectHighlighted() {

		// Highlighted rows are the table's row selection, which is separate from the check column.
		for (Iterator<VariableTreeNode> iter = this.paramTable.getSelectedNodes()
				.iterator(); iter.hasNext();) {
			VariableTreeNode currItem = iter.next();
			try {
				VariableReference varRef = currItem.getVariableReference();
				this.paramTableModel.addSelectedVariable(varRef);
			} catch (VariableException e) {
				e.printStackTrace();
			}
		}
		// update the table display
		this.updateTableDisplay();
	}

	public void loadPanel(){
		// Removed before being added, so repeated loadPanel calls register it at most once.
		this.paramTable.removeVariableChangeListener(variableNameListener);
		this.paramTable.addVariableChangeListener(variableNameListener);
		//clear the stuff out of the maps
		this.renamedToOriginalMap.clear();
		this.originalToRenamedMap.clear();
		// Rename and mapping records start empty for each load.
		this.mappingsTo.clear();
		this.mappingsFrom.clear();
	}
	
	public void releasePanel(){
		this.paramTable.removeVariableChangeListener(variableNameListener);
	}

	private void updateTableDisplay() {
		JTable table = this.paramTable.getTable();
		TableModel model = table.getModel();
		// Checked state lives only in the model's own set. A full-table change event makes the
		// table redraw the check column.
		table.tableChanged(new TableModelEvent(model));
	}

	/**
	 * Private class defining the model used by the table.
	 * Please note that the table model keeps track of selected variables in its own set.
	 */
	private class ParameterTableModel implements EsiParameterTableModel {
		private final int[] columnStructure = new int[3];
		private HashSet<VariableReference> selectedVarList = new HashSet<VariableReference>();

		ParameterTableModel() {
			this.columnStructure[0] = 1;
			this.columnStructure[1] = -999;
			this.columnStructure[2] = -996;
		}

		public int[] getColumnStructure() {
			return this.columnStructure;
		}

		public String getColumnName(int column) {
			if (column == 1) {
				return "  "; //$NON-NLS-$
			}
			return "XXX";//$NON-NLS-$
		}

		public int getColumnType(int column) {
			if (column == 1) {
				return 1;
			}
			return -999;
		}

		public Object getValueAt(VariableReference varRef, int column) {
			if (column == 1) {
				if (this.selectedVarList.contains(varRef)) {
					return Boolean.TRUE;
				}
				return Boolean.FALSE;
			}
			return null;
		}

		public void setValueAt(VariableReference varRef, int column, Object aValue) {
			try {
				// Any value other than Boolean.TRUE unchecks the variable.
				if (aValue.equals(Boolean.TRUE)) {
					addSelectedVariable(varRef);
				} else {
					removeSelectedVariable(varRef);
				}
			} catch (VariableException e) {
				e.printStackTrace();
			}
			updateTableDisplay();
		}

		public Object[] getChoiceValues(int column) {
			return null;
		}

		public boolean isCellEditable(VariableReference varRef, int column) {
			if (column == 1) {
				return true;
			}
			return false;
		}

		/**
		 * This method clears the list of variables previously loaded in the
		 * table model
		 */
		private void clearVariableList() {
			this.selectedVarList.clear();
		}

		/**
		 * This method returns a list of variables that have been selected in
		 * the table model
		 */
		private List<VariableReference> getSelectedVariableList() {
			List<VariableReference> selectedList = new ArrayList<VariableReference>();
			for (Iterator<VariableReference> iter = this.selectedVarList.iterator(); iter.hasNext();) {
				VariableReference varRef = iter.next();
				if (varRef != null) {
					int structure = varRef.getStructure();
					int[] indexes = varRef.getIndexes();
					// A whole-array reference (no indexes) is returned as a reference with one
					// index per dimension, each set to -1. The stored set keeps the original
					// reference.
					if (structure == 2 && indexes == null) {
						try {
							int[] sizeArray = ((ArrayVariable) varRef.getVariable()).getDimSize();
							java.util.Arrays.fill(sizeArray, -1);
							varRef = VariableReference.create(varRef.getVariable(), sizeArray);
						} catch (VariableException e) {
							e.printStackTrace();
						}
					}
					selectedList.add(varRef);
				}
			}
			return selectedList;
		}

		/**
		 * This method adds a variable to the list of selected items in the
		 * table.
		 */
		private void addSelectedVariable(VariableReference varRef) throws VariableException {
			int[] indexes = varRef.getIndexes();
			// Slice references are ignored, both here and in removeSelectedVariable.
			if (indexes != null && varRef.isSlice()) {
				return;
			}
			this.selectedVarList.add(varRef);
			
			// also mark the parameter as active
			for (Iterator<AbaqusParameter> iter = availableParameters.iterator(); iter.hasNext();) {
				AbaqusParameter currParam = iter.next();
				// Only the first parameter with a matching display name is marked.
				if (currParam.getDisplayName().equals(varRef.getVariable().getName())) {
					currParam.setActive(true);
					break;
				}
			}
		}

		/**
		 * This method removes a variable to the list of selected items in the
		 * table.
		 */
		private void removeSelectedVariable(VariableReference varRef) throws VariableException {
			int[] indexes = varRef.getIndexes();
			if (indexes != null && varRef.isSlice()) {
				return;
			}
			this.selectedVarList.remove(varRef);
			Variable var = varRef.getVariable();
			// if the variable is an array and
			// it is a total array
			if (var.getStructure() == 2 && indexes == null) {
				// Unchecking a whole array also removes each element reference built for its
				// dimensions. This keeps single elements from staying selected.
				ArrayVariable arrVar = (ArrayVariable) var;
				ArraySliceIterator iter = new ArraySliceIterator(arrVar.getDimSize());
				while (iter.hasNext()) {
					int[] idx = iter.nextIndex();
					VariableReference arrVarRef = new VariableReference(arrVar, idx);
					this.selectedVarList.remove(arrVarRef);
				}
			}
			// mark the parameter as inactive
			for (Iterator<AbaqusParameter> iter = availableParameters.iterator(); iter.hasNext();) {
				AbaqusParameter currParam = iter.next();
				if (currParam.getDisplayName().equals(varRef.getVariable().getName())) {
					currParam.setActive(false);
					break;
				}
			}
		}
	}
	
	/**
	 * Listens for name changes of table variables, rejects duplicate names and
	 * records renames together with the mappings of the original parameter.
	 */
	private class VariableChangeListener implements VariableChangeEventListener{
		
		private boolean ignoreNameChange=false;
		
		public void variablePropertyChanged(VariableChangeEventVB event) {
			//only do something if its a name change and we didn't do it
			//ourselves below
			if (event.getProperty() == 2 && !ignoreNameChange){
				Variable var = event.getVariable();
				String newName = var.getName();
				Set<String> namesInTable = new HashSet<String>();
				boolean nameIsAllowed = true;
				for (Variable tested : allVariables){
					//don't compare against the one thats actually
					//being changed
					if (var != tested){
						// Every other name is collected even after a clash is found. namesInTable
						// must be complete for the lookup below.
						String testedName = tested.getName();
						namesInTable.add(testedName);
						if (nameIsAllowed){
							//not allowed are case-insensitive duplicates
							nameIsAllowed = !newName.equalsIgnoreCase(testedName);
						}
					}
				}
				for (AbaqusParameter parm : availableParameters){
					// we determine which parameter is being changed by looking at the old name, but we must use the
					// original name to determine if the parameter has been renamed as well from the renamedToOriginalMap
					// to ensure that all mapping information is maintained
					String parmName = parm.getDisplayName(); 
					// The changed variable is left out of namesInTable, and parameter display
					// names are kept in step with table names. So the only parameter missing from
					// the set is the one that just changed, found here under its old name. Only
					// that one parameter is handled: every path ends the method once it is
					// processed, except a 'continue' when the new name is a case variant of this
					// same name or when reverting fails.
					if (!namesInTable.contains(parmName)){
						if (nameIsAllowed){
							// grab the mapping information
							String origName = renamedToOriginalMap.get(parmName);
							try {
								// First rename of this parameter. Its mappings are recorded under
								// the name it had before, and both rename maps are filled only if
								// the component holds a parameter of that name.
								if (origName == null) {
									// first rename of this parameter: record what the component
									// parameter is mapped to and from
									if(component.hasParameter(parmName)){
										Collection<MappingDescriptor> parmMappings = component.getParameter(parmName).getMapping(component, 0);
										Iterator<MappingDescriptor> mappingIter = parmMappings.iterator();
										while (mappingIter.hasNext()){
                                            MappingDescriptor mapping = mappingIter.next();
											// A data flow ending at this parameter counts as a
											// mapping to it. Every other mapping counts as a
											// mapping from it.
											if (mapping.getDataFlow().getTo().getDisplayName().equals(parmName)){
												// dataflow to the parameter
												List<DtVariable> toList = mappingsTo.get(parmName);
												if (toList == null){
													toList = new ArrayList<DtVariable>();
													mappingsTo.put(parmName, toList);
												}
												toList.add((DtVariable)mapping.getRemoteVariable());
											}else{
												// dataflow from the parameter
												List<DtVariable> fromList = mappingsFrom.get(parmName);
												if (fromList == null){
													fromList = new ArrayList<DtVariable>();
													mappingsFrom.put(parmName, fromList);
												}
												fromList.add((DtVariable)mapping.getRemoteVariable());
											}
										}
										
										renamedToOriginalMap.put(newName, parmName);
										originalToRenamedMap.put(parmName, newName);
									}
								} else {
									// the parameter was renamed before, so keep referencing
									// its original name
									if(component.hasParameter(origName)){
										// A second rename moves the entry instead of chaining it.
										// Example: A renamed to B gives B->A and A->B. B then
										// renamed to C removes B and gives C->A and A->C.
										renamedToOriginalMap.remove(parmName);
										renamedToOriginalMap.put(newName, origName);
										originalToRenamedMap.put(origName, newName);
									}
								}
							}
								catch (Exception e) {
									e.printStackTrace();
								}
							// The display name follows the table even when recording the mappings
							// threw. Later lookups by name then still find this parameter.
							parm.setDisplayName(newName);
						}else{
							//not allowed, change the name back to
							//what it was
							try{
								// A new name that differs from this parameter's own name only in
								// case is not reverted here; the loop goes on to the next
								// parameter.
								if (!var.getName().equalsIgnoreCase(parmName)){
									// Keeps the name-change event raised by restoring the old name
									// from being handled as a new rename. The finally block clears
									// the flag on every path.
									ignoreNameChange=true;
									((DtVariable)var).setName(parmName);
									JOptionPane.showMessageDialog(ParamPanel.this, 
											ResMgr.getMessage(
													CLASS, 94714, "Specified name is a duplicate."), // $NON-NLS-1$
											ResMgr.getMessage(
													CLASS, 25871, "Duplicate Name"), // $NON-NLS-1$
											JOptionPane.ERROR_MESSAGE);
								} else {
									continue;
								}
							}catch(Exception ve){
								ve.printStackTrace();
								continue;
							}finally{
								ignoreNameChange=false;
							}
						}
						//break out of loop no need to chugg through
						//these
						return;
					}
				}
			}
			
		}
		
	}
	
	/**
	 * This method returns a collection of all the variables originally received from Abaqus which have
	 * been renamed in this tab. This can be used as a list of existing ABAQUS variables that should not
	 * be used when naming an additional variable.
	 */
	public Collection<String> getRenamedVars() {
		
		// The values are original names. This is a view of the map, so later renames and loadPanel
		// change it.
		return renamedToOriginalMap.values();
	}

	/**
	 * This method retrieves a new name given the original name. If a parameter was renamed,
	 * it will have an entry in the original-to-new map, and the new name will be returned.
	 */
	public String getRenamedVar(String origName) {
		// Returns null for a name that was never renamed.
		return originalToRenamedMap.get(origName);
	}
	
	/**
	 * Returns the variables mapped to each renamed parameter, keyed by the parameter's original name.
	 */
	public Map<String, List<DtVariable>> getMappingsTo(){
		// The live map, keyed by original name. loadPanel clears it.
		return mappingsTo;
	}
	

	/**
	 * Returns the variables mapped from each renamed parameter, keyed by the parameter's original name.
	 */
	public Map<String, List<DtVariable>> getMappingsFrom(){
		return mappingsFrom;
	}
}
