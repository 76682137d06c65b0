package com.elranex.component.calculation;

import com.elranex.component.datamatching.api.function.Function;
import com.elranex.component.datamatching.api.series.DataSeries;
import com.elranex.component.datamatching.api.series.DataSeriesDescription;
import com.elranex.component.datamatching.api.source.DataSourceAxis;
import com.elranex.component.datamatching.functions.ComparisonFunction;
import com.elranex.component.datamatching.gui.main.tabs.AbstractTab;
import com.elranex.component.datamatching.gui.main.tabs.SeriesTabbedPane;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.VariableException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JComboBox;

public class ValueObject
{
   /**
    * Used as the owning class for every ResMgr message lookup and log text in this class.
    */
   private static final transient Class<ValueObject> CLASS = 
                                   ValueObject.class;
   
   private DtComponent component = null;
   private String tabName;
   private String dataSerSel;
   private DataSeries selTargetSeries;
   /**
    * Created in the constructor with one prompt item, so it is never null and starts with one
    * entry before any series names are added.
    */
   private JComboBox simulationCombo = null;
   /**
    * Stays null until setTargetCombo is called.
    */
   private JComboBox targetCombo = null;
   private SeriesTabbedPane serTabbedPane;
   private boolean isCustomFunctionSelected = false;


   private Set<DtVariable> selectedCustomFunctionsSet =  new HashSet<DtVariable>();
   private  Set<DtVariable> editCustomFunctionsSet =  new HashSet<DtVariable>();
   private boolean edit = false;
   /**
    * Filled only by setSelTarget, which keeps the first series stored under each name.
    */
   private HashMap<String, DataSeries> selTargetMap = new HashMap<String, DataSeries>();
   private List<AbstractTab> targetTabsList;
   private Map<DataSeriesDescription,DataSeriesDescription> tarSimRelMap = new HashMap<DataSeriesDescription,DataSeriesDescription>();
   private Map<String, JComboBox> tabComboBoxMap = new HashMap<String, JComboBox>();
   private Map<String, String> tarSimRemoveMap = new HashMap<String, String>();
   private Map<String, String> nameDisplayNameMap = new HashMap<String, String>();
   private Map<String, Integer> fileVarNameSizeMap =new HashMap<String, Integer>();
   private Map<String, DataSeries> targetNameDataSeriesMap = new HashMap<String, DataSeries>();
   /**
    * Created on first use in getSimulationTargetRelMap, so reach it through that getter rather
    * than reading the field directly.
    */
   private Map<DataSeriesDescription, DataSeriesDescription> simulationTargetRelMap = null;
   /**
    * Maps a simulation series name to its target series name; showUpdatedParameters rewrites
    * existing entries here.
    */
   private HashMap<String, String> targetSimMapInterp = null;
   /**
    * Records each source-to-target change that showUpdatedParameters applies to an existing entry
    * in targetSimMapInterp.
    */
   private HashMap<String, String> targetUpdateMap = null;
   private ArrayList<String> comboItemsList = null;
   private DataMatchingModel model;
   private Set<Function> VariableSet = new HashSet<Function>();
   private Set<DtVariable> xParamSet = new HashSet<DtVariable>();
   private Set<DtVariable> yParamSet = new HashSet<DtVariable>();
   private DataSourceAxis axis;
   private boolean isTargetChange =false;
   private boolean isDataEdited = false;
   private boolean hasStepValue = false;
   private DtVariable sourceVarForEdit;
   
   /**
    * Both lookup maps are still null when the constructor body runs, so both null checks pass and
    * the component is stored along with the new maps.
    */
   public ValueObject(DtComponent component)
   {
      simulationCombo = new JComboBox();
      // The prompt item stays in the combo, so getComboItems includes it unless a caller removes
      // it.
      simulationCombo.addItem(ResMgr.getMessage(CLASS, 96596, "Select Target"));
      comboItemsList = new ArrayList<String>();
      if(targetSimMapInterp == null)
      {
         targetSimMapInterp = new HashMap<String, String>();
         this.component = component;
      }
      if(targetUpdateMap == null)
      {
         targetUpdateMap = new HashMap<String, String>();
      }
   }

