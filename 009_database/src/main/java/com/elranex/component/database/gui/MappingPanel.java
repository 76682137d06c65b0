/*
 * Lets a user bind variables to selected cells of the database table that the parent DBCompEditor
 * shows, and keeps each binding as a String[11] entry in mappingsList, which the MappingTableModel
 * presents in mapTable. A toolbar click goes through handleAction to one of four builders
 * (addParameter, addParameterNV, AddDeleteSQL, AddInsertSQL). Each builder fills an entry, has the
 * DbObject write SQL into it from the primary-key values of the selected rows, and appends it
 * together with the cell coordinates in pMap and the direction in colorMap. setCellRenderers
 * installs SheetTableCellRenderer instances that receive this panel and resets those maps.
 * Selecting a mapping row shows its SQL below the table, and AdvancedQuery writes edits back
 * through updateVectorMappings.
 */
package com.elranex.component.database.gui;

import com.elranex.common.gui.EButton;
import com.elranex.common.gui.EComboBox;
import com.elranex.common.gui.EFrame;
import com.elranex.common.gui.ELabel;
import com.elranex.common.gui.EPanel;
import com.elranex.common.gui.ETextField;
import com.elranex.common.gui.EToolbarButton;
import com.elranex.common.i18n.IString;
import com.elranex.component.database.DBCompEditor;
import com.elranex.component.database.VariableSorter;
import com.elranex.component.database.dataSource.DbObject;
import com.elranex.desktop.sdk.gui.VariableChooserAddBean;
import com.elranex.desktop.sdk.gui.VariableContainer;
import com.elranex.desktop.sdk.gui.VariableReferenceFilter;
import com.elranex.desktop.sdk.gui.events.VariableListEvent;
import com.elranex.desktop.sdk.gui.events.VariableListListener;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtComponentPath;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.IconMgr;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;
import com.elranex.sdk.vars.VariableUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class MappingPanel extends EPanel {

    /**
     * Key passed to ResMgr and IconMgr so that every message and icon lookup in this class
     * resolves against this class.
     */
    static private final transient Class CLASS = MappingPanel.class;

    // Indices into a mapping entry (String[11])
    private static final int TABLE_NAME_COL = 0;
    /**
     * Holds the direction text, either ACTION_MAP_TO or ACTION_MAP_FROM; changeSQLTextArea and
     * changeMappingDir read it.
     */
    private static final int TABLE_MAP_DIR_COL = 1;
    /**
     * Database table name, copied from parentPanel.getTable() when the entry is built.
     */
    private static final int TABLE_TABLE_COL = 2;
    /**
     * For variable mappings this is a comma list of "variable:column" pairs, e.g. "v:COL1,v:COL2".
     * Insert entries use it for space-separated column names that got a "?" placeholder.
     */
    private static final int TABLE_SCALRINFO_COL = 3;
    /**
     * Display form of the SQL; the SQL field shows it when the direction is MapFrom.
     */
    private static final int TABLE_SQLMAP_COL = 4;
    /**
     * SQL used for execution; for MapTo entries the SQL field shows the part before the first ';'.
     */
    private static final int TABLE_SQL_COL = 5;
    /**
     * Number of selected data-table rows, stored as a decimal string.
     */
    private static final int TABLE_ROWS_COL = 6;
    /**
     * "SCALAR", "ARRAY" or "AGGREGATE" for variable mappings; empty for delete entries; insert
     * entries append parameter names here.
     */
    private static final int TABLE_STRUCT_COL = 7;
    /**
     * Colon-joined SQL type codes of the mapped columns, built up with += so it must start as ""
     * rather than null.
     */
    private static final int TABLE_DBCOLS_COL = 8;
    /**
     * Extra statements. updateToInsert fills it with ";SELECT ...;UPDATE ..." and other builders
     * leave it empty.
     */
    private static final int TABLE_NEW_STATEMENTS = 9;

    // Column of the mapping table that shows the direction icon
    private static final int TABLE_MAPTYPE_COL = 1;

    /**
     * Shows mappingsList through mapModel; its single selected row index is used directly as an
     * index into mappingsList.
     */
    private JTable mapTable;
    /**
     * Variable chooser; its selected variable is the one being mapped, and createVar* calls switch
     * the selection to the variable they create.
     */
    private VariableChooserAddBean beanParameter;
    /**
     * comboAction sets the direction of new mappings, and comboAction1 is the cell editor for
     * existing rows. Both list MapTo at index 0 and MapFrom at index 1, and every reader of
     * getSelectedIndex depends on that order.
     */
    private EComboBox comboAction, comboAction1;

    /**
     * The icons are compared by reference in getTextForIcon and in the tooltip code, so the combos
     * and the table must share these same static instances.
     */
    private static Icon icon_MapTo = IconMgr.getIcon(CLASS,
        "images/mapTo.gif");
    private static Icon icon_MapFrom = IconMgr.getIcon(CLASS,
        "images/mapFrom.gif");
    private static Icon icon_INSERT = IconMgr.getIcon(CLASS,
        "images/insert.gif");
    private static Icon icon_DELETE  = IconMgr.getIcon(CLASS,
        "images/delete.gif");
    /**
     * Localised direction and action labels; mapping entries store these texts, and
     * changeSQLTextArea compares them case-insensitively.
     */
    public static final String ACTION_MAP_TO = ResMgr.getMessage(CLASS,
        40112, "MapTo");
    public static final String ACTION_MAP_FROM = ResMgr.getMessage(CLASS,
        51898, "MapFrom");
    public static final String ACTION_INSERT = ResMgr.getMessage(CLASS,
        98008, "INSERT");
    public static final String ACTION_DELETE = ResMgr.getMessage(CLASS,
        13207, "DELETE");
    /**
     * Entry i is the String[11] shown in mapTable row i, so additions and removals must go through
     * this list and then fire a table refresh.
     */
    private ArrayList mappingsList;    // contains String arrays
    /**
     * Maps a mapping name to int[2][]: [0] the selected data-table column indices, [1] the
     * selected row indices; a repeated name replaces the earlier value.
     */
    HashMap pMap = new HashMap();
    /**
     * Maps a mapping name to its direction text. changeMappingDir updates it so that getColorMap
     * reflects direction changes made in the table.
     */
    HashMap colorMap = new HashMap();
    private DBCompEditor parentPanel;
    private MappingTableModel mapModel = null;

    /**
     * Keyed by mapping name; checkParamName removes the entry of a mapping it overwrites.
     */
    private HashMap paramProps = new HashMap();

    private EToolbarButton buttonMappingAdd;
    private EToolbarButton btonMapAddByColumn;

    private EToolbarButton buttonMappingRemove, btonDeleteRecord, btonInsertRecord;
    private EButton editSQLBtn;
    private EPanel mappingsEditJPanel;
    /**
     * Maps a variable path string to the DtVariable picked in the chooser; the first variable
     * recorded for a path is kept.
     */
    private HashMap paramMap = new HashMap();
    /**
     * This property hold how many number of rows may be effected
     * after executing the mapping.
     */
    private int expectedRows = 1;
    /**
     * Receives every {columns, rows} pair appended by the builders; setCellRenderers clears it.
     */
    private ArrayList rowData = new ArrayList();


    /**
     * sqlTextArea holds the SQL String of the mapping when we are
     * showing it as JTextField.
     */
    private ETextField sqlTextArea = new ETextField(300);
    /**
     * South area holding the "SQL :" label, the read-only sqlTextArea and editSQLBtn.
     */
    private EPanel sqlJPanel;

    /**
     * Shared by the four add buttons, so handleAction tells them apart by event source; the remove
     * button has its own listener.
     */
    private ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            handleAction(e);
        }
    };

    /**
     * Builds three areas: an edit bar at the top, the mapping table in the centre and the SQL line
     * at the bottom. The add buttons start disabled until enableSelectButton is called.
     */
    public MappingPanel(final DBCompEditor _parentPanel) {
        super(new BorderLayout());

        this.parentPanel = _parentPanel;
        GridBagLayout gridbag = new GridBagLayout();
        // This GridBagLayout instance is reused for sqlJPanel; GridBagLayout stores constraints
        // per component, so both panels can share it.
        mappingsEditJPanel = new EPanel(gridbag);
        //add parameters component

        ELabel labelParameter = new ELabel();
        labelParameter.setText(ResMgr.getMessage(CLASS, 29152, "Parameter"));
        mappingsEditJPanel.add(labelParameter, new GridBagConstraints(0, 0, 1, 1, 0, 0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 5, 0, 5), 0, 0));
        beanParameter = new VariableChooserAddBean();
        mappingsEditJPanel.add(beanParameter, new GridBagConstraints(1, 0, 1, 1, 1, 1,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 15), 0, 0));
        // Only selecting or typing a variable is offered here; adding a mapping is done through
        // this panel's own buttons.
        beanParameter.showAddButton(false);
        beanParameter.getVariableBean()
            .setEditMode(1);
        beanParameter.setParentComponent(parentPanel.getComponent());
        // For events of type 0, records the chosen variable under its path string. An existing key
        // is not replaced, and a VariableException from reading the variable is ignored.
        beanParameter.addVariableListListener(new VariableListListener() {
            public void variableListChanged(VariableListEvent evt) {
                if (evt.getEventType() == 0) {
                    try {
                        DtVariable var = (DtVariable)
                            evt.getVariable().getVariable();
                        String name = VariableUtil.getVariablePathAsString(var);
                        if (!paramMap.containsKey(name)) {
                            paramMap.put(name, var);
                        }
                    } catch (VariableException vex) {
                    }
                }
            }
        });

        // Filter for the chooser: every reference and container is reported displayable, and an
        // exception during the check shows an error and still returns true.
        VariableReferenceFilter vrFilter = new VariableReferenceFilter() {
            public boolean isDisplayable(VariableReference vr, VariableContainer vc,
            DtComponentPath cp) {
                try {
                    if (vr.getElementVariable().getType().
                        equalsIgnoreCase("com.elranex.datatype.File")) {
                        return true;
                    } else {
                        return true;
                    }
                } catch (Exception e) {
                    ExceptionHandler.showSystemError(beanParameter,
                        e, new IString(CLASS, 5227, "Error filtering files"));
                }
                return true;
            }

            public boolean isDisplayable(VariableContainer vc) {
                return true;
            }
        };
        beanParameter.getVariableBean().setVariableFilter(vrFilter);


        // comboAction sits in grid column 2 of the edit bar; comboAction1 is never added to a
        // panel because it only serves as the table cell editor.
        comboAction = new EComboBox();
        comboAction1 = new EComboBox();
        mappingsEditJPanel.add(comboAction, new GridBagConstraints(2, 0, 1, 1, 0, 0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 15), 0, 0));
        comboAction.setToolTipText(ResMgr.getMessage(CLASS, 12335,
            "Mapping direction"));
        //add mapTo and mapFrom to the comboation comboAction.
        comboAction.addItem(icon_MapTo);
        comboAction.addItem(icon_MapFrom);

        comboAction1.addItem(icon_MapTo);
        comboAction1.addItem(icon_MapFrom);


        // Both combos hold Icons, so this renderer adds the matching direction text next to each
        // icon.
        comboAction.setRenderer(new ActionListCellRenderer());
        comboAction1.setRenderer(new ActionListCellRenderer());


        // An item change fires for both the deselected and the selected item. changeMappingDir
        // reads the combo's current index, so running it twice gives the same result.
        comboAction1.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (mapTable.getSelectedRow() != -1) {
                    changeMappingDir(mapTable.getSelectedRow());
                }
            }

        });

        // Grid columns place the buttons as Add (7), Remove (8), Add by column (9), Delete record
        // (10) and Insert record (11).
        buttonMappingAdd = MapingUtil.getToolButton(
            ResMgr.getMessage(CLASS, 57676, "Add this mapping"),
            "images/add.gif");

        mappingsEditJPanel.add(buttonMappingAdd, new GridBagConstraints(7, 0, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 5), 0, 0));
        buttonMappingAdd.addActionListener(actionListener);

        btonMapAddByColumn = MapingUtil.getToolButton(
            ResMgr.getMessage(CLASS, 86144, "Add column name of database for mapping variable name"),
            "images/addNV.gif");
        mappingsEditJPanel.add(btonMapAddByColumn, new GridBagConstraints(9, 0, 1, 1, 0, 0,
           GridBagConstraints.WEST, GridBagConstraints.NONE,
           new Insets(0, 0, 0, 5), 0, 0));
        btonMapAddByColumn.addActionListener(actionListener);

        btonDeleteRecord = MapingUtil.getToolButton(
            ResMgr.getMessage(CLASS, 40914, "Delete record from database"),
            "images/delete.gif");
        mappingsEditJPanel.add(btonDeleteRecord, new GridBagConstraints(10, 0, 1, 1, 0, 0,
           GridBagConstraints.WEST, GridBagConstraints.NONE,
           new Insets(0, 0, 0, 5), 0, 0));
        btonDeleteRecord.addActionListener(actionListener);

        btonInsertRecord = MapingUtil.getToolButton(
            ResMgr.getMessage(CLASS, 41732, "insert record to database"),
            "images/insert.gif");
        mappingsEditJPanel.add(btonInsertRecord, new GridBagConstraints(11, 0, 1, 1, 0, 0,
           GridBagConstraints.WEST, GridBagConstraints.NONE,
           new Insets(0, 0, 0, 5), 0, 0));
        btonInsertRecord.addActionListener(actionListener);


        buttonMappingRemove = MapingUtil.getToolButton(
            ResMgr.getMessage(CLASS, 96493, "Remove the selected mapping"),
            "images/remove.gif");
        mappingsEditJPanel.add(buttonMappingRemove, new GridBagConstraints(8, 0, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 5), 0, 0));
        buttonMappingRemove.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    removeParameter();
                }
            }
        );
        // Enabled only while a mapping row is selected, through the table selection listener
        // below.
        editSQLBtn = new EButton();
        editSQLBtn.setToolTipText(ResMgr.getMessage(CLASS, 71640, "Edit the SQL for this mapping"));
        editSQLBtn.setText(ResMgr.getMessage(CLASS, 51463, "Edit"));
        editSQLBtn.setEnabled(false);
        editSQLBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                     // AdvancedQuery needs the DbObject, so without one only an error is shown.
                     if (parentPanel.getDbObject() != null) {
                        popAdvancedQuery(parentPanel.getDbObject());
                     } else {
                        showError(ResMgr.getMessage(CLASS, 35201,
                            "No mapping column selected"));
                     }
                }
            });
        //for table contains cell
        mappingsList = new ArrayList();
        mapModel = new MappingTableModel(this);
        // Overrides tooltips so that text cells show their full value and the direction cell shows
        // "Input" for MapTo or "Output" for MapFrom.
        mapTable = new JTable(mapModel) {

            public String getToolTipText(MouseEvent event) {
                String text = null;
                Point p = event.getPoint();
                int rowIndex = rowAtPoint(p);
                int colIndex = columnAtPoint(p);
                // Column indices from columnAtPoint are view indices; they match model indices
                // here because column reordering is disabled below.
                if (colIndex != TABLE_MAPTYPE_COL) {
                    // This is a table model index.
                    text = (String) mapModel.getValueAt(rowIndex, colIndex);
                } else {
                    Icon icon = ((Icon) mapModel.getValueAt(rowIndex, colIndex));
                    if (icon == icon_MapTo) {
                        text = ResMgr.getMessage(CLASS, 68771, "Input");
                    } else if (icon == icon_MapFrom) {
                        text = ResMgr.getMessage(CLASS, 85180, "Output");
                    }
                }
                return text;
            }
        };


        // Registering the editor for the icon's class makes every Icon-typed cell edit through
        // comboAction1, which triggers changeMappingDir.
        mapTable.setDefaultEditor(icon_MapTo.getClass(),
            new DefaultCellEditor(comboAction1));
        // Keeps the remove and edit buttons and the SQL field in step with the selection; with no
        // row selected the SQL field keeps its last text.
        mapTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (mapTable.getSelectedRow() != -1) {
                    buttonMappingRemove.setEnabled(true);
                    editSQLBtn.setEnabled(true);
                    changeSQLText(mapTable.getSelectedRow());
                } else {
                    buttonMappingRemove.setEnabled(false);
                    editSQLBtn.setEnabled(false);
                }
            }
        });

        // A double click opens AdvancedQuery for the selected mapping; popAdvancedQuery does
        // nothing when no row is selected.
        mapTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                if (evt.getClickCount() == 2) {
                    popAdvancedQuery(parentPanel.getDbObject());
                }
            }
        });

        // Initial button states.
        disableSelectButton();

        mapTable.setBackground(Color.white);
        // Kept fixed so view and model column indices agree in the tooltip code.
        mapTable.getTableHeader().setReorderingAllowed(false);
        // Single selection ensures that getSelectedRow identifies exactly one entry for removal,
        // direction change and SQL editing.
        mapTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        final JScrollPane scrollPaneTable = new JScrollPane();
        scrollPaneTable.getViewport().add(mapTable, null);
        scrollPaneTable.getViewport().setBackground(Color.white);

        ELabel labelSql = new ELabel();
        labelSql.setText(ResMgr.getMessage(CLASS, 28728, "SQL :"));
        sqlJPanel = new EPanel(gridbag);
        sqlJPanel.add(labelSql, new GridBagConstraints(0, 0, 1, 1, 0, 0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 5, 0, 5), 0, 0));
        // The SQL field is display-only; changeSQLTextArea makes it editable just while it sets
        // the text.
        sqlTextArea.setEditable(false);
        sqlJPanel.add(sqlTextArea, new GridBagConstraints(1, 0, 1, 1, 2, 0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 15), 0, 0));

        sqlJPanel.add(editSQLBtn, new GridBagConstraints(2, 0, 1, 1, 1, 0,
            GridBagConstraints.EAST, GridBagConstraints.NONE,
            new Insets(2, 5, 2, 5), 0, 0));
        // Table in the centre, edit bar at the top, SQL line at the bottom of the BorderLayout.
        this.add(scrollPaneTable, BorderLayout.CENTER);
        this.add(mappingsEditJPanel, BorderLayout.NORTH);
        this.add(sqlJPanel, BorderLayout.SOUTH);
    }



    /**
     * Set the cells renderer for the data table which are are mapped.
     */
    public void setCellRenderers() {
        // Set Cell Renderer on the tables
        JTable aTable = parentPanel.getDataTable();
        // When no data table is loaded, both the renderers and the maps are left unchanged.
        // Otherwise each column gets its own SheetTableCellRenderer bound to this panel, and the
        // maps are then cleared; mappingsList itself is kept.
        if (aTable != null) {
            for (int i = 0; i < aTable.getColumnCount(); i++) {
                parentPanel.getDataTable().getColumnModel().getColumn(i).
                    setCellRenderer(new SheetTableCellRenderer(this));
            }
            rowData.clear();
            pMap.clear();
            colorMap.clear();
        }
    }

    /**
    * Get Parameter Bean.
    *
    * @return Parameter Bean.
    */
    public VariableChooserAddBean getBeanParameter() {
        return beanParameter;
    }

    /**
    * Get Parameters map.
    *
    * @return Parameters map.
    */
    public HashMap getParametersMap() {
        return paramMap;
    }


    /**
    * Pops up an error dialog.
    */
    public void showError(String msg) {
        // Modal: returns only after the user closes the dialog.
        JOptionPane.showMessageDialog(this, msg,
            ResMgr.getMessage(CLASS, 274, "Error"),
            JOptionPane.ERROR_MESSAGE);
    }


    /**
    * Set Mappings List.
    *
    * @param mappingsList Mappings List to be set.
    */
    public void setMappingsList(ArrayList mappingsList) {
        // Keeps the given list itself, so later changes made through this panel show up in the
        // caller's list, and the table is refreshed at once.
        this.mappingsList = mappingsList;
        ((AbstractTableModel) mapTable.getModel()).fireTableDataChanged();
    }

    /**
    * Get Mappings List.
    *
    * @return Mappings List.
    */
    public ArrayList getMappingsList() {
        return mappingsList;
    }

    /**
    * Pops up confirmation dialog.
    *
    * @param msg The message to show.
    */
    public int showConfirm(IString msg) {
        // Returns the JOptionPane result; callers treat 0 (OK_OPTION) as consent and anything
        // else, closing the dialog included, as refusal.
        return JOptionPane.showConfirmDialog(this, msg,
            ResMgr.getMessage(CLASS, 888, "Warning"),
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Sets the sql text in the textfield.
     * A single selected mappping at a time is shown
     * in the sql textfield. The mapping is taken from
     * the mappings list.
     * @params index An index into the mappings list.
     */
    private void changeSQLText(int index) {
        // index comes from mapTable's selected row, which equals a mappingsList position.
        String str[] = (String[]) this.mappingsList.get(index);
        changeSQLTextArea(str);
    }

    /**
     * Set the sql text string into the textfield.
     * @param str A selected mapping from the mappings list.
     */
    private void changeSQLTextArea(String[] str) {
        // MapFrom entries show the display SQL; other entries show the executable SQL cut at the
        // first ';', since insert SQL may carry extra statements after it.
        sqlTextArea.setEditable(true);
        if (str[TABLE_MAP_DIR_COL].equalsIgnoreCase(ACTION_MAP_FROM)) {
            sqlTextArea.setText(str[TABLE_SQLMAP_COL]);
        } else {
            String tempSql = "";
            int leftIndex = str[TABLE_SQL_COL].indexOf(";");
            // A ';' after position 6 cuts the text, e.g. "SELECT A FROM T;X" shows "SELECT A FROM
            // T"; with no ';' (index -1) or one at position 6 or earlier the full text is shown.
            if (leftIndex > 6) {
                tempSql = str[TABLE_SQL_COL].substring(0, leftIndex);
            } else {
                tempSql = str[TABLE_SQL_COL];
            }
            sqlTextArea.setText(tempSql);
        }
        sqlTextArea.setEditable(false);
    }


    /**
     * Changes the mapping direction of the currently selected mapping
     * to the one chosen in the table's combo box. Delete and insert
     * mappings always keep MapTo.
     * @params index An index into the mappings list taken from the table.
     */
    private void changeMappingDir(int index) {
        // The array is changed in place, so mappingsList reflects the new direction without a set
        // call.
        String str[] = (String[]) this.mappingsList.get(index);
        // Names beginning "$D" or "$I" are the delete and insert entries from AddDeleteSQL and
        // AddInsertSQL; they stay MapTo whatever the combo shows.
        if (str[TABLE_NAME_COL].startsWith("$D")
            || str[TABLE_NAME_COL].startsWith("$I")) {
            str[TABLE_MAP_DIR_COL] = ACTION_MAP_TO;

        } else if (comboAction1.getSelectedIndex() == 0) {
            str[TABLE_MAP_DIR_COL] = ACTION_MAP_TO;
        } else {
            str[TABLE_MAP_DIR_COL] = ACTION_MAP_FROM;
        }
        // Refreshes the colour source so that cells rendered from getColorMap follow the new
        // direction.
        colorMap.put(str[TABLE_NAME_COL], str[TABLE_MAP_DIR_COL]);

        changeSQLTextArea(str);
    }

    /**
     * Returns false and shows an error when either selection is empty; it is the common guard
     * before any builder reads the selection.
     */
    private boolean checkSelect(int[] sColumn, int[] sRow) {
        if ((sColumn.length == 0) || (sRow.length == 0))  {
            showError(ResMgr.getMessage(CLASS, 52609, "No Cell selected"));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Add parameter based on the column name, through
     * this method user can map any variable with a
     * database column.
     */
    private boolean addParameterNV() {
        //get selected columns
        int[] sColumn = parentPanel.getDataTable().getSelectedColumns();
        int[] sRow = parentPanel.getDataTable().getSelectedRows();
        if (!checkSelect(sColumn, sRow)) {
            return false;
        }
        String[] columnName = new String[sColumn.length];
        //get selected columns' name
        for (int i = 0; i < sColumn.length; i++) {
            columnName[i] =
                parentPanel.getDataTable().getColumnName(sColumn[i]);
        }
        //check if selected columns are with same datatype
        boolean sameType = isSameDatatype(columnName);

        String attribute = "";
        try {
            attribute = determineAttribute(sRow, sColumn, columnName, sameType);
            if (attribute == null) {
                return false;
            } else if (attribute.equalsIgnoreCase("Multi Scalar")) {
                for (int i = 0; i < columnName.length; i++) {
                    String[] tempCol = new String[1];
                    tempCol[0] = columnName[i];
                    createVarNV(sRow, sColumn, tempCol, "Scalar");
                }
            } else {
                createVarNV(sRow, sColumn, columnName, attribute);
            }
        } catch (Exception ex) {
            ExceptionHandler.showSystemError(this,
                    ex, new IString(CLASS, 20400, "Error mapping the parameter"));
            return false;
        }
        return true;
    }

    /**
     * Builds one mapping with a generated name: first column + "_F" + counter. createVar then
     * creates and selects the variable in the chooser before addParameterAfterCheck validates it.
     */
    private boolean createVarNV(int[] sRow, int[] sColumn,
        String[] columnName, String attr) {
        String[] str = new String[11];

        try {
            str[TABLE_DBCOLS_COL] = "";
            str[TABLE_SCALRINFO_COL] = "";

            str[TABLE_NAME_COL] = columnName[0] + "_F";
            int i = 1;
            String name = str[TABLE_NAME_COL];
            str[TABLE_NAME_COL] = name + i;
            // With b false, checkParamName only reports a clash, so this finds the first free
            // suffix: if "NAME_F1" exists, the result is "NAME_F2".
            while (!checkParamName(str, false)) {
                ++i;
                str[TABLE_NAME_COL] = name + i;
            }
            setNewDirectio(str);
            createVar(sRow, sColumn, columnName, str, true, attr);
            addParameterAfterCheck(str, sColumn, sRow, columnName);
        } catch (Exception ex) {
            ExceptionHandler.showSystemError(this,
                    ex, new IString(CLASS, 20400, "Error mapping the parameter"));
            return false;
        }
        return true;
    }

    /**
     * Add the selected parameter with database column in an
     * internal data structure of mappings.
     */
    private boolean addParameter() {
        // Maps the chooser's variable, or a newly typed name, to the selected cells. The steps
        // are: selection check, variable check, build through determineNewOrOldVar, name clash
        // with an overwrite prompt, then structure check and SQL generation in
        // addParameterAfterCheck.
        String[] str = new String[11];
        //selected columns
        int[] sColumn = parentPanel.getDataTable().getSelectedColumns();
        //selected rows
        int[] sRow = parentPanel.getDataTable().getSelectedRows();
        if (!checkSelect(sColumn, sRow)) {
            return false;
        }

        // Either an existing variable must be selected or a non-blank name typed; a typed name
        // without a selection leads to a new variable.
        if (beanParameter.getSelectedVariable() == null
            && beanParameter.getVariableName().trim().equals("")) {
            showError(ResMgr.getMessage(CLASS, 85145,
                "Please select/add a parameter to map"));

            return false;
        }

        String[] columnName = new String[sColumn.length];
        for (int i = 0; i < sColumn.length; i++) {
            columnName[i] = parentPanel.getDataTable().getColumnName(sColumn[i]);
        }

        boolean sameType = isSameDatatype(columnName);

        //get selected variable
        VariableReference vr = beanParameter.getSelectedVariable();
        // Both fields are later extended with +=, so they must start empty rather than null.
        str[TABLE_DBCOLS_COL] = "";
        str[TABLE_SCALRINFO_COL] = "";
        //decide to create new parameter or use existing
        if (!determineNewOrOldVar(str, sColumn, sRow, columnName, vr, sameType)) {
            return false;
        }

        // Accepting the overwrite prompt removes the old entry first, so the replacement is
        // appended at the end of the list.
        if (!checkParamName(str, true)) {
            return false;
        }
        //check parameters
        addParameterAfterCheck(str, sColumn, sRow, columnName);
        return true;
    }

    /**
     * This determines whether to use existing parameter or create new one with database columns.
     */
    private boolean determineNewOrOldVar(String[] str, int[] sColumn,
            int[] sRow, String[] columnName, VariableReference vr, boolean sameType) {
        try {
            if (vr == null) {
                str[TABLE_NAME_COL] = beanParameter.getVariableName();
                setNewDirectio(str);
                String attribute = determineAttribute(sRow, sColumn, columnName, sameType);
                if (attribute == null) {
                    return false;
                }
                //create new variable
                createVar(sRow, sColumn, columnName, str, true, attribute);
                return true;
            } else {
                str[TABLE_NAME_COL] = beanParameter.getSelectedVariable().getFullPathName();
                int start = -1;
                int end = -1;
                if (!determineMapDir(str)) {
                    return false;
                }
                //determine if existing variable is a member
                //of an aggregate variable
                int bLeft = str[TABLE_NAME_COL].indexOf(".");
                int bRight = str[TABLE_NAME_COL].indexOf("[");
                Variable tempVar = vr.getVariable();
                if (bLeft > 1) {
                    //only aggregate variables have fullPathName
                    String vName = str[TABLE_NAME_COL].substring(0, bLeft);
                    String mName =
                            str[TABLE_NAME_COL].substring(bLeft + 1).trim();
                    str[TABLE_STRUCT_COL] = "AGGREGATE";
                    return determineExistAggType(
                                    tempVar, sRow, columnName, str, mName);
                } else if (tempVar.getStructure() == 3) {
                    str[TABLE_STRUCT_COL] = "AGGREGATE";
                    return determineType(tempVar, sRow, columnName, str);
                } else if (tempVar.getStructure() == 2) {
                    str[TABLE_STRUCT_COL] = "ARRAY";
                    return determineType(tempVar, sRow, columnName, str);
                } else if (tempVar.getStructure() == 1) {
                    str[TABLE_STRUCT_COL] = "SCALAR";
                    return determineType(tempVar, sRow, columnName, str);
                }
            }
            return true;
        } catch (Exception ex) {
            ExceptionHandler.showSystemError(this,
                    ex, new IString(CLASS, 20400, "Error mapping the parameter"));
            return false;
        }
    }

    /**
     * Set parameter direction.
     */
    private void setNewDirectio(String[] str) {

        // Any combo index other than 0, including -1 for no selection, yields MapFrom.
        str[TABLE_MAP_DIR_COL] = ACTION_MAP_FROM;
        if (comboAction.getSelectedIndex() == 0) {
            str[TABLE_MAP_DIR_COL] = ACTION_MAP_TO;
        }
    }

    /**
     * Checks for the parameter name. If it is already present in the
     * list of mappings then we are to overwrite the mapping.
     */
    private boolean checkParamName(String[] str, boolean b) {

        // Only the first entry with a matching name is acted on. With b true the user may
        // overwrite: OK removes that entry and its paramProps key, while cancel aborts. With b
        // false any match returns false.
        String name = str[TABLE_NAME_COL];
        for (int i = 0; i < this.mappingsList.size(); i++) {
            String[] tempStr = (String[]) this.mappingsList.get(i);
            if (tempStr[TABLE_NAME_COL].equals(name) && b) {
                int choice = JOptionPane.showConfirmDialog(this,
                    ResMgr.getMessage(CLASS, 44679,
                    "A parameter with this name already exists.\n Do you want to overwrite it?"),
                    ResMgr.getMessage(CLASS, 888, "Warning"),
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

                if (choice != 0) {
                    return false;
                }
                this.mappingsList.remove(i);
                this.paramProps.remove(name);
                break;
            } else if (tempStr[TABLE_NAME_COL].equals(name)) {
                return false;
            }
        }
        return true;
    }


    private boolean checkParamNameNV(String[] str) {

        // Returns false when any entry already has this name, without prompting.
        String name = str[TABLE_NAME_COL];
        for (int i = 0; i < this.mappingsList.size(); i++) {
            String[] tempStr = (String[]) this.mappingsList.get(i);
            if (tempStr[TABLE_NAME_COL].equals(name)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check if the selected column are of same datatype, this check is
     * important when user selects more than 1 column or 1 column with
     * multiple rows.
     */
    private boolean isSameDatatype(String[] colName) {
        // Compares the SQL type codes of all columns with the first. One column always counts as
        // same type; an empty or null array does not. Columns missing from the selected-columns
        // map yield "", so two such columns compare as equal.
        if (colName == null || colName.length == 0) {
            return false;
        }
        //get selected columns' DBColumn
        String sql = getSqlType(colName[0]);
        String type = "";
        for (int i = 1; i < colName.length; i++) {
            type = getSqlType(colName[i]);
            if (!sql.equalsIgnoreCase(type)) {
                return false;
            }
        }
        return true;
    }

    /**
     * If all name, direction, etc. are OK, after all checks,
     * add parameter to the internal data structure of mappings.
     */
    private boolean addParameterAfterCheck(String[] str, int[] sColumn,
        int[] sRow, String[] col) {
        // doAll is true only when every row of the data table is selected, e.g. 10 of 10; it is
        // passed to DbObject.getDBSQLString.
        boolean doAll = false;
        //send rows based on row count to decide if
        //user has selected all rows to all columns
        if (sRow.length == parentPanel.getDataTable().getRowCount()) {
            doAll = true;
        }
        // Set before the checks below, so a mapping rejected later still leaves expectedRows at
        // this selection size.
        this.expectedRows = sRow.length;

        try {
            //get table name from mapped column
            str[TABLE_TABLE_COL] = parentPanel.getTable();

            //put excepted rows
            str[TABLE_SQLMAP_COL] = "";
            str[TABLE_SQL_COL] = "";
            str[TABLE_ROWS_COL] = Integer.toString(sRow.length);

            str[TABLE_NEW_STATEMENTS] = "";

            //check that the selected variable fits the selected cells
            if (!compareTypeAndSelect(sRow, sColumn)) {
                return false;
            }
            //determine the SQL string
            if (!getSqlString(str, col, sRow, doAll)) {
                return false;
            }

            //add it to the mappings lists
            String name = str[TABLE_NAME_COL];
            // The entry, its cell coordinates and its direction are stored together; pMap and
            // colorMap key on the name, so all three must stay in step when entries are removed.
            mappingsList.add(str);
            int[][] mapData = new int[2][];
            mapData[0] = sColumn;
            mapData[1] = sRow;
            rowData.add(mapData);
            pMap.put(name, mapData);
            colorMap.put(name, str[TABLE_MAP_DIR_COL]);

            //notify the table of the change
            ((AbstractTableModel) mapTable.getModel()).fireTableDataChanged();
            buttonMappingRemove.setEnabled(false);
        } catch (Exception ex) {
            ExceptionHandler.showSystemError(this,
                    ex, new IString(CLASS, 20400, "Error mapping the parameter"));
            return false;
        }
        return true;
    }



    /**
     * Checks for the type of the parameter. If the parameter being
     * added is an array or an aggregate one then the user selects the
     * type(s) of the indvidual members.
     */
    private String determineAttribute(
        int[] sRow, int[] sColumn, String[] colName, boolean sameType)
        throws DtModelException, VariableException {
        // Chooses the variable shape from the selection size and from whether the columns share
        // one SQL type. The result is one of "Aggregate", "Array", "Multi Scalar" (dialog
        // choices), "AGGREGATE", "ARRAY" or "SCALAR", or null when the dialog is cancelled.
        String attribute = "";
        String message = ResMgr.getMessage(CLASS, 79977,
            "Please select the parameter attribute.");
        String aggregate = ResMgr.getMessage(CLASS, 29353,
            "Aggregate");
        String array = ResMgr.getMessage(CLASS, 50228,
            "Array");
        String multiScalar = ResMgr.getMessage(CLASS, 82655,
            "Multi Scalar");

        Object[] possibleValues = {aggregate, array, multiScalar};
        Object[] possibleValues1 = {aggregate, multiScalar};
        Object[] possibleValues2 = {aggregate, array};
        // Maps each localised choice back to a fixed English key, so callers can compare without
        // knowing the display language.
        HashMap decisionSet = new HashMap();
        decisionSet.put(aggregate, "Aggregate");
        decisionSet.put(array, "Array");
        decisionSet.put(multiScalar, "Multi Scalar");
        Object selectedValue = null;

        // Example: 2 columns × 3 rows of one type offers Aggregate or Array; with mixed types an
        // aggregate is chosen without asking.
        if (sColumn.length > 1 && sRow.length > 1 && sameType) {
            selectedValue = JOptionPane.showInputDialog(this,
                message, ResMgr.getMessage(CLASS, 10312, "Select"), JOptionPane.INFORMATION_MESSAGE,
                null, possibleValues2, possibleValues2[0]);
            selectedValue = decisionSet.get(selectedValue);
        } else if (sColumn.length > 1 && sRow.length > 1 && !sameType) {
            selectedValue = "AGGREGATE";
        } else if (sColumn.length > 1 && sRow.length == 1 && sameType) {
            selectedValue = JOptionPane.showInputDialog(this,
                message, ResMgr.getMessage(CLASS, 10312, "Select"), JOptionPane.INFORMATION_MESSAGE,
                null, possibleValues, possibleValues[0]);
            selectedValue = decisionSet.get(selectedValue);
        } else if (sColumn.length > 1 && sRow.length == 1 && !sameType) {
            selectedValue = JOptionPane.showInputDialog(this,
                message, ResMgr.getMessage(CLASS, 10312, "Select"), JOptionPane.INFORMATION_MESSAGE,
                null, possibleValues1, possibleValues1[0]);
            selectedValue = decisionSet.get(selectedValue);
        } else if (sColumn.length == 1 && sRow.length > 1) {
            selectedValue = "ARRAY";
        } else if (sColumn.length == 1 && sRow.length == 1) {
            selectedValue = "SCALAR";
        }


        attribute = (String) selectedValue;

        return attribute;
    }


    /**
     * Creates a vairable with possible members depending on the
     * list of the members of the DBColumns.
     */
    private void createVar(int[] sRow, int[] sColumn, String[] colName, String[] str, boolean b, String attribute)
        throws DtModelException, VariableException {
        // Sets the structure field, and creates the variable only when b is true. Any attribute
        // other than aggregate or array, "Multi Scalar" included, is handled as a scalar on the
        // first column.
        String att = attribute;
        if (att.equalsIgnoreCase("AGGREGATE")) {
            str[TABLE_STRUCT_COL] = "AGGREGATE";
            if (b) {
                createAggragateVar(sRow, colName, str);
            }
        } else if (att.equalsIgnoreCase("ARRAY")) {
            str[TABLE_STRUCT_COL] = "ARRAY";
            if (b) {
                createArrayVar(sRow, colName, str);
            }
        } else {
            str[TABLE_STRUCT_COL] = "SCALAR";
            if (b) {
                createScalarVar(sRow, colName[0], str);
            }
        }
    }

    /**
     * Creates an array variable in the chooser, selects it and types it from the first column's
     * SQL type. Dimensions: 3 rows × 2 columns gives {3, 2}, 1 row × 4 columns gives {4}, and 5
     * rows × 1 column gives {5}.
     */
    private void createArrayVar(int[] sRow, String[] colName, String[] str)
        throws DtModelException, VariableException {
        int[] size = null;
        if (sRow.length > 1 && colName.length > 1) {
            size = new int[2];
            size[0] = sRow.length;
            size[1] = colName.length;
        } else if (sRow.length == 1 && colName.length > 1) {
            size = new int[1];
            size[0] = colName.length;
        } else {
            size = new int[1];
            size[0] = sRow.length;
        }
        beanParameter.getVariableBean().addArrayVariable(str[TABLE_NAME_COL],
                size);

        VariableReference var =
            beanParameter.getVariableBean().getVariableByName(
                str[TABLE_NAME_COL]);

        beanParameter.setSelectedVariable(var);
        DtVariable variable = (DtVariable) var.getVariable();
        String tempSql = getSqlType(colName[0]);
        variable.setType(getEsiType(tempSql));
        // Every column repeats the first column's type code, giving "t:t:t" for three columns, and
        // each column is paired with the array's name as "v:C1,v:C2,v:C3".
        str[TABLE_DBCOLS_COL] += tempSql;
        str[TABLE_SCALRINFO_COL] +=
            str[TABLE_NAME_COL] + ":" + colName[0];
        for (int i = 1; i < colName.length; i++) {
          str[TABLE_DBCOLS_COL] += ":" + tempSql;

          str[TABLE_SCALRINFO_COL] +=
                "," + str[TABLE_NAME_COL] + ":" + colName[i];
        }
    }

    /**
     * Creates and selects a scalar variable typed from the column's SQL type; the type codes get a
     * trailing colon ("t:"), and the pair field is replaced by "v:COL".
     */
    private void createScalarVar(int[] sRow, String colName, String[] str)
        throws DtModelException, VariableException {
        beanParameter.getVariableBean().addScalarVariable(str[TABLE_NAME_COL]);
        VariableReference var =
            beanParameter.getVariableBean().getVariableByName(
                str[TABLE_NAME_COL]);
        beanParameter.setSelectedVariable(var);
        DtVariable variable = (DtVariable) var.getVariable();
        String selType = getSqlType(colName);
        str[TABLE_DBCOLS_COL] += (selType + ":");
        variable.setType(getEsiType(selType));
        str[TABLE_SCALRINFO_COL] = (str[TABLE_NAME_COL] + ":" + colName);
    }

    /**
     * Creates an aggregate with one member per column, named after the column and typed from its
     * SQL type. The aggregate is reselected before each add because the add...ToSelectedAggregate
     * calls act on the chooser's selected variable.
     */
    private void createAggragateVar(int[] sRow, String[] colName, String[] str)
        throws DtModelException, VariableException {
        beanParameter.getVariableBean().addAggregateVariable(
            str[TABLE_NAME_COL]);

        VariableReference var =
            beanParameter.getVariableBean().getVariableByName(
                str[TABLE_NAME_COL]);

        beanParameter.setSelectedVariable(var);
        String selType = "";
        String suffix = "";
        MapingUtil.selColumnSort(colName);
        int[] size = new int[1];
        // With several rows each member is an array sized to the row count, e.g. 4 rows give {4};
        // type codes are joined without a trailing colon ("a:b").
        if (sRow.length > 1) {
            size[0] = sRow.length;
            for (int i = 0; i < colName.length; i++) {
                beanParameter.getVariableBean().setSelectedVariable(var);
                String temp = colName[i];
                beanParameter.getVariableBean().addArrayVariableToSelectedAggregate(temp,
                        size);

                DtVariable dtVar = ((DtAggregateVariable) var.getVariable()).
                    getMember(temp);
                String tempSql = getSqlType(colName[i]);
                dtVar.setType(getEsiType(tempSql));
                if (i == 0) {
                    str[TABLE_SCALRINFO_COL] =
                        colName[i] + ":" + colName[i];
                    str[TABLE_DBCOLS_COL] = tempSql;
                } else {
                    str[TABLE_SCALRINFO_COL] +=
                        "," + colName[i] + ":" + colName[i];
                    str[TABLE_DBCOLS_COL] += (":" + tempSql);
                }
            }
        } else {
            // A single row gives scalar members, and the type codes end with a colon ("a:b:");
            // pairs are "C1:C1,C2:C2" because each member has its column's name.
            for (int i = 0; i < colName.length; i++) {
                beanParameter.getVariableBean().setSelectedVariable(var);
                String temp = colName[i];
                beanParameter.getVariableBean().addScalarVariableToSelectedAggregate(temp);

                DtVariable dtVar = ((DtAggregateVariable) var.getVariable())
                    .getMember(temp);
                String tempSql = getSqlType(colName[i]);
                str[TABLE_DBCOLS_COL] += (tempSql + ":");
                dtVar.setType(getEsiType(tempSql));
                if (i == 0) {
                    str[TABLE_SCALRINFO_COL] =
                        colName[i] + ":" + colName[i];
                } else {
                    str[TABLE_SCALRINFO_COL] +=
                        "," + colName[i] + ":" + colName[i];
                }
            }
        }
    }

    /**
     * Looks up the column under table name + column name concatenated, e.g. "EMP" and "NAME" give
     * the key "EMPNAME". It returns the DBColumn's short type code as a decimal string, or "" when
     * the column is not in the map.
     */
    private String getSqlType(String colName) {
        HashMap selColumnMap = parentPanel.getSelColumnsMap();
        short sqlType = (short)0;
        String sql = "";
        String type = "";
        DBColumn selcol =
            (DBColumn) selColumnMap.get(parentPanel.getTable() + colName);

        if (selcol != null)  {
            //get SQL type from structure
            // for selected columns
            sqlType = selcol.getDataType();
            sql += sqlType;
        }
        return sql;
    }

    /**
     * Converts an SQL type code string to a variable type name through MapingUtil; createVar* use
     * it to type new variables.
     */
    public String getEsiType(String sql) {
        return MapingUtil.getEsiType(sql);
    }

    /**
     * Inverse direction of getEsiType: a variable type name to a default SQL type code, used when
     * mapping existing variables.
     */
    private String getDefaultSqlType(String type) {
        return MapingUtil.getDefaultSqlType(type);
    }

    /**
     * Checks that the structure of the selected variable fits the
     * selected cells.
     */
    private boolean compareTypeAndSelect(int[] sRow, int[] sColumn)
        throws VariableException {

        // Rules by selection shape. A block of several rows and columns rejects structure 1.
        // Several rows in one column require structure 2. A single cell rejects a reference whose
        // structure is 3. One row across several columns passes.
        boolean goForNext = true;

        VariableReference ovar = beanParameter.getSelectedVariable();

        if (ovar == null) {
            showError(ResMgr.getMessage(CLASS, 66450,
                "Please select the variable for mapping."));
            return false;
        }
        //get the variable structure
        int struct = ovar.getVariable().getStructure();
        //a block of cells cannot be mapped to a scalar
        if (sColumn.length > 1 && sRow.length > 1) {
            if (struct == 1) {
                showError(ResMgr.getMessage(CLASS, 66769,
                    "You have selected more than one columns.\nFor mapping more than one columns you need to select an aggregate/Array variable"));
                goForNext = false;
            }
        } else if (sRow.length > 1) {
            if (struct != 2) {
                showError(ResMgr.getMessage(CLASS, 50059,
                    "You have selected more than one row in a column.\nFor mapping more than one row in a column you need to select an array variable"));
                goForNext = false;
            }
        } else if (sColumn.length == 1 && sRow.length == 1) {
            if (ovar.getStructure() == 3) {
                showError(ResMgr.getMessage(CLASS, 47709,
                    "You have a selected a single cell for mapping.\nYou must select a scalar variable or single array element"));
                goForNext = false;
            }
        }
        return goForNext;
    }

    /**
     * Sets the mapping direction from the direction combo box.
     * Asks for confirmation if this conflicts with the mode of the
     * selected variable.
     */
    private boolean determineMapDir(String[] str)
        throws VariableException {

        // Combo index 1 (MapFrom) on a variable in mode 1 or 4, or index 0 (MapTo) in mode 2,
        // needs confirmation; declining aborts the mapping. Every other case sets the direction
        // from the combo.
        boolean goForNext = true;
        int mode = beanParameter.getSelectedVariable().getVariable().getMode();
        if ( comboAction.getSelectedIndex() == 1
                && ( mode == 1
                || mode == 4)) {
            int choice = showConfirm(new IString(CLASS, 19521,
                "This parameter's mode will be changed to read"));

            if (choice == 0) {
                str[TABLE_MAP_DIR_COL] = ACTION_MAP_FROM;
            } else {
                goForNext = false;
            }
        } else if (comboAction.getSelectedIndex() == 0
            && mode == 2) {
            int choice = showConfirm(new IString(CLASS, 87514,
                "This parameter's mode will be changed to write"));
            if (choice == 0) {
                str[TABLE_MAP_DIR_COL] = ACTION_MAP_TO;
            } else {
                goForNext = false;
            }
        } else {
            str[TABLE_MAP_DIR_COL] = ACTION_MAP_FROM;
            if (comboAction.getSelectedIndex() == 0) {
                str[TABLE_MAP_DIR_COL] = ACTION_MAP_TO;
            }
        }
        return goForNext;
    }

    /**
     * Fills type codes and variable/column pairs for an existing variable and checks that it can
     * hold the selection. Aggregate members are sorted by VariableSorter and paired by position
     * with the columns. An aggregate with fewer members than columns is refused; extra members are
     * ignored.
     */
    private boolean determineType(Variable ovar, int[] sRow,
        String[] colName, String[] str) throws VariableException {
        int k = 1;
        String esiType = "com.elranex.datatype.String";
        List memList = null;
        this.parentPanel.getSelColumnsList();
        this.parentPanel.getSelColumnsMap();
        if (str[TABLE_STRUCT_COL].equalsIgnoreCase("AGGREGATE")) {
            memList = ((AggregateVariable) ovar).getMemberList();
            VariableSorter.sort(memList);
        }
        int l = 0;
        for (int i = 0; i < colName.length; i++) {
            String type = "";
            Variable tempvar;

            String dbColName = "";
            if (str[TABLE_STRUCT_COL].equalsIgnoreCase("AGGREGATE")) {
                if (i >= memList.size()) {
                    showError(ResMgr.getMessage(CLASS, 7913,
                        "The selected aggregate variable doesnot contain the same number of members "
                        + "as the no. of columns selected."));
                    return false;
                } else {
                    tempvar = (Variable) memList.get(i);
                    dbColName = tempvar.getName();
                    if (tempvar.getStructure() == 2
                        || tempvar.getStructure() == 1) {
                        // Only scalar or array members contribute a type; other members add the
                        // default SQL type of "".
                        type = tempvar.getType();
                    }
                    if (!determineSizeAndAggragateVar(ovar, sRow, tempvar)) {
                        return false;
                    }
                }
            } else if (str[TABLE_STRUCT_COL].equalsIgnoreCase("ARRAY")) {
                // Arrays and scalars pair the same variable name with every selected column, so 2
                // columns give "v:C1,v:C2".
                type = ovar.getType();
                dbColName = ovar.getName();
                if (!determineSizeAndArrayVar(ovar, sRow)) {
                    return false;
                }
            } else {
                type = ovar.getType();
                dbColName = ovar.getName();
            }

            // Codes are joined with a trailing colon, e.g. "t1:t2:" for two columns.
            String esi = getDefaultSqlType(type);
            str[TABLE_DBCOLS_COL] += esi + ":";
            if (i == 0) {
                str[TABLE_SCALRINFO_COL] = dbColName + ":" + colName[i];
            } else {
                str[TABLE_SCALRINFO_COL] +=
                    "," + dbColName + ":" + colName[i];
            }
        }
        return true;
    }

    private boolean determineExistAggType(Variable ovar, int[] sRow,
        String[] colName, String[] str, String mName) throws VariableException {
        int k = 1;
        String esiType = "com.elranex.datatype.String";
        int l = 0;
        // For an aggregate member only one pair is written, the member name with the first column,
        // typed from the variable passed in.
        String type = ovar.getType();
        String dbColName = mName;
        {
            String esi = getDefaultSqlType(type);
            str[TABLE_DBCOLS_COL] += esi + ":";
            str[TABLE_SCALRINFO_COL] = dbColName + ":" + colName[0];
        }
        return true;
    }

    private boolean determineExistArrType(Variable var,
        int[] sRow, String[] colName, String[] str, String name)
        throws VariableException {

        int k = 1;
        String esiType = "com.elranex.datatype.String";
        int l = 0;
        // Same as determineExistAggType: one default SQL type code and one "name:firstColumn"
        // pair.
        String type = var.getType();
        String dName = name;
        {
            String esi = getDefaultSqlType(type);
            str[TABLE_DBCOLS_COL] += esi + ":";
            str[TABLE_SCALRINFO_COL]
                = dName
                + ":"
                + colName[0];
        }
        return true;
    }


    /**
     * An array's first dimension must hold all selected rows, e.g. {5} accepts 3 rows but rejects
     * 6.
     */
    private boolean determineSizeAndArrayVar(Variable ovar, int[] sRow) {
        boolean isCompatibletype = true;
        try {
            ArrayVariable avar = (ArrayVariable) ovar;
            int[] dims = avar.getDimList();
            if (dims[0] < sRow.length) {
                showError(ResMgr.getMessage(CLASS, 59638,
                    "The size of the selected array is less than the number of rows selected."));

                isCompatibletype = false;
            }
        } catch (VariableException ve) {
            ExceptionHandler.showSystemError(this,
                    ve, new IString(CLASS, 20400, "Error mapping the parameter"));
            return false;
        }
        return isCompatibletype;
    }

    private boolean determineSizeAndAggragateVar(
        Variable ovar, int[] sRow, Variable tempvar) {
        boolean isCompatibletype = true;
        try {
            // Several rows need an array member and a single row needs a scalar member; an array
            // member must also be one-dimensional with length at least the row count, e.g. {4} for
            // 3 rows passes and {2, 2} is rejected.
            if (sRow.length > 1) {
                if (tempvar.getStructure() != 2) {
                    showError(ResMgr.getMessage(CLASS, 16127,
                    "You have selected multiple rows across columns.\nFor mapping multiple rows across "
                    + "columns you need to select an aggregate variable having an array member"));
                    isCompatibletype = false;
                }
            } else if (tempvar.getStructure() != 1) {
                showError(ResMgr.getMessage(CLASS, 30467,
                        "You have selected cells across multiple columns." +
                        "\nFor mapping cells across multiple columns need to select an aggregate variable having a scalar member"));
                isCompatibletype = false;
            }

            if (!isCompatibletype) {
                return false;
            }
            if (tempvar.getStructure() == 2) {
                ArrayVariable avar = (ArrayVariable) tempvar;
                int[] dims = avar.getDimList();
                if (dims.length > 1) {

                    showError(ResMgr.getMessage(CLASS, 95679,
                        "The array variable {0} inside the selected aggreagte variable should be of single dimension",
                        avar.getName()));

                    isCompatibletype = false;

                } else {
                    if (dims[0] < sRow.length) {
                        showError(ResMgr.getMessage(CLASS, 89321,
                            "The size of the array variable {0} and the no of rows selected doesnot match",
                            avar.getName()));


                        isCompatibletype = false;
                    }
                }
            }
        } catch (VariableException ve) {
            ExceptionHandler.showSystemError(this,
                    ve, new IString(CLASS, 20400, "Error mapping the parameter"));
            return false;
        }
        return isCompatibletype;
    }

    /**
     * Writes the SQL into the entry and then shows it in the SQL field; it returns false when
     * getSqlQuery cannot build it.
     */
    private boolean getSqlString(String[] str, String[] colName, int[] sRow, boolean doAll) {
        //generate sql string
        if (!getSqlQuery(str, colName, sRow, doAll)) {
            return false;
        }
        //put the generated sql string
        changeSQLTextArea(str);
        return true;
    }

    /**
     * This method returns the expected number of rows after executing the mapping.
     * @return An integer which is the expected no. of results.
     */
    public int getExpectedRows() {
        // Row count of the most recent selection passed to addParameterAfterCheck; the default is
        // 1.
        return this.expectedRows;
    }

    /**
     * This removes a parameter from the intenal data structure of mappings.
     * The parameter need to be selected to be evoked.
     * The remove button is enabled only for selected mappings
     */
    private void removeParameter() {

        // Index -1 removes nothing, but the table is still refreshed and the remove button
        // disabled.
        int index = mapTable.getSelectedRow();
        String[] selectedItems;

        if (index >= 0) {
            selectedItems = (String[]) this.mappingsList.remove(index);
            // The two name-keyed maps are cleared for this mapping; repainting the data table
            // afterwards lets its renderers see the change.
            pMap.remove(selectedItems[TABLE_NAME_COL]);
            colorMap.remove(selectedItems[TABLE_NAME_COL]);
        }
        buttonMappingRemove.setEnabled(false);

        mapTable.clearSelection();

        ((AbstractTableModel) mapTable.getModel()).fireTableDataChanged();
        if (parentPanel.getDataTable() != null) {
            parentPanel.getDataTable().repaint();
        }
    }

    /**
     * Removes all the parameters from mappings during clear().
     */
    public void removeAllParams() {
        // Clears only mappingsList; pMap, colorMap and rowData keep their entries until
        // setCellRenderers runs.
        if (mappingsList == null) {
            return;
        }
        mappingsList.clear();
        mapTable.clearSelection();

        ((AbstractTableModel) mapTable.getModel()).fireTableDataChanged();
    }

    /**
     * Formats a primary-key value for SQL through MapingUtil.getSQLValue.
     */
    private String getPkValue(DBColumn pk, String value) {
        return MapingUtil.getSQLValue(pk, value);
    }


    /**
    * Disable buttons which add mapping.
    */
    private void disableSelectButton() {
        // The remove button is disabled here too; it is re-enabled only by selecting a mapping
        // row, not by enableSelectButton.
        buttonMappingAdd.setEnabled(false);
        btonInsertRecord.setEnabled(false);
        btonDeleteRecord.setEnabled(false);
        btonMapAddByColumn.setEnabled(false);
        buttonMappingRemove.setEnabled(false);
    }

    /**
    * Enable buttons which add mapping.
    */
    public void enableSelectButton() {
        // Called from outside once table data can be selected; it does not touch the remove
        // button.
        buttonMappingAdd.setEnabled(true);
        btonInsertRecord.setEnabled(true);
        btonDeleteRecord.setEnabled(true);
        btonMapAddByColumn.setEnabled(true);
    }



    /**
     * Requires a loaded data table. With a cell selected, the button source picks the builder;
     * without one only Insert runs, since AddInsertSQL substitutes cell (0,0). A successful build
     * clears the chooser selection.
     */
    private void handleAction(ActionEvent e) {
        Object cmdButton = e.getSource();

        if (parentPanel.getDataTable() == null) {
            showError(ResMgr.getMessage(CLASS, 25285, "Table data is not loaded"));
            return;
        } else {
            if (parentPanel.getDataTable().getSelectedRow() != -1) {
                if (cmdButton == buttonMappingAdd) {
                    if (addParameter()) {
                        beanParameter.clearSelection();
                    }
                } else if (cmdButton == btonMapAddByColumn) {
                    if (addParameterNV()) {
                        beanParameter.clearSelection();
                    }
                } else if (cmdButton == btonDeleteRecord) {
                    if (AddDeleteSQL()) {
                        beanParameter.clearSelection();
                    }
                } else if (cmdButton == btonInsertRecord) {
                    if (AddInsertSQL()) {
                        beanParameter.clearSelection();
                    }
                }
            } else {
                if (cmdButton == btonInsertRecord) {
                    if (AddInsertSQL()) {
                        beanParameter.clearSelection();
                    }
                } else {
                    showError(ResMgr.getMessage(CLASS, 5616, "No table data selected"));
                }
            }
        }
    }



    /**
     * One ELabel is reused for every list cell; each call reconfigures and returns the same
     * instance.
     */
    private final class ActionListCellRenderer extends ELabel
        implements ListCellRenderer {
        /**
         * Constructs a ListCellRenderer.
         */
        public ActionListCellRenderer() {
            setOpaque(true);
        }


        /**
         * Overridden to display an icon and text on each item.
         *
         * @param list The JList we're painting.
         * @param value The value returned by list.getModel().
         * @param index The cells index.
         * @param isSelected True if the specified cell was selected.
         * @param cellHasFocus True if the specified cell has
         * the focus.
         * @return The label with icon and text.
         * @see ListCellRenderer#getListCellRendererComponent
         */
         public Component getListCellRendererComponent(
            JList list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus) {
            // Colours follow the list's selection colours so the combo popup highlights like a
            // normal list.
            this.setHorizontalAlignment(SwingConstants.CENTER);


            setFont(list.getFont());

            if (isSelected) {
                setForeground(list.getSelectionForeground());
                setBackground(list.getSelectionBackground());
            } else {
                setForeground(list.getForeground());
                setBackground(list.getBackground());
            }

            // Values are the shared Icon instances, so getTextForIcon matches them by reference;
            // an unknown icon gets empty text.
            Icon icon = (Icon) value;
            setText(getTextForIcon(icon));
            setIcon(icon);

            mapTable.validate();
            mapTable.repaint();
            return this;
        }

        private String getTextForIcon(Icon icon) {
            if (icon == icon_MapTo) {
                return ACTION_MAP_TO;
            }
            if (icon == icon_MapFrom) {
                return ACTION_MAP_FROM;
            }
            if (icon == icon_INSERT) {
                return ACTION_INSERT;
            }
            if (icon == icon_DELETE) {
                return ACTION_DELETE;
            }
            return "";
        }
    }


    /**
    * Pops up the AdvancedQuery dialog for the selected mapping.
    */
    public void popAdvancedQuery(DbObject dbObject) {

        // Without a selected mapping no dialog opens; the row index passed on is the mappingsList
        // index later given back to updateVectorMappings.
        int index = mapTable.getSelectedRow();
        if (index == -1) {
            return;
        }
        // The dialog owner follows the top-level window type; when the panel is in no Frame or
        // Dialog, a new EFrame serves as owner.
        Container parent = getTopLevelAncestor();
        if (parent instanceof Frame) {
            AdvancedQuery bActionButtonDlg = new AdvancedQuery(
                parentPanel, (Frame) parent, this, index, dbObject);
        } else if (parent instanceof Dialog) {
            AdvancedQuery bActionButtonDlg = new AdvancedQuery(
                parentPanel, (Dialog) parent, this, index, dbObject);
        } else {
            AdvancedQuery bActionButtonDlg = new AdvancedQuery(
                parentPanel, new EFrame(), this, index, dbObject);
        }
    }

    /**
     * Update the sql String in the mappings list. This is done after any
     * modification or editing of the selected mapping using
     * the AdvancedQuery UI.
     * @param displayStr The formatted sql String shown to the user.
     * @param sqlStr The string to be used in queries.
     *        This changes the selected mapping.
     * @param aRow The row to be changed.
     */
    public void updateVectorMappings(String displayStr, String sqlStr, int aRow) {
        // aRow is a mappingsList index. The entry array is changed in place and the SQL field
        // refreshed, whose shown text depends on the entry's direction.
        String[] str = ((String[]) this.mappingsList.get(aRow));
        str[TABLE_SQLMAP_COL] = displayStr;
        str[TABLE_SQL_COL] = sqlStr;
        this.mappingsList.set(aRow, str);
        changeSQLTextArea(str);
    }

    /**
     * Builds a "$D" entry whose SQL is a DELETE. It reuses getSqlQuery with the non-key columns,
     * keeps the generated WHERE clause built from the selected rows' key values, and always uses
     * direction MapTo.
     */
    private boolean AddDeleteSQL() {
        //for Delete sql
        String[] str = new String[11];
        //selected columns
        int[] sColumn = parentPanel.getDataTable().getSelectedColumns();
        //selected rows
        int[] sRow = parentPanel.getDataTable().getSelectedRows();
        if (!checkSelect(sColumn, sRow)) {
            return false;
        }

        try {
            String tableName = parentPanel.getTable();
            DbObject dbObject = parentPanel.getDbObject();

            String[] primaryCols = getNonPrimaryCol(tableName, dbObject);

            ArrayList cols = dbObject.getColumns(tableName);

            str[TABLE_NAME_COL] = "$D";
            boolean b = true;
            // Names must be unique. If "$D" is taken by the entry at index 2, the name becomes
            // "$D_2" and the scan repeats against the whole list.
            while (b) {
                b = false;
                for (int i = 0; i < this.mappingsList.size(); i++) {
                    String[] tempStr = (String[]) this.mappingsList.get(i);
                    if (tempStr[TABLE_NAME_COL].compareTo(str[TABLE_NAME_COL])
                        == 0) {
                        str[TABLE_NAME_COL] = "$D_" + i;
                        b = true;
                        break;
                    }
                }
            }
            str[TABLE_MAP_DIR_COL] = ACTION_MAP_TO;
            str[TABLE_TABLE_COL] = parentPanel.getTable();

            //put excepted rows
            str[TABLE_SQLMAP_COL] = "";
            str[TABLE_SQL_COL] = "";
            str[TABLE_ROWS_COL] = Integer.toString(sRow.length);
            str[TABLE_STRUCT_COL] = "";
            str[TABLE_SCALRINFO_COL] = "";
            str[TABLE_NEW_STATEMENTS] = "";
            str[TABLE_DBCOLS_COL] = "";

            if (!getSqlQuery(str, primaryCols, sRow, false)) {
                return false;
            }
            // Replaces the generated statement with DELETE FROM plus its WHERE part; the display
            // SQL stays empty.
            updateToDelete(str);

            String name = str[TABLE_NAME_COL];
            mappingsList.add(str);
            int[][] mapData = new int[2][];
            mapData[0] = sColumn;
            mapData[1] = sRow;
            rowData.add(mapData);
            pMap.put(name, mapData);
            colorMap.put(name, str[TABLE_MAP_DIR_COL]);


            //notify the table of the change
            ((AbstractTableModel) mapTable.getModel()).fireTableDataChanged();
            buttonMappingRemove.setEnabled(false);
            changeSQLTextArea(str);
        } catch (Exception ex) {
            ExceptionHandler.showSystemError(this,
                    ex, new IString(CLASS, 20400, "Error mapping the parameter"));
            return false;
        }
        return true;
    }


    /**
     * Builds a "$I" entry whose SQL is an INSERT over every column, plus SELECT and UPDATE
     * statements in TABLE_NEW_STATEMENTS. The column-to-parameter map comes from MapingUtil, and
     * an empty map aborts without an error dialog.
     */
    private boolean AddInsertSQL() {
        //for Insert sql
        String[] str = new String[11];

        //selected columns
        int[] sColumn = parentPanel.getDataTable().getSelectedColumns();
        //selected rows
        int[] sRow = parentPanel.getDataTable().getSelectedRows();

        // Insert works without a selection: cell (0,0) stands for the single row, and getSqlQuery
        // then uses generated key values instead of table data.
        if (sColumn.length == 0 || sRow.length == 0) {
            sColumn = new int[1];
            sRow = new int[1];
        }


        String tableName = parentPanel.getTable();
        DbObject dbObject = parentPanel.getDbObject();
        List parameterList = this.parentPanel.getParametersList();

        try {
            HashMap colAndParamMap = MapingUtil.getColumnAndParametresMap(
                getTopLevelAncestor(), dbObject, tableName, parameterList);
            if (colAndParamMap.size() < 1) {
                return false;
            }
            String[] primaryCols = getNonPrimaryCol(tableName, dbObject);

            ArrayList cols = dbObject.getColumns(tableName);

            str[TABLE_NAME_COL] = "$I";
            boolean b = true;
            // Same uniqueness scan as for delete entries: a clash with the entry at index i
            // renames to "$I_" + i.
            while (b) {
                b = false;
                for (int i = 0; i < this.mappingsList.size(); i++) {
                    String[] tempStr = (String[]) this.mappingsList.get(i);
                    if (tempStr[TABLE_NAME_COL].compareTo(str[TABLE_NAME_COL]) == 0) {
                        str[TABLE_NAME_COL] = "$I_" + i;
                        b = true;
                        break;
                    }
                }
            }
            str[TABLE_MAP_DIR_COL] = ACTION_MAP_TO;
            str[TABLE_TABLE_COL] = parentPanel.getTable();

            //put excepted rows
            str[TABLE_SQLMAP_COL] = "";
            str[TABLE_SQL_COL] = "";
            // Always records one row, whatever the selection size.
            str[TABLE_ROWS_COL] = Integer.toString(1);
            str[TABLE_STRUCT_COL] = "";
            str[TABLE_SCALRINFO_COL] = "";
            str[TABLE_NEW_STATEMENTS] = "";
            str[TABLE_DBCOLS_COL] = "";

            if (!getSqlQuery(str, primaryCols, sRow, false)) {
                return false;
            }
            updateToInsert(str, colAndParamMap, cols);

            String name = str[TABLE_NAME_COL];
            mappingsList.add(str);
            int[][] mapData = new int[2][];
            mapData[0] = sColumn;
            mapData[1] = sRow;
            rowData.add(mapData);
            pMap.put(name, mapData);
            colorMap.put(name, str[TABLE_MAP_DIR_COL]);

            //notify the table of the change
            ((AbstractTableModel) mapTable.getModel()).fireTableDataChanged();
            buttonMappingRemove.setEnabled(false);
            changeSQLTextArea(str);
        } catch (Exception ex) {
            ExceptionHandler.showSystemError(this,
                    ex, new IString(CLASS, 20400, "Error mapping the parameter"));
            return false;
        }
        return true;
    }


    /**
     * Lists the table's columns that match no primary-key entry, comparing against each key's
     * toString() case-insensitively. Example: columns ID, NAME, AGE with key ID give {NAME, AGE};
     * the array is sized as column count minus key count.
     */
    private String[] getNonPrimaryCol(String tableName, DbObject dbObject)
        throws SQLException {

        ArrayList cols = dbObject.getColumns(tableName);
        ArrayList pkCols = this.parentPanel.getPrimaryKeyList();
        String[] nonPkCol = new String[cols.size() - pkCols.size()];

        int k = 0;
        for (int i = 0; i < cols.size(); i++) {

            String colName = (String) cols.get(i);
            boolean found = false;

            for (int j = 0; j < pkCols.size(); j++) {

                if (colName.equalsIgnoreCase(pkCols.get(j).toString())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                nonPkCol[k] = colName;
                k++;
            }
        }
        return nonPkCol;
    }


    /**
     * Collects, for each primary key, its values in the selected rows and lets DbObject write the
     * SQL into the entry. The i-th key's values are read from data-table column i, so key order
     * must match column position. No primary key means no SQL and a false result.
     */
    private boolean getSqlQuery(String[] str, String[] colName, int[] sRow, boolean doAll) {

        ArrayList tempList = parentPanel.getPrimaryKeyList();
        if (tempList.size() < 1) {
            return false;
        }
        String sql = "";
        ArrayList tempCol = null;
        HashMap keyColValue = new HashMap();
        for (int i = 0; i < tempList.size(); i++) {
            tempCol = new ArrayList();
            DBColumn col = (DBColumn) tempList.get(i);
            for (int j = 0; j < sRow.length; j++) {
                Object pkValue;
                // A one-row insert entry has no real row to read, so a value suited to the key's
                // data type comes from MapingUtil instead of the table.
                if (str[TABLE_NAME_COL].startsWith("$I") &&
               		sRow.length == 1) {
               		pkValue = MapingUtil.
               		    determineTypeAndObject(col.getDataType());
                } else {
	                pkValue = parentPanel.
                    	getDataTable().getValueAt(sRow[j], i);
                }
                tempCol.add(pkValue);
            }
            keyColValue.put((DBColumn) tempList.get(i), tempCol);
        }
        DbObject dbObject = parentPanel.getDbObject();
        dbObject.getDBSQLString(str, colName, keyColValue, doAll);
        return true;
    }

    private void updateToDelete(String[] str) {

        String sql = str[TABLE_SQL_COL];
        // The WHERE clause is found by a case-sensitive search. When it is missing or at index 0,
        // the result is a DELETE without condition: "SELECT A FROM T WHERE ID=1" gives "DELETE
        // FROM T WHERE ID=1", while "SELECT A FROM T" gives "DELETE FROM T".
        int whereStart = sql.indexOf("WHERE");
        String tempName = MapingUtil.determineHasSpace(str[TABLE_TABLE_COL]);
        String delete = "";
        if (whereStart < 1) {
            delete = "DELETE FROM " + tempName;
        } else {
            String whereClause = sql.substring(whereStart);
            delete = "DELETE FROM " + tempName + " " + whereClause;
        }
        str[TABLE_SQL_COL] = delete;
    }

    /**
     * Builds INSERT, UPDATE and SELECT texts over every table column from colAndParamMap. An empty
     * parameter becomes NULL. When MapingUtil.determineType returns "?" for a value, the column
     * name goes into the pair field and the parameter into the structure field, so binding order
     * follows column order.
     */
    private void updateToInsert(String str[], HashMap colAndParamMap,
    		ArrayList cols) throws SQLException {

        ArrayList pkCols = this.parentPanel.getPrimaryKeyList();
        String sql = str[TABLE_SQL_COL];
        String insert = "";
        String update = "";
        int whereStart = sql.indexOf("WHERE");
        String tempName = str[TABLE_TABLE_COL];
        String insertCols = " (";
        String insertValues = "VALUES (";
        String colName = "";
        String selectStat = "";
        String updateValue = " SET ( ";

        for (int i = 0; i < cols.size(); i++) {
            colName = (String) cols.get(i);
            String value = (String) colAndParamMap.get(colName);


            insertCols += MapingUtil.determineHasSpace(colName);
            String valueStr = "";
            if (value.equalsIgnoreCase("")) {
                valueStr = "NULL";
            } else {

                valueStr = MapingUtil.determineType(tempName, colName, value,
                parentPanel.getDbObject());
            }
            if (valueStr.equalsIgnoreCase("?")) {
                str[TABLE_SCALRINFO_COL] += colName + " ";
                str[TABLE_STRUCT_COL] +=
                    (String) colAndParamMap.get(colName);
            }
            insertValues += valueStr;
            updateValue += (colName + "=" + valueStr);
            // The last column closes each list; e.g. columns ID, NAME give " (ID, NAME) " and
            // "VALUES (v1, v2) " in the INSERT.
            if (i == cols.size() - 1) {
                insertCols += ") ";
                insertValues += ") ";
                updateValue += ") ";
            } else {
                insertCols += (", ");
                insertValues += (", ");
                updateValue += (", ");
            }
        }
        tempName = MapingUtil.determineHasSpace(tempName);
        insert = "INSERT INTO " + tempName + insertCols + insertValues;

        String whereClause = " WHERE ( ";
        // Key conditions are joined with AND inside " WHERE ( ... ) ", using the mapped parameter
        // text as the value, e.g. "ID=x".
        for (int i = 0; i < pkCols.size(); i++) {
            DBColumn col = (DBColumn) pkCols.get(i);
            colName = col.getColumnName();
            String pkValue = (String) colAndParamMap.get(colName);

            whereClause += colName + "=" + pkValue;

            if (i == pkCols.size() - 1) {
                whereClause += " ) ";
            } else {
                whereClause += (" AND ");
            }
        }

        update = "UPDATE " + tempName + updateValue + whereClause;

        // colName now holds the last primary-key column, so the SELECT fetches that column for the
        // same key condition.
        selectStat = "SELECT " + colName + " FROM " + tempName + whereClause;
        // The INSERT becomes the executable SQL; SELECT and UPDATE follow in TABLE_NEW_STATEMENTS,
        // each after a ';'.
        str[TABLE_SQL_COL] = insert;
        str[TABLE_NEW_STATEMENTS] +=
                (
                ";" + selectStat + ";" + update);
    }

    /**
     * Returns the mappings map.
     * @return HashMap The mappings map to get the colors.
     */
     public HashMap getMappingMap() {
        // Name to {columns, rows} cell coordinates, read together with getColorMap when data-table
        // cells are rendered.
        return this.pMap;
    }

    /**
     * Returns the color map.
     * @return HashMap The color map that contains colors
     * for the spreadsheet table cells.
     */
     public HashMap getColorMap() {
        // Name to direction text; a key's presence and value mark a mapped cell and its direction.
        return this.colorMap;
    }

    /**
     * Drops references and child components; listeners still use mapTable and parentPanel, so the
     * panel must not be shown or used afterwards.
     */
    public void dispose() {
        mapTable = null;
        beanParameter = null;
        comboAction = null;

        mappingsList = null;
        parentPanel = null;
        mappingsEditJPanel.removeAll();
        if (mappingsEditJPanel != null) {
            mappingsEditJPanel = null;
        }
        if (mapModel != null) {
            mapModel = null;
        }
        paramProps = null;
        buttonMappingAdd = null;
        btonMapAddByColumn = null;
        buttonMappingRemove = null;
        this.removeAll();
    }
}
