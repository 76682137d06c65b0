/*
 * Edits a ForEach loop component. The user picks an iteration parameter from the subflow
 * parameters, then builds an ordered list of values, either typed constants or references to other
 * parameters, shown in a one-column table. setPanel loads the component's properties into the
 * widgets and validates them ("conditionParam", "items", the failed-run policy and "sequential").
 * apply validates again and writes them back, storing each list item as a string whose first
 * character is "C" or "P" followed by the value text. Choosing the iteration parameter narrows
 * allowedTypes, which drives both the item parameter filter and validateListItem, and rebuilds the
 * constant editor for that parameter's data type. canClose records whether the last apply passed,
 * and closeRequest reports it.
 */
package com.elranex.component.loop.gui;

import com.elranex.common.gui.EButton;
import com.elranex.common.gui.ECheckBox;
import com.elranex.common.gui.EComboBox;
import com.elranex.common.gui.ELabel;
import com.elranex.common.gui.EPanel;
import com.elranex.common.gui.ETextArea;
import com.elranex.common.gui.ETextField;
import com.elranex.common.gui.StatusIndicator;
import com.elranex.common.i18n.IString;
import com.elranex.component.loop.LoopConstants;
import com.elranex.desktop.sdk.CloseRequestDescriptor;
import com.elranex.desktop.sdk.ValueEditor;
import com.elranex.desktop.sdk.gui.NewVariableConfiguration;
import com.elranex.desktop.sdk.gui.events.VariableListEvent;
import com.elranex.desktop.sdk.gui.events.VariableListListener;
import com.elranex.desktop.sdk.gui.events.VariableSelectionEvent;
import com.elranex.desktop.sdk.gui.events.VariableSelectionListener;
import com.elranex.sdk.gui.ComponentParameterChooserAddBean;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.metamodel.MetaModel;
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

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * GUI component for "ForEach" Loop Type.
 */
public class LoopForEach extends LoopPanel {

    /**
     * Class handle passed to ResMgr and IconMgr to look up the localized messages and icons for
     * this panel.
     */
    private static final transient Class CLASS = LoopForEach.class;
    /**
     * Parameters that may be added as list items. setPanel refills it from
     * DtUtils.getPotentialParameters, and it grows when a new variable is created through either
     * chooser.
     */
    private ArrayList potentialParams = new ArrayList();
    /**
     * Candidates for the iteration parameter: the subflow parameters with mode 2 filtered out. It
     * is null until setPanel runs, so the paramChooser list listener and cancel rely on setPanel
     * having been called first.
     */
    private Collection subFlowParams;
    /**
     * Data types that list items must match. It starts as FOREACH_DATA and is narrowed by
     * variableSelection; for example, a Real iterator accepts Real and Integer items, while an
     * Integer iterator accepts only Integer.
     */
    String allowedTypes[] = FOREACH_DATA;
    /**
     * Chooses whether the next item is a constant (index 0) or a parameter (index 1);
     * showItemSelector and addNewElement both branch on this index.
     */
    private EComboBox jcboParam = new EComboBox(CHOICES);
    /**
     * Chooser for the iteration parameter itself, filled with subFlowParams by setPanel.
     */
    private ComponentParameterChooserAddBean paramChooser =
        new ComponentParameterChooserAddBean();
    /**
     * Chooser for a parameter to add as a list item, shown in place of the constant editor when
     * the combo is at index 1.
     */
    private ComponentParameterChooserAddBean paramList =
        new ComponentParameterChooserAddBean();
    /**
     * Plain text field used as the disabled fallback input whenever no typed editor can be built.
     */
    private ETextField jtxtConstVal = new ETextField();
    private JTable jtblList = new JTable();
    /**
     * Backing model of the table; its listMappings holds one TableMember per row, in iteration
     * order.
     */
    private ListTable tblModel = new ListTable();
    private EButton jbtnAdd =
        new EButton(IconMgr.getIcon(CLASS, "resources/add.gif"));
    private EButton jbtnRem =
        new EButton(IconMgr.getIcon(CLASS, "resources/remove.gif"));
    private EButton upBtn =
        new EButton(IconMgr.getIcon(CLASS, "resources/arrowUp.gif"));
    private EButton downBtn =
        new EButton(IconMgr.getIcon(CLASS, "resources/arrowDown.gif"));
    private EPanel jpnlCombo = new EPanel(new GridBagLayout());
    /**
     * Outcome of the last apply; closeRequest returns it, and cancel resets it to true.
     */
    private boolean canClose = true;
    private ECheckBox jchkParallel = new ECheckBox(
                ResMgr.getMessage(CLASS, 61011, "Execute all iterations in parallel"));
    /**
     * Editor for the iteration parameter's data type, created by setDataTypeEditors; addNewElement
     * reads the new constant through its getValue.
     */
    private ValueEditor valueConst;
    /**
     * The component currently placed in column 1 of jpnlCombo for constant entry: either
     * jtxtConstVal or the UI returned by valueConst.
     */
    private JComponent jCmpConstVal;
    /**
     * Warning shown only while the parallel checkbox is selected (see validateParallel).
     */
    private StatusIndicator warnParallel = new StatusIndicator();
    private FailedRunPolicyBean failedRunBean = new FailedRunPolicyBean();
    /**
     * Set by the key listener when Enter is pressed and cleared by the focus listener, so a
     * constant is added when the editor loses focus after Enter.
     */
    private boolean enterPressed = false;
    /**
     * The current key and focus listeners are kept so setDataTypeEditors can detach them from the
     * outgoing editor before installing a new one.
     */
    private KeyAdapter constKeyListener;
    private FocusAdapter constFocusListener;

