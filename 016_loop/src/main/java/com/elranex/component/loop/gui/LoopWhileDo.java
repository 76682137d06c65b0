/*
 * Builds the editor panel for a loop component whose subflow repeats while a condition holds, or
 * until it does. Conditions are edited either as rows of a table on the Simple tab or as free text
 * in a CalculationEditor on the Advanced tab; doTabChanged converts between the two forms, and
 * TableMember rows hold the parsed pieces. setPanel has to run before apply or a tab change,
 * because it fills comp, subFlowParams and the table. apply writes the rows and the expression
 * text back as condition_N and calculation members inside one model transaction. It also stores
 * the optional iteration cap and, when no cap is set, warns about data-flow mappings that could
 * leave the loop running forever.
 */
package com.elranex.component.loop.gui;

import com.elranex.common.gui.EComboBox;
import com.elranex.common.gui.ETextArea;
import com.elranex.common.gui.ETextField;
import com.elranex.common.gui.MaskedEntryField;
import com.elranex.common.gui.Utility;
import com.elranex.common.i18n.IString;
import com.elranex.component.loop.LoopConstants;
import com.elranex.desktop.sdk.CloseRequestDescriptor;
import com.elranex.desktop.sdk.ValueEditor;
import com.elranex.desktop.sdk.gui.events.VariableListEvent;
import com.elranex.desktop.sdk.gui.events.VariableListListener;
import com.elranex.desktop.sdk.gui.events.VariableSelectionEvent;
import com.elranex.desktop.sdk.gui.events.VariableSelectionListener;
import com.elranex.sdk.calc.CalcException;
import com.elranex.sdk.calc.CalcListener;
import com.elranex.sdk.calc.Calculation;
import com.elranex.sdk.calc.CalculationEditor;
import com.elranex.sdk.exception.IException;
import com.elranex.sdk.gui.ComponentParameterChooserAddBean;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtDataFlow;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtUtils;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.IconMgr;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.VarElementNotFoundException;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;
import com.elranex.sdk.vars.VariableUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * Panel for While-Do and Do-Until loops.
 */
public class LoopWhileDo extends LoopPanel
{
    /**
     * Class token passed to the ResMgr, IconMgr and IString lookups here, so messages and icons
     * are resolved relative to it.
     */
    private transient static final Class<LoopForEach> CLASS = LoopForEach.class;
    /**
     * View name under which apply saves the CalculationEditor configuration string and setPanel
     * reads it back.
     */
    private static final String EDITOR_VIEWDATA_VIEW_NAME = "LoopWhileDo";
    private JTabbedPane simpleAdvancedTabPane;
    private CalculationEditor calcEditor;
    private JPanel simplePanel;
    /**
     * Chooses whether the right-hand operand of a new row is a constant or a parameter;
     * addNewElement and variableSelection treat index 0 as the constant choice, and
     * showItemSelector compares the selected text with CONSTANT.
     */
    private EComboBox jcboParam = new EComboBox(CHOICES);
    private EComboBox jcboOper = new EComboBox(OPER);
    /**
     * Picks the left-hand parameter of a new condition row; its selection drives
     * variableSelection, which narrows allowedTypes and rebuilds the constant editor.
     */
    private ComponentParameterChooserAddBean paramChooser = new ComponentParameterChooserAddBean();
    /**
     * Picks the operand when the operand is a parameter; it shares subFlowParams with paramChooser
     * and is filtered by allowedTypes.
     */
    private ComponentParameterChooserAddBean paramList = new ComponentParameterChooserAddBean();
    /**
     * Whatever component currently fills grid cell (1, 2) of simplePanel: jtxtConstVal while no
     * usable parameter is chosen, otherwise the editor from valueConst. setDataTypeEditors and
     * showItemSelector swap it by removing it and adding the new one.
     */
    private JComponent jCmpConstVal;
    private JCheckBox jchkMaxOption = new JCheckBox(ResMgr.getMessage(CLASS, 16569,
        "Maximum number of iterations"));
    /**
     * Iteration cap shown beside jchkMaxOption; apply stores its text in the maxIterations
     * property, and validateEntries may replace that text with a value taken from the prompt
     * dialog.
     */
    private MaskedEntryField jtxtMaxIteration = new MaskedEntryField(Integer.class);
    /**
     * Result of the last apply or validateEntries; closeRequest reports it and cancel resets it to
     * true.
     */
    private boolean canClose = true;
    /**
     * Value editor for the constant operand, built for the data type of the selected parameter;
     * addNewElement reads the constant from it.
     */
    private ValueEditor valueConst;
    private JTable jtblExpr = new JTable();
    /**
     * Backs jtblExpr; its listMappings list is the ordered row set that apply, buildExpression,
     * the row buttons and setPanel all read or rewrite.
     */
    private ExpressionTable tblModel = new ExpressionTable();
    private JButton jbtnAdd = new JButton(IconMgr.getIcon(CLASS, "resources/add.gif"));
    private JButton jbtnRem = new JButton(IconMgr.getIcon(CLASS, "resources/remove.gif"));
    private JButton upBtn = new JButton(IconMgr.getIcon(CLASS, "resources/arrowUp.gif"));
    private JButton downBtn = new JButton(IconMgr.getIcon(CLASS, "resources/arrowDown.gif"));
    private ETextField jtxtConstVal = new ETextField();
    /**
     * Parameters offered by both choosers. setPanel fills it from the subflow, the variable-list
     * listeners grow it, and it is replaced with the calculation's variables after a successful
     * conversion from the Advanced tab.
     */
    private Collection<DtVariable> subFlowParams = null;
    private JPanel errorPanel;
    /**
     * Modal prompt built by setMaxIterationConfigPanel when the iteration cap is not a positive
     * whole number; the fields that follow belong to that prompt.
     */
    private JDialog dialog;
    private JPanel buttonsPanel;
    private JButton okButton;
    private JButton cancelButton;
    /**
     * Text field inside the prompt dialog, separate from jtxtMaxIteration; ActionHandler copies
     * its text into maxIterationValue.
     */
    private MaskedEntryField maxIteration = new MaskedEntryField(Integer.class);
    /**
     * Text accepted by the OK button of the prompt; validateEntries checks it again after the
     * dialog closes.
     */
    private String maxIterationValue = "";
    /**
     * False when the prompt was closed with Cancel; validateEntries then stops asking and sets
     * canClose to false.
     */
    private boolean closedOption = true;

    private EComboBox jcboLogical = new EComboBox(LoopConstants.LOGICAL_OPER);
    /**
     * Cell editor for column 0, the logical operator that joins a row to the row before it.
     */
    private DefaultCellEditor columnEditor = new DefaultCellEditor(jcboLogical);
    /**
     * Data types the operand parameter list accepts. variableSelection narrows it to the numeric
     * types or to Bool once the left parameter is known, and resets it to all three when nothing
     * valid is selected.
     */
    private String[] allowedTypes = new String[] { "com.elranex.datatype.Real", "com.elranex.datatype.Integer",
        "com.elranex.datatype.Bool" };

