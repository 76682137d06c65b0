/*
 * Builds a modal dialog that lists every column of one table, read through a DbObject, with one
 * row per column where the user types a constant or picks a variable from the supplied list.
 * initialMapEditor reads the column names and types, creates a ColumnPanel per column, lays them
 * out in a scroll pane and shows the dialog. Because the dialog is modal, the constructor does not
 * return until OK or Cancel hides it. On OK, processValue collects each row's column name and
 * value into a HashMap and hands it to MapingUtil.setDbMap, where callers read it after
 * construction. Cancel hides the dialog and leaves that map untouched.
 */
package com.elranex.component.database.gui;

import com.elranex.common.gui.EButton;
import com.elranex.common.gui.EComboBox;
import com.elranex.common.gui.EDialog;
import com.elranex.common.gui.ELabel;
import com.elranex.common.gui.EPanel;
import com.elranex.common.gui.ETextField;
import com.elranex.common.gui.Utility;
import com.elranex.component.database.dataSource.DbObject;
import com.elranex.desktop.sdk.gui.VariableChooserAddBean;
import com.elranex.desktop.sdk.gui.VariableContainer;
import com.elranex.desktop.sdk.gui.VariableReferenceFilter;
import com.elranex.sdk.model.DtComponentPath;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.VariableReference;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * <CODE>InsertMap</CODE> is a dialog that maps each column of a table to a
 * constant value or a parameter.
 * 
 */
public class InsertMap extends EDialog {

	private static final transient Class CLASS = InsertMap.class;

	private String tableName = "";
	private DbObject dbObj = null;
	private List list = null;
	/**
	 * Filled with every column name in table order. The same Vector instance is passed to each
	 * ColumnPanel, so all rows share one list.
	 */
	private Vector colsVector = new Vector();
	private EPanel okPanel = new EPanel(new GridBagLayout());
	private EPanel title_panel = new EPanel(new GridBagLayout());
	private JScrollPane listScroll;
	private EButton btnOK = new EButton(ResMgr.getMessage(CLASS, 8555, "OK"));
	private EButton btnCancel = new EButton(ResMgr.getMessage(CLASS, 30952, "Cancel"));
	private ELabel colLabel = new ELabel(ResMgr.getMessage(CLASS, 75196, " Column "));
	private ELabel valLabel = new ELabel(ResMgr.getMessage(CLASS, 46809, "  Value "));
	private ELabel desLabel = new ELabel(ResMgr.getMessage(CLASS, 48984,
			" Please input a value or select an Isight parameter to map insert column."));
	/**
	 * Keeps the ColumnPanel rows in column order; processValue reads them back from here.
	 */
	private ArrayList colum_panel = new ArrayList();

