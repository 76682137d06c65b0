package com.elranex.component.datamatching.gui.main.tabs;

import com.elranex.common.gui.ETabbedPane;
import com.elranex.common.gui.event.TabChangeEvent;
import com.elranex.common.i18n.IString;
import com.elranex.component.datamatching.api.model.DataModelSeriesFilter;
import com.elranex.component.datamatching.api.series.DataSeriesDescription;
import com.elranex.component.datamatching.api.series.DataSeriesFoundation;
import com.elranex.component.datamatching.common.DMManager;
import com.elranex.component.datamatching.common.NameValueMgr;
import com.elranex.component.datamatching.functions.ComparisonFunction;
import com.elranex.component.datamatching.functions.SimulationFunction;
import com.elranex.component.datamatching.functions.TargetFunction;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * This class represents the tabbed pane of all loaded Target and Simulation
 * Data console.
 */
public class SeriesTabbedPane extends ETabbedPane
{
	private static final long serialVersionUID = 2181167962055273568L;
	
	private static final transient Class<SeriesTabbedPane> CLASS = SeriesTabbedPane.class;
	
	/**
	 * Series tabs in the same order as their pane indexes; placeholder tabs and the no-target tab
	 * are never added here.
	 */
	private final List<AbstractTab> tabList = new ArrayList<AbstractTab>();
	/**
	 * Target tabs only, each held once.
	 */
	private List<AbstractTab> targetTabsList =new ArrayList<AbstractTab>();
	
	// The DMManager is pushed in and used by the series adders rather than
	// re-creating it.
	private final DMManager<DtComponent> dmMgr;
	
	private final DataMatchingModel model;
	
    /**
     * Null until setTargetTab runs; replaced by a new adder on every setTargetTab call.
     */
    private SimulationSeriesAdder adder = null;
    private TargetSeriesAdder Tadder = null;
	
	/**
	 * Constructor.
	 * @param dmMgr
	 */
	public SeriesTabbedPane(DMManager<DtComponent> dmMgr, DataMatchingModel model)
	{
		super();
		
		this.dmMgr = dmMgr;
			
		this.model = model;
		init();
	}
	
	/**
	 * Maps the pane's selected index to a tabList index, because the pane also holds placeholder
	 * tabs that tabList does not. A pane index equal to tabList.size() maps to the last series
	 * tab; larger indexes move back by two. For example, with 3 series tabs, pane index 3 gives 2.
	 */
	public AbstractTab getSelectedTab()
	{
		int index = super.getSelectedIndex();
		
		// New Target Tab is dynamically created but not added to the model.
		if(index > tabList.size())
		{
			index = index - 2;
		} else if(index == tabList.size())	 // <New Simulation Tab> no handling
		{
			--index;
		}

		// Avoid IndexOutOfBoundsException if current tab selection is the blank one.
		if(index == -1)
		{
			// A pane selection of -1 falls back to the first series tab.
			index = 0;
		}
		String tabDisplayName = tabList.get(index).getDisplayName();
		// Every call also records the selected tab's display name on the value object, so callers
		// like handleNameChange update it as a side effect.
		model.getValObj().setTabName(tabDisplayName);
		return tabList.get(index);
	}
	
	/**
	 * This method returns the List of SDK Tabs that are loaded on to the Series
	 * Tabbed Pane
	 * 
	 * @return tabList the List of tabs
	 */
	public List<AbstractTab> getTabList()
	{
		return this.tabList;
	}
	public void setEmptyTab(NoTargetTab baseTab) throws SDKException
    {
        // A null tab is ignored. The tab goes into the pane but not tabList, so getSelectedTab and
        // handleTabRemoved never count it.
        if (baseTab != null)
        {
            // only add the baseTab when the tabList is empty
            if (tabList.size() > 0)
            {
                throw new SDKException();
            }
            JComponent c = baseTab.getWidget();
            String title = baseTab.getDisplayName();
            addTab(title, null, c, title);
        }
    }
    /**
     * Set the target tab the pane
     * @param baseTab
     */

