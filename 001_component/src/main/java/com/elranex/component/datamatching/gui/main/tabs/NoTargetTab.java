/*
 * Placeholder tab shown when no target series exists, with a wrapped explanation and a "Define
 * Target" button. The button runs the data-series wizard for a target. On a non-null result it
 * builds a filter and stores it, records the target and the filter in the model, and sets the
 * hasTarget general property. It then hands a new TargetTab to the parent pane and removes the tab
 * at index 1. Model events are ignored.
 */
package com.elranex.component.datamatching.gui.main.tabs;

import com.elranex.common.gui.ETextArea;
import com.elranex.component.datamatching.api.model.DataModelEvent;
import com.elranex.component.datamatching.api.model.DataModelSeriesFilter;
import com.elranex.component.datamatching.api.series.DataSeries;
import com.elranex.component.datamatching.api.series.DataSeriesType;
import com.elranex.component.datamatching.common.DMManager;
import com.elranex.component.datamatching.gui.common.Widget;
import com.elranex.component.datamatching.gui.wizard.DataSeriesWizard;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.component.datamatching.utils.DataSeriesFilterFactory;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class NoTargetTab implements Widget {

    private static final transient Class<NoTargetTab>CLASS = NoTargetTab.class;
    /**
     * Used as preferred, minimum and maximum size, so the text wraps inside a fixed 300x150 box.
     */
    private static final Dimension LABEL_SIZE = new Dimension(300,150);
    
    private final JPanel mainPanel = new JPanel();
	private final ETextArea lblNewTarget = new ETextArea();
	private final JButton btnNewTarget = new JButton(ResMgr.getMessage(CLASS, 19705, "Define Target"));
	private final SeriesTabbedPane parentTabPane;
	private final DMManager<DtComponent> dmMgr;
	private final DataMatchingModel model;
    
	private ActionListener newTargetListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    handleNewTarget();
		}
	};
	
    public NoTargetTab(SeriesTabbedPane parentTabPane,DMManager<DtComponent> dmMgr, DataMatchingModel model) {
    	this.parentTabPane = parentTabPane;
    	this.dmMgr = dmMgr;
    	this.model = model;
    	init();
    }
    /**
     * Return the GUI final element.  Typically a JPanel.
     */
	public JComponent getWidget() {
		return mainPanel;
	}
	
	/**
	 * Give the Tab Name
	 */
	public String getDisplayName() {
		return ResMgr.getMessage(CLASS, 97017, "No Target");
	}
	
	
	public void modelChange(DataModelEvent event) {
	}
	
    
// Private
// ========================
	private void handleNewTarget() {
	    try{
	        DataSeries dataSeries = null;
	    
	        //Prompt DataSeriesWizard to get information on the Target/Series
	        //to create a filter
	        dataSeries = DataSeriesWizard.getDataSeries(model.getDmEditor(), model, dmMgr, DataSeriesType.TARGET);
	         if (dataSeries != null) {
	             //Get a target filter and store it
	            DataModelSeriesFilter filter =  DataSeriesFilterFactory.getNewDataSeriesFilter(dataSeries);
	            // The filter is stored in the cloned component under the target's properties,
	            // keyed by series name, before the model is updated.
	            filter.store(model.getCloneComp(),dmMgr.targProperties(dataSeries.getSeriesName()));			
	            
	            model.setTargetDataSeries(dataSeries);
	            model.addDataFilter(dataSeries,filter);
	            
	            
	             TargetTab tT = new TargetTab(dmMgr, model, dataSeries);

	            // flag in the general properties that a target has been specified.
	            dmMgr.generalProperties().putBoolean("hasTarget", true);
	           
            	// Inserting at index 0 shifts the later tabs, so if this tab was at index 0 it is
            	// at index 1 when removeTabAt runs.
            	this.parentTabPane.setTargetTab(tT);
            	this.parentTabPane.addTargetFromNoTargetTab(tT, 0, this.model);
	             
	             this.parentTabPane.removeTabAt(1);
	        	
	         }
	    } 
	
	    catch (Exception ex) {
	        // Any failure in the steps above is reported in an error dialog over this panel, so
	        // the tab stays in place.
	        ExceptionHandler
	                .showError(mainPanel, ex,
	                        ResMgr.getMessage(CLASS, 96281, "Failed to create the defined target data set"), ResMgr.getMessage(CLASS, 70369, "New Target Error"));
	    }
	}
	

	private void init() {
		
		// The text area is put in label mode and given word wrapping, so it reads as a multi-line
		// label.
		lblNewTarget.setLabelMode();
		lblNewTarget.setLineWrap(true);
		lblNewTarget.setWrapStyleWord(true);
		lblNewTarget.setPreferredSize(LABEL_SIZE);
		lblNewTarget.setMinimumSize(LABEL_SIZE);
		lblNewTarget.setMaximumSize(LABEL_SIZE);
		lblNewTarget.setText(ResMgr.getMessage(CLASS, 59187, "A target data set must be defined to match simulation data against. Press the button below and follow the wizard to create one. Once the target is defined you may then define any number of simulations to be compared to."));
		btnNewTarget.addActionListener(this.newTargetListener);

		mainPanel.setLayout(new GridBagLayout());
		// The text sits in row 0 and the button in row 1 with a 10-pixel top inset; both are
		// centered and neither is stretched.
		mainPanel.add(lblNewTarget, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		mainPanel.add(btnNewTarget, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
		
	}

}
