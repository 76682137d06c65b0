package com.elranex.component.approximation.gui;

import com.elranex.common.gui.EDialog;
import com.elranex.common.gui.Utility;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Modal dialog that lists the parameter names from a data file and lets the user mark each one as
 * an input or an output, never both. Cancel drops the selection, so the getters return null
 * instead of names.
 */
public class ScanDatafileDialog
extends EDialog
{
	/** The class for i18n purposes. */
	private static final transient Class CLASS = ScanDatafileDialog.class;

	/** The title of the dialog. */
	private String title = ResMgr.getMessage(
			CLASS, 88568,
			"Parameters in Data File");

	/** The label that prompts the user to select inputs and outputs. */
	private JLabel label = new JLabel(
			ResMgr.getMessage(
					CLASS, 33256,
					"Select Inputs and Outputs from the data file:"),
					SwingConstants.CENTER);

	/** The scroll pane into which the table is added. */
	private JScrollPane mainPanel = new JScrollPane();

	/** The table with columns for Parameter, Input, Output. */
	private JTable table = new JTable();

	/** The table model. */
	private TableModel tableModel;

	/** The parameter names. */
	private String[] parmNames = new String[0];

	/** The selected input parameters. */
	private boolean[] selectedInputs = null;

	/** The selected output parameters. */
	private boolean[] selectedOutputs = null;

	/** The set all selected rows prompt label. */
	private JLabel selLabel = new JLabel(
			ResMgr.getMessage(
					CLASS, 50669,
					"Check all selected rows:"),
					SwingConstants.RIGHT);

	/** The check box that will select all inputs in the selected rows. */
	private JCheckBox selInputs = new JCheckBox();

	/** The check box that will select all outputs in the selected rows. */
	private JCheckBox selOutputs = new JCheckBox();

	/** The graphical container for the selection related components. */
	private JPanel selPanel = new JPanel();

	/** The OK button. */
	private JButton ok = new JButton();

	/** The Cancel button. */
	private JButton cancel = new JButton();

	/** The graphical container for the OK and Cancel buttons. */
	private JPanel buttonPanel = new JPanel();

	/** Creates a modal dialog owned by the given dialog. */
	public ScanDatafileDialog(final Dialog parent)
	{
		// The second argument makes the dialog modal, so a caller showing it blocks until OK or
		// Cancel.
		super(parent, true);

		create();
	}

	/** Creates a modal dialog owned by the given frame. */
	public ScanDatafileDialog(final Frame parent)
	{
		super(parent, true);

		create();
	}

	/**
	 * This class provides a custom implementation of
	 * javax.swing.table.AbstractTableModel.
	 */
	private class CustomTableModel extends AbstractTableModel
	{
		/**
		 * Return the column class.
		 *
		 * @param column the column number (0-2).
		 *
		 * @return the class (String or Boolean).
		 */
		public Class getColumnClass(final int column)
		{
			// Columns 1 and 2 report Boolean so JTable draws and edits them as check boxes. Column
			// 0 is plain text.
			if (column >= 1)
			{
				return Boolean.class;
			}

			return String.class;
		}

		/**
		 * Return the column header.
		 *
		 * @param column the column number (0-2).
		 *
		 * @return the column header name.
		 */
		public String getColumnName(final int column)
		{
			if (column == 1)
			{
				return ResMgr.getMessage(CLASS, 37729, "Input");
			}
			else if (column == 2)
			{
				return ResMgr.getMessage(CLASS, 41099, "Output");
			}
			else
			{
				return ResMgr.getMessage(CLASS, 68418, "Parameter");
			}
		}

		/**
		 * Return the row count.
		 *
		 * @return the row count.
		 */
		public int getRowCount()
		{
			// The selection arrays are indexed by the same row, so they must be at least this long
			// or getValueAt throws.
			return parmNames.length;
		}

		/**
		 * Return the column count.
		 *
		 * @return 3
		 */
		public int getColumnCount()
		{
			return 3;
		}

		/**
		 * Return the value for the specifed coordinates.
		 *
		 * @param row the row number (0-N).
		 * @param column the column number (0-2).
		 *
		 * @return the value (name or check box state).
		 */
		public Object getValueAt(
				final int row,
				final int column)
		{
			if (column == 1)
			{
				return new Boolean(selectedInputs[row]);
			}
			else if (column == 2)
			{
				return new Boolean(selectedOutputs[row]);
			}
			else return parmNames[row];
		}

		/**
		 * Return whether the cell is editable.
		 *
		 * @param row the row number (0-N).
		 * @param column the column number (0-2).
		 *
		 * @return whether the cell is editable.
		 */
		public boolean isCellEditable(
				final int row,
				final int column)
		{
			if (column > 0) return true;

			return false;
		}

		/**
		 * Set the value for the Input and Output checkboxes.
		 *
		 * @param value the selection state (true or false).
		 * @param row the row number (0-N).
		 * @param column the column number (0-2).
		 */
		public void setValueAt(
				final Object value,
				final int row,
				final int column)
		{
			if (column == 1)
			{
				// An unchanged value returns early, so no change event fires and the row selection
				// is left alone.
				if ( (selectedInputs[row]) ==
					(((Boolean)value).booleanValue()) ) return;

				selectedInputs[row] = ((Boolean)value).booleanValue();
				// Checking Input clears Output on the same row, which keeps the two columns
				// exclusive. Unchecking touches only its own column.
				if (selectedInputs[row])
				{
					selectedOutputs[row] = false;
					fireTableDataChanged();

					// A full data change makes JTable clear its selection, so the edited row is
					// selected again to keep the bulk check boxes in step.
					table.setRowSelectionInterval(row, row);
				}
			}
			else if (column == 2)
			{
				if ( (selectedOutputs[row]) ==
					(((Boolean)value).booleanValue()) ) return;

				selectedOutputs[row] = ((Boolean)value).booleanValue();
				if (selectedOutputs[row])
				{
					selectedInputs[row] = false;
					fireTableDataChanged();

					table.setRowSelectionInterval(row, row);
				}
			}
		}
	}

	/**
	 * Select inputs for all selected rows.
	 */
	private void selectInputs()
	{
		// Ends any active cell edit first, so a pending editor value cannot overwrite the bulk
		// change.
		table.removeEditor();

		// Read before the refresh below, because that refresh clears the selection these rows come
		// from.
		int[] selectedRows = table.getSelectedRows();

		boolean selected = selInputs.isSelected();

		for (int i = 0; i < selectedRows.length; i++)
		{
			int row = selectedRows[i];
			selectedInputs[row] = selected;
			// Turning inputs on clears outputs for those rows. Turning them off leaves outputs
			// unchanged.
			if (selected)
				selectedOutputs[row] = false;
		}

		// An event with only a source means every row changed. JTable clears its selection on it,
		// so the loop below restores it.
		table.tableChanged(new TableModelEvent(tableModel));

		for (int i = 0; i < selectedRows.length; i++)
		{
			int row = selectedRows[i];
			table.addRowSelectionInterval(row, row);
		}
	}

	/**
	 * Select outputs for all selected rows.
	 */
	private void selectOutputs()
	{
		table.removeEditor();

		int[] selectedRows = table.getSelectedRows();

		boolean selected = selOutputs.isSelected();

		for (int i = 0; i < selectedRows.length; i++)
		{
			int row = selectedRows[i];
			selectedOutputs[row] = selected;
			if (selected)
				selectedInputs[row] = false;
		}

		table.tableChanged(new TableModelEvent(tableModel));

		for (int i = 0; i < selectedRows.length; i++)
		{
			int row = selectedRows[i];
			table.addRowSelectionInterval(row, row);
		}
	}

	/**
	 * Called to create all UI components.
	 */
	private void create()
	{
		tableModel = new CustomTableModel();
		table.setModel(tableModel);

		// The check box columns are fixed at 70 pixels, and the name column takes the remaining
		// width.
		table.getColumnModel().getColumn(1).setMinWidth(70);
		table.getColumnModel().getColumn(1).setMaxWidth(70);

		table.getColumnModel().getColumn(2).setMinWidth(70);
		table.getColumnModel().getColumn(2).setMaxWidth(70);

		table.setRowHeight(20);

		mainPanel.getViewport().add(table);

		table.getSelectionModel().addListSelectionListener(
				new ListSelectionListener()
				{
					public void valueChanged(
							final ListSelectionEvent e)
					{
						// The bulk check boxes follow the first selected row and are disabled when
						// nothing is selected. For example, with rows 2 and 5 selected, they show
						// row 2's state.
						int rows[] = table.getSelectedRows();

						if ( (rows == null) || (rows.length == 0) )
						{
							selInputs.setSelected(false);
							selOutputs.setSelected(false);
							selInputs.setEnabled(false);
							selOutputs.setEnabled(false);
						}
						else
						{
							selInputs.setEnabled(true);
							selOutputs.setEnabled(true);

							int row = rows[0];

							selInputs.setSelected(selectedInputs[row]);
							selOutputs.setSelected(selectedOutputs[row]);
						}
					}
				});

		// Nothing is selected at start, so the bulk check boxes start disabled.
		selInputs.setEnabled(false);
		selOutputs.setEnabled(false);

		selInputs.addActionListener(new ActionListener()
		{
			public void actionPerformed(
					final ActionEvent e)
			{
				selectInputs();
			}
		});

		selOutputs.addActionListener(new ActionListener()
		{
			public void actionPerformed(
					final ActionEvent e)
			{
				selectOutputs();
			}
		});

		selPanel.setLayout(new GridBagLayout());
		selPanel.add(
				selLabel,
				new GridBagConstraints(
						0, 0, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));
		selPanel.add(
				selInputs,
				new GridBagConstraints(
						1, 0, 1, 1, 0, 0,
						GridBagConstraints.CENTER,
						GridBagConstraints.NONE,
						new Insets(0, 27, 0, 24), 0, 0));
		selPanel.add(
				selOutputs,
				new GridBagConstraints(
						2, 0, 1, 1, 0, 0,
						GridBagConstraints.CENTER,
						GridBagConstraints.NONE,
						new Insets(0, 25, 0, 45), 0, 0));

		ok.setText(ResMgr.getMessage(CLASS, 10610, "OK"));
		ok.addActionListener(new ActionListener()
		{
			public void actionPerformed(
					final ActionEvent e)
			{
				dispose();
			}
		});

		cancel.setText(ResMgr.getMessage(CLASS, 21482, "Cancel"));
		cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(
					final ActionEvent e)
			{
				// Nulling the arrays is how Cancel is told apart from OK with nothing checked.
				// Edits already made stay in the caller's arrays.
				selectedInputs = null;
				selectedOutputs = null;
				dispose();
			}
		});

		FlowLayout flowLayout = new FlowLayout();
		buttonPanel.setLayout(flowLayout);
		buttonPanel.add(ok);
		buttonPanel.add(cancel);

		Utility.sizeButtons(new JButton[] { ok, cancel });

		super.setSize(460, 500);
		super.setTitle(title);

		Container container = super.getContentPane();
		container.setLayout(new GridBagLayout());

		container.add(
				label,
				new GridBagConstraints(
						0, 0, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL,
						new Insets(5, 5, 5, 5), 0, 0));
		container.add(
				mainPanel,
				new GridBagConstraints(
						0, 1, 1, 1, 1.0, 1.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.BOTH,
						new Insets(5, 5, 0, 5), 0, 0));
		container.add(
				selPanel,
				new GridBagConstraints(
						0, 2, 1, 1, 1.0, 0.0,
						GridBagConstraints.EAST,
						GridBagConstraints.HORIZONTAL,
						new Insets(0, 2, 5, 2), 0, 0));
		container.add(
				buttonPanel,
				new GridBagConstraints(
						0, 3, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL,
						new Insets(2, 2, 2, 2), 0, 0));
	}

	/**
	 * Set the parameter names and selected parameters.
	 *
	 * @param parmNames the list of parameter names.
	 * @param selectedInputs the selected input parameters.
	 * @param selectedOutputs the selected output parameters.
	 */
	public void setParmNames(
			final String[] parmNames,
			final boolean[] selectedInputs,
			final boolean[] selectedOutputs)
	{
		// The caller's arrays are kept, not copied, so check box edits change them in place. Both
		// boolean arrays need at least as many entries as there are names.
		this.parmNames = parmNames;
		this.selectedInputs = selectedInputs;
		this.selectedOutputs = selectedOutputs;

		// A full change event makes the table reread the row count and every cell for the new
		// arrays.
		table.tableChanged(new TableModelEvent(tableModel));

		mainPanel.getVerticalScrollBar().setValue(0);
	}

	/**
	 * Return the selected input or output parameters.
	 *
	 * @param selected the array of boolean values that indicate whether a
	 * parameter has been selected.
	 *
	 * @return those parameters selected by the user.
	 */
	private String[] getSelectedNames(
			final boolean[] selected)
	{
		// Null here means the dialog was cancelled.
		if (selected == null) return null;

		ArrayList al = new ArrayList();

		// Example: names {a, b, c} with flags {true, false, true} give {a, c}. The flags may not
		// be longer than the names.
		for (int i = 0; i < selected.length; i++)
			if (selected[i]) al.add(parmNames[i]);

		String[] sel = new String[al.size()];

		al.toArray(sel);

		return sel;
	}

	/**
	 * Get the selected input parameters.
	 *
	 * @return those parameters selected by the user.
	 */
	public String[] getSelectedInputNames()
	{
		return getSelectedNames(selectedInputs);
	}

	/**
	 * Get the selected output parameters.
	 *
	 * @return those parameters selected by the user.
	 */
	public String[] getSelectedOutputNames()
	{
		return getSelectedNames(selectedOutputs);
	}
}
