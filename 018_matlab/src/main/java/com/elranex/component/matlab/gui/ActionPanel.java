package com.elranex.component.matlab.gui;

import com.elranex.component.matlab.utils.Action;
import com.elranex.component.matlab.utils.Command;
import com.elranex.component.matlab.utils.MappingSet;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.resmgr.IconMgr;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Table of the component's actions, mappings and commands, with a tool bar and a popup menu. Rows
 * are backed directly by actionsList, so row index N always means actionsList.get(N).
 */
public class ActionPanel extends JPanel {

	private final static transient Class<?> CLASS = ActionPanel.class;

	/*
	 * Table Column Name Strings 
	 */
    private static final String[] ColumnNames = {
       ResMgr.getMessage(CLASS,	21966	,"Use?")	   	      	   
     , ResMgr.getMessage(CLASS, 2462,"Type")
     , ResMgr.getMessage(CLASS,	72827	,"Identifier")	
	};
	
	/*
	 * ImageIcons
	 */

	private ImageIcon imgArrowUp;		//up icon
	private ImageIcon imgArrowDown;		//down icon
	private ImageIcon imgDelete;        //delete icon
	private ImageIcon imgCopy;        	//copy icon
	private ImageIcon imgCut;        	//cut icon
	private ImageIcon imgPaste;        	//paste icon
	private ImageIcon imgAdd;
	
	
	/*
	 * JMenuItems
	 */
	
	private JMenuItem copyMenuItem;		//copy menu item
	private JMenuItem cutMenuItem;		//cut menu item
	private JMenuItem pasteMenuItem;	//paste menu item
	private JMenuItem deleteMenuItem;	//delete menu item
	
	/*
	 *  Visual component 
	 */
	//Action Panel List Buttons
	private JButton actionUp                = new JButton();     	//up button
	private JButton actionDown              = new JButton();      	//down button
	private JButton actionDelete            = new JButton();        //delete button
	private JButton actionAdd               = new JButton();
	
	private JScrollPane actionScrollPane   = new JScrollPane();    //action panel table scroll pane panel 
	
	private JPanel toolsPanel = new JPanel();                      //action panel buttons panel	
	
	public ActionTableModel actTableModel;
	public JTable actTable;
	private JPopupMenu popupMenu;
	
	/*
	 * ActionSet Properties
	 */
	private ArrayList<Action> actionsList = new ArrayList<Action>();			// actions 

	//Mapping and command count
	protected int mappingsCount = 0;		//mapping count 
	protected int commandCount  = 0;		//Command count   
	
	/*
	 * Other variables
	 */
	protected int focusGainedRow;			//focus gained row 
	
	//MainPanel reference
	public MainPanel mainPanel;	

	protected int editRow;					//edited row 
	
	/*
	 * Private Constants 
	 */
	private boolean changingID = false; 		    //changing ID
		
	
	/*
	 * Public constants 
	 */
	/**
	 * Action type name for Mapping
	 */
	public static String I18N_TYPE_MAPPING = ResMgr.getMessage(CLASS, 7711, "Mapping");
	
	/**
	 * Action type name for Command
	 */
	public static String I18N_TYPE_COMMAND = ResMgr.getMessage(CLASS, 97734, "Command");


	
	/**
	 * ActionPanel constructor 
	 * @param mainPanel mainPanel reference 
	 */
	public ActionPanel(MainPanel mainPanel) {
		try {
			// mainPanel must be set before jbInit, because the listeners created there call back
			// into it.
			this.mainPanel = mainPanel;	//sets mainPanel reference 
			jbInit();					//initialize components
		}
		catch(Exception e) {
			// Any failure during construction is only logged, so the panel may be left partly
			// built.
			SysLog.log(4, e);
		}
	}

