/*
 * Shows a check-box table of data-matching function parameters for one data series and keeps the
 * ticked rows in step with stored components. At construction, buildFuntionList picks one function
 * family: target when the series name starts with "Target", comparison when compare is set, and
 * simulation otherwise. Stored functions of that family become ticked rows and every other member
 * of the family an unticked row; setVariable then appends the custom scalar and array parameters
 * that pass its filters. The inner FunctionTableModel answers the table's cell queries, and
 * ticking or clearing a box adds or removes the parameter in the model's DtComponent and the
 * manager's foundation. Model events recompute row values, or rebuild rows after a custom function
 * is deleted.
 */
package com.elranex.component.datamatching.gui.widgets;

import com.elranex.component.datamatching.api.function.Function;
import com.elranex.component.datamatching.api.model.DataModelChangeType;
import com.elranex.component.datamatching.api.model.DataModelEvent;
import com.elranex.component.datamatching.api.series.DataSeriesDescription;
import com.elranex.component.datamatching.common.DMManager;
import com.elranex.component.datamatching.functions.ComparisonFunction;
import com.elranex.component.datamatching.functions.SimulationFunction;
import com.elranex.component.datamatching.functions.TargetFunction;
import com.elranex.component.datamatching.gui.common.Widget;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.desktop.sdk.gui.EsiParameterTable;
import com.elranex.desktop.sdk.gui.EsiParameterTableModel;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipInputStream;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/**
 * Widget that presents the Functions panel to select which functions will be applied to the current data series.
 * It is a wrapper implementation for EsiParameterTable. EsiParameterTable uses its
 * {@link EsiParameterTableModel} to populate the rows (Functions) and columns of the table.
 * The first column of the Functions table shows a selection check-box.
 */

public class FunctionWidget extends AbstractWidget implements Widget
{
    /** Class used for resource message lookup */
    private final static transient Class<FunctionWidget> CLASS = FunctionWidget.class;

    /**
     * Stored function parameters. buildFuntionList keys them by the string it read from
     * getFunctions(); a row ticked later is keyed by its tag. addSelectedVariable reads the map to
     * choose between adding a new parameter and copying into an existing one. The map stays null
     * until buildFuntionList returns inside the constructor.
     */
    private final Map<String, DtVariable> functionParameters;
    /**
     * True when the widget shows comparison functions. It is fixed at construction, passed on to
     * pop-outs, and selects the ComparisonFunction branch wherever the series is not a target.
     */
    private final boolean compare;
    
    /**
     * Data-matching model. buildFuntionList assigns it again through setModel, so setVariable,
     * which reads this field rather than its argument, sees the same model it was handed.
     */
    private DataMatchingModel model;
    /**
     * Shared scratch flag. setVariable writes it before adding each custom row and getValueAt
     * overwrites it on every check-box read, so its value only reflects the latest of those calls.
     */
    private boolean isSelectedVar = false;
    
    /**
     * Returns the EsiParameterTable.
     * 
     * @return The EsiParameterTable 
     * */
    public EsiParameterTable getEsiParamTable()
    {
        return this.functionTable;
    }
    
    @Override
    public DataMatchingModel getModel()
    {
        return model;
    }
    
    /**
     * Replaces the model used by later event handling and cell callbacks; rows already in the
     * table are left as they are.
     */
    public void setModel(DataMatchingModel model)
    {
        this.model = model;
    }

    /**
     * Declared after the constructors but still initialized before either constructor body runs,
     * right after the AbstractWidget constructor returns, so buildFuntionList can already add rows
     * to this model and table.
     */
    private final FunctionTableModel functionTableModel = new FunctionTableModel();
    /**
     * The table pulls columns and cell values from functionTableModel, and that model pushes rows
     * back into this table through addVariable and deleteVariable, so the two work as a pair.
     */
    private final EsiParameterTable functionTable = new EsiParameterTable(functionTableModel, null,false);

    
    /**
     * Builds a non-comparison widget with no series description by delegating to the four-argument
     * constructor.
     */
    public FunctionWidget(DMManager<DtComponent> manager, DataMatchingModel m) throws SDKException
    {
        this(manager, m, null, false);
        this.model = m;
    }


    /**
     * Order matters here: the superclass must hold the manager and the series before
     * buildFuntionList calls getManager, getSimulation and getFunctions. The table is configured
     * before any row is added.
     */
    public FunctionWidget(DMManager<DtComponent> manager, DataMatchingModel m, DataSeriesDescription simulation, boolean compare) throws SDKException
    {
        super(manager, m, simulation);
        this.compare = compare;
        functionTable.setAllowedVariableChoices(5);
        // Fills the table as a side effect and keeps the map of functions that were already
        // stored.
        functionParameters = buildFuntionList(m);
        this.model = m;
    }
    
    /**
     * Returns its argument unchanged; neither the widget's table model nor its table is touched.
     */
    public FunctionTableModel setTable(FunctionTableModel ftm){
        return ftm;
    }
    
    @Override
    public JComponent getWidget()
    {
        // Returns the parameter table itself, the same object as getEsiParamTable.
        return functionTable;
    }

    @Override
    public void modelChange(DataModelEvent e)
    {
        // Filter and target changes only recompute the values of rows already shown. In compare
        // mode, a target change also replaces each comparison row.
        if (e.getChangeType() == DataModelChangeType.FILTER || e.getChangeType() == DataModelChangeType.TARGETCHANGE)
        {
            updateValues(e);
        }
        // Deleting a custom function adds and removes rows, so the rebuild runs first and the
        // table structure is refreshed after it. Change types not named here are ignored.
        if (e.getChangeType() == DataModelChangeType.CUSTOMFUNCTIONDELETE)
        {
            updateParameters(e);
            refreshTable();
        }
    }
    

    /**
     * The pop-out is a fresh widget that shares the manager, model, series and mode. Its
     * constructor runs buildFuntionList again, so it starts from the stored function list rather
     * than from the rows of this table.
     */
    @Override
    public Widget createPopOut() throws SDKException
    {
        return new FunctionWidget(getManager(), getModel(), getSimulation(), compare);
    }

