/*
 * Shows a dialog with a table of checkbox and parameter name rows, built from the sorted bean
 * parameter list of either a message body panel or an attachments panel. Each constructor fills
 * the shared paramData array and rowCount. The inner table model reads these fields directly, so
 * checkbox edits write straight back into paramData as "true" or "false" strings. The message body
 * constructor lists every aggregate and every parameter whose type is not File, while the
 * attachments constructor lists only File paths, expanding arrays and aggregate members. On OK,
 * the checked names are copied in table order into selectedParamList, then the parent panel's
 * insert method runs, and dispose clears the fields.
 */
package com.elranex.component.mail.gui;

import com.elranex.common.gui.EButton;
import com.elranex.common.gui.EDialog;
import com.elranex.common.gui.EPanel;
import com.elranex.common.gui.Utility;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.VariableUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * The <code>DisplayParamDialog</code> class lets the user select parameters from a table.
 */
public class DisplayParamDialog extends EDialog 
{
    //This stores the class object of this class
    private static final transient Class CLASS = DisplayParamDialog.class;
    /**
     * Replaced by each constructor with a table over ParametersTableModel, and set to null by
     * dispose.
     */
    private JTable tableParam = new JTable();
    private Vector columns;
    private Vector data;
    private MessageBody parentPanel;
    private Attachments parentAttachPanel;   
    /**
     * Filled by addSelectedParameters with the checked names in table order and returned as is by
     * getSelectedParams; dispose clears it and sets it to null, so after disposal
     * getSelectedParams returns null.
     */
    private ArrayList selectedParamList = new ArrayList();
    /**
     * One row per table line: index 0 holds the checkbox state as the string "true" or "false",
     * and index 1 holds the parameter name or File path. Slots from rowCount to the array's end
     * may exist but are never shown or selected.
     */
    String[][] paramData;
    /**
     * Number of filled rows in paramData, reported by the table model as its row count, so it is
     * raised only after both cells of the new row are set.
     */
    int rowCount = 0;

