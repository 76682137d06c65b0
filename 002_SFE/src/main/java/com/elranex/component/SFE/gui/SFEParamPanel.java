/*
 * Wraps a VariableAddDeleteBean in a panel and offers methods that build scalar, array and
 * aggregate variables through DtModelManager and insert them into the bean's variable table. Each
 * top-level add method swaps a mode of 0 for the panel's default I/O mode, creates the variable,
 * optionally sets its value, and then hands it to the inner variable bean; exceptions are printed
 * and not rethrown. The methods that add into an aggregate first look the aggregate up by name,
 * select it in the bean, and create the child with the aggregate's own mode. initialize builds the
 * bean, and clearParameters discards it and builds a fresh, empty one.
 */
package com.elranex.component.SFE.gui;

import com.elranex.common.i18n.IString;
import com.elranex.component.SFE.SFEEditor;
import com.elranex.desktop.sdk.gui.NewVariableConfiguration;
import com.elranex.desktop.sdk.gui.VariableAddDeleteBean;
import com.elranex.desktop.sdk.gui.events.VariableListListener;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;

import java.awt.BorderLayout;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.table.TableColumn;

public class SFEParamPanel extends JPanel
{

    /**
     * Passed to IString as the owner of the localized "Aggregate Variable Not Found" message.
     */
    private static final transient Class CLASS = SFEParamPanel.class;
    private VariableAddDeleteBean variableBean;
    private SFEEditor editor;
    private VariableListListener listener;
    /**
     * Mode used whenever a caller passes mode 0; both constructors overwrite the 0 initializer,
     * and getMode in initialize reads it to choose between modes 1 and 2.
     */
    private int   defaultIOMode = 0;

    public SFEParamPanel (SFEEditor pEditor, VariableListListener pListener)
    {
        listener       = pListener;
        editor         = pEditor;
        // Without an explicit mode the panel defaults to mode 1.
        defaultIOMode  = 1;

        // listener must be assigned before this call because initialize registers it on the newly
        // created bean.
        initialize();

    }
    
    public SFEParamPanel (SFEEditor pEditor, int pIOMode, VariableListListener pListener)
    {
        listener       = pListener;
        editor         = pEditor;
        defaultIOMode  = pIOMode;

        initialize();

    }
    

    /**
     * Creates a new VariableAddDeleteBean, registers the listener, restricts the table to four
     * columns, installs the new-variable configuration and button settings, and places the bean in
     * the center of this panel with an empty list. clearParameters removes the previous bean
     * before calling this again.
     */
    public void initialize()
    {
        setLayout(new BorderLayout());
        variableBean = new VariableAddDeleteBean();
        variableBean.addVariableListListener(listener);
        // The array order fixes the display order: name, mode, value, type.
        TableColumn[] columns = new TableColumn[4];
        columns[0] = variableBean.getVariableBean().getNameColumn();
        columns[1] = variableBean.getVariableBean().getModeColumn();
        columns[2] = variableBean.getVariableBean().getValueColumn();
        columns[3] = variableBean.getVariableBean().getTypeColumn();
        variableBean.getVariableBean().setColumns(columns);

        variableBean.setNewVariableConfiguration(new NewVariableConfiguration()
        {
            // Reads defaultIOMode each time it is called rather than capturing it when the
            // configuration is created.
            public int getMode()
                                { 
                                    // New variables use mode 2 only when that is the default, otherwise mode 1
                                    int thisMode = 1;
                                    if (defaultIOMode == 2)
                                    {
                                        thisMode = 2; 
                                    }
                                    return thisMode;
                                } 
        });

        variableBean.setButtonLocation(BorderLayout.EAST);
        variableBean.setButtonProperties(0);
        variableBean.setButtonsEnabled(true);

        // The table starts empty; it is filled later through the add methods or addParameters.
        variableBean.getVariableBean().setVariableList( java.util.Collections.EMPTY_LIST );
                
        add(variableBean,BorderLayout.CENTER);

    }

    
    /**
     * Empties the table by replacing the whole bean. The old bean is removed first so only the new
     * one sits in the panel, the listener is registered again on the new bean, and updateUI
     * refreshes the display.
     */
    public void clearParameters()
    {
        remove (variableBean);
        initialize();
        updateUI();
    }
        

