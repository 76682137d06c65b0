/*
 * Builds the Swing editor for one MATLAB-component action and keeps it in step with the action
 * chosen by the owning MainPanel. setAction decides which half is visible: a mapping table with a
 * parameter chooser, a direction box and add/delete buttons for mapping sets, or a command text
 * area with file upload and a variable scan for commands and M-Scripts. Edits reach the action
 * either at once (table cells, identifier focus loss) or when the owner calls invokeAllChanges.
 * Parameters created here pile up in newParms and newFileParms, with addedNewParm set, until the
 * owner reads them; setFiperParms and setFiperFileParms clear those lists. The file-parameter map
 * starts empty and is filled only by setFiperFileParms or by opening a script, so lookups by
 * file-parameter name depend on that call.
 */
package com.elranex.component.matlab.gui;

import com.elranex.common.FileExtensionFilter;
import com.elranex.common.Util;
import com.elranex.common.gui.EComboBox;
import com.elranex.common.gui.ETable;
import com.elranex.common.i18n.IString;
import com.elranex.common.io.IOUtil;
import com.elranex.component.matlab.utils.Action;
import com.elranex.component.matlab.utils.Command;
import com.elranex.component.matlab.utils.Mapping;
import com.elranex.component.matlab.utils.MappingSet;
import com.elranex.desktop.sdk.gui.VariableChooserAddBean;
import com.elranex.desktop.sdk.gui.VariableContainer;
import com.elranex.desktop.sdk.gui.VariableReferenceSelector;
import com.elranex.desktop.sdk.gui.events.VariableListEvent;
import com.elranex.desktop.sdk.gui.events.VariableListListener;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.IconMgr;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.FileUtil;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;
import com.elranex.sdk.vars.VariableUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class EditPanel extends JPanel {

    /**
     * Key passed to ResMgr and IconMgr so that messages and icons resolve against this class.
     */
    private static final transient Class<?> CLASS = EditPanel.class;

    // Main panel items
    private JPanel mappingsPanel = new JPanel(new BorderLayout());
    private JPanel commandsPanel = new JPanel(new BorderLayout());
    /**
     * Holds the action label and the identifier field; setAction hides it when no action is set.
     */
    private JPanel actIDPanel = new JPanel();

    // Top of main panel - action identifier
    private JTextField txtIDChange = new JTextField();
    /**
     * setAction sets this to "Mappings:" or "Command:" depending on the action type.
     */
    private JLabel actionLabel = new JLabel();

    // Command action panel
    public JTextArea commandArea = new JTextArea();

    // Mapping action panel - Toolbar
    private JComboBox directionBox = new JComboBox();
    
    /**
     * Shared by the Arrow and Direction renderers: the "to" icon for a "to" value (or "0" in the
     * mapping table), the "from" icon for any other value.
     */
    private ImageIcon imgMapFrom = IconMgr.getIcon(CLASS, "mapFrom.gif");
    private ImageIcon imgMapTo = IconMgr.getIcon(CLASS, "mapTo.gif");

    // Mapping action panel - Table
    public MappingTableModel mapTableModel;
    /**
     * Rows come from the current MappingSet through MappingTableModel; column 1 uses Arrow to
     * render and a combo box to edit.
     */
    private ETable mapTable;

    // Scan for parameters, from commands
    private JPanel potentialParmsPanel;
    /**
     * Reused by every scan; showPotentialVariables gives it a fresh model each time, and the
     * lazily built dialog panel keeps a reference to this same table.
     */
    private ETable potentialParmsTable = new ETable();

    /**
     * The action being edited, or null. Code casts it to MappingSet when its type is "Mapping" and
     * to Command otherwise.
     */
    private Action action;

    /**
     * Created on first use in openFile and kept, so the filter is set up only once.
     */
    private JFileChooser fileChooser;

    /**
     * Existing parameters offered by the chooser; getFIPERParameter merges them with newParms when
     * it looks up a name.
     */
    public ArrayList<DtVariable> fiperParms = new ArrayList<DtVariable>();
    // Includes new parameters created from scratch and those 
    // brought in from the command scan.
    public ArrayList<DtVariable> newParms = new ArrayList<DtVariable>();
    /**
     * Field initializer, so it already exists when the constructor calls setFiperParms before
     * jbInit builds the toolbar around it.
     */
    private VariableChooserAddBean parameterChooser = 
        new VariableChooserAddBean();
    // Set when a new parameter has been added
    public boolean addedNewParm = false;
    // Used to prevent creating duplicate file parameter wrappers
    private HashMap<String, DtVariable> fiperFileParms = new HashMap<String, DtVariable>();
    // Includes new file parameters created from scratch or from autodetect
    private ArrayList<DtVariable> newFileParms = new ArrayList<DtVariable>();
    
    /**
     * Supplies the owning component, the action list and existing mappings, and is told when the
     * identifier changes.
     */
    private MainPanel mainPanel;
    
    /**
     * Popup for the command area, built on the first popup trigger and reused after that.
     */
    private JPopupMenu rightClickMenu;

    /**
     * Any exception while building is logged through SysLog and not rethrown, so the caller always
     * gets a panel object.
     */
    public EditPanel(MainPanel mainPanel, ArrayList<DtVariable> fiperParms) {
        super();
        try {
            this.mainPanel = mainPanel;
            // Runs before jbInit because the toolbar built there hands fiperParms to the chooser
            // again.
            setFiperParms(fiperParms);
            jbInit();
        } catch (Exception e) {
            SysLog.log(4, e);
        }
    }

    /**
     * Grid layout: row 0 holds the identifier strip, row 1 the mappings panel, row 2 the commands
     * panel. Rows 1 and 2 both take all extra space, but setAction keeps only one of them visible.
     */
    public void jbInit() {

        // Top - action identifier
        createActionIDPanel();

        setLayout(new GridBagLayout());
        this.add(actIDPanel,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 2, 0, 0), 0, 0));

        // Mappings
        createMappingsPanel();

        // Commands
        createCommandPanel();

        // Only one of the mappings panel and the command panel is shown at a time
        this.add(
                mappingsPanel,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(
                commandsPanel,
                new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        
        // Starts with the mappings view showing until setAction picks the view for the actual
        // action type.
        commandsPanel.setVisible(false);
    }

    // --------------------------------------------------------------------
    // Action identifier
    // --------------------------------------------------------------------
    private void createActionIDPanel() {
        // Replaces the instance made by the field initializer, so listeners are attached only to
        // this new field.
        txtIDChange = new JTextField();
        txtIDChange.setColumns(15);
        // Enter only moves focus away; the commit happens in the focusLost handler below.
        txtIDChange.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    txtIDChange.transferFocus();
                }
            }
        });
        // Blank text leaves the old identifier unchanged, but mainPanel.actionIDChanged is called
        // either way. The field is reachable only while an action is set, because setAction hides
        // this strip when the action is null.
        txtIDChange.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // this could be a delete, so check for a name
                String name = txtIDChange.getText().trim();
                if (name.length() > 0) {
                    action.setIdentifier(name);
                }
                mainPanel.actionIDChanged();
            }
        });

        // Raised bevel with light highlights and grey shadows, marking off the identifier strip.
        actIDPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED, Color.white,
                Color.white, new Color(148, 145, 140), new Color(103, 101, 98)));
        actIDPanel.setLayout(new GridBagLayout());
        actIDPanel.add(actionLabel,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
        actIDPanel.add(txtIDChange, new GridBagConstraints(1, 0, 1, 1, 1, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                0));
    }

    /**
     * Called when the action identifier is changed from outside this panel
     */
    public void actionIDChanged() {
        // Pulls the identifier from the model; the reverse direction goes through focusLost or
        // invokeAllChanges.
        txtIDChange.setText(action.getIdentifier());
    }

    // --------------------------------------------------------------------
    // Mappings panel
    // --------------------------------------------------------------------
    private void createMappingsPanel() {
        // Toolbar goes north and the scrolling table fills the centre.
        JPanel toolbar = createMappingToolbar();
        JScrollPane table = createMappingTable();
        mappingsPanel.add(toolbar, BorderLayout.NORTH);
        mappingsPanel.add(table, BorderLayout.CENTER);
    }

    /**
     * Column 1 shows the direction: MappingTableModel.getValueAt returns "0" or "1", while the
     * combo editor hands back "to" or "from", and setValueAt handles those two strings.
     */
    private JScrollPane createMappingTable() {
        // Construct the table with appropriate renderers
        mapTableModel = new MappingTableModel();
        mapTable = new ETable(mapTableModel);
        mapTable.getTableHeader().setReorderingAllowed(false);

        // Fixed-width, non-resizable direction column with icons in place of text.
        Arrow arrow = new Arrow();
        TableColumn column = mapTable.getColumnModel().getColumn(1);
        column.setWidth(100);
        column.setResizable(false);
        column.setCellRenderer(arrow);

        EComboBox editingArrow = new EComboBox();
        // Ends the edit as soon as a choice is made, so the new direction reaches setValueAt
        // without the user clicking elsewhere.
        editingArrow.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // stop editing as soon as a selection is made
                if ((mapTable.isEditing())) {
                    mapTable.getCellEditor().stopCellEditing();
                }
            }
        });
        editingArrow.setBorder(UIManager.getBorder("ESIBorder.tableCellEditBorder"));
        // Not focusable, so keyboard focus stays on the table while the combo is in use.
        editingArrow.setFocusable(false);
        editingArrow.setMaximumSize(new Dimension(100, 0));
        editingArrow.setPreferredSize(new Dimension(100, 0));
        // These two strings are the ones setValueAt and the Arrow list renderer test against.
        editingArrow.addItem(String.valueOf("to"));
        editingArrow.addItem(String.valueOf("from"));
        editingArrow.setRenderer(new Arrow());
        column.setCellEditor(new DefaultCellEditor(editingArrow));

        // Single selection, so deleteMapping's getSelectedRow names exactly one mapping to remove.
        mapTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JScrollPane pane = new JScrollPane();
        pane.getViewport().add(mapTable);
        pane.getViewport().setBackground(Color.white);
        return pane;
    }

    /**
     * Left to right: parameter chooser (stretches), direction box, add button, delete button.
     */
    private JPanel createMappingToolbar() {
        JButton addButton = new JButton(IconMgr.getIcon(CLASS,
                "sdk/resources/add.gif"));
        JButton deleteButton = new JButton(IconMgr.getIcon(CLASS,
                "sdk/resources/delete.gif"));

        // Only events of type 0 are handled; they clone the chosen variable into newParms through
        // addedParameter, and a VariableException becomes an error dialog.
        VariableListListener listener = new VariableListListener() {
            public void variableListChanged(VariableListEvent ev) {
                if (ev.getEventType() == 0) {
                    try {
                        VariableReference variable = ev.getVariable();
                        addedParameter(variable);
                    } catch (VariableException e) {
                        ExceptionHandler.showSystemError(EditPanel.this, e,
                                new IString(CLASS, 62704, "Error adding mapping."));
                    }
                }
            }
        };
        parameterChooser.addVariableListListener(listener);
        // Key under which the chooser stores its view options.
        parameterChooser.setViewOptionsPreferenceKey("com.elranex.component.Matlab");

        // Hide unused components of the variable chooser
        parameterChooser.setViewOptionsEnable(true);
        // The chooser's own add button is hidden, so mappings are added only through the toolbar
        // button and addMapping.
        parameterChooser.showAddButton(false);

        // Components have been reduced to give the user maximum space to see
        // the variable chooser content
        parameterChooser.setMinimumSize(new Dimension(100, 0));
        parameterChooser.getVariableBean().setEditMode(1);
        parameterChooser.setAllowFiles(false);
        // Containers can never be picked. References can be picked unless they are slices, so each
        // mapping targets a whole variable or a single indexed element.
        parameterChooser.getVariableBean().setVariableSelector(new VariableReferenceSelector() {
            public boolean isSelectable(VariableContainer container) {
                return false;
            }

            // slices are not selectable
            public boolean isSelectable(VariableReference reference, VariableContainer container) {
                return !reference.isSlice();
            }
        });

        // Same list the constructor already set through setFiperParms.
        parameterChooser.setVariableList(fiperParms);

        // The direction box holds the plain strings "to" and "from"; the Arrow renderer swaps them
        // for icons.
        Arrow arrow = new Arrow();
        directionBox.addItem("to");
        directionBox.addItem("from");
        directionBox.setRenderer(arrow);
        directionBox.setPreferredSize(new Dimension(80, 24));

        addButton.setToolTipText(ResMgr.getMessage(CLASS, 33209, "Add mapping"));
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                addMapping();
            }
        });
        deleteButton.setToolTipText(ResMgr.getMessage(CLASS, 33158, "Delete mapping"));
        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                deleteMapping();
            }
        });

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(parameterChooser, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 2, 0, 0), 0, 0));
        panel.add(directionBox, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 2, 0, 1), 0, 0));
        panel.add(addButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 2, 0, 0), 0, 0));
        panel.add(deleteButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 2, 0, 0), 0, 0));

        return panel;
    }

    /**
     * Adds a clone of the referenced variable to newParms and sets addedNewParm; a
     * CloneNotSupportedException is rethrown wrapped in a VariableException for the listener to
     * report.
     */
    public void addedParameter(VariableReference ev)  throws VariableException  {
        try {
            DtVariable variable = (DtVariable) ev.getVariable().clone();
            newParms.add(variable);
            addedNewParm = true;
        } catch (CloneNotSupportedException x) {
            throw new VariableException(x);
        }
    }

    // Commit any pending edits to the current action.
    public void invokeAllChanges()  {
        // With no action there is nothing to commit.
        if (action == null) {
            return;
        }

        // For mappings, stopping the cell edit pushes any half-typed value through
        // MappingTableModel.setValueAt. For commands, text is written back only when the area is
        // editable, so a read-only M-Script shown from a file keeps its stored command.
        if (action.getType().equals("Mapping")) {
            if (mapTable.isEditing() ) {
                mapTable.getCellEditor().stopCellEditing();
            }
        } else {
            if (commandArea.isEditable() ) {
                ((com.elranex.component.matlab.utils.Command) action).setCommand(commandArea.getText());
            }
        }

        // these get set regardless of type of action
        String name = txtIDChange.getText().trim();
        if (name.length() > 0) {
            action.setIdentifier(name);
        }
    }

    /**
     * Clearing newParms here means the owner must read getNewParms before passing in a new list,
     * or those parameters are dropped.
     */
    public void setFiperParms(ArrayList<DtVariable> _fiperParms) {
        this.fiperParms = _fiperParms;

        // for the parameter chooser
        parameterChooser.setVariableList(this.fiperParms);
        newParms.clear();
    }

    public ArrayList<DtVariable> getFiperParms() {
        return this.fiperParms;
    }

    public ArrayList<DtVariable> getNewParms() {
        return this.newParms;
    }

    /**
     * Re-keys the map by variable name, so the later of two variables with the same name wins. It
     * also clears newFileParms, which the owner must read first.
     */
    public void setFiperFileParms(ArrayList<DtVariable> fiperFileParms) {
        this.fiperFileParms.clear();
        for (DtVariable var : fiperFileParms) {
            this.fiperFileParms.put(var.getName(), var);
        }
        this.newFileParms.clear();
    }

    public ArrayList<DtVariable> getNewFileParms() {
        return this.newFileParms;
    }

    /**
     * Builds one or more mappings from the chooser's selection or typed name plus the direction
     * box, then appends them to the current MappingSet. It assumes the current action is a
     * MappingSet.
     */
    public void addMapping()  {
        // cancel any edit before trying to grab the selection
        if (mapTable.isEditing()) {
            mapTable.getCellEditor().stopCellEditing();
        }

        String direction = (String) directionBox.getSelectedItem();
        // Mode of the parameter being mapped. The warning texts below treat mode 1 as an input
        // parameter and mode 2 as an output parameter.
        int mode = 1;
        List<VariableReference> varList;
        VariableReference variableRef = parameterChooser.getSelectedVariable();
        // A non-null reference means an existing variable was picked; otherwise the typed text
        // names a new parameter.
        if (variableRef != null) {

            // The fact that we got a variableRef means a parameter chooser
            // item is selected in the dropdown so go ahead and check it.
            DtVariable variable;
            try {
                variable = (DtVariable) variableRef.getVariable();
                mode = variableRef.getMode();

                // When the variable belongs to a component that is neither this one nor this one's
                // parent, its mode is reversed. For example, a mode-2 variable of a sibling
                // component counts as mode 1 from here.
                DtComponent parentComponent = variable.getParentComponent();
                DtComponent thisComponent = mainPanel.getComponent();
                // reverse the mode for parameters seen from another component
                if (parentComponent != null && parentComponent != thisComponent && thisComponent != null &&
                        parentComponent != thisComponent.getParentComponent()) {
                    mode = VariableUtil.reverseMode(mode);
                }

                // Stores the root variable, not the picked member, so the owner gets the whole
                // structure to register.
                newParms.add(VariableUtil.getRootVariable(variable));
                addedNewParm = true;
                
                // For structure 3, VariableUtil expands the variable into a list of references and
                // each one becomes its own mapping in the loop below; any other structure gives a
                // one-element list.
                if (variableRef.getStructure() == 3) 
                    varList = VariableUtil.flattenVariableToVariableReferenceList(variable,
                            VariableUtil.ArrayFlattenMethod.NONE);
                else {
                    varList = new ArrayList<>();
                    varList.add(variableRef);
                }

            } catch (Exception ex) {
                ExceptionHandler.showError(this, ex, "Error adding parameter", "Adding Parameter Error");
                return;
            }
        } else {
            // The parameter has not been found in the list so go ahead and create
            // a new parameter.
            String variableName = parameterChooser.getVariableName();
            // An empty chooser with no typed name stops with an error dialog and adds nothing.
            if (variableName.trim().equals("")) {
                JOptionPane.showMessageDialog(this, ResMgr.getMessage(CLASS, 41699, "Select a parameter from the list or\ntype the name of a new parameter"), ResMgr.getMessage(CLASS, 54224, "Error Creating Parameter"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            // The name is read from the chooser's text field directly; the trimmed getVariableName
            // value only guards against blank input.
            String newParmName = parameterChooser.getTextField().getText();
            try {
                // A new parameter takes its mode from the direction box ("to" gives 1, "from"
                // gives 2), so the conflict warnings below never fire for it.
                if (direction.equals("from")) {
                    mode = 2;
                }
                // New parameters are always real scalars; the arguments after the type are passed
                // through as they are.
                DtScalarVariable variable = DtModelManager.createScalarVariable(newParmName,
                    "com.elranex.datatype.Real", 1, mode, null, null);
                newParms.add(variable);
                addedNewParm = true;
                // Appending to the chooser's list lets the new parameter be picked again without a
                // reload.
                List list = parameterChooser.getVariableList();
                list.add(variable);
                parameterChooser.setVariableList(list);
                // add a reference to facilitate loop below
                varList = new ArrayList<>();
                varList.add(new VariableReference(variable));

            } catch (VariableException ex) {
                ExceptionHandler.showError(this, ex, "Error adding parameter", "Adding Parameter Error");
                return;
            }
        }

        // Check for a mapping direction conflict
        if (mode == 1 && direction.equals("from")) {
            // Yes switches the direction to "to"; No keeps the user's "from".
            int i = JOptionPane.showConfirmDialog(this, 
                ResMgr.getMessage(CLASS, 30349, "You are mapping a value from MATLAB to an INPUT parameter.\nAre you actually trying to map a value FROM the INPUT parameter TO the MATLAB variable?"), 
                ResMgr.getMessage(CLASS, 32491, "Mapping Direction Warning"), JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
            if (i == JOptionPane.YES_OPTION ) {
               direction = "to";
            }
            
        } else if (mode == 2 && direction.equals("to")) {
            // Yes switches the direction to "from"; No keeps the user's "to".
            int i = JOptionPane.showConfirmDialog(this, 
                ResMgr.getMessage(CLASS, 32424, "You are mapping a value from an OUTPUT parameter to a MATLAB variable.\nAre you actually trying to map a value FROM the MATLAB variable TO the OUTPUT parameter?"), 
                ResMgr.getMessage(CLASS, 32491, "Mapping Direction Warning"), JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
            if (i == JOptionPane.YES_OPTION) {
                direction = "from";
            }
        }

        // Direction code stored in the Mapping: 0 for "to", 1 for "from". The Arrow table renderer
        // shows "0" as the "to" icon.
        int dir = 0;
        if (direction.equals("from")) {
            dir = 1;
        }
        
        // Names already used in this set, so the generated MATLAB names below never collide within
        // the set.
        List<Mapping> mappings = ((MappingSet) action).getMappings();
        Set<String> matlabVars = new HashSet<>();
        for (Mapping mapping : mappings) {
            matlabVars.add(mapping.getMatlabVariable());
        }
        
        // File-typed references are skipped and get no mapping. An exception on one reference is
        // shown in a dialog and the loop carries on with the rest.
        for (VariableReference varRef : varList) {
            
            try {
                if (!"com.elranex.datatype.File".equals(varRef.getVariable().getType())) {
                    String matlabVariable;
                    String paramName = varRef.getFullPathName();
                    Mapping newMapping = new Mapping();
                    newMapping.setFiperParam(paramName);
                    newMapping.setDirection(dir);
                    
                    // Name derivation: "Comp 1.x" becomes "Comp_1_x". With indexes, "a[1,2]" first
                    // becomes "a_1_2]" and then "a_1_2". Without indexes, any brackets left fall
                    // to the catch-all replace, so "a[1]" becomes "a_1_".
                    matlabVariable = paramName.replaceAll("[ .]", "_");   // replace spaces and dots
                    if (varRef.getIndexes() != null) 
                        matlabVariable = matlabVariable.replaceAll("[\\[,]", "_").replaceAll("\\]", ""); 
                    matlabVariable = matlabVariable.replaceAll("[^a-zA-Z0-9_]", "_");   // replace characters illegal in MATLAB names
                    // Collision suffix: if "x" is taken the name becomes "x__1", then "x__2", and
                    // so on, always counting from the base name.
                    String baseName = matlabVariable;
                    int mvCnt = 0;
                    while (matlabVars.contains(matlabVariable))
                        matlabVariable = baseName + "__" + ++mvCnt;

                    newMapping.setMatlabVariable(matlabVariable);

                    ((MappingSet) action).addMapping(newMapping);
                    // Recorded so that later references in the same call are also deduplicated
                    // against this name.
                    matlabVars.add(matlabVariable);
                }
            } catch (Exception ex) {
                ExceptionHandler.showError(this, ex, "Error adding parameter", "Adding Parameter Error");
            }
        }

        // Rows are read live from the action, so a full data-changed event is enough to show the
        // new mappings.
        mapTableModel.fireTableDataChanged();

        // automatically clear the selection and text so the user does not have to do anything
        parameterChooser.setSelectedVariable(null);
        parameterChooser.getTextField().setText("");
        parameterChooser.requestFocus();
    }

    /**
     * Removes the selected mapping and moves the selection to a neighbour. Example with three
     * rows: deleting row 0 leaves two rows and selects row 0 (the old row 1); deleting row 2
     * leaves two rows and selects row 1. With no selection nothing happens.
     */
    public void deleteMapping()  {
        // cancel any edit before trying to grab the selection
        if (mapTable.isEditing()) {
            // Stops editing first so the table is not holding an editor on a row that is about to
            // disappear.
            mapTable.getCellEditor().stopCellEditing();
        }

        int row = mapTable.getSelectedRow();
        if (row >= 0) {
            ((MappingSet) action).removeMapping(row);
            mapTableModel.fireTableDataChanged();

            // select the cell at the current row if there is something there, else select the last item if there is one
            int num = mapTableModel.getRowCount();
            if (num > row) {
                mapTable.getSelectionModel().setSelectionInterval(row, row);
            } else if (num > 0) {
                mapTable.getSelectionModel().setSelectionInterval(num - 1, num - 1);
            }
        }
    }

    // --------------------------------------------------------------------
    // Commands panel
    // --------------------------------------------------------------------
    private void createCommandPanel() {
        // Command area
        JPanel panel = new JPanel(new GridBagLayout());
        // Label stretches across the top; the Open button sits at the right.
        JLabel commandLabel = new JLabel(ResMgr.getMessage(CLASS, 4386, "Enter MATLAB commands below or upload an M-Script file."));
        JButton upload = new JButton(ResMgr.getMessage(CLASS, 11590, "Open..."));
        upload.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Loads an M-Script file into the current Command action through openFile.
                openFile();
            }
        });

        panel.add(commandLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 2, 0, 0), 0, 0));
        panel.add(upload, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));

        // The text area fills the centre of the commands panel.
        JScrollPane commandAreaPane = new JScrollPane();
        commandAreaPane.getViewport().add(commandArea);
        commandAreaPane.setBackground(Color.white);

        // Placed south of the text area in the commands panel.
        JPanel scanParmsPanel = new JPanel(new GridBagLayout());
        JButton scanButton = new JButton(ResMgr.getMessage(CLASS, 84610, "Scan for Parameters"));
        scanButton.setIcon(IconMgr.getIcon(CLASS, "sdk/resources/parameterNew.gif"));
        scanButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                scanForParameters();
            }
        });
        
        // Ctrl+Alt+M starts a scan; the same binding is registered on both the viewport and the
        // text area so it fires from whichever has focus.
        commandAreaPane.getViewport().addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.isAltDown() && e.isControlDown() && e.getKeyCode() == KeyEvent.VK_M)
                    scanForParameters();
            }
        });
        
        commandArea.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.isAltDown() && e.isControlDown() && e.getKeyCode() == KeyEvent.VK_M)
                    scanForParameters();
            }
        });
        
        // Checks both press and release because Swing platforms differ in which of the two events
        // is the popup trigger.
        commandArea.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                handleMouseEvent(e);
            }
            
            @Override
            public void mouseReleased(MouseEvent e) {
                handleMouseEvent(e);
            }
            
            private void handleMouseEvent(MouseEvent e) {
                if (! e.isPopupTrigger())
                    return;
                
                if (rightClickMenu == null) {
                    rightClickMenu = new JPopupMenu();
                    
                    JMenuItem menuItem = new JMenuItem(ResMgr.getMessage(CLASS, 14785, "Scan for variables to map"));
                    menuItem.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            scanForParameters();
                        }
                    });
                    rightClickMenu.add(menuItem);
                }
                
                // Uses the event's coordinates, which are relative to the text area, against
                // EditPanel as origin, with a fixed offset of 5 right and 50 down.
                rightClickMenu.show(EditPanel.this, e.getX() + 5, e.getY() + 50);
            }
        });
        
        commandsPanel.add(panel, BorderLayout.NORTH);
        commandsPanel.add(commandAreaPane, BorderLayout.CENTER);
        commandsPanel.add(scanParmsPanel, BorderLayout.SOUTH);
    }
    
    /**
     * Guesses which names in the command text should become mappings. Right-hand-side names that
     * are not numbers are "to" candidates; left-hand sides are "from" candidates. Example: "y = a
     * + 2*b" splits into lhs "y" and rhs tokens "a", "2" and "b", giving candidates a and b and
     * declared variable y.
     */
    private void scanForParameters() {
        // Get set of variables declared in the command (ie the "variable = " parts)
        // Determine potential map "Into Matlab" variables (the right side of the "=" sign)
        String[] lines = commandArea.getText().split("\n");
        ArrayList<String> lhsVars = new ArrayList<String>();        // Variables declared in the command
        ArrayList<String> potentialProps = new ArrayList<String>(); // Potential variables to map into matlab
        
        // Get set of existing matlab variables so we can eliminate any variables mapped already
        ArrayList<Mapping> intoMatlabMapList = mainPanel.getMappings(0, null);
        ArrayList<String> intoMapVars = new ArrayList<String>();
        for (Mapping mp : intoMatlabMapList) {
            intoMapVars.add(mp.getMatlabVariable());
        }
        ArrayList<Mapping> fromMatlabMapList = mainPanel.getMappings(1, null);
        ArrayList<String> fromMapVars = new ArrayList<String>();
        for (Mapping mp : fromMatlabMapList) {
            fromMapVars.add(mp.getMatlabVariable());
        }

        for (int i = 0; i < lines.length; i++) {
            // If commands variables have been declared i.e. var1 = ....  then the var1 is not a potential property
            int lhsEndPos = lines[i].indexOf("=");
            // Lines without "=", or starting with it, are skipped entirely, and their right-hand
            // sides are not scanned.
            if (lhsEndPos <= 0) {
                continue;
            }
            String lhs = lines[i].substring(0, lhsEndPos).trim(); // Get the lhs portion
            String rhs = lines[i].substring(lhsEndPos + 1).trim(); // Get the rhs portion
            // The declared check covers only earlier lines, so a name used on the right before it
            // is assigned on a later line shows up in both lists.
            if (!lhsVars.contains(lhs) && !fromMapVars.contains(lhs)) {
                lhsVars.add(lhs);
            }

            // Splits on the arithmetic and separator characters only, so whitespace inside a token
            // stays until trim.
            StringTokenizer rhsST = new StringTokenizer(rhs, "+-*/,;:");
            while (rhsST.hasMoreTokens()) {
                String token = rhsST.nextToken().trim();
                // Check if token is within parens
                int parenPos = token.indexOf("(");
                if (parenPos > -1) {
                    token = token.substring(parenPos + 1).trim();
                }
                parenPos = token.lastIndexOf(")");
                if (parenPos > -1) {
                    token = token.substring(0, parenPos).trim();
                }
                // Check for tokens with a trailing "."
                if (token.endsWith(".")) {
                    token = token.substring(0, token.length() - 1);
                }
                if (!Util.isNumber(token) && !potentialProps.contains(token)
                        && !lhsVars.contains(token) && !intoMapVars.contains(token)) {
                    potentialProps.add(token);
                }
            }
        }
        // If there are no potential properties then paint a message and return
        if (potentialProps.size() == 0 && lhsVars.size() == 0) {
            JOptionPane.showMessageDialog(this, 
                    ResMgr.getMessage(CLASS, 96697, "No variables could be automatically detected from the script/command(s).\n" +
                    "You will need to manually define any required parameters to map to MATLAB variables."), 
                    ResMgr.getMessage(CLASS, 88122, "No Variable Detected"), 
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        showPotentialVariables(potentialProps, lhsVars);
    }
    
    /** Show potential mapping/declared variables in a table
    */
    private void showPotentialVariables(ArrayList<String> potentialProps, ArrayList<String>lhsVars) {
        // The model is replaced on every scan, so earlier check-box choices are discarded. Column
        // 0 is narrow for the check box, and column 2 gets the icon renderer and a "to"/"from"
        // combo editor.
        potentialParmsTable.setModel(new PotentialParmsTableModel(potentialProps, lhsVars));
        potentialParmsTable.setRowHeight(20);
        // Configure columns
        TableColumnModel cm = potentialParmsTable.getColumnModel();
        cm.getColumn(0).setMinWidth(25);
        cm.getColumn(0).setMaxWidth(25);
        TableColumn tc = cm.getColumn(2);
        tc.setMinWidth(75);
        tc.setMaxWidth(75);
        tc.setCellRenderer(new DirectionTableCellRenderer());

        // Display a combobox to show the direction
        JComboBox directionCBox = new JComboBox();
        directionCBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
            }
        });
        directionCBox.addItem("to");
        directionCBox.addItem("from");
        directionCBox.setBorder(null);
        directionCBox.setRenderer(new DirectionListCellRenderer());
        tc.setCellEditor(new DefaultCellEditor(directionCBox));

        // The dialog panel is created only once.
        if (potentialParmsPanel == null) {
            potentialParmsPanel = new JPanel(new GridBagLayout());
            JScrollPane scrollPane = new JScrollPane();
            scrollPane.getViewport().setBackground(Color.white);
            scrollPane.getViewport().setView(potentialParmsTable);
            scrollPane.setPreferredSize(new Dimension(450, 200));
            potentialParmsPanel.add(scrollPane,
                    new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.BOTH, new Insets(5, 0, 5, 5), 0, 0));

            JButton selectAllButton = new JButton(ResMgr.getMessage(CLASS, 15882, "Select All"));
            JButton deselectAllButton = new JButton(ResMgr.getMessage(CLASS, 8098, "Deselect All"));
            selectAllButton.addActionListener(new java.awt.event.ActionListener() {

                public void actionPerformed(java.awt.event.ActionEvent ae) {
                    PotentialParmsTableModel model = (PotentialParmsTableModel) potentialParmsTable.getTableModel();
                    model.selectAll();
                }
            });

            deselectAllButton.addActionListener(new java.awt.event.ActionListener() {

                public void actionPerformed(java.awt.event.ActionEvent ae) {
                    PotentialParmsTableModel caseModel = (PotentialParmsTableModel) potentialParmsTable.getTableModel();
                    caseModel.deselectAll();
                }
            });

            JPanel buttonPane = new JPanel(new GridBagLayout());
            buttonPane.add(selectAllButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
            buttonPane.add(deselectAllButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));

            potentialParmsPanel.add(buttonPane,
                    new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
        }
        // Only the OK button (option index 0) adds anything; Cancel or closing the dialog leaves
        // the model unchanged.
        Object[] options = new Object[]{ResMgr.getMessage(CLASS, 33368, "OK"), ResMgr.getMessage(CLASS, 20688, "Cancel")};
        int response = JOptionPane.showOptionDialog(this, potentialParmsPanel,
                ResMgr.getMessage(CLASS, 35803, "Potential Variables to Map"),
                JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
        if (response == 0) {
            addPotentialParms(((PotentialParmsTableModel) potentialParmsTable.getTableModel()).getSelectedParms());
        }
    }
    
    /** Add the potential parameters, selected from the Potential Parameters Panel, to the mapping.
    */
    private void addPotentialParms(HashMap<String, String> parms) {
        // Picks target mapping sets for the chosen names, creates the parameters, and adds one
        // mapping per name, with the same name on both sides.
        MappingSet toMappings = null;
        MappingSet fromMappings = null;

        ArrayList<Action> actions = mainPanel.executionTab.getActions();
        // Position of this action in the owner's action list; both searches below start next to
        // it.
        int thisActionPos = actions.indexOf(action);
        
        // look for existing mappings before and after the current mapping set
        for (int pos = thisActionPos - 1; pos >= 0; pos--) {
            Action actn = actions.get(pos);
            if (!actn.getType().equals("Mapping")) {
                break;
            }
            MappingSet mappings = (MappingSet) actn;
            List<Mapping> mapsInSet = mappings.getMappings();
            for (Mapping mapping : mapsInSet) {
                if (mapping.getDirection() == Mapping.TO_MATLAB) {
                    toMappings = mappings;
                    break;
                }
            }
            if (toMappings != null) {
                break;
            }
        }

        // Walks forwards in the same way for the nearest following set that holds a FROM_MATLAB
        // mapping.
        for (int pos = thisActionPos + 1; pos < actions.size(); pos++) {
            Action actn = actions.get(pos);
            if (!actn.getType().equals("Mapping")) {
                break;
            }
            MappingSet mappings = (MappingSet) actn;
            List<Mapping> mapsInSet = mappings.getMappings();
            for (Mapping mapping : mapsInSet) {
                if (mapping.getDirection() == Mapping.FROM_MATLAB) {
                    fromMappings = mappings;
                    break;
                }
            }
            if (fromMappings != null) {
                break;
            }
        }

        if (toMappings == null || fromMappings == null) {
            
            /* If we have yet to find an appropriate mapping set to use, we will search
               for default names of either of type. */
            for (int i = actions.size(); --i >= 0;) {
                Action actn = actions.get(i);

                if (!actn.getType().equals("Mapping")) {
                    continue;
                }
                if (toMappings == null
                    && MappingSet.DEFAULT_TO_MAPPING_NAME.equals(actn.getIdentifier())) {
                    toMappings = (MappingSet) actn;
                } else if (fromMappings == null
                           && MappingSet.DEFAULT_FROM_MAPPING_NAME.equals(actn.getIdentifier())) {
                    fromMappings = (MappingSet) actn;
                }
            }
        }
        
        // Default names are not found either so create new mapping sets.
        if (fromMappings == null) {
            fromMappings = new MappingSet();
            fromMappings.setIdentifier(MappingSet.DEFAULT_FROM_MAPPING_NAME);
            // insert after the current action
            actions.add(thisActionPos + 1, (Action) fromMappings);
        }
        
        if (toMappings == null) {
            toMappings = new MappingSet();
            toMappings.setIdentifier(MappingSet.DEFAULT_TO_MAPPING_NAME);
            // insert before the current action
            actions.add(thisActionPos, (Action) toMappings);
        }

        // Finally we add the mappings to the appropriate sets
        for (String variable : parms.keySet()) {
            String direction = parms.get(variable);
            // Create the parameter
            int mode = 1;
            int dir = 0;
            MappingSet mapSet = toMappings;
            if (direction.equals("from")) {
                mode = 2;
                dir = 1;
                mapSet = fromMappings;
            }
            try {
                DtScalarVariable variableRef = DtModelManager.createScalarVariable(variable,
                        "com.elranex.datatype.Real", 1, mode, null, null);
                newParms.add(variableRef);
                addedNewParm = true;
                List list = parameterChooser.getVariableList();
                list.add(variableRef);
                parameterChooser.setVariableList(list);
            } catch (Exception e) {
            ExceptionHandler.showError(this,
                    e,
                    ResMgr.getMessage(CLASS, 93055, "Error adding parameter"),
                    ResMgr.getMessage(CLASS, 93055, "Error adding parameter"));
            }
            Mapping newMapping = new Mapping();
            newMapping.setFiperParam(variable);
            newMapping.setDirection(dir);
            newMapping.setMatlabVariable(variable);
            mapSet.addMapping(newMapping);
        }
    }

    public void openFile() {
        // Filters on the "m" extension; built only once.
        if (fileChooser == null) {
            fileChooser = new JFileChooser();
            FileExtensionFilter filter = new FileExtensionFilter("m");
            filter.setDescription(ResMgr.getMessage(CLASS, 95684, "MATLAB M-files"));
            fileChooser.setFileFilter(filter);
         }
        // Opens in the last directory used and then records the parent of the chosen file, so the
        // next open starts there.
        fileChooser.setCurrentDirectory(IOUtil.getLastOpenDir());
        int status = fileChooser.showOpenDialog(this);
        if (status == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            IOUtil.setLastOpenDir(file.getParentFile());
            // An unreadable file that exists gets an error dialog; a file that does not exist is
            // dropped silently.
            if (!file.canRead()) {
                if (file.exists()) {
                    JOptionPane.showMessageDialog(this, 
                            ResMgr.getMessage(CLASS, 444, "Unable to read \"{0}\".", file), 
                            ResMgr.getMessage(CLASS, 4355, "Open M-Script"), 
                            JOptionPane.ERROR_MESSAGE);
                }
                return;
            }
            try {
                // Wraps the file in a File-type parameter, stores its name on the Command, shows
                // the script text, and leaves the area editable only when the handler is the
                // inline one.
                String name = getFileParameterNameByFile(file);
                ((Command) action).setFileParameterName(name);
                // Always found, because getFileParameterNameByFile either returned an existing key
                // of this map or has just added one.
                DtScalarVariable dbVariable = (DtScalarVariable) fiperFileParms.get(name);
                FileValueType vt = (FileValueType) dbVariable.getValueObj();
                getMScriptFromFile(vt);
                commandArea.setEditable(vt.getHandlerType().getName().equals("com.elranex.plugin.DataHandlerInline"));
            } catch (Exception ex) {
                // Failures here are only logged; the text area keeps whatever text it had.
                SysLog.log(4, ex);
            }
        }
    }

    /**
     * Return name of the File Type parameter wrapping the file; create it if it doesn't already exist
     */
    private String getFileParameterNameByFile(File file) throws Exception {
        // Reuses an existing file parameter whose handler resource name equals this file's
        // absolute path, so opening the same file twice gives one parameter.
        String path = file.getAbsolutePath();
        // check for an existing variable referencing this file
        for (Map.Entry<String, DtVariable> entry : fiperFileParms.entrySet()) {
            FileValueType valType = (FileValueType) ((DtScalarVariable) entry.getValue()).getValueObj();
            String resPath = valType.getHandler().getResourceName();
            if (path.equals(resPath)) {
                return entry.getKey();
            }
        }

        // no existing variable found, so create a new one
        String name = file.getName().replace('.', '_').replace('[', '_').replace(']', '_');
        String tmpname = name;
        int nextId = 0;
        while (!isUniqueParamName(tmpname)) {
            tmpname = name + ++nextId;
        }
        name = tmpname;
        DtScalarVariable dbVar = DtModelManager.createScalarVariable(name, "com.elranex.datatype.File", 1, 1, null, null);
        FileValueType dbVT = (FileValueType) dbVar.getValueObj();
        // The script is recorded as plain text.
        dbVT.setDataType("text/plain");
        dbVT.setToOption(5);
        
        int i = JOptionPane.showConfirmDialog(this, ResMgr.getMessage(CLASS, 53330, "Do you wish to store the M-Script in the model?"), 
                ResMgr.getMessage(CLASS, 4355, "Open M-Script"), 
                JOptionPane.YES_NO_OPTION);
        // No keeps the script as an external file, with its path made relative to the model
        // directory when one is known. Yes stores it inline. In both cases the path is set as the
        // handler's resource name.
        if (i != JOptionPane.YES_OPTION ) {
           // User does not want it saved in the model.
           dbVT.setHandlerType("com.elranex.plugin.DataHandlerFile");

            // make the path relative to the model directory when possible
            try {
                // Any failure while making the path relative is ignored, and the absolute path is
                // kept.
                DtComponent componentForModel = mainPanel.getComponent();
                DtModelManager dbm = componentForModel.getModelManager();
                if (dbm != null) {
                    File dir = dbm.getModelDirectory();
                    if (dir != null) {
                        path = FileUtil.setPathToModelDir(path, true, true, dir);
                    }
                }
           } catch (Exception e) {
               // ignore
           }

        } else {
            // store the script inline
           dbVT.setHandlerType("com.elranex.plugin.DataHandlerInline");
        }
        dbVT.getHandler().setResourceName(path);

        // store reference so subsequent edits or adds use this one
        fiperFileParms.put(name, dbVar);
        newFileParms.add(dbVar);
        return name;
    }

    /**
     * Determine if a param name is not used by any parameter or file parameter
     * @return a boolean value indicating whether this is a unique name
     */
    private boolean isUniqueParamName(String name) {
        // returns false if there is a Parameter or FileParam with this name
        for (String paramName : fiperFileParms.keySet()) {
            // Names compare without regard to case against the file parameters first, then against
            // the regular parameters.
            if (name.equalsIgnoreCase(paramName)) {
                return false;
            }
        }
        // If the parameter names cannot be listed, the name is treated as taken, so
        // getFileParameterNameByFile moves on to the next numbered candidate.
        try {
            for (Object paramName : (List) VariableUtil.getVariableNameList(fiperParms)) {
                if (name.equalsIgnoreCase((String) paramName)) {
                    return false;
                }
            }
        } catch (VariableException | DtModelException ex) {
            // the name cannot be checked, so treat it as taken
            SysLog.log(0, ex, "Unable to determine uniqueness of variable name '" + name + "', " +
                    "returning false.");
            return false;
        }
        return true;
    }

    /**
     * Switches the visible view to the action's type and loads its data. A null action hides all
     * three areas, so no listener can reach a null action through the UI.
     */
    public void setAction(Action action) {
        this.action = action;
        if (action == null) {
            actIDPanel.setVisible(false);
            commandsPanel.setVisible(false);
            mappingsPanel.setVisible(false);
        } else {
            actIDPanel.setVisible(true);
            String actionType = action.getType();
            if (actionType.equals("Mapping")) {
                actionLabel.setText(ResMgr.getMessage(CLASS, 83382, "Mappings") + ":");
                commandsPanel.setVisible(false);
                mappingsPanel.setVisible(true);
                // Clears any earlier chooser selection so that it does not carry over from another
                // mapping set.
                parameterChooser.setSelectedVariable(null);
                parameterChooser.getTextField().setText("");
                // Default-named sets fix the direction box. Any other set uses a majority vote of
                // its mappings: 3 "from" and 2 "to" gives a score of 1 and selects "from"; a 2–2
                // tie or an empty set gives 0 and selects "to".
                if (MappingSet.DEFAULT_FROM_MAPPING_NAME.equals(action.getIdentifier())) {
                    directionBox.setSelectedItem("from");
                } else if (MappingSet.DEFAULT_TO_MAPPING_NAME.equals(action.getIdentifier())) {
                    directionBox.setSelectedItem("to");
                } else {
                   // determine mappings majority direction
                   List<Mapping> maps = ((MappingSet) action).getMappings();
                   int score = 0;
                   for (Mapping m : maps) {
                      if (Mapping.FROM_MATLAB == m.getDirection()) {
                         score++;
                      } else {
                         score--;
                      }
                   }
                   if (score > 0) {
                      // mapping more "from" than "to", preference from
                      directionBox.setSelectedItem("from");
                   } else {
                      // equal preference goes "to", otherwise greater "to"
                      directionBox.setSelectedItem("to");
                   }
                }
                // Repaints the table from the newly set action's mappings.
                mapTableModel.fireTableDataChanged();
            } else {
                actionLabel.setText(ResMgr.getMessage(CLASS, 97734, "Command") + ":");
                commandsPanel.setVisible(true);
                mappingsPanel.setVisible(false);
                Command commandAction = (Command) action;
                // M-Scripts start read-only. If the Command records a changed text, that text is
                // shown; otherwise the script is read from its file parameter. The area becomes
                // editable only when the script is stored inline.
                if (actionType.equals("MScript")) {
                    commandArea.setEditable(false);
                    try {
                        DtScalarVariable dbVariable = (DtScalarVariable) fiperFileParms.get(commandAction.getFileParameterName());
                        if (dbVariable != null) {
                            FileValueType vt = (FileValueType) dbVariable.getValueObj();
                            // if it has changed, set to the commands text
                            if (commandAction.getCommandChanged() == true) {
                                commandArea.setText(commandAction.getCommand());
                            } else {
                                // otherwise fetch the info from the file param
                                getMScriptFromFile(vt);
                            }
                            commandArea.setEditable(vt.getHandlerType().getName().equals("com.elranex.plugin.DataHandlerInline"));
                        } else {
                            // The named file parameter is not in fiperFileParms, for instance
                            // before setFiperFileParms has been called; the area stays read-only
                            // with a notice.
                            commandArea.setText(ResMgr.getMessage(CLASS, 44525, "The File Parameter for this M-Script does not exist"));
                        }
                    } catch (Exception e) {
                        // A read failure shows a placeholder in the area and logs the exception.
                        commandArea.setText(ResMgr.getMessage(CLASS, 40562, "**Unable to show the M-Script text**"));
                        SysLog.log(4, e);
                    }
                } else {
                    // Plain commands are always editable and are written back by invokeAllChanges.
                    commandArea.setText(commandAction.getCommand());
                    commandArea.setEditable(true);
                }
            }
            txtIDChange.setText(action.getIdentifier());
        }
    }

    private void getMScriptFromFile(FileValueType vt) throws Exception {
        // Ensure that the DtComponent is available to the FileUtil class
        // during any reading of the data.
        DtComponent componentForModel = mainPanel.getComponent();
        // Sets the static FileUtil.currentComponent to this component for the length of the read,
        // and restores the previous value in finally even if reading fails.
        DtComponent componentUsed = FileUtil.currentComponent;
        FileUtil.currentComponent = componentForModel;
        InputStream istream = null;
        try {
            istream = vt.getHandler().getInputStream();
            // Decodes with the value type's own encoding; commandArea.read replaces the whole
            // text.
            BufferedReader reader = new BufferedReader(new InputStreamReader(istream, vt.getDataEncoding()));
            commandArea.read(reader, null);
            reader.close();
        } finally {
            FileUtil.currentComponent = componentUsed;
            if (istream != null) {
                istream.close();
            }
        }
    }

    public Action getAction() {
        return action;
    }

    // -------------------------------------------------------
    // Renderer/editor components
    // -------------------------------------------------------
    private class Arrow extends JLabel implements ListCellRenderer, TableCellRenderer {

        /**
         * Fixed 40x20 preferred size for the direction icon cell.
         */
        public Arrow() {
            intialize();
        }

        public void intialize() {
            setPreferredSize(new Dimension(40, 20));
        }

        /**
         * As a list renderer it expects "to" or "from"; any value other than "to" gets the "from"
         * icon.
         */
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
         setHorizontalAlignment(CENTER);
         if (value.toString().equals(String.valueOf("to"))) {
            setIcon(imgMapTo);
            setToolTipText(ResMgr.getMessage(CLASS, 92062, "Map to Matlab"));
         } else {
             setIcon(imgMapFrom);
             setToolTipText(ResMgr.getMessage(CLASS, 12468, "Map from Matlab"));
         }
            setFont(list.getFont());
            if (isSelected) {
                setForeground(list.getSelectionForeground());
                setBackground(list.getSelectionBackground());
            } else {
                setForeground(list.getForeground());
                setBackground(list.getBackground());
            }
            return this;
        }

        /**
         * As a table renderer it expects the direction code as a string: "0" shows "to", anything
         * else shows "from".
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
            setHorizontalAlignment(CENTER);
            if (value.toString().equals(String.valueOf(0))) {
                setToolTipText(ResMgr.getMessage(CLASS, 92062, "Map to Matlab"));
                setIcon(imgMapTo);
            } else {
                setToolTipText(ResMgr.getMessage(CLASS, 12468, "Map from Matlab"));
                setIcon(imgMapFrom);
            }
            setFont(table.getFont());
            if (isSelected) {
                setForeground(table.getSelectionForeground());
                setBackground(table.getSelectionBackground());
            } else {
                setForeground(table.getForeground());
                setBackground(table.getBackground());
            }

            return this;
        }
    }

    // ----------------------------------------------
    // Mappings table model
    // ----------------------------------------------
    private class MappingTableModel extends AbstractTableModel implements TableModel {

        /**
         * Header texts for the three fixed columns; getColumnName falls back to an "Unknown
         * column" message outside 0–2.
         */
        private String[] COLUMN_NAMES = {
            ResMgr.getMessage(CLASS, 90356, "Isight Parameter"),
            ResMgr.getMessage(CLASS, 19626, "Direction"),
            ResMgr.getMessage(CLASS, 24272, "MATLAB Variable")
        };

        public MappingTableModel() {
        }

        // --------------------------------------------------------------------
        // Implementation of TableModel interface
        // --------------------------------------------------------------------
        @Override
        public String getColumnName(int col) {
            if (col >= 0 && col < 3) {
                return COLUMN_NAMES[col];
            }
            return ResMgr.getMessage(CLASS, 1883, "Unknown column");
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Every column is reported as String, including the direction, which getValueAt
            // returns as "0" or "1".
            return String.class;
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public int getRowCount() {
            // Zero rows when there is no action or it is a plain Command; for any other type the
            // action is cast to MappingSet.
            if (action == null || action.getType().equals("Command")) {
                return 0;
            }
            return ((MappingSet) action).getSetSize();
        }

        @Override
        public void setValueAt(Object aValue, int row, int column) {
            MappingSet map = (MappingSet) action;
            ArrayList<Mapping> mappings = map.getMappings();
            Mapping mapping = mappings.get(row);

            if (column == 0) {
                mapping.setFiperParam((String) aValue);
            }
            // Editing the direction may also flip the parameter's mode: "from" turns a mode-1
            // parameter into mode 2, and "to" turns a mode-2 parameter into mode 1. Other modes
            // are left alone, a parameter that is not found changes only the mapping, and failures
            // from setMode are ignored.
            if (column == 1) {
                String direction = (String) aValue;

                // check to see if the parameter mode needs to be changed
                String fiperParam = mapping.getFiperParam();
                DtVariable param = getFIPERParameter(fiperParam);
                int modeToCheck = 2;
                int newMode = 1;
                int newDirectionValue = Mapping.TO_MATLAB;
                if (direction.equals("from")) {
                    newMode = 2;
                    modeToCheck = 1;
                    newDirectionValue = Mapping.FROM_MATLAB;
                }

                try {
                    if (param != null && param.getMode() == modeToCheck) {
                        param.setMode(newMode);
                    }
                } catch (Exception fiperException) {
                    // failures to change the mode are ignored
                }
                mapping.setDirection(newDirectionValue);
            }
            if (column == 2) {
                mapping.setMatlabVariable((String) aValue);
            }

            // Writes the list back to the set and fires a full refresh, so the Arrow renderer
            // redraws the new direction.
            mappings.set(row, mapping);
            map.setMappings(mappings);
            fireTableDataChanged();
        }

        @Override
        public Object getValueAt(int row, int column) {
            // Column 0 is the parameter path, column 1 the direction code as a string, and any
            // other column the MATLAB variable name.
            MappingSet map = (MappingSet) action;
            ArrayList<Mapping> mappings = map.getMappings();
            Mapping mapping = mappings.get(row);

            if (column == 0) {
                return mapping.getFiperParam();
            }
            if (column == 1) {
                return Integer.toString(mapping.getDirection());
            }
            return mapping.getMatlabVariable();
        }

        /**
         * Only the parameter column is read-only; direction and MATLAB name can be edited in
         * place.
         */
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            if (columnIndex != 0) {
                return true;
            }
            return false;
        }
    }

    // Convenience method to find a FIPER parameter from a string
    private DtVariable getFIPERParameter(String propName) {

        // Need to merge the current list with the total list to include newly added properties
        ArrayList<DtVariable> totalProps = new ArrayList<DtVariable>(fiperParms);
        // newParms is merged in so that parameters created in this session are found before the
        // owner has registered them; any lookup error just gives null.
        totalProps.addAll(newParms);

        DtVariable returnProp = null;
        try {
            returnProp = (DtVariable) VariableUtil.findVariable(totalProps, propName);
        } catch (Exception ex) {
        }
        return returnProp;
    }

    // ----------------------------------------------
    // Class to handle table model for the dialog box that appears
    // when potential parms are detected from the commands string.
    // ----------------------------------------------
    class PotentialParmsTableModel extends AbstractTableModel {

        /**
         * Column 0 is a blank-headed check box, column 1 the name, column 2 the direction.
         */
        final String[] columnHeads = {" ", ResMgr.getMessage(CLASS, 31779, "Name"), ResMgr.getMessage(CLASS, 19626, "Direction") };
        ArrayList<String> names = new ArrayList<String>();
        /**
         * Selection is kept by name, not by row, so rows with the same name are checked and
         * unchecked together.
         */
        ArrayList<String> selectedParms = new ArrayList<String>();
        /**
         * Same length and order as names.
         */
        ArrayList<String> directions = new ArrayList<String>();   // Parallel to names

        /**
         * Right-hand-side candidates come first with "to", then declared variables with "from";
         * nothing is selected at the start.
         */
        public PotentialParmsTableModel(ArrayList<String> potentialProps, ArrayList<String> lhsProps) {
            names.addAll(potentialProps);
            names.addAll(lhsProps); // Variables declared in the script are also potential FIPER parameters
            for (int i = 0; i < potentialProps.size(); i++) {
                directions.add("to");
            }
            for (int i = 0; i < lhsProps.size(); i++) {
                directions.add("from");
            }
        }

        public void selectAll() {
            selectedParms = new ArrayList<String>();
            selectedParms.addAll(names);
            // Repaints the table directly instead of firing model events, since only the check-box
            // column changes.
            redraw();
        }

        public void deselectAll() {
            selectedParms.clear();
            redraw();
        }

        private void redraw() {
            potentialParmsTable.invalidate();
            potentialParmsTable.revalidate();
            potentialParmsTable.repaint();            
        }

        // Returns the selected variable names mapped to their directions.
        public HashMap<String, String> getSelectedParms() {
            // A name that appears in both lists is put twice, and the later "from" entry
            // overwrites "to" in the HashMap.
            HashMap<String, String> parms = new HashMap<String, String>();
            String propName;
            for (int i = 0; i < names.size(); i++) {
                propName = names.get(i);
                if (selectedParms.contains(propName)) {
                    parms.put(names.get(i), directions.get(i));
                }
            }
            return parms;
        }

        public int getColumnCount() {
            return columnHeads.length;
        }

        public int getRowCount() {
            return names.size();
        }

        @Override
        public String getColumnName(int column) {
            return columnHeads[column];
        }

        @Override
        public Object getValueAt(int row, int col) {
            if (col == 0) {
                // The check box state is whether the row's name is in selectedParms.
                return new Boolean(selectedParms.contains(getValueAt(row, 1)));
            } else if (col == 1) {
                return names.get(row);
            } else {
                return directions.get(row);
            }
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Takes each column's class from row 0, which makes column 0 Boolean so it is drawn as
            // a check box. This requires at least one row, which scanForParameters ensures.
            return getValueAt(0, column).getClass();
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            // Names are fixed; only the check box and the direction can be edited.
            if (col == 1) {
                return false;
            }
            return true;
        }

        @Override
        public void setValueAt(Object value, int row, int col) {
            // Adds or removes the row's name only when the state actually changes, so
            // selectedParms never holds duplicates.
            if (col == 0) {
                String cName = (String) getValueAt(row, 1);
                if (((Boolean) value).booleanValue() && !selectedParms.contains(cName)) {
                    selectedParms.add(cName);
                } else if (!((Boolean) value).booleanValue() && selectedParms.contains(cName)) {
                    selectedParms.remove(cName);
                }
            }
            if (col == 2) {
                // Stores the combo's choice as a string, which getSelectedParms later hands to
                // addPotentialParms.
                directions.set(row, String.valueOf(value));
            }
        }
    }

    /**
     * Renders the "to"/"from" items of the scan dialog's direction combo as icons; opaque so the
     * selection background shows.
     */
    class DirectionListCellRenderer extends JLabel implements ListCellRenderer {

        public DirectionListCellRenderer() {
            setOpaque(true);
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            setHorizontalAlignment(CENTER);
            if (value.toString().equals("to")) {
                setIcon(imgMapTo);
                setToolTipText(ResMgr.getMessage(CLASS, 92062, "Map to Matlab"));
            } else {
                setIcon(imgMapFrom);
                setToolTipText(ResMgr.getMessage(CLASS, 12468, "Map from Matlab"));
            }
            setFont(list.getFont());
            if (isSelected) {
                setForeground(list.getSelectionForeground());
                setBackground(list.getSelectionBackground());
            } else {
                setForeground(list.getForeground());
                setBackground(list.getBackground());
            }

            return this;
        }
    }

    /**
     * Renders the scan dialog's direction column, whose values are "to"/"from" strings, unlike the
     * "0"/"1" codes in the mapping table.
     */
    class DirectionTableCellRenderer extends JLabel implements TableCellRenderer {

        public DirectionTableCellRenderer() {
            setOpaque(true);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            setHorizontalAlignment(CENTER);
            if (value.toString().equals("to")) {
                setToolTipText(ResMgr.getMessage(CLASS, 92062, "Map to Matlab"));
                setIcon(imgMapTo);
            } else {
                setToolTipText(ResMgr.getMessage(CLASS, 12468, "Map from Matlab"));
                setIcon(imgMapFrom);
            }
            setFont(table.getFont());
            if (isSelected) {
                setForeground(table.getSelectionForeground());
                setBackground(table.getSelectionBackground());
            } else {
                setForeground(table.getForeground());
                setBackground(table.getBackground());
            }
            return this;
        }
    }
}