    /**
     * Recomputes the value of each row that maps to a function of the active family; the family is
     * chosen the same way as in buildFuntionList.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void updateValues(DataModelEvent e)
    {
        // The series kind is decided by a case-sensitive prefix: a series named "Target2" takes
        // the target branch, while "MyTarget" does not.
        boolean isTarget = getSimulation().getSeriesName().startsWith("Target");
        // The table's variable list is raw, hence the double cast.
        for (DtVariable var : (List<DtVariable>) (List) functionTable.getVariableList()) 
        {
            Function f;
            if (isTarget){
                // Target functions are resolved against getTarget() rather than against the
                // simulation series.
                f = TargetFunction.fromVariable(var, getTarget());
                
            }else if (compare){
                f = ComparisonFunction.fromVariable(var, getSimulation());
                // On a target change, each comparison row is rebuilt from a fresh parameter so
                // that it refers to the new target; the new row is added unticked.
                if (e.getChangeType()==DataModelChangeType.TARGETCHANGE && f!=null){
                    
                    // Scans every enum constant; only the constant identical to f triggers the
                    // rebuild.
                    for (ComparisonFunction cf : ComparisonFunction.values()){
                        if ( cf == f){
                            functionTable.removeVariable(var);
                            try{
                                var = f.createParameter(getModel(),getSimulation());
                                var.setDisplayName(f.getDisplayName());
                                var.setDescription(f.getDescription());
                                functionTableModel.addVariable(var, false);
                            }catch(Exception e1){
                                // A failed rebuild is logged, and the loop goes on with the other
                                // rows.
                                SysLog.log(3, e1, ResMgr.getMessage(CLASS, 29753, "Error creating table, the function {0} and it's parameter might not render properly", f.getDisplayName()));
                            }
                        }
                        // Runs after each constant is checked. Once var has been replaced, f is
                        // looked up from the new parameter, so the value calculated below lands in
                        // the new row.
                        f = ComparisonFunction.fromVariable(var, getSimulation());
                    }
                }
            }else{
                f = SimulationFunction.fromVariable(var, getSimulation());
            }
            // Rows that match no function of the active family, such as custom functions, keep
            // their values.
            if (f != null)
            {
                try{
                     // Writes the freshly calculated result into the row's variable; the table
                     // shows it once it repaints.
                     f.calculateValue(getModel(),getSimulation()).assignToVariable(var);
                }catch (SDKException exception){
                    // A calculation error is logged for that row without stopping the update of
                    // the others.
                    SysLog.log(3, exception, ResMgr.getMessage(CLASS, 96606, "Error while creating the table with updated values"));
                }
            }
        }
    }
    
    /**
     * Forces the parameter table to re-read its structure and redraw. modelChange calls it after
     * updateParameters has added and removed rows.
     */
    public void refreshTable()
    {
        functionTable.tableStructureChanged();
        functionTable.getTable().repaint();
        functionTable.getTable().updateUI();
        functionTable.updateDisplay();
    }
    