    public void setTargetTab(TargetTab baseTab)
    {
        // The adder and the "<New Target>" placeholder below are set up even when baseTab is null.
        if (baseTab != null)
        {
            JComponent c = baseTab.getWidget();
            tabList.add(baseTab);
            addTab(baseTab.getDisplayName(), null, c, ResMgr.getMessage(
                    CLASS, 269, "Target"));
            if(!targetTabsList.contains(baseTab))
            targetTabsList.add(baseTab);
        
        }
        adder = new SimulationSeriesAdder(dmMgr,model);
        setTabAdder(adder, ResMgr.getMessage(CLASS, 49418, "<New Simulation>"));
        // Inserting at tabList.size() puts the widgetless "<New Target>" tab directly after the
        // series tabs; the mouse listener in init watches that pane index.
        int index = tabList.size();
        insertTab(ResMgr.getMessage(CLASS, 21381, "<New Target>"), null, null,
                ResMgr.getMessage(CLASS, 88476, "Target Tab"), index) ;
       
    }
    
    public void showNewTarget(DataMatchingModel model)
    {
    	// The wizard returns null on cancel or failure, and then no tab is added.
    	if(Tadder!=null)
    	{
    		TargetTab tab=Tadder.getNewTargetTab(this);
    		if(tab!=null)
    		{
    			addTargetTab(tab,model);
    		}
    	}
    }
    
	
	/**
	 * Load a simulation tab into the tabbed pane
	 * 
	 * @param simulationTab
	 *    SimulationTab to be added
	 */
	public void addSimulationTab(SimulationTab simulationTab)
	{
		// Inserts before the last pane tab, so the trailing adder tab stays last.
		addSimulationTab(simulationTab, getTabCount() - 1);
	}
	
	
	public void addTargetTab(TargetTab simulationTab,DataMatchingModel model)
	{
		if (!targetTabsList.contains(simulationTab))
		{
			targetTabsList.add(simulationTab);			
		}		
		// The series must already be in the model's target list, since its position there is used
		// as the insertion index. With 2 target descriptions the tab goes to index 1.
		addTargetTab(simulationTab,model.getTargetDescriptionList().size()-1,model);		
	}
	
	
	/**
	 * Insert a simulation tab into the tabbed pane at the index
	 * 
	 * @param simulationTab
	 *    SimulationTab to be inserted
	 * @param index
	 *    Index at which the tab is inserted
	 */
	public void addSimulationTab(SimulationTab simulationTab, int index)
	{
		// A null tab means the wizard was cancelled or failed: the selection goes back to the
		// previous tab and no index is used.
		if(simulationTab == null)
		{
			selectPreviousTab();
			
			model.getValObj().getSimulationCombo().setSelectedItem("Select Target");
			return;
		}
		
		// The same index is used for tabList and the pane, so both must stay in step.
		tabList.add(index, simulationTab);
		
		String tab = simulationTab.getDataSeriesDescription().getSeriesName();
		String dispName=simulationTab.getDisplayName();
		JComponent comp = simulationTab.getWidget();
		comp.setName(dispName);
		
		
		// Selection handling is turned off while the tab is inserted and the insert event is
		// fired. It is turned back on before setSelectedIndex, so only the explicit selection
		// below is handled.
		setIgnoreSelection(true);
		insertTab(dispName, null, comp, tab, index);
		fireTabChangeEvent(new TabChangeEvent(comp, dispName, index,TabChangeEvent.TAB_INSERTED));
		setIgnoreSelection(false);
		
		// Select the newly added tab.
		// Ensuring that, be it the newly opened tab or newly added tab,
		// model.dataSeriesDescriptionList is updated from a single location.
		setSelectedIndex(index);
		
		// The combo goes back to its prompt after every add.
		model.getValObj().getSimulationCombo().setSelectedItem("Select Target");
		
	}
	
public void addTargetTab(TargetTab simulationTab, int index, DataMatchingModel model)
	
