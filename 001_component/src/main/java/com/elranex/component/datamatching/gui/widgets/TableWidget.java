/*
 * Shows one series' values as a two-column X/Y table with a row header, with a filter widget to
 * the east that carries the "Use interpolated data" check box for non-target series.
 * DataTableModel reads the content from the model on every call, picking target or simulation data
 * by the simulation description's name prefix. DataTableCellRenderer greys rows whose X value lies
 * outside the current filter range or past the X array, and paints yellow on any error.
 * modelChange and the check box both end in updateTable, which fires a structure change and
 * reinstalls the renderers.
 */
package com.elranex.component.datamatching.gui.widgets;

import com.elranex.common.gui.ETable;
import com.elranex.component.datamatching.api.model.DataModelEvent;
import com.elranex.component.datamatching.api.model.DataModelSeriesFilter;
import com.elranex.component.datamatching.api.series.DataSeriesContent;
import com.elranex.component.datamatching.api.series.DataSeriesDescription;
import com.elranex.component.datamatching.common.DMManager;
import com.elranex.component.datamatching.gui.common.Widget;
import com.elranex.component.datamatching.gui.widgets.table.RowHeaderViewTable;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class TableWidget extends AbstractWidget implements Widget {
    private static final transient Class<TableWidget> CLASS = TableWidget.class;

    /**
     * Background for rows outside the filter range or beyond the X data.
     */
    private static final Color COLOR_FILTERED = new Color(220, 220, 220);
    /**
     * Background shown when anything thrown during colour lookup is caught.
     */
    private static final Color COLOR_ERROR    = Color.YELLOW;
    /**
     * Static, so the label text is resolved once, when the class loads.
     */
    private static final String STR_INTERPOLATION = 
            ResMgr.getMessage(CLASS,85293, "Use interpolated data");

    private final JPanel panel = new JPanel();
    private final ETable table = new ETable();
    private final JScrollPane scrollPane = new JScrollPane();
    /**
     * Assigned in both constructors before initWidget, which puts its panel at the east edge.
     */
    private final FilterWidget filterWidget;
    private final JCheckBox showInterpolation = new JCheckBox(STR_INTERPOLATION);

	/**
	 * @param mgr
	 * @param dataModel
	 * @throws SDKException
	 */
	public TableWidget(
	    DMManager<DtComponent> mgr, 
	    DataMatchingModel dataModel)
	    throws SDKException
	{
		// The superclass must be set up first, because initWidget reads the simulation description
		// through it.
		super(mgr, dataModel, null);
		this.filterWidget = 
		    new FilterWidget(mgr, dataModel);
		initWidget();
	}

    /**
     * @param mgr
     * @param dataModel
     * @param simDesc
     * @throws SDKException
     */
    public TableWidget(
        DMManager<DtComponent> mgr, 
        DataMatchingModel dataModel, 
        DataSeriesDescription simDesc) 
        throws SDKException
    {
        super(mgr, dataModel, simDesc);
        this.filterWidget = 
            new FilterWidget(mgr, dataModel, simDesc);
        initWidget();
    }

	
	/**
	 * @see com.elranex.component.datamatching.gui.common.Widget#getWidget()
	 */
	public JComponent getWidget() {
		return this.panel;
	}

	/**
	 * @see com.elranex.component.datamatching.gui.common.Widget#modelChange(com.elranex.component.datamatching.api.model.DataModelEvent)
	 */
	public void modelChange(DataModelEvent e){
		// The filter widget is updated first, so the table is redrawn against the filter state
		// after the change.
		this.filterWidget.modelChange(e);
		updateTable();
	}
	
	/**
     * @see AbstractWidget#createPopOut()
     */
    @Override
    public Widget createPopOut() throws SDKException {
        return new TableWidget(
            getManager(), getModel(), getSimulation());
    }

	/**
	 * A structure change makes the JTable rebuild its columns from the model, dropping the
	 * renderers set earlier, so they are set again on columns 0 and 1.
	 */
	private void updateTable() {
		DataTableCellRenderer renderer = new DataTableCellRenderer();
		((AbstractTableModel) table.getModel()).fireTableStructureChanged();
		table.getColumnModel().getColumn(0).setCellRenderer(renderer);
		table.getColumnModel().getColumn(1).setCellRenderer(renderer);
		table.invalidate();
		table.validate();
		table.repaint();
	}

    private void initWidget() {
		DataTableModel model = new DataTableModel();
		DataTableCellRenderer renderer = new DataTableCellRenderer();

		table.setModel(model);
		table.setColumnSelectionAllowed(true);
		table.setRowSelectionAllowed(false);
		// Columns share the viewport width, and sorting and column reordering are off, keeping
		// column 0 as X and column 1 as Y.
		table.setAutoResizeMode(ETable.AUTO_RESIZE_ALL_COLUMNS);
		table.setSortEnabled(false);
		table.getTableHeader().setReorderingAllowed(false);
		
		TableColumn column0 = table.getColumnModel().getColumn(0);
		TableColumn column1 = table.getColumnModel().getColumn(1);

		column0.setCellRenderer(renderer);
		column1.setCellRenderer(renderer);
		
		// The row header table goes into the scroll pane's row header, with its header in the
		// upper-left corner so both line up with the main table.
		JTable rowHeaderTable = new RowHeaderViewTable(table);
		
		scrollPane.setViewportView(table);
		scrollPane.setVerticalScrollBarPolicy(
		    JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setRowHeaderView(rowHeaderTable);
        scrollPane.setCorner(
            JScrollPane.UPPER_LEFT_CORNER, rowHeaderTable.getTableHeader());

		panel.setLayout(new BorderLayout());
		panel.add(scrollPane, BorderLayout.CENTER);
			
		// Toggling only needs a redraw, because the model and renderer read isSelected on every
		// call.
		showInterpolation.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateTable();
			}
		});
		// Target series are never read with interpolation, so they get no check box.
		if (!getSimulation().getSeriesName().startsWith("Target")) {
			this.filterWidget.setControlComponent(showInterpolation);
		}
		final JComponent filterWidgetPanel = this.filterWidget.getWidget();
		
		this.panel.add(filterWidgetPanel, BorderLayout.EAST);
	}
	
	/**
	 * Both columns are coloured by the X value of the row, so a row is greyed as a whole. Example:
	 * filter from 2 to 5 with dataX {1, 3, 6}: row 0 grey, row 1 normal, row 2 grey, and a row 3
	 * holding only Y is grey as well.
	 */
	private class DataTableCellRenderer extends DefaultTableCellRenderer implements TableCellRenderer {

        private static final long serialVersionUID = 1L;

        
        /**
         * {@inheritDoc}
         */
        @Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// The renderer component is reused for every cell, so the colours of the previous cell
			// are cleared first.
			setBackground(null);
			setForeground(null);
			final Component tableCellRendererComponent = 
			    super.getTableCellRendererComponent(
			        table, value, isSelected, hasFocus, row, column);
			try {
				final DataModelSeriesFilter selectedFilterForDisplay = 
				    getModel().getDataFilter(getSimulation());
				if (selectedFilterForDisplay != null) {
	                final DataSeriesDescription targetForDisplay = 
	                    getTargetForTable(getSimulation());
					
					double[] dataX = null;
					
					// Simulation data is used only when getSeries is the same object as the
					// simulation description and its name starts with "Simulation"; otherwise the
					// target chosen by getTargetForTable is read.
					if ((getSeries() == getSimulation())
					    && getSeries().getSeriesName().startsWith("Simulation")){
					    
					    dataX = getModel().
					        getSimulationDataSeries(getSeries(), false, 
					        showInterpolation.isSelected()).getDataX();
					}
					else {
					   
					    dataX = getModel().
					        getTargetDataSeries(targetForDisplay, false, 
					        showInterpolation.isSelected()).getDataX();
					}

					// Rows past the X length exist when Y is longer, because getRowCount uses the
					// larger length.
					if (row >= dataX.length) {
						tableCellRendererComponent.setBackground(COLOR_FILTERED);
						tableCellRendererComponent.setForeground(table.getForeground());
						
					}else {
						final double from = selectedFilterForDisplay.getFrom();
						final double to = selectedFilterForDisplay.getTo();
						final double data = dataX[row];
						if (data < from || data > to) {
							tableCellRendererComponent.setBackground(COLOR_FILTERED);
							tableCellRendererComponent.setForeground(table.getForeground());
						}else {
				    		if (isSelected) {
					            tableCellRendererComponent.setBackground(table.getSelectionBackground());
					            tableCellRendererComponent.setForeground(table.getSelectionForeground());
					        } else {
					            tableCellRendererComponent.setBackground(table.getBackground());
					            tableCellRendererComponent.setForeground(table.getForeground());
					        }
						}
					}
				}
			}catch (Throwable t) {
				// Any failure, including a null series from the model, marks the cell yellow
				// instead of escaping from painting.
				tableCellRendererComponent.setBackground(COLOR_ERROR);
				
			}
			return tableCellRendererComponent;
		}
	}
	
	
	/**
	 * Holds no data of its own; every call fetches the content from the model again.
	 */
	private class DataTableModel extends AbstractTableModel implements TableModel {

        private static final long serialVersionUID = 7263875196735734959L;

        
        /**
         * {@inheritDoc}
         */
        public int getColumnCount() {
			return 2;
		}

		/**
		 * {@inheritDoc}
		 */
		public int getRowCount() {
		    try {
    			final DataSeriesContent serie = getDataSeriesContent();
    			if (serie == null)
    				return 0;
    			// Example: 4 X values and 6 Y values give 6 rows, with column 0 empty in rows 4
    			// and 5.
    			return Math.max(serie.getDataX().length, serie.getDataY().length);
		    }
		    catch (SDKException ex) {
		        // A failed fetch shows an empty table.
		        return 0;
		    }
		}

        /**
         * {@inheritDoc}
         */
        @Override
		public String getColumnName(int column) {
			String strColumn = null;
			// Header names come from the simulation description, or from the target when that is
			// null.
			DataSeriesDescription serie = getSimulation();
			
			if(serie == null) {
			    serie = getTarget();
			}
			if (column == 0) {
				strColumn = serie.getNameX();
			}else {
				strColumn = serie.getNameY();
			}
			return strColumn;
		}

        /**
         * {@inheritDoc}
         */
		public Object getValueAt(int rowIndex, int columnIndex) {
		    try {
    			final DataSeriesContent serie = getDataSeriesContent();
    			if (serie == null) {
    				return null;
    			}

    			double[] data = null;
    			if (columnIndex == 0) {
    				data = serie.getDataX();
    			}else {
    				data = serie.getDataY();
    			}
    			// Rows past this column's array length show an empty cell.
    			if (rowIndex >= data.length) {
    				return null;
    			}
    			// Values are shown as Double.toString text, for example 0.5 as "0.5" and 0.0001 as
    			// "1.0E-4".
    			return Double.toString(data[rowIndex]);
		    }
		    catch (SDKException sdke) {
		        return null;
		    }
		}
		
		/**
		 * Target content is always read with interpolation off; simulation content follows the
		 * check box.
		 */
		private DataSeriesContent getDataSeriesContent() throws SDKException {
			DataSeriesContent retVal = null;
			
			if (getSimulation().getSeriesName().startsWith("Target")) {
				retVal = getModel().
				    getTargetDataSeries(getTarget(), false, false);
			}else {
				retVal = getModel().
				    getSimulationDataSeries(getSimulation(), 
            			false, showInterpolation.isSelected());
			}
			return retVal;
		}
	}
}