    /**
    * Constructor for the <code>DisplayParamDialog</code> class.
    *
    * @param    frame       The parent frame.
    * @param    title       The title of the dialog box.
    * @param    modal       Specifies whether the user must respond to the dialog.
    * @param    mb          The message body panel that supplies the parameters.
    */
    public DisplayParamDialog(JFrame frame, String title, boolean modal, MessageBody mb)
    {
      super(frame, title, modal);

      EPanel contentPanel = new EPanel(new BorderLayout());
      EPanel centerPanel = new EPanel(new BorderLayout());
      EPanel modeButtonPanel = new EPanel(new FlowLayout()); 
      JScrollPane scrollPane = new JScrollPane();   

      EButton okButton     = new EButton(ResMgr.getMessage(CLASS, 33021, "OK"));
      EButton cancelButton = new EButton(ResMgr.getMessage(CLASS, 84184, "Cancel"));
      EButton selectAllButton = new EButton(ResMgr.getMessage(CLASS, 44002, "Select All"));

      // Any exception in this block is swallowed by the empty catch, and the dialog then holds
      // only the parts added before it.
      try 
      {
        parentPanel = mb;
        setSize(new Dimension(250,300));
        setLocation(350,150);
        rowCount = 0;
        paramData = null;

        Dimension sizeScrollPane = new Dimension(175,275);       
        contentPanel.setPreferredSize(sizeScrollPane); 
        contentPanel.setMinimumSize(sizeScrollPane);

        scrollPane.getViewport().setBackground(Color.white);
        scrollPane.setPreferredSize(sizeScrollPane);
        scrollPane.setMinimumSize(sizeScrollPane);
 
        // In this constructor only parameters that get a name take a row. Rows are packed from
        // row 0 up and rowCount counts them.
        paramData = new String[parentPanel.getbeanParameterList().size()][2];
        rowCount = 0;
                
        // Sorting uses the elements' natural order, so rows appear in that order and selected
        // names come back in the same order.
        List paramList = parentPanel.getbeanParameterList();
        Collections.sort(paramList);
        
        for (int i = 0; i < paramList.size(); i++)
        {
          DtVariable v1 = (DtVariable)paramList.get(i);
          // structure 3 is an aggregate variable
          if (v1.getStructure() != 3) 
          {
            // Simple and array variables of File type get no name here, so they get no row.
            // Aggregates always get their name.
            if (!(v1.getType().toString().equalsIgnoreCase("com.elranex.datatype.File")))
            {
               paramData[rowCount][1] = v1.getName().toString().trim();
            }
          } 
          else 
          {
            paramData[rowCount][1] = v1.getName().toString().trim();
          }          
          // A slot left null marks a skipped parameter, and since rowCount does not advance, the
          // next parameter reuses that slot. Example: for sorted parameters a (String), f (File)
          // and g (aggregate), rows 0 and 1 hold a and g, and slot 2 stays null.
          if (paramData[rowCount][1] != null)
          {
            paramData[rowCount][0] = "false";
            rowCount++;
          }
        }     
       
        // The model reads paramData and rowCount from this dialog, so the array must be filled
        // before the table is built or refreshed.
        tableParam = new JTable(new ParametersTableModel());
        tableParam.getTableHeader().setReorderingAllowed(false);
        // 0 is single selection and 4 resizes all columns together; row selection is turned off,
        // leaving the checkbox column as the way to pick rows.
        tableParam.setSelectionMode(0);
        tableParam.setRowSelectionAllowed(false);  
        tableParam.setAutoResizeMode(4);
        
        TableColumn tc;
        // Column 0 is the checkbox column, fixed at 30 pixels wide.
        tc = tableParam.getColumnModel().getColumn(0);
        tc.setResizable(false);
        tc.setMinWidth(30);
        tc.setMaxWidth(30);           
        tableParam.setGridColor(Color.black);
        tableParam.getTableHeader().setPreferredSize(new Dimension(0,30));  
        
        scrollPane.getViewport().add(tableParam);
    
        ( (AbstractTableModel) tableParam.getModel()).fireTableDataChanged();
     
        //add the table to the dialog
        centerPanel.add(scrollPane);
    
        //add ok and cancel button  to the Dialog  
	    modeButtonPanel.add(okButton);
	    modeButtonPanel.add(cancelButton); 
        //select all button
	    modeButtonPanel.add(selectAllButton);        
      
	    // OK and Enter both go to okClicked, which closes the dialog only when the message body
	    // accepts the insertion.
	    okButton.addActionListener(new ActionListener()
	    {
          public void actionPerformed(ActionEvent e)
	      {
            okClicked();
          }
	    });
       
        // Cancel disposes without collecting a selection, so getSelectedParams afterwards returns
        // null.
        cancelButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
	      {
            dispose();
          }
        });
      
        JButton[] btnNames = {okButton, cancelButton};
	    Utility.sizeButtons(btnNames);  
        
        selectAllButton.addActionListener(new ActionListener()
	    {
          public void actionPerformed(ActionEvent e)
	      {
            selectAllParams();
          }
	    });
      
