/*
 * Builds a modal dialog that creates or edits a custom function: a named expression over a data
 * series' array variables, stored as a scalar or array parameter. createUI builds the form,
 * collects the variables an expression may use, wires OK and Cancel, and shows the dialog. OK goes
 * to createFunctionParameter or updateCustomFunction, depending on the model's edit flag. createUI
 * fills ListOfArrayVariables and simulationTargetRelation, which both later methods read, so it
 * must run first. customFunctionVar carries the last created variable from createFunctionParameter
 * back to updateCustomFunction.
 */
package com.elranex.component.calculation;

import com.elranex.common.model.component.DtClonedComponent;
import com.elranex.component.datamatching.gui.main.tabs.AbstractTab;
import com.elranex.component.datamatching.gui.widgets.FunctionWidget;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.sdk.calc.CalcException;
import com.elranex.sdk.calc.Calculation;
import com.elranex.sdk.calc.CalculationField;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 This class contains methods to create and edit custom functions in Data Matching.
 */
public class CalcEditor extends JDialog
{
    /**
     * Every ResMgr.getMessage call here passes this class as the owner of the message key,
     * together with a default English text.
     */
    private static final transient Class<CalcEditor> CLASS = CalcEditor.class;
    private static final long serialVersionUID = 1L;

    /**
     * Supplies the clone component, the array and scalar parameter sets, the function widget and
     * the shared value object that holds the edit flag.
     */
    private DataMatchingModel model;

    private FunctionWidget fwid;
    private JPanel panel;
    private Calculation calc;
    private CalculationField calcField;
    private DtClonedComponent clonedComponent;
    /**
     * Holds the variable made by the last createFunctionParameter run; updateCustomFunction sets
     * it to null first and then reads it to tell whether that run created anything.
     */
    private DtVariable customFunctionVar;

    private JLabel functionNameLabel;
    private JTextField functionNameTextField;
    private JLabel diplayNameLabel;
    private JTextField displayNameTextField;
    private JButton createFunctionButton;
    private JButton cancelButton;
    private JLabel descriptionLabel;
    private JTextField descriptionTextField;
    private JLabel enterExpressionLabel;
    private JLabel customFunctionTitleLabel;

    /**
     * Filled from the tab's display name in createFunctionParameter and used both in the parameter
     * tag and in the tab marker stored on the variable.
     */
    private String tabName;
    /**
     * Resolved once in createUI for the selected series; null if neither the interp map nor the
     * model can supply it. On a compare tab it becomes the last part of the tag.
     */
    private String simulationTargetRelation = null;
    private AbstractTab abstractTab;

    /**
     * Evaluation context for Calculation.evalExpr: all tagged array parameters of the clone
     * component plus the calculator's array parameters, not only those that match the current
     * series.
     */
    private List<Variable> ListOfArrayVariables = new ArrayList<>();


    /**
     * Must be set before createUI("edit") runs, because createUI reads it to fill the form fields.
     */
    private DtVariable varToEdit = null;


    /**
     Constructor
     @param model       DataMatching Model
     @param abstractTab current tab
     */
    public CalcEditor(DataMatchingModel model, AbstractTab abstractTab)
    {
        // Only stores references; no UI exists until createUI is called.
        this.model = model;
        this.abstractTab = abstractTab;
    }

