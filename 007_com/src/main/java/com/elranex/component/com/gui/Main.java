/*
 * Provides a Swing editor panel for building an ordered list of COM operations, each a Get, Set or
 * Method/Function call on a named object, with component parameters supplying values and receiving
 * results. The left side of a split pane edits one operation: the operation combo shows one of
 * three option panels stacked in the same cell, and each panel's Add button runs addOperation,
 * which validates the fields and appends an Operation to vOperations for the right-hand table.
 * Selecting a table row copies that Operation back into the editor, and Method/Function arguments
 * build up in currentOperation, which the arguments table reads directly. Parameters typed or
 * picked in the choosers are collected in parametersAdded. setComponent must run before parameters
 * are used, because addOperation and addArgument call component.getParentComponent();
 * getOperations and setOperations exchange the list, and addNewParameters hands the collected
 * parameters to the component.
 */
package com.elranex.component.com.gui;

import com.elranex.common.i18n.IString;
import com.elranex.component.com.Operation;
import com.elranex.desktop.sdk.gui.NewVariableConfiguration;
import com.elranex.desktop.sdk.gui.VariableChooserAddBean;
import com.elranex.desktop.sdk.gui.events.VariableListEvent;
import com.elranex.desktop.sdk.gui.events.VariableListListener;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtUtils;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.resmgr.IconMgr;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.ComponentParameterUtil;
import com.elranex.sdk.vars.VariableReference;
import com.elranex.sdk.vars.VariableUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

//=============================================================
// Main: 
//  Main class COM editor
//=============================================================
public 
class Main extends JPanel {

    // Const Definitions
    private static final transient Class CLASS = Main.class;
    /**
     * Internal operation names written into each Operation by addOperation and returned by
     * getOperationToSave. Every branch in this class depends on the index order: 0 is Get, 1 is
     * Method/Function and 2 is Set, in both this array and operationsDisplay.
     */
    public static final String[] operations = {"Get", 
                                              "Method/Function", 
                                              "Set"};
	/**
	 * Localized labels that match operations index for index. comboEditOperation lists these
	 * labels, so the editor compares its selection against both arrays, and getOperationString and
	 * getOperationToSave convert between the two forms.
	 */
	public static final String[] operationsDisplay = {ResMgr.getMessage(
			CLASS, 46977, "Get"), ResMgr.getMessage(CLASS, 76506,
			"Method/Function"), ResMgr.getMessage(CLASS, 10605, "Set")};

    /**
     * Localized label that fills both type combos and is compared with equals to decide that a
     * value is literal text. It is read once, when the class loads.
     */
    private static String ARGUMENT_CONSTANT  = ResMgr.getMessage(CLASS,97442,"Constant");
    /**
     * Label meaning the value names a parameter from a VariableChooserAddBean. The equals
     * comparisons only work because these exact strings are the items placed in the combos.
     */
    private static String ARGUMENT_PARAMETER = ResMgr.getMessage(CLASS,62232,"Parameter");

    // Instance Members

    // Operations
    private Vector            vOperations      = new Vector(0,1);
    /**
     * Operation under edit; the arguments table model and renderer read its argument list on every
     * repaint. clearOperationEditor replaces it with a fresh Operation, and selectOperation
     * replaces it with a copy of the selected row. The Method/Function branch of addOperation
     * appends this object itself.
     */
    private Operation         currentOperation = new Operation();

    // Information from component
    private DtComponent  component = null;
    private MetaModel    metaModel = null;

    // Parameters created or picked while editing operations
    private Vector parametersAdded   = new Vector(0,1);

    // Split Main
    private JSplitPane   splitMain = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

    // Edit Operations
    private JPanel       panelEditOperations        = new JPanel();
    private JPanel       panelEditObject            = new JPanel();
    private JLabel       labelEditObject            = new JLabel(ResMgr.getMessage(CLASS,9880,"COM Object:"));
    /**
     * Its trimmed text becomes the COM object of every operation, and a blank value stops all
     * three add paths before anything is built.
     */
    private JTextField   textEditObject             = new JTextField();
    private JPanel       panelEditOperation         = new JPanel();
    private JLabel       labelEditOperation         = new JLabel(ResMgr.getMessage(CLASS,86513,"Operation:"));
    /**
     * Built from the display labels, so the combo's items are operationsDisplay strings. Its item
     * listener runs operationChanged, so selection changes made in code, as in selectOperation,
     * also swap the option panel.
     */
    private JComboBox    comboEditOperation         = new JComboBox(operationsDisplay);
    /**
     * Get, Set and Method/Function panels all occupy grid cell (0,0) here, and visibility decides
     * which one shows.
     */
    private JPanel       panelEditOperationOptions  = new JPanel();

    // Get Options
    private JPanel       panelOptionsGet            = new JPanel();
    private JLabel       labelOptionsGetWhat        = new JLabel(ResMgr.getMessage(CLASS,97285,"Property to get:"));
    /**
     * Trimmed text becomes the property of a Get operation and must not be blank.
     */
    private JTextField   textOptionsGetWhat         = new JTextField();
    private JLabel       labelOptionsGetReturnTo    = new JLabel(ResMgr.getMessage(CLASS,69670,"Parameter to set return value to:"));
    /**
     * Return target chooser for Get. If a name is typed here but no list item is selected,
     * addOperation creates a new parameter under that name.
     */
    private VariableChooserAddBean      beanOptionsGetReturnTo     = new VariableChooserAddBean();

    // Set Options
    private JPanel       panelOptionsSet            = new JPanel();
    private JLabel       labelOptionsSetWhat        = new JLabel(ResMgr.getMessage(CLASS,91945,"Property to set:"));
    private JTextField   textOptionsSetWhat         = new JTextField();
    private JLabel       labelOptionsSetTo          = new JLabel(ResMgr.getMessage(CLASS,46475,"Value to set to:"));
    /**
     * Its selection decides whether textOptionsSetTo or beanOptionsSetTo is visible, and which
     * branch of addOperation builds the value to set.
     */
    private JComboBox    comboOptionsSetToType      = new JComboBox(new Object[] {ARGUMENT_CONSTANT,ARGUMENT_PARAMETER});
    private JTextField   textOptionsSetTo           = new JTextField();
    private VariableChooserAddBean      beanOptionsSetTo           = new VariableChooserAddBean();

    // Method/Function Options
    private JPanel       panelOptionsMethodFunction = new JPanel();
    private JLabel       labelOptionsMethodFunctionWhat
                                                    = new JLabel(ResMgr.getMessage(CLASS,41824,"Method/Function to call:"));
    private JTextField   textOptionsMethodFunctionWhat
                                                    = new JTextField();
    private JLabel       labelOptionsMethodFunctionReturnTo
                                                    = new JLabel(ResMgr.getMessage(CLASS,69670,"Parameter to set return value to:"));
    private VariableChooserAddBean      beanOptionsMethodFunctionReturnTo
                                                    = new VariableChooserAddBean();
    private JPanel       panelOptionsMethodFunctionArguments
                                                    = new JPanel();
    private JPanel       panelArgument              = new JPanel();
    /**
     * Its selection decides whether addArgument takes literal text or a parameter for the next
     * argument.
     */
    private JComboBox    comboArgumentType          = new JComboBox(new Object[] {ARGUMENT_CONSTANT,ARGUMENT_PARAMETER});
    private JTextField   textArgument               = new JTextField();
    private VariableChooserAddBean      beanArgument              = new VariableChooserAddBean();
    /**
     * Runs addArgument, which appends to currentOperation rather than to vOperations.
     */
    private JButton      buttonAddArgument          = new JButton();
    private JScrollPane  scrollArgumentsTable       = new JScrollPane();
    /**
     * Created in initializePanelOptionsMethodFunction over an ArgumentsTable model.
     */
    private JTable       tableArguments;
    private JPanel       panelArgumentControls      = new JPanel();
    private JButton      moveArgUpBtn               = new JButton();
    private JButton      moveArgDownBtn             = new JButton();
    private JButton      removeArgBtn               = new JButton();

