/*
 * Edits how a component runs on a grid: the choice is no grid, one of the "Grid" plug-in
 * metamodels found for the component, a custom script, or an Abaqus queue. loadParameters copies
 * the component's properties into the widgets, and saveParameters writes them back. Changing the
 * grid type calls handleGridType, which shows only the sub-panels that type needs. The script
 * buttons build a batch or shell script into the text area. mmToGridOptions holds one options
 * panel per plug-in metamodel; it is filled during load or selection and read again during save
 * and script generation.
 */
package com.elranex.component.abaqus.gui;

import com.elranex.common.gui.EComboBox;
import com.elranex.common.gui.entryfields.IntegerTextField;
import com.elranex.common.i18n.IString;
import com.elranex.component.abaqus.AbaqusEditorInterface;
import com.elranex.component.abaqus.util.AbaqusConstants;
import com.elranex.component.abaqus.util.GridType;
import com.elranex.component.abaqus.util.MachineType;
import com.elranex.component.abaqus.util.MultipleCAE;
import com.elranex.sdk.grid.GridOptionsPanel;
import com.elranex.sdk.grid.GridPlugin;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.metamodel.exceptions.MetaModelException;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtPlugin;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtUtils;
import com.elranex.sdk.pse.SysFiper;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.runtime.Plugin;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class GridTab extends JPanel
{
   /**
    * Key passed to ResMgr and IString so that messages and log entries are looked up under this
    * class.
    */
   private static final transient Class CLASS = GridTab.class;
   
   private static final long serialVersionUID = 1L;
   
   // Legacy value of the grid system type, loaded as CUSTOM.
   private static final String LEGACY_GRID_SYSTEM_LSF = "LSF";
   /**
    * Name prefix of the config scripts that getUserDefinedScript looks for; a file with exactly
    * this name (ignoring case) is also its fallback choice.
    */
   private static final String DEFAULT_SCRIPT_NAME = "AbqLSFScript";
   /**
    * Name endings accepted for a Windows target; they are compared against lower-cased file names
    * with endsWith, so "AbqLSFScript.BAT" matches "bat".
    */
   private static final String[] WIN_SCRIPT_EXT =
   { "bat", "txt" };
   /**
    * Name ending accepted when the target machine name starts with "Linux32" or "Linux64".
    */
   private static final String[] NIX_SCRIPT_EXT =
   { "sh" };
   
   /**
    * Modes for generateGenericScript: custom mode rewrites the command for a queue and prepends a
    * bsub call, while plug-in mode leaves it as is.
    */
   private static final int MODE_CUSTOM = 0;
   private static final int MODE_PLUGIN = 1;
   
   private static final int TARGET_TYPE_ANY = 0;
   /**
    * The target type decides the script header, whether "call " prefixes commands, whether
    * parentheses are escaped, and which line endings the finished script gets.
    */
   private static final int TARGET_TYPE_WINDOWS = 1;
   private static final int TARGET_TYPE_UNIX = 2;
   
   /**
    * Supplies the component being edited, the input and output paths, the Abaqus command lines and
    * the job name from the input tab.
    */
   private AbaqusEditorInterface parent;
   
   /**
    * Options panel for each plug-in metamodel, created at most once per metamodel by
    * loadParameters or handleGridType. saveParameters and generateGenericScript call apply() on
    * the entry for the selected metamodel, so that entry must exist before they run. Keys rely on
    * MetaModel equality.
    */
   private Map<MetaModel, GridOptionsPanel> mmToGridOptions = new HashMap<MetaModel, GridOptionsPanel>();
   
   /**
    * Each item carries a GridTypeWrapper as its app data, and every reader of the selection casts
    * it back to one.
    */
   private EComboBox gridTypeChooser = new EComboBox();
   /**
    * App data is the machine-name prefix before "Abq". It is joined with the release combo's data
    * to form a MachineType name.
    */
   private EComboBox cmbTargetMachine = new EComboBox();
   private EComboBox cmbTargetAbaqusVersion = new EComboBox();
   /**
    * Holds the script that saveParameters stores in the "lsfScript" property for custom and
    * plug-in types.
    */
   private JTextArea cmdScript = new JTextArea();
   private JPanel scriptEditorPanel = new JPanel();
   private JPanel pluginEditorPanel = new JPanel(new BorderLayout());
   private JPanel queueEditorPanel = new JPanel();
   private JTextField queueTxt = new JTextField();
   private IntegerTextField numCpus = new IntegerTextField(0, false);
   /**
    * Takes the spare vertical space whenever the script panel is hidden; handleGridType switches
    * it.
    */
   private JPanel fillerPanel = new JPanel();
   
   private FilenameFilter filenameFilter = new FilenameFilter()
   {
      public boolean accept(File dir, String name)
      {
         return null != name && name.startsWith(DEFAULT_SCRIPT_NAME);
      }
   };
   
   /**
    * Reads the chooser's current selection on each item event rather than the event's item, so the
    * panels always follow what is selected now.
    */
   private ItemListener gridTypeListener = new ItemListener()
   {
      public void itemStateChanged(ItemEvent e)
      {
         GridTypeWrapper wrapper = (GridTypeWrapper) gridTypeChooser.getSelectedAppData();
         handleGridType(wrapper);
      }
   };
   
   private ActionListener generateBtnListener = new ActionListener()
   {
      public void actionPerformed(ActionEvent e)
      {
         generateScript();
      }
   };
   
   private ActionListener clearBtnListener = new ActionListener()
   {
      public void actionPerformed(ActionEvent e)
      {
         clearScript();
      }
   };
   
   /**
    * Combo item that pairs a GridType with a metamodel. Only PLUGIN items have a metamodel; every
    * other type has null.
    */
   private class GridTypeWrapper
   {
      private final GridType gridType;
      private final MetaModel metaModel;
      
      /**
       * Refuses null and PLUGIN, because a plug-in item cannot exist without its metamodel.
       */
      public GridTypeWrapper(GridType gridType)
      {
         if (null == gridType || gridType == GridType.PLUGIN)
         {
            throw new IllegalArgumentException(ResMgr.getMessage(CLASS, 21812, "The GridType, {0}, was not valid", gridType));
         }
         
         this.gridType = gridType;
         this.metaModel = null;
      }
      
      /**
       * Accepts only a metamodel of type "Grid". A MetaModelException from the type check is
       * rethrown as IllegalArgumentException, so every rejection reaches the caller as the same
       * exception type.
       */
      public GridTypeWrapper(MetaModel metaModel)
      {
         try
         {
            if (null == metaModel || !metaModel.isOfType("Grid"))
            {
               throw new IllegalArgumentException(ResMgr.getMessage(CLASS, 44078, "The metamodel, {0}, was not valid", metaModel));
            }
            
            this.gridType = GridType.PLUGIN;
            this.metaModel = metaModel;
         }
         catch (MetaModelException e)
         {
            throw new IllegalArgumentException(ResMgr.getMessage(CLASS, 44078, "The metamodel, {0}, was not valid", metaModel), e);
         }
      }
      
      public GridType getGridType()
      {
         return gridType;
      }
      
      public MetaModel getGridMetaModel()
      {
         return metaModel;
      }
      
      /**
       * Plain types use their own display name. For a plug-in, the metamodel's name is used when
       * reading its display name fails.
       */
      public String getDisplayName()
      {
         if (null == metaModel)
         {
            return gridType.getDisplayName();
         }
         else
         {
            try
            {
               return metaModel.getDisplayName();
            }
            catch (MetaModelException e)
            {
               return metaModel.getName();
            }
         }
      }
      
      /**
       * Two plain items of the same type are equal; two PLUGIN items are equal only if their
       * metamodels are. This lets a wrapper built in loadParameters stand for the matching item
       * built in initialize.
       */
      @Override
      public boolean equals(Object o)
      {
         if (o instanceof GridTypeWrapper)
         {
            GridTypeWrapper gtw = (GridTypeWrapper)o;
            if (gtw.getGridType() == this.getGridType())
            {
               if (gtw.getGridType() == GridType.PLUGIN)
               {
                  return gtw.getGridMetaModel().equals(this.getGridMetaModel());
               }
               return true;
            }
         }
         
         return false;
      }
      
      /**
       * Matches equals: the metamodel is mixed into the hash only for PLUGIN, so equal wrappers
       * always get equal hashes.
       */
      @Override
      public int hashCode()
      {
         int hash = 17;
         
         hash = 31 * hash + this.getGridType().hashCode();
         
         if (this.getGridType() == GridType.PLUGIN)
         {
            hash = 31 * hash + this.getGridMetaModel().hashCode();
         }
         
         return hash;
      }
   }
   
   /**
    * parent must be assigned before initialize, which asks it for the component when looking up
    * plug-ins.
    */
   public GridTab(AbaqusEditorInterface parent)
   {
      super();
      this.parent = parent;
      initialize();
   }
   
   /**
    * Parses the field text as an int. Empty or non-numeric text throws NumberFormatException,
    * which saveParameters turns into a false result.
    */
   public long getNumCpus()
   {
      return Integer.parseInt(numCpus.getText());
   }
   
   public void setNumCpus(long n)
   {
      numCpus.setText(String.valueOf(n));
   }
   
   /**
    * NONE and ABAQUS have no target machine. Other types join the two combo values, for example
    * prefix "Linux64" and release "Abq612" give "Linux64Abq612".
    */
   public String getTargetMachineStr()
   {
      GridType gridType = ((GridTypeWrapper) gridTypeChooser.getSelectedAppData()).getGridType();
      if (gridType == GridType.NONE)
      {
         return MachineType.UnSpecified.toString();
      }
      else if (gridType == GridType.ABAQUS)
      {
         return MachineType.UnSpecified.toString();
      }
      
      return cmbTargetMachine.getSelectedAppData().toString() + cmbTargetAbaqusVersion.getSelectedAppData().toString();
   }
   
   /**
    * Writes the selected grid settings into the component's properties and returns false if any
    * step failed. The Grid plug-in slot is emptied first, so afterwards it holds a plug-in only
    * when PLUGIN is selected. Properties written before a failure are not undone.
    */
   public boolean saveParameters()
   {
      DtComponent component = parent.getComponent();
      String strTargetMachine;
      boolean success = true;
      try
      {
         DtScalarVariable gridSystemType = (DtScalarVariable) component.getProperty("gridSystemType");
         
         DtScalarVariable lsfScript = (DtScalarVariable) component.getProperty("lsfScript");
         DtScalarVariable queueName = (DtScalarVariable) component.getProperty("queueName");
         DtScalarVariable numberOfCpus = (DtScalarVariable) component.getProperty("numCpus");
         DtScalarVariable targetMachineVar = (DtScalarVariable) component.getProperty("targetMachineType");
         
         GridTypeWrapper gridTypeWrapper = (GridTypeWrapper) gridTypeChooser.getSelectedAppData();
         GridType gridType = gridTypeWrapper.getGridType();
         
         // Stores the type's string form; loadParameters turns it back with GridType.fromString.
         gridSystemType.getValueObj().setValue(gridType.toString());
         if (component.hasPlugin("Grid"))
         {
            component.removePlugin("Grid");
         }
         
         // No grid: script and queue are cleared and the machine is UnSpecified. The CPU property
         // keeps its old value.
         if (GridType.NONE == gridType)
         {            
            lsfScript.getValueObj().setValue("");
            queueName.getValueObj().setValue("");
            targetMachineVar.getValueObj().setValue(MachineType.UnSpecified.toString());
         }
         else if (GridType.ABAQUS == gridType)
         {
            // An unparsable CPU field marks the save as failed but does not stop the remaining
            // properties from being written.
            queueName.getValueObj().setValue(queueTxt.getText());
            try
            {
               numberOfCpus.getValueObj().setValue(getNumCpus());
            }
            catch (NumberFormatException e)
            {
               success = false;
            }
            
            lsfScript.getValueObj().setValue("");
            targetMachineVar.getValueObj().setValue(MachineType.UnSpecified.toString());
         }
         else
         {
            // CUSTOM and PLUGIN both store the chosen target machine and the script text, and
            // clear the queue.
            strTargetMachine = cmbTargetMachine.getSelectedAppData().toString()
                  + cmbTargetAbaqusVersion.getSelectedAppData().toString();
            targetMachineVar.getValueObj().setValue(strTargetMachine);
            // Linux targets get Unix line endings: every "\r\n" in the text area becomes "\n".
            // Other targets keep the text unchanged.
            if (strTargetMachine.toString().startsWith("Linux"))
            {
               lsfScript.getValueObj().setValue(cmdScript.getText().replaceAll("\r\n", "\n"));
            }
            else
            {
               lsfScript.getValueObj().setValue(cmdScript.getText());
            }
            
            queueName.getValueObj().setValue("");
            
            if (GridType.PLUGIN == gridType)
            {
               // Add the plug-in with its applied options to the "Grid" slot
               MetaModel mm = gridTypeWrapper.getGridMetaModel();
               // The panel's edits reach the plug-in only through apply(), so apply() has to run
               // before the plug-in's DtPlugin is added to the component.
               GridOptionsPanel optionsPanel = mmToGridOptions.get(mm);
               optionsPanel.apply();
               component.addPlugin(optionsPanel.getGridPlugin().getDtPlugin());
            }
         }
      }
      catch (Throwable t)
      {
         SysLog.log(3, t, ResMgr.getMessage(CLASS, 35909, "Failed to save \"Grid\" properties."));
         success = false;
      }
      
      return success;
   }
   
   /**
    * Fills the widgets from the component's grid properties. Any failure is logged, and the
    * widgets set before it keep their new values.
    */
   public void loadParameters()
   {
      DtComponent component = parent.getComponent();
      
      try
      {
         DtScalarVariable gridSystemType = (DtScalarVariable) component.getProperty("gridSystemType");
         
         DtScalarVariable lsfScript = (DtScalarVariable) component.getProperty("lsfScript");
         DtScalarVariable queueName = (DtScalarVariable) component.getProperty("queueName");
         DtScalarVariable numberOfCpus = (DtScalarVariable) component.getProperty("numCpus");
         DtScalarVariable targetMachineVar = (DtScalarVariable) component.getProperty("targetMachineType");
         
         String gridSystemType_str = gridSystemType.getValueObj().getAsString();
         String lsfScript_str = lsfScript.getValueObj().getAsString();
         String queueName_str = queueName.getValueObj().getAsString();
         long numberOfCpus_n = numberOfCpus.getValueObj().getAsInt();
         String targetMachineVar_str = targetMachineVar.getValueObj().getAsString();
         
         GridTypeWrapper gridTypeWrapper;
         // A stored string that GridType cannot parse is mapped to CUSTOM if it is the legacy LSF
         // value and to NONE otherwise. A garbled value therefore opens as "no grid".
         GridType gridType = GridType.fromString(gridSystemType_str);
         if (null == gridType)
         {
            // Check to see if we are loading a legacy Enum LSF
            if (gridSystemType_str.equals(LEGACY_GRID_SYSTEM_LSF))
            {
               // If so set the saved version of the type to CUSTOM
               gridType = GridType.CUSTOM;
            }
            else
            {
               // Otherwise fall back to NONE
               gridType = GridType.NONE;
            }
         }
         
         if (GridType.PLUGIN == gridType)
         {
            // The editor works on the plug-in returned by DtUtils.copyPlugin. Its options panel is
            // cached before handleGridType runs, so handleGridType reuses it instead of building
            // an empty one.
            DtPlugin dtPlugin = component.getPlugin("Grid");
            dtPlugin = DtUtils.copyPlugin(dtPlugin);
            final MetaModel mm = dtPlugin.getMetaModel();
            GridPlugin plugin = (GridPlugin) mm.getRuntimeClassInstance(Plugin.class);
            plugin.initEditor(dtPlugin);
            GridOptionsPanel optionsPanel = plugin.getOptionsPanel();
            optionsPanel.setGridPlugin(plugin);
            mmToGridOptions.put(mm, optionsPanel);
            gridTypeWrapper = new GridTypeWrapper(mm);
         }
         else
         {
            gridTypeWrapper = new GridTypeWrapper(gridType);
         }
         
         // handleGridType is called directly as well, so the panels match the loaded type whether
         // or not the selection change fires the listener.
         gridTypeChooser.setSelectedAppData(gridTypeWrapper);
         handleGridType(gridTypeWrapper);
         queueTxt.setText(queueName_str);
         cmdScript.setText(lsfScript_str);
         // A stored CPU count of zero or less is shown as 1.
         setNumCpus(numberOfCpus_n > 0 ? numberOfCpus_n : 1);
         
         MachineType machineType = MachineType.fromString(targetMachineVar_str);
         String targetMachineStr = "";
         String targetAbaqusVersionStr = "";
         
         // A machine name is split at "Abq": "Win64Abq612" gives "Win64" for the machine combo and
         // "Abq612" for the release combo. UnSpecified leaves both strings empty.
         if (0 != machineType.toString().compareTo("UnSpecified"))
         {
            targetMachineStr = machineType.toString().split("Abq")[0];
            targetAbaqusVersionStr = machineType.toString().substring(machineType.toString().indexOf("Abq"));
         }
         
         cmbTargetMachine.setSelectedAppData(targetMachineStr);
         cmbTargetAbaqusVersion.setSelectedAppData(targetAbaqusVersionStr);
      }
      catch (Throwable t)
      {
         SysLog.log(3, t, ResMgr.getMessage(CLASS, 32777, "Failed to load \"Grid\" properties."));
      }
      
   }
   
   /**
    * Shows the sub-panels the type needs. CUSTOM shows the script, ABAQUS the queue, and PLUGIN
    * both the plug-in options and the script; any other type hides all three. The layout is then
    * refreshed.
    */
   private void handleGridType(GridTypeWrapper wrapper)
   {
      GridType gridType = wrapper.getGridType();
      if (GridType.CUSTOM == gridType)
      {
         pluginEditorPanel.setVisible(false);
         scriptEditorPanel.setVisible(true);
         queueEditorPanel.setVisible(false);
         
      }
      else if (GridType.ABAQUS == gridType)
      {
         pluginEditorPanel.setVisible(false);
         scriptEditorPanel.setVisible(false);
         queueEditorPanel.setVisible(true);
      }
      else if (GridType.PLUGIN == gridType)
      {
         pluginEditorPanel.setVisible(true);
         scriptEditorPanel.setVisible(true);
         queueEditorPanel.setVisible(false);
         MetaModel mm = wrapper.getGridMetaModel();
         GridOptionsPanel optionsPanel = mmToGridOptions.get(mm);
         // First selection of a plug-in: a new "Grid" DtPlugin is created for the metamodel and
         // its options panel is cached. If this fails, an error dialog is shown, nothing is
         // cached, and the plug-in panel stays empty.
         if (null == optionsPanel)
         {
            try
            {
               GridPlugin plugin = (GridPlugin) mm.getRuntimeClassInstance(Plugin.class);
               DtPlugin dtPlugin = DtModelManager.createPlugin(mm, "Grid");
               plugin.initEditor(dtPlugin);
               optionsPanel = plugin.getOptionsPanel();
               optionsPanel.setGridPlugin(plugin);
               mmToGridOptions.put(mm, optionsPanel);
            }
            catch (Exception e)
            {
               ExceptionHandler.showError(this, e, new IString(CLASS, 91173, "Unable to get the GridOptionsPanel for the plug-in {0}", mm), new IString(
                     CLASS, 23605, "Plug-in UI Error"));
            }
         }
         
         // Clears the previous plug-in's options before showing this one, so only one options
         // panel is ever on screen.
         pluginEditorPanel.removeAll();
         if (null != optionsPanel)
         {
            pluginEditorPanel.add((Component) optionsPanel, BorderLayout.CENTER);
         }
      }
      else
      {
         pluginEditorPanel.setVisible(false);
         scriptEditorPanel.setVisible(false);
         queueEditorPanel.setVisible(false);
      }
      // Exactly one of the script panel and the filler is visible, so the extra height always goes
      // to one of them.
      fillerPanel.setVisible(!scriptEditorPanel.isVisible());
      this.invalidate();
      this.validate();
      this.repaint();
   }
   
   /**
    * Fills the text area with a script for the current type. CUSTOM uses a config script when one
    * is found and otherwise builds a generic custom script. PLUGIN builds a generic plug-in script
    * and passes it through MultipleCAE.validateCmd. Any other type leaves the script empty. Line
    * endings are then set for the target.
    */
   private void generateScript()
   {
      GridType gridType;
      String strTargetMachine;
      MachineType targetMachine;
      int targetType;
      
      String script = new String();
      gridType = ((GridTypeWrapper) gridTypeChooser.getSelectedAppData()).getGridType();
      
      // By default the target is Windows
      targetType = TARGET_TYPE_WINDOWS;
      if (GridType.CUSTOM == gridType)
      {
         // If a custom script is supplied
         // we copy it to the tab...
         script = getUserDefinedScript();
         
         // Otw we create a default
         if (null == script || 0 == script.length())
         {
            strTargetMachine = cmbTargetMachine.getSelectedAppData().toString() + cmbTargetAbaqusVersion.getSelectedAppData().toString();
            targetMachine = MachineType.fromString(strTargetMachine);
            targetType = TARGET_TYPE_WINDOWS;
            // Only machine names starting with "Linux32" or "Linux64" count as Unix; every other
            // machine stays Windows.
            if (targetMachine.toString().startsWith("Linux32") || targetMachine.toString().startsWith("Linux64"))
            {
               targetType = TARGET_TYPE_UNIX;
            }
            script = generateGenericScript(MODE_CUSTOM, targetType);
         }
      }
      else if (GridType.PLUGIN == gridType)
      {
         strTargetMachine = cmbTargetMachine.getSelectedAppData().toString() + cmbTargetAbaqusVersion.getSelectedAppData().toString();
         targetMachine = MachineType.fromString(strTargetMachine);
         targetType = TARGET_TYPE_WINDOWS;
         if (targetMachine.toString().startsWith("Linux32") || targetMachine.toString().startsWith("Linux64"))
         {
            targetType = TARGET_TYPE_UNIX;
         }
         String theScript = generateGenericScript(MODE_PLUGIN, targetType);
         theScript = MultipleCAE.validateCmd(theScript);
         script = theScript;
      }
      
      // Unix scripts lose every "\r". Windows scripts have every "\n" turned into "\r\n".
      if (targetType == TARGET_TYPE_UNIX)
         script = script.replaceAll("\r", "");
      else
         script = script.replaceAll("\n", "\r\n");
      
      cmdScript.setText(script);
   }
   
   private void clearScript()
   {
      cmdScript.setText("");
   }
   
   /**
    * Returns the text of a config script chosen for the current target, with its placeholders
    * filled in. It returns an empty string when no script is found or read, and null when reading
    * fails. The candidates come from the configuration path's findAll, and are looked up only if
    * the reffiles/SMAFIPconfig folder under the install path exists.
    */
   private String getUserDefinedScript()
   {
      String script = new String();
      
      Collection collection = null;
      File fd = null;
      String dirName = System.getProperty("fiper.system.installpath") + File.separatorChar + "reffiles" + File.separatorChar
            + "SMAFIPconfig" + File.separatorChar;
      
      if (new File(dirName).isDirectory())
      {
         collection = SysFiper.getFiperConfig().getConfigPath().findAll(DEFAULT_SCRIPT_NAME + "*");
         // If a script named AbqLSFScript or like name is found then we will
         // use it as a starting point.
         if (null != collection && collection.size() > 0)
         {
            fd = null;
            
            MachineType machineType = MachineType.fromString(cmbTargetMachine.getSelectedAppData().toString()
                  + cmbTargetAbaqusVersion.getSelectedAppData().toString());
            
            int targetType = TARGET_TYPE_WINDOWS;
            if (machineType.toString().startsWith("Linux32") || machineType.toString().startsWith("Linux64"))
            {
               targetType = TARGET_TYPE_UNIX;
            }
            
            String[] scriptExts;
            
            if (targetType == TARGET_TYPE_WINDOWS)
               scriptExts = WIN_SCRIPT_EXT;
            else
               scriptExts = NIX_SCRIPT_EXT;
            
            // Cycle through the extensions matching a filename with a matching
            // extension.
            Iterator iter = collection.iterator();
            int i;
            String filename;
            
            // Takes the first candidate whose lower-cased name ends with one of the target's
            // extensions.
            for (File candidate_fd : (Collection<File>) collection)
            {
               filename = candidate_fd.getName().toLowerCase();
               
               for (i = 0; i < scriptExts.length; i++)
               {
                  if (filename.endsWith(scriptExts[i]))
                  {
                     fd = candidate_fd;
                     break;
                  }
               }
               
               // If we found a file move on
               if (null != fd)
               {
                  break;
               }
            }
            
            // If no file matched an extension, fall back to the file named
            // exactly AbqLSFScript.
            if (null == fd)
            {
               // iter was created before the for-each loop, which uses its own iterator, so this
               // scan starts at the first candidate.
               while (iter.hasNext())
               {
                  File candidate_fd = (File) iter.next();
                  if (candidate_fd.getName().equalsIgnoreCase(DEFAULT_SCRIPT_NAME))
                  {
                     fd = candidate_fd;
                     break;
                  }
               }
            }
            
            try
            {
               if (null != fd)
               {
                  // Start reading in the data from the file.
                  FileReader in = new FileReader(fd);
                  BufferedReader reader = new BufferedReader(in);
                  String line = null;
                  while ((line = reader.readLine()) != null)
                  {
                     // Lines are joined with "\n" whatever the file's own line endings were;
                     // generateScript sets the final endings.
                     script = script + line + "\n";
                  }
                  reader.close();
               }
            }
            catch (Throwable t)
            {
               // Return a null and force the generation of a
               // script.
               return null;
            }
            
            // If a script was read in properly we can now perform
            // swap actions for the generic label types
            // *inp_cmd* or *inp_file*.
            if (null != script && script.length() > 0)
            {
               // The placeholders are replaced only when an input path is known. For
               // "/work/beam.inp", *inp_cmd* becomes "beam", and *inp_file* becomes the input
               // tab's job name, or "beam.inp" when that is null.
               String inpPath = parent.getInputPath();
               if (null != inpPath && inpPath.length() > 0)
               {
                  File inpFile = new File(inpPath);
                  String inpFileName = inpFile.getName();
                  int dotIndex = inpFileName.lastIndexOf(".");
                  String inpCommand = dotIndex >= 0 ? inpFileName.substring(0, dotIndex) : inpFileName;
                  String job = parent.getInpTab().getJob();
                  
                  script = script.replaceAll("\\*inp_cmd\\*", inpCommand);
                  if (null != job)
                     script = script.replaceAll("\\*inp_file\\*", job);
                  else
                     script = script.replaceAll("\\*inp_file\\*", inpFile.getName());
               }
            }
         }
      }
      
      return script;
   }
   
   /**
    * Builds a script that runs the Abaqus command with a *ID* marker after the job name, then runs
    * exec.exe on the matching .odb file. Custom mode sends the job to a "default" queue and places
    * a bsub call in front of the exec line.
    */
   private String generateGenericScript(int mode, int targetType)
   {
      String cmd;
      String header;
      String tick = "";
      String fileSep;
      String command, inpCommand = "unknown";
      int startIndex, endIndex;
      
      String callPrefix = "";
      
      command = new String();
      // The default is Windows but if the target type is unix
      // update everything that needs updating
      if (targetType == TARGET_TYPE_UNIX)
      {
         // On Unix the bsub dependency's parentheses are escaped with a backslash. On Windows,
         // "@echo off" starts the script and each command is run through "call".
         header = "#!/bin/sh\n";
         tick = "\\";
      }
      else
      {
         header = "@echo off\n";
         callPrefix = "call ";
      }
      
      String fileName = parent.getOutputPath();
      // Guess the path separator of the file. It may or may not be valid
      // for the machine end point, but the file doesn't have to exist.
      if (fileName.indexOf('\\') >= 0)
         fileSep = "\\";
      else
         fileSep = "/";
      
      fileName = fileName.substring(1 + fileName.lastIndexOf(fileSep));
      
      // Example: "C:\\runs\\beam.odb" gives "beam.odb" and then "beam". A name with no dot leaves
      // inpCommand as "unknown".
      startIndex = fileName.lastIndexOf(".");
      if (startIndex >= 0)
         inpCommand = fileName.substring(0, startIndex);
      
      fileName = inpCommand;
      
      String abqCmd = parent.getAbaqusCmd();
      // endIndex is the first space after "job=", or the end of the command when there is none.
      // For example, "abaqus job=beam interactive" gives
      // 11 and 15, so the marker lands right after "beam".
      startIndex = abqCmd.indexOf("job=") + "job=".length();
      endIndex = abqCmd.indexOf(' ', startIndex);
      if (endIndex < 0)
         endIndex = abqCmd.length();
      
      // Take the number of cpus from the grid plug-in options.
      int numProcs = 1;
      GridTypeWrapper wrapper = (GridTypeWrapper) gridTypeChooser.getSelectedAppData();
      // Only a plug-in supplies a CPU count, through its "numprocs" option; a missing or
      // non-numeric value leaves 1.
      if (GridType.PLUGIN == wrapper.getGridType())
      {
         MetaModel mm = wrapper.getGridMetaModel();
         GridOptionsPanel optionsPanel = mmToGridOptions.get(mm);
         optionsPanel.apply();
         String strNumProcs = optionsPanel.getGridPlugin().getOptionValueAsString("numprocs");
         if(strNumProcs != null)
         {
            try
            {
               numProcs = Integer.parseInt(strNumProcs);
            }
            catch(NumberFormatException e){}
         }
      }
      
      // With 4 processors, "abaqus job=beam interactive" becomes "abaqus job=beam*ID* cpus=4
      // interactive". With 1, no cpus= part is added.
      if(numProcs > 1)
      {
         cmd = header + callPrefix + abqCmd.substring(0, endIndex) + "*ID*" + " cpus=" + numProcs + abqCmd.substring(endIndex) + '\n'; 
      }
      else
      {
         cmd = header + callPrefix + abqCmd.substring(0, endIndex) + "*ID*" + abqCmd.substring(endIndex) + '\n';
      }
      
      // For "beam" on Unix, the appended text is bsub -q default -w ended\("beam*ID*"\) followed
      // by a space, so the exec call on the next step lands on the same line as the bsub command.
      if (MODE_CUSTOM == mode)
      {
         // Set a default queue
         cmd = cmd.replaceAll("interactive", "queue=default");

         // Now append the new bsub call.
         cmd = cmd + "bsub -q default -w ended" + tick + "(" + "\"" + fileName + "*ID*" + "\"" + tick + ")" + " ";
      }
      
      // In plug-in mode the exec call has its own line. The -odb name reuses the output base name
      // with the same *ID* marker.
      command = command + cmd + callPrefix + parent.getAbqCmd() + " exec.exe -odb " + inpCommand + "*ID*.odb -config \"config.txt\"\n";
      
      return command;
   }
   
   /**
    * Builds the widgets and the layout. Items are ordered as NONE, then each Grid plug-in
    * metamodel, then CUSTOM, then ABAQUS. All sub-panels start visible until handleGridType runs.
    */
   private void initialize()
   {
      
      JLabel gridTypeLbl = new JLabel(ResMgr.getMessage(CLASS, 24036, "Grid Type"));
      
      List<MetaModel> plugins = new ArrayList<MetaModel>();
      try
      {
         // If the plug-in lookup fails, the failure is logged and the list stays empty, so only
         // the built-in grid types are offered.
         plugins.addAll(MetaModelManager.instance().browseComponentPluginByTypeName("Grid", 
               parent.getComponent().getMetaModel()));
      }
      catch (Exception e)
      {
         SysLog.log(2, e, new IString(CLASS, 48781,
               "Unable to load plug-ins for grid support. You may still specify the custom setting for your Grid execution, this simply requires more effort on the part of the user."));
      }
      
      List<GridTypeWrapper> wrapperList = new ArrayList<GridTypeWrapper>();
      wrapperList.add(new GridTypeWrapper(GridType.NONE));
      for (MetaModel mm : plugins)
      {
         wrapperList.add(new GridTypeWrapper(mm));
      }
      wrapperList.add(new GridTypeWrapper(GridType.CUSTOM));
      wrapperList.add(new GridTypeWrapper(GridType.ABAQUS));
      
      for (GridTypeWrapper wrapper : wrapperList)
      {
         gridTypeChooser.addItem(wrapper.getDisplayName(), wrapper);
      }
      
      // The listener is registered after the items are added, so filling the list cannot trigger
      // handleGridType.
      gridTypeChooser.addItemListener(gridTypeListener);
      
      JPanel controlPnl = new JPanel();
      controlPnl.setLayout(new GridBagLayout());
      
      controlPnl.add(gridTypeLbl, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
      controlPnl.add(gridTypeChooser, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5,
            0, 0), 0, 0));
      // Empty label that takes all the extra width, keeping the label and chooser at the left.
      controlPnl.add(new JLabel(), new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
      
      // Allow user to choose target machine release when generating the
      // script.
      JLabel lblTargetMachine = new JLabel(ResMgr.getMessage(CLASS, 73577, "Target Machine"));
      JLabel lblAbaqusRelease = new JLabel(ResMgr.getMessage(CLASS, 35720, "Abaqus Release"));
      
      // Each item is shown with the part of the display name before ", ", and its data is the enum
      // name's part before "Abq", which loadParameters and the script code expect.
      cmbTargetMachine.addItem(MachineType.Win64Abq612.getDisplayName().split(", ")[0], MachineType.Win64Abq6121.toString().split("Abq")[0]);
      cmbTargetMachine.addItem(MachineType.Linux64Abq612.getDisplayName().split(", ")[0], MachineType.Linux64Abq612.toString().split("Abq")[0]);
      
      // The release combo's data is assumed to start with "Abq", so that joining it to the machine
      // prefix forms a MachineType name.
      AbaqusConstants.fillSupportedAbqReleases(cmbTargetAbaqusVersion);
      
      JButton btnGenerateScript = new JButton(ResMgr.getMessage(CLASS, 70123, "Generate Script"));
      btnGenerateScript.addActionListener(generateBtnListener);
      JButton btnClearScript = new JButton(ResMgr.getMessage(CLASS, 30227, "Clear Script"));
      btnClearScript.addActionListener(clearBtnListener);
      
      JScrollPane spCmdScript = new JScrollPane();
      spCmdScript.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
      spCmdScript.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      spCmdScript.setViewportView(cmdScript);
      
      TitledBorder tBorder = BorderFactory.createTitledBorder(ResMgr.getMessage(CLASS, 66634, "Script"));
      
      scriptEditorPanel.setBorder(tBorder);
      scriptEditorPanel.setLayout(new GridBagLayout());
      
      scriptEditorPanel.add(lblTargetMachine, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(5, 5, 0, 5), 0, 0));
      scriptEditorPanel.add(cmbTargetMachine, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(5, 0, 0, 5), 0, 0));
      scriptEditorPanel.add(lblAbaqusRelease, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(5, 5, 0, 5), 0, 0));
      scriptEditorPanel.add(cmbTargetAbaqusVersion, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(5, 0, 0, 5), 0, 0));
      // Blank spacer with weight 0.75 that pushes the two buttons toward the right edge.
      scriptEditorPanel.add(new JLabel(), new GridBagConstraints(4, 0, 1, 1, 0.75, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
      scriptEditorPanel.add(btnGenerateScript, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(5, 0, 0, 5), 0, 0));
      scriptEditorPanel.add(btnClearScript, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(5, 0, 0, 5), 0, 0));
      // A gridwidth of 0 equals GridBagConstraints.REMAINDER, so the script area spans the whole
      // second row under all the controls.
      scriptEditorPanel.add(spCmdScript, new GridBagConstraints(0, 1, 0, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(5, 5, 5, 5), 0, 0));
      
      TitledBorder pluginBorder = BorderFactory.createTitledBorder(ResMgr.getMessage(CLASS, 45540, "Plug-in"));
      pluginEditorPanel.setBorder(pluginBorder);
      
      TitledBorder queueBorder = BorderFactory.createTitledBorder(ResMgr.getMessage(CLASS, 98744, "Abaqus Queue"));
      queueEditorPanel.setBorder(queueBorder);
      
      queueEditorPanel.setLayout(new GridBagLayout());
      JLabel queueNameLbl = new JLabel(ResMgr.getMessage(CLASS, 34050, "Queue Name:"));
      queueEditorPanel.add(queueNameLbl, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
            new Insets(5, 5, 0, 0), 0, 0));
      queueEditorPanel.add(queueTxt, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
            new Insets(5, 5, 0, 5), 0, 0));
      
      JLabel numCpusLbl = new JLabel(ResMgr.getMessage(CLASS, 47879, "Number of CPUs:"));
      queueEditorPanel.add(numCpusLbl, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
            new Insets(5, 5, 5, 0), 0, 0));
      queueEditorPanel.add(numCpus, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5,
            5, 5, 5), 0, 0));
      // Blank cell that takes the leftover space, keeping the queue fields in the top-left corner.
      queueEditorPanel.add(new JLabel(), new GridBagConstraints(2, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
      
      // Ensure some width is initially shown
      queueTxt.setColumns(20);
      numCpus.setColumns(20);
      
      // Rows from top to bottom: chooser, script, plug-in options, queue, filler. Only the script
      // panel and the filler have vertical weight, and handleGridType keeps just one of them
      // visible.
      this.setLayout(new GridBagLayout());
      add(controlPnl, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0,
            0));
      add(scriptEditorPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
            0, 0));
      add(pluginEditorPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
            0, 0));
      add(queueEditorPanel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
            0, 0));
      add(fillerPanel, new GridBagConstraints(0, 4, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0,
            0));
   }
}