	/**
	 * Creates and initializes the ActionPanel components 
	 * @throws Exception
	 */
	private void jbInit() throws Exception {
	     // Icons are loaded first because createToolBar and createPopupMenu hand them to the
	     // buttons and menu items.
	     setLayout(new BorderLayout());
	       
	     //initialize the icons
	     imgArrowUp		= IconMgr.getIcon( CLASS, "sdk/resources/arrowUp.gif");
	     imgArrowDown	= IconMgr.getIcon( CLASS, "sdk/resources/arrowDown.gif");
	     imgDelete		= IconMgr.getIcon( CLASS, "sdk/resources/delete.gif");
	     imgCopy        = IconMgr.getIcon( CLASS, "sdk/resources/copy.gif");
	     imgCut         = IconMgr.getIcon( CLASS, "sdk/resources/cut.gif");
	     imgPaste       = IconMgr.getIcon( CLASS, "sdk/resources/paste.gif");
	     imgAdd         = IconMgr.getIcon( CLASS, "sdk/resources/add.gif");
	     	
	     
	     createToolBar();     //creates the tool bar component  
	     createActionsTable();
	     createPopupMenu();
	     
	     add(toolsPanel, BorderLayout.SOUTH);
	     add(actionScrollPane, BorderLayout.CENTER);
	   }	   

	
	/**
	 * This method creates the actions JTable.
	 */	
	private void createActionsTable() {
		actTableModel = new ActionTableModel(); 
		actTable = new JTable(actTableModel);
		
		actTable.addMouseListener( new MouseAdapter() {
	    	 public void mouseReleased(MouseEvent e) {
	    		 if( e.isPopupTrigger() ) {
	    			 popupActionsMenu(e);
	    		 }
	    	 }
	     });
		
		// Every selection change, including a change to no selection (row -1), is reported to the
		// main panel through setSelectedAction.
		actTable.getSelectionModel().addListSelectionListener( new ListSelectionListener() {	 	   
			// single click to select an action
			public void valueChanged(ListSelectionEvent evt) {
				int row = actTable.getSelectedRow();
				setSelectedAction(row);
			}
	 	   });
		
	   	
		 //Disable column reordering
		 actTable.getTableHeader().setReorderingAllowed(false);

		 //Some layout and selection (one at a time) properties
		 formatTable();
		 actTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); //Single row select
	     actionScrollPane.getViewport().add(actTable, null);
	        