   public ArrayList<String> getComboItemsList()
   {
      return comboItemsList;
   }

   public JComboBox getSimulationCombo()
   {
      return simulationCombo;
   }

   public JComboBox getTargetCombo()
   {
      return targetCombo;
   }

   /**
    * Returns its argument unchanged, so a caller can store and use the combo in one expression.
    */
   public JComboBox setTargetCombo(JComboBox targetCombo)
   {
      this.targetCombo=targetCombo;
      return targetCombo;
   }

   public DtComponent getDtComponent()
   {
      return component;
   }

   /**
    * Reads every entry of the simulation combo into a set, so duplicate names collapse into one.
    * Each item is cast to String, so a non-String item ends the call with a ClassCastException.
    */
   public Set<String> getComboItems()
   {
      Set<String> set= new HashSet<String>();
      int itemCount = getSimulationCombo().getItemCount();
      for (int cnt = 0; cnt < itemCount;cnt++)
      {
         String item = (String) getSimulationCombo().getItemAt(cnt);
         set.add(item);
      }
      return set;
   }

   public HashMap<String, String> getTargetSimMapInterp()
   {
      return targetSimMapInterp;
   }

   public HashMap<String, String> getTargetUpdateMap()
   {
      return targetUpdateMap;
   }

   /**
    * Creates the map lazily, so this getter never returns null and every caller shares the same
    * instance afterwards.
    */
   public Map<DataSeriesDescription, DataSeriesDescription> getSimulationTargetRelMap()
   {
      if(simulationTargetRelMap == null)
      {
         simulationTargetRelMap =  new HashMap<DataSeriesDescription, DataSeriesDescription>();
      }
      return simulationTargetRelMap;
   }

   public void setTabName(String tabName)
   {
      this.tabName=tabName;
   }
   public String getTabName()
   {
      return tabName;
   }
   /**
    * The current selection fields are always overwritten, but the map keeps whichever series was
    * stored first for a name. Calling it twice with "A", first with series S1 and then with S2,
    * leaves A mapped to S1.
    */
   public void setSelTarget(String dataSerSel,DataSeries selTargetSeries)
   {
      this.dataSerSel=dataSerSel;
      this.selTargetSeries=selTargetSeries;
      if(!selTargetMap.containsKey(dataSerSel))
      {
         selTargetMap.put(dataSerSel, selTargetSeries);
      }
   }
   public Map<String, String> getTarSimRemoveMap()
   {
      return tarSimRemoveMap;
   }
   public Map<String, String> getNameDisplayNameMap()
   {
      return nameDisplayNameMap;
   }

   public Map<String, Integer> getFileVarNameSizeMap()
   {
      return fileVarNameSizeMap;
   }

   public SeriesTabbedPane getSerTabbedPane()
   {
      return serTabbedPane;
   }
   public void setSerTabbedPane(SeriesTabbedPane serTabbedPane)
   {
      this.serTabbedPane = serTabbedPane;
   }
   /**
    * The mapping maps are rewritten first, then the old generated variables are removed from the
    * clone component, and only then is the model flagged as changed.
    */
   public void updateTargetSimulationFunctions(String srcText,
                                                String tarText,
                                                String comparisonFunction)
   {
      showUpdatedParameters(srcText,tarText,comparisonFunction);
      removeOldVariables(srcText,tarText,comparisonFunction);
      model.setTargetChange();
      
   }
   public DataMatchingModel getModel()
   {
      return model;
   }




   public void setModel(DataMatchingModel model)
   {
      this.model = model;
   }
   public Map<String, JComboBox> getTabComboBoxMap()
   {
      return tabComboBoxMap;
   }




