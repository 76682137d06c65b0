/*
 * Swing panel that shows three read-only two-column tables of parameter bounds: lower bounds,
 * upper bounds and discrete allowed values. Each table is filled from a map that the parent editor
 * returns at the moment the table is added. The setup places three labels in a GridBagLayout at
 * rows 0, 2 and 4, and each public add method puts its table in the row just below its label (1, 3
 * or 5). Each add call rebuilds its scroll pane and table from the current map, so callers should
 * add a table only after the editor's map is filled, and the map must not be null.
 */
package com.elranex.component.SFE;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Class for management of 'Input Constraints' and 'Discrete inputs allowed values' tab in SFEEditor
 */
public class TabInputConstraints extends JPanel {

	/**
	 * The table data is read from this editor's maps.
	 */
	private SFEEditor parent = null;
	private static final long serialVersionUID = 1L;
	private JLabel jLabel = null;
	private JLabel jLabel1 = null;
	private JLabel jLabel2 = null;
	private JScrollPane lbScrollPane = null;  
	private JTable lbTable = null;

	private JScrollPane ubScrollPane = null;  
	private JTable ubTable = null;

	private JScrollPane dmScrollPane = null;  
	private JTable dmTable = null;

	/**
	 * Kept as fields because the add methods reuse them to place the rebuilt tables, so a table
	 * always lands in the same grid cell.
	 */
	private GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
	private GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
	private GridBagConstraints gridBagConstraints6 = new GridBagConstraints();

	/**
	 * Keys are parameter names and values are display strings; the table builders cast both to
	 * String, so any other type throws ClassCastException.
	 */
	private HashMap lbHashMap, ubHashMap, dmHashMap;

	public TabInputConstraints( SFEEditor parent ) 
	{
		this.parent = parent;
		initialize();
	}

	private void initialize() 
	{
		setLayout(new java.awt.BorderLayout());

		GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
		gridBagConstraints11.gridx = 0;
		gridBagConstraints11.gridy = 6;
		GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
		gridBagConstraints10.gridx = 0;
		gridBagConstraints10.gridy = 6;
		// The table rows use fill BOTH with weights of 1.0 so the three tables share spare space
		// equally, while the label rows keep their preferred height.
		gridBagConstraints6.fill = GridBagConstraints.BOTH;
		gridBagConstraints6.gridy = 5;
		gridBagConstraints6.weightx = 1.0;
		gridBagConstraints6.weighty = 1.0;
		gridBagConstraints6.gridx = 0;
		gridBagConstraints5.fill = GridBagConstraints.BOTH;
		gridBagConstraints5.gridy = 3;
		gridBagConstraints5.weightx = 1.0;
		gridBagConstraints5.weighty = 1.0;
		gridBagConstraints5.gridx = 0;
		gridBagConstraints4.fill = GridBagConstraints.BOTH;
		gridBagConstraints4.gridy = 1;
		gridBagConstraints4.weightx = 1.0;
		gridBagConstraints4.weighty = 1.0;
		gridBagConstraints4.gridx = 0;

		GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
		gridBagConstraints21.gridx = 0;
		gridBagConstraints21.gridy = 4;
		jLabel2 = new JLabel();
		jLabel2.setText("Discrete inputs allowed values:");
		GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
		gridBagConstraints13.gridx = 0;
		gridBagConstraints13.gridy = 2;
		jLabel1 = new JLabel();
		jLabel1.setText("Input constraints upper boundaries:");
		GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.gridx = 0;
		gridBagConstraints7.gridy = 0;
		jLabel = new JLabel();
		jLabel.setText("Input constraints lower boundaries:");

		//--------------------------
		// Add components to panel
		//--------------------------
		this.setSize(300, 200);
		// This GridBagLayout replaces the BorderLayout set earlier, so the grid constraints are
		// what position every child.
		this.setLayout(new GridBagLayout());
		this.add(jLabel, gridBagConstraints7);
		this.add(jLabel1, gridBagConstraints13);
		this.add(jLabel2, gridBagConstraints21);
	}

	private JScrollPane getLbScrollPane() 
	{
		// Removes the previous scroll pane first, so calling the add method a second time replaces
		// the old table instead of stacking two panes in the same cell.
		if (lbScrollPane != null)
		{
			this.remove(lbScrollPane);
		}

		lbScrollPane = new JScrollPane();
		// Building the table rereads the parent's map, so the view reflects the map only as it is
		// now and does not track later changes.
		lbScrollPane.setViewportView(getLbTable());

		return lbScrollPane;
	}

