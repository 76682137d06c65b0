/*
 * Builds a panel that shows one series' X and Y data sources side by side, each with an edit
 * button, and, for series whose name starts with "Simulation", a target combo box. init clears the
 * model's target-change flag and calls populate, which rebuilds every sub-panel from the series
 * foundation. handleEditSource runs the data source wizard for one axis, swaps the stored source,
 * registers a new series (and, for X, a new filter) with the model, then calls populate again. The
 * series-name prefix decides whether the simulation or the target foundation is used, and each
 * edit also sets the static model read through getMdl.
 */
package com.elranex.component.datamatching.gui.widgets;

import com.elranex.component.datamatching.api.model.DataModelEvent;
import com.elranex.component.datamatching.api.model.DataModelSeriesFilter;
import com.elranex.component.datamatching.api.series.DataSeries;
import com.elranex.component.datamatching.api.series.DataSeriesDescription;
import com.elranex.component.datamatching.api.series.DataSeriesFoundation;
import com.elranex.component.datamatching.api.source.DataSource;
import com.elranex.component.datamatching.api.source.DataSourceAxis;
import com.elranex.component.datamatching.api.source.DataSourceType;
import com.elranex.component.datamatching.common.DMManager;
import com.elranex.component.datamatching.gui.common.Widget;
import com.elranex.component.datamatching.gui.widgets.source.Array1dSourceWidget;
import com.elranex.component.datamatching.gui.widgets.source.ArraySliceSourceWidget;
import com.elranex.component.datamatching.gui.widgets.source.FileSourceWidget;
import com.elranex.component.datamatching.gui.widgets.source.IntervalSourceWidget;
import com.elranex.component.datamatching.gui.wizard.DataSourceWizard;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.component.datamatching.model.source.Array1dDataSource;
import com.elranex.component.datamatching.model.source.ArraySliceDataSource;
import com.elranex.component.datamatching.model.source.FileDataSource;
import com.elranex.component.datamatching.model.source.IntervalDataSource;
import com.elranex.component.datamatching.utils.DataSeriesFactory;
import com.elranex.component.datamatching.utils.DataSeriesFilterFactory;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;

/**
 * Widget that shows the X and Y data sources of a series
 * 
 */

public class SourceWidget extends AbstractWidget implements Widget {
	/**
	 * Class handle used as the lookup key for the icons and localized messages below.
	 */
	private static final transient Class<SourceWidget> CLASS = SourceWidget.class;

	/**
	 * Root component returned by getWidget; populate empties and refills it on every rebuild.
	 */
	private final JPanel mainPanel = new JPanel();
	/**
	 * Reused across rebuilds; populate replaces this BorderLayout with a GridBagLayout.
	 */
	private final JPanel xPanel = new JPanel(new BorderLayout());
	private final JPanel yPanel = new JPanel(new BorderLayout());
	/**
	 * Recreated on each populate for simulation series and registered in the model's value object,
	 * so this field always holds the latest combo.
	 */
	private JComboBox targetCombobox=null;
	private JPanel targetComboBoxPanel = null;

	/**
	 * Both buttons share one listener, which tells them apart by event source.
	 */
	private final JButton btnEditSourceX = new JButton(ResMgr.getIcon(CLASS, "resources/edit.gif"));
	private final JButton btnEditSourceY = new JButton(ResMgr.getIcon(CLASS, "resources/edit.gif"));
	
	/**
	 * Static, so every instance shares it; it holds the model of whichever instance last had an
	 * edit button pressed.
	 */
	private static DataMatchingModel mdl;


