/*
 * Presents the MappingPanel's mapping list as a four-column table, where each row is a String
 * array read from the parent on every call. Index 1 holds a direction string that is shown as one
 * of two static icons. That is the only editable cell, and setValueAt turns the chosen icon back
 * into the parent's action constant.
 */
package com.elranex.component.database.gui;

import com.elranex.sdk.resmgr.IconMgr;
import com.elranex.sdk.resmgr.ResMgr;

import javax.swing.Icon;
import javax.swing.table.AbstractTableModel;

public class MappingTableModel extends AbstractTableModel
{	 
	private static final transient Class CLASS = MappingTableModel.class;

	private static Icon icon_MapTo = IconMgr.getIcon(CLASS, "images/mapTo.gif");
	private static Icon icon_MapFrom = IconMgr.getIcon(CLASS, "images/mapFrom.gif");
	private final String[] colHeads ={ResMgr.getMessage(CLASS, 29152, "Parameter"),
										ResMgr.getMessage(CLASS, 8663, "Mode"),
										ResMgr.getMessage(CLASS, 64315, "Table"), 
										ResMgr.getMessage(CLASS, 61132, "Column")};
	/**
	 * Owns the row list; row counts and cell lookups read parent.getMappingsList() each time, so
	 * the model keeps no copy.
	 */
	private MappingPanel parent = null;

	public MappingTableModel(MappingPanel aParent)
	{
		parent = aParent;
	}

	public int getColumnCount()
	{
		return colHeads.length;
	}

	public int getRowCount()
	{
		return parent.getMappingsList().size();
	}

	public String getColumnName(int col)
	{
		return colHeads[col];
	}

	public Object getValueAt(int row, int col)
	{
		String [] tempStr;
		String temp = "";

		tempStr = (String [])parent.getMappingsList().get(row);

		temp = tempStr[1];
		if (col == 1)
		{
			// Column 1 shows the direction as an icon. A value matching neither action constant
			// falls through and is returned as the raw string.
			if (temp.equalsIgnoreCase(parent.ACTION_MAP_TO))
				return icon_MapTo;
			else if (temp.equalsIgnoreCase(parent.ACTION_MAP_FROM))
				return icon_MapFrom;
		}
		// For index 4 the array slot depends on direction: map-to rows read slot 5, and map-from
		// rows read slot 4.
		if (col == 4)
		{
			if (temp.equalsIgnoreCase(parent.ACTION_MAP_TO))
			{
				temp = tempStr[5];
				return temp;
			}
			else if (temp.equalsIgnoreCase(parent.ACTION_MAP_FROM))
			{
				temp = tempStr[4];
				return temp;
			}
		}
		return tempStr[col];
	}

	public Class getColumnClass(int col)
	{
		if (col == 1)
			return icon_MapTo.getClass();
		return getValueAt(0, col).getClass();
	}

	public boolean isCellEditable(int row, int col)
	{
		if (col == 1)
			return true;
		else
			return false;
	}
	public void setValueAt(Object value, int row, int col)
	{
		String [] tempStr;

		tempStr = (String [])parent.getMappingsList().get(row);
		Icon aIcon = (Icon)value;
		if (col == 1)
		{
			// Icons are compared by identity, so only the shared static icon instances convert
			// back into action strings.
			if (aIcon == icon_MapTo)
				tempStr[col] = parent.ACTION_MAP_TO;
			else if (aIcon == icon_MapFrom)
				tempStr[col] = parent.ACTION_MAP_FROM;
		}
		else
		{
			tempStr[col] = (String)value;
		}
	}
}
