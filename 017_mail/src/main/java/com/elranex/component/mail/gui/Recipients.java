/*
 * Shows an editable two-column table of mail recipients (delivery mode and address), backed by a
 * list of Recipient objects plus one extra row at the end for entering a new address. The inner
 * table model reads and writes through the panel's private getters and setters. These map the last
 * row onto tempRecipient and every other row onto recipientsList. Address edits go through the
 * shared text field textRecipient, whose key, mouse and focus listeners start editing and push its
 * text into the model. Committing an address on the entry row appends it, blanking an address
 * removes its row, and mode changes keep at least one recipient in mode 0.
 */
package com.elranex.component.mail.gui;

import com.elranex.common.gui.EComboBox;
import com.elranex.common.gui.ELabel;
import com.elranex.common.gui.EPanel;
import com.elranex.common.gui.ETextField;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.DefaultCellEditor;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class Recipients extends EPanel 
{
  /**
   * Committed recipients, cast to Recipient wherever read; row i of the table is element i.
   */
  private ArrayList recipientsList = new ArrayList();
  /**
   * Backs the entry row, the last table row; it keeps the mode chosen there until an address is
   * committed, then joins the list and is replaced.
   */
  private Recipient tempRecipient = new Recipient();
  /**
   * Serves as the address column's cell editor, so its listeners act on in-cell editing; input is
   * capped at 100 characters.
   */
  private ETextField textRecipient = new ETextField();
  private JTable tableRecipients = new JTable(new RecipientTableModel());

  private void jbInit() throws Exception 
  {
	  JScrollPane scroll = new JScrollPane();
	  textRecipient.setMaxLength(100);
		
		setLayout(new GridBagLayout());
		
    // The scroll pane takes all extra space in both directions, with a 5-pixel margin.
    add(scroll, new GridBagConstraints(0,0,1,1,1,1,
		    GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH,
		    new Insets(5,5,5,5),0,0));
		scroll.getViewport().add(tableRecipients);
    
    // The mode column is fixed at 50 pixels, rendered as bold centered text and edited with a
    // combo of the DELIVERY_MODES labels.
    TableColumn modeColumn = tableRecipients.getColumnModel().getColumn(0);
    modeColumn.setMinWidth(50);
    modeColumn.setMaxWidth(50);
    modeColumn.setCellRenderer(new RecipientTableCellRenderer());
    
    EComboBox comboDeliveryModes = new EComboBox();
    for(int i=0; i<Recipient.DELIVERY_MODES.length; i++)
    	comboDeliveryModes.addItem(Recipient.DELIVERY_MODES[i]);
    comboDeliveryModes.setRenderer(new RecipientModeListCellRenderer());
    
    modeColumn.setCellEditor(new DefaultCellEditor(comboDeliveryModes));
    
    ETextField tempTextField = new ETextField();
    // Rows take the preferred height of a text field, so the borderless address editor fits inside
    // a cell.
    tableRecipients.setRowHeight(tempTextField.getPreferredSize().height);
    tableRecipients.setGridColor(Color.black);
    
    textRecipient.setBorder(null);

    tableRecipients.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(textRecipient));
    
    tableRecipients.addKeyListener(new KeyAdapter() 
    {
      public void keyPressed(KeyEvent e) 
      {
        // Enter opens the selected cell for editing, commits the typed address and moves focus on.
        if ( e.getKeyCode() == KeyEvent.VK_ENTER )
        {
          startCellEditing();
          
          updateRecipientTableAddress();
          textRecipient.transferFocus();
        }
        else if ( e.getKeyCode() == KeyEvent.VK_TAB )
        {
          tableRecipients.transferFocus();
        }
        else if ( e.getKeyCode() == KeyEvent.VK_SPACE )
        {
          if ( tableRecipients.isEditing() )
          {
            tableRecipients.getEditorComponent().requestFocus();
          }
        }
        else if ( e.getKeyCode() == KeyEvent.VK_ESCAPE )
        {
          if ( tableRecipients.isEditing() )
          {
            // Escape drops the editor without writing its value back to the model.
            tableRecipients.removeEditor();
          }
        }
        else
        {
          // Any other key starts editing the selected cell, so typing goes straight into it.
          startCellEditing();
        }
      }
    });

    tableRecipients.addMouseListener(new MouseAdapter() 
    {
      public void mousePressed(MouseEvent e) 
      {
        textRecipient.grabFocus();
      }
    });
    
    textRecipient.addMouseListener(new MouseAdapter() 
    {
    	public void mousePressed(MouseEvent e) 
    	{
        textRecipient.grabFocus();
      }
    });
    
    textRecipient.addFocusListener(new FocusListener() 
    {
    	// Leaving the address field commits its text, so an address is not lost when the user
    	// clicks elsewhere.
    	public void focusLost(FocusEvent e) 
    	{
     	  updateRecipientTableAddress();
    	  tableRecipients.clearSelection();
      }
      public void focusGained(FocusEvent e) 
      {
      }
    });
    
    textRecipient.addKeyListener(new KeyAdapter() 
    {
      public void keyPressed(KeyEvent e) 
      {
        if ( e.getKeyCode() == KeyEvent.VK_ENTER )
        {
          startCellEditing();
          
          updateRecipientTableAddress();
          textRecipient.transferFocus();
        }
        else
        if ( e.getKeyCode() == KeyEvent.VK_TAB )
        {
          textRecipient.transferFocus();
        }
      }
    });
  }
  
  /**
   * Returns the live list rather than a copy; changes made through it are not announced to the
   * table.
   */
  public ArrayList getRecipients()
  {
    return recipientsList;
  }
  
  /**
   * The given list is kept by reference. Removing the editor first keeps a pending edit from being
   * written into the new list, and the change event redraws every row.
   */
  public void setRecipients(ArrayList theRecipientsList)
  {
    recipientsList = theRecipientsList;
    
    tableRecipients.removeEditor();
    ( (AbstractTableModel) tableRecipients.getModel()).fireTableDataChanged();
  }
  
  /**
   * One more than the list size, for the entry row; row 0 therefore always exists, even for an
   * empty list.
   */
  private int getRecipientTableCount()
  {
    return recipientsList.size() + 1;
  }
  
  private int getRecipientTableMode(int row)
  {
    if ( row < recipientsList.size() )
    {
      return ((Recipient)recipientsList.get(row)).getMode();
    }
    else
    {
      return tempRecipient.getMode();
    }
  }

  private String getRecipientTableAddress(int row)
  {
    if ( row < recipientsList.size() )
    {
      return ((Recipient)recipientsList.get(row)).getAddress();
    }
    else
    {
      return tempRecipient.getAddress();
    }
  }
  
  // Mode 0 is the "To" delivery mode; at least one recipient is kept as "To".
  private void setRecipientTableMode(int row, int value)
  {
    ArrayList toList = getToList();
    // Rows other than the last are list rows. For example, with [To a, Cc b], setting row 0 to Cc
    // finds toList ["0"] and keeps row 0 as To.
    if ( row != recipientsList.size() )
    {
      Recipient recipient = (Recipient)recipientsList.get(row);
      
      if ( value != 0 )
      {
        if ( toList.size() == 1 && toList.contains(Integer.toString(row)) )
        {
          recipient.setMode(0);
        }
        else
        {
          recipient.setMode(value);
        }
      }
      else
      {
        recipient.setMode(value);
      }
    }
    else
    if ( row == 0 && value != 0 )
    {
      tempRecipient.setMode(0);
    }
    else
    {
      tempRecipient.setMode(value);
    }
  }

  private void setRecipientTableAddress(int row, String value)
  {
    if ( row != recipientsList.size() )
    {
      Recipient recipient = (Recipient)recipientsList.get(row);
      // A blank or whitespace-only address removes the recipient instead of storing it.
      if ( !value.trim().equals("") )
      {
        recipient.setAddress(value);
      }
      else
      {
        removeRecipient(row);
      }
    }
    else
    if ( !value.trim().equals("") )
    {
      tempRecipient.setAddress(value);
      recipientsList.add(tempRecipient);
      
      tempRecipient = new Recipient();
    }
  }
  
  private void updateRecipientTableAddress()
  {
    // The caret is saved because setValueAt fires a full table refresh; it is restored, clamped to
    // the text length, afterwards.
    int caretPosition = textRecipient.getCaretPosition();
    int col = tableRecipients.getEditingColumn();    
    int row = tableRecipients.getEditingRow();    
    
    // Only the address column is handled; when nothing is being edited, the editing column is -1
    // and nothing happens.
    if ( col == 1 )
    {
      if ( textRecipient.getText().toString().trim().equals("") )
      {
        // Stopping the editor makes JTable write the blank text back through setValueAt, which
        // removes the row.
        tableRecipients.getCellEditor(row,col).stopCellEditing();
      }
      else
      {
        tableRecipients.setValueAt(textRecipient.getText(),row,col);
        if ( caretPosition > textRecipient.getDocument().getLength() )
        {
          textRecipient.setCaretPosition(textRecipient.getDocument().getLength());
        }
        else
        {
          textRecipient.setCaretPosition(caretPosition);
          
          try
          {
            // True when the edited row is now the last list row, e.g. after an address was just
            // added on the entry row (3 rows: row 1 + 2 == 3). The new entry row is then
            // refreshed, and the editor is placed back over the edited cell.
            if ( (row + 2) == tableRecipients.getRowCount() )
            {
              tableRecipients.setValueAt("",tableRecipients.getRowCount() - 1,1);
              
            	Component editor = tableRecipients.getEditorComponent();
            	editor.setBounds(tableRecipients.getBounds());
            	editor.setBounds(tableRecipients.getCellRect(row,1,false));
            }
          }
          catch (Exception e)
          {
          }
        }
      }
    }
  }
  
  private void removeRecipient(int row)
  {
    recipientsList.remove(row);
    // If the removed row held the only To, row 0 becomes To; e.g. blanking row 0 of [To a, Cc b]
    // leaves [Cc b], and b turns into To.
    if ( getToList().size() == 0 && recipientsList.size() > 0 )
    {
      ((Recipient)recipientsList.get(0)).setMode(0);
    }
  }

  private void startCellEditing()
  {
    // With no selected cell, editCellAt starts no editor and the null editor component throws; the
    // catch leaves the table as it is.
    try
    {
      int row = tableRecipients.getSelectedRow();
      int col = tableRecipients.getSelectedColumn();
      tableRecipients.editCellAt(row,col);
      tableRecipients.getEditorComponent().requestFocus();
    }
    catch (Exception e)
    {
    }
  }
  
	private final class RecipientTableModel extends AbstractTableModel 
	{
    final String[] columnHeads = {"",""};
    
    public int getColumnCount() 
    {
      return columnHeads.length;
    }

    public int getRowCount() 
    {
      return getRecipientTableCount();
    }

    public String getColumnName(int col) 
    {
      return columnHeads[col];
    }

    public Object getValueAt(int row, int col) 
    {
      if ( col == 0 )
      {
        // The stored mode is used directly as an index into DELIVERY_MODES.
        return Recipient.DELIVERY_MODES[getRecipientTableMode(row)];
      }
      else
      {
        return getRecipientTableAddress(row);
      }
    }

    public Class getColumnClass(int col) 
    {
      // Row 0 always exists, since the entry row is counted, so the class is taken from a real
      // value.
      return getValueAt(0,col).getClass();
    }

    public boolean isCellEditable(int row, int col) 
    {
      return true;
    }

    public void setValueAt(Object value, int row, int col) 
    {
      if ( col == 0 )
      {
      	// Recipient.getDeliveryMode turns the chosen label into the mode number that is stored.
      	setRecipientTableMode(row,Recipient.getDeliveryMode(value.toString()));
      }
      else
      {
      	setRecipientTableAddress(row,value.toString());
      }
      super.setValueAt(value, row, col);
      // An address added on the entry row or blanked changes the row count, and a removal can turn
      // row 0 into "To", so the whole table is told.
      fireTableDataChanged();
    }
  }
  
  private final class RecipientTableCellRenderer extends ELabel implements TableCellRenderer
  {
    public RecipientTableCellRenderer()
    {
      setOpaque(true);
    }

    public Component getTableCellRendererComponent(JTable table,
                                                   Object value, 
                                                   boolean isSelected, 
                                                   boolean hasFocus, 
                                                   int row, 
                                                   int column)
    {
      // Uses a bold version of the table font and black text, with no change for selected cells.
      setHorizontalAlignment(SwingConstants.CENTER);
      setText(value.toString());
      setFont(table.getFont());
      setForeground(Color.black);
      Font f = getFont();
      setFont(new Font(f.getName(),Font.BOLD,f.getSize()));
      return this;
    }
  }      
  
  private final class RecipientModeListCellRenderer extends ELabel implements ListCellRenderer
  {
    public RecipientModeListCellRenderer()
    {
      setOpaque(true);
    }
  
    public Component getListCellRendererComponent(JList list,
                                                  Object value,
                                                  int index,
                                                  boolean isSelected,
                                                  boolean cellHasFocus)
    {
      setHorizontalAlignment(SwingConstants.CENTER);
      setText(value.toString());
      setFont(list.getFont());
      // Unlike the table renderer, the combo's list shows selection colors so the highlighted mode
      // stands out.
      if (isSelected)
      {
        setForeground(list.getSelectionForeground());
        setBackground(list.getSelectionBackground());
      }
      else
      {
        setForeground(list.getForeground());
        setBackground(list.getBackground());
      }
      return this;
    }
  }

  public Recipients() 
  {
    // Any exception from building the components is printed, and construction still completes.
    try 
    {
      jbInit();
    }
    catch(Exception e) 
    {
      e.printStackTrace();
    }
  }

  private ArrayList getToList()
  {
    // Collects, as strings, the indices of mode-0 recipients; for [To, Cc, To] it returns ["0",
    // "2"].
    ArrayList toList = new ArrayList();
    for (int i=0; i<recipientsList.size(); i++)
    {
      if ( ((Recipient)recipientsList.get(i)).getMode() == 0 )
      {
        toList.add(Integer.toString(i));
      }
    }
    return toList;
  }
  
  /**
   * Clearing empties the very list given to setRecipients or returned by getRecipients, and the
   * panel cannot be used after its fields are set to null.
   */
  public void dispose()
  {
    if ( recipientsList != null )
    {
      recipientsList.clear();
      recipientsList = null;
    }
    tempRecipient = null;
    textRecipient = null;
    tableRecipients = null;
    
    removeAll();    
  }
}