   /**
    * Works on the model's clone component, so setModel must be called before this method. Matching
    * variables are first gathered into a list and removed in a second pass.
    */
   public void removeOldVariables(String srcText, String tarText, String comparisonFunction)
   {
   
      DtComponent cloneComp = model.getCloneComp();
      List<DtVariable> oldVariables = new ArrayList<DtVariable>();
      List<DtVariable> parameterList =new ArrayList<DtVariable>();
   
      try
      {
         // If the list cannot be read, parameterList stays empty, the scan finds nothing and no
         // parameter is removed.
         parameterList = cloneComp.getParameterList();
      }
      catch (DtModelException e)
      {
         SysLog.log(3, e, ResMgr.getMessage(CLASS,39070, "Error in getting variables list from the component"));
      }
   
      for (ComparisonFunction function : ComparisonFunction.values())
      {
         for (int i = 0; i < parameterList.size(); i++)
         {
            // The name joins a comparison function value, the source text and the function text. A
            // value printing as F with source "Temp" and function "Avg" gives "F_Temp_Avg".
            String varName = function.toString() + "_" + srcText + "_" + comparisonFunction;
            if (varName.contains(srcText) && (varName.contains(comparisonFunction)))
            {
               try
               {
                  // A parameter counts as old only when both its name and its tag equal the built
                  // name.
                  if ((varName.equals(parameterList.get(i).getName())) && (varName.equals(parameterList.get(i).getTag())))
                  {
                     // The same parameter can match on several passes of the outer loop, so this
                     // check keeps it in the list only once.
                     if(!oldVariables.contains(parameterList.get(i)))
                     {
                        oldVariables.add(parameterList.get(i));
                     }
      
                  }
               }
               catch (VariableException e1)
               {
                  SysLog.log(3, e1, ResMgr.getMessage(CLASS,34857, "Variable Exception while removing old variables from the component"));
               }
            }
         }
      }
   
      for(DtVariable var:oldVariables)
      {
         try
         {
            // The clone is checked again before each removal, so a variable already gone from the
            // component is skipped without an error.
            if(model.getCloneComp().hasParameter(var.getName()))
            {
               
               model.getCloneComp().removeParameter(var);
            }
         }
         catch (DtModelException e)
         {
            SysLog.log(3, e, ResMgr.getMessage(CLASS,28002, "Unable to remove parameter from clone component"));
         }
      }
   }

   /**
    * Besides refreshing the model's interpolated and filtered target series for the chosen
    * simulation series, this only replaces mappings that already exist. A source name that has no
    * entry yet is not added to either map.
    */
   public void showUpdatedParameters(String srcText, String tarText, String comparisonFunction)
   {
      DataSeriesDescription srcDataSeries = model.getSelectedSimulationDataSeries(srcText);
      DataSeries simDataSer = model.getSimDataSeries(srcDataSeries);
      model.updateInterpolatedTargetSeries(simDataSer);
      model.updatefilteredTargetDataSeries(simDataSer);

      if(getTargetSimMapInterp().containsKey(srcText))
      {
         getTargetSimMapInterp().remove(srcText);
         getTargetSimMapInterp().put(srcText, tarText);
         // The change is also written to the update map, so it holds only the remappings made
         // through this method.
         getTargetUpdateMap().put(srcText, tarText);

      }
      // The source description is looked up a second time by the same text and then used as the
      // key into the relation map.
      DataSeriesDescription sourceDataSeries = model.getSelectedSimulationDataSeries(srcText);
      DataSeriesDescription targetDataSeries = model.getSelectedTargetDataSeries(tarText);
      if(getSimulationTargetRelMap().containsKey(sourceDataSeries))
      {
         getSimulationTargetRelMap().remove(sourceDataSeries);
         getSimulationTargetRelMap().put(sourceDataSeries, targetDataSeries);
      }
   }