	{
		if(simulationTab == null)
		{
			selectPreviousTab();
			return;
		}
		
		tabList.add(index, simulationTab);
		
		String tab = simulationTab.getDataSeriesDescription().getSeriesName();
		String dispName=simulationTab.getDisplayName();
		JComponent comp = simulationTab.getWidget();
		comp.setName(dispName);
		
		
		setIgnoreSelection(true);
		insertTab(dispName, null, comp, tab, index);
		fireTabChangeEvent(new TabChangeEvent(comp, dispName, index,
		        TabChangeEvent.TAB_INSERTED));
		setIgnoreSelection(false);
		
		// Select the newly added tab.
		// Ensuring that, be it the newly opened tab or newly added tab,
		// model.dataSeriesDescriptionList is updated from a single location.
		setSelectedIndex(index);
				
	}
/**
 * Unlike addTargetTab, this adds the tab to the pane only; tabList and targetTabsList are left as
 * they are.
 */
public void addTargetFromNoTargetTab(TargetTab simulationTab, int index, DataMatchingModel model)
{
	if(simulationTab == null)
	{
		selectPreviousTab();
		return;
	}
	
	
	String tab = simulationTab.getDataSeriesDescription().getSeriesName();
	String dispName=simulationTab.getDisplayName();
	JComponent comp = simulationTab.getWidget();
	comp.setName(dispName);
	
	
	setIgnoreSelection(true);
	insertTab(dispName, null, comp, tab, index);
	fireTabChangeEvent(new TabChangeEvent(comp, dispName, index,
	        TabChangeEvent.TAB_INSERTED));
	setIgnoreSelection(false);
	
	// Select the newly added tab.
	// Ensuring that, be it the newly opened tab or newly added tab,
	// model.dataSeriesDescriptionList is updated from a single location.
	setSelectedIndex(index);
			
}
	
	public void insertNewTab(int dragIndex)
	{
		 // count is the last pane index; drag indexes outside 0..count are ignored.
		 int count=getTabCount()-1;
		 if(dragIndex>=0 && dragIndex<=count)
		 {		 
		 	 int currSelection=getSelectedIndex();
		 	 int max=getTabList().size();
		 	 
		 	 
			 /* If blank tab is currently Selected and 
			  * number of tabs for the current target is greater than 0
			  * allow the adder to generate a tab
			  */		 	 
			 if((count==currSelection) && (getTabList().size()!=0))
			 {
				// The new tab goes one position before dragIndex: dragIndex 4 inserts at 3.
				addSimulationTab(adder.getNewSimulationTab(this),Math.max(dragIndex-1, 0));
			 }
			 else
			 {
				 /* If no tabs exist, do nothing*/
				 if(getTabList().size()==0)
				 {
					 return;
				 }
				 
				
			 	 /* If tab currently selected is a target one
			 	  * call showNewTarget() dialog
			 	  */
				 if(getSelectedTab().getDataSeriesDescription().getSeriesName().indexOf("Target")!=-1)
				 {
					 showNewTarget(model);					 
				 }

				 else
				 {
					 addSimulationTab(adder.getNewSimulationTab(this),Math.max(dragIndex-1, 0));
				 }
			 }
			 

		 }
	}
	