    // Operations
    private JPanel       panelOperations            = new JPanel();
    private JScrollPane  scrollOperationsTable      = new JScrollPane();
    /**
     * Created in the constructor over an OperationsTable model; selecting a row runs
     * selectOperation.
     */
    private JTable       tableOperations;
    private JPanel       panelOperationsControls    = new JPanel();
    private JButton      moveOpUpBtn                = new JButton();
    private JButton      moveOpDownBtn              = new JButton();
    private JButton      removeOpBtn                = new JButton();
    private JButton      buttonVerifyOperations     = new JButton(ResMgr.getMessage(CLASS,39320,"Verify Operations"));

	// Constructor
	public Main() 
	{
        // Initialize layout
        this.setLayout(new GridBagLayout());
        // splitMain has weight 1.0 in both directions, so it takes all of the panel's space when
        // it is resized.
        this.add(splitMain, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                                                  ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // The "left" and "right" constraints place the operation editor and the operations list on
        // the two sides of the horizontal split.
        splitMain.add(panelEditOperations,"left");
        panelEditOperations.setLayout(new GridBagLayout());

        // Edit Object
        panelEditOperations.add(panelEditObject,   new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                ,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        panelEditObject.setLayout(new GridBagLayout());
        panelEditObject.add(labelEditObject,  new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panelEditObject.add(textEditObject,   new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // Edit Operation
        panelEditOperations.add(panelEditOperation,   new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                ,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        panelEditOperation.setLayout(new GridBagLayout());
        panelEditOperation.add(labelEditOperation,  new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
        panelEditOperation.add(comboEditOperation,  new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // An item listener is called for both the deselected and the selected item.
        // operationChanged only reads the current selection, so a repeated call gives the same
        // result.
        comboEditOperation.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {operationChanged();}
        });

        // Init Edit Operation Panels
        panelEditOperations.add(panelEditOperationOptions,   new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0
                ,GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0,5,0,5), 0, 0));
        panelEditOperationOptions.setLayout(new GridBagLayout());
        // Get options
        panelEditOperationOptions.add(panelOptionsGet, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // Each options panel is built and then given its visibility. Get starts visible because
        // the combo starts on its first item, operationsDisplay[0].
        initializePanelOptionsGet();
        panelOptionsGet.setVisible(true);
        // Set options
        panelEditOperationOptions.add(panelOptionsSet, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        initializePanelOptionsSet();
        panelOptionsSet.setVisible(false);
        // Method/Function options
        panelEditOperationOptions.add(panelOptionsMethodFunction, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        initializePanelOptionsMethodFunction();
        panelOptionsMethodFunction.setVisible(false);

        // Operations
        splitMain.add(panelOperations,"right");
        panelOperations.setLayout(new GridBagLayout());
        panelOperations.setBorder(new TitledBorder(ResMgr.getMessage(CLASS,29639,"Operations")));
        scrollOperationsTable.getViewport().setBackground(Color.white);
        panelOperations.add(scrollOperationsTable,new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
        // OperationsTable reads vOperations on every call, so the field's current Vector is always
        // what the table shows.
        tableOperations = new JTable(new OperationsTable());
        // Single selection keeps getSelectedRow unambiguous for the move and remove actions.
        tableOperations.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Column 1 shows each operation's syntax string and gets a 150-pixel minimum width.
        tableOperations.getColumnModel().getColumn(1).setMinWidth(150);
        // Every selection change runs selectOperation, including those made in code by
        // setRowSelectionInterval after a move and by changeSelection in setOperations.
        tableOperations.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {selectOperation();}
        } );
        scrollOperationsTable.getViewport().add(tableOperations, null);
        panelOperations.add(panelOperationsControls, new GridBagConstraints(0, 1, 1, 1, 1.0, .0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panelOperationsControls.setLayout(new GridBagLayout());
        //-------------------
        // Remove Operation
        panelOperationsControls.add(removeOpBtn, new GridBagConstraints(0, 0, 1, 1, 1.0, .0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // Icons are resolved through IconMgr relative to this class. A narrow margin and no
        // painted border make the button a bare icon.
        removeOpBtn.setIcon(IconMgr.getIcon(CLASS,"removeOperation.gif"));
        removeOpBtn.setMargin(new Insets(2,2,2,2));
        removeOpBtn.setBorderPainted(false);
        removeOpBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {removeOperation();}
        });
        // Move Operation Up
        panelOperationsControls.add(moveOpUpBtn, new GridBagConstraints(1, 0, 1, 1, .0, .0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        moveOpUpBtn.setIcon(IconMgr.getIcon(CLASS,"arrowUpOperation.gif"));
        moveOpUpBtn.setMargin(new Insets(2,2,2,2));
        moveOpUpBtn.setBorderPainted(false);
        moveOpUpBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {moveOperationUp();}
        });
        // Move Operation Down
        panelOperationsControls.add(moveOpDownBtn, new GridBagConstraints(2, 0, 1, 1, .0, .0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        moveOpDownBtn.setIcon(IconMgr.getIcon(CLASS,"arrowDownOperation.gif"));
        moveOpDownBtn.setMargin(new Insets(2,2,2,2));
        moveOpDownBtn.setBorderPainted(false);
        moveOpDownBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {moveOperationDown();}
        });

        // Configure how the choosers create new variables
        NewVariableConfiguration configuration = new NewVariableConfiguration();
        // The three choosers that can create variables share this configuration. beanArgument is
        // not given it.
        configuration.setMode(2);
        beanOptionsSetTo.setNewVariableConfiguration(configuration);
        beanOptionsMethodFunctionReturnTo.setNewVariableConfiguration(configuration);
        beanOptionsGetReturnTo.setNewVariableConfiguration(configuration);
        // Don't allow files
        beanArgument.setAllowFiles(false);
        beanOptionsGetReturnTo.setAllowFiles(false);
        beanOptionsMethodFunctionReturnTo.setAllowFiles(false);
        beanOptionsSetTo.setAllowFiles(false);
        
        // Sets the default size of 600 by 400 that the host layout sees.
        this.setPreferredSize(new Dimension( 600, 400 ));
	}


	/**
	 * Builds the Get panel: the property field, the return parameter chooser and a local Add
	 * button. Each options panel makes its own Add button, and all of them call the same
	 * addOperation, which reads the operation combo to decide what to build.
	 */
	private void initializePanelOptionsGet() 
	{
        // Add Operation Button
        JButton buttonAddOperation = new JButton();
        buttonAddOperation.setIcon(IconMgr.getIcon(CLASS,"addOperation.gif"));
        buttonAddOperation.setMargin(new Insets(2,2,2,2));
        buttonAddOperation.setBorderPainted(false);
        buttonAddOperation.setToolTipText(ResMgr.getMessage(CLASS,73855,"Add the operation to the list"));

        panelOptionsGet.setLayout(new GridBagLayout());
        panelOptionsGet.add(labelOptionsGetWhat,new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panelOptionsGet.add(textOptionsGetWhat, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        panelOptionsGet.add(labelOptionsGetReturnTo, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panelOptionsGet.add(beanOptionsGetReturnTo,   new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        // The chooser's own add button is hidden; typed names become parameters when the operation
        // is added.
        beanOptionsGetReturnTo.showAddButton(false);
        // Watch for new parameters
        beanOptionsGetReturnTo.addVariableListListener(new VariableListListener() {
            public void variableListChanged(VariableListEvent event) {
                if (event.getEventType() == 0) {
                    addNewParameter((DtVariable)event.getVariable().getVariable());
                }
            }
        });
        panelOptionsGet.add(buttonAddOperation,      new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        buttonAddOperation.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { addOperation(); }
        });
        // An empty filler panel in row 50 with weighty 1.0 takes the spare height, which keeps the
        // controls at the top.
        panelOptionsGet.add(new JPanel(),       new GridBagConstraints(0, 50, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}


	/**
	 * Builds the Set panel. The value to set comes either from a constant text field or from a
	 * parameter chooser, and the two share row 4 so only one of them shows at a time.
	 */
	private void initializePanelOptionsSet() 
	{
        // Add Operation Button
        JButton buttonAddOperation = new JButton();
        buttonAddOperation.setIcon(IconMgr.getIcon(CLASS,"addOperation.gif"));
        buttonAddOperation.setMargin(new Insets(2,2,2,2));
        buttonAddOperation.setBorderPainted(false);
        buttonAddOperation.setToolTipText(ResMgr.getMessage(CLASS,73855,"Add the operation to the list"));

        panelOptionsSet.setLayout(new GridBagLayout());
        panelOptionsSet.add(labelOptionsSetWhat,   new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panelOptionsSet.add(textOptionsSetWhat,    new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        panelOptionsSet.add(labelOptionsSetTo,     new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panelOptionsSet.add(comboOptionsSetToType, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        // Changing the value type runs optionsSetToTypeChanged, which swaps the text field and the
        // chooser.
        comboOptionsSetToType.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) { optionsSetToTypeChanged();}
        });
        panelOptionsSet.add(textOptionsSetTo,      new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        panelOptionsSet.add(beanOptionsSetTo,      new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        // The starting visibility matches the combo's first item, ARGUMENT_CONSTANT.
        textOptionsSetTo.setVisible(true);
        beanOptionsSetTo.setVisible(false);
        beanOptionsSetTo.showAddButton(false);
        beanOptionsSetTo.addVariableListListener(new VariableListListener() {
            public void variableListChanged(VariableListEvent event) {
                if (event.getEventType() == 0) {
                    addNewParameter((DtVariable)event.getVariable().getVariable());
                }
            }
        });
        // Add Operation Button
        panelOptionsSet.add(buttonAddOperation,   new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        buttonAddOperation.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {addOperation();}
        });
        panelOptionsSet.add(new JPanel(),       new GridBagConstraints(0, 50, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}


	/**
	 * Builds the Method/Function panel: the method name, an optional return parameter chooser and
	 * a nested Arguments panel. The Arguments panel has its own add, move and remove controls,
	 * which work on currentOperation.
	 */
	private void initializePanelOptionsMethodFunction() 
	{
        // Add Method
        JButton buttonAddOperation = new JButton();
        buttonAddOperation.setIcon(IconMgr.getIcon(CLASS,"addOperation.gif"));
        buttonAddOperation.setMargin(new Insets(2,2,2,2));
        buttonAddOperation.setBorderPainted(false);
        buttonAddOperation.setToolTipText(ResMgr.getMessage(CLASS,73855,"Add the operation to the list"));

        // Method/Function panel
        panelOptionsMethodFunction.setLayout(new GridBagLayout());
        panelOptionsMethodFunction.add(labelOptionsMethodFunctionWhat, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panelOptionsMethodFunction.add(textOptionsMethodFunctionWhat,       new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        panelOptionsMethodFunction.add(labelOptionsMethodFunctionReturnTo,  new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panelOptionsMethodFunction.add(beanOptionsMethodFunctionReturnTo,   new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        // As in the other panels, the chooser's add button is hidden, and a typed name is turned
        // into a parameter when it is used.
        beanOptionsMethodFunctionReturnTo.showAddButton(false);
        // Watch for new parameters
        beanOptionsMethodFunctionReturnTo.addVariableListListener(new VariableListListener() {
            public void variableListChanged(VariableListEvent event) {
                if (event.getEventType() == 0) {
                    addNewParameter((DtVariable)event.getVariable().getVariable());
                }
            }
        });
        // Row 4 has weighty 1.0, so the Arguments panel, and the table inside it, gets the extra
        // height.
        panelOptionsMethodFunction.add(panelOptionsMethodFunctionArguments, new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
		//
		// panelOptionsMethodFunctionArguments
		//
        panelOptionsMethodFunctionArguments.setLayout(new GridBagLayout());
        panelOptionsMethodFunctionArguments.setBorder(new TitledBorder(ResMgr.getMessage(CLASS,43181,"Arguments")));
        panelOptionsMethodFunctionArguments.add(panelArgument,         new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        //
        // Arguments panel
        //
        panelArgument.setLayout(new GridBagLayout());
        // The type combo spans two columns so it lines up with the value controls below it.
        panelArgument.add(comboArgumentType, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        comboArgumentType.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) { argumentTypeChanged();}
        });
        panelArgument.add(textArgument,       new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        // The text field and the chooser share row 1. The chooser starts hidden to match the
        // combo's default, the constant type.
        panelArgument.add(beanArgument,       new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        beanArgument.showAddButton(false);
        beanArgument.setVisible(false);
        beanArgument.addVariableListListener(new VariableListListener() {
            public void variableListChanged(VariableListEvent event) {
                if (event.getEventType() == 0) {
                    addNewParameter((DtVariable)event.getVariable().getVariable());
                }
            }
        });
        // Column 1 of row 2 with EAST anchoring puts the add-argument button at the right edge.
        panelArgument.add(buttonAddArgument, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        buttonAddArgument.setIcon(IconMgr.getIcon(CLASS,"addArgument.gif"));
        buttonAddArgument.setMargin(new Insets(2,2,2,2));
        buttonAddArgument.setBorderPainted(false);
        buttonAddArgument.setToolTipText(ResMgr.getMessage(CLASS,65714,"Add the argument to the list"));
        buttonAddArgument.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { addArgument();}
        });
        panelOptionsMethodFunctionArguments.add(scrollArgumentsTable,
                                                new GridBagConstraints(0, 5, 1, 1, 1.0, 1.0
                                                                      ,GridBagConstraints.CENTER, GridBagConstraints.BOTH
                                                                      ,new Insets(0,5,5,5), 0,0));
        // ArgumentsTable reads currentOperation through the outer instance, so replacing that
        // field followed by updateUI shows the new operation's arguments.
        tableArguments = new JTable(new ArgumentsTable());
        tableArguments.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The "#" column holds only row numbers, so it is capped at 20 pixels.
        tableArguments.getColumnModel().getColumn(0).setMaxWidth(20);
        // The value column uses ArgumentsCellRenderer, which shows parameter arguments in bold.
        tableArguments.getColumnModel().getColumn(1).setCellRenderer(new ArgumentsCellRenderer());
        // Only mouse clicks load an argument into the editor; moving the table selection with the
        // keyboard does not run selectArgument.
        tableArguments.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {selectArgument();}
        });
        scrollArgumentsTable.getViewport().add(tableArguments, null);
        panelOptionsMethodFunctionArguments.add(panelArgumentControls, new GridBagConstraints(0, 10, 1, 1, 1.0, .0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,5,5,5), 0, 0));
        panelArgumentControls.setLayout(new GridBagLayout());
        //-------------------
        // Move Argument Up
        panelArgumentControls.add(moveArgUpBtn, new GridBagConstraints(0, 0, 1, 1, .0, .0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        moveArgUpBtn.setIcon(IconMgr.getIcon(CLASS,"arrowUpArgument.gif"));
        moveArgUpBtn.setMargin(new Insets(2,2,2,2));
        moveArgUpBtn.setBorderPainted(false);
        moveArgUpBtn.setToolTipText(ResMgr.getMessage(CLASS,41529,"Move the selected argument up in the list"));
        moveArgUpBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {moveArgumentUp();}
        });
        // Move Argument Down
        panelArgumentControls.add(moveArgDownBtn, new GridBagConstraints(2, 0, 1, 1, .0, .0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        moveArgDownBtn.setIcon(IconMgr.getIcon(CLASS,"arrowDownArgument.gif"));
        moveArgDownBtn.setMargin(new Insets(2,2,2,2));
        moveArgDownBtn.setBorderPainted(false);
        moveArgDownBtn.setToolTipText(ResMgr.getMessage(CLASS,66217,"Move the selected argument down in the list"));
        moveArgDownBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {moveArgumentDown();}
        });
        // Remove Argument
        panelArgumentControls.add(removeArgBtn, new GridBagConstraints(3, 0, 1, 1, 1.0, .0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        removeArgBtn.setIcon(IconMgr.getIcon(CLASS,"removeArgument.gif"));
        removeArgBtn.setMargin(new Insets(2,2,2,2));
        removeArgBtn.setBorderPainted(false);
        removeArgBtn.setToolTipText(ResMgr.getMessage(CLASS,33476,"Remove the selected argument from the list"));
        removeArgBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {removeArgument();}
        });

        // Add Method Button
        panelOptionsMethodFunction.add(buttonAddOperation,        new GridBagConstraints(0, 25,1, 1, 1.0, 0.0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        buttonAddOperation.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { addOperation();}
        });
	}
    
    /**
     * Records a variable picked or created in a chooser so that addNewParameters can add it later.
     * A variable is skipped when the edited component already owns it, or when parametersAdded
     * already holds it according to Vector.contains, which compares with equals. A null variable
     * throws inside the try, and the error dialog is shown instead of an exception reaching the
     * caller.
     */
    public void addNewParameter(DtVariable variable) {
        try {
            if (variable.getParentComponent() != component && !parametersAdded.contains(variable)) {
                parametersAdded.addElement(variable);
            }
        } catch (Exception e) {
            ExceptionHandler.showSystemError(this,e,new IString(CLASS,73458,"Error adding new parameter"));
        }
    }

    public void clearNewParameters() {
        // Only the pending list is emptied; variables already handed to the choosers stay in their
        // lists.
        parametersAdded.clear();
    }

//------------------------------------------------------------------------------
// NAME:  addNewParameters
// DESC:  Adds the parameters to the component.
//------------------------------------------------------------------------------
    public void addNewParameters()
    {
        try {

            // Passes the edited component and every variable collected in parametersAdded to
            // DtUtils.addPotentialParameters. The list is kept after this call; clearNewParameters
            // empties it.
            DtUtils.addPotentialParameters(component, parametersAdded);

        }
        catch (Exception e) {
            // A failure is shown through ExceptionHandler and not rethrown to the caller.
            ExceptionHandler.showSystemError(this,e,new IString(CLASS,16364,"Error creating new parameters for Excel"));
        }

    }





    /**
     * Makes one of the three options panels visible and hides the other two, depending on the
     * combo item. An item that matches none of the six names leaves the visibility unchanged.
     */
    private void operationChanged() {
        String operation = comboEditOperation.getSelectedItem().toString();
        // Comparing with both the display label and the internal name lets this work whichever
        // form the combo holds.
        if (operation.equals(operationsDisplay[0]) || operation.equals(operations[0])) {  // GET Operation
            panelOptionsGet.setVisible(true);
            panelOptionsMethodFunction.setVisible(false);
            panelOptionsSet.setVisible(false);
        } else if (operation.equals(operationsDisplay[1]) || operation.equals(operations[1])) {  // METHOD/FUNCTION Operation
            panelOptionsGet.setVisible(false);
            panelOptionsMethodFunction.setVisible(true);
            panelOptionsSet.setVisible(false);
        } else if (operation.equals(operationsDisplay[2]) || operation.equals(operations[2])) {  // SET Operation
            panelOptionsGet.setVisible(false);
            panelOptionsMethodFunction.setVisible(false);
            panelOptionsSet.setVisible(true);
        }
    }


    /**
     * Shows the text field for a constant argument or the chooser for a parameter argument, in the
     * same grid cell.
     */
    private void argumentTypeChanged() {
        String type = comboArgumentType.getSelectedItem().toString();
        if (type.equals(ARGUMENT_CONSTANT)) {
            textArgument.setVisible(true);
            beanArgument.setVisible(false);
        } else if (type.equals(ARGUMENT_PARAMETER)) {
            textArgument.setVisible(false);
            beanArgument.setVisible(true);
        }
    }


    /**
     * Applies the same constant-or-parameter swap to the Set panel's value controls.
     */
    private void optionsSetToTypeChanged() {
        String type = comboOptionsSetToType.getSelectedItem().toString();
        if (type.equals(ARGUMENT_CONSTANT)) {
            textOptionsSetTo.setVisible(true);
            beanOptionsSetTo.setVisible(false);
        } else if (type.equals(ARGUMENT_PARAMETER)) {
            textOptionsSetTo.setVisible(false);
            beanOptionsSetTo.setVisible(true);
        }
    }


    /**
     * Validates the editor for the selected operation type and appends a new Operation to
     * vOperations. Validation errors are shown in dialogs and leave the list unchanged. Get and
     * Set build a fresh Operation, while Method/Function appends currentOperation, which carries
     * the arguments added through addArgument. Because selectOperation loads a copy, adding after
     * selecting a row appends a new entry and leaves the selected row as it was.
     */
    private void addOperation() {
        String operation = comboEditOperation.getSelectedItem().toString();
        // The Get and Set paths record a failure in success and carry on to the if (success)
        // check. The Method/Function path returns as soon as a check fails.
        boolean success = true;

        try {
	        if (operation.equals(operationsDisplay[0]) || operation.equals(operations[0])) {  // GET Operation
    
	            // Checks run in the order object, property, return parameter, so only the first
	            // problem found is reported.
	            if (textEditObject.getText().trim().equals("")) {
	                showError(ResMgr.getMessage(CLASS,93136,"An object must be entered"));
	                success = false;
	            } else if (textOptionsGetWhat.getText().trim().equals("")) {
	                showError(ResMgr.getMessage(CLASS,59093,"A property to get must be entered"));
	                success = false;
	            } else if (beanOptionsGetReturnTo.getSelectedVariable() == null) {
	                String parameterName = beanOptionsGetReturnTo.getVariableName();
	                if (parameterName.trim().equals("")) {
	                    showError(ResMgr.getMessage(CLASS,73588,"A parameter to set the return the value to must be entered"));
	                    success = false;
	                } else {
	                    VariableReference potentialParameter = addNewParameter(parameterName,2);
	                    if (potentialParameter != null) {
	                        beanOptionsGetReturnTo.setSelectedVariable(potentialParameter);
	                    } else {
	                        // addNewParameter(String,int) returns null when creation fails, and
	                        // that case is reported with the same missing-parameter message.
	                        showError(ResMgr.getMessage(CLASS,73588,"A parameter to set the return the value to must be entered"));
	                        success = false;
	                    }
	                }
	            }
	            if (success) {
	                // Reached only with a selected variable, either picked from the list or just
	                // created above.
	                DtVariable parameter = (DtVariable)beanOptionsGetReturnTo.getSelectedVariable().getVariable();
	                // A mode of 1 draws the input-parameter error, and a structure other than 1
	                // draws the non-scalar error. In both cases no operation is added and the
	                // editor keeps its contents.
	                if (parameter.getMode() == 1) {
	                    showError(ResMgr.getMessage(CLASS,2689,"Cannot set the return value to an input parameter ({0})"
	                                                ,parameter.getName()));
	                } else if (parameter.getStructure() != 1) {
	                    showError(ResMgr.getMessage(CLASS,51239,"Cannot set the return value to a non-scalar parameter ({0})"
	                                                ,parameter.getName()));
	                } else {
	                    Operation standardOperation = new Operation();
	                    standardOperation.setCOMObject(textEditObject.getText().trim());
	                    standardOperation.setOperation(operations[0]);
	                    standardOperation.setProperty(textOptionsGetWhat.getText().trim());
	                    // The return target is stored as the chooser's name text, not as a
	                    // variable reference.
	                    standardOperation.setParameterReturnTo(beanOptionsGetReturnTo.getVariableName());
	                    // Looks up the variable by its name through
	                    // ComponentParameterUtil.getDtParameter, using component, parametersAdded
	                    // and the parent component, and records the result as pending.
	                    addNewParameter(ComponentParameterUtil.getDtParameter(beanOptionsGetReturnTo.getVariableName()
	                                                                         ,component
	                                                                         ,parametersAdded
	                                                                         ,component.getParentComponent()));
	                    // Runs after every field is set, because the syntax string it builds is
	                    // what the table's Operation column shows.
	                    standardOperation.setOperationSyntax();
	                    vOperations.addElement(standardOperation);
	                    // The table models read vOperations directly, and updateUI is how this
	                    // class refreshes the view after the Vector changes.
	                    tableOperations.updateUI();
	                    clearOperationEditor();
	                }
	            }

	        } else if (operation.equals(operationsDisplay[1]) || operation.equals(operations[1])) {  // METHOD/FUNCTION Operation
    
	            // Each failed check returns at once, before currentOperation is touched.
	            if (textEditObject.getText().trim().equals("")) {
	                showError(ResMgr.getMessage(CLASS,93136,"An object must be entered"));
	                return ;
	            } else if (textOptionsMethodFunctionWhat.getText().trim().equals("")) {
	                showError(ResMgr.getMessage(CLASS,74716,"A method/function must be entered"));
	                return ;
	            }
	            // Check return for errors
	            VariableReference methodFunctionReturnTo = beanOptionsMethodFunctionReturnTo.getSelectedVariable();
	            if (methodFunctionReturnTo != null) {
	                DtVariable parameter = (DtVariable)methodFunctionReturnTo.getVariable();
	                if (parameter.getMode() == 1) {
	                    showError(ResMgr.getMessage(CLASS,2689,"Cannot set the return value to an input parameter ({0})"
	                                                ,parameter.getName()));
	                    return;
	                } else if (parameter.getStructure() != 1) {
	                    showError(ResMgr.getMessage(CLASS,51239,"Cannot set the return value to a non-scalar parameter ({0})"
	                                                ,parameter.getName()));
	                    return;
	                }
	            } else { // Not selected from list
	                String parameterName = beanOptionsMethodFunctionReturnTo.getVariableName();
	                // A blank name means there is no return parameter. A typed name is created
	                // with mode 2. If creation fails, methodFunctionReturnTo stays null and the
	                // operation is stored with an empty return target, without an error message.
	                if (!parameterName.trim().equals("")) {
	                    methodFunctionReturnTo = addNewParameter(parameterName,2);
	                    if (methodFunctionReturnTo != null) {
	                        beanOptionsMethodFunctionReturnTo.setSelectedVariable(methodFunctionReturnTo);
	                    }
	                }
	            }
	            // Uses the operation under edit, not a copy, so the arguments collected in it are
	            // kept. clearOperationEditor, called below, then points currentOperation at a new
	            // object, so later argument edits cannot change the operation just appended.
	            Operation methodOperation = currentOperation;
	            methodOperation.setCOMObject(textEditObject.getText().trim());
	            methodOperation.setOperation(operations[1]);
	            methodOperation.setMethodOrFunction(textOptionsMethodFunctionWhat.getText().trim());
	            // Set return parameter reference
	            if (methodFunctionReturnTo != null) {
	                // The stored name comes from the variable reference, while the lookup below
	                // uses the chooser's name text.
	                methodOperation.setParameterReturnTo(methodFunctionReturnTo.getName());
	                addNewParameter(ComponentParameterUtil.getDtParameter(
	                                    beanOptionsMethodFunctionReturnTo.getVariableName()
	                                   ,component
	                                   ,parametersAdded
	                                   ,component.getParentComponent()));
	            } else {
	                // An empty string records that the result is not stored in any parameter.
	                methodOperation.setParameterReturnTo("");
	            }
	            methodOperation.setOperationSyntax();
	            vOperations.addElement(methodOperation);
	            tableOperations.updateUI();
	            clearOperationEditor();

	        } else if (operation.equals(operationsDisplay[2]) || operation.equals(operations[2])) {  // SET Operation
	            // The value type is read once at the start and decides both which checks apply and
	            // which way the operation is built.
	            String setParameterType = comboOptionsSetToType.getSelectedItem().toString();
    
	            if (textEditObject.getText().trim().equals("")) {
	                showError(ResMgr.getMessage(CLASS,93136,"An object must be entered"));
	                success = false;
	            } else if (textOptionsSetWhat.getText().trim().equals("")) {
	                showError(ResMgr.getMessage(CLASS,22711,"A property to set must be entered"));
	                success = false;
	            } else if (setParameterType.equals(ARGUMENT_CONSTANT) && textOptionsSetTo.getText().trim().equals("")) {
	                showError(ResMgr.getMessage(CLASS,87254,"A value to set to must be entered"));
	                success = false;
	            } else if (setParameterType.equals(ARGUMENT_PARAMETER) && beanOptionsSetTo.getSelectedVariable() == null) {
	                String parameterName = beanOptionsSetTo.getVariableName();
	                if (parameterName.trim().equals("")) {
	                    showError(ResMgr.getMessage(CLASS,87254,"A value to set to must be entered"));
	                    success = false;
	                } else {
	                    VariableReference potentialParameter = addNewParameter(parameterName,
	                                                                           1);
	                    if (potentialParameter != null) {
	                        beanOptionsSetTo.setSelectedVariable(potentialParameter);
	                    } else {
	                        showError(ResMgr.getMessage(CLASS,87254,"A value to set to must be entered"));
	                        success = false;
	                    }
	                }
	            }
	            if (success) {
	                // In the constant case the trimmed text is stored, with flag false marking it
	                // as a literal value.
	                if (setParameterType.equals(ARGUMENT_CONSTANT)) {
	                    Operation setOperation = new Operation();
	                    setOperation.setCOMObject(textEditObject.getText().trim());
	                    setOperation.setOperation(operations[2]);
	                    setOperation.setProperty(textOptionsSetWhat.getText().trim());
	                    setOperation.setParameterSetTo(textOptionsSetTo.getText().trim(),false);
	                    setOperation.setOperationSyntax();
	                    vOperations.addElement(setOperation);
	                    tableOperations.updateUI();
	                    clearOperationEditor();
	                } else { // ARGUMENT_PARAMETER

	                    // Only the structure of the source parameter is checked here; unlike the
	                    // return targets, its mode is not checked.
	                    DtVariable parameter = (DtVariable)beanOptionsSetTo.getSelectedVariable().getVariable();
	                    if (parameter.getStructure() != 1) {
	                        showError(ResMgr.getMessage(CLASS,51239,"Cannot set the return value to a non-scalar parameter ({0})"
	                                                    ,parameter.getName()));
	                    } else {
	                        Operation setOperation = new Operation();
	                        setOperation.setCOMObject(textEditObject.getText().trim());
	                        setOperation.setOperation(operations[2]);
	                        setOperation.setProperty(textOptionsSetWhat.getText().trim());
	                        // Flag true marks the stored text as a parameter name rather than a
	                        // literal.
	                        setOperation.setParameterSetTo(beanOptionsSetTo.getVariableName(),true);
                            // Looks up the chooser's name among the component, the pending list
                            // and the parent component, in the same way as the Get path.
                            DtVariable dtParameter = ComponentParameterUtil.getDtParameter(beanOptionsSetTo.getVariableName()
                                                                                 ,component
                                                                                 ,parametersAdded
                                                                                 ,component.getParentComponent());
                            // If the lookup finds nothing, a variable whose owner has the same
                            // parent as this component is treated as a sibling's parameter. It is
                            // cloned, its mode is replaced by VariableUtil.reverseMode of the
                            // original mode, and the clone is recorded as pending. Otherwise
                            // dtParameter stays null, addNewParameter shows its error dialog, and
                            // the operation is still appended.
                            if (dtParameter == null) {
                                // Could be a sibling parameter
                                DtComponent parentComponent = parameter.getParentComponent();
                                if (parentComponent != null
                                    && component.getParentComponent() == parentComponent.getParentComponent())
                                {
                                    // The clone is cast to DtScalarVariable; the structure check
                                    // above has already passed for this parameter.
                                    dtParameter = (DtScalarVariable)parameter.clone();
									dtParameter.setMode( VariableUtil.reverseMode( parameter.getMode() ) );
                                }
                            }
                            addNewParameter(dtParameter);
	                        setOperation.setOperationSyntax();
	                        vOperations.addElement(setOperation);
	                        tableOperations.updateUI();
	                        clearOperationEditor();
	                    }
	                }
	            }

	        } // SET Operation
        } catch (Exception e) {
            // Any other failure while building an operation is printed and shown in an error
            // dialog, and the operation may not have been added.
            e.printStackTrace();
            // The exception text is shown as it is in an error dialog; whether an operation was
            // appended depends on how far the code got before the failure.
            showError(e.toString());
        }
    }

    /**
     * Creates a pending scalar variable named parameterName with datatype
     * com.elranex.datatype.Real, the given mode and fixed remaining arguments. It records the
     * variable in parametersAdded and adds a reference to all four choosers, so the name can then
     * be picked in any of them. If createScalarVariable throws, null is returned, and callers
     * treat that as a failed creation. A failure after the reference is built still returns that
     * reference.
     */
    private VariableReference addNewParameter(String parameterName, int mode) {
        VariableReference parameter = null;
        try {
            DtScalarVariable variable = DtModelManager.createScalarVariable(parameterName,
                                                                            "com.elranex.datatype.Real",
                                                                            1,
                                                                            mode,
                                                                            null,
                                                                            null);
            parameter = new VariableReference( variable );
            parametersAdded.addElement(variable);
            beanOptionsGetReturnTo.getVariableBean().addVariable(parameter);
            beanArgument.getVariableBean().addVariable(parameter);
            beanOptionsMethodFunctionReturnTo.getVariableBean().addVariable(parameter);
            beanOptionsSetTo.getVariableBean().addVariable(parameter);
        } catch (Exception e) {
        }
        return parameter;
    }


    /**
     * Moves the selected operation up one row by swapping it with its neighbour. For example, with
     * row 2 selected, rows 2 and 1 swap and row 1 is selected. Nothing happens when row 0 is
     * selected or no row is selected.
     */
    private void moveOperationUp() {
        int selectedRow = tableOperations.getSelectedRow();
        if (selectedRow != -1 && selectedRow-1 >= 0) {
            moveOperation(selectedRow,selectedRow-1);
            tableOperations.updateUI();
            // Selecting the row again after the refresh keeps the moved operation highlighted, and
            // through the selection listener it also loads that operation into the editor.
            tableOperations.setRowSelectionInterval(selectedRow-1,selectedRow-1); // Time it so highlights stays
        }
    }


    private void moveOperationDown() {
        int selectedRow = tableOperations.getSelectedRow();
        // The lower neighbour must exist, so the last row, at index size minus 1, cannot move
        // down.
        if (selectedRow != -1 && selectedRow+1 < vOperations.size()) {
            moveOperation(selectedRow,selectedRow+1);
            tableOperations.updateUI();                                              // Time it so highlights stays
            tableOperations.setRowSelectionInterval(selectedRow+1,selectedRow+1);
        }
    }


    /**
     * Exchanges two entries of vOperations. For example, fromIndex 3 and toIndex 2 put the
     * operation from row 3 at row 2 and the one from row 2 at row 3. A toIndex outside the list or
     * a fromIndex of -1 is ignored.
     */
    public void moveOperation(int fromIndex,int toIndex) {
        if (fromIndex != -1 && toIndex >= 0 && toIndex < vOperations.size()) {
            Operation from = (Operation)vOperations.elementAt(fromIndex);
            Operation to   = (Operation)vOperations.elementAt(toIndex);
            vOperations.setElementAt(from,toIndex);
            vOperations.setElementAt(to,fromIndex);
        }
    }


    /**
     * Deletes the selected operation and clears the editor so it no longer shows the deleted
     * entry.
     */
    private void removeOperation() {
        int selectedRow = tableOperations.getSelectedRow();
        if (selectedRow != -1) {
            vOperations.removeElementAt(selectedRow);
            tableOperations.updateUI();
            clearOperationEditor();
        }
    }


    /**
     * Loads the selected operation into the editor. The editor is cleared first so fields of the
     * other operation types are blank. Working on a copy means argument edits made now do not
     * change the stored row; they only reach the list when the copy is appended by addOperation.
     */
    private void selectOperation() {
        int selectedRow = tableOperations.getSelectedRow();
        if (selectedRow != -1) {
            clearOperationEditor();
            currentOperation = (Operation)vOperations.elementAt(selectedRow);
            currentOperation = currentOperation.getCopy();
            textEditObject.setText(currentOperation.getCOMObject());
            // The combo holds display labels, so the stored name is converted first. Setting the
            // item runs operationChanged, which shows the matching panel.
            comboEditOperation.setSelectedItem(getOperationString(currentOperation.getOperation()));
            if (currentOperation.getOperation().equals(operations[0]) || currentOperation.getOperation().equals(operationsDisplay[0])) {      // Get Operation
                textOptionsGetWhat.setText(currentOperation.getProperty());
                beanOptionsGetReturnTo.setVariableName(currentOperation.getParameterReturnTo());
            } else if (currentOperation.getOperation().equals(operations[1]) || currentOperation.getOperation().equals(operationsDisplay[1])) { // METHOD/FUNCTION Operation
                textOptionsMethodFunctionWhat.setText(currentOperation.getMethodOrFunction());
                beanOptionsMethodFunctionReturnTo.setVariableName(currentOperation.getParameterReturnTo());
                // The arguments table now shows the copy's arguments, because currentOperation was
                // just replaced.
                tableArguments.updateUI();
            } else if (currentOperation.getOperation().equals(operations[2]) || currentOperation.getOperation().equals(operationsDisplay[2])) { // Set Operation
                textOptionsSetWhat.setText(currentOperation.getProperty());
                // Setting the type combo runs optionsSetToTypeChanged, so the matching value
                // control becomes visible before it is filled in.
                if (currentOperation.isSetToParameter()) {
                    comboOptionsSetToType.setSelectedItem(ARGUMENT_PARAMETER);
                    beanOptionsSetTo.setVariableName(currentOperation.getParameterSetTo());
                } else {
                    comboOptionsSetToType.setSelectedItem(ARGUMENT_CONSTANT);
                    textOptionsSetTo.setText(currentOperation.getParameterSetTo());
                }
            }
        }
    }

    /**
     * Converts either form of an operation name to its display label; for example, "Set" becomes
     * operationsDisplay[2]. A name that matches none of the six values is returned unchanged.
     */
    public String getOperationString(String operationMethod) {
        String operation = operationMethod;
        if (operation.equals(operations[0]) || operation.equals(operationsDisplay[0])) {  // GET Operation
            operation = operationsDisplay[0];
        } else if (operation.equals(operations[1]) || operation.equals(operationsDisplay[1])) {  // METHOD/FUNCTION Operation
            operation = operationsDisplay[1];
        } else if (operation.equals(operations[2]) || operation.equals(operationsDisplay[2])) {  // SET Operation
            operation = operationsDisplay[2];
        }
        return operation;
    }


    /**
     * Converts either form to the internal name in operations, which is the inverse of
     * getOperationString. Names it does not recognise are returned unchanged.
     */
    public String getOperationToSave(String operationMethod) {
        String operation = operationMethod;
        if (operation.equals(operations[0]) || operation.equals(operationsDisplay[0])) {  // GET Operation
            operation = operations[0];
        } else if (operation.equals(operations[1]) || operation.equals(operationsDisplay[1])) {  // METHOD/FUNCTION Operation
            operation = operations[1];
        } else if (operation.equals(operations[2]) || operation.equals(operationsDisplay[2])) {  // SET Operation
            operation = operations[2];
        }
        return operation;
    }

    /**
     * Clears the type-specific fields and choosers and starts a new currentOperation.
     * textEditObject and the combo selections are left as they are, so the object name carries
     * over to the next operation.
     */
    private void clearOperationEditor() {
        textOptionsGetWhat.setText("");
        beanOptionsGetReturnTo.clearSelection();
        textOptionsMethodFunctionWhat.setText("");
        beanOptionsMethodFunctionReturnTo.clearSelection();
        textArgument.setText("");
        beanArgument.clearSelection();
        textOptionsSetWhat.setText("");
        beanOptionsSetTo.clearSelection();
        currentOperation = new Operation();
        // Refreshes the arguments table, which now reads the new, empty currentOperation.
        tableArguments.updateUI();
    }


    /**
     * Appends an argument to currentOperation. A constant needs non-blank text and is stored with
     * flag false. A parameter can be picked or typed; a typed name is created with mode 1. If the
     * parameter type is chosen but no name is given, nothing is added and no message is shown.
     */
    private void addArgument() {
        try {
            String type = comboArgumentType.getSelectedItem().toString();
            if (type.equals(ARGUMENT_CONSTANT) && !textArgument.getText().trim().equals("")) {
                currentOperation.addArgument(textArgument.getText().trim(),false);
                tableArguments.updateUI();
                textArgument.setText("");
                beanArgument.clearSelection();
            } else if (type.equals(ARGUMENT_PARAMETER)) {
                VariableReference argumentParameter = beanArgument.getSelectedVariable();
                // Check whether value was not selected from list
                if (argumentParameter == null) {
                    String variableName = beanArgument.getVariableName();
                    if (!variableName.trim().equals("")) {
                        argumentParameter = addNewParameter(variableName,1);
                        if (argumentParameter != null) {
                            beanArgument.setSelectedVariable(argumentParameter);
                        } else {
                            showError(ResMgr.getMessage(CLASS,33856,"Parameter could not be created for the argument"));
                        }
                    }
                }
                if (argumentParameter != null) {
                    // Reads the variable back from the chooser, which now holds either the picked
                    // variable or the one just created, and rejects it if its structure is not 1.
                    DtVariable parameter = (DtVariable)beanArgument.getSelectedVariable().getVariable();
                    if (parameter.getStructure() != 1) {
                        showError(ResMgr.getMessage(CLASS,20539,"A non-scalar parameter ({0}) cannot be used as an argument"
                                                    ,parameter.getName()));
                    } else {
                        // Stores the parameter's name with flag true; the renderer uses that flag
                        // to show the argument in bold.
                        currentOperation.addArgument(beanArgument.getVariableName(),true);
                        addNewParameter(ComponentParameterUtil.getDtParameter(beanArgument.getVariableName()
                                                                                ,component
                                                                                ,parametersAdded
                                                                                ,component.getParentComponent()));
                        tableArguments.updateUI();
                        textArgument.setText("");
                        beanArgument.clearSelection();
                    }
                }
            } else {
                showError(ResMgr.getMessage(CLASS,98918,"An argument value must be entered"));
            }
        } catch (Exception e) {
            ExceptionHandler.showSystemError(this,e,new IString(CLASS,73035,"Error adding argument"));
        }
    }


    /**
     * Moves the selected argument up by one through currentOperation.moveArgument. Row 0, or no
     * selection, does nothing.
     */
    private void moveArgumentUp() {
        int selectedRow = tableArguments.getSelectedRow();
        if (selectedRow != -1 && selectedRow-1 >= 0) {
            currentOperation.moveArgument(selectedRow,selectedRow-1);
            tableArguments.updateUI();
            // Selecting the row again after the refresh keeps the moved argument highlighted.
            tableArguments.setRowSelectionInterval(selectedRow-1,selectedRow-1); // Timing keeps highlight
        }
    }


    /**
     * The upper bound is currentOperation.getArgumentCount(), so the last argument cannot move
     * down.
     */
    private void moveArgumentDown() {
        int selectedRow = tableArguments.getSelectedRow();
        if (selectedRow != -1 && selectedRow+1 < currentOperation.getArgumentCount()) {
            currentOperation.moveArgument(selectedRow,selectedRow+1);
            tableArguments.updateUI();                                              // Timing keeps highlight
            tableArguments.setRowSelectionInterval(selectedRow+1,selectedRow+1);
        }
    }


    /**
     * Removes the selected argument from currentOperation and clears the argument inputs.
     */
    private void removeArgument() {
        int selectedRow = tableArguments.getSelectedRow();
        if (selectedRow != -1) {
            currentOperation.removeArgumentAt(selectedRow);
            tableArguments.updateUI();
            textArgument.setText("");
            beanArgument.clearSelection();
        }
    }


    /**
     * Loads the clicked argument into the editor. Setting the type combo first makes
     * argumentTypeChanged show the matching control, which is then filled with the argument's
     * stored value.
     */
    private void selectArgument() {
        int selectedRow = tableArguments.getSelectedRow();
        if (selectedRow != -1) {
            if (!currentOperation.isArgumentParameterAt(selectedRow)) {
                comboArgumentType.setSelectedItem(ARGUMENT_CONSTANT);
                textArgument.setText(currentOperation.getArgumentValueAt(selectedRow));
            } else {
                comboArgumentType.setSelectedItem(ARGUMENT_PARAMETER);
                beanArgument.setVariableName(currentOperation.getArgumentValueAt(selectedRow));
            }
        }
    }


    // ------------------------------------------
    //    Table models for operations and arguments
    private class OperationsTable extends AbstractTableModel {
        /**
         * Two columns: the COM object, and the syntax string that setOperationSyntax produced for
         * each operation.
         */
        private String[] headers = {ResMgr.getMessage(CLASS,53306,"Object"), ResMgr.getMessage(CLASS,77827,"Operation")};
        public int getColumnCount() {return headers.length;}
        /**
         * The row count follows vOperations on every call, so the table shows whichever Vector the
         * field holds at that moment.
         */
        public int getRowCount() {return vOperations.size();}
        public String getColumnName(int col) {return headers[col];}
        public Object getValueAt(int row, int col) {
            String value = "";
            Operation currentOperation = (Operation)vOperations.elementAt(row);
            if (col == 0)
                value = currentOperation.getCOMObject();
            else
                value = currentOperation.getOperationSyntax();
            return value;
        }
        /**
         * The column class is taken from the runtime class of the value in row 0.
         */
        public Class getColumnClass(int c) {return getValueAt(0, c).getClass();}
        /**
         * Cells are read-only; operations change only through the editor and the control buttons.
         */
        public boolean isCellEditable(int row, int col) {return false;}
        public void setValueAt(Object value, int row, int col) {}
    }

    private class ArgumentsTable extends AbstractTableModel {
        private String[] headers = {"#", ResMgr.getMessage(CLASS,48659,"Value")};
        public int getColumnCount() {return headers.length;}
        /**
         * currentOperation is read through the outer instance on each call, so replacing the field
         * changes the table's data without a new model.
         */
        public int getRowCount() {return currentOperation.getArgumentCount();}
        public String getColumnName(int col) {return headers[col];}
        public Object getValueAt(int row, int col) {
            String value = "";
            if (col == 0)
                value = String.valueOf(row + 1);
            else
                value = currentOperation.getArgumentValueAt(row);
            return value;
        }
        public Class getColumnClass(int c) {return getValueAt(0, c).getClass();}
        public boolean isCellEditable(int row, int col) {return false;}
        public void setValueAt(Object value, int row, int col) {}
    }


    // ------------------------------------------
    //    Arguments table cell renderer
    private class ArgumentsCellRenderer extends JLabel implements TableCellRenderer {
        /**
         * The label must be opaque, or the selection and background colours set below would not be
         * painted.
         */
        public ArgumentsCellRenderer() {
            setOpaque(true);
        }
        public Component getTableCellRendererComponent(JTable table,
                                                    Object value,
                                                    boolean isSelected,
                                                    boolean hasFocus,
                                                    int row,
                                                    int column) {
            setFont(table.getFont());
            if (isSelected) {
                setForeground(table.getSelectionForeground());
                setBackground(table.getSelectionBackground());
            } else {
                setForeground(table.getForeground());
                setBackground(table.getBackground());
            }
            // Bold if parameter
            if (currentOperation.isArgumentParameterAt(row)) {
                Font f = table.getFont();
                setFont(new Font(f.getName(),Font.BOLD,f.getSize()));
            }
            setText(value.toString());
            return this;
        }
    }


    // *********************************************************
    // Utility
    private void showError(String error) {
        // Shows a modal error dialog centred on this panel, with the localized title "Error".
        JOptionPane.showMessageDialog(this,error,ResMgr.getMessage(CLASS,91761,"Error"),JOptionPane.ERROR_MESSAGE);
    }


    public Vector getOperations() {
        // Returns the Vector itself, so later edits in this panel change the caller's Vector as
        // well.
        return vOperations;
    }


    public void setOperations(Vector operations) {
        // Uses the passed Vector itself, so edits in the panel change it directly. If the list is
        // not empty, row 0 is selected, which loads it into the editor through the selection
        // listener. An empty Vector leaves no row selected.
        vOperations = operations;
        tableOperations.updateUI();
        tableArguments.updateUI();

        // Select first row in the operations table
        if (vOperations.size() > 0) {
            tableOperations.changeSelection(0,0,false,false);
            tableOperations.editCellAt(0,0);
        }
    }


    public void setComponent(DtComponent component) 
	{
        // Stores the component first, so it is assigned even if the steps below fail.
        this.component = component;
        try {
            this.metaModel = component.getMetaModel();

            // The chooser list is built in order: potential parameters from DtUtils, then the
            // component's own parameter list, then the pending variables. The same ArrayList
            // instance is passed to all four choosers.
            ArrayList potentialInputs  = DtUtils.getPotentialParameters(component, null, null);
			potentialInputs.addAll( component.getParameterList() );
			potentialInputs.addAll( this.parametersAdded );
			
            beanArgument.setVariableList(potentialInputs);
            beanOptionsGetReturnTo.setVariableList(potentialInputs);
            beanOptionsMethodFunctionReturnTo.setVariableList(potentialInputs);
            beanOptionsSetTo.setVariableList(potentialInputs);
            
            // Each chooser is told which component it is choosing parameters for.
            beanArgument.setParentComponent(component);
            beanOptionsGetReturnTo.setParentComponent(component);
            beanOptionsMethodFunctionReturnTo.setParentComponent(component);
            beanOptionsSetTo.setParentComponent(component);
            
        } catch (Exception e) {
            // A failure is reported in a dialog; the choosers may then be left with only part of
            // their setup.
            ExceptionHandler.showSystemError(this,e,new IString(CLASS,77980,"Error setting parameters in parameter chooser"));
        }

    }

    public static void main(String[] args) 
	{
        // Shows the editor alone in a 600 by 500 frame; setComponent is not called here.
        JFrame frame = new JFrame();
        frame.setSize(600,500);
        frame.getContentPane().add(new Main());
        frame.setVisible(true);
	}

}