	/**
	 * Any source other than btnEditSourceX is treated as the Y button.
	 */
	private final ActionListener btnEditSourceListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == btnEditSourceX) {
				handleEditSource( DataSourceAxis.X );
			} else {
				handleEditSource( DataSourceAxis.Y );
			}
		}
	};

	/**
	 * Constructor without a series description.
	 * 
	 * @param mgr The data manager
	 * @param dataModel The data model
	 */
	public SourceWidget(
		DMManager<DtComponent> mgr, 
		DataMatchingModel dataModel) 
	{
		// Passes a null simulation description to the superclass.
		this(mgr, dataModel, null);
	}
	
    /**
     * Constructor for supporting widget pop-outs.
     *
     * @param mgr The data manager
     * @param dataModel The data model
     * @param simulation The simulation series description
     */
    public SourceWidget(
        DMManager<DtComponent> mgr,
        DataMatchingModel dataModel,
        DataSeriesDescription simulation)
    {
        // The superclass must be set up first, because init reads the model and series through its
        // getters.
        super(mgr, dataModel, simulation);
        
        init();
    }

	/**
	 * @see Widget#getWidget()
	 */
	public JComponent getWidget() {
		return mainPanel;
	}

	/**
	 * @see Widget#modelChange(DataModelEvent)
	 */
	public void modelChange(DataModelEvent e) {
	}

	
	/**
     * @see AbstractWidget#createPopOut()
     */
    @Override
    public Widget createPopOut() throws SDKException {
        // The pop-out is a fresh instance that builds its own panels from the same manager, model
        // and simulation description.
        return new SourceWidget(getManager(), getModel(), getSimulation());
    }

	
	/**
	 * If the wizard returns a source, this builds a new series from it and the old foundation,
	 * removes the old stored source, stores the new one, adds a filter for X edits, registers the
	 * series and rebuilds the panel; a null result leaves the model untouched apart from the flags
	 * set earlier.
	 */
	private void handleEditSource(DataSourceAxis axis) {
		final JPanel parent = mainPanel;
			
		DataSeriesDescription source = null;
		DataSeriesFoundation foundation = null;

		
		setMdl(getModel());//keep the model available through getMdl()
	
        // Set before the wizard opens, so the data counts as edited even if the user cancels.
        getModel().getValObj().setDataEdited(true);

        // A name starting with "Simulation" uses the simulation description and foundation; one
        // starting with "Target" uses the target ones.
        if(getSeries().getSeriesName().startsWith("Simulation")){
			source = getSimulation();
			foundation = getModel().getSimulationFoundation(source);
		}
		else if(getSeries().getSeriesName().startsWith("Target")){
            source = getTarget();
			foundation = getModel().getTargetFoundation(source);

		}
		DataSource dataSource;
		if (axis == DataSourceAxis.X) {
			dataSource = foundation.getDataSourceX();
		}else {
			dataSource = foundation.getDataSourceY();
		}
		
		
		try {
			// The wizard receives the current source of the chosen axis, the manager's foundation
			// and the model.
			final DataSource newDataSource = DataSourceWizard.getDataSeries(parent, dataSource, getManager().getFoundation(),getModel());
			if (newDataSource != null) {
				
				//make a new data series
				
				DataSeries dataSeries = DataSeriesFactory.getDataSeries(source, foundation, newDataSource);
				//remove the old DataSource
				if (newDataSource.getSourceAxis() == DataSourceAxis.X)
                    foundation.getDataSourceX().remove(getManager().getFoundation(),this.getProperties());
				else
                    foundation.getDataSourceY().remove(getManager().getFoundation(),this.getProperties());

				// The axis of the removed source comes from the new source, not from the button
				// pressed; the old source is removed first, then the new one is written with the
				// same properties.
				newDataSource.store(getManager().getFoundation(), this.getProperties());
				
				// Only X edits create a filter; it is built from the new series and added to the
				// model under the simulation description, then stored like the source.
				DataModelSeriesFilter filter = null;
				if (newDataSource.getSourceAxis() == DataSourceAxis.X) {
					filter = DataSeriesFilterFactory.getNewDataSeriesFilter(dataSeries);
					getModel().addDataFilter(getSimulation(), filter);
					filter.store(getManager().getFoundation(),this.getProperties());
				}
			
				if(getSeries().getSeriesName().startsWith("Simulation"))
					getModel().addSimulationDataSeries(dataSeries);
				else
					getModel().addTargetDataSeries(dataSeries);
				
            	// Clears the target-change flag once the new series is registered.
            	getModel().getValObj().setTargetChange(false);
            	
			 	String msg = ResMgr.getMessage(CLASS,48333,"The changes that you have made will get saved in Isight. To see the changes in the Component Editor you might need to reopen it.");		
			 	JOptionPane.showMessageDialog(null, msg);

			

				// The source widgets are rebuilt to show the new source; invalidate, validate and
				// repaint are needed because the components of an already visible panel were
				// replaced.
				populate();
				mainPanel.invalidate();
				mainPanel.validate();
				mainPanel.repaint();
				
			}
			
			
		}
		catch (SDKException ex) {
			// An SDKException from the wizard, the removal or the store lands here; model changes
			// made before the failure stay in place.
			final String msg = ResMgr.getMessage(CLASS, 16594,
					"Unable to create the editor for the current data source");
			final String title = ResMgr.getMessage(CLASS, 85059, "Edit Failed");
			
			ExceptionHandler.showError(parent, ex, msg, title);
		}
	}

	/**
	 * Maps the source type to its concrete widget; only the file widget also gets the model, and
	 * any type other than the four listed yields null.
	 */
	private Widget buildSourceWidget(DataSourceAxis axis) {
		Widget retVal = null;
		final DataMatchingModel dataModel = getModel();
		final DataSeriesFoundation foundation = getSeriesFoundation();
		DataSource dataSource = null;
		if (axis == DataSourceAxis.X) {
			dataSource = foundation.getDataSourceX();
		}else {
			dataSource = foundation.getDataSourceY();
		}
	
		if (dataSource.getSourceType() == DataSourceType.FILE) {
			retVal = new FileSourceWidget((FileDataSource) dataSource,dataModel);
		}else if (dataSource.getSourceType() == DataSourceType.INTERVAL) {
			retVal = new IntervalSourceWidget((IntervalDataSource) dataSource);
		}else if (dataSource.getSourceType() == DataSourceType.ARRAY_1D) {
			retVal = new Array1dSourceWidget((Array1dDataSource) dataSource);
		}else if (dataSource.getSourceType() == DataSourceType.ARRAY_SLICE) {
			retVal = new ArraySliceSourceWidget((ArraySliceDataSource) dataSource);
		}
		
		return retVal;
	}

	/**
	 * Unlike handleEditSource, this tests the simulation description's name: a "Target" prefix
	 * selects the target foundation, anything else the simulation one.
	 */
	private DataSeriesFoundation getSeriesFoundation() {
		DataSeriesFoundation foundation = null;
		
		if (getSimulation().getSeriesName().startsWith("Target")) {
			foundation = getModel().getTargetFoundation(getTarget());
		}
		else {
			foundation = getModel().getSimulationFoundation(getSimulation());
		}
		
		return foundation;
	}

	

	
	/**
	 * Listeners are attached here, not in populate, because the buttons outlive each rebuild;
	 * adding them on every rebuild would stack duplicate listeners.
	 */
	private void init() {

		getModel().getValObj().setTargetChange(false);
		populate();
		
		
		btnEditSourceX.setToolTipText(ResMgr.getMessage(CLASS, 61774,
				"Edit the X data source"));
		btnEditSourceY.setToolTipText(ResMgr.getMessage(CLASS, 93917,
				"Edit the Y data source"));
		btnEditSourceX.addActionListener(btnEditSourceListener);
		btnEditSourceY.addActionListener(btnEditSourceListener);
	
	}

	
	
	/**
	 * mainPanel becomes one row: X panel, Y panel, a filler JPanel with weight 1 and, for
	 * simulation series, the combo panel. Each axis panel is one row: source widget, an empty
	 * label with weight 1 that pushes the toolbar right, then the toolbar with a 10 px left inset.
	 */
	private void populate() {
		// All three panels are cleared so a rebuild does not add a second copy of each child.
		mainPanel.removeAll();
        xPanel.removeAll();
        yPanel.removeAll();
		Widget xWidget = buildSourceWidget(DataSourceAxis.X);
		Widget yWidget = buildSourceWidget(DataSourceAxis.Y);
		
		if(getSeries().getSeriesName().startsWith("Simulation")){
		// A new combo on each rebuild replaces the previous one in the value object and in the
		// combo map keyed by series name.
		targetCombobox = new JComboBox();
		targetCombobox.setVisible(true);

		targetComboBoxPanel = new JPanel();
		
        // Horizontally the 146 px combo sits at the trailing edge after a stretchable gap of at
        // least 145; vertically a stretchable gap of at least 21 sits above it.
        GroupLayout layout = new GroupLayout(targetComboBoxPanel);
        targetComboBoxPanel.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(145, Short.MAX_VALUE)
                .addComponent(targetCombobox, GroupLayout.PREFERRED_SIZE, 146, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap(21, Short.MAX_VALUE)
                .addComponent(targetCombobox))
        );
		
		
		getModel().getValObj().setTargetCombo(targetCombobox);
			
		(getModel().getValObj()).getTabComboBoxMap().put(getSeries().getSeriesName(), targetCombobox);
		// Only for simulation series
		targetCombobox.addActionListener(new ActionListener() {
	    
            public void actionPerformed(ActionEvent comboAction) {
            	// Acts only when the tab's mapped target exists, differs from the selection, the
            	// selection is not null and is not the "Select Target" text; then the value object
            	// is asked to update functions with the tab name, the new selection and the old
            	// mapping.
            	if( comboAction.getSource() == targetCombobox) {
                	//this part of the code is to support the user selection from the JCombobox

                	String tabTitle = getModel().getValObj().getSerTabbedPane().getSelectedTab().getDataSeriesDescription().getSeriesName();
                	// The mapping is looked up by the series name of the tab currently selected in
                	// the model's tabbed pane, which may not be this widget's series.
                	String mappedTarget = getModel().getValObj().getTargetSimMapInterp().get(tabTitle);
                	String selectedTarget = (String) targetCombobox.getSelectedItem();

                	if(mappedTarget != null){
                		if(!mappedTarget.equals(selectedTarget)){
                			if(selectedTarget != null){

                				if((((JComboBox)comboAction.getSource()).getSelectedItem()) !=null){
                						
                					if(!(((JComboBox)comboAction.getSource()).getSelectedItem()).equals(ResMgr.getMessage(CLASS, 96596,"Select Target"))){
                						((getModel()).getValObj()).updateTargetSimulationFunctions(((getModel()).getValObj()).getTabName(), (String)((JComboBox)comboAction.getSource()).getSelectedItem(), mappedTarget);
                					}
                						
                				}
                			}
                		}
                	}
                
            	}
            }
        });
		}
		

		// New toolbars are made on each rebuild but hold the same buttons; adding a component to a
		// new container removes it from its old one.
		JToolBar xBar = new JToolBar();
		xBar.add(btnEditSourceX);
		xBar.setFloatable(false);

		JToolBar yBar = new JToolBar();
		yBar.add(btnEditSourceY);
		yBar.setFloatable(false);
		
		
		final TitledBorder xBorder = BorderFactory.createTitledBorder(ResMgr
				.getMessage(CLASS, 38440, "X"));

		final TitledBorder yBorder = BorderFactory.createTitledBorder(ResMgr
				.getMessage(CLASS, 30443, "Y"));

		// Build X panel
		xPanel.setBorder(xBorder);
		// Overrides the BorderLayout given at construction.
		xPanel.setLayout(new GridBagLayout());
		xPanel.add(xWidget.getWidget(), new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		// This empty label takes all spare width, keeping the source widget left and the toolbar
		// right.
		xPanel.add(new JLabel(), new GridBagConstraints(1, 0, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		xPanel.add(xBar, new GridBagConstraints(2, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						10, 0, 0), 0, 0));

		// Build Y panel
		yPanel.setBorder(yBorder);
		yPanel.setLayout(new GridBagLayout());
		yPanel.add(yWidget.getWidget(), new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		yPanel.add(new JLabel(), new GridBagConstraints(1, 0, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		yPanel.add(yBar, new GridBagConstraints(2, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						10, 0, 0), 0, 0));

		// Build main panel
		mainPanel.setLayout(new GridBagLayout());
		mainPanel.add(xPanel, new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		mainPanel.add(yPanel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		
		// Filler that takes the spare width so the X and Y panels stay at their preferred widths.
		mainPanel.add(new JPanel(), new GridBagConstraints(2, 0, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		if(getSeries().getSeriesName().startsWith("Simulation")){
		mainPanel.add(targetComboBoxPanel, new GridBagConstraints(3, 0, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		}
	}
	
	/**
	 * Returns the model stored by the most recent edit; null until any edit button has been
	 * pressed.
	 */
	public static DataMatchingModel getMdl() {
		return mdl;
	}

	public static void setMdl(DataMatchingModel mdl) {
		SourceWidget.mdl = mdl;
	}	
}