	/**
	 * Handle what happens when a tab is removed by pressing
	 * the X.
	 * @param index integer representing the index of the tab
	 * which is being removed.
	 */
	public void handleTabRemoved(int index)
	{		
		/* test index range */
		if ((index > -1) && (index < tabList.size()))
		{
			// Only series tabs are in range; placeholder tabs beyond tabList are ignored.
			model.getValObj().setDataEdited(false);
			NameValueMgr nvMgr = null;
			
			DataSeriesFoundation seriesFoundation = null;
			// The tab leaves tabList first, so the pane index and tabList index match only for
			// tabs at or before index.
			DataSeriesDescription seriesDescription = tabList.remove(index).getDataSeriesDescription();
			
			
			String dSeriesName = seriesDescription.getSeriesName();
			if(dSeriesName.startsWith("Target"))
			{
				// The name-value manager is fetched before removeTarget or removeSimulation below
				// discard the series.
				nvMgr = dmMgr.targProperties(dSeriesName);				
			}else 
			{
				nvMgr = dmMgr.simulationProperties(dSeriesName);
			}
			
			/**
			 * This is needed so that we can perform DataModelSeriesFilter cleanup
			 */
			try
			{
				if(dSeriesName.startsWith("Target"))
				{
					seriesFoundation = model.getTargetFoundation(seriesDescription);
				} else
				{
					seriesFoundation = model.getSimulationFoundation(seriesDescription);
				}
				DataModelSeriesFilter seriesFilter =
					model.getDataFilter(seriesDescription);
			
				/*
				 * Remove all of the XY variables from the model component here
				 */
				seriesFoundation.getDataSourceX().remove(dmMgr.getFoundation(), nvMgr);
				seriesFoundation.getDataSourceY().remove(dmMgr.getFoundation(), nvMgr);
				seriesFilter.remove(dmMgr.getFoundation(), nvMgr);
			} catch (Exception e)
			{
				// A failed cleanup is only logged; the series is still removed from the manager
				// and the model below.
				SysLog.log(3, e, new IString(CLASS, 49161, 
				        "Failed to remove the data set {0} from the component",
				        seriesDescription.getSeriesDisplayName()));
			}
			
			if(dSeriesName.startsWith("Target"))
			{
				dmMgr.removeTarget(dSeriesName);			
			} else
			{
				dmMgr.removeSimulation(dSeriesName);
			}
			
			/**
			 * add the removed tab variables to a list so that if 
			 * undo is done they can be re created
			 */
			model.getRemovedTabVaiablesList().addAll(removeVariables(dSeriesName));
			if(seriesDescription.getSeriesName().startsWith("Target"))
			{
				// Only target tabs record their display name as the removed tab name.
				model.setRemovedTabName(seriesDescription.getSeriesDisplayName());
			}
		
			
			model.removeDataSeriesOnTabDelete(seriesDescription);
			
			// Used the series name to facilitate Undo/Redo for Simulation
			model.getValObj().getSimulationCombo().removeItem(seriesDescription.getSeriesName());
		} // end if
	}
	