	/**
	 * One listener serves both buttons; handleAction tells them apart by comparing the event
	 * source.
	 */
	private ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			handleAction(e);
		}
	};

	/**
	 * Constructor for InsertMap.
	 * 
	 * @param dbObj DbObject
	 * @param tableName String
	 * @param variable List
	 */
	public InsertMap(DbObject dbObj, String tableName, List variable)
	{
		this.tableName = tableName;
		this.dbObj = dbObj;
		this.list = variable;
		// initialMapEditor ends by showing the modal dialog, so this constructor blocks until the
		// dialog is hidden.
		initialMapEditor();
	}

	public InsertMap(Frame frame, DbObject dbObj, String tableName, List variable) {
		super(frame, ResMgr.getMessage(CLASS, 46029, "Column and value"), true);
		this.tableName = tableName;
		this.dbObj = dbObj;
		this.list = variable;
		initialMapEditor();
	}

	public InsertMap(Dialog d, DbObject dbObj, String tableName, List variable) {
		super(d, ResMgr.getMessage(CLASS, 46029, "Column and value"), true);
		this.tableName = tableName;
		this.dbObj = dbObj;
		this.list = variable;
		initialMapEditor();
	}


	/**
	 * Builds one row per table column and shows the dialog.
	 */
	private void initialMapEditor() {
		// Title and modality are set here as well, because the ownerless constructor skips the
		// super call that sets them in the other two constructors.
		setTitle(ResMgr.getMessage(CLASS, 46029, "Column and value"));
		setModal(true);
		Utility.sizeButtons(new EButton[]{btnOK, btnCancel});
		okPanel.add(btnOK, new GridBagConstraints(0, 0, 1, 1, 0.5, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 0, 5, 0), 0, 0));
		okPanel.add(btnCancel, new GridBagConstraints(1, 0, 1, 1, 0.5, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 0, 5, 0), 0, 0));
		btnOK.addActionListener(actionListener);
		btnCancel.addActionListener(actionListener);
		title_panel.add(desLabel, new GridBagConstraints(1, 1, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 0, 5, 0), 0, 0));

		HashMap hmColum = null;
		HashMap hmPK = null;
		try {
			EPanel jPanel1 = new EPanel(new BorderLayout());
			ArrayList aPks = dbObj.getPrimarykeys(tableName);
			// Maps each column name to an Integer type code. The first loop unboxes an entry for
			// every column, so a column missing from this map throws and ends in the catch below.
			HashMap hmDatatype = dbObj.getDataTypeinTable(tableName);
			ArrayList aColumn = dbObj.getColumns(tableName);
			Iterator it = aColumn.iterator();
			String strPK = "";
			int pkType = 0;
			// Sized to the column count and filled in the same order as colsVector, so index i
			// holds the i-th column name.
			String[] sColumn = new String[aColumn.size()];
			int i = 0;
			while (it.hasNext()) {
				strPK = (String) it.next();
				colsVector.addElement(strPK);
				pkType = ((Integer)hmDatatype.get(strPK)).shortValue();
				sColumn[i] = strPK;
				i++;
			}
			// Pixel width of the widest column name in the label font. Each row's name label is
			// set to this width plus 30, and the Value header is inset by this width plus 20 so
			// that it sits over the value fields.
			int sLenMax = Utility.getMaxStringWidth(sColumn, colLabel.getFontMetrics(colLabel.getFont()));
			EPanel columnPanel = new EPanel(new GridBagLayout());
			Iterator itc = aColumn.iterator();
			int j = 0;
			while (itc.hasNext()) {
				String theName = (String) itc.next();
				ColumnPanel item_panel = new ColumnPanel(theName, colsVector, sLenMax, list);
				colum_panel.add(item_panel);
				// The Column and Value headers are added once, before the first row. Both share
				// grid cell (0,0) and are separated only by valLabel's left inset.
				if (j == 0) {
					columnPanel.add(colLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					columnPanel.add(valLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, sLenMax + 20, 0, 0), 0, 0));
				}
				// j is incremented before the row is added, so for example three columns occupy
				// grid rows 1, 2 and 3 beneath the headers in row 0.
				j++;
				columnPanel.add(item_panel, new GridBagConstraints(0, j, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			}
			listScroll = new JScrollPane();
			listScroll.getViewport().add(columnPanel);
			jPanel1.add(title_panel, "North");
			jPanel1.add(listScroll, "Center");
			jPanel1.add(okPanel, "South");
			getContentPane().add(jPanel1);
			setSize(new Dimension(500, 300));
			// show() on a modal dialog blocks until handleAction calls setVisible(false), so the
			// caller sees the map only after the user closes the dialog.
			show();
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(getOwner(), e.toString(), getTitle(), JOptionPane.ERROR_MESSAGE);
		}

	}

	/**
	 * handleAction, stores the column values on OK and closes the dialog
	 * 
	 * @param e ActionEvent
	 */
	private void handleAction(ActionEvent e) {
		Object obj = e.getSource();
		if (obj == btnOK) {

			// processValue runs before hiding, so the map is already stored when the blocked
			// show() call returns.
			processValue();
			setVisible(false);

		} else if (obj == btnCancel) {
			setVisible(false);
		}
	}

	/**
	 * Collects column name to value pairs and stores them in MapingUtil.
	 */
	private void processValue() {
		// A new map is built on each OK, keyed by column name, so two rows with the same name
		// would keep only the later row's value.
		HashMap map = new HashMap();
		for (int i = 0; i < colum_panel.size(); i++) {
			ColumnPanel item_panel = (ColumnPanel) colum_panel.get(i);
			map.put(item_panel.getColumnName(), item_panel.getMapValue());
		}
		// Replaces the static map in MapingUtil rather than merging into it, so any earlier
		// entries are discarded.
		MapingUtil.setDbMap(map);
	}
	/**
	 * One dialog row: a fixed-width name label, then a text field and a variable chooser stacked
	 * in the same cell, and a combo box that decides which of the two is visible.
	 */
	class ColumnPanel extends EPanel {

		private EComboBox comboValueType = null;

		private VariableChooserAddBean beanParameter = new VariableChooserAddBean();
		private String constantStr = ResMgr.getMessage(InsertMap.CLASS, 28645, "Constant");
		private String parameterStr = ResMgr.getMessage(InsertMap.CLASS, 29152, "Parameter");
		private ETextField textValue = new ETextField(10);

		private EComboBox whrColList;
		private Vector colsVector = new Vector();
		private String tableName = "";
		private DbObject dbObj = null;
		private List list = null;
		private String theName = "";
		private int maxsize = 0;

		ColumnPanel(String theName, Vector colsVector, int maxsize, List list) {
			this.theName = theName;
			this.colsVector = colsVector;
			this.maxsize = maxsize;
			this.list = list;
			init();
		}

		private void init() {
			setLayout(new GridBagLayout());
			whrColList = new EComboBox(colsVector);

			beanParameter.showAddButton(false);
			beanParameter.showNewButton(false);
			beanParameter.showChooser(true);
			// This filter returns true for every variable and every container, so it excludes
			// nothing from the chooser.
			beanParameter.getVariableBean().setVariableFilter(new VariableReferenceFilter() {
				public boolean isDisplayable(VariableReference var, VariableContainer con, DtComponentPath path) {
					return true;
				}

				public boolean isDisplayable(VariableContainer con) {
					return true;
				}
			});
			comboValueType = new EComboBox();

			// Constant is added first; with the chooser hidden further down, each row starts in
			// constant mode showing the text field.
			comboValueType.addItem(constantStr);
			comboValueType.addItem(parameterStr);

			// Item events fire for the deselected and the selected entry alike. valueTypeChanged
			// reads the current selection each time, so both calls end in the same visibility.
			comboValueType.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					valueTypeChanged();
				}
			});

			ELabel cName = new ELabel(theName);
			add(cName, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			// beanParameter and textValue share grid cell (2,0); valueTypeChanged keeps only one
			// visible, so they swap in place.
			add(beanParameter, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			add(textValue, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			add(comboValueType, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));

			beanParameter.setVisible(false);
			beanParameter.setVariableList(list);

			// The name label is fixed at maxsize + 30 wide so that every row's editor starts at
			// the same x. For example, a widest name of 70 px gives 100 px labels.
			Dimension DEFAULT_SMALL_DIMENSION = new Dimension(100, 25);
			Dimension DEFAULT_SIDEPANEL_DIMENSION = new Dimension(this.maxsize + 30, 25);

			cName.setPreferredSize(DEFAULT_SIDEPANEL_DIMENSION);
			cName.setMaximumSize(DEFAULT_SIDEPANEL_DIMENSION);
			cName.setMinimumSize(DEFAULT_SIDEPANEL_DIMENSION);

			beanParameter.setPreferredSize(DEFAULT_SMALL_DIMENSION);
			beanParameter.setMinimumSize(DEFAULT_SMALL_DIMENSION);

			textValue.setPreferredSize(DEFAULT_SMALL_DIMENSION);
			textValue.setMinimumSize(DEFAULT_SMALL_DIMENSION);

			comboValueType.setPreferredSize(new Dimension(100, 25));

		}

		private void valueTypeChanged() {
			// Compares against the strings held in constantStr and parameterStr, so the check
			// matches whatever text ResMgr returned for those entries.
			if (comboValueType.getSelectedItem().toString().equals(constantStr)) {
				textValue.setVisible(true);
				beanParameter.setVisible(false);
			} else if (comboValueType.getSelectedItem().toString().equals(parameterStr)) {
				textValue.setVisible(false);
				beanParameter.setVisible(true);
			}
		}

		public String getColumnName() {
			String str = "";
			str = theName;
			return str;
		}

		/**
		 * Constant mode returns the typed text as it is. Parameter mode returns the chosen
		 * variable's name between carets, so variable x1 gives "^x1^". Any exception while reading
		 * the chosen variable yields an empty string.
		 */
		public String getMapValue() {
			String str = "";
			if (comboValueType.getSelectedItem().equals(constantStr)) {
				str = textValue.getText();
			} else {
				try {
					String name = beanParameter.getSelectedVariable().getName();
					str = "^" + name + "^";
				} catch (Exception ee) {
					str = "";
				}
			}
			return str;
		}
	}

}