    /**
     * @param isWhileDoLoop true for a While-Do loop, false for a Do-Until loop
     */
    public LoopWhileDo(Boolean isWhileDoLoop)
    {
        setLayout(new BorderLayout());
        add(getDescrText(isWhileDoLoop), BorderLayout.NORTH);

        // Tab index 0 is Simple and 1 is Advanced; apply, doTabChanged, setPanel and
        // validateEntries all test these indexes, so the order in which tabs are added must stay.
        simpleAdvancedTabPane = new JTabbedPane(JTabbedPane.TOP);
        JComponent tempComp = getSimplePanel();
        simpleAdvancedTabPane.addTab(ResMgr.getMessage(CLASS, 60206, "Simple"), tempComp);

        tempComp = getAdvancedPanel();
        simpleAdvancedTabPane.addTab(ResMgr.getMessage(CLASS, 69204, "Advanced"), tempComp);

        // The change listener is attached only after both tabs exist, so adding the first tab does
        // not run doTabChanged before calcEditor and the table have been built.
        simpleAdvancedTabPane.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent changeevent)
            {
                doTabChanged();
            }
        });

        add(simpleAdvancedTabPane, BorderLayout.CENTER);
        // The iteration-cap row sits below the tabs, so it applies to both editing modes.
        tempComp = getMaxIterPanel();
        add(tempComp, BorderLayout.SOUTH);
    }

    /**
     * Applies changes for the while-do loop
     */
    @Override
    public void apply() throws DtModelException, VariableException
    {
        // The editor layout is saved before the transaction starts, so it is kept even if the
        // model update below fails.
        comp.setViewData(EDITOR_VIEWDATA_VIEW_NAME, "EditorConfiguration",
            calcEditor.getConfigString());
        // allParams gathers condition parameters owned by this component and extParams those owned
        // by other components; the first feeds the infinite-loop warning and the second is passed
        // to addPotentialParameters.
        Collection<DtVariable> allParams = new HashSet<DtVariable>();
        Collection<DtVariable> extParams = new ArrayList<DtVariable>();
        // Becomes 1 when the condition exists as table rows and 0 when only free text remains;
        // condition_N members are written only when it is 1.
        int numLogExpr;

        DtModelManager mgr = comp.getModelManager();
        // All property writes below happen inside this transaction, and the finally block ends it
        // on both the normal path and the early return.
        mgr.startTransaction();

        boolean maxIterBool;
        try
        {

            maxIterBool = jchkMaxOption.isSelected();
            // The checkbox state is stored first, so it is saved even when the checks further down
            // stop the apply.
            DtScalarVariable property = (DtScalarVariable) comp.getPropertyByTag("maxIterBoolean");
            property.getValueObj().setValue(maxIterBool);

            /** max iterations **/
            if (maxIterBool)
            {
                // Stored as the text of the field; on the Simple tab it is stored again once
                // validateEntries has checked it.
                property = (DtScalarVariable) comp.getPropertyByTag("maxIterations");
                property.getValueObj().setValue(jtxtMaxIteration.getText());
            }
            else
            {
                property = (DtScalarVariable) comp.getPropertyByTag("maxIterations");
                property.getValueObj().setValue("0");
            }

            // Stays null on the Simple tab, where the text is rebuilt from the table rows just
            // before saving.
            String calcText = null;

            if (simpleAdvancedTabPane.getSelectedIndex() == 1)
            {
                // Commits the editor text; a false result makes the method return before the
                // conditions are rewritten.
                canClose = calcEditor.apply();

                calcText = calcEditor.getText();
                try
                {
                    // convertToLoopCondition turns the expression into row arrays and throws
                    // CalcException when the text cannot be shown as table rows, which sends
                    // control to the catch below.
                    List<String[]> list = calcEditor.getCalculation().convertToLoopCondition();
                    Collection vars = calcEditor.getCalculation().getVariables();
                    // subFlowParams is replaced only when the calculation has variables, so an
                    // empty result keeps the current chooser lists.
                    if (vars != null && !vars.isEmpty())
                    {
                        subFlowParams.clear();
                        for (Variable var : (Collection<Variable>)vars)
                        {
                            subFlowParams.add((DtVariable) var);
                        }
                        paramChooser.setParameterList(comp, subFlowParams);
                        paramList.setParameterList(comp, subFlowParams);
                    }
                    // The rebuilt table is the source for the condition_N members written further
                    // down.
                    tblModel.rebuild(list);
                    numLogExpr = 1;
                }
                catch (CalcException e)
                {
                    // Free text only: no rows are written, and the parameters the text uses are
                    // split by owner, with this component's own ones merged into it.
                    numLogExpr = 0;
                    for (Variable var : (Collection<Variable>)calcEditor.getCalculation().getInUseParameters())
                    {
                        DtVariable cmpVar = (DtVariable) var;
                        if (cmpVar.getParentComponent() != comp)
                        {
                            extParams.add(cmpVar);
                        }
                        else
                        {
                            allParams.add(cmpVar);
                        }
                    }
                    DtUtils.mergeParameters(comp, allParams);
                }
            }
            else
            {
                // An open cell edit is committed first so its value reaches listMappings before
                // validation and saving.
                if (jtblExpr.isEditing())
                {
                    jtblExpr.getCellEditor().stopCellEditing();
                    jtblExpr.removeEditor();
                }
                jtblExpr.clearSelection();

                // Sets canClose from the cap, the rows and the expression built from them; with a
                // bad cap it blocks on the prompt dialog until the user answers.
                validateEntries();
                if (maxIterBool)
                {
                    property = (DtScalarVariable) comp.getPropertyByTag("maxIterations");
                    property.getValueObj().setValue(jtxtMaxIteration.getText());
                }
                numLogExpr = 1;
            }

            // The finally block still ends the transaction on this early return. By this point the
            // max-iteration properties have already been written, but the reset done by
            // cleanUpProperties has not. No infinite-loop warning is shown.
            if (!canClose)
            {
                return;
            }

            // Resets the properties that belong to other loop kinds before the new conditions are
            // written.
            cleanUpProperties();

            DtAggregateVariable conditionsAgg = (DtAggregateVariable) comp.getPropertyByTag("conditions");
            // Old condition_N members and the old calculation are dropped so that stale rows
            // beyond the new count cannot be read back by setPanel.
            conditionsAgg.removeAll();

            if (numLogExpr != 0)
            {
                // Members are named condition_0, condition_1 and so on with no gaps, which
                // setPanel relies on because it stops reading at the first missing index.
                for (int column = 0; column < tblModel.listMappings.size(); column++)
                {
                    TableMember rowData = tblModel.listMappings.get(column);
                    // Each row becomes a seven-element string array; the element order below
                    // (operator, left brace, parameter, condition, operand, right brace, type) is
                    // the order setPanel reads back.
                    DtArrayVariable conditionVar = DtModelManager.createArrayVariableByTag("condition_" +
                        column, "com.elranex.datatype.String", 2, 1, new int[] { 7 });

                    conditionVar.getElement(0).getValueObj().setValue(rowData.logicalOper);
                    conditionVar.getElement(1).getValueObj().setValue(rowData.ltBrace);
                    conditionVar.getElement(2).getValueObj().setValue(rowData.conditionParamName);
                    conditionVar.getElement(3).getValueObj().setValue(rowData.condition);
                    conditionVar.getElement(4).getValueObj().setValue(rowData.operand);
                    conditionVar.getElement(5).getValueObj().setValue(rowData.rtBrace);
                    conditionVar.getElement(6).getValueObj().setValue(rowData.type);
                    conditionsAgg.addMember(conditionVar);

                    // Each parameter a row uses is sorted by owner: another component's parameter
                    // goes into extParams once, this component's into allParams.
                    DtVariable var = (DtVariable) rowData.condVar.getVariable();
                    if (var.getParentComponent() != comp && !extParams.contains(var))
                    {
                        extParams.add(var);
                    }
                    else if (var.getParentComponent() == comp)
                    {
                        allParams.add(var);
                    }

                    // opVar is set only for rows whose operand is a parameter, so constant rows
                    // skip this step.
                    if (rowData.opVar != null)
                    {
                        var = (DtVariable) rowData.opVar.getVariable();
                        if (var.getParentComponent() != comp && !extParams.contains(var))
                        {
                            extParams.add(var);
                        }
                        else if (var.getParentComponent() == comp)
                        {
                            allParams.add(var);
                        }
                    }
                }
            }
            // Save entered text for this expression
            if (calcText == null)
            {
                calcText = buildExpression();
            }

            // The expression text is stored as the calculation member after the condition rows
            // whichever tab was used, so setPanel can refill the Advanced editor from it.
            DtScalarVariable calcVar = DtModelManager.createScalarVariableByTag("calculation",
                "com.elranex.datatype.String", 2, 1, null, null);
            calcVar.getValueObj().setValue(calcText);
            conditionsAgg.addMember(calcVar);

            try
            {
                // Offers the other components' parameters to this component; a
                // CloneNotSupportedException from it is ignored.
                DtUtils.addPotentialParameters(comp, extParams, true);
            }
            catch (CloneNotSupportedException ex)
            {
            }
        }
        finally
        {
            mgr.endTransaction();
        }

        // With an iteration cap the loop is bounded, so the infinite-loop checks below are
        // skipped.
        if (maxIterBool)
        {
            return;
        }

        // fromParams holds this component's parameters that start a data flow and toParams those
        // that end one; a flow whose source belongs here is never also counted as a target.
        Collection<DtVariable> fromParams = new HashSet<DtVariable>();
        Collection<DtVariable> toParams = new HashSet<DtVariable>();
        for (DtDataFlow df : (List<DtDataFlow>) (List) comp.getDataFlowList())
        {
            if (df.getFrom().getParentComponent() == comp)
            {
                fromParams.add(df.getFrom());
            }
            else if (df.getTo().getParentComponent() == comp)
            {
                toParams.add(df.getTo());
            }
        }

        // A parameter found in both sets is mapped both ways, and one such parameter is enough to
        // drop the first warning.
        boolean anyInout = false;
        for (DtVariable srcVar : fromParams)
        {
            if (toParams.contains(srcVar))
            {
                anyInout = true;
                break;
            }
        }

        StringBuilder sb = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();

        if (!anyInout)
        {
            // For a While or a DoUntil loop that has a subflow we need at
            // least one INOUT parameter so that subflow input values could get
            // updated during the iterations, otherwise the loop will run
            // forever.
            String msg = ResMgr
                .getMessage(
                    CLASS,
                    14188,
                    "\"While\" and \"Do Until\" loops must have at least one INOUT parameter mapped TO and FROM the subflow \n"
                        + "to update the subflow input values between iterations, otherwise all subflow input values will be constant \n"
                        + "for all loop iterations.");
            sb.append("\n\n");
            sb.append(msg);
        }

        // Lists each condition parameter of this component that no data flow targets, one indented
        // quoted name per line. Example: if allParams holds a and b and only a is a data-flow
        // target, the list holds just b.
        for (Variable src : allParams)
        {
            DtVariable srcVar = (DtVariable) src;
            if (toParams.contains(srcVar))
            {
                continue;
            }

            sb2.append("\n        \"");
            sb2.append(srcVar.getName());
            sb2.append('\"');
        }

        if (sb2.length() > 0)
        {
            sb.append("\n\n");
            sb.append(ResMgr
                .getMessage(
                    CLASS,
                    57895,
                    "The following parameters used in the condition(s) are not mapped FROM any subflow parameters: {0} \n"
                        + "They will not be updated during iterations, therefore the loop condition may never be satisfied.",
                    sb2.toString()));
        }

        // The warning appears only after the transaction has ended and does not undo what apply
        // stored.
        if (sb.length() > 0)
        {
            JOptionPane.showMessageDialog(this, ResMgr.getMessage(CLASS, 17700,
                "Infinite loop is possible due to the following problems:") + sb.toString() + "\n\n",
                ResMgr.getMessage(CLASS, 98093, "Warning: Infinite Loop Possible"), JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Resets the properties that this loop type does not use ("items", "conditionParam", "from", "to", "incr",
     * "array mappings", "failed runs policy") and clears "conditions".
     */
    private void cleanUpProperties() throws DtModelException, VariableException
    {
        // These properties are unused for DoWhile/DoUntil loop,
        // so we reset them to default values

        // "items"
        if (comp.hasPropertyByTag("items"))
        {
            DtAggregateVariable agg = (DtAggregateVariable) comp.getPropertyByTag("items");
            agg.removeAll();
        }

        // "conditionParam"
        DtScalarVariable var = (DtScalarVariable) comp.getPropertyByTag("conditionParam");
        // conditionParam is emptied because this loop type keeps its condition in the conditions
        // aggregate instead.
        var.getValueObj().setValue("");

        // "from"
        var = (DtScalarVariable) comp.getPropertyByTag("from");
        var.getValueObj().setValue("C1");

        // "to"
        var = (DtScalarVariable) comp.getPropertyByTag("to");
        var.getValueObj().setValue("C10");

        // "incr"
        var = (DtScalarVariable) comp.getPropertyByTag("incr");
        var.getValueObj().setValue("C1");

        // "array mappings"
        if (comp.hasProperty("array mappings"))
        {
            DtArrayVariable arr = (DtArrayVariable) comp.getPropertyByTag("array mappings");
            // The mapping array is shrunk to one by one rather than removed.
            arr.setDimSize(new int[] { 1, 1 });
        }


        if (comp.hasPropertyByTag("failed runs policy"))
        {
            var = (DtScalarVariable) comp.getPropertyByTag("failed runs policy");
            var.getValueObj().setValue("fail");
        }

        // "conditions"
        DtAggregateVariable agg = (DtAggregateVariable) comp.getPropertyByTag("conditions");
        agg.removeAll();
    }

    /**
     * Loads the conditions and settings of the loop component into the panel
     *
     * @param comp the loop component
     */
    @Override
    public void setPanel(DtComponent comp) throws VariableException, DtModelException
    {
        // The editor configuration is loaded only on the first call, when no component is set yet;
        // later calls keep the current editor layout.
        if (this.comp == null && comp != null)
        {
            try
            {
                String config = comp.getViewData(EDITOR_VIEWDATA_VIEW_NAME,
                    "EditorConfiguration");
                if (config != null)
                {
                    // A saved configuration takes priority over the Calculator preference.
                    calcEditor.setConfigString(config);
                }
                else
                {
                    // Use preference
                    String expandMode = MetaModelManager.instance()
                        .lookupMetaModel("com.elranex.component.Calculator").getPreferences()
                        .getPreferenceValue("Default Editor Mode",
                            "expanded");
                    // Any preference value other than collapsed, including the expanded default,
                    // opens the editor expanded.
                    calcEditor.setExpanded(!expandMode.equals("collapsed"));
                }
            }
            catch (IException e1)
            {
                // A failure here is only logged, and loading the conditions continues.
                SysLog.getLog().logError(
                    e1,
                    new IString(CLASS, 67375, "Cannot get preferences for CalculationEditor: {0}", e1.getMessage()));
            }
        }

        this.comp = comp;
        // The localized fallback name is kept when the default-name lookup throws.
        String defName = ResMgr.getMessage(CLASS, 29945, "parameter");
        try
        {
            defName = DtUtils.getDefaultParameterName(this.comp);
        }
        catch (Exception e)
        {
        }
        paramChooser.getNewVariableConfiguration().setName(defName);

        // Rows left from a previous component are dropped before the conditions are read.
        tblModel.listMappings.clear();

        paramChooser.clearSelection();
        paramList.clearSelection();
        String compName = this.comp.getName();
        paramChooser.getVariableBean().setActiveParameterComponent(compName);
        paramList.getVariableBean().setActiveParameterComponent(compName);

        // Get the params reference in sub-flow
        subFlowParams = DtUtils.getSubflowParameters(this.comp);
        // Both choosers get the fresh subflow parameter list and the WHILEDO_DATA type filter,
        // which also undoes any narrowing that variableSelection applied earlier.
        paramChooser.setParameterList(this.comp, subFlowParams);
        paramList.setParameterList(this.comp, subFlowParams);
        paramChooser.setDataTypeFilter(WHILEDO_DATA);
        paramList.setDataTypeFilter(WHILEDO_DATA);

        DtAggregateVariable conditionsAgg = (DtAggregateVariable) this.comp.getPropertyByTag("conditions");
        boolean errFlag = false;
        int memberIndex, count;
        memberIndex = count = 0;
        String varName = null;
        // Reads condition_0, condition_1 and so on until the first missing index, so a gap ends
        // the list even if later members exist. memberIndex counts members read, count only rows
        // that resolved.
        while ((true))
        {
            DtArrayVariable conditionVar;
            try
            {
                conditionVar = (DtArrayVariable) conditionsAgg.getMemberByTag("condition_" + memberIndex);
            }
            catch (VarElementNotFoundException e)
            {
                break;
            }

            TableMember rowData = new TableMember();
            // When a row failed to resolve and the table is still empty, the next row becomes the
            // first row, so its logical operator is blanked. Example: if condition_0 names a
            // missing parameter, condition_1 is loaded with no leading operator.
            if (errFlag && tblModel.listMappings.isEmpty())
            {
                rowData.logicalOper = "";
            }
            else
            {
                rowData.logicalOper = conditionVar.getElement(0).getValueObj().getAsString();
            }
            rowData.ltBrace = conditionVar.getElement(1).getValueObj().getAsString();
            rowData.conditionParamName = conditionVar.getElement(2).getValueObj().getAsString();
            rowData.condition = conditionVar.getElement(3).getValueObj().getAsString();
            rowData.operand = conditionVar.getElement(4).getValueObj().getAsString();
            rowData.rtBrace = conditionVar.getElement(5).getValueObj().getAsString();
            rowData.type = conditionVar.getElement(6).getValueObj().getAsString();
            // errFlag only carries over from one row to the next.
            errFlag = false;
            try
            {
                // Condition parameter
                varName = rowData.conditionParamName;
                // Resolving the name throws VariableException when the parameter no longer exists;
                // that row is then reported and not added.
                rowData.condVar = new VariableReference(this.comp, varName);

                // Operand parameter
                if (rowData.type.equals("P"))
                {
                    varName = rowData.operand;
                    rowData.opVar = new VariableReference(this.comp, varName);
                }
                // The row is added before validation, so a row that fails validateConditionItem
                // still appears in the table; the check only shows messages.
                tblModel.listMappings.add(rowData);
                validateConditionItem(rowData);
                count++;
            }
            catch (VariableException e)
            {
                // Display error to user
                JOptionPane.showMessageDialog(
                    this,
                    ResMgr.getMessage(CLASS, 19214, "Parameter \"{0}\" cannot be found", varName),
                    ResMgr.getMessage(CLASS, 40945, "Error"), JOptionPane.ERROR_MESSAGE);

                errFlag = true;
            }
            memberIndex++;
        }

        // The remove and move buttons follow the number of rows loaded, not the number of members
        // read.
        jbtnRem.setEnabled(count > 0);
        upBtn.setEnabled(count > 0);
        downBtn.setEnabled(count > 0);

        setDataTypeEditors();
        HashMap<String, Variable> potentialVars = new HashMap<String, Variable>();
        // Potential variables for the editor: this component's parameters first, then subflow
        // parameters whose name key is not already present, so a component parameter wins over a
        // subflow one with the same key.
        for (Object element : this.comp.getParameterList())
        {
            Variable var = (Variable) element;
            potentialVars.put(var.getNameKey(), var);
        }
        for (DtVariable var : subFlowParams)
        {
            if (!potentialVars.containsKey(var.getNameKey()))
            {
                potentialVars.put(var.getNameKey(), var);
            }
        }
        calcEditor.setCreateVariables(true);

        calcEditor.setOwner(this.comp);

        String calcText = "";

        if (conditionsAgg.hasMemberByTag("calculation"))
        {
            DtScalarVariable calcVar = conditionsAgg.getScalarMemberByTag("calculation");
            calcText = calcVar.getValueObj().getAsString();
        }
        calcEditor.init(calcText, potentialVars.values());

        // The Advanced tab opens only for saved text with no condition_N members, the state apply
        // writes when the text could not become rows. Changing the selected index runs
        // doTabChanged whenever the index actually differs.
        if (calcText.trim().length() > 0 && memberIndex == 0)
        {
            simpleAdvancedTabPane.setSelectedIndex(1);
        }
        else
        {
            simpleAdvancedTabPane.setSelectedIndex(0);
        }

        // The cap settings are loaded last, and the text field is enabled only while the checkbox
        // is set.
        boolean maxIterBool = ((DtScalarVariable) this.comp.getPropertyByTag("maxIterBoolean")).getValueObj()
            .getAsBoolean();
        jchkMaxOption.setSelected(maxIterBool);
        jtxtMaxIteration.setText(((DtScalarVariable) this.comp.getPropertyByTag("maxIterations")).getValueObj()
            .getAsString());

        if (jchkMaxOption.isSelected())
        {
            jtxtMaxIteration.setEnabled(true);
        }
        else
        {
            jtxtMaxIteration.setEnabled(false);
        }
    }

    /**
     * jchkActionPerformed() Actionlistener for the chckbox.
     */
    private void jchkActionPerformed() throws DtModelException, VariableException
    {
        // Checking the box reloads the stored cap into the field, replacing any typed text;
        // unchecking only disables the field and leaves its text.
        if (jchkMaxOption.isSelected())
        {
            jtxtMaxIteration.setEnabled(true);
            jtxtMaxIteration.setText(((DtScalarVariable) comp.getPropertyByTag("maxIterations")).getValueObj()
                .getAsString());
        }
        else
        {
            jtxtMaxIteration.setEnabled(false);
        }
    }

    /**
     * Respond to the tab changed event
     */
    void doTabChanged()
    {
        // Moving to Simple turns the editor text into rows; moving to Advanced turns the rows into
        // text.
        if (simpleAdvancedTabPane.getSelectedIndex() == 0)
        {
            // Commits the editor text so getCalculation reflects it; the boolean result is not
            // used here.
            calcEditor.apply();
            try
            {
                List<String[]> list = calcEditor.getCalculation().convertToLoopCondition();
                Collection vars = calcEditor.getCalculation().getVariables();
                if (vars != null && !vars.isEmpty())
                {
                    subFlowParams.clear();
                    for (Variable var : (Collection<Variable>)vars)
                    {
                        subFlowParams.add((DtVariable) var);
                    }
                    paramChooser.setParameterList(comp, subFlowParams);
                    paramList.setParameterList(comp, subFlowParams);
                }
                tblModel.rebuild(list);

            }
            catch (CalcException e)
            {
                // The text is saved first because selecting index 1 runs this method again, and
                // that branch refills the editor from the table rows when there are any; setText
                // then restores what the user typed.
                String txt = calcEditor.getText();
                simpleAdvancedTabPane.setSelectedIndex(1);
                calcEditor.setText(txt);
                JOptionPane.showMessageDialog(this, new Object[] {
                    e.getMessage(),
                    ResMgr.getMessage(CLASS, 45827, "The logical expression is too complex to edit in simple mode\n"
                        + "You will have to continue editing in complex mode.") });
            }
        }
        else
        {
            // With no rows the editor keeps its current text instead of being filled from an empty
            // table.
            if (tblModel.listMappings.size() > 0)
            {
                calcEditor.init(buildExpression(), subFlowParams);
            }
            calcEditor.clearEdited();
        }
    }

    /**
     * Handles variable selection events
     */
    private void variableSelection() throws DtModelException, VariableException
    {
        // validateVariableReference returns null when the reference passes; any other result is
        // shown as an error.
        VariableReference varSelected = paramChooser.getSelectedVariable();
        ValidationResult result = validateVariableReference(varSelected, PARAMETER);
        if (varSelected != null && result == null)
        {
            String type = varSelected.getVariable().getType();
            // Real and Integer may be compared with each other, so either one allows both in the
            // operand list, while Bool allows only Bool.
            if (type.equals("com.elranex.datatype.Real") || type.equals("com.elranex.datatype.Integer"))
            {
                allowedTypes = new String[] { "com.elranex.datatype.Real", "com.elranex.datatype.Integer" };
            }
            else if (type.equals("com.elranex.datatype.Bool"))
            {
                allowedTypes = new String[] { "com.elranex.datatype.Bool" };
            }
            else
            {
                // Display error message to user
                JOptionPane.showMessageDialog(
                    LoopWhileDo.this,
                    ResMgr.getMessage(CLASS, 55435, "Parameter \"{0}\" of type \"{1}\" is not allowed", new Object[] {
                        varSelected.getFullPathName(), type }), ResMgr.getMessage(CLASS, 40945, "Error"),
                    JOptionPane.ERROR_MESSAGE);

                // An unsupported type clears the chooser's selection after the message.
                paramChooser.setSelectedVariable(null);
            }

            jbtnAdd.setEnabled(true);
        }
        else
        {
            if (varSelected != null)
            {
                JOptionPane.showMessageDialog(
                    LoopWhileDo.this,
                    result.getStringMsg(),
                    ResMgr.getMessage(CLASS, 40945, "Error"),
                    JOptionPane.ERROR_MESSAGE);
            }

            // With no valid left parameter the Add button is off and the operand filter goes back
            // to all three types.
            jbtnAdd.setEnabled(false);

            allowedTypes = new String[] { "com.elranex.datatype.Real", "com.elranex.datatype.Integer",
                "com.elranex.datatype.Bool" };
        }

        // The operand list is refiltered on each call, so a parameter operand must belong to the
        // type family of the chosen left parameter.
        paramList.setDataTypeFilter(allowedTypes);

        // Constant operand selected: refresh the value editor for the new type
        if (jcboParam.getSelectedIndex() == 0)
        {
            setDataTypeEditors();
        }
    }

    /**
     * Displays a new text editor or list based on the current selection
     */
    private void showItemSelector()
    {
        // get the user selected item
        String selection = (String) jcboParam.getSelectedItem();

        // paramList is removed first so that only one component occupies cell (1, 2) at a time.
        simplePanel.remove(paramList);

        if (selection.equals(CONSTANT))
        {
            // We need to use the appropriate editor depending
            // on the type
            try
            {
                // For a constant, setDataTypeEditors removes the current jCmpConstVal and adds an
                // editor fitted to the left parameter's type.
                setDataTypeEditors();
            }
            catch (Exception e1)
            {
                ExceptionHandler.showSystemError(this, e1, new IString(CLASS, 29803, "Could not change selection in menu"));
            }
        }
        else
        {
            simplePanel.remove(jCmpConstVal);

            // The operand parameter list takes the same cell the constant editor used.
            simplePanel.add(paramList, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));
        }

        // Repaint
        revalidate();
        repaint();
    }

    /**
     * Handles the ActionEvents
     */
    private class ActionHandler implements ActionListener
    {
        /**
         * Deals with the events
         */
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // maxval is parsed as a double, so text such as 2.5 or 0 passes this dialog;
            // validateEntries then accepts only a whole number above zero and opens the prompt
            // again otherwise.
            double maxval;
            if (e.getSource() == okButton)
            {
                try
                {
                    // Empty or non-numeric text throws NumberFormatException and is handled by the
                    // catch below.
                    maxval = Double.parseDouble(maxIteration.getText());
                    if (maxval < 0)
                    {
                        // alert for negative maximum iteration value
                        maxIteration.grabFocus();
                        maxIteration.setText(ResMgr.getMessage(CLASS, 12169, ""));
                        JOptionPane.showMessageDialog(dialog, ResMgr.getMessage(CLASS, 44531,
                            "Maximum iteration value cannot be negative.\n" + "Please re-enter."));
                    }
                    else
                    {
                        maxIteration.getText();
                        // maxIterationValue and closedOption are read by validateEntries once the
                        // modal dialog has closed; the field is cleared so the next prompt starts
                        // empty.
                        maxIterationValue = maxIteration.getText();
                        closedOption = true;
                        maxIteration.setText("");
                        dialog.dispose();
                    }
                }
                catch (NumberFormatException nfe)
                {
                    // alert for nullable Maximum iteration value.
                    maxIteration.grabFocus();
                    JOptionPane.showMessageDialog(dialog, ResMgr.getMessage(CLASS, 74383,
                        "Maximum iteration value cannot be null.\n" + "Please enter a value."));
                }
            }
            else if (e.getSource() == cancelButton)
            {
                // Cancel leaves maxIterationValue as it was and tells validateEntries to stop
                // asking.
                closedOption = false;
                maxIteration.setText("");
                dialog.dispose();
            }
        }
    }

    /**
     * @param dialog the dialog to position and show
     */
    private void centerDialog(JDialog dialog)
    {
        // pack runs first so getWidth and getHeight hold the real size. Example: a parent 800 by
        // 600 at (100, 50) and a dialog 300 by 100 give (350, 300).
        dialog.pack();
        // position the dialog centered over the parent
        Dimension dim = getParent().getSize();
        Point loc = getParent().getLocationOnScreen();
        int x = loc.x + (dim.width - dialog.getWidth()) / 2;
        int y = loc.y + (dim.height - dialog.getHeight()) / 2;
        dialog.setLocation(x, y);
        // The dialog is modal, so setVisible blocks here until the OK or Cancel handler disposes
        // it; setMaxIterationConfigPanel and its caller resume only then.
        dialog.setVisible(true);
    }

    /**
     * Set the Maximum Iteration configurations.
     */

    private void setMaxIterationConfigPanel()
    {
        // The prompt is owned by the window that holds this panel, whether that is a frame or a
        // dialog.
        Container container = this.getTopLevelAncestor();

        if (container instanceof JFrame)
        {
            dialog = new JDialog((JFrame) container, ResMgr.getMessage(CLASS, 80150, " Maximum iteration value"), true);
        }
        else if (container instanceof JDialog)
        {
            dialog = new JDialog(((JDialog) container), ResMgr.getMessage(CLASS, 80150, " Maximum iteration value"),
                true);
        }

        errorPanel = new JPanel();
        errorPanel.setLayout(new GridBagLayout());

        errorPanel.add(new JLabel(ResMgr.getMessage(CLASS, 63066, "Maximum iteration value must be > 0")),
            new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5,
                5, 5), 0, 0));
        maxIteration.setColumns(6);
        errorPanel.add(maxIteration, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        buttonsPanel = new JPanel();

        okButton = new JButton();
        okButton.setText(ResMgr.getMessage(CLASS, 69786, "Ok"));
        // One handler serves both buttons and tells them apart by the event source.
        ActionHandler handler = new ActionHandler();
        okButton.addActionListener(handler);
        cancelButton = new JButton();
        cancelButton.setText(ResMgr.getMessage(CLASS, 84367, "Cancel"));
        cancelButton.addActionListener(handler);

        Utility.sizeButtons(new JButton[] { okButton, cancelButton });

        buttonsPanel.add(okButton, new GridBagConstraints(1, 2, 1, 1, 5, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        buttonsPanel.add(cancelButton, new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.EAST,
            GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        dialog.getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
        dialog.getContentPane().add(errorPanel, BorderLayout.CENTER);
        centerDialog(dialog);
    }

    /**
     * Validates condition item as an entry in conditions table.
     *
     * @param condItem TableMember instance
     * @return true if the condition is valid, false otherwise.
     */
    private boolean validateConditionItem(TableMember condItem) throws VariableException, DtModelException
    {
        // Checks run in order and stop at the first failure, each showing its own message: the
        // left parameter reference, its type, the Bool operator rule, then the operand.
        ValidationResult result = validateVariableReference(condItem.condVar,
            ResMgr.getMessage(CLASS, 14106, "Condition \"{0}\" - parameter", condItem.toString()));
        if (result != null)
        {
            // Display error to user
            JOptionPane.showMessageDialog(this, result.getStringMsg(), ResMgr.getMessage(CLASS, 40945, "Error"),
                JOptionPane.ERROR_MESSAGE);
            return false;
        }

        String paramType = condItem.condVar.getVariable().getType();
        // The left parameter's type must be one of WHILEDO_DATA.
        if (!Arrays.asList(LoopConstants.WHILEDO_DATA).contains(paramType))
        {
            // Display error to user
            JOptionPane.showMessageDialog(this, ResMgr.getMessage(CLASS, 54332,
                "Parameter of type \"{0}\" is not allowed in condition \"{1}\".", new Object[] { paramType,
                    condItem.toString() }), ResMgr.getMessage(CLASS, 40945, "Error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Check if parameter type is boolean and operator isn't equals or not equals
        if (paramType.equals("com.elranex.datatype.Bool")
            && !(condItem.condition.equals("==") || condItem.condition.equals("!=")))
        {
            // Display error to user
            JOptionPane
                .showMessageDialog(
                    this,
                    ResMgr
                        .getMessage(CLASS, 52281,
                            "Condition \"{0}\" - cannot use logical operator \"{1}\"\n" + "with parameters of type \"{2}\"",
                            new Object[] { condItem.toString(), condItem.condition, "com.elranex.datatype.Bool" }),
                    ResMgr.getMessage(CLASS, 40945, "Error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Check operand
        if (condItem.type.equals("P") && condItem.opVar != null)
        {
            result = validateVariableReference(condItem.opVar,
                ResMgr.getMessage(CLASS, 14106, "Condition \"{0}\" - parameter", condItem.toString()));
            if (result != null)
            {
                // Display error to user
                JOptionPane.showMessageDialog(this, result.getStringMsg(), ResMgr.getMessage(CLASS, 40945, "Error"),
                    JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // Bool may only be compared with Bool, while Real against Integer passes. Example:
            // Bool against Real fails; Real against Integer does not.
            String paramRHS = condItem.opVar.getVariable().getType();
            if ((paramRHS.equals("com.elranex.datatype.Bool") || paramType.equals("com.elranex.datatype.Bool"))
                && !paramType.equals(paramRHS))
            {
                // Display error to user
                JOptionPane.showMessageDialog(this, ResMgr.getMessage(CLASS, 72908,
                    "Condition \"{0}\" - cannot use parameter of type \"{1}\" \n"
                        + "and parameter of type \"{2}\" in the same condition statement", new Object[] {
                        condItem.toString(), paramType, paramRHS }), ResMgr.getMessage(CLASS, 40945, "Error"),
                    JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        else if (condItem.type.equals("C"))
        {
            // A constant operand must parse for the parameter's type: exactly true or false for
            // Bool, any text Double.parseDouble accepts, such as 3 or -1.5, for Real and Integer.
            // Every other case falls through to the mismatch message.
            if (paramType.equals("com.elranex.datatype.Bool"))
            {
                if ("true".equals(condItem.operand) || "false".equals(condItem.operand))
                {
                    return true;
                }
            }
            else if (paramType.equals("com.elranex.datatype.Real")
                || paramType.equals("com.elranex.datatype.Integer"))
            {
                try
                {
                    Double.parseDouble(condItem.operand);
                    return true;
                }
                catch (Exception e)
                {
                    // do nothing
                }
            }
            // Display error to user
            JOptionPane.showMessageDialog(this, ResMgr.getMessage(CLASS, 50233,
                "Condition \"{0}\" - value \"{1}\" does not match parameter type \"{2}\"", new Object[] {
                    condItem.toString(), condItem.operand, paramType }), ResMgr.getMessage(CLASS, 40945, "Error"),
                JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Rows of type P without an opVar, and rows of any other type, pass once the left-side
        // checks have passed.
        return true;
    }

    /**
     * validateEntries() Checks the validity of the inputs and sets canClose accordingly. An invalid maximum
     * iteration value is asked for again until a valid one is entered or the prompt is cancelled.
     */
    private void validateEntries() throws DtModelException, VariableException
    {
        // canClose starts true and each failed check turns it false; nothing in this method sets
        // it back to true.
        canClose = true;
        if (jchkMaxOption.isSelected())
        {
            // Loops until the text is a whole number above zero or the prompt is cancelled.
            // Example: 0 opens the prompt; entering 5 and pressing OK sets maxiterValue to 5,
            // which then passes; text such as abc makes parseLong throw and also opens the prompt.
            String maxiterValue = jtxtMaxIteration.getText().trim();
            boolean flg = false;
            do
            {
                try
                {
                    long maxval = 0L;
                    if (maxiterValue != null)
                    {
                        maxval = Long.parseLong(maxiterValue.trim());
                    }
                    if (maxval <= 0)
                    {
                        setMaxIterationConfigPanel();
                        if (closedOption)
                        {
                            // reset the value of maxiterValue and check it again
                            maxiterValue = maxIterationValue;
                            flg = true;
                        }
                        else
                        {
                            // cancel button was pressed
                            canClose = false;
                            flg = false;
                        }
                    }
                    else
                    {
                        flg = false;
                    }
                }
                catch (Exception nfe)
                {
                    setMaxIterationConfigPanel();
                    if (closedOption)
                    {
                        // reset the value of maxiterValue and check it again
                        maxiterValue = maxIterationValue;
                        flg = true;
                    }
                    else
                    {
                        canClose = false;
                        flg = false;
                    }
                }
            }
            while (flg);
            // The last text checked goes back into the field; after a cancel that is the last
            // value tried.
            jtxtMaxIteration.setText(maxiterValue);
        }

        // Simple tab: every row is validated even after one fails, so each problem gets its own
        // message, and the built text is parsed only if all earlier checks passed. Advanced tab:
        // only the editor text is parsed.
        if (simpleAdvancedTabPane.getSelectedIndex() == 0)
        {
            // An empty table blocks closing and skips the expression check.
            if (tblModel.listMappings.size() == 0)
            {
                JOptionPane.showMessageDialog(this, ResMgr.getMessage(CLASS, 8103, "No condition specified"),
                    ResMgr.getMessage(CLASS, 40945, "Error"), JOptionPane.ERROR_MESSAGE);
                canClose = false;
                return;
            }

            // Validate each condition item
            for (int i = 0; i < tblModel.listMappings.size(); i++)
            {
                TableMember condItem = tblModel.listMappings.get(i);
                canClose = validateConditionItem(condItem) && canClose;
            }

            canClose = canClose && validateExpression(buildExpression());
        }
        else
        {
            canClose = canClose && validateExpression(calcEditor.getText());
        }
    }

    /** {@inheritDoc} */
    @Override
    public CloseRequestDescriptor closeRequest()
    {
        // Closing is allowed only while the last apply left canClose true.
        return new CloseRequestDescriptor(canClose, false);
    }

    /**
     * Call back when cancelled
     */
    @Override
    public void cancel()
    {
        // Any open cell edit is ended, the rows and parameters are dropped so the next setPanel
        // starts empty, and canClose is reset so a cancel never blocks closing.
        if (jtblExpr.isEditing())
        {
            jtblExpr.getCellEditor().stopCellEditing();
            jtblExpr.removeEditor();
        }

        jtblExpr.clearSelection();
        canClose = true;
        subFlowParams.clear();
        tblModel.listMappings.clear();
    }

    /**
     * Sets the appropriate Editors for the constant types
     */
    private void setDataTypeEditors() throws DtModelException, VariableException
    {

        Map<String, ValueEditor> cachedComps = new HashMap<String, ValueEditor>();
        // The old editor is removed first; exactly one component is added back to cell (1, 2) at
        // the end.
        simplePanel.remove(jCmpConstVal);
        // Determine the selected parameter
        VariableReference varSelected = paramChooser.getSelectedVariable();
        DtScalarVariable varFrom = null;

        if (varSelected == null)
        {
            // Without a left parameter the disabled plain text field is shown.
            jCmpConstVal = jtxtConstVal;
            jCmpConstVal.setEnabled(false);
        }
        else
        {
            Variable var = varSelected.getVariable();

            // Cannot handle whole arrays or aggregates yet
            if ((var.getStructure() == 2 && varSelected.getIndexes() == null)
                || var.getStructure() == 3)
            {
                jCmpConstVal = jtxtConstVal;
                jCmpConstVal.setEnabled(false);
            }
            else
            {
                try
                {

                    String dType = var.getType();

                    // Editors are looked up by data type; when the type's meta model is missing,
                    // getMetaModels fills dataMMMap and the lookup is made again.
                    valueConst = cachedComps.get(dType);

                    if (valueConst == null)
                    {
                        if ((MetaModel) dataMMMap.get(dType) == null)
                        {
                            getMetaModels();
                        }
                        valueConst = (ValueEditor) ((MetaModel) dataMMMap.get(dType))
                            .getEditorClassInstance(ValueEditor.class);
                        cachedComps.put(dType, valueConst);
                    }

                    if (varFrom == null)
                    {
                        // The editor edits the value object of a temporary scalar of the selected
                        // type, so addNewElement reads the constant back through valueConst rather
                        // than from the model.
                        varFrom = DtModelManager.createScalarVariableByTag("temp", dType,
                            2, 4, null, null);
                    }
                    else
                    {
                        varFrom.setType(dType);
                    }
                    jCmpConstVal = valueConst.getEditorUI(varFrom.getValueObj(), null);
                }
                catch (Exception e)
                {
                    // Any failure while building the editor is wrapped as DtModelException for the
                    // caller.
                    throw new DtModelException(e, new IString(CLASS, 32060,
                        "Unable to create Editor Component for datatype"));
                }
            }
        }

        simplePanel.add(jCmpConstVal, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));

        simplePanel.revalidate();
        simplePanel.repaint();
    }

    /**
     * Add the selected item into the table.
     */
    private void addNewElement() throws DtModelException, VariableException
    {
        TableMember rowData;
        // Ends an open cell edit so the table and listMappings agree before a row is appended.
        if (jtblExpr.isEditing())
        {
            jtblExpr.getCellEditor().stopCellEditing();
            jtblExpr.removeEditor();
        }

        jtblExpr.clearSelection();

        // Returns without a message when the row would be incomplete: no left parameter, no
        // operand parameter, or an empty constant.
        if (paramChooser.getSelectedVariable() == null)
        {
            return;
        }

        if (jcboParam.getSelectedItem().equals(PARAMETER))
        {
            if (paramList.getSelectedVariable() == null)
            {
                return;
            }
        }
        else if (valueConst != null && valueConst.getValue().getAsString().equals(""))
        {
            return;
        }

        rowData = new TableMember();
        // The first row gets no logical operator; later rows start with LOGICAL_OPER[0], which the
        // user can change in column 0.
        if (tblModel.listMappings.size() != 0)
        {
            rowData.logicalOper = LoopConstants.LOGICAL_OPER[0];
        }
        VariableReference varSelected = paramChooser.getSelectedVariable();
        rowData.conditionParamName = varSelected.getFullPathName();
        rowData.condVar = varSelected;
        // Selection of operator (>,<, == etc.)
        rowData.condition = (String) jcboOper.getSelectedItem();

        // Constant rows are type C and carry no opVar; parameter rows are type P and keep the
        // operand's reference in opVar.
        if (jcboParam.getSelectedIndex() == 0 && valueConst != null)
        {
            rowData.operand = valueConst.getValue().getAsString();
            rowData.type = "C";
        }
        else
        {
            varSelected = paramList.getSelectedVariable();
            rowData.operand = varSelected.getFullPathName();
            rowData.opVar = varSelected;
            rowData.type = "P";
        }

        // Validation comes first and shows its own message; a valid row equal to an existing one
        // (same parameter, condition, operand and type) is dropped without a message.
        if (validateConditionItem(rowData))
        {
            if (tblModel.listMappings.contains(rowData))
            {
                return;
            }
            tblModel.listMappings.add(rowData);
            tblModel.fireTableDataChanged();
            // The new last row is selected, which also enables the remove and move buttons through
            // the selection listener.
            int row = tblModel.listMappings.size();
            jtblExpr.setRowSelectionInterval(row - 1, row - 1);
        }
    }

    /**
     * Removes an element from the table
     */
    private void removeFromTbl()
    {
        if (jtblExpr.isEditing())
        {
            jtblExpr.getCellEditor().stopCellEditing();
            jtblExpr.removeEditor();
        }

        int selRow = jtblExpr.getSelectedRow();

        if (selRow == -1)
        {
            return;
        }

        // After a removal the first row's logical operator is reset through the table, since the
        // first row has no row to its left.
        if (tblModel.listMappings.size() != 0)
        {
            tblModel.listMappings.remove(selRow);
            if (tblModel.listMappings.size() != 0)
            {
                jtblExpr.setValueAt(ResMgr.getMessage(CLASS, 65771, " "), 0, 0);
            }
        }

        int size = tblModel.listMappings.size();

        if (size == 0)
        {
            jbtnRem.setEnabled(false);
        }

        // Moving needs at least two rows.
        if (size <= 1)
        {
            upBtn.setEnabled(false);
            downBtn.setEnabled(false);
        }

        tblModel.fireTableDataChanged();

        // The selection stays on the same index when a row is still there, otherwise it moves to
        // the new last row. Example: with three rows, removing index 0 selects index 0; removing
        // index 2 leaves two rows and selects index 1.
        if (size - 1 >= selRow)
        {
            // get selected row again because after refresh of table it will point to FIRST row
            jtblExpr.setRowSelectionInterval(selRow, selRow);
        }
        else if (size > 0)
        {
            jtblExpr.setRowSelectionInterval(size - 1, size - 1);
        }
    }

    /**
     * Moves an item in the table up or down
     */
    private void moveItem(int moveDir)
    {
        // moveDir 0 moves up and any other value moves down; the first row cannot move up and the
        // last cannot move down, and either attempt only beeps.
        boolean isThereNoDown_AND_SelectedLastItem;
        boolean isThereNoUp_AND_SelectedFirstItem;
        int selectedIndex = jtblExpr.getSelectedRow();
        if (selectedIndex == -1)
        {
            return;
        }

        if (jtblExpr.isEditing())
        {
            jtblExpr.getCellEditor().stopCellEditing();
            jtblExpr.removeEditor();
        }

        List<TableMember> list = tblModel.listMappings;

        // source item is already at the limiting case
        isThereNoUp_AND_SelectedFirstItem = (moveDir == 0 && (selectedIndex == 0));
        isThereNoDown_AND_SelectedLastItem = (moveDir != 0 && (selectedIndex == list.size() - 1));
        if (isThereNoUp_AND_SelectedFirstItem || isThereNoDown_AND_SelectedLastItem)
        {
            Toolkit.getDefaultToolkit().beep();
            return;
        }

        TableMember item = list.get(selectedIndex);
        list.remove(selectedIndex);

        // The item is taken out and put back one place away, so the other rows keep their order.
        int newIndex = (selectedIndex + 1);
        if (moveDir == 0)
        {
            newIndex = (selectedIndex - 1);
        }
        list.add(newIndex, item);

        // Setting logicalOper, if something moved to 1 position or from 1 position
        if (newIndex == 0)
        {
            // Example: moving row 1 up to index 0 blanks its operator and gives the row now at
            // index 1 LOGICAL_OPER[0]; moving row 0 down to index 1 does the reverse, so the new
            // first row loses its operator.
            item.logicalOper = "";
            if (list.size() > 1)
            {
                (list.get(1)).logicalOper = LoopConstants.LOGICAL_OPER[0];
            }
        }
        else if ((moveDir == 1) && (newIndex == 1))
        {
            item.logicalOper = LoopConstants.LOGICAL_OPER[0];
            (list.get(0)).logicalOper = "";
        }

        tblModel.fireTableDataChanged();
        jtblExpr.setRowSelectionInterval(newIndex, newIndex);
    }

    /**
     * Builds the condition expression as a boolean java expression
     *
     * @return The expression in a format that is suitable for Model API usage
     */
    private String buildExpression()
    {
        // Delegates to LoopUtils with the rows in their current order; the same text feeds
        // validateExpression, the calculation member and the Advanced editor.
        return LoopUtils.buildWhileDoExpression(tblModel.listMappings);
    }

    /**
     * Validates the condition expression.
     *
     * @param text The expression (in a format that is convenient for user to read/edit)
     * @return true if the expression is valid, false otherwise
     */
    private boolean validateExpression(String text)
    {
        // Use Calculation to validate the logical expression
        Calculation calc = Calculation.create(true);
        // errors is final so the anonymous listener can add to it.
        final ArrayList<CalcException> errors = new ArrayList<CalcException>();
        calc.setText(text);
        // The listener accepts each variable-creation callback and records each reported error;
        // only recorded errors make the result false.
        calc.scan(true, new CalcListener()
        {
            @Override
            public boolean createVarEvent(String name, int start, int end, String type, int[] dimensions,
                Variable variable)
            {
                return true;
            }

            @Override
            public boolean errorEvent(CalcException calcExcep)
            {
                errors.add(calcExcep);
                return false;
            }
        });
        // All errors are joined one per line under a single heading.
        if (!errors.isEmpty())
        {
            // Display error to user
            StringBuilder sb = new StringBuilder();
            sb.append(ResMgr.getMessage(CLASS, 20225, "Error in logical expression:"));
            sb.append('\n');
            for (Iterator it = errors.iterator(); it.hasNext();)
            {
                CalcException excep = (CalcException) it.next();
                sb.append(excep.getMessage());
                sb.append('\n');
            }
            JOptionPane.showMessageDialog(this, sb.toString(), ResMgr.getMessage(CLASS, 4228,
                "Error in expression"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void dispose()
    {
        // Clears the references this panel holds and empties the containers it built, including
        // the prompt dialog and its panels.
        comp = null;
        dataMMMap = null;
        variableSelector = null;
        subFlowParams = null;
        jcboParam = null;
        paramList = null;

        jtxtConstVal = null;
        if (paramChooser != null)
        {
            paramChooser.removeAll();
        }
        paramChooser = null;
        tblModel = null;
        jbtnAdd = null;
        jbtnRem = null;

        upBtn = null;
        downBtn = null;

        jcboParam = null;
        jcboOper = null;
        paramList = null;
        jCmpConstVal = null;
        jchkMaxOption = null;
        jtxtMaxIteration = null;
        valueConst = null;
        jtblExpr = null;
        tblModel = null;
        jbtnAdd = null;
        jbtnRem = null;
        jtxtConstVal = null;

        valueConst = null;
        jCmpConstVal = null;
        if (subFlowParams != null)
        {
            subFlowParams.clear();
        }
        subFlowParams = null;

        okButton = null;
        cancelButton = null;
        maxIteration = null;
        maxIterationValue = null;

        if (errorPanel != null)
        {
            errorPanel.removeAll();
            errorPanel = null;
        }

        if (buttonsPanel != null)
        {
            buttonsPanel.removeAll();
            buttonsPanel = null;
        }
        if (dialog != null)
        {
            dialog.removeAll();
            dialog = null;
        }
        if (jcboLogical != null)
        {
            jcboLogical.removeAll();
            jcboLogical = null;

        }
        columnEditor = null;

        removeAll();
    }

    /**
     * Table model for editing in-place
     */
    private final class ExpressionTable extends AbstractTableModel
    {
        /**
         * Six columns: logical operator, left brace, parameter, condition, operand, right brace;
         * the row type is not shown.
         */
        private String[] colHeads =
            new String[] { " ", "(", " ", " ", " ", ")" };

        /**
         * Ordered rows; index i is row i of jtblExpr and becomes condition_i when saved.
         */
        private ArrayList<TableMember> listMappings = new ArrayList<TableMember>();

        /**
         * Get the number of columns in the table
         */
        @Override
        public int getColumnCount()
        {
            return colHeads.length;
        }

        /**
         * Get the number of rows in the table
         */
        @Override
        public int getRowCount()
        {
            return listMappings.size();
        }

        /**
         * Get the column name
         *
         * @param column the column to get the name for
         * @return the column name
         */
        @Override
        public String getColumnName(int column)
        {
            return colHeads[column];
        }

        /**
         * Gets the value for a particular cell in the table
         *
         * @param rowIndex the row index
         * @param columnIndex the column index
         * @return the String value for the cell
         */
        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            TableMember rowItem = listMappings.get(rowIndex);

            // A null operator or brace shows as empty text, since the first row and rows without
            // braces leave them unset.
            if (columnIndex == 0)
            {
                if (rowItem.logicalOper != null)
                {
                    return rowItem.logicalOper;
                }
                return "";
            }

            if (columnIndex == 1)
            {
                if (rowItem.ltBrace != null)
                {
                    return rowItem.ltBrace;
                }
                return "";
            }

            if (columnIndex == 2)
            {
                return rowItem.conditionParamName;
            }

            if (columnIndex == 3)
            {
                return rowItem.condition;
            }

            if (columnIndex == 4)
            {
                return rowItem.operand;
            }

            if (columnIndex == 5)
            {
                if (rowItem.rtBrace != null)
                {
                    return rowItem.rtBrace;
                }
                return "";
            }

            return "";
        }

        /**
         * Gets the class for the specific column
         *
         * @param col the column
         * @return the String class
         */
        @Override
        public Class<String> getColumnClass(int col)
        {
            return String.class;
        }

        /**
         * Gets whether a specific column is cell editable or not
         *
         * @param row the row
         * @param col the column
         * @return whether the cell is editable or not
         */
        @Override
        public boolean isCellEditable(int row, int col)
        {
            // The first row's operator cell is locked because no row comes before it, the
            // parameter column is locked, and the operand is editable only for constant rows,
            // since parameter operands hold references set through the choosers.
            if (col == 0 && row == 0)
            {
                // left cell in the first row
                return false;
            }
            else if (col == 2)
            {
                // Condition parameter is non-editable, use Simple tab instead
                return false;
            }
            else if (col == 4)
            {
                TableMember rowItem = listMappings.get(row);
                return rowItem.type.equals("C") ? true : false;
            }

            return true;
        }

        /**
         * Sets the value for a particular cell
         *
         * @param value the String value
         * @param row the row
         * @param col the column
         */
        @Override
        public void setValueAt(Object value, int row, int col)
        {
            try
            {
                TableMember rowItem = listMappings.get(row);
                if (col == 0)
                {
                    rowItem.logicalOper = (String) value;
                }
                else if (col == 1)
                {
                    rowItem.ltBrace = (String) value;
                }
                else if (col == 2)
                {
                    rowItem.conditionParamName = (String) value;
                }
                else if (col == 3)
                {
                    // Condition and operand edits are validated at once and the old value restored
                    // when the row becomes invalid; for example, changing a Bool row's condition
                    // to > is refused. Other columns are stored without checks.
                    String old = rowItem.condition;
                    rowItem.condition = (String) value;
                    if (!validateConditionItem(rowItem))
                    {
                        rowItem.condition = old;
                    }
                }
                else if (col == 4)
                {
                    String old = rowItem.operand;
                    rowItem.operand = (String) value;
                    if (!validateConditionItem(rowItem))
                    {
                        rowItem.operand = old;
                    }
                }
                else if (col == 5)
                {
                    rowItem.rtBrace = (String) value;
                }
            }
            catch (Exception e)
            {
                // Exceptions from validation are shown through ExceptionHandler instead of
                // reaching the table.
                ExceptionHandler.showSystemError(LoopWhileDo.this, e, new IString(LoopWhileDo.CLASS, 40832,
                    "Could not set cell value"));
            }

        }

        /**
         * Rebuilds the table
         *
         * @param exprItems a list of parsed While-Do loop condition items (extracted from a logical expression)
         */
        void rebuild(List<String[]> exprItems)
        {
            // The element order of a parsed item differs from the stored condition array: type is
            // at index 4 and operand at 5 here, while apply writes operand at 4 and type at 6.
            listMappings.clear();
            for (Iterator elements = exprItems.iterator(); elements.hasNext();)
            {
                final String[] arr = (String[]) elements.next();
                TableMember rowItem = new TableMember();
                rowItem.logicalOper = arr[0];
                rowItem.ltBrace = arr[1];
                rowItem.conditionParamName = arr[2];
                rowItem.condition = arr[3];
                rowItem.type = arr[4];
                rowItem.operand = arr[5];
                rowItem.rtBrace = arr[6];
                // References are resolved through findVariableReference and may be null when a
                // name matches neither this component nor the subflow parameters.
                rowItem.condVar = findVariableReference(rowItem.conditionParamName);

                // Operand parameter
                if ("P".equals(rowItem.type))
                {
                    rowItem.opVar = findVariableReference(rowItem.operand);
                }
                else
                {
                    rowItem.opVar = null;
                }

                listMappings.add(rowItem);
            }
            // One change event is fired after the whole list has been rebuilt.
            fireTableDataChanged();
        }
    }

    /**
     * @param varPath the variable path, possibly with array indexes
     * @return the VariableReference if variable is found; otherwise null
     */
    VariableReference findVariableReference(String varPath)
    {
        // Array indexes are supported, so try the full reference first
        // before looking among the subflow parameters

        try
        {
            // Try finding the variable using full detail
            return new VariableReference(comp, varPath);
        }
        catch (VariableException e1)
        {
            // Fallback: the path is split, its array indexes extracted, the first part looked up
            // among subFlowParams and any further parts resolved as members of that variable.
            String[] path = VariableUtil.splitVariablePath(varPath);
            int[] indexes = VariableUtil.extractArrayIndexes(path);

            // Now try looking up the subflow parameters
            try
            {
                Variable var = VariableUtil.findVariable(subFlowParams, path[0]);
                if (path.length > 1)
                {
                    var = VariableUtil.resolveMemberPath(var, path);
                }
                return new VariableReference(var, indexes);
            }
            catch (VariableException e2)
            {
                // Fall through
            }
        }
        // Null means neither lookup found the variable.
        return null;
    }

    /**
     * Class for storing the detailed fields of the condition expressions in each row of the table
     */
    public static class TableMember extends LoopUtils.WhileDoClause implements Serializable
    {
        static final long serialVersionUID = 2L;

        /**
         * Reference to condition parameter - for validation purposes
         */
        VariableReference condVar = null;
        /**
         * Reference to operand parameter - for validation purposes
         */
        VariableReference opVar = null;

        /**
         * Get hash code for the object
         *
         * @return hashcode
         */
        @Override
        public int hashCode()
        {
            // Hashes parameter name, condition and operand; equals also compares type, so rows
            // that are equal always get equal hashes.
            return (conditionParamName + condition + operand).hashCode();
        }

        /**
         * Tests for semantic comparison
         *
         * @param obj the object to compare against
         * @return true when attributes are same otherwise false
         */
        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof TableMember)
            {
                TableMember other = (TableMember) obj;
                // The logical operator and braces are ignored, so two rows that differ only in
                // those count as duplicates.
                if (conditionParamName.equals(other.conditionParamName) && condition.equals(other.condition)
                    && operand.equals(other.operand) && type.equals(other.type))
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Get the string representation of this object
         *
         * @return the String value
         */
        @Override
        public String toString()
        {
            // Used to name the row in validation messages, for example x > 5.
            return conditionParamName + " " + condition + " " + operand;
        }
    }

    /**
     * @return The description box
     */
    private JComponent getDescrText(Boolean isWhileDoLoop)
    {
        ETextArea descText = null;

        // The flag is unboxed here, so it must not be null.
        if (isWhileDoLoop)
        {
            descText = new ETextArea(ResMgr
                .getMessage(
                    CLASS,
                    74550,
                    "This loop will first check the condition and if satisfied will keep executing the subflow while the condition is satisfied. Multiple conditions can be combined into one logical expression."));
        }
        else
        {
            descText = new ETextArea(ResMgr
                .getMessage(
                    CLASS,
                    80654,
                    "This loop will first execute the subflow once, then check the condition and will continue executing "
                        + "the subflow until the condition becomes satisfied. Multiple conditions can be combined into one "
                        + "logical expression."));
        }
        // Shown as read-only wrapped text on the panel's background.
        descText.setLineWrap(true);
        descText.setWrapStyleWord(true);
        descText.setBackground(getBackground());
        descText.setEditable(false);
        descText.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        return descText;
    }

    private JComponent getMaxIterPanel()
    {
        // Building the GUI
        JPanel mainPanel = new JPanel(new GridBagLayout());
        // Checkbox changes go through jchkActionPerformed, and model errors are shown through
        // ExceptionHandler.
        jchkMaxOption.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                try
                {
                    jchkActionPerformed();
                }
                catch (Exception ex)
                {
                    ExceptionHandler.showSystemError(LoopWhileDo.this, ex,
                        new IString(CLASS, 98051, "Error setting maximum iterations"));
                }
            }
        });

        jtxtMaxIteration.setToolTipText(ResMgr.getMessage(CLASS, 15897, "Maximum iteration Value"));
        jtxtMaxIteration.setColumns(6);
        // Fixed minimum and preferred sizes keep the field at 75 by 20 pixels under GridBagLayout.
        jtxtMaxIteration.setMinimumSize(new Dimension(75, 20));
        jtxtMaxIteration.setPreferredSize(new Dimension(75, 20));

        mainPanel.add(jchkMaxOption, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        mainPanel.add(jtxtMaxIteration, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        return mainPanel;
    }

    private JComponent getAdvancedPanel()
    {
        // calcEditor is created here, so this must run before anything calls doTabChanged or
        // setPanel.
        calcEditor = new CalculationEditor(true);
        calcEditor.setLoopMode(true);
        calcEditor.setTopLabelText(ResMgr.getMessage(CLASS, 3012,
            "Enter a logical expression:  abc >= 0 && abc < 10."));
        return calcEditor;
    }

    private JPanel getSimplePanel()
    {
        // Grid layout: row 0 holds the parameter chooser, row 1 the condition operator, row 2 the
        // constant/parameter switch, the operand editor and the Add button, row 3 the table with
        // its buttons.
        simplePanel = new JPanel(new GridBagLayout());
        JLabel lblParam = new JLabel(ResMgr.getMessage(CLASS, 1774, "Parameter"));
        paramChooser.setViewOptionsPreferenceKey("com.elranex.component.Loop");
        paramChooser.setViewOptionsEnable(true);
        paramChooser.showAddButton(false);
        // Both choosers are given the same variableSelector.
        paramChooser.getVariableBean().setVariableSelector(variableSelector);

        paramChooser.setDataTypeFilter(LoopConstants.WHILEDO_DATA);
        paramChooser.setStructureTypeFilter(LoopConstants.WHILEDO_STRUCT);
        paramChooser.setVariableNameFilter(EXCLUDED_VARIABLE_NAMES);

        paramChooser.addVariableListListener(new VariableListListener()
        {
            @Override
            public void variableListChanged(VariableListEvent e)
            {
                // On event type 0 the event's variable joins subFlowParams and both choosers are
                // refreshed, so a variable created in either chooser is offered by both.
                if (e.getEventType() == 0)
                {
                    subFlowParams.add(((DtVariable) e.getVariable().getVariable()));
                    paramChooser.setParameterList(comp, subFlowParams);
                    paramList.setParameterList(comp, subFlowParams);
                }
            }
        });
        paramChooser.addVariableSelectionListener(new VariableSelectionListener()
        {
            @Override
            public void variableSelectionChanged(VariableSelectionEvent e)
            {
                // Check and filter parameter_variables.
                try
                {
                    // Selection errors are shown through ExceptionHandler rather than thrown into
                    // Swing.
                    variableSelection();
                }
                catch (Exception ex)
                {
                    ExceptionHandler.showSystemError(LoopWhileDo.this, ex,
                        new IString(CLASS, 82413, "Failed in variable selection"));
                }
            }
        });

        simplePanel.add(lblParam, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
        simplePanel.add(paramChooser, new GridBagConstraints(1, 0, 2, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));

        JLabel lblCondition = new JLabel(ResMgr.getMessage(CLASS, 1939, "Condition"));
        simplePanel.add(lblCondition, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
        simplePanel.add(jcboOper, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

        // Defaulting values
        jCmpConstVal = jtxtConstVal;
        jCmpConstVal.setEnabled(false);

        // The constant option is selected before the listener is attached, so this does not run
        // showItemSelector.
        jcboParam.setSelectedItem(CONSTANT);
        jcboParam.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                showItemSelector();
            }
        });

        paramList.setViewOptionsPreferenceKey("com.elranex.component.Loop");
        paramList.setViewOptionsEnable(true);
        paramList.showAddButton(false);
        paramList.setVariableNameFilter(EXCLUDED_VARIABLE_NAMES);
        paramList.getVariableBean().setVariableSelector(variableSelector);

        // Add variable listener to get subflow parameter be updated
        paramList.addVariableListListener(new VariableListListener()
        {
            public void variableListChanged(VariableListEvent e)
            {
                if (e.getEventType() == 0)
                {
                    subFlowParams.add(((DtVariable) e.getVariable().getVariable()));
                    paramChooser.setParameterList(comp, subFlowParams);
                    paramList.setParameterList(comp, subFlowParams);
                }
            }
        });
        // Checks and Filter parameter_variables.
        paramList.addVariableSelectionListener(new VariableSelectionListener()
        {
            @Override
            public void variableSelectionChanged(VariableSelectionEvent e)
            {
                // Check and filter parameter_variables.
                try
                {
                    // A null selection is ignored; otherwise the choice must pass
                    // validateVariableReference and match allowedTypes, and a mismatch only shows
                    // a message without clearing the selection.
                    VariableReference varSelected = e.getVariable();
                    if (varSelected == null)
                    {
                        return;
                    }

                    ValidationResult result = validateVariableReference(varSelected, PARAMETER);
                    if (result != null)
                    {
                        // Display error to user
                        JOptionPane.showMessageDialog(LoopWhileDo.this, result.getStringMsg(),
                            ResMgr.getMessage(CLASS, 40945, "Error"), JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                    // Check if parameter type is allowed
                    String type = varSelected.getVariable().getType();
                    for (int i = 0; i < allowedTypes.length; i++)
                    {
                        if (type.equals(allowedTypes[i]))
                        {
                            return;
                        }
                    }
                    // Display error message to user
                    JOptionPane.showMessageDialog(LoopWhileDo.this, ResMgr.getMessage(
                        CLASS,
                        55435,
                        "Parameter \"{0}\" of type \"{1}\" is not allowed",
                        new Object[] { varSelected.getFullPathName(), type }),
                        ResMgr.getMessage(CLASS, 40945, "Error"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                catch (Exception ex)
                {
                    ExceptionHandler.showSystemError(LoopWhileDo.this, ex,
                        new IString(CLASS, 82413, "Failed in variable selection"));
                }
            }
        });

        // The operand editor shares cell (1, 2) with paramList; showItemSelector and
        // setDataTypeEditors swap them there.
        simplePanel.add(jcboParam, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
        simplePanel.add(jCmpConstVal, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));
        simplePanel.add(jbtnAdd, new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 2, 0, 0), 0, 0));

        JPanel tempPanel = new JPanel(new GridBagLayout());
        simplePanel.add(tempPanel, new GridBagConstraints(0, 3, 3, 1, 1, 1, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));

        jbtnAdd.setToolTipText(ResMgr.getMessage(CLASS, 44087, "Add New Condition"));
        // Add starts disabled until variableSelection finds a valid left parameter; remove and
        // move start disabled until a row is selected.
        jbtnAdd.setEnabled(false);
        jbtnAdd.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                try
                {
                    addNewElement();
                }
                catch (Exception ex)
                {
                    ExceptionHandler.showSystemError(LoopWhileDo.this, ex, new IString(CLASS, 39030,
                        "Error adding a new condition expression"));
                }
            }
        });

        jbtnRem.setEnabled(false);
        jbtnRem.setToolTipText(ResMgr.getMessage(CLASS, 47706, "Remove selected condition"));
        jbtnRem.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                removeFromTbl();
            }
        });

        upBtn.setToolTipText(ResMgr.getMessage(CLASS, 8844, "Move the selected condition up in the list"));
        upBtn.setEnabled(false);
        upBtn.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                // 0 moves up and 1 moves down, as moveItem expects.
                moveItem(0);
            }
        });

        downBtn.setToolTipText(ResMgr.getMessage(CLASS, 64267, "Move the selected condition down in the list"));
        downBtn.setEnabled(false);

        downBtn.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                moveItem(1);
            }
        });

        // setup the cell editors
        EComboBox leftBrace = new EComboBox(LT_BRACES);
        // Braces and condition operators get drop-down editors; columns 2 and 4 keep the default
        // text editor, with editability decided by isCellEditable.
        EComboBox rightBrace = new EComboBox(RT_BRACES);
        EComboBox operators = new EComboBox(OPER);

        jtblExpr.setModel(tblModel);
        // Column reordering is off because the model and the renderer address columns by index.
        jtblExpr.getTableHeader().setReorderingAllowed(false);

        jtblExpr.getColumnModel().getColumn(0).setCellEditor(columnEditor);
        jtblExpr.getColumnModel().getColumn(0).setMaxWidth(30);

        jtblExpr.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(leftBrace));
        jtblExpr.getColumnModel().getColumn(1).setMaxWidth(30);

        jtblExpr.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(operators));
        jtblExpr.getColumnModel().getColumn(3).setMaxWidth(30);

        jtblExpr.getColumnModel().getColumn(5).setCellEditor(new DefaultCellEditor(rightBrace));
        jtblExpr.getColumnModel().getColumn(5).setMaxWidth(30);

        jtblExpr.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Remove, up and down follow the selection, so they are on exactly while a row is
        // selected.
        jtblExpr.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                int selCount = jtblExpr.getSelectedRowCount();
                jbtnRem.setEnabled(selCount > 0);
                upBtn.setEnabled(selCount > 0);
                downBtn.setEnabled(selCount > 0);
            }
        });

        // Add the custom cell renderer
        DefaultCellEditor defEditor = (DefaultCellEditor) jtblExpr.getDefaultEditor(String.class);
        // The default string editor takes the selection colour so that a cell being edited still
        // looks selected.
        defEditor.getComponent().setBackground(jtblExpr.getSelectionBackground());
        jtblExpr.setDefaultRenderer(String.class, new TableCellRenderer()
        {
            // One label and one panel are reused for every cell, so each call must reset colour,
            // font, border, text and opacity.
            private JPanel jpanel = new JPanel(new GridBagLayout());
            private JLabel jlabel = new JLabel();
            private Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
            private GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0);
            // Use same font as the original cell text
            Font regular = UIManager.getFont("Table.font");
            Font bold = new Font(regular.getName(), Font.BOLD, regular.getSize());

            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column)
            {
                // Only bold on the parameter to be compared
                boolean bold2 = false;
                // Highlighted cells are the parameter column and the operand column of rows whose
                // type is not C.
                if (column == 2)
                {
                    bold2 = true;
                }
                else if (column == 4)
                {
                    bold2 = !tblModel.listMappings.get(row).type.equals("C");
                }

                if (isSelected)
                {
                    jlabel.setForeground(table.getSelectionForeground());
                    jlabel.setBackground(table.getSelectionBackground());
                }
                else
                {
                    jlabel.setForeground(table.getForeground());
                    if (bold2)
                    {
                        // light green
                        jlabel.setBackground(new Color(148, 199, 156));
                    }
                    else
                    {
                        jlabel.setBackground(table.getBackground());
                    }
                }

                if (bold2)
                {
                    jlabel.setFont(bold);
                }
                else
                {
                    jlabel.setFont(regular);
                }

                if (hasFocus)
                {
                    jlabel.setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
                }
                else
                {
                    jlabel.setBorder(noFocusBorder);
                }

                jlabel.setText((value == null) ? "" : value.toString());
                if (!isSelected)
                {
                    // An unselected highlighted cell is returned wrapped in the panel, so the
                    // green label sits inside a cell painted with the table background; every
                    // other cell returns the label itself.
                    if (bold2)
                    {
                        // Opaque so that the light green background is visible
                        jlabel.setOpaque(true);
                        // Blend the light green with the default background color
                        jpanel.setOpaque(true);
                        jpanel.setBackground(jtblExpr.getBackground());
                        jpanel.add(jlabel, gbc);
                        return jpanel;
                    }
                    else
                    {
                        jlabel.setOpaque(false);
                    }
                }
                else
                {
                    jlabel.setOpaque(true);
                }
                return jlabel;
            }
        });

        JScrollPane sPane = new JScrollPane(20, 30);
        sPane.getViewport().setBackground(Color.white);
        sPane.getViewport().add(jtblExpr, null);

        // The table spans three grid rows beside the remove, up and down buttons.
        tempPanel.add(sPane, new GridBagConstraints(0, 0, 1, 3, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));

        tempPanel.add(jbtnRem, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.NONE, new Insets(0, 2, 0, 0), 0, 0));
        tempPanel.add(upBtn, new GridBagConstraints(1, 1, 1, 1, 0, 1, GridBagConstraints.SOUTH,
            GridBagConstraints.NONE, new Insets(0, 2, 10, 0), 0, 0));
        tempPanel.add(downBtn, new GridBagConstraints(1, 2, 1, 1, 0, 1, GridBagConstraints.NORTH,
            GridBagConstraints.NONE, new Insets(0, 2, 0, 0), 0, 0));

        return simplePanel;
    }
}