        contentPanel.add(centerPanel, BorderLayout.CENTER);
        contentPanel.add(modeButtonPanel, BorderLayout.SOUTH); 
        addKeyListener(new KeyAdapter()
        {
          public void keyPressed(KeyEvent e)
          {
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                  okClicked();
          }
        });       
       
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(contentPanel);
      } 
      catch (Exception e) 
      {
      }
    }
    
    /**
     * Marks every slot of paramData as checked, including unused trailing slots beyond rowCount;
     * those never reach the table or addSelectedParameters, which both stop at rowCount. The model
     * holds no copy, so the fire call is what makes the table repaint the new checkmarks.
     */
    public void selectAllParams()  
    {
      for (int i = 0; i < paramData.length; i++) 
      {
        paramData[i][0] = "true";
      }
      ((AbstractTableModel)tableParam.getModel()).fireTableDataChanged();
    }
    
    /**
     * Builds the attachment variant, where only File paths become rows, collected through
     * addVariable and addParameterRow, and OK goes to okAttachClicked.
     */
    public DisplayParamDialog(JFrame frame, String title, boolean modal, Attachments mb) 
    {
      super(frame, title, modal);

      EPanel contentPanel = new EPanel(new BorderLayout());
      EPanel centerPanel = new EPanel(new BorderLayout());
      EPanel modeButtonPanel = new EPanel(new FlowLayout());    
      JScrollPane scrollPane = new JScrollPane(); 
      
      EButton okButton     = new EButton(ResMgr.getMessage(CLASS, 33021, "OK"));
      EButton cancelButton = new EButton(ResMgr.getMessage(CLASS, 84184, "Cancel"));
      EButton selectAllButton = new EButton(ResMgr.getMessage(CLASS, 44002, "Select All"));

      try 
      {
        parentAttachPanel = mb;
        setSize(new Dimension(250,300));
        setLocation(350,150);
 
        rowCount = 0;
        paramData = null;
        // The array is sized for every parameter and grows when addParameterRow fills it, but
        // rowCount counts only the rows filled. Unused trailing rows stay null, and the model
        // never shows them because getRowCount returns rowCount.
        paramData = new String[parentAttachPanel.getbeanParameterList().size()][2];

        Dimension sizeScrollPane = new Dimension(175,275);       
        contentPanel.setPreferredSize(sizeScrollPane);  
        contentPanel.setMinimumSize(sizeScrollPane);
        
        scrollPane.getViewport().setBackground(Color.white);
        scrollPane.setPreferredSize(new Dimension(175,275)); 
        scrollPane.setMinimumSize(new Dimension(175,275));  
              
        List paramList = parentAttachPanel.getbeanParameterList();
        Collections.sort(paramList);
               
        for (int i = 0; i < paramList.size(); i++)
        {
          // addVariable adds rows itself for arrays and aggregate members and then returns null;
          // only a simple File variable's path comes back here, and it is added unless blank.
          // Example: sorted parameters doc (simple File) and parts (File array named 0 and 1) give
          // rows for doc, then parts [0] and [1], so three rows exceed the array length of 2 and
          // addParameterRow grows it once.
          String varName = addVariable((DtVariable)paramList.get(i));
          if ((varName != null) && (varName.trim().length() != 0)) 
          {
            addParameterRow(varName);
           }
        }
        
        // No selection mode is set here, unlike the message body variant.
        tableParam = new JTable(new ParametersTableModel());
        tableParam.getTableHeader().setReorderingAllowed(false); 
        tableParam.setRowSelectionAllowed(false); 
        tableParam.setAutoResizeMode(4);
        
        TableColumn tc;
        tc = tableParam.getColumnModel().getColumn(0);
        tc.setResizable(false);
        tc.setMinWidth(30);
        tc.setMaxWidth(30);
        tableParam.setGridColor(Color.black);
        tableParam.getTableHeader().setPreferredSize(new Dimension(0,30));
        
        scrollPane.getViewport().add(tableParam);
     
        ( (AbstractTableModel) tableParam.getModel()).fireTableDataChanged();
       
        //add the table to the dialog
        centerPanel.add(scrollPane);
    
        //add ok and cancel button  to the Dialog  
	    modeButtonPanel.add(okButton);
	    modeButtonPanel.add(cancelButton); 
        //select all button
	    modeButtonPanel.add(selectAllButton);       
      
	    // OK and Enter go to okAttachClicked, which closes the dialog whatever the insertion does.
	    okButton.addActionListener(new ActionListener()
	    {
          public void actionPerformed(ActionEvent e)
	      {
              okAttachClicked();
          }
	    });
       
        cancelButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
	      {
            dispose();
          }
        });
      
        JButton[] btnNames = {okButton, cancelButton};
	    Utility.sizeButtons(btnNames);  
        
        contentPanel.add(centerPanel, BorderLayout.CENTER);
        contentPanel.add(modeButtonPanel, BorderLayout.SOUTH); 
        addKeyListener(new KeyAdapter()
        {
          public void keyPressed(KeyEvent e)
          {
               if (e.getKeyCode() == KeyEvent.VK_ENTER)
                 okAttachClicked();
          }
        }); 
        
         selectAllButton.addActionListener(new ActionListener()
	    {
          public void actionPerformed(ActionEvent e)
	      {
           selectAllParams();
          }
	    });
              
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(contentPanel);
      } 
      catch (Exception e) 
      {
      }
    }
    
   /**
    * Returns the path of a File-typed simple variable, or null. Every element of a File-typed
    * array and every File path found in an aggregate's members gets its own row here instead. For
    * example, a File array with names 0 and 1 adds rows for its path followed by "[0]" and "[1]".
    */
   private String addVariable(DtVariable variable) 
   {
     // Stays null in every case except a simple File variable, so arrays and aggregates are
     // reported only through the rows they add themselves.
     String variablePath = null;
     try 
     {
       String dataType = variable.getType();
       int structure = variable.getStructure();
        // structure 1 is a simple variable
        if (structure == 1) 
        {
          if (dataType.equalsIgnoreCase("com.elranex.datatype.File"))
            {
                variablePath = VariableUtil.getVariablePathAsString(variable);
            }
        }
        // structure 2 is an array variable
        else if (structure == 2) 
        {
    		if (dataType.equalsIgnoreCase("com.elranex.datatype.File")) 
            {        
    		   // A failure partway through stops adding elements but keeps the rows already added
    		   // for earlier names.
    		   try 
               {
                    DtArrayVariable array = (DtArrayVariable)variable;
                    List numericIndices = array.getNameList();
                        // Index names come from getNameList in its own order and are appended in
                        // brackets after the array's path.
                        Object[] numericIndexArray = numericIndices.toArray();
                        for (int i = 0; i < numericIndexArray.length; i++) 
                        {
                             String variableVal = VariableUtil.getVariablePathAsString(array) 
					          + "[" + numericIndexArray[i] + "]";
					             addParameterRow(variableVal);
			            }
                      } 
                      catch (Exception e) 
                      {
                      }
                  }
        }
        // For an aggregate variable (structure 3), process each member in turn
        else if (structure == 3) {
          // Recursion: a member's returned path is added here, while nested File arrays and
          // aggregates add their own rows during the call, so File paths at any depth get a row.
          // Simple members that are not File return null and add nothing.
          DtAggregateVariable aggregateVariable = (DtAggregateVariable)variable;
          List memberList = aggregateVariable.getMemberList();
          for (int id1 = 0; id1 < memberList.size(); id1++) 
          {
            DtVariable memberVariable = (DtVariable)memberList.get(id1);
            String memberPath = addVariable(memberVariable);
            if (memberPath != null)
              addParameterRow(memberPath);
          }
        }
      } 
      catch (Exception e) 
      {
      }
      // After an exception this returns whatever was set so far, which is null unless the simple
      // File branch finished.
      return variablePath;
    }

    /**
     * Adds an unchecked row at rowCount. A File array or an aggregate can give more rows than there
     * are parameters, so a full array grows by one row.
     */
    private void addParameterRow(String name)
    {
      // Growth is one row at a time; copyOf keeps the existing row arrays and pads with null, so
      // the new slot needs its own String[2]. Example: length 2 with rowCount 2 becomes length 3,
      // and row 2 is filled.
      if (rowCount == paramData.length)
      {
        paramData = Arrays.copyOf(paramData, rowCount + 1);
        paramData[rowCount] = new String[2];
      }
      paramData[rowCount][1] = name;
      paramData[rowCount][0] = "false";
      rowCount++;
    }

    /**
    * Event handler for when the ok button is clicked.
    * Collects the selected parameters, inserts them into
    * the message body and closes the dialog on success.
    */
    private void okClicked()
    {
        // The selection is collected before the insert call; when the insert returns false the
        // dialog stays open with its checkmarks, so the user can try again.
        addSelectedParameters();
    	if (parentPanel.insertSelectedParamsNV())
        {
          dispose();
        }
    }
    
    private void okAttachClicked()
    {
       // Any result of the attachment insert is ignored, and the dialog always closes afterwards.
       addSelectedParameters();
       parentAttachPanel.insertSelectedAttach();     
       // dispose clears and nulls selectedParamList, so it must run after the insert.
       dispose();     
    }
    
    private void addSelectedParameters()
    {
      // Clearing first keeps a second OK after a refused insert from repeating names.
      selectedParamList.clear();
      for (int i = 0; i < rowCount; i++) 
      {
       // Guards against a disposed dialog, where paramData is null.
       if (paramData != null)                      
 	   {
       if (paramData[i][0].toString().equalsIgnoreCase("true"))
         {
           selectedParamList.add(paramData[i][1]);
         }
       }
      }
    }
    
   public java.util.ArrayList getSelectedParams()
   {
     return selectedParamList;
   }
 
    
    /**
     * Keeps no data of its own and reads and writes the outer dialog's paramData and rowCount, so
     * changes to them appear after a fireTableDataChanged.
     */
    private final class ParametersTableModel extends AbstractTableModel
    {
      /**
       * Column 0 has a blank header over the checkboxes, and column 1 shows the names.
       */
      String[] columnNames = { ResMgr.getMessage(CLASS, 56592, " "), ResMgr.getMessage(CLASS, 93922, "Parameter Name")};
      private final Boolean TRUE = new Boolean(true);
      private final Boolean FALSE = new Boolean(false);

      public int getColumnCount()
	  {
        return columnNames.length;
      }

      public int getRowCount()
	  {
        return rowCount;
      }

      public String getColumnName(int col)
	  {      
        return columnNames[col];
      }

      /**
       * Column 0 turns the stored state strings into Boolean objects for the checkbox renderer,
       * with an empty string for any other value; column 1 returns the name as stored.
       */
      public Object getValueAt(int row, int col) 
      {
    	    if (col == 0)
            { 
                if ( paramData[row][0].equalsIgnoreCase("true")) 
                { 
                    return TRUE;
                }
                else if ( paramData[row][0].equalsIgnoreCase("false")) 
               	{ 
                    return FALSE;
                }
                else
                  return "";
            }
            return paramData[row][col];
      }

      /**
       * Only the checkbox column is editable, so names cannot be changed in the table.
       */
      public boolean isCellEditable(int row, int col)
      {
          if (col == 0)
              return true;
          return false;      
      }

      /**
       * The Boolean from the checkbox editor is stored back as "true" or "false" to match what
       * getValueAt and addSelectedParameters compare against.
       */
      public void setValueAt(Object value, int row, int col)
      {
        if (col == 0)
            paramData[row][0] = String.valueOf(((Boolean)value).booleanValue());
      }
      /**
       * Reporting Boolean for column 0 makes JTable use its checkbox renderer and editor there.
       */
      public Class getColumnClass(int c)
      {
          if (c == 0)
              return Boolean.class;
          return String.class;
      }
    }
    
    /**
     * Releases every field, so the dialog cannot be reused afterwards: selectAllParams or the
     * table model would then find paramData null. Callers wanting the selection must read
     * getSelectedParams before this runs, since the list is cleared and nulled here.
     */
    public void dispose()
    {
        tableParam = null;
        if (columns != null)
        {
             columns.clear();
             columns = null;
        }
        if (data != null)
        {
             data.clear();
             data = null;
        }
        if (selectedParamList != null)
        {
             selectedParamList.clear();
             selectedParamList = null;
        }
        paramData = null;
        parentAttachPanel = null;
        parentPanel = null;
        removeAll();
        super.dispose();
    }
}