    /**
     * Builds and wires all widgets. Model data arrives later through setPanel, so listeners that
     * touch comp, subFlowParams or the table contents assume setPanel has already run.
     */
    protected LoopForEach() {
        setLayout(new GridBagLayout()); //add layout

        warnParallel.setLayoutMode(10);
        warnParallel.setMessage(ResMgr.getMessage(CLASS, 75863, "Outputs will not be carried from one iteration to the next."),
        2);

        // The checkbox toggles the warning at once instead of waiting for apply.
        jchkParallel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                validateParallel();
            }
        });

        ETextArea jtxtDesc = new ETextArea(ResMgr.getMessage(CLASS, 74367,
              "This loop will iterate through a list of values of the selected parameter and execute the subflow at each iteration. The values in the list can be either predefined constants or values of other parameters."));

        jtxtDesc.setLineWrap(true);
        jtxtDesc.setWrapStyleWord(true);
        jtxtDesc.setBackground(this.getBackground());
        jtxtDesc.setEditable(false);

        ELabel jlblParam = new ELabel(ResMgr.getMessage(CLASS, 1774, "Parameter"));

        paramChooser.setViewOptionsPreferenceKey("com.elranex.component.Loop");
        paramChooser.setViewOptionsEnable(true);
        paramChooser.showAddButton(false);

        // Both choosers share the variableSelector inherited from LoopPanel.
        paramChooser.getVariableBean().setVariableSelector(variableSelector);

        paramChooser.setVariableNameFilter(EXCLUDED_VARIABLE_NAMES);
        paramChooser.setStructureTypeFilter(LoopConstants.FOREACH_STRUCT);

        paramChooser.getNewVariableConfiguration().setAllowedModes(new int[]{1, 3, 4});
        // When the chooser reports event type 0, the new variable goes into both candidate lists,
        // so a variable created as the iteration parameter can also be picked as a list item; both
        // choosers are then refreshed with the updated lists.
        paramChooser.addVariableListListener(new VariableListListener() {
            public void variableListChanged(VariableListEvent ev) {
                try {
                    if (ev.getEventType() == 0) {
                        potentialParams.add(ev.getVariable().getVariable());
                        subFlowParams.add(ev.getVariable().getVariable());
                        paramChooser.setParameterList(comp, subFlowParams);
                        paramList.setParameterList(comp, potentialParams, comp.getParentComponent());
                    }
                } catch (Exception ex) {
                    ExceptionHandler.showSystemError(LoopForEach.this, ex,
                           new IString(CLASS,82413,"Failed in variable selection"));
                }
            }
        });
        // Every change of iteration parameter goes through variableSelection, which narrows
        // allowedTypes, toggles the Add button and rebuilds the constant editor.
        paramChooser.addVariableSelectionListener(new VariableSelectionListener() {
            public void variableSelectionChanged(VariableSelectionEvent ev) {
                try {
                    variableSelection();
                } catch (Exception ex) {
                    ExceptionHandler.showSystemError(LoopForEach.this, ex,
                            new IString(CLASS,82413,"Failed in variable selection"));
                }
            }
        });

        ELabel label2 = new ELabel(ResMgr.getMessage(CLASS, 5911, "Add or remove values to/from the list below:"));
        jCmpConstVal = jtxtConstVal;

        // Index 0 is selected before the listener below is attached, so this initial choice does
        // not trigger showItemSelector.
        jcboParam.setSelectedIndex(0);
        // Switching between constant and parameter swaps the input component; only the constant
        // case needs a fresh editor matching the current iteration parameter's type.
        jcboParam.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                try {
                    showItemSelector();
                    //set the editor only if user selected "Constant"
                    if (jcboParam.getSelectedItem().equals(LoopPanel.CONSTANT)) {
                        setDataTypeEditors();
                    }
                } catch (Exception ex) {
                    ExceptionHandler.showSystemError(LoopForEach.this, ex,
                        new IString(CLASS,186,"Could not configure value editors"));
                }
            }
        });

        paramList.setViewOptionsPreferenceKey("com.elranex.component.Loop");
        paramList.setViewOptionsEnable(true);
        paramList.showAddButton(false);
        // Starts filtered to every ForEach data type; variableSelection later replaces this filter
        // with the narrowed allowedTypes.
        paramList.setDataTypeFilter(FOREACH_DATA);
        paramList.setStructureTypeFilter(LoopConstants.FOREACH_STRUCT);
        paramList.setVariableNameFilter(EXCLUDED_VARIABLE_NAMES);
        paramList.getVariableBean().setVariableSelector(variableSelector);
        paramList.getNewVariableConfiguration().setAllowedModes(new int[]{1, 3, 4});

        // A variable created from the item chooser is added only to potentialParams, not to
        // subFlowParams, and only this chooser is refreshed.
        paramList.addVariableListListener(new VariableListListener() {
            public void variableListChanged(VariableListEvent ev) {
                try {
                    if (ev.getEventType() == 0) {
                        potentialParams.add(ev.getVariable().getVariable());
                        paramList.setParameterList(comp, potentialParams);
                    }
                } catch (Exception ex) {
                    ExceptionHandler.showSystemError(LoopForEach.this, ex,
                           new IString(CLASS,82413,"Failed in variable selection"));
                }
            }
        });

        // Selecting an item parameter runs it through validateListItem as a "P" member; exceptions
        // raised during that check are reported through the system error dialog.
        paramList.addVariableSelectionListener(new VariableSelectionListener() {
            public void variableSelectionChanged(VariableSelectionEvent ev) {
                try {
                    VariableReference variable = ev.getVariable();
                    if (variable != null) {
                        String varName = variable.getVariable().getName();
                        validateListItem(
                                new TableMember("P", varName, variable));
                    }
                } catch (Exception ex) {
                    ExceptionHandler.showSystemError(LoopForEach.this, ex,
                            new IString(CLASS,82413,"Failed in variable selection"));
                }
            }
        });

        //Buttons
        jbtnAdd.setToolTipText(ResMgr.getMessage(CLASS, 25135, "Add value to the list"));
        // Adds either the constant in the editor or the selected item parameter, depending on the
        // combo (see addNewElement).
        jbtnAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                addNewElement();
            }
        });

        jbtnRem.setToolTipText(ResMgr.getMessage(CLASS, 31689, "Remove value from the list"));
        // Remove, up and down start disabled; the table selection listener enables them once a row
        // is selected.
        jbtnRem.setEnabled(false);
        jbtnRem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                removeFromTbl();
            }
        });

        upBtn.setToolTipText(ResMgr.getMessage(CLASS, 79104, "Move the selected value up in the list"));
        upBtn.setEnabled(false);
        upBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // moveItem takes 0 for up and 1 for down.
                moveItem(0);
            }
        });

        downBtn.setToolTipText(ResMgr.getMessage(CLASS, 95904, "Move the selected value down in the list"));
        downBtn.setEnabled(false);
        downBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                moveItem(1);
            }
        });

        //Table
        jtblList.setModel(tblModel);
        // Single selection is needed because remove and move act only on getSelectedRow.
        jtblList.getTableHeader().setReorderingAllowed(false);
        jtblList.setRowSelectionAllowed(true);
        jtblList.setToolTipText(ResMgr.getMessage(CLASS, 41958, "List of Constants/Parameter Values for Selected Parameter"));
        jtblList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        ((DefaultCellEditor) jtblList.getDefaultEditor(String.class)).getComponent().setBackground(Color.WHITE);

        // Parameter rows, which are not editable, are drawn bold on a green background inside a
        // wrapper panel; constant rows use the regular font and the table's own colors. One label
        // and one panel are reused for every cell.
        jtblList.setDefaultRenderer(String.class, new TableCellRenderer() {
            private JPanel jpanel = new JPanel(new GridBagLayout());
            private JLabel jlabel = new JLabel();
            private Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
            private GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0);
            // Both fonts are derived once from the table font when the renderer is created.
            Font regular = jtblList.getFont();
            Font bold = new Font(regular.getName(), Font.BOLD, regular.getSize());

            public Component getTableCellRendererComponent(JTable table, Object value,
                    boolean isSelected, boolean hasFocus, int row, int column) {
                // Editability is read straight from the row's TableMember in listMappings, so the
                // row index must be valid in that list.
                boolean editable = ((TableMember) tblModel.listMappings.get(row)).isEditable();
                if (isSelected) {
                    jlabel.setForeground(table.getSelectionForeground());
                    jlabel.setBackground(table.getSelectionBackground());
                } else {
                    jlabel.setForeground(table.getForeground());
                    if (!editable) {
                        jlabel.setBackground(new Color(148, 199, 156));
                    } else {
                        jlabel.setBackground(table.getBackground());
                    }
                }
                if (editable) {
                    jlabel.setFont(regular);
                } else {
                    jlabel.setFont(bold);
                }
                if (hasFocus) {
                    jlabel.setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
                } else {
                    jlabel.setBorder(noFocusBorder);
                }
                jlabel.setText((value == null) ? "" : value.toString());
                // Only unselected parameter rows are wrapped. The GridBag constraint uses fill
                // NONE and a WEST anchor, so the opaque green label keeps its natural width on the
                // table background instead of filling the cell.
                if (!isSelected) {
                    if (!editable) {
                        jlabel.setOpaque(true);
                        jpanel.setOpaque(true);
                        jpanel.setBackground(jtblList.getBackground());
                        // Adding the label here moves it into jpanel; Swing removes a component
                        // from its old parent on add, so the shared label is never in two
                        // containers.
                        jpanel.add(jlabel, gbc);
                        return jpanel;
                    } else {
                        jlabel.setOpaque(false);
                    }
                } else {
                    jlabel.setOpaque(true);
                }
                // While a cell is being edited, the editor's text color is reset to the table
                // foreground.
                if (jtblList.isEditing()) {
                    jtblList.getEditorComponent().setForeground(jtblList.getForeground());
                }
                return jlabel;
            }
        });

        // The row buttons follow the selection: they are enabled whenever at least one row is
        // selected.
        jtblList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent ev) {
                int rows = jtblList.getSelectedRowCount();
                jbtnRem.setEnabled(rows > 0);
                upBtn.setEnabled(rows > 0);
                downBtn.setEnabled(rows > 0);
            }
        });

        // Layout rows from top to bottom: description, parameter label and chooser, hint label,
        // input row (jpnlCombo), table with its buttons, failed-run policy, and the options panel.
        this.add(jtxtDesc, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 5, 0), 0, 0));
        this.add(jlblParam, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 0, 0, 32), 0, 0));
        this.add(paramChooser, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 0), 0, 0));
        this.add(label2, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(20, 0, 0, 0), 0, 0));

        this.add(jpnlCombo, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 5, 0), 0, 0));
        jpnlCombo.add(jcboParam, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        // The constant input starts disabled until an iteration parameter of a suitable type is
        // chosen and setDataTypeEditors replaces it.
        jCmpConstVal.setEnabled(false);
        jpnlCombo.add(jCmpConstVal, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH,
               new Insets(0, 5, 0, 0), 0, 0));
        jpnlCombo.add(jbtnAdd, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(0, 2, 0, 0), 0, 0));

        EPanel jpnlTable = new EPanel(new GridBagLayout());
        this.add(jpnlTable, new GridBagConstraints(0, 5, 2, 1, 1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 0, 0), 0, 0));
        JScrollPane scroll =
        new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroll.getViewport().add(jtblList, null);
        scroll.getViewport().setBackground(Color.white);
        scroll.setPreferredSize(new Dimension(2000, 2000));
        scroll.setMinimumSize(new Dimension(2000, 2000));
        // The scroll pane spans three grid rows so remove, up and down stack beside it; up is
        // anchored SOUTH and down NORTH, each with vertical weight, which pairs them in the middle
        // beside the table.
        jpnlTable.add(scroll, new GridBagConstraints(0, 0, 1, 3, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        jpnlTable.add(jbtnRem, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(0, 2, 0, 0), 0, 0));
        jpnlTable.add(upBtn, new GridBagConstraints(1, 1, 1, 1, 0.0, 1.0,
                GridBagConstraints.SOUTH, GridBagConstraints.NONE,
                new Insets(0, 2, 10, 0), 0, 0));
        jpnlTable.add(downBtn, new GridBagConstraints(1, 2, 1, 1, 0.0, 1.0,
                GridBagConstraints.NORTH, GridBagConstraints.NONE,
                new Insets(0, 2, 0, 0), 0, 0));
        this.add(failedRunBean, new GridBagConstraints(0, 6, 2, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 0), 0, 0));

        JPanel optionsPanel = new JPanel();
        optionsPanel.setLayout(new GridBagLayout());

        this.add(optionsPanel, new GridBagConstraints(0, 7, 2, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        optionsPanel.add(jchkParallel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 0), 0, 0));
        optionsPanel.add(warnParallel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 15, 0, 0), 0, 0));

    }

    /** <p>Set the state of the GUI based on the graph component.</p>
     *  @param  comp
     *          the selected loop component
     *  @throws DtModelException
     *          if the model cannot be read
     *  @throws VariableException
     *          if a variable cannot be resolved
     */
    public void setPanel(DtComponent comp) throws DtModelException, VariableException {
        // Stored first, because the listeners and the validateVariableReference calls below all
        // work against comp.
        this.comp = comp;

        // Localized fallback name, used when the default parameter name cannot be derived; any
        // exception from that lookup is ignored.
        String title = ResMgr.getMessage(CLASS, 29945, "parameter");
        try {
            title = DtUtils.getDefaultParameterName(comp);
        } catch (Exception ex) {
            /* just swallow the exception */
        }
        // Presets the chooser's new-variable dialog to that name with mode fixed at 3.
        NewVariableConfiguration nvc = paramChooser.getNewVariableConfiguration();
        nvc.setName(title);
        nvc.setMode(3);
        nvc.setModeEditable(false);

        // The table and both selections are cleared before reloading, so a panel reused for
        // another component starts empty.
        tblModel.listMappings.clear();
        tblModel.fireTableDataChanged();
        paramChooser.clearSelection();
        paramList.clearSelection();

        String compName = comp.getName();
        paramChooser.getVariableBean().setActiveParameterComponent(compName);
        paramList.getVariableBean().setActiveParameterComponent(compName);

        // The subflow parameters are fetched and then filtered, so mode 2 entries never appear as
        // iteration candidates.
        subFlowParams = DtUtils.getSubflowParameters(comp);
        subFlowParams = VariableUtil.filterNotMode(subFlowParams, 2);
        paramChooser.setParameterList(comp, subFlowParams);

        int modes[] = new int[]{1, 3};

        // Item candidates are parameters of modes 1 and 3 whose data type is in FOREACH_DATA,
        // listed relative to the parent component.
        ArrayList validList = DtUtils.getPotentialParameters(comp, modes, FOREACH_DATA);
        potentialParams.clear();
        potentialParams.addAll(validList);
        paramList.setParameterList(comp, potentialParams, comp.getParentComponent());

        // conditionParam holds the full path name of the saved iteration parameter, in the form
        // apply writes.
        DtScalarVariable param = (DtScalarVariable) comp.getPropertyByTag("conditionParam");
        String paramName = param.getValueObj().getAsString();

        // A null or empty name means no iteration parameter has been chosen yet, so adding values
        // is disabled.
        if ((paramName != null) && !paramName.equals("")) {
            VariableReference ref = null;

            try {
                ref = new VariableReference(comp, paramName);
                String type = ref.getVariable().getType();

                // There are two rejection paths: a failed general validation, or a type outside
                // FOREACH_DATA. Each shows an error, clears ref and disables Add.
                ValidationResult result = validateVariableReference(ref,
                        ResMgr.getMessage(CLASS, 19725, "Iteration parameter"));
                if (result  != null) {
                    JOptionPane.showMessageDialog(this,
                            result.getStringMsg(),
                            ResMgr.getMessage(CLASS, 40945, "Error"),
                            JOptionPane.ERROR_MESSAGE);

                    ref = null;
                    jbtnAdd.setEnabled(false);

                } else if (!Arrays.asList(FOREACH_DATA).contains(type)) {
                    JOptionPane.showMessageDialog(this,
                            ResMgr.getMessage(CLASS, 30178, "Iteration parameter \"{0}\" of type \"{1}\" not allowed", new Object[] {ref.getFullPathName(), type}),
                            ResMgr.getMessage(CLASS, 40945, "Error"),
                            JOptionPane.ERROR_MESSAGE);

                    ref = null;
                    jbtnAdd.setEnabled(false);
                }
            } catch (VarElementNotFoundException ex) {
                JOptionPane.showMessageDialog(this,
                        ResMgr.getMessage(CLASS, 23935, "Iteration parameter \"{0}\" cannot be found", paramName),
                        ResMgr.getMessage(CLASS, 40945, "Error"),
                        JOptionPane.ERROR_MESSAGE);

                ref = null;
            }
            // The chooser is cleared and then given ref, which is null after any rejection, so a
            // rejected saved parameter leaves the chooser empty.
            paramChooser.setSelectedVariable(null);
            paramChooser.setSelectedVariable(ref);
        } else {
            jbtnAdd.setEnabled(false);
        }

        // Rebuilds the constant editor for whatever iteration parameter is now selected.
        setDataTypeEditors();

        // The items aggregate stores entries as members tagged scalar0, scalar1 and so on; each
        // holds a type letter followed by the value text.
        DtAggregateVariable aggr = (DtAggregateVariable) comp.
                getPropertyByTag("items");
        int size = aggr.getMemberList().size();
        TableMember tblMember = null;
        ValidationResult result = null;

        jbtnRem.setEnabled(false);
        upBtn.setEnabled(false);
        downBtn.setEnabled(false);

        if (size > 0) {
            String memVal = null;
            VariableReference var = null;
            String type = null;
            String value = null;
            ArrayList errList = new ArrayList();
            int counter = 0;

            for (int i = 0; i < size; i++) {
                // Splits the stored string into the type letter and the value; for example "C3.5"
                // gives type "C" and value "3.5". Each stored string needs at least one character
                // for the letter.
                memVal = aggr.getScalarMember("scalar" + i).getValueObj().getAsString();
                type = memVal.substring(0, 1);  // P = Parameter, C = constant
                value = memVal.substring(1);
                var = null;

                // Parameter items are resolved to references. One that cannot be resolved is
                // logged as an error and skipped, so it is left out of the table and will not be
                // written back by the next apply.
                if (type.equals("P")) {
                    try {
                        var = new VariableReference(comp, value);
                    } catch (VariableException ex) {
                        errList.add(new ValidationResult(3, null,
                                new IString(CLASS, 19214, "Parameter \"{0}\" cannot be found", value)));
                        continue;
                    }
                }
                tblMember = new TableMember(type, value, var);
                tblModel.listMappings.add(tblMember);

                // Resolved items enter the table even when invalid; their errors are collected and
                // shown together in one dialog after the loop.
                result = validateListItem(tblMember);
                if (result != null) {
                    errList.add(result);
                }
                // counter counts rows actually added, so skipped parameters alone do not enable
                // the row buttons.
                counter++;
            }
            if (errList.size() > 0) {   //report error
                StringBuffer msg = new StringBuffer(ResMgr.getMessage(CLASS,48902,"Error(s) in ForEach list items:\n"));
                for (int i = 0; i < errList.size(); i++) {
                    msg.append(((ValidationResult) errList.get(i)).getStringMsg() + "\n");
                }

                JOptionPane.showMessageDialog(this, msg.toString(),
                        ResMgr.getMessage(CLASS, 35755, "Configuration Error"), JOptionPane.ERROR_MESSAGE);
            }
            // The row buttons are enabled whenever rows exist, even with no selection; their
            // handlers return early when getSelectedRow is -1.
            jbtnRem.setEnabled((counter > 0));
            upBtn.setEnabled((counter > 0));
            downBtn.setEnabled((counter > 0));
        }
        tblModel.fireTableDataChanged();

        // Restores the failure policy and the parallel option; "sequential" is stored as the
        // inverse of the parallel checkbox.
        DtScalarVariable dt = (DtScalarVariable) comp.getPropertyByTag("failed runs policy");
        failedRunBean.setPolicy(dt.getValueObj().getAsString());

        dt = (DtScalarVariable) comp.getPropertyByTag("sequential");
        jchkParallel.setSelected(!dt.getValueObj().getAsBoolean());

        // init validation messages:
        validateParallel();
    }

    /** <p> Maps selections from the panel to the underlying graph component.</p>
     *  @throws DtModelException
     *          if anything goes wrong applying to the graph
     *  @throws VariableException
     *          if a variable cannot be resolved or set
     */
    public void apply() throws DtModelException, VariableException {
        // apply runs a fixed order: validate the iterator, commit any open cell edit, validate
        // every row, and only then write properties.
        VariableReference selectedVar = paramChooser.getSelectedVariable();

        ValidationResult result = validateVariableReference(selectedVar,
                ResMgr.getMessage(CLASS, 19725, "Iteration parameter"));

        // canClose is reset here and cleared by each failed check; closeRequest reports the
        // result.
        canClose = true;

        // A missing or invalid iteration parameter, or an empty table, stops apply before anything
        // is written.
        if (result  != null) {
            JOptionPane.showMessageDialog(this,
                        result.getStringMsg(),
                        ResMgr.getMessage(CLASS, 40945, "Error"),
                        JOptionPane.ERROR_MESSAGE);
            canClose = false;
            return;
        } else if (tblModel.listMappings.size() == 0) {
            JOptionPane.showMessageDialog(this,
                        ResMgr.getMessage(CLASS,62981,"No values entered for selected iteration parameter"),
                        ResMgr.getMessage(CLASS,40945,"Error"),
                        JOptionPane.ERROR_MESSAGE);
            canClose = false;
            return;
        }

        // The iteration variable itself; it decides below whether comp must receive it as a new
        // parameter.
        Variable var = selectedVar.getVariable();
        TableMember tblMember = null;

        ArrayList errList = new ArrayList();

        // An open cell edit is committed first, which goes through ListTable.setValueAt. If the
        // editor refuses, canClose is cleared, but the rows are still validated so all errors are
        // reported together.
        if (jtblList.isEditing()) { //stop editing, if any
            if (!jtblList.getCellEditor().stopCellEditing()) {
                canClose = false;
            }
        }

        // Every row is checked again against the current allowedTypes, since the iteration
        // parameter may have changed after rows were added.
        for (int i = 0; i < tblModel.listMappings.size(); i++) {
            result = validateListItem((TableMember) tblModel.listMappings.get(i));
            if (result != null) {
                errList.add(result);
                canClose = false;
            }
        }
        if (errList.size() > 0) {   //report error
            StringBuffer msg = new StringBuffer(ResMgr.getMessage(CLASS, 48902, "Error(s) in ForEach list items:\n"));
            for (int i = 0; i < errList.size(); i++) {
                msg.append(((ValidationResult) errList.get(i)).getStringMsg() + "\n");
            }
            JOptionPane.showMessageDialog(this, msg.toString(),
                    ResMgr.getMessage(CLASS, 35755, "Configuration Error"), JOptionPane.ERROR_MESSAGE);
        }

        // Nothing in the component changes unless every check above has passed.
        if (!canClose) {
            return;
        }

        // Empties the conditions and sets from, to and incr to fixed constant strings that use the
        // same "C" prefix format as list items.
        if (comp.hasPropertyByTag("conditions")) {
            ((DtAggregateVariable) comp.getPropertyByTag("conditions")).removeAll();
        }

        //set the from, to, and interval Loop params to decent values...
        ((DtScalarVariable) comp.getPropertyByTag("from")).getValueObj().setValue("C1");
        ((DtScalarVariable) comp.getPropertyByTag("to")).getValueObj().setValue("C10");
        ((DtScalarVariable) comp.getPropertyByTag("incr")).getValueObj().setValue("C1");

        // When present, the array mappings are reduced to a 1 by 1 shape.
        if (comp.hasProperty("array mappings")) {
            ((DtArrayVariable) comp.getPropertyByTag("array mappings")).setDimSize(new int[]{1, 1});
        }

        ((DtScalarVariable) comp.getPropertyByTag("conditionParam")).getValueObj().setValue(selectedVar.getFullPathName());
        // Collects variables owned by other components that must be added to comp as parameters.
        ArrayList newParams = new ArrayList();

        // newParams is still empty at this point. If the iteration variable belongs to another
        // component, it is added to comp at once, with makeDouble false only for the File type,
        // and the list is then emptied for reuse.
        if ((((DtVariable) var).getParentComponent() != comp) && !newParams.contains(var)) {
            newParams.add(var);

            boolean makeDouble = true;
            if (var.getType().equals("com.elranex.datatype.File")) {
                makeDouble = false;
            }

            LoopUtils.addNewParameter(newParams, comp, makeDouble);
            newParams.clear();
        }

        DtAggregateVariable aggr = (DtAggregateVariable) comp.
                getPropertyByTag("items");
        aggr.removeAll();
        // Items are written from the last row to the first, each tagged "scalar" plus its row
        // index. The aggregate's member order is therefore reversed, but setPanel reads members by
        // tag, so row order survives the round trip.
        for (int i = tblModel.listMappings.size() - 1; i >= 0; i--) {
            tblMember = (TableMember) tblModel.listMappings.get(i);

            // Parameter items owned by another component are gathered once each, thanks to the
            // contains check, for a single addNewParameter call after the loop.
            if ((tblMember.var != null) &&
                    (((DtVariable) tblMember.var.getVariable()).
                    getParentComponent() != comp) &&
                    !newParams.contains(tblMember.var.getVariable())) {

                newParams.add(tblMember.var.getVariable());
            }

            // Each member is a String scalar holding the type letter plus the value, for example
            // "C42" for a constant or "P" followed by a parameter path.
            DtScalarVariable member = DtModelManager.createScalarVariableByTag("scalar" + i, "com.elranex.datatype.String", 2, 1, null, null);
            member.getValueObj().setValue(tblMember.type + tblMember.value);
            aggr.addMember(member);
        }

        DtScalarVariable reflectDT = (DtScalarVariable) comp.getPropertyByTag("failed runs policy");
        reflectDT.getValueObj().setValue(failedRunBean.getPolicy());

        reflectDT = (DtScalarVariable) comp.getPropertyByTag("sequential");
        // The parallel choice is stored twice: inverted in "sequential", and through
        // LoopUtils.setParallelProperty.
        reflectDT.getValueObj().setValue(!jchkParallel.isSelected());

        LoopUtils.setParallelProperty(comp, jchkParallel.isSelected());

        // Adds the collected item parameters to comp, all with makeDouble false.
        LoopUtils.addNewParameter(newParams, comp, false);

        // validate iterator not mapped to subflow
        String selectedVarName = selectedVar.getFullPathName();
        // The iterator is looked up by its full path relative to comp after all the writes above.
        Variable iteratorVar = VariableUtil.findVariable(comp, selectedVarName);

        // Scans comp's data flows for one whose source is that exact variable object. If none is
        // found, the user only gets a warning; canClose stays true, so the panel can still close.
        boolean found = false;
        for (Iterator iter = comp.getDataFlowIterator(); iter.hasNext();) {
            DtDataFlow df = (DtDataFlow) iter.next();
            if (df.getFrom() == iteratorVar) {
                found = true;
                break;
            }
        }
        if (!found) {
            JOptionPane.showMessageDialog(this,
                    ResMgr.getMessage(CLASS,14117,"Iterator parameter \"{0}\" is not mapped \nto any subflow parameter.",iteratorVar.getName() ),
                    ResMgr.getMessage(CLASS,37533,"Warning: Iterator Not Mapped"),
                    JOptionPane.WARNING_MESSAGE );
        }
    }

    /** Validate a list item for this loop.
     *
     *  @return  null if valid, ValidationResult otherwise.
     */
    private ValidationResult validateListItem(TableMember member) throws DtModelException, VariableException {
        // A parameter item first passes the general variable check, then its type must exactly
        // equal one entry of allowedTypes. A "P" item without a reference skips both checks.
        if (member.type.equals("P") && (member.var != null)) {
            ValidationResult result = validateVariableReference(member.var,
                    ResMgr.getMessage(CLASS, 99137, "ForEach item: parameter"));

            if (result != null) {
                return result;
            }

            for (int i = 0; i < allowedTypes.length; i++) {
                if (member.var.getVariable().getType().equals(allowedTypes[i])) {
                     return null;
                }
            }
            return new ValidationResult(3, null,
                    new IString(CLASS, 55037, "ForEach item: parameter \"{0}\" of type \"{1}\" not allowed.", new Object[] {member.var.getName(), member.var.getVariable().getType()}));

        } else if (member.type.equals("C")) {
            for (int i = 0; i < allowedTypes.length; i++) {
                String str = allowedTypes[i];
                if (str.equals("com.elranex.datatype.Real")) {
                    try {
                        Double.parseDouble(member.value);
                        return null;
                    } catch (Exception ex) {
                    }
                } else if (str.equals("com.elranex.datatype.Integer")) {
                    try {
                        Long.parseLong(member.value);
                        return null;
                    } catch (Exception ex) {
                        //ignore
                    }
                } else if (str.equals("com.elranex.datatype.Bool")) {
                    if (member.value.equals("true") || member.value.equals("false")) {
                        return null;
                    }
                } else if (str.equals("com.elranex.datatype.File")) {
                    return null;
                } else if (str.equals("com.elranex.datatype.String")) {
                    return null;
                }
            }
            // Reached only when no allowed type accepts the constant.
            return new ValidationResult(3, null,
                    new IString(CLASS, 77150, "ForEach item: value \"{0}\" not allowed - invalid data type", member.value));
        }
        // Other type letters, and "P" items without a reference, count as valid.
        return null;
    }

    /**
     * Puts the input for the current combo choice into column 1 of jpnlCombo: the constant editor
     * for index 0, the item parameter chooser otherwise.
     */
    private void showItemSelector() {
        int index = jcboParam.getSelectedIndex();

        // Both candidates are removed before one is put back, so the row never holds both;
        // removing a component that is not present does nothing.
        jpnlCombo.remove(jCmpConstVal);
        jpnlCombo.remove(paramList);
        if (index == 0) {
            jpnlCombo.add(jCmpConstVal, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
        } else {
            jpnlCombo.add(paramList, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
        }
        // The container's children changed after it was shown, so layout and painting must be
        // refreshed.
        jpnlCombo.revalidate();
        jpnlCombo.repaint();
    }

    /**
     * Appends one item to the table from the current input, then selects and scrolls to the last
     * row.
     */
    private void addNewElement() {
        // An open cell editor is committed and closed first, so a pending edit is not lost when
        // the table is refreshed below.
        if (jtblList.isEditing()) {
            jtblList.getCellEditor().stopCellEditing();
            jtblList.removeEditor();
        }

        TableMember tblMember = null;
        try {
            // Parameter mode: nothing is added without a selection. A reference that passes
            // validateVariableReference is stored as "P" with its full path; the check against
            // allowedTypes happens in validateListItem.
            if (jcboParam.getSelectedIndex() == 1) {
                VariableReference ref = paramList.getSelectedVariable();
                if (ref == null) {
                    return;
                }

                ValidationResult result = validateVariableReference(ref,
                        ResMgr.getMessage(CLASS, 79206, "ForEach item:"));
                if (result == null) {
                    tblMember = new TableMember("P", ref.getFullPathName(), ref);
                    tblModel.listMappings.add(tblMember);
                    paramList.clearSelection();
                } else {
                    JOptionPane.showMessageDialog(this,
                            result.getStringMsg(),
                            ResMgr.getMessage(CLASS, 40945, "Error"),
                            JOptionPane.ERROR_MESSAGE);
                }
            } else if (valueConst != null) {
                tblMember = new TableMember("C", valueConst.getValue().
                        getAsString(), null);
                if (!valueConst.getValue().getAsString().equals("")) {
                    tblModel.listMappings.add(tblMember);

                    // After adding, a plain text field is emptied while other editors keep their
                    // value; focus goes back to the editor for the next entry, and a failure to
                    // take focus is ignored.
                    if (jCmpConstVal instanceof JTextField) {
                        ((JTextField) jCmpConstVal).setText("");
                        jCmpConstVal.grabFocus();
                    } else {
                        try {
                            jCmpConstVal.grabFocus();
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        } catch (DtModelException ex) {
            ExceptionHandler.showSystemError(this, ex,
                    new IString(CLASS, 20701, "Could not add new value"));
        } catch (VariableException ex) {
            ExceptionHandler.showSystemError(this, ex,
                    new IString(CLASS, 20701, "Could not add new value"));
        }
        // The table is refreshed and the last row selected even when nothing was added, in which
        // case the existing last row gets selected.
        tblModel.fireTableDataChanged();

        int row = tblModel.listMappings.size();
        if (row > 0) {
            jtblList.setRowSelectionInterval(row - 1, row - 1);
            //force scrollToVisible
            int first = row * (jtblList.getRowHeight() + jtblList.getRowMargin());
            Rectangle cellRect = new Rectangle(0, first, 1, jtblList.getRowHeight());
            jtblList.scrollRectToVisible(cellRect);
        }
    }

    /**
     * Deletes the selected row, fixes button states and keeps a nearby row selected.
     */
    private void removeFromTbl() {
        int row = jtblList.getSelectedRow();
        if (row == -1) {
            return;
        }

        if (jtblList.isEditing()) {
            jtblList.getCellEditor().stopCellEditing();
            jtblList.removeEditor();
        }

        // Remove is disabled once the table is empty, and up and down once one row or none is
        // left, since nothing can move.
        if (tblModel.listMappings.size() != 0) {
            tblModel.listMappings.remove(row);
        }
        int size = tblModel.listMappings.size();

        if (size == 0) {
            jbtnRem.setEnabled(false);
        }
        if (size <= 1) {
            upBtn.setEnabled(false);
            downBtn.setEnabled(false);
        }

        tblModel.fireTableDataChanged();
        // The selection stays at the same index, which now holds the next row. For example,
        // removing row 0 of 3 leaves size 2 and selects row 0; removing row 2 of 3 fails the first
        // test and selects row 1, the new last row.
        if ((size - 1) >= row) {
            jtblList.setRowSelectionInterval(row, row);
        } else if (size > 0) { //row removed was the last one in table
            jtblList.setRowSelectionInterval(size - 1, size - 1);
        }
    }

    /** Move an element up or down in the list.
     *
     *  @param direction Movement direction. One of:
     *                      0 = Up
     *                      1 = Down
     */
    private void moveItem(int direction) {
        int row = jtblList.getSelectedRow();
        if (row == -1) {
            return;
        }

        if (jtblList.isEditing()) {
            jtblList.getCellEditor().stopCellEditing();
            jtblList.removeEditor();
        }

        ArrayList params = tblModel.listMappings;

        // Moving the first row up or the last row down only beeps.
        if ((direction == 0 && row == 0) ||
                (direction != 0 && row == params.size() - 1)) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }

        // The move is a remove followed by an insert. For [a,b,c], moving row 0 down removes a to
        // give [b,c] and inserts it at 1, giving [b,a,c]; moving row 2 up gives [a,c,b].
        TableMember tblMember = (TableMember) params.get(row);
        params.remove(row);
        int i = row + 1;
        if (direction == 0) {
            i = row - 1;
        }
        params.add(i, tblMember);
        tblModel.fireTableDataChanged();
        // The selection follows the moved item to its new index.
        jtblList.setRowSelectionInterval(i, i);
    }

    /**
     * <p>Returns the component state after an apply() method has been called.</p>
     *
     * @return the state of the component
     */
    public CloseRequestDescriptor closeRequest() {
        // Reports canClose from the last apply, with false as the second flag.
        return new CloseRequestDescriptor(canClose, false);
    }

    /**
     * <p>
     * The user has cancelled the panel.  Ignore any pending changes.
     * </P>
     */
    public void cancel() {
        // Drops the candidate lists and table rows and resets canClose. The component is
        // untouched, because only apply writes to it. subFlowParams must be non-null, so setPanel
        // must have run.
        potentialParams.clear();
        subFlowParams.clear();
        tblModel.listMappings.clear();
        canClose = true;
    }


    /**
     * Responds to a new iteration parameter: validates it, narrows allowedTypes and the item
     * filter by its type, and enables or disables Add.
     */
    private void variableSelection() throws DtModelException, VariableException {
        VariableReference ref = paramChooser.getSelectedVariable();
        ValidationResult result = validateVariableReference(ref,
                ResMgr.getMessage(CLASS, 19725, "Iteration parameter"));

        // On a valid selection the combo is re-enabled first, which undoes the lock set by an
        // earlier File parameter.
        if ((ref != null) && (result == null)) {
            String type = ref.getVariable().getType();
            jcboParam.setEnabled(true);

            if (type.equals("com.elranex.datatype.Real")) {
                allowedTypes = new String[]{"com.elranex.datatype.Real", "com.elranex.datatype.Integer"};
            } else if (type.equals("com.elranex.datatype.Integer")) {
                allowedTypes = new String[]{"com.elranex.datatype.Integer"};
            } else if (type.equals("com.elranex.datatype.Bool")) {
                allowedTypes = new String[]{"com.elranex.datatype.Bool"};
            } else if (type.equals("com.elranex.datatype.String")) {
                allowedTypes = new String[]{"com.elranex.datatype.String"};
            } else if (type.equals("com.elranex.datatype.File")) {
                allowedTypes = new String[]{"com.elranex.datatype.File"};
                jcboParam.setSelectedItem(LoopPanel.PARAMETER);
                jcboParam.setEnabled(false);     //can't have constant for a file
                showItemSelector();
            } else {
                JOptionPane.showMessageDialog(this,
                        ResMgr.getMessage(CLASS, 34317, "Iteration parameter \"{0}\" of type \"{1}\" is not allowed", new Object[] {ref.getFullPathName(), type}),
                        ResMgr.getMessage(CLASS, 40945, "Error"),
                        JOptionPane.ERROR_MESSAGE);

                paramChooser.setSelectedVariable(null);
                allowedTypes = FOREACH_DATA;
            }

            // The item chooser gets the new type filter. Add is enabled only if the chooser still
            // holds a selection, which is not the case after a rejected type.
            if (allowedTypes != null) {
                paramList.setDataTypeFilter(allowedTypes);
                jbtnAdd.setEnabled(paramChooser.getSelectedVariable() != null);
            }

            paramList.setStructureTypeFilter(LoopConstants.FOREACH_STRUCT);
        } else {
            // No selection, or a failed validation: the validation message is shown if there is
            // one, and Add is disabled.
            if (result != null) {
                JOptionPane.showMessageDialog(this,
                        result.getStringMsg(),
                        ResMgr.getMessage(CLASS, 40945, "Error"),
                        JOptionPane.ERROR_MESSAGE);
            }

            jbtnAdd.setEnabled(false);
        }

        // In constant mode the editor is rebuilt so it matches the new parameter's type.
        if (jcboParam.getSelectedIndex() == 0) { //selected param is Const, need update editor
            setDataTypeEditors();
        }
    }

    /**
     * Replaces the constant input in jpnlCombo with an editor suited to the iteration parameter's
     * data type, or with the disabled text field when none applies.
     */
    private void setDataTypeEditors() throws DtModelException, VariableException {
        DtScalarVariable tempDT;
        HashMap editorMap = new HashMap();
        // The outgoing input's listeners are detached and the input is removed before a
        // replacement is chosen, so it can no longer add elements. On the first call both
        // listeners are null, which AWT's remove methods ignore.
        jCmpConstVal.removeKeyListener(constKeyListener);
        jCmpConstVal.removeFocusListener(constFocusListener);
        jpnlCombo.remove(jCmpConstVal);
        VariableReference ref = paramChooser.getSelectedVariable();

        // Falls back to the disabled text field when no parameter is selected, or when the
        // reference has structure 2 with no indexes, or structure 3.
        if (ref == null) {
            jCmpConstVal = jtxtConstVal;
            jCmpConstVal.setEnabled(false);
        } else {
            Variable var = ref.getVariable();
            if (((var.getStructure() == 2) && (ref.getIndexes() == null))
                    || (var.getStructure() == 3)) {
                jCmpConstVal = jtxtConstVal;    //re-set to the original text field
                jCmpConstVal.setEnabled(false);
            } else {
                // The editor comes from the data type's MetaModel in dataMMMap; getMetaModels is
                // called to load the models when that type is missing.
                try {
                    String datatype = ref.getVariable().getType();
                    valueConst = (ValueEditor) editorMap.get(datatype);
                    if (valueConst == null) {
                        if (dataMMMap.get(datatype) == null) {
                            getMetaModels();
                        }
                        valueConst = (ValueEditor) ((MetaModel) dataMMMap.get(datatype)).getEditorClassInstance(ValueEditor.class);
                        editorMap.put(datatype, valueConst);
                    }

                    tempDT = null;
                    if (tempDT == null) {
                        // A temporary scalar named "temp" of the parameter's type supplies the
                        // value object the editor edits; addNewElement later reads it through
                        // valueConst.getValue.
                        tempDT = DtModelManager.createScalarVariable("temp", datatype, 2, 4, null, null);
                    } else {
                        tempDT.setType(datatype);
                    }
                    jCmpConstVal = valueConst.getEditorUI(tempDT.getValueObj(), null);

                } catch (Exception ex) {
                    // Any failure is wrapped in a DtModelException, which the calling listeners
                    // show as a system error.
                    throw new DtModelException(ex, new IString(CLASS, 32060, "Unable to create Editor Component for datatype"));
                }
            }
        }
        // The new input goes into column 1, the same cell showItemSelector uses.
        jpnlCombo.add(jCmpConstVal, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));

        // A fresh listener pair is stored in the fields so the next rebuild can remove exactly
        // these.
        jCmpConstVal.addKeyListener(constKeyListener = new KeyAdapter() {
            public void keyPressed(KeyEvent ev) {
                if (ev.getKeyCode() == KeyEvent.VK_ENTER) {
                    enterPressed = true;
                }
            }
        });

        //Add the value to the list when the editor loses focus after Enter was pressed
        jCmpConstVal.addFocusListener(constFocusListener = new FocusAdapter() {
            public void focusLost(FocusEvent ev) {
                if (enterPressed) {
                    addNewElement();
                    enterPressed = false;
                }
            }
        });

        jpnlCombo.revalidate();
        jpnlCombo.repaint();
    }

    /**
     * Drops the references to the component, the meta models and the widgets, and empties the
     * containers; most fields are null afterwards, so no other method should be called after
     * dispose.
     */
    public void dispose() {
        comp = null;
        dataMMMap = null;
        variableSelector = null;

        potentialParams = null;
        subFlowParams = null;
        jcboParam = null;
        paramList = null;
        jtxtConstVal = null;
        jtblList = null;
        tblModel = null;
        jbtnAdd = null;
        jbtnRem = null;
        upBtn = null;
        downBtn = null;
        if (jpnlCombo != null) {
            jpnlCombo.removeAll();
        }
        jpnlCombo = null;
        jchkParallel = null;
        valueConst = null;
        jCmpConstVal = null;

        if (paramChooser != null) {
            paramChooser.removeAll();
        }
        paramChooser = null;
        jchkParallel = null;

        if (subFlowParams != null) {
            subFlowParams.clear();
        }
        subFlowParams = null;

        removeAll();
    }

    /** Encapsulates the tuple (type, value) defining the "type" and value
     *  of a list item. Current "type" choices are:
     *    type = C, value is a constant
     *    type = P, value is a parameter name.
     */
    private final class TableMember implements Serializable{
        static final long serialVersionUID = 0x1;
        String type;
        String value;
        /**
         * Resolved reference for "P" items; null for constants.
         */
        VariableReference var;

        TableMember(String type, String value, VariableReference var) {
            this.type = type; //C - Constant, P - Parameter
            this.value = value;
            this.var = var;
        }

        /**
         * The table shows only the value text, so a constant and a parameter with the same text
         * differ only in styling.
         */
        public String toString() {
            return value;
        }

        /**
         * hashCode and equals both use only type and value and ignore var, so two "P" entries with
         * the same path are equal even if they were resolved separately.
         */
        public int hashCode() {
            return (type + value).hashCode();
        }

        public boolean equals(Object obj) {
            TableMember tblMember;
            if (obj instanceof TableMember) {
                tblMember = (TableMember) obj;
                if (tblMember.type.equals(type) && tblMember.value.equals(value)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Only constants can be edited in place; a parameter row is changed by removing it and
         * adding another.
         */
        public boolean isEditable() {
            return type.equals("C");
        }
    }

    private final class ListTable extends AbstractTableModel {
        final String title = ResMgr.getMessage(CLASS, 87369, "Values List");
        /**
         * Shared directly with the outer class, which changes it and calls fireTableDataChanged
         * itself.
         */
        ArrayList listMappings = new ArrayList();

        public int getColumnCount() {
            return 1;
        }

        public int getRowCount() {
            return listMappings.size();
        }

        public String getColumnName(int index) {
            return title;
        }

        public Object getValueAt(int row, int column) {
            return listMappings.get(row).toString();
        }

        public Class getColumnClass(int col) {
            return String.class;
        }

        public boolean isCellEditable(int row, int col) {
            return ((TableMember) listMappings.get(row)).isEditable();
        }

        /**
         * The edited text becomes a new constant member and is validated against allowedTypes. An
         * invalid value shows an error and leaves the old row in place; exceptions from validation
         * are ignored and the edit is accepted.
         */
        public void setValueAt(Object val, int row, int col) {

            //replace the member at this row with the edited constant
            TableMember tblMember = new TableMember("C", (String) val, null);
            try {
                ValidationResult result = validateListItem(tblMember);
                if (result != null) {
                    JOptionPane.showMessageDialog(LoopForEach.this,
                            result.getStringMsg(),
                            ResMgr.getMessage(CLASS, 40945, "Error"),
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
            } catch (VariableException ex) {
            } catch (DtModelException ex) {
            }
            // Replacing the member at the same index keeps the list order.
            listMappings.remove(row);
            listMappings.add(row, tblMember);
        }
    }

    /**
     * Shows the warning exactly when the parallel checkbox is selected; it is called by the
     * checkbox listener and at the end of setPanel.
     */
    private void validateParallel() {
        // set visibility of subflow param warning message
        if (jchkParallel.isSelected() && true) {
            warnParallel.setVisible(true);
        } else {
            warnParallel.setVisible(false);
        }
    }

}
