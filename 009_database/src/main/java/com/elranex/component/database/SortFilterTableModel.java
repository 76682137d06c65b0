/*
 * Presents another table model's rows in a sorted order without reordering that model. rows holds
 * one underlying row index per displayed row, and the cell methods translate a displayed row
 * through it. sort reorders that array by the values in one column, and addMouseListener triggers
 * sort on a double click on a table header.
 */
package com.elranex.component.database;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class SortFilterTableModel
  extends AbstractTableModel
{
  private TableModel model;
  private int sortColumn;
  private Row[] rows;

  public SortFilterTableModel(TableModel model)
  {
    this.model = model;
    // The index array is sized once, from the row count at construction.
    rows = new Row[this.model.getRowCount()];
    for (int i = 0; i < rows.length; i++)
    {
      rows[i] = new Row();
      rows[i].index = i;
    }
  }

  public void sort(int c)
  {
    // Set before sorting, because Row.compareTo reads it on every comparison.
    sortColumn = c;
    // Arrays.sort on objects is stable, so rows with equal values keep their order from the
    // previous sort.
    Arrays.sort(rows);
    fireTableDataChanged();
  }
  
  public void addMouseListener(final JTable table)
  {
    table.getTableHeader().addMouseListener(new MouseAdapter()
      {
        public void mouseClicked(MouseEvent event)
        {
          if (event.getClickCount() < 2) return;
          int tableColumn = table.columnAtPoint(event.getPoint());
          // The view column is converted because the user may have dragged columns into a
          // different order than the model's.
          int modelColumn = table.convertColumnIndexToModel(tableColumn);
          sort(modelColumn);
        }
      });
  }

  public Object getValueAt(int r, int c)
  {
    // r is a displayed row; rows[r].index is the matching row in the underlying model.
    return model.getValueAt(rows[r].index, c);
  }

  public boolean isCellEditable(int r, int c)
  {
    return model.isCellEditable(rows[r].index, c);
  }
  
  public void setValueAt(Object aValue, int r, int c)
  {
    model.setValueAt(aValue, rows[r].index, c);
  }

  public int getRowCount()
  {
    return model.getRowCount();
  }

  public int getColumnCount()
  {
    return model.getColumnCount();
  }

  public String getColumnName(int c)
  {
    return model.getColumnName(c);
  }

  public Class getColumnClass(int c)
  {
    return model.getColumnClass(c);
  }
  
  private class Row
    implements Comparable
  {
    public int index;

    public int compareTo(Object other)
    {
      Row otherRow = (Row) other;
      Object a = model.getValueAt(index, sortColumn);
      Object b = model.getValueAt(otherRow.index, sortColumn);
      // Nulls sort before other values and keep the original order among themselves. Values that
      // aren't Comparable keep the original row order.
      if (a == null && b == null) return index - otherRow.index;
      if (a == null) return -1;
      if (b == null) return 1;
      if (a instanceof Comparable) return ((Comparable) a).compareTo(b);
      else return index - otherRow.index;
    }
  }
}
