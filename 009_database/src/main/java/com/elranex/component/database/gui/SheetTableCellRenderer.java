/*
 * Renders each sheet cell as an opaque label with its text, coloured by mapping state.
 * isCellMapped scans the parent's mapping map for a key whose column and row arrays both contain
 * the cell, and returns that key's direction string from the colour map. The background is then
 * gray when selected, COLOR_INPUT for map-to cells, COLOR_OUTPUT for other mapped cells, or the
 * table's own background.
 */
package com.elranex.component.database.gui;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class SheetTableCellRenderer extends JLabel implements TableCellRenderer
{
	/**
	 * COLOR_INPUT marks cells of ACTION_MAP_TO mappings; COLOR_OUTPUT marks every other mapped
	 * cell.
	 */
	public static final Color COLOR_INPUT = new Color(210, 184, 81);
  	public static final Color COLOR_OUTPUT = new Color(130, 135, 190);
  	public static final Color COLOR_SELECTION = java.awt.Color.gray;

	private MappingPanel parent = null;
	
  	/* Constructor
  	*/
  	public SheetTableCellRenderer(MappingPanel MPanel) {
		parent = MPanel;
  		// A JLabel paints its background only when opaque; without this, setBackground would have
  		// no visible effect.
  		setOpaque(true);
  	}

  	public Component getTableCellRendererComponent(
		JTable table,
		Object value,
		boolean isSelected,
		boolean hasFocus,
		int row,
		int column)
	{
		setFont(table.getFont());
		String cellMapped = isCellMapped(row, column);
		// Selection overrides the mapping colour, and an unmapped cell that is not selected takes
		// the table's background.
		if (!cellMapped.equalsIgnoreCase(""))
		{
			if (isSelected)
			{
				setBackground(COLOR_SELECTION);
			}
			else if (cellMapped.equalsIgnoreCase(parent.ACTION_MAP_TO))
			{
				setBackground(COLOR_INPUT);
			}
			else
			{
				setBackground(COLOR_OUTPUT);
			}
		}
		else
		{
			if (isSelected)
			{
				setBackground(COLOR_SELECTION);
			}
			else
			{
				setBackground(table.getBackground());
			}
		}
		if (value != null)
		{
			setText(value.toString());
		}
		else
		{
			setText("");
		}
		// The one label instance is reused for every cell, which is why each call resets both
		// background and text.
		return this;
	}

	private String isCellMapped(int row, int column)
	{
		HashMap aMap = parent.getMappingMap();
		HashMap colorMap = parent.getColorMap();
		int rowFound=0;
		int columnFound=0;
		String cellMapped="";
		for(Iterator iter=aMap.keySet().iterator(); iter.hasNext();){
		    
		    String tmpKey =  iter.next().toString();
		    // Each entry is int[2][], with [0] holding column indices and [1] holding row indices.
		    // For example, {{2,3},{0,1}} covers rows 0 and 1 of columns 2 and 3.
		    int[][] tmpLabelArray = (int[][])aMap.get(tmpKey);
		    int[] rowArray = tmpLabelArray[1];
		    int[] columnArray = tmpLabelArray[0];
		    
			rowFound = 0;
			for (int i=0; i<rowArray.length; i++)
			{
				if (rowArray[i] == row)
				{
					rowFound = 1;
				}
			}

			columnFound = 0;
			for (int i=0; i<columnArray.length; i++)
			{
				if (columnArray[i] == column)
				{
					columnFound = 1;
				}
			}
			if ((rowFound != 0) && (columnFound != 0))
			{
				// Returns the first matching key in HashMap iteration order, so when mappings
				// overlap, which one colours the cell is not fixed.
				cellMapped = (String)colorMap.get(tmpKey); 
				return cellMapped;
			}
		}

		// An empty string means no mapping covers this cell.
		return cellMapped;	
	}
}