	        //Set default properties for unused scroll pane space
	        actionScrollPane.getViewport().setBackground(Color.white);
	        actionScrollPane.getViewport().addMouseListener(new MouseAdapter() {
	         public void mouseReleased(MouseEvent e) {
	        	 if( e.isPopupTrigger() ) {
	        		 popupActionsMenu(e);
	        		 
	        	 }
	         }
	        });

	}
	
	/**
	 * This method formats the table column widths.
	 */
	private void formatTable() {
		// The "Use?" and "Type" columns are fixed at 47 and 67 pixels. The identifier column takes
		// the remaining width.
		actTable.getColumnModel().getColumn(0).setMaxWidth(47);
		actTable.getColumnModel().getColumn(0).setPreferredWidth(47);
		actTable.getColumnModel().getColumn(0).setResizable(false);
		actTable.getColumnModel().getColumn(1).setMaxWidth(67);
		actTable.getColumnModel().getColumn(1).setPreferredWidth(67);
		actTable.getColumnModel().getColumn(1).setResizable(false);
	}
	
	/**
	 * Creates the Action Panel tool bar
	 */
	private void createToolBar() {

		//Actions Add button 
		actionAdd.setIcon(imgAdd);
		actionAdd.setToolTipText( ResMgr.getMessage(CLASS, 26240, "Add Action"));		
		actionAdd.addActionListener( new ActionListener() {
		  public void actionPerformed( ActionEvent e ) {
			addAction(e);			  
		  }
		});
		 
		 //Mapping Add 
		 toolsPanel.add(actionAdd, 
		   	      new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
						,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
		   	          ,new Insets(0, 2, 0, 0), 0, 0));

		 
		 
		 //Actions Move up button  
		 actionUp.setIcon(imgArrowUp);		 
		 actionUp.setToolTipText( ResMgr.getMessage(CLASS, 49305, "Move Action Up"));
		 actionUp.addActionListener(new ActionListener() {
	          public void actionPerformed(ActionEvent e) {
	        	  moveAction(true);
	          }
		 });
		 
		 
		 //Mapping Move Up 
		 toolsPanel.add(actionUp, 
		   	      new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
						,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
		   	          ,new Insets(0, 2, 0, 0), 0, 0));

		 //Actions move Down button
		 actionDown.setIcon(imgArrowDown);
		 actionDown.setToolTipText( ResMgr.getMessage(CLASS, 26941, "Move Action Down"));
		 actionDown.addActionListener(new ActionListener() {
	          public void actionPerformed(ActionEvent e) {
	        	  moveAction(false);
	          }
		 });		 
		 
		// Mapping move down 
		 toolsPanel.add(actionDown, 
		   	      new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
						,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
		   	          ,new Insets(0, 2, 0, 0), 0, 0));

		 
		 //Actions Delete button
		 actionDelete.setIcon(imgDelete);
		 actionDelete.setToolTipText( ResMgr.getMessage(CLASS, 56313, "Delete Action"));
		 actionDelete.addActionListener(new ActionListener() {
	          public void actionPerformed(ActionEvent e) {
	        	  deleteAction();
	          }
		 });
		 
		//Mapping delete
		 toolsPanel.add(actionDelete, 
		   	      new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
						,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
		   	          ,new Insets(0, 2, 0, 0), 0, 0));

		 
		 //Set Border
		toolsPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED, Color.white, Color.white, new Color(148, 145, 140), new Color(103, 101, 98)));
		
	}	
	
	private void createPopupMenu() {
		popupMenu = new JPopupMenu();     
		copyMenuItem = new JMenuItem( ResMgr.getMessage(CLASS, 88457, " Copy"), imgCopy); 
		cutMenuItem = new JMenuItem( ResMgr.getMessage(CLASS, 34678, " Cut"), imgCut); 
		pasteMenuItem = new JMenuItem( ResMgr.getMessage(CLASS, 71699, " Paste"), imgPaste);
		deleteMenuItem = new JMenuItem( ResMgr.getMessage(CLASS, 9267, " Delete"), imgDelete);	     
	     
	     popupMenu.add(deleteMenuItem);
	     popupMenu.add(copyMenuItem);
	     popupMenu.add(cutMenuItem);
	     popupMenu.add(pasteMenuItem);
	     
	     deleteMenuItem.addActionListener(new ActionListener() {
		          public void actionPerformed(ActionEvent e) {
		        	  deleteAction();
		          }
		     });
	     copyMenuItem.addActionListener(new ActionListener() {
		          public void actionPerformed(ActionEvent e) {
		        	  copyAction();
		          }
		     });
	     cutMenuItem.addActionListener(new ActionListener() {
		          public void actionPerformed(ActionEvent e) {
		        	  cutAction();
		          }
		     });
	     pasteMenuItem.addActionListener(new ActionListener() {
		          public void actionPerformed(ActionEvent e) {
		        	  pasteAction();
		          }
		     });
	     
	}
	/**
	 * Shows the actions popup menu at the mouse position.
	 * @param e
	 */
	 private void popupActionsMenu(MouseEvent e) {
		boolean hasSelection = false;
		if(actTable.getSelectedRow() >= 0) {
			hasSelection = true;
		}
		deleteMenuItem.setEnabled(hasSelection);
        copyMenuItem.setEnabled(hasSelection);
        cutMenuItem.setEnabled(hasSelection);
        pasteMenuItem.setEnabled(hasSelection);
        // Paste depends only on the clipboard, not on the selection. With no selection,
        // pasteAction appends to the end of the list.
        pasteMenuItem.setEnabled(mainPanel.getCopiedAction() != null);
        popupMenu.show(e.getComponent(), e.getX(), e.getY());
	}
    /**
     * Copies the selected action into the main panel's clipboard.
     */
    private void copyAction() {
    	
    	editRow = actTable.getSelectedRow();
    	Action action = actionsList.get(editRow);
    	String type = action.getType();
    	
    	Action copy;    	    	
    	// Types are compared with the untranslated keys "Mapping" and "MScript", not with the
    	// localized I18N_TYPE_* labels.
    	if(type.equals("Mapping")) {
    		copy = new MappingSet();    		
    		// The copy gets its own list, but the mapping elements in it are the same objects as
    		// in the original.
    		ArrayList  mappings = ((MappingSet)action).getMappings();
    		((MappingSet)copy).setMappings( new ArrayList(mappings));
    	}    	
    	else {    		
    		copy = new Command();    		
    		if(type.equals("MScript")) {
				String fileName = ((Command)action).getFileParameterName();
				((Command)copy).setFileParameterName(fileName);
			}
			else {
	    		String cmd = ((Command)action).getCommand();
	    		((Command)copy).setCommand(cmd);				
			}
    	}
    	copy.setEnable(action.getEnable());
    	// A copy of "Mapping-2" is named "Mapping-2 copy".
    	copy.setIdentifier(action.getIdentifier() +" copy");
    	this.mainPanel.setCopiedAction(copy);
    }
    
   /**
    * 
    * @param type
    * @param i
    */ 
    private void addAction(String type, int i) {
    	String identifier = null;
    	Action mapping = null;
    	Action command = null;
    		   
    	if(type.equals("Mapping")) {
    		// With a localized label of "Mapping" and i = 3, the identifier is "Mapping-3".
    		identifier = 	I18N_TYPE_MAPPING + "-" + i;
    		mapping = new MappingSet();    
    	}    	
    	else {
    		identifier = 	I18N_TYPE_COMMAND + "-" + i;
    		command = new Command();     		
    	}
    	Action action = (type.equals("Mapping")) ? mapping : command;
   	    action.setIdentifier(  identifier );

   	    //add the action to the list of actions 
   	 	actionsList.add(action);
   	 	// A full data-changed event makes the JTable clear its selection, so the new row is
   	 	// selected again afterwards. Selecting it also reports the new action to the main panel.
   	 	actTableModel.fireTableDataChanged();
   	   
   	 	int row = actionsList.size()-1;  //new row index 

   	 	actTable.setRowSelectionInterval(row, row);
    }
    /**
     * Moves the selected action into the main panel's clipboard.
     */
    private void cutAction() {
    	editRow = actTable.getSelectedRow();
    	Action action = actionsList.get(editRow);    

		// The clipboard holds the original object, not a copy. deleteAction then removes the same
		// selected row from the list.
		mainPanel.setCopiedAction(action);	
		deleteAction();
    }   
    /**
     * Deletes the selected action.
     */
    private void deleteAction() {
    	int row = actTable.getSelectedRow();
    	
    	if( row >= 0 ) {
    		actionsList.remove( row );
    		actTableModel.fireTableDataChanged();     		
    		
    		// After a removal, the row now at the same index is selected, or the new last row if
    		// the deleted row was last. Nothing is selected once the list is empty.
    		int count = actionsList.size();    		
    		if(row < (count-1)) {
    			actTable.setRowSelectionInterval(row,row);
    		}
    		else if(count > 0) {
    			actTable.setRowSelectionInterval(count - 1, count - 1);
    		}
    	}
    	// The buttons stay enabled while at least one action remains.
    	boolean moreActions = actionsList.size() > 0;
    			
    	//grays out the up/down/remove buttons if needed
    	actionDown.setEnabled(moreActions);
    	actionUp.setEnabled(moreActions);
    	actionDelete.setEnabled(moreActions);

    }   
    /**
     * Inserts the copied action at the selected row, or appends it if nothing is selected.
     */
    private void pasteAction() {
    	int row = actTable.getSelectedRow();
    	if(row == -1) {
    		actionsList.add(mainPanel.getCopiedAction());	
    		row = actionsList.size() - 1;
    	}
    	else {
    		// The pasted action is inserted before the selected row and takes over its index.
    		actionsList.add(row, mainPanel.getCopiedAction());
    	}
		actTableModel.fireTableDataChanged();  
		actTable.setRowSelectionInterval(row, row);
		
		actionDown.setEnabled(true);
		actionUp.setEnabled(true);
		actionDelete.setEnabled(true);
		
		// The clipboard is emptied so the same object cannot be pasted into the list twice.
		mainPanel.setCopiedAction(null);							
    }
    
    /**
     * Asks the user which type of action to add.
     * @return the selected type, or an empty string if cancelled
     */
    private String getType() {
     	// This opens a modal dialog. The result is "Mapping", "Command", or "" if the dialog was
     	// cancelled.
     	return new ActionsTypeOption(mainPanel).getTypeOption(); 
    }
    /**
     * Refreshes the table after an action identifier changed.
     */
    public void actionIDChanged() {
    	// While setValueAt is storing an identifier edit, changingID is true and this refresh is
    	// skipped, so the table is not reset in the middle of that edit.
    	if( changingID ) return;		
    
    	int row = actTable.getSelectedRow();
		// The data-changed event clears the selection, so the row read above is restored
		// afterwards.
		actTableModel.fireTableDataChanged();
		
		if( row >= 0 ) {
			actTable.setRowSelectionInterval( row, row );
		}

    }
    /**
     * 
     * @param actionsList list of actions 
     */
    public void setActions(ArrayList<Action> actionsList) {
    	// The list is kept by reference. Later adds, deletes, moves and edits change the caller's
    	// list directly.
    	this.actionsList = actionsList; 
    	actTableModel.fireTableDataChanged();
   
    	boolean moreActions = this.actionsList.size() > 0;

    	actionDown.setEnabled(moreActions);
    	actionUp.setEnabled(moreActions);
    	actionDelete.setEnabled(moreActions);

    }
    /**
     * 
     * @return
     */
    public ArrayList<Action> getActions() {
              return actionsList;
    }
    /**
     * Selects the action at the given row and tells the main panel about it,
     * or selects nothing if the row is out of range.
     * @param row row index
     */
    private void setSelectedAction(int row) {
    	 // Only indexes from 0 to size-1 select a row. Anything else, such as -1 or an empty list,
    	 // reports no selection.
    	 if( (getActions().size() - 1) >= row && row >= 0 ) {
    		 actTable.setRowSelectionInterval(row, row);    	 
    		 mainPanel.selectAction( getActions().get(row));
    	 }
    	 else {
    		 mainPanel.selectAction( null);
    	 }
    }
    
    /**
     * Selects the current (or first) action when the panel is shown.
     */
    public void panelSelected() {
    	int row = actTable.getSelectedRow();
    	// With nothing selected, the first row is chosen. For an empty list this reports null.
    	if( row == -1 ) row = 0;
    	setSelectedAction( row);
    	actTable.requestFocus();
    }
    /**
     * Adds a new action of the type chosen by the user.
     * @param e The triggered ActionEvent
     */
    private void addAction( ActionEvent e ) {
    	// Nothing is added for "" (cancelled), because that matches neither branch.
    	String type = getType();

    	if(type.equals("Mapping")) {
    		// Counters only ever increase, so identifiers are not reused after a delete. For
    		// example, after Mapping-1 and Mapping-2, deleting Mapping-2 and adding again gives
    		// Mapping-3.
    		mappingsCount++; 
    		addAction(type, mappingsCount);
    	}    	
    	if(type.equals("Command")) {    		
    		commandCount++;
    		addAction(type, commandCount);
    	}
    	
    	actionDown.setEnabled(true);
    	actionUp.setEnabled(true);
    	actionDelete.setEnabled(true);
    }
    /**
     * Moves the selected action up or down by one row  
     * @param moveUp specifies if must move up or down 
     */
    private void moveAction(boolean moveUp) {
    	int row = actTable.getSelectedRow();
    	if (row < 0) {
    	 	return;
    	}
    	// For a move up, the target is the row above. For a move down, it is changed below to the
    	// row beneath.
    	int otherRow = row - 1;	
		 if (moveUp) {
		 		// so that user can't try to move up a row already at the top of the table.
		 	if( row <= 0 ) return;
		 }
		 else {
		 		// so that user can't try to move down a row already at the bottom of the table.
		 	if( (row + 1) == actionsList.size() ) {
		 		return;
		 	}
		 	otherRow = row + 1;
		 }
		 
		 Action action = actionsList.get( row );	
		 // The removal shifts later rows up by one. Inserting at row + 1 therefore puts the action
		 // after its old neighbour. Example: [A,B,C] with A moved down becomes [B,C] and then
		 // [B,A,C].
		 actionsList.remove( row );			// remove the action selected by the user 
		 
		 // put the action back one row up or down
		 actionsList.add( otherRow, action );		 
		 actTableModel.fireTableDataChanged();
		 
		 // The data-changed event drops the selection, so the moved row is selected again to keep
		 // following the action.
		 actTable.setRowSelectionInterval( otherRow, otherRow);
    }

	/**
	 * Column 0 is the enable flag, column 1 the read-only type, and column 2 the identifier.
	 */
	private class ActionTableModel extends AbstractTableModel implements TableModel {

		public ActionTableModel() {
		}
	    /**
	     * Sets the column names, column with 0 index is the column with checkbox on it
	     */
	    public String getColumnName(int index) {
	    	String x_column;
	    	
	        if (index >= 0 && index <  ColumnNames.length) {
	            x_column = ColumnNames[index];
	        } else {
	            x_column = ResMgr.getMessage(CLASS,	1883	,"Unknown column");
	        }
	        return x_column;
	    }
		/**
		 * first column is boolean.
		 * remaining columns are string.
		 * @param columnindex index of column.
		 * @return class of this column.
		 */
		public Class<? extends Object> getColumnClass(int columnindex) {
			Class<String> x_String = String.class;
			Class<Boolean> x_Boolean = Boolean.class;
			Class<? extends Object> x_class = x_String;

			if (columnindex == 0) {
				// Reporting Boolean for column 0 makes the JTable render and edit that column as a
				// checkbox.
				x_class = x_Boolean;
			}
			return x_class;
		}
		/**
		 * @return 3, number of columns in the model.
		 */
		public int getColumnCount() {
			return 3;
		}
		/**
		 * @return number of actions.
		 */
		public int getRowCount() {

	        //number of actions
			return actionsList.size();
		}
		/**
		 * @param rowindex row index.
		 * @param columnindex column index.
		 * @return column 0: whether the action is enabled;
		 *         column 1: the localized action type;
		 *         otherwise the action identifier.
		 */
		public Object getValueAt(int rowindex, int columnindex) {
			Action action = actionsList.get(rowindex);

			if (columnindex == 0) {
				return new Boolean(action.getEnable());
			}
			
			if (columnindex == 1) {							//type
				String type = action.getType();
			
				if(type.equals("Mapping")) {
					return I18N_TYPE_MAPPING;
				} 
				// Any type other than "Mapping", including "MScript", is shown as a command.
				return I18N_TYPE_COMMAND;
				}
			
			return action.getIdentifier();
		}
		/**
		 * All cells except the type column can be edited.
		 * @param rowindex row index.
		 * @param columnindex column index.
		 * @return false for column 1; otherwise true.
		 */
		public boolean isCellEditable(int rowindex, int columnindex) {
			// The type is fixed once an action is created, so the type branch in setValueAt is
			// never reached from table editing.
			if(columnindex == 1) return false; //type

	    	
			return true;
		}
		/**
		 * @param obj the object to be set.
		 * @param rowindex row index.
		 * @param columnindex column index.
		 */
		public void setValueAt(Object obj, int rowindex, int columnindex) {
			Action action = actionsList.get(rowindex);
	    		
			if(columnindex == 0) {			//check
				action.setEnable((Boolean) obj );
			}		
	    	if(columnindex == 1 ) {			//type
				action.setType((String)obj);					
	    	}
	    	if(columnindex == 2 ) {			//identifier
	    		String id = (String)obj;
				// The flag is set only around the identifier update, so that actionIDChanged skips
				// its own table refresh while this edit is applied.
				changingID = true;
				action.setIdentifier( id );
				mainPanel.actionIDChanged();
				changingID = false;
			}
			
	        
			actionsList.set( rowindex, action ); 		// save
	        fireTableDataChanged();
	        // The data-changed event above clears the selection. In single-selection mode this
	        // re-selects only the edited row, and the next line restores the edited cell's column.
	        actTable.addRowSelectionInterval( rowindex, rowindex);
	        actTable.setColumnSelectionInterval( columnindex, columnindex );		
		}
	}
	

}