    /**
     * Handles a custom-function delete in two passes. The first pass collects, from the selected
     * custom functions, those whose tag fits the active tab and series. The second walks every
     * table row: it rebuilds the rows of built-in functions and removes each collected custom
     * function from the table, the model's parameter sets, the selected set and the clone
     * component.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void updateParameters(DataModelEvent e)
    {
        // Repeats the caller's check, so the method does nothing for any other change type.
        if (e.getChangeType() == DataModelChangeType.CUSTOMFUNCTIONDELETE)
        {
            Set<DtVariable> deleteVar = new HashSet<DtVariable>();
            // Both texts come from the currently selected series tab: its series name and its
            // display name. A tag that contains either one counts as belonging to that series.
            String targetText = model.getValObj().getSerTabbedPane().getSelectedTab().getDataSeriesDescription().getSeriesName();
            String simText = model.getValObj().getSerTabbedPane().getSelectedTab().getDataSeriesDescription().getSeriesDisplayName();
            // Raw cast of the model's set of selected custom functions; deleted entries are
            // removed from it in the second pass.
            Set<DtVariable> functionSet = (Set<DtVariable>) (Set) model.getValObj().getSelectedCustomFunctionsSet();
            
            for (DtVariable var : functionSet)
            {
                // The tag falls back to the variable name when no tag is set, as in addVariable.
                String tag = null;
                try
                {
                    if (var.getTag() != null)
                    {
                        tag = var.getTag();
                    }
                    else
                    {
                        tag = var.getName();
                    }
                }
                catch (VariableException e1)
                {
                    SysLog.log(3, e1, ResMgr.getMessage(CLASS, 83602, "Error in getting variable tag"));
                }
                
                // Outside the compare tab, a function may be deleted only when its tag names
                // exactly one side. For example, "CustomFunction_Target_Run1" on series "Run1"
                // qualifies, while a tag holding both "Target" and "Simulation", or neither,
                // brings up the dialog.
                if (model.isCompareTab() == false)
                {
                    if (tag.indexOf(targetText) != -1 ||(tag.indexOf(simText)) != -1)
                    {
                        if ((tag.indexOf("Target") != -1) && (tag.indexOf("Simulation") == -1))
                        {
                            if (deleteVar.contains(var) == false)
                            {
                                deleteVar.add(var);
                            }    
                        }
                        else if ((tag.indexOf("Simulation") != -1) && (tag.indexOf("Target") == -1))
                        {
                            if (deleteVar.contains(var) == false)
                            {
                                deleteVar.add(var);
                            }
                        }
                        else
                        {
                            // The dialog is shown once for each selected function that fails the
                            // check, and the loop continues with the rest.
                            JOptionPane.showMessageDialog(null, ResMgr.getMessage(CLASS, 50784, "Please select a custom function to delete"));
                        }
                    }
                }
                else if (model.isCompareTab())
                {
                    if (tag.indexOf(targetText) != -1 || tag.indexOf(simText) != -1)
                    {
                        if ((tag.indexOf("Target") != -1) && tag.indexOf("Simulation") != -1)
                        {
                            if (deleteVar.contains(var) == false)
                            {
                                deleteVar.add(var);
                            }
                        }
                    }
                    else
                    {
                        JOptionPane.showMessageDialog(null, ResMgr.getMessage(CLASS, 50784, "Please select a custom function to delete"));
                    }
                }
            }
            
            // Second pass over the rows, using the same family choice as updateValues.
            boolean isTarget = getSimulation().getSeriesName().startsWith("Target");
            for (DtVariable var : (List<DtVariable>) (List) functionTable.getVariableList())
            {
                Function f;
                
                if (isTarget)
                {
                    f = TargetFunction.fromVariable(var, getTarget());
                    try
                    {
                        // Only target rows whose tag does not contain "Trg" are rebuilt.
                        if ((f != null) && (var.getTag().contains("Trg") == false))
                        {
                            for (TargetFunction cf : TargetFunction.values())
                            {
                                if (cf == f)
                                {
                                    // The old row is removed before the replacement is built, so a
                                    // failure while creating the parameter leaves that function
                                    // without a row.
                                    functionTable.removeVariable(var);
                                    try
                                    {
                                        var.getName();
                                        var = f.createParameter(getModel(), getSimulation());
                                        var.setDisplayName(f.getDisplayName());
                                        var.setDescription(f.getDescription());
                                        // The replacement is added back only when f is absent from
                                        // the ValObj variable set. buildFuntionList puts each
                                        // function it loaded from the foundation into that set, so
                                        // those rows are removed here and not re-added.
                                        if (!model.getValObj().getVariableSet().contains(f))
                                        {
                                            // The tick state of the new row follows whether the
                                            // clone component already holds a parameter with the
                                            // same tag.
                                            if (model.getCloneComp().hasParameterByTag(var.getTag()))
                                            {
                                                functionTableModel.addVariable(var, true);
                                            }
                                            else
                                            {
                                                functionTableModel.addVariable(var, false);
                                            }
                                        }
                                    }catch (Exception e1){
                                        SysLog.log(3, e1, ResMgr.getMessage(CLASS, 29753, "Error creating table, the function {0} and it's parameter might not render properly", f.getDisplayName()));
                                    }
                                }
                                // f is looked up again from var, which may now be the replacement
                                // parameter.
                                f = TargetFunction.fromVariable(var, getSimulation());
                            }
                        }
                    }
                    catch (VariableException e1)
                    {
                        // A tag read failure skips the rebuild of this row only.
                        SysLog.log(3, e1, ResMgr.getMessage(CLASS, 87288, "Error creating table"));
                    }
                }
                else if (compare)
                {
                    f = ComparisonFunction.fromVariable(var, getSimulation());
                    if (f != null)
                    {
                        for (ComparisonFunction cf : ComparisonFunction.values())
                        {
                            // Same rebuild as in the target branch, but without the variable-set
                            // check, so every matching comparison row is replaced.
                            if (cf == f)
                            {
                                functionTable.removeVariable(var);
                                try
                                {
                                    var = f.createParameter(getModel(), getSimulation());
                                    var.setDisplayName(f.getDisplayName());
                                    var.setDescription(f.getDescription());
                                    // Tick state again mirrors the clone component's parameters.
                                    if (model.getCloneComp().hasParameterByTag(var.getTag()))
                                    {
                                        functionTableModel.addVariable(var, true);
                                    }
                                    else
                                    {
                                        functionTableModel.addVariable(var, false);
                                    }
                                }
                                catch (Exception e1)
                                {
                                    SysLog.log(3, e1, ResMgr.getMessage(CLASS, 29753, "Error creating table, the function {0} and it's parameter might not render properly", f.getDisplayName()));
                                }
                            }
                            f = ComparisonFunction.fromVariable(var, getSimulation());
                        }
                    }
                }
                else
                {
                    f = SimulationFunction.fromVariable(var, getSimulation());
                    if (f != null)
                    {
                        for (SimulationFunction cf : SimulationFunction.values())
                        {
                            // Simulation rows get the same rebuild, with the tick state taken from
                            // the clone component.
                            if (cf == f)
                            {
                                functionTable.removeVariable(var);
                                try
                                {
                                    var = f.createParameter(getModel(), getSimulation());
                                    var.setDisplayName(f.getDisplayName());
                                    var.setDescription(f.getDescription());
                                    if (model.getCloneComp().hasParameterByTag(var.getTag()))
                                    {
                                        functionTableModel.addVariable(var, true);
                                    }
                                    else
                                    {
                                        functionTableModel.addVariable(var, false);
                                    }
                                }
                                catch (Exception e1)
                                {
                                    SysLog.log(3, e1, ResMgr.getMessage(CLASS, 29753, "Error creating table, the function {0} and it's parameter might not render properly", f.getDisplayName()));
                                }
                            }
                            f = SimulationFunction.fromVariable(var, getSimulation());
                        }
                    }
                }
                
                // A row that matches no built-in function of the active family is treated as a
                // custom function.
                if (f == null) 
                {
                    try
                    {
                        // A row whose tag the clone component does not hold is added to the table
                        // again, unticked.
                        if (!model.getCloneComp().hasParameterByTag(var.getTag()))
                        {
                            functionTableModel.addVariable(var, false);
                        }
                        
                        // A custom function is removed only when the first pass collected it and
                        // it is in the model's array parameters. It then leaves the model set, the
                        // table, both tracking sets and the clone component.
                        if (model.getArrayParameterSet().contains(var) && deleteVar.contains(var))
                        {
                            model.getArrayParameterSet().remove(var);
                            functionTableModel.removeCustomFunction(var);
                            deleteVar.remove(var);
                            functionSet.remove(var);
                            removeParameterFromCloneComponent(var);
                        }
                        
                        // The scalar case repeats the array case. Because deleteVar.remove has
                        // already run above, a variable found in both sets is removed only once.
                        if (model.getScalarParameterSet().contains(var) && deleteVar.contains(var))
                        {
                            model.getScalarParameterSet().remove(var);
                            functionTableModel.removeCustomFunction(var);
                            deleteVar.remove(var);
                            functionSet.remove(var);
                            removeParameterFromCloneComponent(var);
                        }
                    }
                    catch (VariableException e1)
                    {
                        SysLog.log(3, e1, ResMgr.getMessage(CLASS, 83602, "Error in getting variable tag"));
                    }
                    catch (DtModelException e1)
                    {
                        // Failures are logged per row, and the remaining rows are still processed.
                        SysLog.log(3, e1, ResMgr.getMessage(CLASS, 64368, "Error in removing parameter from the component"));
                    }
                }
            }
        }
    }
    
    /**
     * Removes var from the model's clone component only when a parameter with its tag is present.
     * Tag and removal errors are logged and never reach the caller.
     */
    public void removeParameterFromCloneComponent(DtVariable var)
    {
        try
        {
            try
            {
                if (model.getCloneComp().hasParameterByTag(var.getTag()))
                {
                    model.getCloneComp().removeParameter(var);
                } 
            }
            catch (VariableException e1)
            {
                SysLog.log(3, e1, ResMgr.getMessage(CLASS, 83602, "Error in getting variable tag"));
            }
        }
        catch (DtModelException e1)
        {
            SysLog.log(3, e1, ResMgr.getMessage(CLASS, 64368, "Error in removing parameter from the component"));
        }
    }
    