	private JTable getLbTable() 
	{
		Vector columnNames = new Vector();
		columnNames.add("Parameter");
		columnNames.add("Lower Bound");

		// Parse the data into the Vector
		lbHashMap = parent.getLowerBoundsMap();
		Set paraKeys = lbHashMap.keySet();
		Iterator paraKeysIter = paraKeys.iterator();
		String bKey = null;
		String bVal = null;

		Vector data = new Vector();
		// One row per map entry in the map's iteration order; for example, a map {x=0, y=-5} gives
		// two rows, ["x","0"] and ["y","-5"], in whichever order the keys iterate.
		while( paraKeysIter.hasNext() ) 
		{
			bKey = (String)paraKeysIter.next();
			bVal = (String)lbHashMap.get( bKey );
			Vector oneRow = new Vector();
			oneRow.add( bKey );
			oneRow.add( bVal );
			data.add( oneRow );
		}

		//-------------------------------
		// Use values to construct a JTable
		//-------------------------------
		lbTable = new JTable(data, columnNames);
		// Disabling the table blocks editing and selection, so the map stays the only source of
		// these values.
		lbTable.setEnabled(false);

		return lbTable;
	}

	private JScrollPane getUbScrollPane() 
	{
		if (ubScrollPane != null)
		{
			this.remove(ubScrollPane);
		}

		ubScrollPane = new JScrollPane();
		// Same replace-then-rebuild pattern as the lower-bound pane, here for the upper bounds.
		ubScrollPane.setViewportView(getUbTable());

		return ubScrollPane;
	}

	private JTable getUbTable() 
	{
		Vector columnNames = new Vector();
		columnNames.add("Parameter");
		columnNames.add("Upper Bound");

		// Parse the data into the Vector
		ubHashMap = parent.getUpperBoundsMap();
		Set paraKeys = ubHashMap.keySet();
		Iterator paraKeysIter = paraKeys.iterator();
		String bKey = null;
		String bVal = null;

		Vector data = new Vector();
		while( paraKeysIter.hasNext() ) 
		{
			bKey = (String)paraKeysIter.next();
			bVal = (String)ubHashMap.get( bKey );
			Vector oneRow = new Vector();
			oneRow.add( bKey );
			oneRow.add( bVal );
			data.add( oneRow );
		}

		//-------------------------------
		// Use values to construct a JTable
		//-------------------------------
		ubTable = new JTable(data, columnNames);
		ubTable.setEnabled(false);

		return ubTable;
	}

	private JScrollPane getDmScrollPane() 
	{
		if (dmScrollPane != null)
		{
			this.remove(dmScrollPane);
		}

		dmScrollPane = new JScrollPane();
		// Same replace-then-rebuild pattern, here for the discrete allowed values.
		dmScrollPane.setViewportView(getDmTable());

		return dmScrollPane;
	}

	private JTable getDmTable() 
	{
		Vector columnNames = new Vector();
		columnNames.add("Parameter");
		columnNames.add("Allowed Values");

		// Parse the data into the Vector
		dmHashMap = parent.getDiscreteMembersMap();
		Set paraKeys = dmHashMap.keySet();
		Iterator paraKeysIter = paraKeys.iterator();
		String bKey = null;
		String bVal = null;

		Vector data = new Vector();
		while( paraKeysIter.hasNext() ) 
		{
			bKey = (String)paraKeysIter.next();
			bVal = (String)dmHashMap.get( bKey );
			Vector oneRow = new Vector();
			oneRow.add( bKey );
			oneRow.add( bVal );
			data.add( oneRow );
		}

		//-------------------------------
		// Use values to construct a JTable
		//-------------------------------
		dmTable = new JTable(data, columnNames);
		// The "Allowed Values" cell shows the map value as a single string, with no splitting into
		// separate members.
		dmTable.setEnabled(false);

		return dmTable;
	}

	public void addInputLowerConstraintsTable() 
	{
		// Puts the lower-bound table in row 1, directly under its label in row 0.
		add( getLbScrollPane(), gridBagConstraints4 );
	}

	public void addInputUpperConstraintsTable() 
	{
		// Puts the upper-bound table in row 3, under the label in row 2.
		add( getUbScrollPane(), gridBagConstraints5 );
	}

	public void addInputDiscreteMembersTable() 
	{
		// Puts the discrete-values table in row 5, under the label in row 4.
		add( getDmScrollPane(), gridBagConstraints6 );
	}

}