   public Set<DtVariable> getSelectedCustomFunctionsSet()
   {
      return selectedCustomFunctionsSet;
   }
   /**
    * Replaces the set reference itself, so sets taken earlier from the getter no longer reflect
    * this object's state.
    */
   public void setSelectedCustomFunctionsSet(Set<DtVariable> selectedCustomFunctionsSet)
   {
      this.selectedCustomFunctionsSet = selectedCustomFunctionsSet;
   }
   public Set<DtVariable> getEditCustomFunctionsSet()
   {
      return editCustomFunctionsSet;
   }

   public void setEditCustomFunctionsSet(Set<DtVariable> editCustomFunctionsSet)
   {
      this.editCustomFunctionsSet = editCustomFunctionsSet;
   }
   public boolean isCustomFunctionSelected()
   {
      return isCustomFunctionSelected;
   }
   public void setCustomFunctionSelected(boolean isCustomFunctionSelected)
   {
      this.isCustomFunctionSelected = isCustomFunctionSelected;
   }
   public boolean isEdit()
   {
      return edit;
   }
   public void setEdit(boolean edit)
   {
      this.edit = edit;
   }
   // Zips the bytes into a single entry and writes the result as uppercase hex
   public String encodeToAlphanumerics(byte[] bytes) throws IOException
   {
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();
      ZipOutputStream zOut = new ZipOutputStream(bOut);
      // The entry gets the declared uncompressed size before it is added, and the stream is
      // finished and closed before its bytes are read, so the zip data is complete.
      zOut.setLevel(Deflater.BEST_COMPRESSION);
      ZipEntry e = new ZipEntry("xml");
      e.setSize(bytes.length);
      zOut.putNextEntry(e);
      zOut.write(bytes);
      zOut.closeEntry();
      zOut.finish();
      zOut.flush();
      zOut.close();
      byte[] bs = bOut.toByteArray();
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < bs.length; i++)
      {
          // Masking with 0xF0 before shifting keeps a negative byte's sign bits out of the index.
          // The byte 0xAB (-85) gives (0xA0 >> 4) = 10 and 0x0B = 11, which are appended as "AB".
          // The output is always twice as long as the zipped data.
          byte hex_first = (byte)((bs[i] & 0xF0) >> 4);
          byte hex_second = (byte)(bs[i] & 0x0F);
          sb.append(hex[hex_first]);
          sb.append(hex[hex_second]);
      }
      return sb.toString();
   }
   
   /**
    * A lookup table indexed by a nibble value from 0 to 15, giving its uppercase hex digit.
    */
   private static final char[] hex =
      {
         '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E',
         'F'};
      
   // Reverses encodeToAlphanumerics: hex text back to bytes, then unzips the first entry
   public static byte[] decodeFromAlphanumerics(String text) throws IOException
   {
      // The length and digit checks run only when assertions are enabled. Without them, text of
      // odd length fails on chars[i+1] with an index exception.
      assert(text.length()%2 == 0);
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();
      char[] chars = new char[text.length()];
      text.getChars(0,text.length(),chars,0);
      
      for (int i=0; i<chars.length; i+=2)
      {
            char first_hex = chars[i];
            char second_hex = chars[i+1];
      
            assert( (first_hex >= '0' && first_hex <= '9') || (first_hex >= 'A' && first_hex <= 'F'));
            assert( (second_hex >= '0' && second_hex <= '9') || (second_hex >= 'A' && second_hex <= 'F'));
      
            int first;
            // Any character above '9' is read as an uppercase letter, which matches the encoder's
            // output. "4F" gives 4 and 15.
            if(first_hex > '9')
            {
               first = (byte)(first_hex - 'A' + 10); 
            }
            else
            {
               first = (byte)(first_hex - '0');
            }
            
            int second;
            if(second_hex > '9')
            {
               second = (byte)(second_hex - 'A' + 10);
            }
            else
            {
               second = (byte)(second_hex - '0');
            }
            // Continuing the example, (4 << 4) + 15 = 79. "FF" gives 255, which becomes -1 as a
            // byte, and the low eight bits written are 0xFF.
            int x = ((first << 4) + second);
            bOut.write((byte)x);
      }
      bOut.flush();
      byte[] tempData = new byte[1024];
      ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream( bOut.toByteArray() ));
      // Only the first entry is read. The encoder writes exactly one entry, named "xml".
      zipIn.getNextEntry();
      // The output stream is replaced here, so the hex-decoded zip bytes are not mixed with the
      // unzipped result.
      bOut = new ByteArrayOutputStream();
      int len;
      // The loop ends once the entry has been read to its end. The -1 check keeps a final empty
      // read from being written and ends the loop when there is nothing left to read.
      while (zipIn.available() != 0)
      {
         len = zipIn.read(tempData,0,1024);
         if(len != -1)
         {
            bOut.write(tempData, 0, len);
         }
         else
         {
            break;
         }
      }
      zipIn.close();
      
      return bOut.toByteArray();
   }

   public Set<Function> getVariableSet()
   {
      return VariableSet;
   }

   /**
    * Copies the clone component's parameters into a set so that duplicates collapse, then keeps
    * only the untagged parameters whose structure value is 2.
    */
   public Set<DtVariable> getArrayParametersForCalculator()
   {
      DtComponent cloneComp = model.getCloneComp();
      Set<DtVariable> foundVarSet = new HashSet<DtVariable>();
      Set<DtVariable> returnSet = new HashSet<DtVariable>();
   
      try
      {
         // An exception thrown while reading a tag stops the scan, and the parameters gathered up
         // to that point are still returned.
         foundVarSet.addAll(cloneComp.getParameterList());
         for (DtVariable param : foundVarSet)
         {
            if ((param.getTag() == null)  && (!returnSet.contains(param)))
            {
               if(param.getStructure()== 2)
               {
                  returnSet.add(param);
               }
               
            }
         }
      }
      catch (VariableException e)
      {
         SysLog.log(3, e, ResMgr.getMessage(CLASS,55453, "Unable to get variable tag"));
      }
      catch (DtModelException e)
      {
         SysLog.log(3, e, ResMgr.getMessage(CLASS,79254, "Unable to get variable list from the component"));
      }
      return returnSet;
   }

    /**
     * Returns the live set, so whatever callers add or remove changes this object's own x
     * parameter set.
     */
    public  Set<DtVariable> getxParamSet()
    {
        return xParamSet;
    }


     /**
      * Returns the live set as well, shared with every caller in the same way as the x parameter
      * set.
      */
     public Set<DtVariable> getyParamSet()
    {
        return yParamSet;
    }

    public DataSourceAxis getAxis()
    {
        return axis;
    }

    public void setAxis(DataSourceAxis axis)
    {
        this.axis = axis;
    }

    public boolean isTargetChange()
    {
        return isTargetChange;
    }

    /**
     * This flag is kept on this object and is separate from the model's setTargetChange call made
     * in updateTargetSimulationFunctions.
     */
    public void setTargetChange(boolean isTargetChange)
    {
        this.isTargetChange = isTargetChange;
    }

    public boolean isDataEdited()
    {
        return isDataEdited;
    }

    public void setDataEdited(boolean isDataEdited)
    {
        this.isDataEdited = isDataEdited;
    }

    public DtVariable getSourceVarForEdit()
    {
        return sourceVarForEdit;
    }

    public void setSourceVarForEdit(DtVariable sourceVarForEdit)
    {
        this.sourceVarForEdit = sourceVarForEdit;
    }

    public boolean isHasStepValue()
    {
        return hasStepValue;
    }

    public void setHasStepValue(boolean hasStepValue)
    {
        this.hasStepValue = hasStepValue;
    }

    /**
     * Returns the live map. Nothing in this class fills it, so its entries come only from callers
     * that put them in through this reference.
     */
    public Map<String, DataSeries> getTargetNameDataSeriesMap()
    {
        return targetNameDataSeriesMap;
    }
}
