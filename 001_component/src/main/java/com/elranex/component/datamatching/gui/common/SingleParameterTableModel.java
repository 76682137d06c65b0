package com.elranex.component.datamatching.gui.common;

import com.elranex.desktop.sdk.gui.EsiParameterTable;
import com.elranex.desktop.sdk.gui.EsiParameterTableModel;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.VariableReference;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/**
 * The simplified parameter table model, which limits selection to only one parameter
 * 
 */
public  class SingleParameterTableModel implements EsiParameterTableModel {
	private static final transient Class<SingleParameterTableModel> CLASS = SingleParameterTableModel.class;
	/**
	 * Holds at most one reference. The checkbox column shows true only for the reference equal to
	 * this one.
	 */
	public VariableReference selectedVarRef;
    public void setSelected(DtVariable var){
        setValueAt(VariableReference.create(var), 
                1, Boolean.TRUE);
    }
    public DtVariable getSelected(){
        if(selectedVarRef != null) 
            return ((DtVariable) selectedVarRef.getVariable());
        return null;
    }
    
    /** Parent table **/
    public EsiParameterTable parentTable;
    
    /** Defines the structure of the check box column contained in the table. */
    private static final int[] columnStructure = {
            6
            ,-999
            ,-994
            ,-996
        };
    /**
     * Register the parent table
     */
    public void setParentTable(EsiParameterTable pt)
    {
    	parentTable = pt;
    }
    
    /**
     * Get the structure for the columns contained in the table.
     * @see EsiParameterTableModel#getColumnStructure()
     */
    public int[] getColumnStructure()
    {
        return columnStructure;
    }


    /**
     * Get the name of each column.
     * Each column has a single character identifier.
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    public String getColumnName(int column)
    {
        // Only column 1 has a name, and it is blank so the checkbox header stays empty. Any other
        // index logs an error and returns a placeholder name.
        switch (column) {
            case 1:
                return "  ";
            default:
                SysLog.logError(ResMgr.getMessage(
                        CLASS,
                        2677,
                        ""));
                return "XXX";
        }
    }



    /**
     * Get the data type for the internal content of each cell.
     * @see javax.swing.table.TableModel#getColumnClass(int)
     */
    public int getColumnType(int column)
    {
        switch (column) {
            case 6:
                return 6;
            default:
                return -999;
        }
    }

    /**
     * Get the actual value to be displayed in the cell identified by the
     * supplied row and column.  In this case, the column is a checkbox that is
     * set to true only if the variable reference matches the current selected variable.
     * 
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(VariableReference ref, int column)
    {
        switch(column)
        {
        case 1:
        	// Both null checks keep a missing reference or an empty selection from showing as
        	// checked.
        	if (ref != null && selectedVarRef != null && ref.equals(selectedVarRef))
        		return Boolean.TRUE;
        	else
        		return Boolean.FALSE;
        default:
            return null;
        }
    }




    /**
     * Set the variables being used by the table.  In this case,
     * {@link #getValueAt(VariableReference, int)} will return false
     * for all values except the VariableReference that matches the
     * supplied selected one when the column is the checkbox column.
     * @see EsiParameterTableModel#setValueAt(VariableReference, int, Object)
     */
    public void setValueAt(VariableReference selected, int column, Object aValue)
    {
    	if (column == 1)
        {
    		// A false value never clears the selection. Only true replaces it, so at most one row
    		// is checked. aValue must not be null, since equals is called on it.
    		if (aValue.equals(Boolean.TRUE))
    			selectedVarRef = selected;
    		//Repaint the table if it registered for an event
    		if(parentTable != null)
    		{
    			JTable jt = parentTable.getTable();
    			TableModel m = jt.getModel();
    			jt.tableChanged(new TableModelEvent(m));
    		}
        }
     }
    



    /**
     * Return null for this.  There are no choices for any value in any of the columns
     * in this table.
     * @see com.elranex.desktop.sdk.gui.EsiParameterTableModel#getChoiceValues(int)
     */
    public Object[] getChoiceValues(int column)
    {
        return null;
    }

    /**
     * Indicates whether or not the cell at the given row and column
     * is editable.
     * @see javax.swing.table.TableModel#isCellEditable(int, int)
     */
    public boolean isCellEditable(VariableReference ref, int column)
    {
    	//Only the checkbox is editable
        if (column == 1) {
            return true;
        }
        else
            return false;
    }


   

   

}
