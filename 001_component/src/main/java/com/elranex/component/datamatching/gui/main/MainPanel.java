package com.elranex.component.datamatching.gui.main;

import com.elranex.common.gui.event.TabChangeEvent;
import com.elranex.common.gui.event.TabChangeListener;
import com.elranex.component.calculation.ValueObject;
import com.elranex.component.datamatching.api.model.DataModelEvent;
import com.elranex.component.datamatching.api.model.DataModelListener;
import com.elranex.component.datamatching.api.series.DataSeriesDescription;
import com.elranex.component.datamatching.common.DMManager;
import com.elranex.component.datamatching.gui.common.Widget;
import com.elranex.component.datamatching.gui.main.tabs.AbstractTab;
import com.elranex.component.datamatching.gui.main.tabs.NoTargetTab;
import com.elranex.component.datamatching.gui.main.tabs.SeriesTabbedPane;
import com.elranex.component.datamatching.gui.main.tabs.SimulationTab;
import com.elranex.component.datamatching.gui.main.tabs.TargetTab;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.VariableException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class is the container for the various data series tables ( target and simulations ).
 * The data is in a JTabbedPane, one data series per tab.
 * <p>
 * This class is responsible for seeing that all data series can be shown correctly as 
 * tabs on the tab panel.
 */
public class MainPanel implements Widget 
{
  private static final transient Class<MainPanel> CLASS = MainPanel.class;

  private final DataMatchingModel  model;
  private final DMManager<DtComponent> dmMgr;
  private boolean hasNoTarget = false;
  private final SeriesTabbedPane tabbedPane;


  /**
   * Panel constructor.
   */
  public MainPanel( DMManager<DtComponent> dmMgr, DataMatchingModel model ) throws SDKException
  {
    // Save reference to the model.
    this.model = model;
    this.dmMgr = dmMgr;

    tabbedPane = new SeriesTabbedPane( dmMgr, model );
    // The pane is registered on the value object before init, because the remove check reads the
    // selected tab through it.
    model.getValObj().setSerTabbedPane( tabbedPane );
    
    init();
  }


  /**
   * Get the tabbed panel widget.
   */
  public JComponent getWidget()
  {
    return tabbedPane;
  }


  /**
   * Return a descriptive name of this panel.
   */
  public String getDisplayName()
  {
    return ResMgr.getMessage(CLASS, 70214, "Main Data Matching Panel");
  }