    /**
     * Create the list of available functions from the simulation data.
     */
    private Map<String, DtVariable> buildFuntionList(DataMatchingModel m)
      throws SDKException
    {
        // params collects the stored functions that match the active family. functionSet holds
        // those functions, so the completion step below adds only the missing ones.
        Map<String, DtVariable> params = new HashMap<String, DtVariable>();
        Set<Function<?>> functionSet = new HashSet<Function<?>>();
        // The manager's foundation component holds the functions stored earlier, and
        // getFunctions() lists their keys.
        DtComponent comp = getManager().getFoundation();
        
        // Same prefix rule as in updateValues decides the family.
        boolean isTarget = getSimulation().getSeriesName().startsWith("Target");
 
        // Each entry of getFunctions() is read as a String that may be either a parameter tag or a
        // parameter name.
        Iterator<?> iterator = getFunctions().iterator();
        // Set before the lookups because setVariable, called at the end, reads this.model.
        setModel(m);
        try
        {
            if (isTarget){
                while(iterator.hasNext())
                {
                    String var = (String) iterator.next();
                    DtVariable p = null;
                    
                    // populating functionParameters data structure.
                    if(comp.hasParameterByTag(var))
                    {
                        p = comp.getParameterByTag(var);
                    }
                    else if(comp.hasParameter(var))
                    {
                        p = comp.getParameter(var);
                    }
                    // In the target branch the stored value is kept, since no value is calculated,
                    // unlike in the other branch.
                    Function<?> f = TargetFunction.fromVariable(p, getTarget());
                    if(f != null)
                    {
                        try
                        {
                            p.setDisplayName(f.getDisplayName());
                            p.setDescription(f.getDescription());
                            // A recognized stored function becomes a ticked row. Its key goes into
                            // params, and the function is remembered both locally and in the
                            // model's variable set.
                            params.put(var, p);
                            functionTableModel.addVariable(p, true);
                            functionSet.add(f);
                            m.getValObj().getVariableSet().add(f);
                        }
                        catch(DtModelException e)
                        {
                            Object[] args =
                            {
                                p.getName(),
                                f.getDisplayName()
                            };
                            // An error for one stored function is logged, and the loop moves on to
                            // the next.
                            SysLog.log(3, e, ResMgr.getMessage(CLASS, 46157, "Error creating table, the parameter {0} for the function {1} might not render properly", args));
                        }
                        catch(VariableException e)
                        {
                            Object[] args =
                            {
                                p.getName(),
                                f.getDisplayName()
                            };
                            SysLog.log(3, e, ResMgr.getMessage(CLASS, 97389, "Error creating table, the parameter {0} for the function {1} failed to be added to the table", args));
                        }
                    }                
                }
            
            }else{
                while(iterator.hasNext())
                {
                    String var = (String) iterator.next();
                    DtVariable p = null;
                    
                    // populating functionParameters data structure.
        
                    if(comp.hasParameterByTag(var))
                    {
                        p = comp.getParameterByTag(var);
                    }
                    else if(comp.hasParameter(var))
                    {
                        p = comp.getParameter(var);
                    }
                    
                    Function f;
                    if (compare){
                        // Family choice for a non-target series: comparison when compare is set,
                        // simulation otherwise.
                        f = ComparisonFunction.fromVariable(p, getSimulation());
                    } else {
                        f = SimulationFunction.fromVariable(p, getSimulation());
                    }
                   
                    if(f != null)
                    {
                        try
                        {
                            p.setDisplayName(f.getDisplayName());
                            p.setDescription(f.getDescription());
                            
                            // The value is computed from the current model and series before the
                            // row is shown.
                            f.calculateValue(m, getSimulation()).assignToVariable(p);
                            
                            params.put(var, p);
                            functionTableModel.addVariable(p, true);
                            functionSet.add(f);
                            m.getValObj().getVariableSet().add(f);
                        }
                        catch(DtModelException e)
                        {
                            Object[] args =
                            {
                                p.getName(),
                                f.getDisplayName()
                            };
                            SysLog.log(3, e, ResMgr.getMessage(CLASS, 46157, "Error creating table, the parameter {0} for the function {1} might not render properly", args));
                        }
                        catch(VariableException e)
                        {
                            Object[] args =
                            {
                                p.getName(),
                                f.getDisplayName()
                            };
                            SysLog.log(3, e, ResMgr.getMessage(CLASS, 97389, "Error creating table, the parameter {0} for the function {1} failed to be added to the table", args));
                        }
                    }              
                }
            }
        }
        catch (Exception e)
        {
            // Any other failure while loading stops construction with an SDKException.
            throw new SDKException(e,
                    ResMgr.getMessage(CLASS, 84968, "Unable to get the list of previously selected functions." ));
        }

        // Each target function not found among the stored ones gets a fresh, unticked row. For
        // example, if two target functions were stored, every other target function appears
        // unticked.
        if (isTarget){
            for (Function<?> f : TargetFunction.values())
            {
                if(!functionSet.contains(f))
                {
                    DtVariable p;
                    try
                    {
                        // Target parameters are created against getTarget(), while the other
                        // families use getSimulation().
                        p = f.createParameter(getModel(), getTarget());
                        
                        p.setDisplayName(f.getDisplayName());
                        p.setDescription(f.getDescription());
                        
                        functionTableModel.addVariable(p,false);
                    }
                    catch (Exception e)
                    {
                        SysLog.log(3, e, ResMgr.getMessage(CLASS, 29753, "Error creating table, the function {0} and it's parameter might not render properly", f.getDisplayName()));
                    }
                }
            }
            
            try
            {
                // Custom parameters are appended last. A failure there is logged, and the built-in
                // rows stay as they are.
                setVariable(m);
            }
            catch (DtModelException e)
            {
                SysLog.log(3, e, ResMgr.getMessage(CLASS, 24148, "Unable to get property \"ArrayParameters or ScalarParameters\""));
            }
            catch (VariableException e)
            {
                SysLog.log(3, e, ResMgr.getMessage(CLASS, 24917, "Unable to get variable value"));
            }
            catch (UnsupportedEncodingException e)
            {
                SysLog.log(3, e, ResMgr.getMessage(CLASS, 21256, "Unsupported Encoding Exception"));
            }
            catch (IOException e)
            {
                SysLog.log(3, e, ResMgr.getMessage(CLASS, 62658, "I/O Exception"));
            }
            
        } else if (compare){
            // Same completion step for the comparison family.
            for (Function<?> f : ComparisonFunction.values())
            {
                if(!functionSet.contains(f))
                {
                    DtVariable p;
                    try
                    {
                        p = f.createParameter(getModel(),getSimulation());
                        
                        p.setDisplayName(f.getDisplayName());
                        p.setDescription(f.getDescription());
                        
                        functionTableModel.addVariable(p, false);
                    }
                    catch (Exception e)
                    {
                        SysLog.log(3, e, ResMgr.getMessage(CLASS, 29753, "Error creating table, the function {0} and it's parameter might not render properly", f.getDisplayName()));
                    }
                }
            }
            
            try
            {
                setVariable(m);
            }
            catch (DtModelException e)
            {
                SysLog.log(3, e, ResMgr.getMessage(CLASS, 24148, "Unable to get property \"ArrayParameters or ScalarParameters\""));
            }
            catch (VariableException e)
            {
                SysLog.log(3, e, ResMgr.getMessage(CLASS, 24917, "Unable to get variable value"));
            }
            catch (UnsupportedEncodingException e)
            {
                SysLog.log(3, e, ResMgr.getMessage(CLASS, 21256, "Unsupported Encoding Exception"));
            }
            catch (IOException e)
            {
                SysLog.log(3, e, ResMgr.getMessage(CLASS, 62658, "I/O Exception"));
            }
        } else {
            // Same completion step for the simulation family.
            for (Function<?> f : SimulationFunction.values())
            {
                if(!functionSet.contains(f))
                {
                    DtVariable p;
                    try
                    {
                        p = f.createParameter(getModel(),getSimulation());
                        
                        p.setDisplayName(f.getDisplayName());
                        p.setDescription(f.getDescription());
                        
                        functionTableModel.addVariable(p, false);
                    }
                    catch (Exception e)
                    {
                        SysLog.log(3, e, ResMgr.getMessage(CLASS, 29753, "Error creating table, the function {0} and it's parameter might not render properly", f.getDisplayName()));
                    }
                }
            }
            
            try
            {
                setVariable(m);
            }
            catch (DtModelException e)
            {
                SysLog.log(3, e, ResMgr.getMessage(CLASS, 24148, "Unable to get property \"ArrayParameters or ScalarParameters\""));
            }
            catch (VariableException e)
            {
                SysLog.log(3, e, ResMgr.getMessage(CLASS, 24917, "Unable to get variable value"));
            }
            catch (UnsupportedEncodingException e)
            {
                SysLog.log(3, e, ResMgr.getMessage(CLASS, 21256, "Unsupported Encoding Exception"));
            }
            catch (IOException e)
            {
                SysLog.log(3, e, ResMgr.getMessage(CLASS, 62658, "I/O Exception"));
            }
        }
        
        // The map becomes functionParameters, so it holds only the stored functions recognized
        // above.
        return params;
    }