	/**
	 * Handle what happens if a user selected name change for the current data
	 * series tab in the case that the user changed the name of the tab using
	 * the rename value object interface.
	 * 
	 */
	public void handleNameChange(String newName)
	{
		try
		{
			DataSeriesDescription seriesDescription = getSelectedTab()
			        .getDataSeriesDescription();
			String name = seriesDescription.getSeriesName();
			// setting name display name map
			model.getValObj().getNameDisplayNameMap().put(name, newName);
			NameValueMgr nvMgr = null;
			if(seriesDescription.getSeriesName().startsWith("Target"))
				nvMgr = dmMgr.targProperties(seriesDescription.getSeriesName());
			else
				nvMgr = dmMgr.simulationProperties(seriesDescription.getSeriesName());
			
			// SDK Method
			seriesDescription.setSeriesDisplayName(newName, nvMgr);
			
		}
		catch (SDKException e)
		{
			SysLog.log(3, e, new IString(CLASS, 1770, 
			        "Failed to commit the name {0} for the current tab", newName));
		}
	}
	// Used for Tab Remove/Rename.
	private void init()
	{
		// Insert and reorder are turned off at the pane level. New tabs come only through the
		// adders and the mouse listener.
		setShowPopup(true);
		setTabRemoveAllowed(true);
		setTabRenameAllowed(true);
		setTabInsertAllowed(false);
		setTabReorderAllowed(false);
		/* The simulation adder is not created here;
         * it is created when it is needed.
         */
		
		Tadder = new TargetSeriesAdder(dmMgr, model);
	
		addMouseListener(new MouseAdapter()
		{

			public void mousePressed(MouseEvent e)
			{
				// Any of the three buttons pressed while the pane tab at tabList.size() is
				// selected opens the target wizard. That is the "<New Target>" placeholder
				// inserted by setTargetTab. Each branch checks both the modifier mask and
				// getButton, so only the pressed button triggers.
				int modifiers = e.getModifiers();
				if ((modifiers & (InputEvent.BUTTON1_MASK)) == InputEvent.BUTTON1_MASK)
				{
					if(e.getButton()==MouseEvent.BUTTON1)
                    {						
						ETabbedPane tabbedPane = (ETabbedPane)e.getSource();
						
						if((getTabList().size()!=0) && (tabbedPane.getSelectedIndex()==getTabList().size()))
						{
							showNewTarget(model);
						}
                    }
					
				}
				/* If this is the middle mouse button call the showNewMethod
				 * if the currently selected tab is the add blank 
				 * 
				 */				
				if ((modifiers & (InputEvent.BUTTON2_MASK)) == InputEvent.BUTTON2_MASK)
				{
                    if(e.getButton()==MouseEvent.BUTTON2)
                    {						
						ETabbedPane tabbedPane = (ETabbedPane)e.getSource();
						if((getTabList().size()!=0) &&(tabbedPane.getSelectedIndex()==getTabList().size()))
						{
							showNewTarget(model);
						}
                    }
				}
				
				/* Same thing for the right mouse button as above*/
				if ((modifiers & (InputEvent.BUTTON3_MASK)) == InputEvent.BUTTON3_MASK)
				{
                    if(e.getButton()==MouseEvent.BUTTON3)
                    {						
						ETabbedPane tabbedPane = (ETabbedPane)e.getSource();
						if((getTabList().size()!=0) && (tabbedPane.getSelectedIndex()==getTabList().size()))
						{
							showNewTarget(model);
						}
                    }                   
				}
				
			}
			
			// Releases have no effect.
			public void mouseReleased(MouseEvent e)
			{
				
				if (javax.swing.SwingUtilities.isLeftMouseButton(e))
				{				
				}
								
				if (javax.swing.SwingUtilities.isMiddleMouseButton(e))
				{
				}				
				if (javax.swing.SwingUtilities.isRightMouseButton(e))
				{
				}
				
			}
			
		});
	}
	
	
    /**
     * Collect the variables of the component that belong to the data series
     * of the removed tab.
     * 
     * @param seriesName - the name of the data series.
     */
    public List<DtVariable> removeVariables (String seriesName)
    {
        // Only collects variables; nothing is removed from the component here. If the parameter
        // list cannot be read, the failure is logged and an empty list is returned.
        DtComponent component = model.getValObj().getDtComponent();
        
        List<DtVariable> variablesToRemove = new ArrayList<DtVariable>();
        List<DtVariable> varList = new ArrayList<DtVariable>();
        
        try
        {
        	varList = component.getParameterList();
        } catch (DtModelException e)
        {
            SysLog.log(3, e, ResMgr.getMessage(CLASS, 79254,
                    "Unable to get variable list from the component"));
        }
        
        
        String name;

        //remove the Neutral target functions variables.
        for (TargetFunction val : TargetFunction.values())
        {
            for (int j = 0; j < varList.size(); j++)
            {
                // Exact name match on "<function>_<seriesName>", so for series "Sim1" a variable
                // ending in "_Sim10" does not match. Variables already collected are skipped.
                name = val.toString() + "_" + seriesName;

                // if the name the same as a variable in the list,
                // and the name contains the series name and the 
                // list of variables to be removed is not already
                // containing the variable, add it to the list.
                if (name.equals(varList.get(j).getName())
                    && name.contains(seriesName)
                    && !variablesToRemove.contains(varList.get(j)))
                {
                    variablesToRemove.add(varList.get(j));
                }
            }
        }
        
        //remove the simulation functions variables.
        for (SimulationFunction val : SimulationFunction.values())
        {
            for (int j = 0; j < varList.size(); j++)
            {
                name = val.toString() + "_" + seriesName;
                // if the name the same as a variable in the list,
                // and the name contains the series name and the 
                // list of variables to be removed is not already
                // containing the variable, add it to the list.
                if (name.equals(varList.get(j).getName())
                    && name.contains(seriesName) 
                    && !variablesToRemove.contains(varList.get(j)))
                {
                    variablesToRemove.add(varList.get(j));
                }
            }
        }
        
        //remove the comparison functions variables
        for (ComparisonFunction val : ComparisonFunction.values())
        {
            for (int j = 0; j < varList.size(); j++)
            {
                name = val.toString() + "_" + seriesName;
                // if the name the same as a variable in the list,
                // and the name contains the series name and the 
                // list of variables to be removed is not already
                // containing the variable, add it to the list.
                if (name.equals(varList.get(j).getName()) 
                    && name.contains(seriesName) 
                    && !variablesToRemove.contains(varList.get(j)))
                {
                    variablesToRemove.add(varList.get(j));
                }
            }            
        }
        
        return variablesToRemove;
    }
	
	


}