  /**
   * This method is called from the data model to notify this class that the 
   * model has changed.
   * Tell all of tabs what has happened.
   */
  public void modelChange( final DataModelEvent event )
  {
    // Every tab receives each model event, in tab-list order.
    for ( final AbstractTab tab : tabbedPane.getTabList() )
    {
      tab.modelChange( event );
    }
  }

  
  /**
   * Listen for tab selection changes.  Refresh the simulation and target combos
   * for the newly selected tab.
   */
  private final ChangeListener tabSelectionListener = new ChangeListener()
  {
    public void stateChanged( final ChangeEvent e )
    {
      tabChange();
    }
  };

  
  private void tabChange()
  {
        AbstractTab selectedTab = tabbedPane.getSelectedTab();
        JComboBox comboBox = model.getValObj().getSimulationCombo();
        // Rebuilt on every selection change. With targets A and B the items become "Select
        // Target", A, B; with no targets the combo stays empty.
        comboBox.removeAllItems();
        
        List<String> displayName = new ArrayList<String>();
        for (DataSeriesDescription p : model.getTargetDescriptionList())
        {
          List<String> comList = new ArrayList<String>();            
          for (int i = 0; i < comboBox.getItemCount(); i++)
          {
              comList.add((String)comboBox.getItemAt(i));
          }
          
          // Adds the "Select Target" prompt only once, ahead of the first target name.
          if (!comList.contains(ResMgr.getMessage(CLASS, 96596, "Select Target")))
          {
            comboBox.addItem(ResMgr.getMessage(CLASS, 96596, "Select Target"));
          }
          
          comboBox.addItem(p.getSeriesDisplayName());
          
        }
    // Any series whose name contains "Target" turns off compare mode.
    if(selectedTab.getDataSeriesDescription().getSeriesName().indexOf("Target") != -1)
    {
      model.setCompareTab(false);
    }
    if (selectedTab.getDataSeriesDescription().getSeriesName().startsWith("Simulation")
        && model.getValObj().getTargetCombo() != null)
    {
      
      List<String> targetCombo = new ArrayList<String>();
      List<DataSeriesDescription> targetDesList = model.getTargetDescriptionList();
      // Each simulation tab has its own target combo, looked up by series name and refilled with
      // the prompt plus every target.
      JComboBox targttCombo = model.getValObj().getTabComboBoxMap().get(selectedTab.getDataSeriesDescription().getSeriesName());
      String targetForSelSim = null;
      Object selectedTargetSeries = null;
      targttCombo.removeAllItems();
      targttCombo.addItem(ResMgr.getMessage(CLASS, 96596, "Select Target"));
      for (DataSeriesDescription des : targetDesList)
      {
        targttCombo.addItem(des.getSeriesDisplayName());
      }
      String simulname = selectedTab.getDataSeriesDescription().getSeriesName();
      try
      {
        // A target from the interpolation map takes precedence over the model's own association.
        if (model.getValObj().getTargetSimMapInterp().containsKey(simulname))
        {
          targetForSelSim = model.getValObj().getTargetSimMapInterp().get(simulname);
        }
        else
          targetForSelSim = model.getTargetForSimulation(simulname);
        
      }
      catch (VariableException varf)
      {
        // On failure the target stays null and the error is only logged.
        SysLog.log(3, varf, ResMgr.getMessage(CLASS, 67601, "Unable to get target associated with simulation"));
      }
            
      selectedTargetSeries = model.getSelectedTargetDataSeries(targetForSelSim).getSeriesDisplayName();
      
      targttCombo.setSelectedItem(selectedTargetSeries);
  
    }

    if (selectedTab != null)
    {
      selectedTab.setSelectedSubTab(); 
    }
  }
  
  /**
   * Listen for tab change events received from the tabbed data pane.
   */
  private final TabChangeListener tabChangeListener = new TabChangeListener()
  {
  	public boolean ignoreEvents = false;

    public boolean canMoveTab( final int i, final int j )
    {
    	return false;
	  }


    public boolean canRemoveTab( final int tabIndex ) 
    {
      final ValueObject valObj = model.getValObj();
      // The last two tab positions can never be removed, whatever the tab type.
      if (tabIndex <= tabbedPane.getTabCount() -3)
      {
      // The target check below uses the name of the tab at tabIndex.
      String tabName = tabbedPane.getTabList().get(tabIndex).getDataSeriesDescription().getSeriesName();
      // Tab 0 is removable only while the no-target placeholder is shown and other tabs exist; the
      // flag is cleared so this happens once.
      if((tabbedPane.getTabCount() > 1)&&(tabIndex == 0 ))
      {
        if(hasNoTarget && (tabbedPane.getTabList().size() != 1))
        {
          hasNoTarget = false;
          return true;
        }
        else
          return false;
      }
      
      if(tabName.indexOf("Target") != -1)
      {
        boolean success = true;
        String selTarget = null;
        String SimulationName = null;
       // A target cannot be removed while any simulation still refers to it.
       for (DataSeriesDescription tabDes : model.getSimulationDescriptionList())
      {
        String simName = tabDes.getSeriesName();
      
        // When the interpolation map has no entry for the simulation, the model is asked; otherwise
        // the target from the map is used.
        if(!valObj.getTargetSimMapInterp().containsKey(simName))
        {
          try
          {
            selTarget = model.getTargetForSimulation(simName);
            SimulationName = simName;
          }
        catch (VariableException e)
        {
          SysLog.log(3, e, ResMgr.getMessage(CLASS, 69082, "Failed to get target associated with {0}", simName));
          
        }
        }
        else
        {
          if(valObj.getTargetSimMapInterp().containsKey(simName))
          {
             selTarget = valObj.getTargetSimMapInterp().get(simName);
             SimulationName = simName;
          }
        }
        if (tabName.equals(selTarget))
        {
          success = false;
          break;
        }
      }
       if(!success)
        JOptionPane.showMessageDialog(null, ResMgr.getMessage(CLASS, 24601, "Cannot delete the selected target as it has been used to create {0}", SimulationName));
       return success;
       }
      else
        return true;
      }
      else
        return false;
    }

  	

	  public boolean canRenameTab( final int tabIndex, final String name ) 
    {
      // Renaming is refused only when there are no tabs.
      if (tabbedPane.getTabList().size() == 0)
       return false;
      return true;
    }
  	
  	
	  public void tabChanged( final TabChangeEvent event ) 
    {
    	if (ignoreEvents)
    	{
    	  return;
    	}
    	
      final int changeType = event.getChangeType();
      
      if ( changeType == TabChangeEvent.TAB_REMOVED )
      {
    	// Removing tab 0 is not forwarded to the tabbed pane.
    	if (event.getTabIndex() == 0)
      {
      return;
     }
    	tabbedPane.handleTabRemoved( event.getTabIndex() );
      }
      else if ( changeType == TabChangeEvent.TAB_RENAMED)
      {
      	tabbedPane.handleNameChange(event.getTabName());
      }
    }
  };

  
  /**
   * This class listens for changes to the data model and passes each change
   * on to all of the tabs.
   */
  private final DataModelListener dataModelListener = new DataModelListener()
  {
    public void dataModelChanged( final DataModelEvent event )
    {
      modelChange( event );
    }
  };

