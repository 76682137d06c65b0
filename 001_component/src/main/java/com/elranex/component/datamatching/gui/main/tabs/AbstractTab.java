/*
 * Builds the panel of a series tab: a source editor on top and a sub-tab pane below that holds the
 * graph, table and results views, all taken as widgets from the nested builder. Model events reach
 * modelChange, which passes them on to each embedded widget and to any widget shown in a pop-out
 * dialog. Pop-outs are tracked in a map from dialog to widget, and a close listener removes their
 * entries. The results view holds either one function list or two in a simulation/comparison tab
 * pane; that pane's selection sets a flag which getTabBuilder copies into the model, along with
 * the matching function widget, before the custom-function handlers call the calculation editor.
 * The last chosen sub-tab index is a static field shared by every instance, and subclasses supply
 * the series description.
 */
package com.elranex.component.datamatching.gui.main.tabs;

import com.elranex.common.gui.ETabButton;
import com.elranex.common.gui.ETabbedPane2;
import com.elranex.common.gui.Utility;
import com.elranex.component.calculation.CalcEditor;
import com.elranex.component.datamatching.api.model.DataModelEvent;
import com.elranex.component.datamatching.api.series.DataSeriesDescription;
import com.elranex.component.datamatching.common.DMManager;
import com.elranex.component.datamatching.gui.common.Widget;
import com.elranex.component.datamatching.gui.widgets.AbstractWidget;
import com.elranex.component.datamatching.gui.widgets.FunctionWidget;
import com.elranex.component.datamatching.gui.widgets.GraphWidget;
import com.elranex.component.datamatching.gui.widgets.SourceWidget;
import com.elranex.component.datamatching.gui.widgets.TableWidget;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.desktop.sdk.gui.EsiParameterTable;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.VariableException;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.LayoutStyle;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class AbstractTab implements Widget {
	
    /**
     * Lookup class for every ResMgr message in this file; the third argument of each lookup is its
     * default text.
     */
    private static final transient Class<AbstractTab>CLASS = AbstractTab.class;
    
	protected static final String STR_RESULTS = ResMgr.getMessage(CLASS, 88990, "Results");
	protected static final String STR_TABLE = ResMgr.getMessage(CLASS, 26312, "Table");
	protected static final String STR_GRAPH = ResMgr.getMessage(CLASS, 53672, "Graph");
	
	protected static final String STR_FX_SIM = ResMgr.getMessage(CLASS, 93240, "Simulation Only");
	protected static final String STR_FX_COMP = ResMgr.getMessage(CLASS, 81474, "Data Comparison");
	/**
	 * These indexes must match the order in which initWidget adds the sub-tabs (graph, table,
	 * results); handleTabPopOut switches on them.
	 */
	private static final int SUB_TAB_IDX_GRAPH = 0;
	private static final int SUB_TAB_IDX_TABLE = 1;
	private static final int SUB_TAB_IDX_RESULTS = 2;
	// shared by all tabs so the last selected sub tab can be restored.
	private static int selectedSubTab = SUB_TAB_IDX_GRAPH;
	
	protected final DMManager<DtComponent> manager;
    protected final DataMatchingModel model;
    /**
     * Replaced with a new editor on each add, delete and edit action, so it only ever holds the
     * most recent one.
     */
    private CalcEditor cEditor ;  
    /**
     * Changed only by the change listener of the two-list results pane: index 0 sets false and
     * index 1 sets true. It stays false when there is a single function list.
     */
    private boolean isDataComparisonTab = false;
    
    /**
     * Before returning the builder, pushes three things into the model: the function widget of the
     * active results pane (the second list when comparison is selected), this tab's display name,
     * and the compare flag. The add and delete handlers call it so the model matches the visible
     * list.
     */
    public TabBuilder getTabBuilder() {
		if (isDataComparisonTab) {
			model.setFunctionWidgetObject(builder.functionWidget2);
			model.setTabName(getDisplayName());
			 model.setCompareTab(true);
		}
		else {
			model.setFunctionWidgetObject(builder.functionWidget1);
			model.setTabName(getDisplayName());
			model.setCompareTab(false);
		}
		  return builder;
	}
    
	protected final JPanel mainPanel = new JPanel();
	protected final Widget sourceEditor;
	protected final Widget functionList1;
	protected final Widget functionList2;
	protected final Widget dataTable;
	protected final Widget dataGraph;
	/**
	 * Each open pop-out dialog mapped to the widget it shows, so that modelChange reaches it.
	 * Entries are added in handleTabPopOut and removed in windowClosing.
	 */
	private final Map<JDialog, Widget> popOutToWidget = new HashMap<JDialog, Widget>();
	private final ETabbedPane2 subTabs = new ETabbedPane2();
	/**
	 * The add and delete handlers reassign this to getTabBuilder's return value, which is this
	 * same builder object.
	 */
	public TabBuilder builder;
	
	/**
	 * Collects the widgets that the AbstractTab constructor reads. Each setter returns the
	 * builder, so the calls can be chained.
	 */
	public static class TabBuilder {
		// dependencies for AbstractTab constructor
		private SourceWidget sourceEditor = null;
		private FunctionWidget functionWidget1 = null;
		private FunctionWidget functionWidget2 = null;
		private TableWidget tableWidget = null;
		private GraphWidget graphWidget = null;
		private DataMatchingModel model;
		public  EsiParameterTable esiParamTable = null;
		
		
		public TabBuilder(DataMatchingModel model) {
			
			this.model = model;
		}
		
		public TabBuilder setSource(SourceWidget sourceWidget) {
			sourceEditor = sourceWidget;
			return this;
		}
		
		public Widget getSource() {
			return sourceEditor;
		}
		
		public TabBuilder setFunctionList1(FunctionWidget functionList) {
			functionWidget1 = functionList;
			return this;
		}
		
		public Widget getFunctionList1() {
			return functionWidget1;
		}

		public TabBuilder setFunctionList2(FunctionWidget functionList) {
			functionWidget2 = functionList;
			return this;
		}
		
		public Widget getFunctionList2() {
			return functionWidget2;
		}
		
		public TabBuilder setTable(TableWidget tableWidget) {
			this.tableWidget = tableWidget;
			return this;
		}
		
		public Widget getTable() {
			return tableWidget;
		}
		public TabBuilder setGraph(GraphWidget graphWidget) {
			this.graphWidget = graphWidget;
			return this;
		}
		
		public Widget getGraph() {
			return graphWidget;
		}
	}
	
	/**
	 * Copies the widgets out of the builder and then builds the UI. Source, function list 1, table
	 * and graph must be set, because they are used without a null check; only function list 2 may
	 * be null.
	 */
	public AbstractTab(DMManager<DtComponent> dmMgr, DataMatchingModel model, TabBuilder builder) {
		this.manager = dmMgr;
		this.model = model;
		this.builder = builder;
		
		this.dataTable = builder.getTable();
		this.dataGraph = builder.getGraph();
		
		this.sourceEditor = builder.getSource();
		this.functionList1 = builder.getFunctionList1();
		this.functionList2 = builder.getFunctionList2();
		
		initWidget();
	}
    /**
     * Return the GUI final element.  Typically a JPanel.
     */
	public JComponent getWidget() {
		return mainPanel;
	}
	
	/**
	 * Response to any model changes.
	 * e.g. Notify the interface that a new Data series has been added.
	 * @param event Information about the Data Model that changed.
	 */
	public void modelChange(DataModelEvent event) {
    	// Passes the event to each embedded widget; the second function list is only notified when
    	// it exists.
    	sourceEditor.modelChange(event);
    	dataTable.modelChange(event);
    	dataGraph.modelChange(event);
    	functionList1.modelChange(event);
    	if(functionList2 != null){
    		functionList2.modelChange(event);
    		}
    	
    	// also notify all pop outs of the model change
    	for (Widget w : popOutToWidget.values()) {
    		w.modelChange(event);
    	}
    	
	}
	
	/**
	 * Because selectedSubTab is static, this restores the sub-tab last chosen in any tab. For
	 * example, choosing Table in one tab and then calling this on another selects index 1 there.
	 */
	public void setSelectedSubTab() {
		subTabs.setSelectedIndex(selectedSubTab);
	}
	
    abstract public DataSeriesDescription getDataSeriesDescription();
    
// Pop out Menu
// -------------
    private final ChangeListener subTabChangeListener = new ChangeListener() {
    	  public void stateChanged(ChangeEvent e) {
    	        // Records every selection change into the static index shared by all tabs.
    	        selectedSubTab = subTabs.getSelectedIndex();
    	      }
    	    };
	private final ActionListener tabButtonListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// Only the "popOut" action command is handled; any other button command is ignored.
			if (e.getActionCommand().equals("popOut")) handleTabPopOut();
		}
	};
	
    private final WindowListener popOutListener = new WindowAdapter() {
    	// housekeeping when a popout is closed.
    	@Override
    	public void windowClosing(WindowEvent e) {
    		// Removing the entry stops modelChange from reaching the closed dialog; the dialog
    		// itself is disposed through DISPOSE_ON_CLOSE.
    		popOutToWidget.remove(e.getSource());
    	}
    };
    
    /**
     * React to the pop-out interface selection.
     */
	private void handleTabPopOut() {
		// The pop-out copy is chosen by the selected sub-tab. For Results, the comparison list is
		// popped out too when it exists.
		Widget widget = null;
		Widget widgetCompare = null;
		
		String name = null;
		try {
			// Any Throwable, including a failed cast to AbstractWidget, is printed and swallowed.
			// Widget then stays null and no dialog opens.
			switch (subTabs.getSelectedIndex()) {
				case SUB_TAB_IDX_GRAPH: {
					name = STR_GRAPH;
					widget = ((AbstractWidget) dataGraph).createPopOut();
				break;
				}
				case SUB_TAB_IDX_TABLE: {
					name = STR_TABLE;
					widget = ((AbstractWidget) dataTable).createPopOut();
				break;
				}
				case SUB_TAB_IDX_RESULTS: {
					name = STR_RESULTS;
					widget = ((AbstractWidget) functionList1).createPopOut();
					widgetCompare = (functionList2 != null)? ((AbstractWidget) functionList2).createPopOut() : null;
				break;
				}
			}
		} catch (Throwable t) { 
			// catch everything
			t.printStackTrace();
			}
		JComponent c = null;
		// With two widgets, both go into a two-tab pane, and a WrapperWidget is stored as the map
		// value so one entry serves both. The wrapper's getWidget returns null, so the tabbed pane
		// is what gets displayed.
		if (widget != null && widgetCompare != null) {
			JTabbedPane tabbedPane = new JTabbedPane();
			tabbedPane.addTab(STR_FX_SIM, widget.getWidget());
			tabbedPane.addTab(STR_FX_COMP, widgetCompare.getWidget());
			
			widget = new WrapperWidget(widget, widgetCompare);
			c = tabbedPane;
		}
		else if (widget != null) {
			c = widget.getWidget();
		}
		// c is null when no case matched or pop-out creation failed; then nothing is shown.
		if (c != null) {
			JDialog popoutDialog = null;
			// The dialog is modeless (false) and owned by the panel's top-level window. That
			// window is treated as a Frame, and otherwise cast to Dialog.
			Container topMost = this.mainPanel.getTopLevelAncestor();
			if (topMost instanceof Frame) {
				popoutDialog = new JDialog((Frame) topMost, name, false);
			}
			else {
				// assume Dialog
				popoutDialog = new JDialog((Dialog) topMost, name, false);
			}
			
			// Registered before the dialog is shown, so model changes reach the pop-out from the
			// moment it is visible.
			popOutToWidget.put(popoutDialog, widget);
			Container pane = popoutDialog.getContentPane();
			pane.setLayout(new BorderLayout());
			pane.add(c, BorderLayout.CENTER);
		
			
			// Fixed size of 600x500, then centered relative to the tab's main panel.
			popoutDialog.setSize(new Dimension(600,500));
			popoutDialog.addWindowListener(popOutListener);
			popoutDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			
			Utility.centerWindow(this.mainPanel, popoutDialog);
			
			popoutDialog.setVisible(true);
		}
    }
	
	/**
	 * Runs from the constructor, after every widget field is assigned, because it reads all of
	 * them.
	 */
	private void initWidget() {
		// Tab UI
		JComponent srcGUI = sourceEditor.getWidget();
		// Results panel: the function list (or lists) in the center and the custom-function
		// buttons along the south edge.
		JComponent results = new JPanel();
	
	    final JButton btnAddCustomFunction = new JButton(ResMgr.getMessage(CLASS, 83249, "Add Custom Function"));
	    final JButton btnDelete = new JButton(ResMgr.getMessage(CLASS, 67715, "Delete Custom Function"));
	    final JButton btnEditCustomFunction = new JButton(ResMgr.getMessage(CLASS, 18811, "Edit Custom Function"));
	    btnAddCustomFunction.setToolTipText(ResMgr.getMessage(CLASS, 35715, "Create Custom Function"));
	    btnDelete.setToolTipText(ResMgr.getMessage(CLASS, 45916, "Delete the selected Custom Function"));
	    btnEditCustomFunction.setToolTipText(ResMgr.getMessage(CLASS, 8530, "Edit the selected Custom Function"));
		 
	    results.setBorder(BorderFactory.createTitledBorder(STR_RESULTS));
		results.setLayout(new BorderLayout());
		
		// A single list is added directly. With two lists, a tabbed pane is used whose selection
		// drives isDataComparisonTab and the model's compare flag.
		if (functionList2 == null) {
			results.add(functionList1.getWidget());
		}
		else {
			// Add a tabbed pane
			JTabbedPane tbdFunctionWindow = new JTabbedPane();
			tbdFunctionWindow.addTab(STR_FX_SIM, functionList1.getWidget());
			tbdFunctionWindow.addTab(STR_FX_COMP, functionList2.getWidget());
			 tbdFunctionWindow.addChangeListener(new ChangeListener() {
			      	 public void stateChanged(ChangeEvent e) {

			             JTabbedPane pane = (JTabbedPane)e.getSource();

			             if (pane.getSelectedIndex()==0){
			            	    isDataComparisonTab = false;
							 	model.setCompareTab(isDataComparisonTab);
							}
			             if (pane.getSelectedIndex()==1){
			            	    isDataComparisonTab = true;
							 	model.setCompareTab(isDataComparisonTab);
							 	
							}
			           }

			      });
			results.add(tbdFunctionWindow);
		  
		}
		
		// This pop-out button fires action events on subTabs, which tabButtonListener handles.
		final ETabButton poUpButton = ETabbedPane2.popOutButton();
		
		subTabs.setButtons(new ETabButton[] { poUpButton });
		subTabs.addActionListener(tabButtonListener);
		 
        // Tabs are added in the order graph, table, results, which gives indexes 0, 1 and 2 to
        // match the SUB_TAB_IDX constants.
        subTabs.addTab(STR_GRAPH, dataGraph.getWidget());
        subTabs.addTab(STR_TABLE, dataTable.getWidget());
        subTabs.addTab(STR_RESULTS, results);
        
        // GridBagLayout with default constraints centers rightPanel inside the south strip.
        JPanel emptyPanel = new JPanel(new GridBagLayout());
        
        JPanel rightPanel = new JPanel();
        GroupLayout jPanelELayout = new GroupLayout(rightPanel);
        rightPanel.setLayout(jPanelELayout);
        // Horizontal group: a leading gap of at least 330 pixels that can grow, then the three
        // buttons right-aligned with related spacing between them.
        jPanelELayout.setHorizontalGroup(
        jPanelELayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanelELayout.createSequentialGroup()
                .addContainerGap(330, Short.MAX_VALUE)
                .addComponent(btnAddCustomFunction)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnEditCustomFunction)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnDelete)
                .addContainerGap()));
        // Vertical group: the three buttons are placed in a single row aligned on their baselines.
        jPanelELayout.setVerticalGroup(
        jPanelELayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelELayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(btnDelete)
                .addComponent(btnEditCustomFunction)
                .addComponent(btnAddCustomFunction)));
        
        
        emptyPanel.add(rightPanel);
        results.add(emptyPanel,BorderLayout.SOUTH);

      if(subTabs.getSelectedIndex()==2)
    	  {
    	  btnAddCustomFunction.setVisible(true);
    	  btnDelete.setVisible(true);
    	  btnEditCustomFunction.setVisible(true);
    	  } 
        
      /********************************************** CUSTOM FUNCTION CREATION ****************************************************************/
      
      final ActionListener addCustomFunctionListener = new ActionListener() {
  		
  		public void actionPerformed(ActionEvent e) {
  		
  			// A new editor is built for each click, and getTabBuilder syncs the model first. The
  			// model's edit flag is cleared before the UI opens with the action "Add". An
  			// SDKException is logged at level 3.
  			cEditor = new CalcEditor(model,AbstractTab.this); 
  		
  			builder = getTabBuilder();
  				String action = "Add";

  				try {
  					
  					model.getValObj().setEdit(false);
  					
  					cEditor.createUI(action);
  				} catch (SDKException ex) {

  					SysLog.log(3, ex, ResMgr.getMessage(CLASS, 46568, "Error in creating custom function UI"));
  				}
  			
  		}
      };
      
      /***************************************************** DELETE CUSTOM FUNCTION ****************************************/
      final ActionListener deleteCustomFunction = new ActionListener() {
    		
  		public void actionPerformed(ActionEvent e) {
  			try{
  				
  				// An empty selection shows a prompt and stops before any tag matching.
  				if(model.getValObj().getSelectedCustomFunctionsSet().size() == 0){
  					JOptionPane.showMessageDialog(null, ResMgr.getMessage(CLASS, 50784, "Please select a custom function to delete"));
  					return;
  				}
  			// Name and display name of the series tab selected in the model's series pane; each
  			// selected function's tag is matched against them.
  			String selectedTabName = model.getValObj().getSerTabbedPane().getSelectedTab().getDataSeriesDescription().getSeriesName();
  			String selectedTabDisplayName = model.getValObj().getSerTabbedPane().getSelectedTab().getDataSeriesDescription().getSeriesDisplayName();
  			
  			Set<DtVariable> duplicateCustomFunctionArray = new HashSet<DtVariable>();
  			Iterator<DtVariable> itr = model.getValObj().getSelectedCustomFunctionsSet().iterator();
  			
  			while(itr.hasNext()){
  				
  				DtVariable var = itr.next();
  				// check for delete function on Result Tab except Data Comparison
  				if(!model.isCompareTab()){
  					if((var.getTag().contains(selectedTabName))||(var.getTag().contains(selectedTabDisplayName))){
  						if(selectedTabName.contains("Simulation")){
  							if(!var.getTag().contains("Target"))
  								duplicateCustomFunctionArray.add(var);
  						}
  						else if(selectedTabName.contains("Target")){
  							if(!var.getTag().contains("Simulation")){
  								duplicateCustomFunctionArray.add(var);
  							}
  						}
  					
  						else
  								continue;
  					}
  						
  					else
  						continue;
  				
  				}
  				//for Data Comparison Tab
  				else if(model.isCompareTab()){
  					// On the comparison tab, a tag must contain the name or display name and also
  					// both "Target" and "Simulation".
  					if((var.getTag().contains(selectedTabName))&&(var.getTag().contains("Target")) && (var.getTag().contains("Simulation"))){
  							duplicateCustomFunctionArray.add(var);
  					}
  					else if((var.getTag().contains(selectedTabDisplayName))&&(var.getTag().contains("Target")) && (var.getTag().contains("Simulation"))){
  							duplicateCustomFunctionArray.add(var);
  						}
  					else
  						continue;
  					
  				}
  			}
  			  // Deletion happens only after Yes. If no selected function matched, the same prompt
  			  // as for an empty selection is shown.
  			  if (duplicateCustomFunctionArray.size() > 0){
  				int option = JOptionPane
  						.showConfirmDialog(
  								null,
  								ResMgr.getMessage(CLASS, 96657,"Do you want to delete the selected custom function"),
  								ResMgr.getMessage(CLASS, 59267, "Confirm"),
  								JOptionPane.YES_NO_OPTION);
  				
  				if (option == JOptionPane.YES_OPTION){
  					cEditor = new CalcEditor(model,AbstractTab.this);
  					builder = getTabBuilder();
  					// Only the filtered set is passed for deletion, not the whole selection.
  					cEditor.deleteSelectedCustomFunctions(model,AbstractTab.this,duplicateCustomFunctionArray);
  					
  				}
  				else if (option == JOptionPane.NO_OPTION) {
  					return;
  				}
  		  	
  			}
  			  else {
  				JOptionPane.showMessageDialog(null, ResMgr.getMessage(CLASS, 50784, "Please select a custom function to delete"));
  				return;
  			  }
  			
  		}
  		 catch (Exception ex) {

				// Any exception, including a VariableException from getTag, ends the deletion and
				// is logged at level 3.
				SysLog.log(3, ex, ResMgr.getMessage(CLASS,243,"Error while deleting the custom function"));

			}
  		}
  		};
  		
  		/**********************************************EDIT CUSTOM FUNCTION **********************************/

      final ActionListener editCustomFunction = new ActionListener() {
  		
  		public void actionPerformed(ActionEvent e) {
  			// Uses the same tag filter as delete. Here a VariableException only prints and skips
  			// that one variable, and there is no early empty-selection check: an empty selection
  			// falls through to the zero-size message.
  			String selectedTabName = model.getValObj().getSerTabbedPane().getSelectedTab().getDataSeriesDescription().getSeriesName();
			String selectedTabDisplayName = model.getValObj().getSerTabbedPane().getSelectedTab().getDataSeriesDescription().getSeriesDisplayName();
			
			Set<DtVariable> duplicateCustomFunctionArray = new HashSet<DtVariable>();
			Iterator<DtVariable> itr = model.getValObj().getSelectedCustomFunctionsSet().iterator();
			
			while(itr.hasNext()){
				
				DtVariable var = itr.next();
				if(!model.isCompareTab()){
					try {
						if((var.getTag().contains(selectedTabName))||(var.getTag().contains(selectedTabDisplayName))){
							if(selectedTabName.contains("Simulation")){
								if(!var.getTag().contains("Target"))
									duplicateCustomFunctionArray.add(var);
							}
							else if(selectedTabName.contains("Target")){
								if(!var.getTag().contains("Simulation"))
								duplicateCustomFunctionArray.add(var);
							}
						
							else
								continue;
						}
						
						else
							continue;
						}catch (VariableException e1) {
							
							e1.printStackTrace();
						}
					
					}
				else if(model.isCompareTab()){
					try {
						if((var.getTag().contains(selectedTabName))&&(var.getTag().contains("Target")) && (var.getTag().contains("Simulation"))){
								duplicateCustomFunctionArray.add(var);
						}
						else if((var.getTag().contains(selectedTabDisplayName))&&(var.getTag().contains("Target")) && (var.getTag().contains("Simulation"))){
								duplicateCustomFunctionArray.add(var);
							}
						else
							continue;
						}catch (VariableException e1) {
							
							e1.printStackTrace();
						}
				}
			}
  			// Exactly one match opens the editor; the set is copied into a list to take its only
  			// element.
  			if(duplicateCustomFunctionArray.size() == 1){
  				cEditor = new CalcEditor(model,AbstractTab.this);
  				List<DtVariable> lDuplicateCustomFunctions = new ArrayList<DtVariable>();
  				lDuplicateCustomFunctions.addAll(duplicateCustomFunctionArray);
  				cEditor.editSelectedCustomFunctions(lDuplicateCustomFunctions.get(0));
  			}
  			else if(duplicateCustomFunctionArray.size() == 0){
  				JOptionPane.showMessageDialog(null, ResMgr.getMessage(CLASS, 28881, "Please select a custom function to edit."));
  			}
  		
  			else if(duplicateCustomFunctionArray.size() > 0){
  				JOptionPane.showMessageDialog(null,ResMgr.getMessage(CLASS, 27440,"Only one custom function can be edited at a time. Please select only one function to edit."));
  			}
  		}
  			
  			
      };
      
      btnAddCustomFunction.addActionListener(addCustomFunctionListener);
      btnDelete.addActionListener(deleteCustomFunction);
      btnEditCustomFunction.addActionListener(editCustomFunction);

      // Registered after the tabs are added, so any selection change caused by adding them is not
      // recorded into the shared index.
      subTabs.addChangeListener(subTabChangeListener);		
       		
		mainPanel.setLayout(new BorderLayout());
		// The source editor sits across the top and the sub-tabs fill the rest.
		mainPanel.add(srcGUI, BorderLayout.NORTH);
		mainPanel.add(subTabs, BorderLayout.CENTER);
		
		
	}
	
	 /**
	  * Stored only as a pop-out map value. It passes modelChange to each wrapped widget, and its
	  * name and component are null.
	  */
	 private class WrapperWidget implements Widget {
		 private List<Widget> wrappedWidgets = new ArrayList<Widget>();
		 
		 public WrapperWidget(Widget w, Widget...others) {
			 // add first to guarantee one
			 wrappedWidgets.add(w);
			 wrappedWidgets.addAll(Arrays.asList(others));
		 }
			
		public String getDisplayName() {
			return null;
		}
		
		public JComponent getWidget() {
			return null;
		}
		
		public void modelChange(DataModelEvent event) {
			for (Widget w : wrappedWidgets) {
				w.modelChange(event);
			}
			
		}
	 } 
   
}
