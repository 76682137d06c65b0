/*
 * Shows a row-number column beside a main table. It shares the main table's model and selection
 * model, so selecting a row in either table highlights it in both. Each cell shows its row index
 * plus one. A property listener on the main table passes on any new model or selection model the
 * main table gets. Once this table is placed in a viewport, a change listener copies the
 * viewport's vertical position to the enclosing scroll pane's vertical scroll bar, so both tables
 * scroll together.
 */
package com.elranex.component.datamatching.gui.widgets.table;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class RowHeaderViewTable extends JTable {
    private static final long serialVersionUID = 1L;
    
    private final JTable main;
    
    private PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
        
        public void propertyChange(PropertyChangeEvent e) {
            if ("selectionModel".equals(e.getPropertyName()))
                setSelectionModel(main.getSelectionModel());
            if("model".equals(e.getPropertyName()))
                setModel(main.getModel());
        }
    };
    
    private ChangeListener changeListener = new ChangeListener() {
 
        public void stateChanged(ChangeEvent e) {
            // The source is the viewport this table sits in, and its parent is cast to
            // JScrollPane, so this table must be shown inside a scroll pane.
            JViewport viewport = (JViewport) e.getSource();
            JScrollPane scrollPane = (JScrollPane) viewport.getParent();
            scrollPane.getVerticalScrollBar().setValue(viewport.getViewPosition().y);
        }
    };
    
    
    public RowHeaderViewTable(JTable main) {
        super();        
        this.main = main;
        init();
    }

    

    @Override
    public void addNotify() {
        super.addNotify();
        Container p = getParent();
        // The listener is added only when the parent is a viewport, such as a row header, and
        // removeNotify takes it off again before the component is removed.
        if (p instanceof JViewport) {
            JViewport viewport = (JViewport) p;
            viewport.addChangeListener(changeListener);
        }
    }

    @Override
    public void removeNotify() {
        Container p = getParent();
        if (p instanceof JViewport) {
            ((JViewport) p).removeChangeListener(changeListener);
        }
        super.removeNotify();
    }

    @Override
    public int getRowCount() {
        // Row count and row heights come from the main table, so the rows line up with it.
        return main.getRowCount();
    }
    
    @Override
    public int getRowHeight(int row) {
        return main.getRowHeight(row);
    }
    
    @Override
    public Object getValueAt(int row, int column) {
        // The number is taken from the view row rather than the model, so row 0 shows "1".
        return Integer.toString(row + 1);
    }
    
    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }
    
    private void init() {
        main.addPropertyChangeListener(propertyChangeListener);       
        setFocusable(false);
        // This must be turned off before setModel, or the main model's columns would be copied
        // here instead of the single column added below.
        setAutoCreateColumnsFromModel(false);
        setModel(main.getModel());
        setSelectionModel(main.getSelectionModel());
        getTableHeader().setReorderingAllowed(false);
        
        TableColumn column = new TableColumn();
        column.setHeaderValue("");        
        this.addColumn(column);
        column.setCellRenderer(new RowNumberRenderer());
        
        TableColumnModel columnModel = getColumnModel();
        columnModel.getColumn(0).setPreferredWidth(50);       
        // The preferred size is read after the width is set to 50, so the viewport is sized to
        // that column.
        setPreferredScrollableViewportSize(getPreferredSize());
        
    }
}