  /**
   * This method initializes the panel with tabs representing the data series.
   * @throws SDKException if the tabs cannot be created
   */
  private void init() throws SDKException 
  {
    // With no targets, a placeholder tab is shown and no simulation tabs are built.
    if(model.getTargetDescriptionList().size() == 0)
    {
      final NoTargetTab tab = new NoTargetTab( tabbedPane, dmMgr, model );
      tabbedPane.setEmptyTab(tab);
      hasNoTarget = true;
    }
    else
    {
      try 
      {
        // Tab order is fixed here: the first sorted target goes through setTargetTab, the other
        // targets take positions 1, 2 and so on, and simulations follow them. With three targets,
        // targets take 0 to 2 and simulations start at 3.
        int lastTargetTab = 1;
        
        List<DataSeriesDescription> targetDes = model.getTargetDescriptionList();
        Collections.sort(targetDes);
        for (DataSeriesDescription des : targetDes)
        {
          if(des == targetDes.get(0))
          {
            final TargetTab targetTab = new TargetTab( dmMgr, model, des );
            tabbedPane.setTargetTab(targetTab);
          }
          else
          {
            final TargetTab targetTab = new TargetTab( dmMgr, model, des );
            tabbedPane.addTargetTab( targetTab, lastTargetTab, model);
            lastTargetTab++;
          }
         }
        // Starts one below the target count because it is pre-incremented, so the first simulation
        // lands just after the last target.
        int lastSimTab = targetDes.size() - 1;
        List<DataSeriesDescription> simDes = model.getSimulationDescriptionList();
        Collections.sort(simDes);
        for  (DataSeriesDescription des : simDes)
        {
          final SimulationTab tab = new SimulationTab( dmMgr, model, des );
          tabbedPane.addSimulationTab( tab, ++lastSimTab );
        }
        tabbedPane.setSelectedIndex( 0 );
        tabChange();
      } catch ( Exception ex ) 
      {
        // Any failure while building tabs is wrapped as SDKException, and the listeners below are
        // then never registered.
        throw new SDKException( ex, ResMgr.getMessage(CLASS, 2677, "") );
      }
    }
    // Listeners are added only after the tabs are built, so building them and selecting tab 0 does
    // not fire tabChange; it is called explicitly above instead.
    tabbedPane.addChangeListener( tabSelectionListener );
    tabbedPane.addTabChangeListener( tabChangeListener );
    model.addDataModelListener( dataModelListener );  
    
  }
}