    /**
     * Adds the model's custom scalar and array parameters that belong to this series. Each
     * property string serves only as a gate: a missing or empty property skips that kind. The
     * variables themselves come from the model's parameter sets, not from the string.
     */
    private void setVariable(DataMatchingModel m) throws DtModelException, VariableException, UnsupportedEncodingException, IOException
    {
        DtComponent dtComponent = m.getValObj().getDtComponent();
        DtScalarVariable scalarDummy, arrayDummy;
        String arrayStr, scalarStr;  
        List<DtVariable> scalarParams = new ArrayList<DtVariable>();
        List<DtVariable> arrayParams = new ArrayList<DtVariable>();
        
        if (dtComponent.hasPropertyByTag("ScalarParameters") == true)
        {
            scalarDummy = (DtScalarVariable) dtComponent.getPropertyByTag("ScalarParameters");
            scalarStr = scalarDummy.getValueObj().getAsString();
            if (scalarStr.isEmpty() == false)
            {
                // set the members of scalarParams
                scalarParams.addAll(this.model.getScalarParameterSet());
                // Series name and display name. A parameter belongs to this series when its app
                // data mentions either one.
                String targetText = getSimulation().getSeriesName();
                String simText = getSimulation().getSeriesDisplayName();
                
                for (DtVariable var : scalarParams)
                {
                    // Non-compare widgets take parameters that carry "myFunction" app data.
                    // Compare widgets take only those whose "isCompare" data also contains "True".
                    if (compare == false && var.getAppData("prop", "myFunction") != null)
                    { 
                        if ((var.getAppData("prop", "myFunction").contains(targetText)) || (var.getAppData("prop", "myFunction").contains(simText)))
                        {
                            // When the two texts differ, the series name inside the parameter name
                            // is replaced by the display name. For example, "Mean_Run1" with name
                            // "Run1" and display name "Run 1" becomes "Mean_Run 1". setName
                            // changes the variable held in the model's set, because addAll copies
                            // references.
                            if (!targetText.equals(simText))
                            {
                                String name = var.getName().replace(targetText, simText);
                                var.setName(name);
                            }
                            
                            // The row starts ticked exactly when the clone component has a
                            // parameter with this tag.
                            if (m.getCloneComp().hasParameterByTag(var.getTag()) == false)
                                isSelectedVar = false;
                            else
                                isSelectedVar = true;
                            
                            functionTableModel.addVariable(var, isSelectedVar);
                        }
                    }
                    else if (compare == true && var.getAppData("prop", "isCompare") != null)
                    {
                        // For example, on series "Run1", "isCompare" data holding both "Run1" and
                        // "True" passes, while data holding "Run1" without "True" does not.
                        if (((var.getAppData("prop", "isCompare").contains(targetText)) || (var.getAppData("prop", "isCompare").contains(simText))) && (var.getAppData("prop", "isCompare").contains("True") == true))
                        {
                            if (!targetText.equals(simText))
                            {
                                String name = var.getName().replace(targetText, simText);
                                var.setName(name);
                            }
                            
                            if (m.getCloneComp().hasParameterByTag(var.getTag()) == false)
                                isSelectedVar = false;
                            else
                                isSelectedVar = true;
                            
                            functionTableModel.addVariable(var, isSelectedVar);
                        }
                    }
                }
            }
        }
        
        // Array parameters go through the same filter, rename and tick rule as scalar ones.
        if (dtComponent.hasPropertyByTag("ArrayParameters") == true)
        {
            arrayDummy = (DtScalarVariable) dtComponent.getPropertyByTag("ArrayParameters");
            arrayStr = arrayDummy.getValueObj().getAsString();
            if (arrayStr.isEmpty() == false)
            {
                // set the members of arrayParams
                arrayParams.addAll(this.model.getArrayParameterSet());
                String targetText = getSimulation().getSeriesName();
                String simText = getSimulation().getSeriesDisplayName();
                
                for (DtVariable var : arrayParams)
                {
                    if (compare == false && var.getAppData("prop", "myFunction") != null)
                    { 
                        if ((var.getAppData("prop", "myFunction").contains(targetText)) || (var.getAppData("prop", "myFunction").contains(simText)))
                        {
                            if (!targetText.equals(simText))
                            {
                                String name = var.getName().replace(targetText, simText);
                                var.setName(name);
                            }
                            
                            if (m.getCloneComp().hasParameterByTag(var.getTag()) == false)
                                isSelectedVar = false;
                            else
                                isSelectedVar = true;
                            
                            functionTableModel.addVariable(var, isSelectedVar);
                        }
                    }
                    else if (compare == true && var.getAppData("prop", "isCompare") != null)
                    {
                        if (((var.getAppData("prop", "isCompare").contains(targetText)) || (var.getAppData("prop", "isCompare").contains(simText))) && (var.getAppData("prop", "isCompare").contains("True") == true))
                        {
                            if (!targetText.equals(simText))
                            {
                                String name = var.getName().replace(targetText, simText);
                                var.setName(name);
                            }
                            
                            if (m.getCloneComp().hasParameterByTag(var.getTag()) == false)
                                isSelectedVar = false;
                            else
                                isSelectedVar = true;
                            
                            functionTableModel.addVariable(var, isSelectedVar);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * This class is the implementation of the functions table. It provides
     * information needed by EsiParameterTable to populate the table. 
     * 
     */
    private class FunctionTableModel implements EsiParameterTableModel
    {
        /**
         * Column layout handed to EsiParameterTable. The first entry is the check-box column; the
         * others are passed on as given.
         */
        private final int[] columnStructure = new int[]
        {
            1, // Selection check-box
            -999,
            -994,
            -995,
            -996
        };

        /**
         * Variables ticked in this table. getValueAt shows a row ticked when its variable is here
         * or when the model component holds its root variable's tag.
         */
        private final HashSet<DtVariable> selectedVarList = new HashSet<DtVariable>();

        public FunctionTableModel()
        {
            // empty
        }

        /**
         * @return The column structure of the EsiParameterTable
         */
        @Override
        public int[] getColumnStructure()
        {
            return columnStructure;
        }

        /**
         * @return The column name for each column
         */
        @Override
        public String getColumnName(int columnIndex)
        {
            // Only the check-box column gets a blank header; every other index yields a fixed
            // placeholder text.
            switch(columnIndex)
            {
                case 1:
                    return "  ";
                default:
                    return "XXX";
            }
        }

        /**
         * @return Type of the data in the cell at columnIndex 
         */
        @Override
        public int getColumnType(int columnIndex)
        {
            // Column 1 reports type 1, matching its check-box entry in columnStructure; every
            // other column reports the same value as the second structure entry.
            switch(columnIndex)
            {
                case 1:
                    return 1;
                default:
                    return -999;
            }
        }

        /**
         * @return Value of the cell at column represented by columnIndex and row represented by 
         *         row in the VariableReference
         */
        @Override
        public Object getValueAt(VariableReference v, int columnIndex)
        {
            // Reads the row's variable and the model's DtComponent, which also receives the
            // parameters ticked in setValueAt.
            DtVariable var = (DtVariable) v.getVariable();
            DtComponent comp = getModel().getValObj().getDtComponent();
            DtVariable rootVar = null;

            try
            {
                // The root variable is fetched here and again inside case 1; a failure here is
                // only printed.
                rootVar = (DtVariable)v.getRootVariable();
            }
            catch (DtModelException e1)
            {
                e1.printStackTrace();
            }
            
            switch(columnIndex)
            {
                case 1:

                    try
                    {
                        rootVar = (DtVariable)v.getRootVariable();
                        
                        // Tracked selection is checked first. Otherwise the component's parameters
                        // decide, so a parameter stored by other code also shows as ticked. Each
                        // call also sets isSelectedVar.
                        if (selectedVarList.contains(var))
                        {
                            isSelectedVar = true;
                            return Boolean.TRUE;
                        }
                        
                        if (comp.hasParameterByTag(rootVar.getTag()) == true)
                        {
                            isSelectedVar = true;
                            return Boolean.TRUE;
                        }
                        
                        isSelectedVar = false;
                        return Boolean.FALSE;
                    }
                    catch (DtModelException e1)
                    {
                        // After a printed exception, control falls through to default, so the cell
                        // value is null.
                        e1.printStackTrace();
                    }
                    catch (VariableException e1)
                    {
                        e1.printStackTrace();
                    }
                default:
                    // Columns other than the check-box get no value from this model.
                    return null;
            } 
        }

        /**
         * Change the value of a cell in the table. Note that only the Selection column is
         * editable
         */
        @Override
        public void setValueAt(VariableReference v, int columnIndex, Object value)
        {

            // Only the check-box column is handled; edits to other columns are ignored.
            if (columnIndex == 1)
            {
                DtComponent comp = model.getValObj().getDtComponent();
                DtVariable rootVar;
                try
                {
                    rootVar = (DtVariable)v.getRootVariable();
                    
                    // Ticking adds the root variable to the model component if its tag is absent,
                    // then records the selection. Clearing removes it by tag and drops the
                    // selection. Both paths keep getValueAt in line with the component.
                    if (value.equals(Boolean.TRUE))
                    {
                        // add the variable
                        if (comp.hasParameterByTag(rootVar.getTag()) == false)
                        {
                            comp.addParameter(rootVar);
                        }
                        
                        addSelectedVariable(v);
                    }
                    
                    else 
                    {
                        // remove the variable from its tree node
                        if (comp.hasParameterByTag(rootVar.getTag()) == true)
                        {
                            comp.removeParameterByTag(rootVar.getTag());
                        }
                        
                        removeSelectedVariable(v);
                    }
                }
                catch (DtModelException e)
                {
                    e.printStackTrace();
                }
                catch (VariableException e)
                {
                    e.printStackTrace();
                }
                // Tells the JTable that all its data may have changed, so every check-box is
                // redrawn, even after an exception was printed.
                JTable table = functionTable.getTable();
                TableModel tm = table.getModel();
                table.tableChanged(new TableModelEvent(tm));
            }
        }

        /**
         * Adds var to the model's selected custom functions set once; a duplicate is skipped.
         */
        public void addSelectedCustomFunctionsToList(DtVariable var)
        {
            if (!model.getValObj().getSelectedCustomFunctionsSet().contains(var))
            {
                model.getValObj().getSelectedCustomFunctionsSet().add(var);
                model.getArrayParameterSet();
            }
        }
        
        /**
         * Handles only variables in the model's array or scalar parameter sets. It sets the
         * custom-function flag, and var leaves both the selected set and the edit set.
         */
        public void removeSelectedCustomFunctionsFromList(DtVariable var)
        {
            if (model.getArrayParameterSet().contains(var) || model.getScalarParameterSet().contains(var))
            {
                model.getValObj().setCustomFunctionSelected(true);
                
                if (model.getValObj().getSelectedCustomFunctionsSet().contains(var))
                {
                    model.getValObj().getSelectedCustomFunctionsSet().remove(var);
                }
                
                if (model.getValObj().getEditCustomFunctionsSet().contains(var))
                {
                    model.getValObj().getEditCustomFunctionsSet().remove(var);
                }
            }

        }
        
        /**
         * @return The list of values acceptable in this column
         */
        @Override
        public Object[] getChoiceValues(int columnIndex)
        {
            // No column offers a list of choices.
            return null;
        }

        /**
         * @return true if the cell at column represented by columnIndex and row represented 
         *         by row in the VariableReference is editable, false otherwise
         */
        @Override
        public boolean isCellEditable(VariableReference v, int columnIndex)
        {
            // Only the check-box column is editable.
            if (columnIndex == 1)
            {
                return true;
            }
            return false;
        }
        
        /**
         * Add variable to the table model.
         * 
         * @param var, the variable to be added to the table model
         * 
         * @throws VariableException 
         * @throws DtModelException 
         */
        public void addVariable(DtVariable var, boolean isSelectedParameter) throws VariableException, DtModelException
        {
            // Each row is added through its own reference, and the selection is tracked through
            // ref.getVariable().
            VariableReference ref = VariableReference.create(var);

            // add functions to the selected table
            if (isSelectedParameter == true)
            {
                // A ticked row is recorded in selectedVarList, so getValueAt shows it ticked. When
                // its tag, or its name if no tag is set, contains "CustomFunction", the variable
                // also goes into the selected custom functions set.
                selectedVarList.add((DtVariable) ref.getVariable());
                
                String tagName = null;
                if (var.getTag() != null)
                {
                    tagName = var.getTag();
                }
                else if (var.getTag() == null)
                {
                    tagName = var.getName();
                }
                
                if (tagName.indexOf("CustomFunction") != -1)
                {
                    if (!model.getValObj().getSelectedCustomFunctionsSet().contains(var))
                    {
                        model.getValObj().getSelectedCustomFunctionsSet().add(var);
                    }
                }
            }
            
            // The row is added in both cases; an unticked row just skips the tracking above.
            functionTable.addVariable(ref);
        }
        
        /**
         * Remove the variable from the model.
         * 
         * @param var, the variable to be removed from the model.
         * @throws DtModelException 
         * @throws VariableException 
         */
        public void removeCustomFunction(DtVariable var) throws VariableException, DtModelException
        {
            // Only the table row is removed. selectedVarList and the model sets are left to the
            // caller, as updateParameters does.
            functionTable.deleteVariable(var);
        }
        
        /**
         * Add the selected variable's tag to the list of selected variable
         * tags.
         * 
         * @param v, the selected variable
         */
        private void addSelectedVariable(VariableReference v)
        {
            // A reference to a slice of an indexed variable is ignored, so only whole variables
            // are recorded.
            if (v.getIndexes() != null && v.isSlice())
            {
                return;
            }

            DtVariable var = (DtVariable) v.getVariable(); 
          
            // The selection is recorded before any tag lookup, so the box shows ticked even if the
            // steps below fail.
            selectedVarList.add(var);
            
            try
            {
                // The name stands in for a missing tag when checking for a custom function.
                String tagName = (var.getTag() != null) ? var.getTag() : var.getName();
                if (tagName.indexOf("CustomFunction") != -1)
                {
                    addSelectedCustomFunctionsToList(var);
                }
            }
            catch (VariableException e1)
            {
                // A tag read failure is both logged and printed; persistence below is still
                // attempted.
                SysLog.log(3, e1, ResMgr.getMessage(CLASS, 55453, "Unable to get variable tag"));
                e1.printStackTrace();
            }

            try
            {
                String tag = var.getTag();
                // Persistence is keyed by tag. A new tag is appended to getFunctions(), stored in
                // functionParameters and added to the foundation, which buildFuntionList reads on
                // the next build. A known tag instead has var's value copied into the stored
                // parameter.
                Variable prevSetting = functionParameters.get(tag);
                // if there are no previous setting.
                if(prevSetting == null)
                {
                    // initialize setting
                    getFunctions().add(tag);
                    functionParameters.put(tag, var);
                    try
                    {
                        getManager().getFoundation().addParameter(var);
                    }
                    catch(DtModelException e)
                    {
                        // A foundation failure is logged, while the tag stays in the function list
                        // and the map.
                        SysLog.log(3, e, ResMgr.getMessage(CLASS, 22364, "Error while adding the parameter"));
                    }
                }
                else
                {
                    // use previous setting
                    prevSetting.assignFrom(var);
                }
            }
            catch(VariableException ve)
            {
                SysLog.log(3, ve, ResMgr.getMessage(CLASS, 91196, "Failed to add the selection of the variable {0}", var.getName()));
            }
        }
        
        /**
         * Remove the selected variable's tag from the list of selected 
         * variable's tags.
         * 
         * @param v, the selected variable
         */
        private void removeSelectedVariable(VariableReference v)
        {
            // Slices are skipped here too, matching addSelectedVariable.
            if (v.getIndexes() != null && v.isSlice())
            {
                return;
            }

            Variable var = v.getVariable();
            
            // The selection is dropped first, so the box shows cleared even if a later step fails.
            selectedVarList.remove(var);
            
            try
            {
                String tagName = (var.getTag() != null) ? var.getTag() : var.getName();
                if (tagName.indexOf("CustomFunction") != -1 )
                {
                    removeSelectedCustomFunctionsFromList((DtVariable) var);
                }
            }
            catch (VariableException e1)
            {
               e1.printStackTrace();
            }
            
            try
            {
                // Removes the tag from the function list, the map and the foundation, undoing what
                // addSelectedVariable stored.
                String tag = var.getTag();
                // remove selection.
                getFunctions().remove(tag);
                functionParameters.remove(tag);
                try {
                    getManager().getFoundation().removeParameterByTag(tag);
                }
                catch(DtModelException e)
                {
                    SysLog.log(3, e, ResMgr.getMessage(CLASS, 7521, "Error while removing the property"));
                }
            }
            catch(VariableException ve)
            {
                SysLog.log(3, ve, ResMgr.getMessage(CLASS, 79965, "Failed to remove the selection of the variable {0}", var.getName()));
            }
        }
    }

    /**
     * Add variable to the table.
     * 
     * @param var, the variable to be added to the table
     * 
     * @throws VariableException 
     * @throws DtModelException 
     */
    public void addVariable(DtVariable var) throws VariableException, DtModelException
    {
        // Rows added through the widget start unticked.
        functionTableModel.addVariable(var, false);
    }
    
    /**
     * Removes the custom function from the table.
     * 
     * @param var, the variable to be removed.
     * @throws DtModelException 
     * @throws VariableException 
     */
    public void removeCustomFunction(DtVariable var) throws VariableException, DtModelException
    {
        // Removes only the table row, like the inner method it calls.
        functionTableModel.removeCustomFunction(var);
    }
    
    /**
     * Decodes a string of upper-case hex digit pairs holding zipped data and returns
     * the content of its first zip entry.
     * 
     * @param param, the hex string which is to be decoded.
     */
    public static byte[] decodeFromAlphanumerics(String param) throws IOException
    {
        byte[] content;
        // The input must have an even length and hold only 0-9 and A-F. The asserts check this
        // only when assertions are enabled; otherwise an odd length fails on the last pair with an
        // index error.
        assert ((param.length() % 2) == 0);
        
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        char content_array[] = new char[param.length()];
        param.getChars(0, param.length(), content_array, 0);
        for (int i = 0; i < content_array.length; i+=2)
        {
            byte byt;
            char hi = content_array[i];
            char lo = content_array[i+1];
            assert ((hi >= '0' && hi <= '9') || (hi >= 'A' && hi <= 'F'));
            assert ((lo >= '0' && lo <= '9') || (lo >= 'A' && lo <= 'F'));
            // Each character becomes a 4-bit value: '7' gives 7 and 'F' gives 15.
            hi = (hi <= '9') ? (char)(hi - '0') : (char)(hi - 'A' + 10);
            lo = (lo <= '9') ? (char)(lo - '0') : (char)(lo - 'A' + 10);
            // The high nibble is shifted left by 4 and the low nibble added. "7F" gives 7*16+15 =
            // 127, and "C3" gives 195, which the byte cast stores as -61.
            byt = (byte)((hi << 4) + lo);
            bout.write(byt);
        }
        bout.flush();
        byte[] buffer = new byte[1024];
        ByteArrayInputStream in = new ByteArrayInputStream(bout.toByteArray());
        ZipInputStream zis = new ZipInputStream(in);
        // Positions the stream on the first zip entry; any later entries are not read.
        zis.getNextEntry();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // available() turns 0 once the end of the current entry is reached, so the loop copies the
        // whole first entry in chunks of up to 1024 bytes.
        while (zis.available() != 0)
        {
            int read = zis.read(buffer, 0, buffer.length);
            if (read != -1)
            {
                bos.write(buffer, 0, read);
            }
        }
        // Closing the zip stream also closes the wrapped byte stream.
        zis.close();
        content = bos.toByteArray();
      
        return content;
    
    }
}
