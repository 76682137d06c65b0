/*
 * Turns clicks on a JTable's column header into whole-column selection while keeping ordinary cell
 * selection in the table body. The constructor wires three listeners onto the table: a body mouse
 * listener, a key listener and a header mouse listener. The key listener records whether Shift or
 * Ctrl is held in two flags. The header listener reads those flags to pick replace, extend or add
 * mode. A header press also stores its column so that a later Shift press can extend from it.
 */
package com.elranex.component.database.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.JTableHeader;

public class TableSelectionAdapter extends MouseAdapter {
    private JTable myTable = null;
    private boolean shiftKeyDown = false;
    private boolean ctrlKeyDown = false;
    /**
     * Column of the last header press on a table with rows, or -1 when none has happened yet.
     */
    private int firstSelectedColIndex = -1;

    public TableSelectionAdapter( JTable myTable ) {
        this.myTable = myTable;
        initTableSelection();
    }
    
    private void initTableSelection() {
        getMyTable().setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
        myTable.addMouseListener( new MouseAdapter() {
            public void mousePressed( MouseEvent event ) {
                // Re-enables row selection, which a header press switches off, so that body clicks
                // select cells again.
                myTable.setColumnSelectionAllowed( true );
                myTable.setRowSelectionAllowed( true );
            }
        } );
        setMyKeyListener();
        
        getMyTable().getTableHeader().addMouseListener( new TableHeaderListener() );
    }
    
    private void setMyKeyListener() {
        getMyTable().addKeyListener( new KeyAdapter() {
            // The flags only change while the table holds keyboard focus, which is why a header
            // press requests focus for the table.
            public void keyPressed( KeyEvent event ) {
                // Shift mode.
                if ( event.isShiftDown() ) {
                    shiftKeyDown = true;
                }
                    
                // Ctrl mode.
                if ( event.isControlDown() ) {
                    ctrlKeyDown = true;
                }
            }
    
            // A flag is cleared only when its own modifier is no longer held, so releasing another
            // key leaves it set.
            public void keyReleased( KeyEvent event ) {
                if ( !event.isShiftDown() ) {
                    shiftKeyDown = false;
                }
                
                if ( !event.isControlDown() ) {
                    ctrlKeyDown = false;
                }
            }
        } );
    }
    
    public JTable getMyTable() {
        return myTable;
    }
    
    public void setJTable( JTable myTable ) {
        this.myTable = myTable;
    }
    
    private boolean getShiftKeyDown() {
        return shiftKeyDown;
    }
    
    private boolean getCtrlKeyDown() {
        return ctrlKeyDown;
    }
    
    private final class TableHeaderListener extends MouseAdapter {
        public void mousePressed( MouseEvent event ) {
            // Commit the latest editing cell
            stopLatestCellEditing();
            
            // Deal with the selection stuff
            JTableHeader header = ( JTableHeader ) event.getSource();
            // Stopping the edit first commits the value being typed before the selection changes
            // under it.
            int colIndex = header.columnAtPoint( event.getPoint() );
            JTable table = header.getTable();
            table.setColumnSelectionAllowed( true );
            table.setRowSelectionAllowed( false );
            
            int rowCount = table.getRowCount();
            if ( rowCount > 0 ) {
                table.requestFocus();
                // After a plain press on column 2, a Shift press on column 5 selects every row of
                // columns 2 through 5.
                if ( getShiftKeyDown() ) { // Shift mode.
                    table.clearSelection();
                    table.setRowSelectionInterval( 0,rowCount - 1 );
                    table.setColumnSelectionInterval( colIndex,colIndex );
                    if ( firstSelectedColIndex > -1 ) { // Selected already.
                        table.addColumnSelectionInterval( firstSelectedColIndex,colIndex );
                        firstSelectedColIndex = -1;
                    }
                }
                else if ( getCtrlKeyDown() ) { // Ctrl mode
                    // Adds to the current selection instead of clearing it, so Ctrl presses gather
                    // separate columns.
                    table.addRowSelectionInterval( 0,rowCount - 1 );
                    table.addColumnSelectionInterval( colIndex,colIndex );
                }
                else { // Normal mode
                    table.clearSelection();
                    table.setRowSelectionInterval( 0,rowCount - 1 );
                    table.setColumnSelectionInterval( colIndex,colIndex );
                }
                // Every mode records this column as the anchor for the next Shift press.
                firstSelectedColIndex = colIndex;
            }
        }
    }
    
    private void stopLatestCellEditing() {
        int row = getMyTable().getEditingRow();
        int col = getMyTable().getEditingColumn();
        
        // The editing row and column are -1 when no cell is being edited, and then nothing is
        // committed.
        if ( row != -1 && col != -1 ) {
            getMyTable().getCellEditor( row,col ).stopCellEditing();
        }
    }
    
    public void dispose() {
        // Drops the table reference. The listeners added in the constructor stay attached to the
        // table.
        myTable = null;
    }
}
