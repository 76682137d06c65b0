/*
 * Builds the advanced settings panel of the Excel component editor. The left side of a split pane
 * composes macro calls: a macro name, a return parameter and an ordered argument list. The right
 * side lists the ordered actions, both mappings and macro calls, that the Main object holds; save,
 * close and execution options sit below. The macro editing state lives in currentMacro,
 * currentMacroArgumentNames and currentMacroArguments, and the arguments table model reads those
 * fields directly. Selecting an action loads its macro data into those fields, and addMacro turns
 * them into a new ActionMacro or writes them back into the selected one. Option widgets push each
 * change straight to Main or the loaded Workbook, while the public setters let Main restore stored
 * values into the widgets.
 */
package com.elranex.component.excel.gui;

import com.elranex.common.FileExtensionFilter;
import com.elranex.common.gui.ETextArea;
import com.elranex.common.gui.ETextField;
import com.elranex.common.gui.Utility;
import com.elranex.common.gui.helpers.VariableBeanFilter;
import com.elranex.common.i18n.IString;
import com.elranex.common.io.IOUtil;
import com.elranex.common.mstools.utils.Macro;
import com.elranex.desktop.sdk.gui.VariableChooserAddBean;
import com.elranex.desktop.sdk.gui.events.VariableListEvent;
import com.elranex.desktop.sdk.gui.events.VariableListListener;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtUtils;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.resmgr.IconMgr;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.VariableReference;
import com.elranex.sdk.vars.VariableUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * Keeps a reference to Main for all model access; neither table stores actions or arguments of its
 * own, so every repaint queries Main or the current macro fields.
 */