    /**
     Creates the UI components for Create or Edit custom function ui
     @param mode edit vs create mode
     @throws SDKException if the calculation cannot be created
     */
    public void createUI(String mode) throws SDKException
    {
        panel = new JPanel();
        // A new calculation and field are made on each call, so the expression and variable list
        // never carry over from an earlier dialog.
        calc = Calculation.create(true);
        calcField = calc.getCalculationField();
        calcField.setEditable(false);
        calcField.setCreateVariables(true);

        // Any mode other than "edit" gets the create title; mode must not be null, since equals is
        // called on it.
        if(mode.equals("edit"))
        {
            setTitle(ResMgr.getMessage(CLASS, 18811, "Edit Custom Function"));
        }
        else
        {
            setTitle(ResMgr.getMessage(CLASS, 35715, "Create Custom Function"));
        }

        functionNameLabel = new JLabel();
        functionNameTextField = new JTextField();
        diplayNameLabel = new JLabel();
        displayNameTextField = new JTextField();
        createFunctionButton = new JButton();
        cancelButton = new JButton();
        descriptionLabel = new JLabel();
        descriptionTextField = new JTextField();
        enterExpressionLabel = new JLabel();
        customFunctionTitleLabel = new JLabel();

        functionNameTextField
                .setToolTipText(ResMgr.getMessage(CLASS, 91360, "Enter the function name"));
        displayNameTextField
                .setToolTipText(ResMgr.getMessage(CLASS, 59658, "Enter the display name for the function"));
        descriptionTextField
                .setToolTipText(ResMgr.getMessage(CLASS, 90231, "Enter the description for the function"));
        calcField
                .setToolTipText(ResMgr.getMessage(CLASS, 67580, "Enter the expression"));
        createFunctionButton
                .setToolTipText(ResMgr.getMessage(CLASS, 52097, "Create Function"));
        cancelButton
                .setToolTipText(ResMgr.getMessage(CLASS, 92287, "Cancel"));

        functionNameLabel
                .setText(ResMgr.getMessage(CLASS, 27127, "Function Name"));
        diplayNameLabel
                .setText(ResMgr.getMessage(CLASS, 70317, "Display Name"));
        createFunctionButton
                .setText(ResMgr.getMessage(CLASS, 22606, "OK"));
        cancelButton
                .setText(ResMgr.getMessage(CLASS, 92287, "Cancel"));
        descriptionLabel
                .setText(ResMgr.getMessage(CLASS, 9582, "Description"));
        enterExpressionLabel
                .setText(ResMgr.getMessage(CLASS, 51863, "Enter the Expression"));
        customFunctionTitleLabel
                .setText(ResMgr.getMessage(CLASS, 19426, "Custom Function"));


        // GroupLayout with two columns: labels on the left, a 25-pixel gap, then the fields. The
        // function name field is fixed at 236 pixels, and OK and Cancel sit on the trailing edge
        // with an 82-pixel margin.
        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);
        layout.setHorizontalGroup(layout
                .createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                        layout.createSequentialGroup().addContainerGap().addGroup(
                                layout.createParallelGroup(
                                        GroupLayout.Alignment.LEADING).addGroup(
                                        layout.createParallelGroup(
                                                GroupLayout.Alignment.TRAILING)
                                                .addComponent(functionNameLabel)
                                                .addComponent(descriptionLabel,
                                                        GroupLayout.Alignment.LEADING)).addComponent(
                                        enterExpressionLabel).addComponent(
                                        diplayNameLabel)).addGap(25, 25, 25).addGroup(
                                layout.createParallelGroup(
                                        GroupLayout.Alignment.LEADING).addGroup(
                                        layout.createSequentialGroup()
                                                .addGroup(
                                                        layout.createParallelGroup(
                                                                GroupLayout.Alignment.LEADING)
                                                                .addGroup(
                                                                        layout.createParallelGroup(
                                                                                GroupLayout.Alignment.LEADING,
                                                                                false)
                                                                                .addComponent(
                                                                                        calcField)
                                                                                .addComponent(
                                                                                        descriptionTextField)
                                                                                .addComponent(
                                                                                        displayNameTextField)
                                                                                .addComponent(
                                                                                        functionNameTextField,
                                                                                        GroupLayout.PREFERRED_SIZE,
                                                                                        236,
                                                                                        GroupLayout.PREFERRED_SIZE))
                                                                .addComponent(
                                                                        customFunctionTitleLabel,
                                                                        GroupLayout.PREFERRED_SIZE,
                                                                        123,
                                                                        GroupLayout.PREFERRED_SIZE)).addContainerGap(
                                                21,
                                                Short.MAX_VALUE)).addGroup(
                                        GroupLayout.Alignment.TRAILING,
                                        layout.createSequentialGroup().addComponent(
                                                createFunctionButton,
                                                GroupLayout.PREFERRED_SIZE,
                                                67,
                                                GroupLayout.PREFERRED_SIZE).addPreferredGap(
                                                LayoutStyle.ComponentPlacement.UNRELATED).addComponent(
                                                cancelButton).addGap(82, 82,
                                                82)))));


        // Vertical order: title, then the name, display name, description and expression rows,
        // each aligned on its label's baseline, then the buttons, with OK fixed at 23 pixels high.
        layout.setVerticalGroup(layout
                .createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                        GroupLayout.Alignment.TRAILING,
                        layout.createSequentialGroup().addContainerGap().addComponent(
                                customFunctionTitleLabel).addPreferredGap(
                                LayoutStyle.ComponentPlacement.RELATED,
                                16,
                                Short.MAX_VALUE).addGroup(
                                layout.createParallelGroup(
                                        GroupLayout.Alignment.BASELINE)
                                        .addComponent(functionNameTextField,
                                                GroupLayout.PREFERRED_SIZE,
                                                GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE)
                                        .addComponent(functionNameLabel)).addPreferredGap(
                                LayoutStyle.ComponentPlacement.RELATED).addGroup(
                                layout.createParallelGroup(
                                        GroupLayout.Alignment.BASELINE)
                                        .addComponent(displayNameTextField,
                                                GroupLayout.PREFERRED_SIZE,
                                                GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE)
                                        .addComponent(diplayNameLabel)).addPreferredGap(
                                LayoutStyle.ComponentPlacement.RELATED).addGroup(
                                layout.createParallelGroup(
                                        GroupLayout.Alignment.BASELINE)
                                        .addComponent(descriptionTextField,
                                                GroupLayout.PREFERRED_SIZE,
                                                GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE)
                                        .addComponent(descriptionLabel)).addPreferredGap(
                                LayoutStyle.ComponentPlacement.RELATED).addGroup(
                                layout.createParallelGroup(
                                        GroupLayout.Alignment.BASELINE)
                                        .addComponent(calcField,
                                                GroupLayout.PREFERRED_SIZE,
                                                GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE)
                                        .addComponent(enterExpressionLabel)).addPreferredGap(
                                LayoutStyle.ComponentPlacement.RELATED).addGroup(
                                layout.createParallelGroup(
                                        GroupLayout.Alignment.BASELINE)
                                        .addComponent(createFunctionButton,
                                                GroupLayout.PREFERRED_SIZE,
                                                23,
                                                GroupLayout.PREFERRED_SIZE)
                                        .addComponent(cancelButton)).addContainerGap()));


        //Add variables to calcfield
        List list = new ArrayList();

        //Adds only the series variables
        String selectedTabName = abstractTab.getDataSeriesDescription()
                .getSeriesName();

        //Resolve the simulation target related to this series
        boolean isCompareTab = model.isCompareTab();
        // The interp map is checked first; getTargetForSimulation is only the fallback. If that
        // call throws, the error is logged and the field keeps its earlier value, which is null on
        // a new dialog.
        if (model.getValObj().getTargetSimMapInterp().containsKey(
                selectedTabName))
        {
            simulationTargetRelation = model.getValObj().getTargetSimMapInterp().get(
                    selectedTabName);
        }
        else
        {
            try
            {
                simulationTargetRelation = model.getTargetForSimulation(
                        selectedTabName);
            }
            catch (VariableException e1)
            {
                SysLog.log(3, e1, ResMgr.getMessage(CLASS, 46031,
                        " Unable to get get target associated with {0}",
                        selectedTabName));

            }
        }

        try
        {
            // Starts as an empty list so that, if getParameterList throws, the loop below runs
            // zero times instead of failing.
            List targetVars = new ArrayList();
            try
            {
                targetVars = model.getCloneComp().getParameterList();
            }
            catch (DtModelException e1)
            {
                SysLog.log(3, e1, ResMgr.getMessage(CLASS, 1552,
                        " Unable to get get variable list from component"));
            }

            for (Object targetVar : targetVars)
            {
                Variable var = (Variable)targetVar;
                // Only parameters whose tag contains "Data_From" and whose structure is 2, the
                // array form, enter the evaluation context.
                if (var.getTag() != null && var.getTag().indexOf(
                        "Data_From") != -1)
                {
                    if(var.getStructure() == 2)
                {
                    ListOfArrayVariables.add(var);
                }
                }
            }
        }
        catch (VariableException e)
        {
            SysLog.log(3, e, ResMgr.getMessage(CLASS, 25606,
                    " Unable to get get variable tag"));
        }

        for (Variable varv : ListOfArrayVariables)
        {
                // Each name must contain an underscore, or substring(0, -1) throws. The part
                // before the first underscore is the series the variable belongs to: "S1_Temp"
                // gives "S1".
                String cols = varv.getName();
                String cols1 = cols.substring(0, cols.indexOf("_"));

                // On a normal tab, only variables of the selected series are offered; on a compare
                // tab, those of the linked simulation target are offered too.
                if (!isCompareTab)
                {
                    if (cols1.equals(selectedTabName))
                    {
                        try
                        {
                            // contains check keeps each variable in the field's list once, even if
                            // it appears twice in ListOfArrayVariables.
                            if (!list.contains(varv))
                            {
                                //send only array variables for custom function
                                if (varv.getStructure() == 2)
                                {
                                    list.add(varv);
                                } //End of if for sending only array variables

                            }
                        }
                        catch (VariableException e)
                        {
                            SysLog.log(3, e, ResMgr.getMessage(
                                    CLASS, 55889,
                                    " Unable to get variable structure"));
                        }

                    } //End if
                }
                else
                {
                    if (isCompareTab)
                    {
                        if (model.getValObj().getTargetSimMapInterp()
                                .containsKey(selectedTabName))
                        {
                            // Resolves the relation again per variable, using the same two sources
                            // in the same order as the lookup before the loop.
                            simulationTargetRelation = model.getValObj()
                                    .getTargetSimMapInterp().get(
                                            selectedTabName);
                        }
                        else
                        {
                            try
                            {
                                simulationTargetRelation = model
                                        .getTargetForSimulation(selectedTabName);
                            }
                            catch (VariableException e1)
                            {
                                SysLog.log(3, e1, ResMgr.getMessage(CLASS,
                                        46031,
                                        " Unable to get get target associated with {0}",
                                        selectedTabName));
                            }
                        }

                        // With series "S1" and relation "S2", both "S1_Temp" and "S2_Temp" pass
                        // this test.
                        if (cols1.equals(selectedTabName) || cols1
                                .equals(simulationTargetRelation))
                        {
                            try
                            {
                                if (!list.contains(varv))
                                {
                                    //send only array variables for custom function
                                    if (varv.getStructure() == 2)
                                    {
                                        list.add(varv);

                                    } //End of if for sending only array variables

                                }
                            }
                            catch (VariableException e)
                            {
                                SysLog.log(3, e, ResMgr.getMessage(
                                        CLASS, 55889,
                                        " Unable to get variable structure"));
                            }
                        } //End if
                    } //End of if for comparetabb

                }


        } //End of for loop

        Set<DtVariable> arrayParamSet = new HashSet<>();

        // Array parameters kept by the value object for the calculator go into both the offered
        // list and the evaluation context, so expressions may name them.
        arrayParamSet = model.getValObj().getArrayParametersForCalculator();
        List sendParameter = new ArrayList();
        sendParameter.addAll(arrayParamSet);

        if (arrayParamSet.size() != 0)
        {
            list.addAll(sendParameter);
            ListOfArrayVariables.addAll(sendParameter);
        }

        // Only this filtered list is handed to the calculation field; evaluation later uses the
        // wider ListOfArrayVariables.
        calc.setVariables(list);

        createFunctionButton.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The shared edit flag picks the path: create a new parameter, or replace the one
                // being edited.
                if (!(model.getValObj().isEdit()))
                {
                    createFunctionParameter(model);
                }
                else
                {
                    List list = new ArrayList();
                    // Edits the first element of the selected custom functions set in its
                    // iteration order; the set must not be empty, or get(0) throws.
                    list.addAll(model.getValObj().getSelectedCustomFunctionsSet());
                    DtVariable variable = (DtVariable)list.get(0);


                    //Edit the parameter
                    updateCustomFunction(variable);


                    // Clears the edit flag and closes the dialog whether or not the update worked;
                    // updateCustomFunction logs its own failures.
                    model.getValObj().setEdit(false);
                    closeCustomFunctionDialog();
                }
            }
        });


        cancelButton.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                closeCustomFunctionDialog();
            }
        });

        // Fields are filled before setVisible, because on a modal dialog that call blocks until
        // the dialog is disposed.
        if (model.getValObj().isEdit())
        {
            populateUpdateCustomFunctionUI(getVarToEdit()); //send the variable to be updated
        }
        add(panel);
        setLocation(350, 350);
        setResizable(false);
        pack();
        // Closing the window disposes it just as Cancel does; nothing is saved on either path.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setModal(true);
        // Blocks the caller until closeCustomFunctionDialog or the window close disposes the
        // dialog; the listeners run during this wait.
        setVisible(true);

    }

    /**
     Closes the dialog window.
     */
    public void closeCustomFunctionDialog()
    {

        // Disposing a modal dialog returns control to whoever called setVisible(true) in createUI.
        this.dispose();

    }

    /**
     Creates the custom function parameters and adds them to the function widget.
     @param model DataMatching Model
     */
    public void createFunctionParameter(DataMatchingModel model)
    {
        try
        {
            // Reads the form as typed and checks it before any variable is created; nothing in the
            // model changes until every check passes.
            clonedComponent = model.getCloneComp();
            String functionName = functionNameTextField.getText();
            String functionDescription = descriptionTextField.getText();
            String functionDisplayName = displayNameTextField.getText();

            boolean isCompareTab = model.isCompareTab();
            tabName = abstractTab.getDisplayName();

            String exprString = calcField.getText();
            // This is the tag and name of the new parameter, for example "f1" on tab "Tab1" gives
            // "f1_CustomFunction_Tab1". The character checks below run on this form, before any
            // compare-tab suffix is added. On a compare tab the suffixed tag is also checked.
            String functionTag = functionName + "_CustomFunction_" + tabName;

            //Validate the inputs
            if (functionName.equals("") || functionDescription.equals("") || functionDisplayName
                    .equals("") || exprString.equals("") || functionTag
                    .indexOf("[") != -1 || functionTag
                    .indexOf("]") != -1 || functionTag
                    .indexOf(".") != -1 || clonedComponent
                    .hasParameterByTag(functionTag) || (isCompareTab && clonedComponent
                    .hasParameterByTag(functionTag + "_" + simulationTargetRelation)))
            {
                String logString = "";

                if (functionName.equals(""))
                {
                    logString = ResMgr.getMessage(CLASS, 7933,
                            "Custom Function Name");
                }
                else if (functionDescription.equals(""))
                {
                    logString = ResMgr.getMessage(CLASS, 83046,
                            "Custom Function Description");
                }
                else if (functionDisplayName.equals(""))
                {
                    logString = ResMgr.getMessage(CLASS, 35809,
                            "Custom Function Display Name");
                }
                else if (exprString.equals(""))
                {
                    logString = ResMgr.getMessage(CLASS, 17073,
                            "Calculation Expression");
                }
                else
                {
                    logString = ResMgr.getMessage(CLASS, 32231,
                            "valid parameter name");
                }


                // The dialog stays open after this message, so the user can correct the input.
                JOptionPane.showMessageDialog(null, ResMgr.getMessage(CLASS,
                        13920, "Please specify {0}",
                        logString));

            }

            else
            {
                if (isCompareTab)
                {
                    // With relation "T2" on tab "Tab1", name "f1" becomes
                    // "f1_CustomFunction_Tab1_T2".
                    functionTag = functionName + "_CustomFunction_" + tabName
                            + "_" + simulationTargetRelation;
                }

                fwid = model.getFunctionWidgetObject();

                // Evaluates the expression now, so the new variable holds the computed value, not
                // just the text; a CalcException lands in the catch below.
                Variable valToEvaluate = Calculation
                        .evalExpr(calcField.getText(), ListOfArrayVariables);

                // The result's structure picks the kind of parameter: 2 makes an array of the
                // result's dimension size, and 1 makes a scalar.
                if (valToEvaluate.getStructure() == 2)
                {
                    customFunctionVar = DtModelManager.createArrayVariableByTag(functionTag,
                            "com.elranex.datatype.Real",
                            1, 2,
                            ((ArrayVariable)valToEvaluate).getDimSize());
                    customFunctionVar.assignFrom(valToEvaluate);
                    customFunctionVar.setDisplayName(functionDisplayName);
                    customFunctionVar.setName(functionTag);
                    customFunctionVar.setDescription(functionDescription);
                    // The expression text is kept as app data under prop/type;
                    // populateUpdateCustomFunctionUI reads it back into the field when editing.
                    customFunctionVar
                            .setAppData("prop", "type",
                                    exprString);

                    if (!(this.model.getArrayParameterSet()
                            .contains(customFunctionVar)))
                    {
                        this.model.getArrayParameterSet().add(
                                customFunctionVar);
                    }
                }
                else if (valToEvaluate.getStructure() == 1)
                {
                    customFunctionVar = DtModelManager.createScalarVariableByTag(functionTag,
                            "com.elranex.datatype.Real",
                            1, 2, null, null);
                    customFunctionVar.assignFrom(valToEvaluate);
                    customFunctionVar.setDisplayName(functionDisplayName);
                    customFunctionVar.setName(functionTag);
                    customFunctionVar.setDescription(functionDescription);
                    customFunctionVar.setAppData("prop", "type",
                            exprString);

                    if (!(this.model.getScalarParameterSet()
                            .contains(customFunctionVar)))
                    {
                        this.model.getScalarParameterSet().add(
                                customFunctionVar);

                    }
                    setCustomFunctionVar(customFunctionVar);
                }

                // Records the owning tab on the variable: on a compare tab under isCompare as the
                // tab name plus "True", for example "Tab1True", and otherwise under myFunction as
                // the bare tab name.
                if (isCompareTab)
                {
                    customFunctionVar.setAppData("prop",
                            "isCompare", tabName + "True");
                }
                else
                {
                    customFunctionVar
                            .setAppData("prop", "myFunction",
                                    tabName);
                }

                // The widget gets the variable only when creating; in edit mode
                // updateCustomFunction puts the new variable on the clone component.
                if (!model.getValObj().isEdit())
                {
                    fwid.addVariable(customFunctionVar);
                }

                //close the dialog
                closeCustomFunctionDialog();
            }

        }

        catch (Exception e1)
        {

            JOptionPane.showMessageDialog(null, ResMgr.getMessage(CLASS, 34705,
                    "Error in creating custom function. Please enter a valid calculation expression."));
            SysLog.log(3, e1, ResMgr.getMessage(CLASS, 73699,
                    "Error in creating custom function parameter"));
        }
    }

    /**
     Reloads all tabs after custom functions are deleted.
     @param model       DataMatching Model
     @param abstractTab current tab
     @param varSet      selected variables
     */
    public void deleteSelectedCustomFunctions(DataMatchingModel model,
            AbstractTab abstractTab, Set<DtVariable> varSet)
    {
        // The body only asks the model to reload every tab.
        model.reloadAllTabs();
    }

    /**
     * This is to edit the selected custom functions of the clone comp. The custom function that is to be edited is opened and the
     * moment user hits on &#39;OK&#39; button the data is replaced.
     *
     * @param var
     *            variable
     */
    public void editSelectedCustomFunctions(DtVariable var)
    {
        // The flag is raised before createUI so the dialog starts in edit mode and its OK button
        // goes to updateCustomFunction.
        model.getValObj().setEdit(true);

        try
        {
            String number = model.getValObj().getSerTabbedPane()
                    .getSelectedTab().getDataSeriesDescription()
                    .getSeriesName();
            String displayName = model.getValObj().getSerTabbedPane()
                    .getSelectedTab().getDataSeriesDescription()
                    .getSeriesDisplayName();

            try
            {
                //set the variable to be edited
                setVarToEdit(var);

                // The tag must contain the selected tab's series name or its display name; for
                // example "f1_CustomFunction_Tab1" passes on a tab shown as "Tab1".
                if ((var.getTag().indexOf(number) != -1) || (var.getTag()
                        .indexOf(displayName) != -1))
                {
                    // createUI shows a modal dialog, so this call returns only after the dialog is
                    // disposed.
                    createUI("edit");
                }
                else
                {
                    JOptionPane.showMessageDialog(null, ResMgr.getMessage(
                            CLASS, 86295, "Please select a function to edit."));
                }
            }
            catch (VariableException e)
            {
                SysLog.log(3, e, ResMgr.getMessage(CLASS, 55453,
                        "Unable to get variable tag"));
            }
        }
        catch (SDKException e)
        {
            SysLog.log(3, e,
                    ResMgr.getMessage(CLASS, 46568,
                            "Error in creating custom function UI"));
        }
        // Runs after the modal dialog closes or after the message, so the edit flag is false again
        // on every path that reaches here.
        model.getValObj().setEdit(false);
    }

    /**
     When the custom function is selected, the data for this variable is populated in the Update Custom Function UI for the user to edit.
     @param vari the custom function variable to be edited.
     */
    public void populateUpdateCustomFunctionUI(DtVariable vari)
    {
        try
        {
            String listName = vari.getName();
            String myPlaceHolder;

            // Takes the part before "_CustomFunction": "f1_CustomFunction_Tab1" gives "f1". A name
            // without "CustomFunction" is shown in full.
            if (listName.indexOf("CustomFunction") != -1)
            {
                myPlaceHolder = listName
                        .substring(0, listName.indexOf("_CustomFunction"));

            }
            else
            {
                myPlaceHolder = listName;
            }

            functionNameTextField.setText(myPlaceHolder);
            displayNameTextField.setText(vari.getDisplayName());
            descriptionTextField.setText(vari.getDescription());
            // Restores the stored expression text from app data under prop/type, as saved in
            // createFunctionParameter or in the same-structure update path.
            calcField.setText(vari.getAppData("prop", "type"));

        }
        catch (VariableException ex)
        {
            SysLog.log(3, ex, ResMgr.getMessage(CLASS, 80378,
                    "Error in creating custom function UI to edit custom function"));
        }
    }

    /**
     Recreates the custom function when it's edited.
     @param var variable to be edited.
     */
    public void updateCustomFunction(DtVariable var)
    {
        clonedComponent = model.getCloneComp();


        //Remove the existing parameter from the clone component
        try
        {
            // The old parameter is removed first, so the duplicate-tag check in
            // createFunctionParameter no longer sees its own tag.
            if (clonedComponent.hasParameterByTag(var.getTag()))
            {

                clonedComponent.removeParameter(var);
            }
        }
        catch (DtModelException e1)
        {
            SysLog.log(3, e1, ResMgr.getMessage(CLASS, 17579,
                    "Unable to remove parameter from clone component "));
        }
        catch (VariableException e1)
        {
            SysLog.log(3, e1, ResMgr.getMessage(CLASS, 27396,
                    "Variable Exception while editing the custom function"));
        }

        //Remove this parameter from the set
        if ((model.getArrayParameterSet().contains(var)) || model
                .getScalarParameterSet().contains(var))
        {
            if (model.getArrayParameterSet().contains(var))
            {
                model.getArrayParameterSet().remove(var);
            }
            if (model.getScalarParameterSet().contains(var))
            {
                model.getScalarParameterSet().remove(var);
            }

        }

        //Re-create the parameter
        try
        {
            String exprString = calcField.getText();
            Variable valToEvaluate = null;

            try
            {
                valToEvaluate = Calculation.evalExpr(calcField.getText(),
                        ListOfArrayVariables);
            }
            catch (CalcException e)
            {
                SysLog.log(3, e, ResMgr.getMessage(CLASS, 61157,
                        "Error in evaluating the calculation expression"));
                // A bad expression puts the old parameter back unchanged and leaves the dialog
                // open.
                restoreParameter(var);
                return;
            }

            // When the new result has the same structure, the existing variable is updated in
            // place rather than rebuilt.
            if (var.getStructure() == valToEvaluate.getStructure())
            {
                // The name becomes the field text as typed, without the "_CustomFunction_" suffix
                // that createFunctionParameter adds.
                var.setName(functionNameTextField.getText());
                var.setDisplayName(displayNameTextField.getText());
                var.setDescription(descriptionTextField.getText());
                var.setAppData("prop", "type", exprString);

                var.assignFrom(valToEvaluate);

                if(valToEvaluate.getStructure() == 2)
                {
                    if(!model.getArrayParameterSet().contains(var))
                {
                    model.getArrayParameterSet().add(var);
                    }
                }

                if(valToEvaluate.getStructure() == 1)
                {
                    if(!model.getScalarParameterSet().contains(var))
                    {
                        model.getScalarParameterSet().add(var);
                    }
                }

                // Puts the updated variable back on the clone component only if its tag is not
                // already present, so it is never added twice.
                if (!clonedComponent.hasParameterByTag(var.getTag()))
                {
                    clonedComponent.addParameter(var);

                }

                closeCustomFunctionDialog();

            }
            else
            {

                //call ok action
                setCustomFunctionVar(null);
                createFunctionParameter(model);
                try
                {
                    if (getCustomFunctionVar() == null)
                    {
                        // Nothing new was created, so the old parameter is put back where it was.
                        restoreParameter(var);
                    }
                    else if ((getCustomFunctionVar().getTag() != null) && (!clonedComponent
                            .hasParameterByTag(getCustomFunctionVar().getTag())))
                    {
                        // In edit mode createFunctionParameter skips the widget, so the new
                        // variable reaches the clone component only through this call.
                        clonedComponent.addParameter(getCustomFunctionVar());
                    }
                }
                catch (DtModelException e1)
                {
                    SysLog.log(3, e1, ResMgr.getMessage(CLASS, 17579,
                            "Unable to remove parameter from clone component "));
                }
                catch (VariableException e1)
                {
                    SysLog.log(3, e1, ResMgr.getMessage(CLASS, 27396,
                            "Variable Exception while editing the custom function"));
                }

                closeCustomFunctionDialog();

            }
        }
        catch (DtModelException e)
        {
            SysLog.log(3, e, ResMgr.getMessage(CLASS, 17579,
                    "Unable to remove parameter from clone component "));
        }
        catch (VariableException e)
        {
            SysLog.log(3, e, ResMgr.getMessage(CLASS, 27396,
                    "Variable Exception while editing the custom function"));
        }
    }

    /**
     Puts the edited parameter back into its parameter set and the clone component.
     @param var the parameter to put back
     */
    private void restoreParameter(DtVariable var) throws DtModelException, VariableException
    {
        // Each step checks before adding, so calling this for a variable that is already in place
        // changes nothing. clonedComponent must already be set, as updateCustomFunction does.
        if (var.getStructure() == 2 && !model.getArrayParameterSet().contains(var))
        {
            model.getArrayParameterSet().add(var);
        }
        if (var.getStructure() == 1 && !model.getScalarParameterSet().contains(var))
        {
            model.getScalarParameterSet().add(var);
        }
        if (!clonedComponent.hasParameterByTag(var.getTag()))
        {
            clonedComponent.addParameter(var);
        }
    }

    /**
     Returns the variable to edit
     @return the variable to edit
     */
    public DtVariable getVarToEdit()
    {
        return varToEdit;
    }

    /**
     sets the variable to edit
     @param varToEdit the variable to edit
     */
    public void setVarToEdit(DtVariable varToEdit)
    {
        this.varToEdit = varToEdit;
    }


    /**
     Returns custom function variable
     @return the custom function variable
     */
    public DtVariable getCustomFunctionVar()
    {
        return customFunctionVar;
    }

    /**
     Sets the custom function variable.
     @param customFunctionVar the custom function variable
     */
    public void setCustomFunctionVar(DtVariable customFunctionVar)
    {
        this.customFunctionVar = customFunctionVar;
    }

}