    /**
     * Default form: panel mode, the Real data type and no initial value.
     */
    public DtVariable addScalarParameter (String pName)
    {
        return addScalarParameter (pName, defaultIOMode, "com.elranex.datatype.Real", null);
    }

    /**
     * Mode 0 means "use the panel default"; for example, with defaultIOMode 1 a call with pMode 0
     * creates a mode-1 variable, while pMode 2 is kept as given.
     */
    public DtVariable addScalarParameter (String pName,int pMode, String pDataType, Object pValue)
    {
        DtScalarVariable variable = null;
        
        if (pMode == 0)
        {
            pMode = defaultIOMode;
        }
        
        try
        {
            variable = DtModelManager.createScalarVariable(
                pName, pDataType, 1, pMode, null, null);

            // A null value leaves the variable with whatever value it was created with.
            if (pValue != null)
            {
                variable.getValueObj().setValue (pValue);
            }                        

            // Reached only when creation and value setting both succeeded.
            variableBean.getVariableBean().addVariable(variable);
        }
        catch (Exception e)
        {
            // On any failure null is returned, so a returned variable is always in the list.
            e.printStackTrace();
            variable = null;
        }
        
        return variable;
    }

    public DtVariable addArrayParameter (String pName)
    {
        return addArrayParameter (pName, defaultIOMode, "com.elranex.datatype.Real", new int[0], null);
    }
    
