/*
 * Shows every value of a two-dimensional array variable in a read-only table with row-number
 * headers, and lets the user pick one row or one column of it as a data source. The constructor
 * builds the whole UI at once. The orientation combo box switches the table between row and column
 * selection, and getDataSource turns the current selection into a variable reference that holds -1
 * in the free dimension. getInitializedEditor reverses that encoding to rebuild an editor with a
 * reference's slice already selected.
 */
package com.elranex.component.datamatching.gui.editors;

import com.elranex.common.gui.EComboBox;
import com.elranex.common.gui.ETable;
import com.elranex.common.gui.helpers.ValueEditorRenderer;
import com.elranex.common.i18n.IString;
import com.elranex.component.datamatching.api.source.DataSource;
import com.elranex.component.datamatching.api.source.DataSourceAxis;
import com.elranex.component.datamatching.gui.common.Editor;
import com.elranex.component.datamatching.gui.widgets.table.RowHeaderViewTable;
import com.elranex.component.datamatching.model.source.ArraySliceDataSource;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.VariableReference;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.AbstractTableModel;

/**
 * This class creates a panel showing the values of a 2D array and enabling the user to select
 * a single slice of one dimension of the field - either column or row.
 * 
 */
public class ArraySlice2DEditor extends AbstractEditor implements Editor {
	private static final transient Class<ArraySlice2DEditor> CLASS = ArraySlice2DEditor.class;
	private EComboBox orientationChooser;
	private ETable table;
	/**
	 * The array whose values fill the table and that every slice reference points into; it is set
	 * once in the constructor.
	 */
	private final DtArrayVariable variableToSlice;

	/**
	 * Enum class used to denote column and row selection in 2D array slice dialog
	 */
	private enum Selections {
		ROW() {

			@Override
			public String dispName() {
				return ResMgr.getMessage(CLASS, 78246, "Row");
			}
		},
		COLUMN() {

			@Override
			public String dispName() {
				return ResMgr.getMessage(CLASS, 32045, "Column");
			}
		};
		/**
		 * Each constant gives its own localized label for the combo box. The constant itself is
		 * stored as the item's app data, which the listener and getDataSource compare by identity.
		 */
		public abstract String dispName();
	}

	/**
	 * Listener for orientation selection
	 */
	private ItemListener itemListener = new ItemListener() {

		@Override
		public void itemStateChanged(ItemEvent ev) {
			// Only one axis of selection is enabled at a time, so the table's selected row or
			// column matches the chosen orientation.
			Object item = orientationChooser.getSelectedAppData();
			if (item == Selections.ROW) {
				table.setRowSelectionAllowed(true);
				table.setColumnSelectionAllowed(false);
			} 
			else if (item == Selections.COLUMN) {
				table.setRowSelectionAllowed(false);
				table.setColumnSelectionAllowed(true);
			}
		}
	};

	/**
	 * Constructor - require initialized variable to slice
	 * @param var
	 */
	public ArraySlice2DEditor(DtArrayVariable var) {
		variableToSlice = var;
		init();
	}

	@Override
	public DataSource getDataSource(DataSourceAxis axis) throws SDKException {
		VariableReference ref = null;
		// The chosen orientation decides which table index is read; any other app data leaves ref
		// null and reaches the final exception.
		Selections item = (Selections) orientationChooser.getSelectedAppData();
		if (item == Selections.ROW) {
			int row = table.getSelectedRow();
			if (row == -1)
				throw new SDKException(new IString(CLASS, 43514, "No row is selected"));
			// -1 marks the dimension left free, so selecting row 2 gives indexes {2, -1}, meaning
			// every column of that row.
			ref = VariableReference.create(variableToSlice, new int[] { row, -1 });
		} else if (item == Selections.COLUMN) {
			int col = table.getSelectedColumn();
			if (col == -1)
				throw new SDKException(new IString(CLASS, 94224, "No column is selected"));
			// Selecting column 4 gives {-1, 4}, meaning that column across all rows.
			ref = VariableReference.create(variableToSlice, new int[] { -1, col });
		}
		if (ref != null)
			return new ArraySliceDataSource(axis, ref);
		throw new SDKException(new IString(CLASS, 24861, "No slice is selected"));
	}