public class TabAdvanced
  extends JPanel
{
  /**
   * Owner class passed to ResMgr and IconMgr so each message key and icon resolves against this
   * component's resources.
   */
  private static final transient Class CLASS = TabAdvanced.class;
  /**
   * Tooltip texts for the output file toggle; its action listener swaps them so the tooltip
   * describes what the next click will do.
   */
  private static final String ADD_OUTPUT_FILE_MSG = ResMgr.getMessage(CLASS, 66392, "Include as an output file parameter");
  private static final String REMOVE_OUTPUT_FILE_MSG = ResMgr.getMessage(CLASS, 20563, "Do not include as an output file parameter");
  private Main main;
  private ImageIcon iconMapTo;
  private ImageIcon iconMapFrom;
  private ImageIcon iconMacro;
  public static final String[] operations = { "Get", "Method/Function", "Set" };
  /**
   * Localized labels for the argument kinds; argumentTypeChanged, addMacroArgument and
   * selectMacroArgument compare the combo selection to these same strings.
   */
  private static String Excel_constant = ResMgr.getMessage(CLASS, 53614, "Constant");
  private static String Excel_parameter = ResMgr.getMessage(CLASS, 69472, "Parameter");
  /**
   * Items of comboArgumentType, in this order, so a fresh combo starts on the constant kind and
   * shows the text field.
   */
  public static final String[] argumentTypes = { Excel_constant, Excel_parameter };
  /**
   * Macro chosen in the editor; selectMacro and selectAction set it, and its argument names size
   * the argument list outside manual mode.
   */
  private Macro currentMacro = null;
  /**
   * Names shown in the first column of the arguments table; in manual mode they are kept the same
   * length as currentMacroArguments, and the table model copes with a shorter array by showing
   * empty names.
   */
  private String[] currentMacroArgumentNames = new String[0];
  /**
   * One entry per row of the arguments table; getRowCount returns this length, so replacing the
   * array changes the row count on the next updateUI.
   */
  private Argument[] currentMacroArguments = new Argument[0];
  private JSplitPane splitAdvanced = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
  private JPanel panelEditMacroBase = new JPanel();
  private JPanel panelEditMacro = new JPanel();
  /**
   * Shown in place of panelEditMacro by showMacroWarning when macros cannot be listed; it carries
   * the message and the manual entry button.
   */
  private JPanel panelMacroWarning = new JPanel(new GridBagLayout());
  private ETextArea macroWarning = new ETextArea();
  private JLabel labelEditMacroName = new JLabel(ResMgr.getMessage(CLASS, 62887, "Macro:"));
  /**
   * Exactly one of the combo and the free-text entry is visible at a time; addMacro and
   * selectAction read the macro name from whichever is visible.
   */
  private JComboBox comboEditMacroName = new JComboBox();
  private JTextField macroNameEntry = new JTextField();
  private JLabel labelEditMacroReturnTo = new JLabel(ResMgr.getMessage(CLASS, 44870, "Parameter to set return value to:"));
  /**
   * Chooses the parameter that receives a macro's return value; it is enabled only for macros
   * whose type enables it in selectMacro.
   */
  private VariableChooserAddBean macroReturnParmChooser = new VariableChooserAddBean();
  private JPanel panelEditMacroArguments = new JPanel();
  private JPanel panelEditMacroArgument = new JPanel();
  private JComboBox comboArgumentType = new JComboBox(argumentTypes);
  /**
   * The text field and the parameter chooser below share one grid cell, and argumentTypeChanged
   * shows one and hides the other.
   */
  private JTextField textArgument = new JTextField();
  private VariableChooserAddBean argParmChooser = new VariableChooserAddBean();
  private JButton addArgBtn = new JButton();
  private JScrollPane scrollEditMacroArgumentsTable = new JScrollPane();
  private JTable tableEditMacroArguments;
  private JPanel panelEditMacroArgumentsControls = new JPanel();
  private JButton mvArgUpBtn = new JButton();
  private JButton mvArgDownBtn = new JButton();
  private JButton removeArgBtn = new JButton();
  private JButton addMacroBtn = new JButton();
  private JPanel panelActionsBase = new JPanel();
  private JPanel panelActions = new JPanel();
  private JScrollPane scrollActionsTable = new JScrollPane();
  private JTable actionsTable;
  private JPanel actionControlsPanel = new JPanel();
  private JButton moveActionUpBtn = new JButton();
  private JButton moveActionDownBtn = new JButton();
  private JButton removeActionBtn = new JButton();
  private JCheckBox visibleChkBox = new JCheckBox(ResMgr.getMessage(CLASS, 22035, "Show Excel during execution"));
  private JCheckBox closeChkBox = new JCheckBox(ResMgr.getMessage(CLASS, 95716, "Close workbook"));
  private JComboBox closeTypeCombo = new JComboBox();
  private JCheckBox saveFileChkBox = new JCheckBox(ResMgr.getMessage(CLASS, 86500, "Save Excel file after execution"));
  private ETextField saveLocationEntry = new ETextField();
  /**
   * Created on first use in openFile and kept, so the filter and the last folder carry over
   * between browses.
   */
  private JFileChooser fileChooser;
  /**
   * Toggles whether the workbook is written as an output file parameter; setWriteFileParm drives
   * it through doClick so its listener keeps Main and the save controls in step.
   */
  private JToggleButton writeFileParm = new JToggleButton();
  private JButton browseBtn = new JButton(ResMgr.getMessage(CLASS, 42802, "Browse..."));
  private JCheckBox allowReuseChkBox = new JCheckBox(ResMgr.getMessage(CLASS, 64107, "Re-use open workbook of same name"));
  private JCheckBox truncateSheetsChkBox = new JCheckBox(ResMgr.getMessage(CLASS, 54354, "Automatically truncate large worksheets to show 500 rows"));
  private JCheckBox smartUpdateChkBox = new JCheckBox(ResMgr.getMessage(CLASS, 25474, "Turn auto-calculate off during input mappings"));
  private JCheckBox useDedicatedChkBox = new JCheckBox(ResMgr.getMessage(CLASS, 48683, "Use a dedicated Excel process"));
  private JButton moreOptionsBtn = new JButton(ResMgr.getMessage(CLASS, 35834, "More Options..."));
  /**
   * Built once on first request and reused; the four option checkboxes live inside it rather than
   * in this panel.
   */
  private JDialog moreOptionsDlg;
  /**
   * Set by allowManualMacroEditing. While true, arguments can be appended and removed freely and
   * their names edited, and later warnings re-enter manual mode instead of hiding the editor.
   */
  private boolean manualMacroEdit = false;
  
  /**
   * Builds every widget, wires its listeners and reads the default close option from preferences.
   * It ends with the editing widgets disabled, because no macro is selected yet.
   */
  public TabAdvanced(Main mainIn)
  {
    this.main = mainIn;
    this.iconMapTo = IconMgr.getIcon(CLASS, "mapTo.gif");
    this.iconMapFrom = IconMgr.getIcon(CLASS, "mapFrom.gif");
    this.iconMacro = IconMgr.getIcon(CLASS, "macro.gif");
    setLayout(new GridBagLayout());
    // The split pane takes grid row 0 and all spare space; the save row goes in grid row 1 and the
    // options row in grid row 2, although they are added in the opposite order.
    add(this.splitAdvanced, new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    this.splitAdvanced.add(this.panelEditMacroBase, "left");
    this.splitAdvanced.setDividerLocation(0.4D);
    
    this.panelEditMacroBase.setLayout(new GridBagLayout());
    // The editor sits in grid row 2 under the warning panel in row 1; showMacroWarning makes only
    // one of the two visible.
    this.panelEditMacroBase.add(this.panelEditMacro, new GridBagConstraints(0, 2, 1, 1, 1.0D, 1.0D, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
    
    this.macroWarning.setLabelMode();
    JLabel tempLabel = new JLabel(ResMgr.getMessage(CLASS, 37713, "**Macros Unavailable**"));
    tempLabel.setFont(UIManager.getFont("ESIFont.mediumBold"));
    this.panelMacroWarning.add(tempLabel, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
    this.panelMacroWarning.add(this.macroWarning, new GridBagConstraints(0, 1, 1, 1, 1.0D, 1.0D, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
    JButton allowManualEntryBtn = new JButton(ResMgr.getMessage(CLASS, 83709, "Allow Manual Entry"));
    this.panelMacroWarning.add(allowManualEntryBtn, new GridBagConstraints(0, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
    // Switches the left side from the warning to free-text macro entry through
    // allowManualMacroEditing.
    allowManualEntryBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        TabAdvanced.this.allowManualMacroEditing();
      }
    });
    this.panelEditMacroBase.add(this.panelMacroWarning, new GridBagConstraints(0, 1, 1, 1, 1.0D, 1.0D, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
    this.panelMacroWarning.setVisible(false);
    
    this.panelEditMacro.setLayout(new GridBagLayout());
    this.panelEditMacro.add(this.labelEditMacroName, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    JPanel tempPanel = new JPanel(new GridBagLayout());
    tempPanel.add(this.comboEditMacroName, new GridBagConstraints(0, 0, 1, 1, 10.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    tempPanel.add(this.macroNameEntry, new GridBagConstraints(1, 0, 1, 1, 10.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.macroNameEntry.setVisible(false);
    this.panelEditMacro.add(tempPanel, new GridBagConstraints(1, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
    // Item events come both for the old item's deselection and the new item's selection, and for
    // programmatic changes, so selectMacro runs on each one and rebuilds blank arguments.
    // selectAction relies on this and then overwrites the arguments with the action's own.
    this.comboEditMacroName.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        TabAdvanced.this.selectMacro();
      }
    });
    this.panelEditMacro.add(this.labelEditMacroReturnTo, new GridBagConstraints(0, 1, 2, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.panelEditMacro.add(this.macroReturnParmChooser, new GridBagConstraints(0, 2, 2, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
    this.macroReturnParmChooser.setViewOptionsPreferenceKey("com.elranex.component.Excel");
    this.macroReturnParmChooser.setViewOptionsEnable(true);
    this.macroReturnParmChooser.showAddButton(true);
    // Only events of type 0 are forwarded, and the variable they carry is registered with Main as
    // a new parameter.
    this.macroReturnParmChooser.addVariableListListener(new VariableListListener()
    {
      public void variableListChanged(VariableListEvent e)
      {
        if (e.getEventType() == 0) {
          TabAdvanced.this.addNewParameter(e.getVariable());
        }
      }
    });
    // One filter instance, shared with the argument chooser below, hides variables of the File
    // datatype from both choosers.
    VariableBeanFilter filter = new VariableBeanFilter();
    filter.setDisAllowedTypes(new String[] { "com.elranex.datatype.File" });
    this.macroReturnParmChooser.getVariableBean().setVariableFilter(filter);
    // Gives the chooser the component whose parameters it browses and adds to.
    this.macroReturnParmChooser.setParentComponent(mainIn.getFIPERComponent());
    
    this.panelEditMacro.add(this.panelEditMacroArguments, new GridBagConstraints(0, 3, 2, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
    
    this.panelEditMacroArguments.setLayout(new GridBagLayout());
    this.panelEditMacroArguments.setBorder(new TitledBorder(ResMgr.getMessage(CLASS, 22669, "Arguments")));
    this.panelEditMacroArguments.add(this.panelEditMacroArgument, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
    this.panelEditMacroArgument.setLayout(new GridBagLayout());
    // The kind combo spans both columns of row 0; the value editor and the add button share row 1.
    this.panelEditMacroArgument.add(this.comboArgumentType, new GridBagConstraints(0, 0, 2, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
    this.comboArgumentType.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        TabAdvanced.this.argumentTypeChanged();
      }
    });
    // Both value editors are placed in the same cell, and the parameter chooser starts hidden to
    // match the combo's initial constant kind.
    this.panelEditMacroArgument.add(this.textArgument, new GridBagConstraints(0, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
    this.panelEditMacroArgument.add(this.argParmChooser, new GridBagConstraints(0, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
    this.argParmChooser.setViewOptionsPreferenceKey("com.elranex.component.Excel");
    // The second call takes effect, so the argument chooser shows no add button, unlike the return
    // chooser.
    this.argParmChooser.showAddButton(true);
    this.argParmChooser.showAddButton(false);
    this.argParmChooser.setVisible(false);
    // Forwards events of type 0 in the same way as the return chooser does, registering the
    // carried variable with Main.
    this.argParmChooser.addVariableListListener(new VariableListListener()
    {
      public void variableListChanged(VariableListEvent e)
      {
        if (e.getEventType() == 0) {
          TabAdvanced.this.addNewParameter(e.getVariable());
        }
      }
    });
    this.argParmChooser.getVariableBean().setVariableFilter(filter);
    this.argParmChooser.setParentComponent(mainIn.getFIPERComponent());
    // Adds the typed or chosen value into the selected argument row, or appends a row in manual
    // mode.
    this.panelEditMacroArgument.add(this.addArgBtn, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
    this.addArgBtn.setIcon(new ImageIcon(getClass().getResource("addArgument.gif")));
    this.addArgBtn.setMargin(new Insets(2, 2, 2, 2));
    this.addArgBtn.setBorderPainted(false);
    this.addArgBtn.setToolTipText(ResMgr.getMessage(CLASS, 90247, "Add the argument to the list"));
    this.addArgBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        TabAdvanced.this.addMacroArgument();
      }
    });
    // Grid rows 0, 5 and 10 only set the vertical order: the value editor, then the table, then
    // the move and remove buttons.
    this.panelEditMacroArguments.add(this.scrollEditMacroArgumentsTable, new GridBagConstraints(0, 5, 1, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
    
    // The model reads the macro fields live and fires no change events; code that changes the
    // fields calls updateUI on the table to refresh it.
    this.tableEditMacroArguments = new JTable(new ArgumentsTableModel());
    // The move and remove handlers act on one selected row.
    this.tableEditMacroArguments.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // The value column uses a renderer that marks parameter-bound arguments.
    this.tableEditMacroArguments.getColumnModel().getColumn(1).setCellRenderer(new ArgumentsTableCellRenderer());
    
    // Loading the selected row into the value editors lets the user overwrite that row with
    // addArgBtn.
    this.tableEditMacroArguments.getSelectionModel().addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        TabAdvanced.this.selectMacroArgument();
      }
    });
    this.scrollEditMacroArgumentsTable.getViewport().setBackground(Color.white);
    this.scrollEditMacroArgumentsTable.getViewport().add(this.tableEditMacroArguments, null);
    this.panelEditMacroArguments.add(this.panelEditMacroArgumentsControls, new GridBagConstraints(0, 10, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
    this.panelEditMacroArgumentsControls.setLayout(new GridBagLayout());
    this.panelEditMacroArgumentsControls.add(this.mvArgUpBtn, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.mvArgUpBtn.setIcon(new ImageIcon(getClass().getResource("arrowUpArgument.gif")));
    this.mvArgUpBtn.setMargin(new Insets(2, 2, 2, 2));
    this.mvArgUpBtn.setBorderPainted(false);
    this.mvArgUpBtn.setToolTipText(ResMgr.getMessage(CLASS, 43711, "Move the selected argument up in the list"));
    this.mvArgUpBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        TabAdvanced.this.moveMacroArgumentUp();
      }
    });
    this.panelEditMacroArgumentsControls.add(this.mvArgDownBtn, new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
    this.mvArgDownBtn.setIcon(new ImageIcon(getClass().getResource("arrowDownArgument.gif")));
    this.mvArgDownBtn.setMargin(new Insets(2, 2, 2, 2));
    this.mvArgDownBtn.setBorderPainted(false);
    this.mvArgDownBtn.setToolTipText(ResMgr.getMessage(CLASS, 27000, "Move the selected argument down in the list"));
    this.mvArgDownBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        TabAdvanced.this.moveMacroArgumentDown();
      }
    });
    this.panelEditMacroArgumentsControls.add(this.removeArgBtn, new GridBagConstraints(3, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.removeArgBtn.setIcon(new ImageIcon(getClass().getResource("removeArgument.gif")));
    this.removeArgBtn.setMargin(new Insets(2, 2, 2, 2));
    this.removeArgBtn.setBorderPainted(false);
    this.removeArgBtn.setToolTipText(ResMgr.getMessage(CLASS, 32443, "Remove the selected argument from the list"));
    this.removeArgBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Passing -1 makes removeMacroArgument act on the currently selected row.
        TabAdvanced.this.removeMacroArgument(-1);
      }
    });
    // Grid row 25 places the add-action button below the arguments panel, whatever rows lie
    // between.
    this.panelEditMacro.add(this.addMacroBtn, new GridBagConstraints(0, 25, 1, 1, 0.0D, 0.0D, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
    this.addMacroBtn.setIcon(new ImageIcon(getClass().getResource("add.gif")));
    this.addMacroBtn.setMargin(new Insets(2, 2, 2, 2));
    this.addMacroBtn.setBorderPainted(false);
    this.addMacroBtn.setToolTipText(ResMgr.getMessage(CLASS, 60690, "Add the action to the list"));
    this.addMacroBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        TabAdvanced.this.addMacro();
      }
    });
    this.splitAdvanced.add(this.panelActionsBase, "right");
    
    this.panelActionsBase.setLayout(new GridBagLayout());
    this.panelActionsBase.add(this.panelActions, new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    this.panelActions.setLayout(new GridBagLayout());
    this.panelActions.setBorder(new TitledBorder(ResMgr.getMessage(CLASS, 67905, "Action Execution Order")));
    this.panelActions.add(this.scrollActionsTable, new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
    
    // Rows come from Main on every query, so moves and removals done through Main show after the
    // table refreshes.
    this.actionsTable = new JTable(new ActionTableModel());
    this.actionsTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // The action column is fixed at 75 pixels because it shows only an icon.
    this.actionsTable.getColumnModel().getColumn(0).setMinWidth(75);
    this.actionsTable.getColumnModel().getColumn(0).setMaxWidth(75);
    this.actionsTable.getColumnModel().getColumn(0).setCellRenderer(new ActionTableCellRenderer());
    // Editor for the action column on mapping rows: its items are the strings "1" and "2", which
    // the renderer shows as the map-to and map-from icons.
    JComboBox mappingActionCombo = new JComboBox();
    mappingActionCombo.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        // Reacts only to SELECTED, not to the paired DESELECTED event, so each change is
        // applied once.
        if (e.getStateChange() == ItemEvent.SELECTED) {
          // The string "1" or "2" is parsed back to a number in mappingActionChanged.
          TabAdvanced.this.mappingActionChanged(e.getItem().toString());
        }
      }
    });
    mappingActionCombo.addItem(String.valueOf(1));
    mappingActionCombo.addItem(String.valueOf(2));
    mappingActionCombo.setRenderer(new ActionListCellRenderer());
    this.actionsTable.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(mappingActionCombo));
    // Loads the selected macro call into the editor; selecting a mapping row leaves the editor
    // unchanged.
    this.actionsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        TabAdvanced.this.selectAction();
      }
    });
    this.scrollActionsTable.getViewport().setBackground(Color.white);
    this.scrollActionsTable.getViewport().add(this.actionsTable, null);
    this.panelActions.add(this.actionControlsPanel, new GridBagConstraints(0, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
    this.actionControlsPanel.setLayout(new GridBagLayout());
    this.actionControlsPanel.add(this.moveActionUpBtn, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.moveActionUpBtn.setIcon(new ImageIcon(getClass().getResource("arrowUp.gif")));
    this.moveActionUpBtn.setMargin(new Insets(2, 2, 2, 2));
    this.moveActionUpBtn.setBorderPainted(false);
    this.moveActionUpBtn.setToolTipText(ResMgr.getMessage(CLASS, 89562, "Move the selected action up in the list"));
    this.moveActionUpBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        TabAdvanced.this.moveActionUp();
      }
    });
    this.actionControlsPanel.add(this.moveActionDownBtn, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.moveActionDownBtn.setIcon(new ImageIcon(getClass().getResource("arrowDown.gif")));
    this.moveActionDownBtn.setMargin(new Insets(2, 2, 2, 2));
    this.moveActionDownBtn.setBorderPainted(false);
    this.moveActionDownBtn.setToolTipText(ResMgr.getMessage(CLASS, 64485, "Move the selected action down in the list"));
    this.moveActionDownBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        TabAdvanced.this.moveActionDown();
      }
    });
    this.actionControlsPanel.add(this.removeActionBtn, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.removeActionBtn.setIcon(new ImageIcon(getClass().getResource("remove.gif")));
    this.removeActionBtn.setMargin(new Insets(2, 2, 2, 2));
    this.removeActionBtn.setBorderPainted(false);
    this.removeActionBtn.setToolTipText(ResMgr.getMessage(CLASS, 63564, "Remove the selected action from the list"));
    this.removeActionBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        TabAdvanced.this.removeAction();
      }
    });
    tempPanel = new JPanel(new GridBagLayout());
    // The options row with the visibility and close settings goes into grid row 2, below the save
    // row added later at row 1.
    add(tempPanel, new GridBagConstraints(0, 2, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
    tempPanel.add(this.visibleChkBox, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
    // Excel is shown during execution unless a stored setting turns this off.
    this.visibleChkBox.setSelected(true);
    tempPanel.add(this.closeChkBox, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 5), 0, 0));
    tempPanel.add(this.closeTypeCombo, new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
    
    tempPanel.add(this.moreOptionsBtn, new GridBagConstraints(3, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 15, 0, 5), 0, 0));
    
    // Opens the modal dialog that holds the reuse, dedicated process, truncation and
    // auto-calculate checkboxes.
    this.moreOptionsBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        TabAdvanced.this.showMoreOptionsDialog();
      }
    });
    tempPanel = new JPanel(new GridBagLayout());
    add(tempPanel, new GridBagConstraints(0, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
    tempPanel.add(this.saveFileChkBox, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
    tempPanel.add(this.saveLocationEntry, new GridBagConstraints(1, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
    
    // Final copy so the anonymous listeners below can reach Main.
    final Main theMain = mainIn;
    
    // A user click on the close checkbox enables or disables the close-type combo and writes the
    // option to the loaded Workbook.
    this.closeChkBox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        TabAdvanced.this.closeOptionSelected();
      }
    });
    // Index 0 means close when the job completes and index 1 after each execution;
    // closeOptionSelected and setWorkbookCloseOption depend on this order.
    this.closeTypeCombo.addItem(ResMgr.getMessage(CLASS, 4009, "when job completes"));
    this.closeTypeCombo.addItem(ResMgr.getMessage(CLASS, 20602, "after each execution"));
    // Runs before the combo's action listener is added at the next step, so selecting an index
    // here does not write anything back to a Workbook. Any failure in reading the preference
    // leaves the checkbox unselected.
    try
    {
      int closeOption = Main.metaModel.getPreferences().getPreference("Default close option").getAsInt();
      
      // A preference that is neither CLOSE_NEVER, CLOSE_AFTER_JOB nor CLOSE_AFTER_WORKITEM checks
      // the box but leaves the combo on its first item.
      this.closeChkBox.setSelected(closeOption != Workbook.CLOSE_NEVER);
      this.closeTypeCombo.setEnabled(this.closeChkBox.isSelected());
      if (closeOption == Workbook.CLOSE_AFTER_JOB) {
        this.closeTypeCombo.setSelectedIndex(0);
      } else if (closeOption == Workbook.CLOSE_AFTER_WORKITEM) {
        this.closeTypeCombo.setSelectedIndex(1);
      }
    }
    catch (Exception ignored) {}
    this.closeTypeCombo.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        TabAdvanced.this.closeOptionSelected();
      }
    });
    // Checking the box enables the save controls and fills an empty location with a default; it
    // also turns on the output file toggle and tells Main. Unchecking clears Main's save location
    // and turns the toggle off.
    this.saveFileChkBox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if (TabAdvanced.this.saveFileChkBox.isSelected())
        {
          TabAdvanced.this.saveLocationEntry.setEnabled(true);
          TabAdvanced.this.browseBtn.setEnabled(true);
          String location = TabAdvanced.this.saveLocationEntry.getText();
          // Only an empty field is given a default, so a location the user typed earlier is kept.
          if ((location == null) || (location.length() == 0)) {
            try
            {
              // Prefers the resource name of the workbook variable's file handler. If that is
              // empty it falls back to the workbook name plus ".xls": a workbook named Budget
              // gives Budget.xls.
              location = ((FileValueType)theMain.getWorkbookVar().getValueObj()).getHandler().getResourceName();
              if ((location == null) || (location.length() == 0)) {
                location = theMain.getWorkbook() + ".xls";
              }
              TabAdvanced.this.saveLocationEntry.setText(location);
            }
            catch (Exception ignored) {}
          }
          theMain.setSaveLocation(location);
          
          // setSelected fires no action event, so Main is told about the output file separately on
          // the next line.
          TabAdvanced.this.writeFileParm.setSelected(true);
          theMain.setWriteFileParm(true);
        }
        else
        {
          TabAdvanced.this.saveLocationEntry.setEnabled(false);
          TabAdvanced.this.browseBtn.setEnabled(false);
          theMain.setSaveLocation(null);
          
          TabAdvanced.this.writeFileParm.setSelected(false);
          theMain.setWriteFileParm(false);
        }
      }
    });
    // Pressing Enter moves focus on, and the focus listener then commits the text.
    this.saveLocationEntry.addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent e)
      {
        // Moving focus away triggers focusLost, which commits the location.
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          TabAdvanced.this.saveLocationEntry.transferFocus();
        }
      }
    });
    // Commits the trimmed location to Main when focus leaves the field. Blank text becomes null,
    // which also unchecks saving and disables the field.
    this.saveLocationEntry.addFocusListener(new FocusAdapter()
    {
      public void focusLost(FocusEvent e)
      {
        String location = TabAdvanced.this.saveLocationEntry.getText();
        if (location != null)
        {
          location = location.trim();
          if (location.length() == 0)
          {
            location = null;
            TabAdvanced.this.saveFileChkBox.setSelected(false);
            TabAdvanced.this.saveLocationEntry.setEnabled(false);
          }
        }
        theMain.setSaveLocation(location);
      }
    });
    tempPanel.add(this.browseBtn, new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
    // Fills the location from the file chooser; a cancelled dialog returns null and nothing
    // changes.
    this.browseBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        File file = TabAdvanced.this.openFile();
        if (file != null)
        {
          String location = file.getAbsolutePath();
          if (location.length() > 0)
          {
            TabAdvanced.this.saveLocationEntry.setText(location);
            theMain.setSaveLocation(location);
          }
        }
      }
    });
    this.writeFileParm.setIcon(new ImageIcon(getClass().getResource("outputFileParameter.gif")));
    this.writeFileParm.setToolTipText(ADD_OUTPUT_FILE_MSG);
    
    // Reports the new toggle state to Main. Turning it off also unchecks saving, disables the
    // location and clears the save location, so the workbook is not saved; turning it on only
    // changes the tooltip.
    this.writeFileParm.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        theMain.setWriteFileParm(TabAdvanced.this.writeFileParm.isSelected());
        if (!TabAdvanced.this.writeFileParm.isSelected())
        {
          TabAdvanced.this.writeFileParm.setToolTipText(TabAdvanced.ADD_OUTPUT_FILE_MSG);
          TabAdvanced.this.saveFileChkBox.setSelected(false);
          TabAdvanced.this.saveLocationEntry.setEnabled(false);
          theMain.setSaveLocation(null);
        }
        else
        {
          TabAdvanced.this.writeFileParm.setToolTipText(TabAdvanced.REMOVE_OUTPUT_FILE_MSG);
        }
      }
    });
    tempPanel.add(this.writeFileParm, new GridBagConstraints(3, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
    
    this.allowReuseChkBox.setToolTipText(ResMgr.getMessage(CLASS, 14649, "Use any open workbook with the same name that\nwas opened by another component\n(otherwise a new copy will be opened)"));
    // The reuse flag is written straight to the loaded Workbook; with no workbook loaded the click
    // only changes the checkbox.
    this.allowReuseChkBox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Workbook workbook = theMain.getWorkbookObject();
        if (workbook != null) {
          workbook.setAllowReuse(TabAdvanced.this.allowReuseChkBox.isSelected());
        }
      }
    });
    // The dedicated-process checkbox has no listener; its value is read through
    // getUseDedicatedExcel.
    this.useDedicatedChkBox.setToolTipText(ResMgr.getMessage(CLASS, 42463, "Use an Excel process that is specifically dedicated to this component.\nIf not selected, a common Excel process shared among all components will be used"));
    this.truncateSheetsChkBox.setToolTipText(ResMgr.getMessage(CLASS, 6979, "When loading this workbook into the editor, only show the first 500 rows"));
    // Writes the truncation flag to the loaded Workbook, if any.
    this.truncateSheetsChkBox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Workbook workbook = theMain.getWorkbookObject();
        if (workbook != null) {
          workbook.setTruncateSheets(TabAdvanced.this.truncateSheetsChkBox.isSelected());
        }
      }
    });
    this.smartUpdateChkBox.setToolTipText(ResMgr.getMessage(CLASS, 67031, "Turn off the Excel option for automatically executing calculations during input mappings,\n turning it back on before performing output mappings or executing macros.\nThis could improve performance when many input mappings exist for spreadsheets containing expensive calculations."));
    // Writes the auto-calculate flag to the loaded Workbook, if any.
    this.smartUpdateChkBox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Workbook workbook = theMain.getWorkbookObject();
        if (workbook != null) {
          workbook.setSmartUpdate(TabAdvanced.this.smartUpdateChkBox.isSelected());
        }
      }
    });
    // The editor stays disabled until setMacroNames or a macro selection enables it.
    setEditComponentsEnabled(false);
  }
  
  /**
   * A non-null message hides the editor behind the warning, or re-enters manual mode if the user
   * already chose manual entry. Null hides the warning and ends manual mode. Both paths first
   * restore the macro combo and then refresh the save controls.
   */
  public void showMacroWarning(String message)
  {
    this.macroNameEntry.setVisible(false);
    this.comboEditMacroName.setVisible(true);
    if (message != null)
    {
      if (!this.manualMacroEdit)
      {
        this.macroWarning.setText(message);
        this.panelMacroWarning.setVisible(true);
        this.panelEditMacro.setVisible(false);
        this.splitAdvanced.setDividerLocation(0.4D);
      }
      else
      {
        // allowManualMacroEditing calls back here with null, which takes the other branch, so the
        // call does not recurse.
        allowManualMacroEditing();
      }
    }
    else
    {
      this.manualMacroEdit = false;
      this.panelMacroWarning.setVisible(false);
      this.panelEditMacro.setVisible(true);
    }
    setSaveOptionsState();
  }
  
  /**
   * Order matters: showMacroWarning(null) resets manualMacroEdit and shows the combo, so the entry
   * swap and the flag must come after it. The editor is enabled only once macroNameEntry is
   * visible, so the argument widgets stay enabled even with no arguments.
   */
  private void allowManualMacroEditing()
  {
    showMacroWarning(null);
    this.macroNameEntry.setVisible(true);
    this.comboEditMacroName.setVisible(false);
    setEditComponentsEnabled(true);
    
    this.manualMacroEdit = true;
  }
  
  /**
   * Applies a new action number chosen in the combo editor to the mapping on the editing row. The
   * change is made only when Main accepts the parameter's current mode together with the new
   * action and range; Main's tables and the Excel emulator are then refreshed. Parse or lookup
   * errors are printed and the mapping is left as it was.
   */
  public void mappingActionChanged(String newValue)
  {
    int row = this.actionsTable.getEditingRow();
    if (row != -1)
    {
      // Only mapping rows are editable in this column, so the row being edited holds an
      // ActionMapping.
      ActionMapping mapping = (ActionMapping)this.main.getAction(row);
      try
      {
        DtVariable param = this.main.getFIPERParameterFromName(mapping.getParameter());
        int oldMode = this.main.getFIPERParameterFromName(mapping.getParameter()).getMode();
        if (this.main.isMappingModeValid(VariableUtil.getVariablePathAsString(param), oldMode, Integer.parseInt(newValue), mapping.getRange()))
        {
          mapping.setAction(Integer.parseInt(newValue));
          this.main.updateTables();
          this.main.updateExcelEmulator();
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Clears any warning and refills the macro combo. When the first name is added to the empty
   * combo it becomes selected, which runs selectMacro for it. A null list clears and disables the
   * editor instead.
   */
  public void setMacroNames(String[] macroNames)
  {
    showMacroWarning(null);
    this.comboEditMacroName.removeAllItems();
    if (macroNames != null)
    {
      for (int i = 0; i < macroNames.length; i++) {
        this.comboEditMacroName.addItem(macroNames[i]);
      }
    }
    else
    {
      clearEditComponents();
      setEditComponentsEnabled(false);
    }
    setSaveOptionsState();
  }
  
  /**
   * With no workbook variables there is no file to save, so all save controls are turned off.
   * Otherwise the location and browse controls follow the save checkbox.
   */
  private void setSaveOptionsState()
  {
    if (this.main.getWorkbookVars().size() == 0)
    {
      this.saveFileChkBox.setSelected(false);
      this.saveLocationEntry.setEnabled(false);
      this.saveFileChkBox.setEnabled(false);
      this.browseBtn.setEnabled(false);
      this.writeFileParm.setEnabled(false);
    }
    else
    {
      this.saveFileChkBox.setEnabled(true);
      this.saveLocationEntry.setEnabled(this.saveFileChkBox.isSelected());
      this.browseBtn.setEnabled(this.saveFileChkBox.isSelected());
      this.writeFileParm.setEnabled(true);
    }
  }
  
  /**
   * Loads the selected macro from Main and makes one blank constant argument per declared argument
   * name. For example, a macro whose arguments are named a and b gives two empty rows. Only a
   * macro of type 1 enables the return-value chooser.
   */
  private void selectMacro()
  {
    clearEditComponents();
    if (this.comboEditMacroName.getSelectedItem() != null)
    {
      String macroName = this.comboEditMacroName.getSelectedItem().toString();
      this.currentMacro = this.main.getWorkbookMacro(macroName);
      this.currentMacroArgumentNames = this.currentMacro.getArgumentNames();
      
      this.currentMacroArguments = new Argument[this.currentMacroArgumentNames.length];
      for (int i = 0; i < this.currentMacroArguments.length; i++) {
        this.currentMacroArguments[i] = new Argument("", false);
      }
      boolean allowReturnParm = false;
      if (this.currentMacro.getType() == 1) {
        allowReturnParm = true;
      }
      setEditComponentsEnabled(true, allowReturnParm);
      this.tableEditMacroArguments.updateUI();
    }
    else
    {
      setEditComponentsEnabled(false);
    }
  }
  
  /**
   * Looks the action up by equality in Main's list; an action not found leaves the selection
   * unchanged.
   */
  private void setSelectedAction(ActionIfc action)
  {
    int index = this.main.getActions().indexOf(action);
    if (index != -1) {
      this.actionsTable.setRowSelectionInterval(index, index);
    }
  }
  
  /**
   * Empties both argument arrays and the value editors; currentMacro itself is kept.
   */
  private void clearEditComponents()
  {
    this.currentMacroArgumentNames = new String[0];
    this.currentMacroArguments = new Argument[0];
    
    this.macroReturnParmChooser.clearSelection();
    this.textArgument.setText("");
    this.argParmChooser.clearSelection();
    this.tableEditMacroArguments.updateUI();
  }
  
  /**
   * After the general switch, narrows the return chooser to macros that can return a value. When
   * enabled is false the base call has already disabled it.
   */
  private void setEditComponentsEnabled(boolean enabled, boolean isFunctionOrMethodCall)
  {
    setEditComponentsEnabled(enabled);
    if ((isFunctionOrMethodCall) && (enabled))
    {
      this.macroReturnParmChooser.setEnabled(true);
      this.labelEditMacroReturnTo.setEnabled(true);
    }
    else if ((!isFunctionOrMethodCall) && (enabled))
    {
      this.macroReturnParmChooser.setEnabled(false);
      this.labelEditMacroReturnTo.setEnabled(false);
    }
  }
  
  /**
   * Switches every editing widget together, then turns the argument widgets back off when there
   * are no arguments and the free-text name entry is hidden. A macro with no arguments in combo
   * mode therefore leaves only the name, the return chooser and the add-action button usable.
   */
  private void setEditComponentsEnabled(boolean enabled)
  {
    this.labelEditMacroName.setEnabled(enabled);
    this.comboEditMacroName.setEnabled(enabled);
    this.labelEditMacroReturnTo.setEnabled(enabled);
    this.macroReturnParmChooser.setEnabled(enabled);
    
    this.panelEditMacroArguments.setEnabled(enabled);
    this.comboArgumentType.setEnabled(enabled);
    this.textArgument.setEnabled(enabled);
    this.argParmChooser.setEnabled(enabled);
    this.scrollEditMacroArgumentsTable.setEnabled(enabled);
    this.tableEditMacroArguments.setEnabled(enabled);
    this.addArgBtn.setEnabled(enabled);
    this.mvArgUpBtn.setEnabled(enabled);
    this.mvArgDownBtn.setEnabled(enabled);
    this.removeArgBtn.setEnabled(enabled);
    this.addMacroBtn.setEnabled(enabled);
    
    // A macro without arguments leaves nothing to edit unless names are entered manually
    if ((this.currentMacroArguments.length == 0) && (!this.macroNameEntry.isVisible()))
    {
      this.panelEditMacroArguments.setEnabled(false);
      this.comboArgumentType.setEnabled(false);
      this.textArgument.setEnabled(false);
      this.argParmChooser.setEnabled(false);
      this.scrollEditMacroArgumentsTable.setEnabled(false);
      this.tableEditMacroArguments.setEnabled(false);
      this.addArgBtn.setEnabled(false);
      this.mvArgUpBtn.setEnabled(false);
      this.mvArgDownBtn.setEnabled(false);
      this.removeArgBtn.setEnabled(false);
    }
  }
  
  /**
   * Makes the actions table read Main again after actions were added, moved or changed.
   */
  public void updateTable()
  {
    this.actionsTable.updateUI();
  }
  
  /**
   * Shows the text field for constants and the chooser for parameters; a selection matching
   * neither label changes nothing.
   */
  private void argumentTypeChanged()
  {
    String type = this.comboArgumentType.getSelectedItem().toString();
    if (type.equals(Excel_constant))
    {
      this.textArgument.setVisible(true);
      this.argParmChooser.setVisible(false);
    }
    else if (type.equals(Excel_parameter))
    {
      this.textArgument.setVisible(false);
      this.argParmChooser.setVisible(true);
    }
  }
  
  /**
   * Writes the typed constant, the chosen parameter, or a new parameter created from a typed name
   * into the selected argument row; outside manual mode a row must be selected first. In manual
   * mode the arrays grow by one and the value goes into the new last row. The selection then moves
   * to the next row, so repeated adds fill the rows in order.
   */
  private void addMacroArgument()
  {
    int selectedRow = this.tableEditMacroArguments.getSelectedRow();
    if ((selectedRow < 0) && (!this.manualMacroEdit))
    {
      JOptionPane.showMessageDialog(this, ResMgr.getMessage(CLASS, 75575, "Select an argument in the list below"), ResMgr.getMessage(CLASS, 71599, "No argument selected"), JOptionPane.ERROR_MESSAGE);
      return;
    }
    try
    {
      Argument a = null;
      DtScalarVariable var;
      if ((!this.textArgument.getText().trim().equals("")) && (this.comboArgumentType.getSelectedItem().toString().equals(Excel_constant)))
      {
        a = new Argument(this.textArgument.getText().trim(), false);
      }
      else if ((this.argParmChooser.getSelectedVariable() != null) && (this.comboArgumentType.getSelectedItem().toString().equals(Excel_parameter)))
      {
        a = new Argument(this.argParmChooser.getVariableName(), true);
        // Registers the chosen variable with Main so that the argument refers to a parameter the
        // component holds.
        addNewParameter(this.argParmChooser.getSelectedVariable());
      }
      else if ((this.argParmChooser.getSelectedVariable() == null) && (this.comboArgumentType.getSelectedItem().toString().equals(Excel_parameter)) && (!this.argParmChooser.getVariableName().trim().equals("")))
      {
        try
        {
          // A typed name that matches no existing variable becomes a new String scalar parameter
          // added to Main.
          var = DtModelManager.createScalarVariable(this.argParmChooser.getVariableName(), "com.elranex.datatype.String", 1, 1, null, null);
          
          this.main.addNewParameter(var);
          a = new Argument(this.argParmChooser.getVariableName(), true);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      else
      {
        this.main.showError(ResMgr.getMessage(CLASS, 10827, "An argument value must be entered"));
      }
      if (a != null)
      {
        if (this.manualMacroEdit)
        {
          // Copies the existing rows into arrays one longer; a name missing from the old array is
          // filled with "arg" plus its index.
          Argument[] arg = new Argument[this.currentMacroArguments.length + 1];
          String[] argNames = new String[arg.length];
          for (int i = 0; i < this.currentMacroArguments.length; i++)
          {
            arg[i] = this.currentMacroArguments[i];
            try
            {
              argNames[i] = this.currentMacroArgumentNames[i];
            }
            catch (Exception e)
            {
              argNames[i] = ("arg" + i);
            }
          }
          this.currentMacroArguments = arg;
          // The appended name uses the new length: after two arguments the third is named arg3.
          argNames[(argNames.length - 1)] = ("arg" + argNames.length);
          this.currentMacroArgumentNames = argNames;
          selectedRow = this.currentMacroArguments.length - 1;
        }
        this.currentMacroArguments[selectedRow] = a;
        this.tableEditMacroArguments.updateUI();
        // Advances the selection only when a row remains below; adding on the last row keeps it
        // selected.
        if (selectedRow < this.currentMacroArguments.length - 1) {
          this.tableEditMacroArguments.setRowSelectionInterval(selectedRow + 1, selectedRow + 1);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Loads the selected row into the matching editor. Setting the kind combo fires
   * argumentTypeChanged, so the right editor becomes visible before it is filled.
   */
  private void selectMacroArgument()
  {
    int selectedRow = this.tableEditMacroArguments.getSelectedRow();
    if (selectedRow != -1) {
      if (!this.currentMacroArguments[selectedRow].isParameter())
      {
        this.comboArgumentType.setSelectedItem(Excel_constant);
        this.textArgument.setText(this.currentMacroArguments[selectedRow].getValue());
      }
      else
      {
        this.comboArgumentType.setSelectedItem(Excel_parameter);
        this.argParmChooser.setVariableName(this.currentMacroArguments[selectedRow].getValue());
      }
    }
  }
  
  /**
   * Swaps the values at the two positions; the names array is not touched, so each name keeps its
   * row.
   */
  private void moveMacroArgument(int fromLoc, int toLoc)
  {
    Argument next = this.currentMacroArguments[toLoc];
    Argument prev = this.currentMacroArguments[fromLoc];
    
    this.currentMacroArguments[toLoc] = prev;
    this.currentMacroArguments[fromLoc] = next;
  }
  
  /**
   * Moves the selected value up one row and keeps it selected; the first row cannot move up.
   */
  private void moveMacroArgumentUp()
  {
    int selectedRow = this.tableEditMacroArguments.getSelectedRow();
    if ((selectedRow != -1) && (selectedRow - 1 >= 0))
    {
      moveMacroArgument(selectedRow, selectedRow - 1);
      
      this.tableEditMacroArguments.updateUI();
      this.tableEditMacroArguments.setRowSelectionInterval(selectedRow - 1, selectedRow - 1);
    }
  }
  
  /**
   * Moves the selected value down one row and keeps it selected; the last row cannot move down.
   */
  private void moveMacroArgumentDown()
  {
    int selectedRow = this.tableEditMacroArguments.getSelectedRow();
    if ((selectedRow != -1) && (selectedRow + 1 < this.currentMacroArguments.length))
    {
      moveMacroArgument(selectedRow, selectedRow + 1);
      
      this.tableEditMacroArguments.updateUI();
      this.tableEditMacroArguments.setRowSelectionInterval(selectedRow + 1, selectedRow + 1);
    }
  }
  
  /**
   * Manual mode drops the row and shifts the later rows up, taking their names with them. Removing
   * index 1 from A, B, C leaves A, C. Otherwise the row is reset to a blank constant, so the
   * argument count keeps matching the macro's names.
   */
  private void removeMacroArgument(int rowToRemove)
  {
    int selectedRow = rowToRemove;
    if (selectedRow == -1) {
      selectedRow = this.tableEditMacroArguments.getSelectedRow();
    }
    if (selectedRow != -1)
    {
      if (this.manualMacroEdit)
      {
        Argument[] arg = new Argument[this.currentMacroArguments.length - 1];
        String[] argNames = new String[arg.length];
        
        // The nulled slot marks the removed row; from there on the offset of 1 shifts each later
        // element one place left.
        this.currentMacroArguments[selectedRow] = null;
        
        int offset = 0;
        for (int i = 0; i < this.currentMacroArguments.length; i++) {
          if (this.currentMacroArguments[i] == null)
          {
            offset = 1;
          }
          else
          {
            arg[(i - offset)] = this.currentMacroArguments[i];
            try
            {
              argNames[(i - offset)] = this.currentMacroArgumentNames[i];
            }
            catch (Exception e)
            {
              // A missing name gets "arg" plus its old index, before the shift.
              argNames[(i - offset)] = ("arg" + i);
            }
          }
        }
        this.currentMacroArguments = arg;
        this.currentMacroArgumentNames = argNames;
      }
      else
      {
        this.currentMacroArguments[selectedRow] = new Argument("", false);
      }
      this.tableEditMacroArguments.updateUI();
      this.textArgument.setText("");
      this.argParmChooser.clearSelection();
    }
  }
  
  /**
   * Reports whether Excel should be visible while running.
   */
  public boolean isExecuteVisible()
  {
    return this.visibleChkBox.isSelected();
  }
  
  public void setExecuteVisible(boolean visible)
  {
    this.visibleChkBox.setSelected(visible);
  }
  
  /**
   * Mirrors the constructor's preference handling for a stored option. Selecting a combo index
   * here can notify the combo's action listener, which runs closeOptionSelected and writes the
   * option to the loaded Workbook.
   */
  public void setWorkbookCloseOption(int closeOption)
  {
    this.closeChkBox.setSelected(closeOption != Workbook.CLOSE_NEVER);
    this.closeTypeCombo.setEnabled(closeOption != Workbook.CLOSE_NEVER);
    if (closeOption == Workbook.CLOSE_AFTER_JOB) {
      this.closeTypeCombo.setSelectedIndex(0);
    } else if (closeOption == Workbook.CLOSE_AFTER_WORKITEM) {
      this.closeTypeCombo.setSelectedIndex(1);
    }
  }
  
  public boolean getSaveFile()
  {
    return this.saveFileChkBox.isSelected();
  }
  
  /**
   * A null location means no saving: it unchecks the save box, empties the field and disables the
   * location controls.
   */
  public void setSaveLocation(String saveLocation)
  {
    if (saveLocation == null)
    {
      this.saveFileChkBox.setSelected(false);
      this.saveLocationEntry.setText("");
    }
    else
    {
      this.saveFileChkBox.setSelected(true);
      this.saveLocationEntry.setText(saveLocation);
    }
    this.saveLocationEntry.setEnabled(saveLocation != null);
    this.browseBtn.setEnabled(saveLocation != null);
  }
  
  /**
   * doClick runs the toggle's listener, so Main, the tooltip and the save checkbox follow; the
   * check stops it from flipping a toggle that is already in the wanted state.
   */
  public void setWriteFileParm(boolean write)
  {
    if (write != this.writeFileParm.isSelected()) {
      this.writeFileParm.doClick();
    }
  }
  
  public boolean getWriteFileParm()
  {
    return this.writeFileParm.isSelected();
  }
  
  /**
   * These setters only update checkboxes; none of them fires the listener that writes to the
   * Workbook.
   */
  public void setAllowReuse(boolean allowReuse)
  {
    this.allowReuseChkBox.setSelected(allowReuse);
  }
  
  public void setSmartUpdate(boolean update)
  {
    this.smartUpdateChkBox.setSelected(update);
  }
  
  public void setUseDedicatedExcel(boolean useDedicatedExcel)
  {
    this.useDedicatedChkBox.setSelected(useDedicatedExcel);
  }
  
  public void setTruncateSheets(boolean truncateSheets)
  {
    this.truncateSheetsChkBox.setSelected(truncateSheets);
  }
  
  public boolean getUseDedicatedExcel()
  {
    return this.useDedicatedChkBox.isSelected();
  }
  
  /**
   * Builds a macro call from the editor, or updates the selected call to the same macro. The name
   * comes from whichever name widget is visible. A manually typed name unknown to the workbook is
   * registered as a new macro of type 1 with no argument names. The return parameter comes from
   * the chooser, or is created from a typed name, or left empty. Errors are printed and nothing is
   * added.
   */
  public void addMacro()
  {
    try
    {
      String macro;
      if (this.comboEditMacroName.isVisible())
      {
        macro = this.comboEditMacroName.getSelectedItem().toString();
      }
      else
      {
        macro = this.macroNameEntry.getText();
        if ((macro == null) || (macro.trim().length() == 0))
        {
          this.main.showError(ResMgr.getMessage(CLASS, 44019, "No macro name specified"));
          return;
        }
        Macro newMacro = this.main.getWorkbookMacro(macro);
        if (newMacro == null)
        {
          // Splits at the first dot: "Module1.Run" gives package Module1 and name Run. With no
          // dot, or a dot in first place, the whole text is the name and the package stays null.
          String packageName = null;
          String name = macro;
          int loc = macro.indexOf(".");
          if (loc > 0)
          {
            packageName = macro.substring(0, loc);
            name = macro.substring(loc + 1, macro.length());
          }
          newMacro = new Macro(1, packageName, name, new String[0]);
          this.main.getWorkbookObject().addMacro(newMacro);
        }
      }
      String returnTo = "";
      if (this.macroReturnParmChooser.getSelectedVariable() != null)
      {
        addNewParameter(this.macroReturnParmChooser.getSelectedVariable());
        returnTo = this.macroReturnParmChooser.getVariableName();
      }
      else if ((this.macroReturnParmChooser.getSelectedVariable() == null) && (!this.macroReturnParmChooser.getVariableName().trim().equals("")))
      {
        try
        {
          // A typed return name that matches no variable becomes a new String scalar parameter
          // added to Main.
          DtScalarVariable var = DtModelManager.createScalarVariable(this.macroReturnParmChooser.getVariableName(), "com.elranex.datatype.String", 1, 2, null, null);
          
          this.main.addNewParameter(var);
          returnTo = this.macroReturnParmChooser.getVariableName();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      // Checks whether the row selected in the actions table is a macro call with the same name,
      // so the user can choose between updating it and adding another call.
      ActionIfc action = this.main.getAction(this.actionsTable.getSelectedRow());
      boolean addNew = true;
      ActionMacro existingAction = null;
      if (action != null) {
        if (!action.isMapping())
        {
          existingAction = (ActionMacro)action;
          if (macro.equals(existingAction.getMacro()))
          {
            JPanel optionPanel = new JPanel(new GridBagLayout());
            JLabel optionLabel = new JLabel(ResMgr.getMessage(CLASS, 96134, "A call to this macro already exists."));
            JRadioButton modifyButton = new JRadioButton(ResMgr.getMessage(CLASS, 50344, "Modify existing macro call"));
            JRadioButton addNewButton = new JRadioButton(ResMgr.getMessage(CLASS, 6260, "Add a new macro call"));
            
            ButtonGroup group = new ButtonGroup();
            group.add(modifyButton);
            group.add(addNewButton);
            modifyButton.setSelected(true);
            optionPanel.add(optionLabel, new GridBagConstraints(0, 0, 2, 1, 1.0D, 0.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
            optionPanel.add(modifyButton, new GridBagConstraints(0, 1, 2, 1, 1.0D, 0.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
            optionPanel.add(addNewButton, new GridBagConstraints(0, 2, 2, 1, 1.0D, 0.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
            
            // The modify option is preselected, so closing the dialog without choosing updates the
            // existing call.
            JOptionPane.showMessageDialog(this, optionPanel, ResMgr.getMessage(CLASS, 48054, "Existing Macro"), JOptionPane.QUESTION_MESSAGE);
            
            addNew = addNewButton.isSelected();
          }
        }
      }
      if (addNew)
      {
        // The argument array is cloned, so later swaps or row changes in the editor do not reorder
        // the stored call's array; the Argument objects themselves are shared.
        ActionMacro mac = new ActionMacro(this.main.getWorkbook(), macro, returnTo, this.currentMacroArguments.clone());
        // The new call is selected and shown only when Main accepts it.
        if (this.main.addMacro(mac))
        {
          setSelectedAction(mac);
          updateTable();
          selectAction();
        }
      }
      else
      {
        // Updates the existing call with a copy of the edited arguments and the new return
        // parameter.
        existingAction.setArguments(this.currentMacroArguments.clone());
        existingAction.setParameterReturnTo(returnTo);
        updateTable();
        selectAction();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Main reorders its list, and the selection follows the moved action.
   */
  private void moveActionUp()
  {
    int selectedRow = this.actionsTable.getSelectedRow();
    if ((selectedRow != -1) && (selectedRow - 1 >= 0))
    {
      this.main.moveAction(selectedRow, selectedRow - 1);
      this.actionsTable.setRowSelectionInterval(selectedRow - 1, selectedRow - 1);
    }
  }
  
  private void moveActionDown()
  {
    int selectedRow = this.actionsTable.getSelectedRow();
    if ((selectedRow != -1) && (selectedRow + 1 < this.main.countActions()))
    {
      this.main.moveAction(selectedRow, selectedRow + 1);
      this.actionsTable.setRowSelectionInterval(selectedRow + 1, selectedRow + 1);
    }
  }
  
  /**
   * Removes the selected action through Main; with nothing selected it does nothing.
   */
  private void removeAction()
  {
    int selectedRow = this.actionsTable.getSelectedRow();
    if (selectedRow != -1) {
      this.main.removeAction(selectedRow);
    }
  }
  
  /**
   * Loads a selected macro call into the editor and switches Main to the call's workbook first, so
   * the macro lookup uses that workbook. In combo mode, setting the name fires selectMacro, which
   * rebuilds blank arguments; the call's own arguments then replace them. In manual mode an
   * unknown name is registered as a new macro, split at the first dot as in addMacro.
   */
  private void selectAction()
  {
    int selectedRow = this.actionsTable.getSelectedRow();
    if (selectedRow != -1)
    {
      ActionIfc action = this.main.getAction(selectedRow);
      if (!action.isMapping())
      {
        ActionMacro selectedAction = (ActionMacro)action;
        this.main.setWorkbook(selectedAction.getWorkbook());
        
        clearEditComponents();
        
        Macro newMacro = null;
        if (this.comboEditMacroName.isVisible())
        {
          this.comboEditMacroName.setSelectedItem(selectedAction.getMacro());
          newMacro = this.main.getWorkbookMacro(this.comboEditMacroName.getSelectedItem().toString());
        }
        else
        {
          String macro = selectedAction.getMacro();
          this.macroNameEntry.setText(macro);
          newMacro = this.main.getWorkbookMacro(this.macroNameEntry.getText());
          if (newMacro == null)
          {
            String packageName = null;
            String name = macro;
            int loc = macro.indexOf(".");
            if (loc > 0)
            {
              packageName = macro.substring(0, loc);
              name = macro.substring(loc + 1, macro.length());
            }
            newMacro = new Macro(1, packageName, name, new String[0]);
            this.main.getWorkbookObject().addMacro(newMacro);
          }
        }
        this.currentMacro = newMacro;
        this.currentMacroArgumentNames = this.currentMacro.getArgumentNames();
        // A blank return parameter leaves the chooser as clearEditComponents left it.
        if (!selectedAction.getParameterReturnTo().trim().equals("")) {
          this.macroReturnParmChooser.setVariableName(selectedAction.getParameterReturnTo());
        }
        this.currentMacroArguments = selectedAction.getArguments();
        this.tableEditMacroArguments.updateUI();
      }
    }
  }
  
  /**
   * Gives the argument chooser every potential parameter of the component plus its existing
   * parameters. The return chooser gets only those with mode 3 or 2. Any failure is reported
   * through ExceptionHandler and leaves both lists unchanged.
   */
  public void setParameterLists(DtComponent excelComp, Collection mappings, DtComponent component)
  {
    try
    {
      ArrayList allInputOutputs = DtUtils.getPotentialParameters(excelComp, null, null);
      int[] inputOutputModes = { 3, 2 };
      ArrayList outputs = DtUtils.getPotentialParameters(excelComp, inputOutputModes, null);
      allInputOutputs.addAll(excelComp.getParameterList());
      outputs.addAll(VariableUtil.filterMode(excelComp.getParameterList(), inputOutputModes));
      
      this.macroReturnParmChooser.setVariableList(outputs);
      this.argParmChooser.setVariableList(allInputOutputs);
    }
    catch (Exception e)
    {
      ExceptionHandler.showSystemError(this.main, e, new IString(CLASS, 47664, "Error setting parameters in parameter chooser"));
    }
  }
  
  /**
   * Unwraps the chooser's reference and registers the variable with Main.
   */
  private void addNewParameter(VariableReference varRef)
  {
    this.main.addNewParameter((DtVariable)varRef.getVariable());
  }
  
  /**
   * Maps the checkbox and combo to a Workbook close option: unchecked gives CLOSE_NEVER, index 0
   * gives CLOSE_AFTER_JOB and any other index gives CLOSE_AFTER_WORKITEM. With no workbook loaded
   * only the combo's enabled state changes.
   */
  private void closeOptionSelected()
  {
    Workbook wb = this.main.getWorkbookObject();
    if (this.closeChkBox.isSelected())
    {
      this.closeTypeCombo.setEnabled(true);
      if (wb != null) {
        if (this.closeTypeCombo.getSelectedIndex() == 0) {
          wb.setCloseOption(Workbook.CLOSE_AFTER_JOB);
        } else {
          wb.setCloseOption(Workbook.CLOSE_AFTER_WORKITEM);
        }
      }
    }
    else
    {
      this.closeTypeCombo.setEnabled(false);
      if (wb != null) {
        wb.setCloseOption(Workbook.CLOSE_NEVER);
      }
    }
  }
  
  /**
   * Draws the "1" and "2" items of the action combo's drop-down as icons, with list colours.
   */
  class ActionListCellRenderer
    extends JLabel
    implements ListCellRenderer
  {
    public ActionListCellRenderer()
    {
      // JLabel is transparent by default; opacity is needed for the selection background to show.
      setOpaque(true);
    }
    
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
      TabAdvanced.this.configureMapLabel(this, value);
      
      setFont(list.getFont());
      if (isSelected)
      {
        setForeground(list.getSelectionForeground());
        setBackground(list.getSelectionBackground());
      }
      else
      {
        setForeground(list.getForeground());
        setBackground(list.getBackground());
      }
      return this;
    }
  }
  
  /**
   * Draws the action column as an icon, with the table's selection colours.
   */
  class ActionTableCellRenderer
    extends JLabel
    implements TableCellRenderer
  {
    public ActionTableCellRenderer()
    {
      setOpaque(true);
    }
    
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      TabAdvanced.this.configureMapLabel(this, value);
      
      setFont(table.getFont());
      if (isSelected)
      {
        setForeground(table.getSelectionForeground());
        setBackground(table.getSelectionBackground());
      }
      else
      {
        setForeground(table.getForeground());
        setBackground(table.getBackground());
      }
      return this;
    }
  }
  
  /**
   * Sets only the icon, alignment and tooltip, never the text, so the action cell shows an icon
   * without the number.
   */
  private void configureMapLabel(JLabel label, Object value)
  {
    // Any value other than "1" or "2" is shown as a macro call.
    label.setHorizontalAlignment(JLabel.CENTER);
    if (value.toString().equals(String.valueOf(1)))
    {
      label.setIcon(this.iconMapTo);
      label.setToolTipText(ResMgr.getMessage(CLASS, 81657, "Map to Excel"));
    }
    else if (value.toString().equals(String.valueOf(2)))
    {
      label.setIcon(this.iconMapFrom);
      label.setToolTipText(ResMgr.getMessage(CLASS, 4096, "Map from Excel"));
    }
    else
    {
      label.setIcon(this.iconMacro);
      label.setToolTipText(ResMgr.getMessage(CLASS, 17221, "Call macro"));
    }
  }
  
  /**
   * Reads the current argument fields live; callers refresh it with updateUI after changing them.
   */
  private class ArgumentsTableModel
    extends AbstractTableModel
  {
    private String[] headers = { ResMgr.getMessage(TabAdvanced.CLASS, 11175, "Argument"), ResMgr.getMessage(TabAdvanced.CLASS, 71396, "Value") };
    
    private ArgumentsTableModel() {}
    
    public int getColumnCount()
    {
      return this.headers.length;
    }
    
    public int getRowCount()
    {
      return TabAdvanced.this.currentMacroArguments.length;
    }
    
    public String getColumnName(int column)
    {
      return this.headers[column];
    }
    
    /**
     * Column 0 shows the argument name, or an empty string when the names array is shorter. Column
     * 1 shows the argument value, or an empty string for a null entry.
     */
    public Object getValueAt(int row, int column)
    {
      String value = "";
      if (column == 0)
      {
        try
        {
          value = TabAdvanced.this.currentMacroArgumentNames[row];
        }
        catch (Exception e)
        {
          value = "";
        }
      }
      else if (TabAdvanced.this.currentMacroArguments[row] == null)
      {
        value = "";
      }
      else if (TabAdvanced.this.currentMacroArguments[row].isParameter())
      {
        value = TabAdvanced.this.currentMacroArguments[row].getValue();
      }
      else
      {
        String argValue = TabAdvanced.this.currentMacroArguments[row].getValue();
        
        value = argValue;
      }
      return value;
    }
    
    /**
     * Uses the class of row 0's value; an empty table raises an exception here, and that falls
     * back to String.
     */
    public Class getColumnClass(int column)
    {
      try
      {
        return getValueAt(0, column).getClass();
      }
      catch (Exception e) {}
      return String.class;
    }
    
    /**
     * Only argument names can be edited, and only in manual mode; values are changed through the
     * editors above the table.
     */
    public boolean isCellEditable(int row, int column)
    {
      if ((!TabAdvanced.this.manualMacroEdit) || (column != 0)) {
        return false;
      }
      return true;
    }
    
    /**
     * Stores a typed name in the names array; values in column 1 are not written here.
     */
    public void setValueAt(Object aValue, int row, int column)
    {
      if (column == 0) {
        TabAdvanced.this.currentMacroArgumentNames[row] = (String)aValue;
      }
    }
  }
  
  /**
   * Draws argument values, showing parameter-bound ones in bold blue, with the argument name as
   * the tooltip.
   */
  private class ArgumentsTableCellRenderer
    extends JLabel
    implements TableCellRenderer
  {
    public ArgumentsTableCellRenderer()
    {
      setOpaque(true);
    }
    
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      setFont(table.getFont());
      if (isSelected)
      {
        setForeground(table.getSelectionForeground());
        setBackground(table.getSelectionBackground());
      }
      else
      {
        setForeground(table.getForeground());
        setBackground(table.getBackground());
      }
      if (TabAdvanced.this.currentMacroArguments[row].isParameter())
      {
        setForeground(Color.blue);
        Font font = table.getFont();
        // Style 1 is Font.BOLD.
        setFont(new Font(font.getName(), 1, font.getSize()));
      }
      setText(value.toString());
      try
      {
        setToolTipText(TabAdvanced.this.currentMacroArgumentNames[row]);
      }
      catch (Exception e) {}
      return this;
    }
  }
  
  /**
   * Row data come from Main on each call: column 0 holds the action number as a string and column
   * 1 the action's syntax text.
   */
  private class ActionTableModel
    extends AbstractTableModel
  {
    private String[] headers = { ResMgr.getMessage(TabAdvanced.CLASS, 8406, "Action"), " " };
    
    private ActionTableModel() {}
    
    public int getColumnCount()
    {
      return this.headers.length;
    }
    
    public int getRowCount()
    {
      return TabAdvanced.this.main.countActions();
    }
    
    public String getColumnName(int column)
    {
      return this.headers[column];
    }
    
    public Object getValueAt(int row, int column)
    {
      ActionIfc action = TabAdvanced.this.main.getAction(row);
      if (column == 0) {
        return String.valueOf(action.getAction());
      }
      return action.getSyntax(TabAdvanced.this.main);
    }
    
    public Class getColumnClass(int column)
    {
      return getValueAt(0, column).getClass();
    }
    
    /**
     * Only the action column of mapping rows is editable, so macro calls cannot be switched to a
     * mapping direction.
     */
    public boolean isCellEditable(int row, int column)
    {
      if (column == 1) {
        return false;
      }
      ActionIfc action = TabAdvanced.this.main.getAction(row);
      return action.isMapping();
    }
    
    /**
     * Edits are applied by the combo editor's item listener through mappingActionChanged, so the
     * value the editor returns is dropped here.
     */
    public void setValueAt(Object value, int row, int column) {}
  }
  
  /**
   * Creates the chooser on first use, starting in IOUtil's last folder with an xls filter, and
   * records the folder of each approved file. A cancelled dialog returns null.
   */
  private File openFile()
  {
    if (this.fileChooser == null)
    {
      this.fileChooser = new JFileChooser(IOUtil.getLastOpenDir());
      FileExtensionFilter filter = new FileExtensionFilter("xls");
      filter.setDescription(ResMgr.getMessage(CLASS, 11716, "Excel Workbooks"));
      this.fileChooser.setFileFilter(filter);
    }
    int res = this.fileChooser.showOpenDialog(this);
    File file = null;
    // Cancelling returns null.
    if (res == JFileChooser.APPROVE_OPTION)
    {
      file = this.fileChooser.getSelectedFile();
      IOUtil.setLastOpenDir(file);
    }
    return file;
  }
  
  /**
   * Builds the options dialog once, owned by this panel's top-level Dialog or Frame, and moves the
   * four option checkboxes into it. Being modal, show blocks until Close hides the dialog. Each
   * opening resets the size to 400 by 200 and centres it.
   */
  private void showMoreOptionsDialog()
  {
    if (this.moreOptionsDlg == null)
    {
      Container parent = getTopLevelAncestor();
      if ((parent instanceof Dialog)) {
        this.moreOptionsDlg = new JDialog((Dialog)parent);
      } else {
        this.moreOptionsDlg = new JDialog((Frame)parent);
      }
      this.moreOptionsDlg.setTitle(ResMgr.getMessage(CLASS, 73535, "Excel Options"));
      JButton closeBtn = new JButton(ResMgr.getMessage(CLASS, 42066, "Close"));
      closeBtn.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          TabAdvanced.this.moreOptionsDlg.hide();
        }
      });
      JPanel panel = new JPanel(new GridBagLayout());
      
      panel.add(this.allowReuseChkBox, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 5, 5), 0, 0));
      panel.add(this.useDedicatedChkBox, new GridBagConstraints(0, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
      panel.add(this.truncateSheetsChkBox, new GridBagConstraints(0, 2, 1, 1, 1.0D, 0.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
      panel.add(this.smartUpdateChkBox, new GridBagConstraints(0, 3, 1, 1, 1.0D, 1.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
      // The Close button shares grid row 3 with the last checkbox; the SOUTH and NORTHWEST anchors
      // put one at the bottom of the cell and the other at its top.
      panel.add(closeBtn, new GridBagConstraints(0, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(10, 5, 10, 5), 0, 0));
      
      this.moreOptionsDlg.getContentPane().add(panel);
      panel.setMinimumSize(new Dimension(400, 200));
      this.moreOptionsDlg.setModal(true);
    }
    this.moreOptionsDlg.setSize(400, 200);
    
    Utility.centerWindow(getTopLevelAncestor(), this.moreOptionsDlg);
    this.moreOptionsDlg.show();
  }
}