    /**
     * Values are applied by flat index 0 to pValue.length-1, and only when pDimension is
     * non-empty; the default form passes new int[0], so no values are set. On an exception the
     * trace is printed and the current value of variable, which may be null, is returned.
     */
    public DtVariable addArrayParameter (String pName,int pMode, String pDataType, int[] pDimension, Object[] pValue)
    {
        DtArrayVariable variable = null;
        
        if (pMode == 0)
        {
            pMode = defaultIOMode;
        }
        try
        {
            variable = DtModelManager.createArrayVariable(
                pName, pDataType, 1, pMode, pDimension);
            if (pDimension.length > 0)
            {
                if (pValue != null)
                {
                    // For example, pDimension {3} with three values sets elements 0, 1 and 2 in
                    // order.
                    for (int i = 0; i<pValue.length; i++)
                    {
                        variable.getValueObj(i).setValue(pValue[i]);
                    }                        
                }                        
            }
            variableBean.getVariableBean().addVariable(variable);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return variable;
    }
    
    public void addAggregateParameter (String pName)
    {
        addAggregateParameter (pName, defaultIOMode);
    }
                    
    /**
     * Returns nothing, so callers cannot tell whether creation succeeded; failures are only
     * printed.
     */
    public void addAggregateParameter (String pName, int pMode)
    {
        DtAggregateVariable variable = null;
        
        if (pMode == 0)
        {
            pMode = defaultIOMode;
        }
        try
        {
            variable = DtModelManager.createAggregateVariable(pName, 1, pMode);
            variableBean.getVariableBean().addVariable(variable);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void addScalarParameterToAggregate (String pAggName, String pName)
    {
        addScalarParameterToAggregate (pAggName, pName, "com.elranex.datatype.Real", null);
    }

    /**
     * Finds the aggregate by name, rejects it by throwing into its own catch block, selects it,
     * and adds a new scalar that takes the aggregate's mode rather than defaultIOMode.
     */
    public void addScalarParameterToAggregate (String pAggName, String pName, String pDataType, Object pValue)
    {
        try
        {
            VariableReference ref = variableBean.getVariableBean().
                getVariableByName(pAggName);
    
            // A missing name and a name that maps to a non-aggregate variable both end here.
            if (ref == null || 
                (ref.getVariable() instanceof DtAggregateVariable) == false)
            {
                throw new VariableException(
                    new IString(CLASS,0, "Aggregate Variable Not Found"));               
            }
            
            variableBean.getVariableBean().setSelectedVariable(ref);

            DtScalarVariable variable = DtModelManager.createScalarVariable(pName, pDataType, 
                1, ref.getMode(), null, null);

            if (pValue != null)
            {
                variable.getValueObj().setValue (pValue);
            }   
                        
            variableBean.getVariableBean().addVariableToAggregate (ref, variable);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }          
    
    public void addArrayParameterToAggregate (String pAggName, String pName)
    {
        addArrayParameterToAggregate (pAggName, pName, 
            "com.elranex.datatype.Real", new int[0], null);
    }

    /**
     * Unlike addArrayParameter, pValue is a single object, and pDimension serves both as the
     * array's size and as the index passed to getValueObj, so at most one element receives the
     * value.
     */
    public void addArrayParameterToAggregate (String pAggName, String pName,
         String pDataType, int[] pDimension, Object pValue)
    {
        try
        {
            VariableReference ref = variableBean.getVariableBean().
                getVariableByName(pAggName);
    
            if (ref == null || 
                (ref.getVariable() instanceof DtAggregateVariable) == false)
            {
                throw new VariableException(
                    new IString(CLASS,0, "Aggregate Variable Not Found"));               
            }
            
            variableBean.getVariableBean().setSelectedVariable(ref);

            DtArrayVariable variable = DtModelManager.createArrayVariable(pName, pDataType, 
                1, ref.getMode(), pDimension);
            
            if (pDimension.length > 0)
            {
                if (pValue != null)
                {
                    variable.getValueObj(pDimension).setValue(pValue);
                }                        
            }                        
            
            variableBean.getVariableBean().addVariableToAggregate (ref, variable);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Nests a new, empty aggregate inside the named one using the parent's mode; lookup and
     * rejection work as in the other ToAggregate methods.
     */
    public void addAggregateParameterToAggregate (String pAggName, String pName)
    {
        try
        {
            VariableReference ref = variableBean.getVariableBean().
                getVariableByName(pAggName);
    
            if (ref == null || 
                (ref.getVariable() instanceof DtAggregateVariable) == false)
            {
                throw new VariableException(
                    new IString(CLASS,0, "Aggregate Variable Not Found"));               
            }
            
            variableBean.getVariableBean().setSelectedVariable(ref);

            DtAggregateVariable variable = DtModelManager.createAggregateVariable(pName, 
                1, ref.getMode());

            variableBean.getVariableBean().addVariableToAggregate (ref, variable);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }    

    /**
     * When the name already appears in the table, removeVariable is called with pVar before pVar
     * is added.
     */
    public void addParameter (DtVariable pVar)
    {
        try
        {
            if (variableBean.getVariableBean().getVariableByName (pVar.getName()) != null)
            {                
                variableBean.getVariableBean().removeVariable(pVar);
            }
            variableBean.getVariableBean().addVariable (pVar);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }    
    
    public void removeParameter (DtVariable pVar)
    {
        try
        {
            variableBean.getVariableBean().removeVariable(pVar);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Keeps removing the first entry and re-reads the bean's list after each removal until it
     * reports size 0.
     */
    public void removeAllParameters ()
    {
        List varList = variableBean.getVariableBean().getVariableList();
        while (varList.size() > 0)
        {
            variableBean.getVariableBean().removeVariable((DtVariable)varList.get(0));
            varList = variableBean.getVariableBean().getVariableList();
        }
    }
                
    public void addParameters (List pList)
    {
        variableBean.getVariableBean().addVariables(pList);
    }

    public List getVariables ()
    {
        return variableBean.getVariableBean().getVariableList();
    }
        
    /**
     * A null name is replaced by an empty string before the lookup; returns null when no entry
     * matches, otherwise the variable behind the reference.
     */
    public Variable getVariableByName (String pName) 
    {
        if (pName == null) pName = "";
        
        VariableReference ref = variableBean.getVariableBean().
            getVariableByName(pName);

        if (ref == null) return null;

        return ref.getVariable();
    }
    

}