	/*
	 * Init UI
	 */
	private void init() {
		table = new ETable();
		
		// The model reads each cell from the array on every request instead of holding a copy of
		// the values.
		ValueTableModel model = new ValueTableModel(variableToSlice); // overridden model
		ValueEditorRenderer currentRenderer = new ValueEditorRenderer();
		currentRenderer.setDefaultBackground(Color.WHITE); 
		// The same renderer is registered as the editor, but the model reports no cell as
		// editable.
		table.setDefaultEditor(Value.class, currentRenderer);
		table.setDefaultRenderer(Value.class, currentRenderer);
		table.setModel(model);
		// Sorting and column reordering stay off so that view indexes equal array indexes, which
		// getDataSource writes straight into the slice reference.
		table.setSortEnabled(false);
		table.getTableHeader().setReorderingAllowed(false);
		
		// The row header table sits in the scroll pane's row header and its header fills the
		// upper-left corner, so the row numbers scroll together with the data.
		JTable rowHeaderTable = new RowHeaderViewTable(table);
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setViewportView(table);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setRowHeaderView(rowHeaderTable);

		scrollPane.setCorner(	ScrollPaneConstants.UPPER_LEFT_CORNER, rowHeaderTable
								.getTableHeader() );
		
		// Make the viewport scroll pain background white
		scrollPane.getViewport().setBackground(Color.white);  
		
		JLabel orientationLabel = new JLabel( ResMgr.getMessage(CLASS, 30458,
		                                                        "Select slice orientation") );
		orientationChooser = new EComboBox();
		Selections[] sels = Selections.values();
		// Items are added in enum order, ROW first; the item listener is registered only after
		// this loop.
		for (Selections sel : sels) {
			orientationChooser.addItem(sel.dispName(),sel);
		}

		// set change listener
		orientationChooser.addItemListener(itemListener);

		JPanel selectPanel = new JPanel(new GridBagLayout());
		selectPanel.add(orientationLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
		                                                         GridBagConstraints.CENTER,
		                                                         GridBagConstraints.NONE,
		                                                         new Insets(0, 0, 0, 0), 0, 0));
		selectPanel.add(orientationChooser, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
		                                                 GridBagConstraints.CENTER,
		                                                 GridBagConstraints.NONE,
		                                                 new Insets(5, 5, 5, 0), 0, 0));
		// An empty label with all the horizontal weight takes up the spare width, keeping the
		// label and combo box at the left.
		selectPanel.add(new JLabel(), new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
		                                                 GridBagConstraints.CENTER,
		                                                 GridBagConstraints.HORIZONTAL,
		                                                 new Insets(0, 0, 0, 0), 0, 0));
		// The chooser row stays at the top and the table takes all remaining space.
		mainPanel.setLayout(new BorderLayout());
		mainPanel.add(selectPanel, BorderLayout.NORTH);
		mainPanel.add(scrollPane,BorderLayout.CENTER);
	}

	
	/**
	 * Helper method to initialize this editor object with a given variable reference item
	 *  to be selected. 
	 * @param reference
	 * @return an editor that has been configured based on the variable reference 
	 */
	static public ArraySlice2DEditor getInitializedEditor(VariableReference reference)
	{
		ArraySlice2DEditor editor = new ArraySlice2DEditor((DtArrayVariable) reference.getVariable());
		int[] indexes = reference.getIndexes();
		// A -1 first index means a column slice, so column indexes[1] is selected; a -1 second
		// index means a row slice. A reference with neither index at -1 gets no selection.
		if(indexes[0] == -1)
		{
			editor.orientationChooser.setSelectedAppData(Selections.COLUMN);
			editor.table.getColumnModel().getSelectionModel().setSelectionInterval(indexes[1], indexes[1]);
		}
		else if(indexes[1] == -1)
		{
			editor.orientationChooser.setSelectedAppData(Selections.ROW);
			editor.table.getSelectionModel().setSelectionInterval(indexes[0], indexes[0]);
		}
		return editor;
		
	}

	/**
	 * 2D Array Data Table Model
	 * @internal
	 * 
	 */
	
	public class ValueTableModel extends AbstractTableModel {
		ArrayVariable variable = null;

		ValueTableModel(ArrayVariable var) {
			variable = var;
		}

		/**
		 * The column count is the size of the second dimension and the row count that of the
		 * first. If reading a size throws, the table shows one column or row instead of failing.
		 */
		public int getColumnCount() {
			{
				try {
					return variable.getDimSize1(2);
				}
				catch( Exception xx ) {
					return 1;
				}
			}
		}

		public int getRowCount() {
			{
				try {
					return variable.getDimSize1(1);
				}
				catch( Exception xx ) {
					return 1;
				}
			}
		}

		public boolean isCellEditable(int row, int col) {
			// The user cannot directly enter data
			// in this table
			return false;
		}

		public String getColumnName(int column) {
			// Headers number columns from 1, while the slice indexes stay zero-based.
			return Integer.toString(column + 1);
		}

		public Object getValueAt(int row, int col) {
			try {
				// Returns null for any cell whose value cannot be read, so one bad cell does not
				// stop the table from painting.
				return variable.getValueObj(row, col);
			}
			catch( Exception xx ) {
				return null;
			}
		}

		/**
		 * Every column reports Value, so the ValueEditorRenderer registered for Value.class draws
		 * all cells.
		 */
		public Class<?> getColumnClass(int columnIndex) {
			return Value.class;
		}
	}

}
