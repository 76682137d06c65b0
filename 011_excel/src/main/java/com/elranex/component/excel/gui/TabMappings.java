/*
 * Builds the Swing tab where spreadsheet ranges are tied to model parameters. A spreadsheet
 * emulator sits above the mapping editor and table in a vertical split pane. Selecting a range
 * calls rangeSelected, which stores the sheet and range and can prefill the parameter name. The
 * add, edit and remove actions then create or change ActionMapping objects through the shared Main
 * instance, which owns the mapping list. getCellType reads that same list to report, for each
 * cell, whether a map-to or map-from mapping covers it. The table models and renderers read their
 * rows and the action values "1" and "2" from Main on every paint.
 */
package com.elranex.component.excel.gui;

import com.elranex.common.gui.EButton;
import com.elranex.common.gui.EComboBox;
import com.elranex.common.gui.ELabel;
import com.elranex.common.gui.EMenuButton;
import com.elranex.common.gui.ETable;
import com.elranex.common.gui.EToolbarButton;
import com.elranex.common.gui.helpers.SortFilterConfig;
import com.elranex.common.gui.ui.ElranexLookAndFeel;
import com.elranex.common.i18n.IString;
import com.elranex.common.io.IOUtil;
import com.elranex.common.mstools.utils.ComponentUtils;
import com.elranex.component.excel.gui.wizard.MappingWizard;
import com.elranex.desktop.sdk.gui.VariableChooserAddBean;
import com.elranex.desktop.sdk.gui.events.VariableListEvent;
import com.elranex.desktop.sdk.gui.events.VariableListListener;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtUtils;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.preferences.PreferencesMgr;
import com.elranex.sdk.resmgr.IconMgr;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.FileUtil;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;
import com.elranex.sdk.vars.VariableUtil;
import com.elranex.sdk.version.Version;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Panel for one mapping tab; it keeps no mapping list of its own and reads and writes every
 * mapping through main.
 */
public class TabMappings extends JPanel implements ExcelEmulatorIfc {
    /**
     * Key class passed to every ResMgr and IconMgr lookup in this panel, inner classes included.
     */
    private static final transient Class CLASS = TabMappings.class;
    public static final int MAPPING_HEIGHT = 120;
    public static final int ENTRY_WIDTH = 75;
    /**
     * Placeholder shown in the range field while no range is selected; each add action compares
     * the field text to it to detect that state.
     */
    public static final String INITIAL_RANGE = ResMgr.getMessage(CLASS, 55718, "- SELECT -");
    /**
     * Sheet of the last selection from rangeSelected; clearFields does not reset it, so it
     * survives after a mapping is added.
     */
    private String currentSheet = "";
    /**
     * Range text of the last selection; clearFields resets it to an empty string.
     */
    private String currentRange = "";
    private ImageIcon iconMapTo;
    private ImageIcon iconMapFrom;
    /**
     * Owner of the mappings, workbook and parameters; nearly every action here delegates to it.
     */
    private Main main;
    private JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    private JPanel panelEmulator = new JPanel();
    private JPanel panelEmulatorNone = new JPanel();
    private JPanel msgPanel;
    /**
     * Placeholder sheet shown with a hint message before any workbook is loaded.
     */
    private ExcelEmulator emptySheet;
    /**
     * Last non-null emulator passed to showEmulator; showEditDialog uses it to check whether an
     * edited range fits the displayed table.
     */
    private ExcelEmulator emulator;
    private JPanel panelMappings = new JPanel();
    private JPanel panelMappingsEdit = new JPanel();
    private JLabel labelParameter = new JLabel(ResMgr.getMessage(CLASS, 60874, "Parameter:"));;
    private VariableChooserAddBean parameterChooser = new VariableChooserAddBean();
    private JComboBox comboAction = new JComboBox();
    private JLabel labelRange = new JLabel(ResMgr.getMessage(CLASS, 64226, "Range:"));;
    /**
     * Holds the selected range. Only rangeSelected and clearFields set it, because the field is
     * not editable.
     */
    private JTextField textRange = new JTextField(INITIAL_RANGE);
    private EMenuButton mapMenuBtn = new EMenuButton(false);
    private JMenuItem mapMenuItem;
    private JMenuItem nvMenuItem;
    private JMenuItem namedCellsMenuItem;
    private JMenuItem fileMenuItem;
    private EToolbarButton removeMappingBtn = new EToolbarButton();
    private EToolbarButton editMappingBtn = new EToolbarButton();
    private JScrollPane scrollMappings = new JScrollPane();
    private ETable mappingsTable;
    private JPanel namedCellPanel;
    private ETable namedCellTable = new ETable();
    /**
     * When false, selection events from mappingsTable do not call selectMapping; selectMapping
     * clears it while it changes the selection itself, so it does not re-enter.
     */
    private boolean fireListSelection = true;

    /**
     * Lays out the split pane, builds the placeholder sheet, the mapping editor row, the add menu,
     * the edit and remove buttons and the mapping table, then disables the add and remove buttons.
     */
    public TabMappings(Main main) {
        this.main = main;
        iconMapTo = IconMgr.getIcon(CLASS, "mapTo.gif");
        iconMapFrom = IconMgr.getIcon(CLASS, "mapFrom.gif");

        this.setLayout(new GridBagLayout());

        // add the split pane
        this.add(splitPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        // A weight of 1.0 gives all extra height to the top emulator pane when the panel is
        // resized, so the mapping area keeps its size.
        splitPane.setResizeWeight(1.0);

        // add the excel emulator
        splitPane.add(panelEmulator, JSplitPane.TOP);
        // The large preferred height lets the emulator take most of the space; the 120 minimum
        // keeps some of the sheet visible when the divider is dragged.
        panelEmulator.setPreferredSize(new Dimension(0, 1000));
        panelEmulator.setMinimumSize(new Dimension(0, 120));
        panelEmulator.setLayout(new GridBagLayout());
        panelEmulator.add(panelEmulatorNone, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        panelEmulatorNone.setLayout(new GridBagLayout());
        panelEmulatorNone.setBackground(Color.white);
        // add the initial empty excel table
        msgPanel = new JPanel(new GridBagLayout());
        msgPanel.setBackground(Color.WHITE);
        // Hint message that is laid over the empty placeholder sheet.
        JLabel label = new JLabel(
                ResMgr.getMessage(CLASS, 85580, "Add Excel workbooks by clicking the \"Browse...\" button above"));
        label.setBackground(Color.WHITE);
        // If the empty emulator cannot be built, the error is reported and construction continues.
        try {
            emptySheet = new ExcelEmulator(null);
            // After a mouse release on the empty sheet, the message panel and the sheet are added
            // again in the same order, so the hint stays in its grid cell.
            emptySheet.addMouseListener(new MouseAdapter() {
                public void mouseReleased(MouseEvent event) {
                    panelEmulatorNone.add(msgPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
                    panelEmulatorNone.add(emptySheet, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                }
            });
        } catch (Exception e) {
            ExceptionHandler.showSystemError(this, e, new IString(CLASS, 73174, "Error creating initial Excel table"));
        }
        // The message and the empty sheet share grid cell 0,0; the message is added first and does
        // not stretch, so it sits centered within the cell the sheet fills.
        panelEmulatorNone.add(msgPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        panelEmulatorNone.add(emptySheet, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        msgPanel.add(label, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        // add the mapping panel
        splitPane.add(panelMappings, JSplitPane.BOTTOM);
        panelMappings.setPreferredSize(new Dimension(0, MAPPING_HEIGHT));
        panelMappings.setMinimumSize(new Dimension(0, 35));
        panelMappings.setLayout(new GridBagLayout());

        panelMappings.add(panelMappingsEdit, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 25), 0, 0));
        panelMappingsEdit.setLayout(new GridBagLayout());
        panelMappingsEdit.add(labelParameter, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
                3, 5, 0, 5), 0, 0));
        panelMappingsEdit.add(parameterChooser, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 0, 15), 0, 0));
        // The chooser stores its view options under this preference key, so they persist for this
        // component.
        parameterChooser.setViewOptionsPreferenceKey("com.elranex.component.Excel");
        parameterChooser.setViewOptionsEnable(true);
        parameterChooser.showAddButton(true);
        parameterChooser.showAddButton(false);
        parameterChooser.addVariableListListener(new VariableListListener() {
            public void variableListChanged(VariableListEvent evt) {
                // Only events of type 0 add the event's variable to the component's parameters;
                // other event types are ignored.
                if (evt.getEventType() == 0) {
                    addNewParameter(evt.getVariable());
                }
            }
        });
        // File variables are not offered in this chooser; file mappings go through the mapping
        // wizard instead.
        parameterChooser.setAllowFiles(false);
        parameterChooser.setParentComponent(main.getFIPERComponent());

        panelMappingsEdit.add(comboAction, new GridBagConstraints(2, 0, 1, 1, 0.1, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 0, 0, 5), 0, 0));
        comboAction.setToolTipText(ResMgr.getMessage(CLASS, 68427, "Mapping direction"));
        // The direction combo holds the strings "1" and "2". ActionListCellRenderer shows "1" as
        // map to Excel and "2" as map from Excel, and the add actions parse the chosen string to
        // an int.
        comboAction.addItem(String.valueOf(1));
        comboAction.addItem(String.valueOf(2));
        comboAction.setRenderer(new ActionListCellRenderer());

        // add range label and range field
        panelMappingsEdit.add(labelRange, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3, 0, 0, 5),
                0, 0));
        panelMappingsEdit.add(textRange, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
        // The range cannot be typed. It changes only when a selection arrives in rangeSelected or
        // clearFields resets it.
        textRange.setEditable(false);
        textRange.setHorizontalAlignment(JTextField.CENTER);
        textRange.setPreferredSize(new Dimension(ENTRY_WIDTH, 0));
        textRange.setMinimumSize(new Dimension(ENTRY_WIDTH, 0));
        textRange.setMaximumSize(new Dimension(ENTRY_WIDTH, 0));

        // add mapping menu button
        mapMenuBtn.setBorder(UIManager.getBorder("ToolbarButton.border"));
        mapMenuBtn.setUsingRolloverButton(true);
        mapMenuBtn.setToolTipText(ResMgr.getMessage(CLASS, 7625, "Add this mapping"));
        mapMenuBtn.setIcon(IconMgr.getIcon(CLASS, "add.gif"));
        // Clicking the button runs the plain add-mapping action; the other mapping kinds are
        // reached through the menu items below.
        mapMenuBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addMapping();
            }
        });

        mapMenuItem = new JMenuItem(ResMgr.getMessage(CLASS, 65673, "Add mapping to/from parameter"), IconMgr.getIcon(CLASS, "add.gif"));
        mapMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addMapping();
            }
        });
        // The menu offers four ways to add: a direct mapping, a name-value mapping, named cells
        // and the file wizard.
        mapMenuBtn.addMenuItem(mapMenuItem);
        nvMenuItem = new JMenuItem(ResMgr.getMessage(CLASS, 67112, "Add Name-Value mapping"), IconMgr.getIcon(CLASS, "addNV.gif"));
        nvMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addNVMapping();
            }
        });
        mapMenuBtn.addMenuItem(nvMenuItem);
        namedCellsMenuItem = new JMenuItem(ResMgr.getMessage(CLASS, 90049, "Add Named Cells mapping"),
                IconMgr.getIcon(CLASS, "addNamedCells.gif"));
        namedCellsMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showNamedCellMappingGUI();
            }
        });
        mapMenuBtn.addMenuItem(namedCellsMenuItem);
        // add mapping to/from file menu item
        fileMenuItem = new JMenuItem(ResMgr.getMessage(CLASS, 12924, "Add mapping from/to a file"),
                IconMgr.getIcon(CLASS, "sdk/resources/file.gif"));
        fileMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showAdvancedMappingWizard();
            }
        });
        mapMenuBtn.addMenuItem(fileMenuItem);

        panelMappings.add(mapMenuBtn, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 0, 0, 5), 0,
                0));

        // add remove and edit buttons for mappings
        removeMappingBtn.setToolTipText(ResMgr.getMessage(CLASS, 34320, "Remove the selected mapping(s)"));
        removeMappingBtn.setIcon(IconMgr.getIcon(CLASS, "remove.gif"));
        removeMappingBtn.setMargin(new Insets(2, 2, 2, 2));
        removeMappingBtn.setBorderPainted(false);
        removeMappingBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                removeMapping();
            }
        });
        // add edit button to edit the selected mapping
        editMappingBtn.setToolTipText(ResMgr.getMessage(CLASS, 52373, "Edit the selected mapping(s)"));
        editMappingBtn.setIcon(IconMgr.getIcon(CLASS, "sdk/resources/edit.gif"));
        editMappingBtn.setMargin(new Insets(2, 2, 2, 2));
        editMappingBtn.setBorderPainted(false);
        editMappingBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editMapping();
            }
        });

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(editMappingBtn, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 0, 0, 0),
                0, 0));
        panel.add(removeMappingBtn, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 0, 0),
                0, 0));
        // The table spans the three columns under the editor row, and the edit and remove buttons
        // take the fourth column beside it.
        panelMappings.add(scrollMappings, new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        panelMappings.add(panel, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // add mapping table
        mappingsTable = new ETable(new MappingTableModel());
        scrollMappings.getViewport().add(mappingsTable);
        scrollMappings.getViewport().setBackground(Color.white);

        // Column 1 is the action column; it shows the direction icon and is kept narrow.
        TableColumn column = mappingsTable.getColumnModel().getColumn(1);
        column.setMinWidth(75);
        column.setPreferredWidth(85);
        column.setMaxWidth(85);
        column.setCellRenderer(new ActionTableCellRenderer());
        mappingsTable.setRowHeight(20);
        mappingsTable.getTableHeader().setReorderingAllowed(false);
        // User selection changes show the chosen mapping in the emulator; programmatic changes
        // made inside selectMapping are skipped through fireListSelection.
        mappingsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (fireListSelection) {
                    selectMapping();
                }
            }
        });
        // A double-click opens the edit dialog for the selected rows.
        mappingsTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    editMapping();
                }
            }
        });
        // Editor for the action column. The table model ignores setValueAt, so a new direction
        // reaches the mapping only through this combo's item listener, which calls
        // mappingActionChanged.
        EComboBox box = new EComboBox();
        box.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // A combo change fires both a deselect and a select event; only the select carries
                // the new value, so the deselect is ignored.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    mappingActionChanged(e.getItem().toString());
                }

            }
        });
        box.setBorder(UIManager.getBorder("ESIBorder.tableCellEditBorder"));
        // Non-focusable, so the editor does not take keyboard focus from the table.
        box.setFocusable(false);
        box.setMaximumSize(new Dimension(65, 0));
        box.setPreferredSize(new Dimension(50, 0));
        box.addItem(String.valueOf(1));
        box.addItem(String.valueOf(2));
        box.setRenderer(new ActionListCellRenderer());
        mappingsTable.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(box));
        
        // Both buttons stay disabled until a caller enables them with setButtonsEnabled(true).
        setButtonsEnabled(false);

        // Starts the divider 300 pixels from the top; the resize weight then decides how later
        // resizes are split.
        splitPane.setDividerLocation(300);
    }
    
    /**
     * Applies a new direction chosen in the table's action editor to the mapping in the row being
     * edited. The change is kept only if main accepts the combination of parameter, its mode, the
     * new action and the range.
     */
    public void mappingActionChanged(String value) {
        // The editing row is -1 when no cell is being edited, for example when the combo changes
        // outside table editing; then nothing happens.
        int row = mappingsTable.getEditingRow();
        if (row != -1) {
            ActionMapping map = main.getMapping(row);

            try {
                DtVariable v = main.getFIPERParameterFromName(map.getParameter());
                // The parameter's mode is part of the validity check, because some modes may not
                // allow a given direction.
                int mode = main.getFIPERParameterFromName(map.getParameter()).getMode();

                // The parameter path string, mode, parsed action and range go to main; if it
                // returns false, the mapping keeps its old action with no message.
                if (main.isMappingModeValid(VariableUtil.getVariablePathAsString(v), mode, Integer.parseInt(value), map.getRange())) {

                    // Order matters: set the action, rebuild the tables, restore the row selection
                    // lost by the rebuild, show the mapping, then repaint the emulator so the cell
                    // colors match the new direction.
                    map.setAction(Integer.parseInt(value));
                    main.updateTablesAndSelectRow(row);
                    mappingsTable.setRowSelectionInterval(row, row);
                    selectMapping();
                    selectMapping(row);
                    main.updateExcelEmulator();
                }
            } catch (Exception e) {
                // Any failure, such as a parameter that cannot be found by name, is reported and
                // the mapping is left unchanged.
                ExceptionHandler.showSystemError(this, e, new IString(CLASS, 32230, "Error changing mapping action"));
            }
        }
    }

    /**
     * Adds one mapping per chosen named cell. Each value in the map is the action as a string ("1"
     * or "2"), and each named cell gets a new parameter named after it.
     */
    @SuppressWarnings("unchecked")
    private void addNamedCellMappings(HashMap hmNamedCellNames) {
        // Returns at once on null or no selections, so the batch flag and table refresh below are
        // not touched.
        if (hmNamedCellNames == null || hmNamedCellNames.size() == 0)
            return;

        // With no workbook object loaded, nothing is added and the tables are not refreshed.
        Workbook wb = main.getWorkbookObject();
        String workbookName = main.getWorkbook();
        if (wb != null) {
            HashMap namedCells = wb.getNamedCells();
            String namedCellName;
            Iterator it = hmNamedCellNames.keySet().iterator();

            // Add the named cell mappings. We do not want to add a named cell
            // mapping if a mapping already exists to the same cell.
            main.addingMultiple = true;
            while (it.hasNext()) {
                namedCellName = (String) it.next();
                // The action comes from the dialog as a string and is parsed here; "2" becomes 2.
                int action = Integer.parseInt((String) hmNamedCellNames.get(namedCellName));
                String namedRange = (String) namedCells.get(namedCellName);
                // The named cell's reference is split at "!". The first token loses its first
                // character and is trimmed, so "=Sheet1!$B$2" gives the sheet Sheet1; a quoted
                // sheet such as 'My Sheet' then loses its quotes.
                StringTokenizer namedRangeST = new StringTokenizer(namedRange, "!");
                String sheet = namedRangeST.nextToken().substring(1).trim();
                if (sheet.startsWith("'") && sheet.endsWith("'")) {
                    sheet = sheet.substring(1, sheet.length() - 1);
                }
                // The part after "!" is turned into the range text used by mappings.
                String range = ComponentUtils.getRange(namedRangeST.nextToken());
                // Dots in the name become underscores in the parameter name, so "In.Rate" maps to
                // parameter In_Rate.
                String parameterName = namedCellName.replace('.', '_');
                ActionMapping mapping = main.getMapping(parameterName);
                // A duplicate is skipped only when a mapping with the same parameter name already
                // points at the same workbook, sheet and range. Any difference in these three
                // still adds a new mapping.
                if (mapping == null ||
                        !mapping.getWorkbook().equals(workbookName) ||
                        !mapping.getSheet().equals(sheet) ||
                        !mapping.getRange().equals(range))
                {
                    try {
                        addMappingToNewParm(sheet, range, parameterName, action, namedCellName);
                    } catch (Exception e) {
                        // A failure on one named cell is reported and the loop goes on with the
                        // rest.
                        ExceptionHandler.showSystemError(main, e, new IString(CLASS, 29151, "Error adding named cell mapping"));
                    }
                }
            }

            // Ends batch mode; the single updateTables call below refreshes the tables once for
            // the whole batch.
            main.addingMultiple = false;

            // Now that we are done adding named cell mappings, update the
            // tables
            main.updateTables();
        }
    }

    /**
     * Shows a dialog that lists every named cell in the workbook with a check box and an action,
     * then maps the checked ones when OK is pressed.
     */
    @SuppressWarnings("unchecked")
    public void showNamedCellMappingGUI() {
        HashMap namedCells = null;
        Workbook wb = main.getWorkbookObject();
        if (wb != null) {
            namedCells = wb.getNamedCells();
        }

        // With no workbook or no named cells, an information message is shown instead of the
        // dialog. This also ensures the table model below has at least one row.
        if (namedCells == null || namedCells.size() <= 0) {
            JOptionPane.showMessageDialog(this, ResMgr.getMessage(CLASS, 70477, "There are no named cells in this workbook"), ResMgr.getMessage(CLASS,
                    57372, "No Named Cells"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The panel and model are built on the first call only. Later calls refill the same model,
        // so the table keeps its columns, renderers and editors.
        TableModel namedCellModel = namedCellTable.getTableModel();
        if (namedCellPanel == null) {
            namedCellTable.setModel(new NamedCellTableModel(namedCells));
        } else {
            ((NamedCellTableModel) namedCellModel).setNamedCells(namedCells);
        }

        // The sort settings are rebuilt on every call, because the refilled model may hold a
        // different set of names.
        SortFilterConfig config = new SortFilterConfig(namedCellTable.getColumnCount());
        config.getSortInfo()[1] = 1;
        config.getSortOrder()[0] = 1;
        namedCellTable.setSortFilterConfig(config, true);

        // First call only: sets column widths, the action renderer and editor, and the buttons
        // under the table.
        if (namedCellPanel == null) {
            namedCellPanel = new JPanel(new GridBagLayout());
            namedCellTable.setRowHeight(20);
            TableColumnModel tableModel = namedCellTable.getColumnModel();
            // Column 0 is the check box and is fixed at 25 pixels; column 4 is the action column
            // and is sized like the mapping table's action column.
            tableModel.getColumn(0).setMinWidth(25);
            tableModel.getColumn(0).setMaxWidth(25);
            tableModel.getColumn(3).setMaxWidth(100);
            TableColumn column = tableModel.getColumn(4);
            column.setMinWidth(75);
            column.setPreferredWidth(85);
            column.setMaxWidth(85);
            column.setCellRenderer(new ActionTableCellRenderer());

            // Setup the Action cell editor to show the proper icons for its
            // dropdown items
            JComboBox namedCellActionCombo = new JComboBox();
            namedCellActionCombo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                }
            });
            namedCellActionCombo.addItem(String.valueOf(1));
            namedCellActionCombo.addItem(String.valueOf(2));
            namedCellActionCombo.setBorder(null);
            namedCellActionCombo.setRenderer(new ActionListCellRenderer());
            // The combo shows the same "1" and "2" icons as the main editor, and DefaultCellEditor
            // stores the chosen string back into the model.
            column.setCellEditor(new DefaultCellEditor(namedCellActionCombo));

            JScrollPane scrollPane = new JScrollPane();
            scrollPane.getViewport().setBackground(Color.white);
            scrollPane.getViewport().setView(namedCellTable);
            scrollPane.setPreferredSize(new Dimension(450, 200));

            namedCellPanel.add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5,
                    0, 5, 5), 0, 0));
            // Select All and Deselect All change only the checked set, not the rows highlighted in
            // the table.
            EButton selectAllButton = new EButton(ResMgr.getMessage(CLASS, 15882, "Select All"));
            EButton deselectAllButton = new EButton(ResMgr.getMessage(CLASS, 8098, "Deselect All"));
            selectAllButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    ((NamedCellTableModel) namedCellTable.getTableModel()).selectAll();
                }
            });
            deselectAllButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    ((NamedCellTableModel) namedCellTable.getTableModel()).deselectAll();
                }
            });
            ELabel changeLabel = new ELabel(ResMgr.getMessage(CLASS, 26717, "Change highlighted to"));
            EButton changeButton = new EButton(ResMgr.getMessage(CLASS, 44417, "Change"));
            // Action applied by the Change button to every highlighted row.
            final JComboBox mapCombbo = new JComboBox();

            mapCombbo.addItem(String.valueOf(1));
            mapCombbo.addItem(String.valueOf(2));
            mapCombbo.setRenderer(new ActionListCellRenderer());

            // Changes the action of the highlighted table rows, which may differ from the checked
            // rows.
            changeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    ((NamedCellTableModel) namedCellTable.getTableModel()).changeSelectedTo((String) mapCombbo.getSelectedItem());
                }
            });
            JPanel bottomPanel = new JPanel(new GridBagLayout());
            bottomPanel.add( selectAllButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0,
                    0, 0, 5), 0, 0));
            bottomPanel.add( deselectAllButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(
                    0, 5, 0, 5), 0, 0));
            bottomPanel.add( changeLabel, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5,
                    0, 0), 0, 0));
            bottomPanel.add( mapCombbo, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5,
                    0, 5), 0, 0));
            bottomPanel.add( changeButton, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0,
                    5, 0, 0), 0, 0));

            namedCellPanel.add(bottomPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0,
                    5, 5), 0, 0));
        }

        // OK is option index 0 and Cancel index 1, so a return code of 0 means OK; closing the
        // window returns -1 and maps nothing.
        Object[] options = { ResMgr.getMessage(CLASS, 3666, "OK"), ResMgr.getMessage(CLASS, 70541, "Cancel") };
        int code = JOptionPane.showOptionDialog(this, namedCellPanel, ResMgr
                .getMessage(CLASS, 2966, "Named Cells/Ranges"), JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
        // Now that we've got a list of named cells, map them
        if (code == 0) {
            // Only checked rows are returned, each paired with its current action string.
            HashMap hmNamedCellNames = ((NamedCellTableModel) namedCellTable.getTableModel()).getSelectedNamedCells();
            addNamedCellMappings(hmNamedCellNames);
        }
    }

    /**
     * Runs the mapping wizard for the selected range, then adds the parameters and mappings it
     * produced.
     */
    private void showAdvancedMappingWizard() {
        // The wizard needs a selected range; the placeholder text means none has been chosen.
        if (textRange.getText().equals(INITIAL_RANGE)) {
            main.showError(ResMgr.getMessage(CLASS, 76553, "Select a cell/range for inserting or extracting values"));
            return;
        }

        // The wizard is parented to the enclosing dialog when this panel sits in a JDialog, and
        // has no owner otherwise.
        Container container = this.getTopLevelAncestor();
        MappingWizard mappingWiz;
        if (container instanceof JDialog) {
            mappingWiz = new MappingWizard((JDialog) container);
        } else {
            mappingWiz = new MappingWizard(null);
        }
        // The wizard starts from the current workbook, the last selected sheet and the range text.
        mappingWiz.setSelectionDetails(main.getWorkbook(), currentSheet, textRange.getText());

        mappingWiz.show();
        // Cancel or close leaves everything unchanged.
        if (!mappingWiz.isFinished()) {
            return;
        }

        ArrayList newParms = mappingWiz.getNewParameters();
        ArrayList mappings = mappingWiz.getMappings();
        Iterator it;

        // Parameters are added before the mappings, so every mapping can refer to a parameter that
        // already exists.
        it = newParms.iterator();
        while (it.hasNext()) {
            DtVariable newParm = (DtVariable) it.next();
            // If this is a file parameter, then set the path to model directory
            // to be true.
            try {
                // File-type parameters get their path set relative to the model directory; any
                // failure there is ignored and the parameter is still added.
                if (newParm.getType().equals("com.elranex.datatype.File")) {
                    FileValueType v = (FileValueType) ((DtScalarVariable) newParm).getValueObj();
                    FileUtil.setPathToModelDir(v, true, true, main.getFIPERComponent().getModelManager().getModelDirectory());
                }
            } catch (Exception e) {
                // ignored; the parameter is added regardless
            }
            main.addNewParameter(newParm);
        }

        // Holds the result of the last addMapping call only. The fields are cleared when that last
        // mapping was accepted, and stay as they are when the wizard returned no mappings.
        boolean noError = false;
        it = mappings.iterator();
        while (it.hasNext()) {
            ActionMapping mapping = (ActionMapping) it.next();
            noError = main.addMapping(mapping);
        }
        if (noError) {
            clearFields();
        }
    }

    /**
     * Adds a name-value mapping over the selected range with the direction from the combo.
     */
    private void addNVMapping() {
        if (textRange.getText().equals(INITIAL_RANGE)) {
            main.showError(ResMgr.getMessage(CLASS, 99175,
                    "A name-value region must be selected that is either 2 cells wide or 2 cells high"));
            return;
        }
        // main checks the region shape; the fields are cleared only when main accepts the mapping.
        if (main.addNVMapping(Integer.parseInt(comboAction.getSelectedItem().toString()), currentSheet, currentRange)) {
            clearFields();
        }
    }

    @SuppressWarnings("unused")
    private void addMapToFromFile() {
        String parameterName = parameterChooser.getVariableName().trim();
        DtScalarVariable newParameter = null;
        JFileChooser chooser = new JFileChooser();
        chooser.setCurrentDirectory(IOUtil.getLastOpenDir());

        int returnVal = chooser.showOpenDialog(this);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            try {
                File file = chooser.getSelectedFile();

                IOUtil.setLastOpenDir(file.getParentFile());

                int mappingAction = Integer.parseInt(comboAction.getSelectedItem().toString());
                int parameterAction = 1;
                if (mappingAction == 2)
                    parameterAction = 2;

                newParameter = DtModelManager.createScalarVariable(parameterName, "com.elranex.datatype.File", 1, parameterAction, null, null);

                boolean saveToDB = PreferencesMgr.getBoolean("FIPER_DEFAULT", "NEW_FILE_SAVE_TO_DB", false);
                newParameter.setSaveToDB(saveToDB);

                FileValueType v = (FileValueType) newParameter.getValueObj();
                v.setHandlerType(MetaModelManager.instance().lookupMetaModel("com.elranex.plugin.DataHandlerFile", Version.LATEST));

                v.getHandler().setResourceName(file.getAbsolutePath());
                v.setToOption(6);

                main.addNewParameter(newParameter);

                ActionMapping mapping = new ActionMapping(mappingAction, parameterName, main.getWorkbook(), currentSheet, textRange.getText());
                if (main.addMapping(mapping)) {
                    clearFields();
                }

            } catch (Exception e) {
                ExceptionHandler.showSystemError(main, e, new IString(CLASS, 40540, "Error mapping range to a file"));
            }
        }
    }

    /**
     * Adds a mapping between the selected range and either an existing chosen variable or a new
     * parameter typed into the chooser.
     */
    private void addMapping() {
        VariableReference vr = parameterChooser.getSelectedVariable();
        String parameterName = parameterChooser.getVariableName().trim();

        // Fails when nothing is chosen and the typed name is empty or blank, because the name is
        // trimmed first.
        if (vr == null && parameterName.equals("")) {
            main.showError(ResMgr.getMessage(CLASS, 45899, "A parameter must be selected"));
            return;
        }

        // The placeholder text means no range is selected yet.
        if (textRange.getText().equals(INITIAL_RANGE)) {
            main.showError(ResMgr.getMessage(CLASS, 21350, "A range must be selected"));
            return;
        }

        // Check to see if we have a new parameter name, but no existing
        // parameter selected
        if (vr == null && !parameterName.equals("")) {
            try {
                // do the mapping to the new parameter
                addMappingToNewParm(currentSheet, textRange.getText(), parameterName, Integer.parseInt(comboAction.getSelectedItem().toString()), null);
            } catch (Exception e) {
                ExceptionHandler.showSystemError(main, e, new IString(CLASS, 583, "Error adding mapping to new parameter"));
            }
        } else {
            try {
                // Map to the selected parameter
                addNewParameter(vr);

                // Existing variables are first added to the component through addNewParameter,
                // then mapped by their full path name with the chosen direction.
                ActionMapping mapping = new ActionMapping(Integer.parseInt(comboAction.getSelectedItem().toString()), vr.getFullPathName(), main.getWorkbook(),
                        currentSheet, textRange.getText());
                if (main.addMapping(mapping)) {
                    clearFields();
                }
            } catch (Exception e) {
                ExceptionHandler.showSystemError(main, e, new IString(CLASS, 53075, "Error adding parameter"));
            }
        }

    }

    /**
     * Creates a parameter shaped and filled from the current values of the given cells, adds it to
     * the component, then maps it. namedCell is null for a plain range; otherwise it is the
     * workbook name of the cell or range.
     */
    private void addMappingToNewParm(String sheet, String range, String parameterName, int mappingAction, String namedCell) throws Exception {
        // Create the parameter
        DtVariable p = ActionMapping.createParameterForMapping(sheet, range, parameterName, mappingAction, namedCell,
                main.getCellValues(main.getWorkbook(), sheet, range));

        // The parameter must exist before its mapping is added, because main checks mappings
        // against its parameters.
        main.addNewParameter(p);

        ActionMapping mapping = new ActionMapping(mappingAction, parameterName, main.getWorkbook(), sheet, range);

        // If the mapping is to a named cell, then indicate that in the mapping
        // and make an array parameter sizeable.
        if (namedCell != null) {
            // Keeping the range name records that the mapping follows a named cell.
            mapping.setRangeName(namedCell);
            // Structure 2 is the case the code treats as an array; that array is made sizeable for
            // named-cell mappings.
            if (p.getStructure() == 2) {
                ((DtArrayVariable) p).setSizeable(true);
            }
        }

        // The fields are cleared only if main accepts the mapping; the parameter added above stays
        // either way.
        if (main.addMapping(mapping)) {
            clearFields();
        }
    }

    private void scrollToEnd() {
        int lastRow = mappingsTable.getModel().getRowCount() - 1;
        Rectangle cellRect = mappingsTable.getCellRect(lastRow, 0, true);
        scrollMappings.getViewport().scrollRectToVisible(cellRect);
    }

    /**
     * Removes every selected row from main's mapping list, then clears the selection.
     */
    private void removeMapping() {
        int[] rows = mappingsTable.getSelectedRows();
        if (rows.length > 0) {
            // Removing mappings in reverse order so they don't get remapped as
            // we remove them
            for (int i = rows.length - 1; i >= 0; i--) {
                // Rows go from highest to lowest, so each removal leaves the lower indices valid:
                // with rows {1, 3}, removing 3 then 1 works, while removing 1 first would shift
                // the old row 3 to index 2.
                main.removeMapping(rows[i]);
            }
            // Clearing the selection makes sure no index of a removed row stays selected.
            mappingsTable.clearSelection();
        }
    }

    /**
     * Opens the edit dialog for the selected mappings, then refreshes the table and selects the
     * last selected row.
     */
    private void editMapping() {
        int[] rows = mappingsTable.getSelectedRows();
        if (rows.length > 0) {
            ArrayList mappings = new ArrayList();
            // Mappings are collected from the highest row down, so the dialog takes its starting
            // values from the bottom selected mapping.
            for (int i = rows.length - 1; i >= 0; i--) {
                mappings.add(main.getMapping(rows[i]));
            }

            showEditDialog(mappings);
            // rows[rows.length - 1] is the highest selected row; it stays selected after the
            // refresh.
            int row = rows[rows.length - 1];
            updateTable(row);
        }
    }

    /**
     * Modal dialog that edits the action, sheet, dimension order and, for one mapping only, the
     * range. The mapping objects are changed directly on OK.
     */
    private void showEditDialog(ArrayList mappings) {
        JPanel content = new JPanel(new GridBagLayout());

        // add action
        JLabel labAction = new JLabel(ResMgr.getMessage(CLASS, 16493, "Action:"));
        // A local combo that hides the field of the same name, so the editor row above is not
        // affected.
        JComboBox comboAction = new JComboBox();
        comboAction.setToolTipText(ResMgr.getMessage(CLASS, 68427, "Mapping direction"));
        comboAction.addItem(String.valueOf(1));
        comboAction.addItem(String.valueOf(2));
        comboAction.setRenderer(new ActionListCellRenderer());

        // add sheet
        JLabel labSheet = new JLabel(ResMgr.getMessage(CLASS, 52899, "Sheet:"));
        final JTextField textSheet = new JTextField();

        JLabel labRangeDimOrder = new JLabel(ResMgr.getMessage(CLASS, 27403, "Dim. Order:"));
        // Each choice carries app data "0", "1" or "2" for Automatic, Regular or Transposed; the
        // selected value is parsed to an int and stored as the range dimension order.
        EComboBox comboRangeDimOrder = new EComboBox();
        comboRangeDimOrder.setToolTipText(ResMgr.getMessage(CLASS, 41420, "The order in which to map array dimensions to the Excel range"));
        comboRangeDimOrder.addItem(ResMgr.getMessage(CLASS, 98037, "Automatic"), Integer.toString(0));
        comboRangeDimOrder.addItem(ResMgr.getMessage(CLASS, 2651, "Regular"), Integer.toString(1));
        comboRangeDimOrder.addItem(ResMgr.getMessage(CLASS, 71725, "Transposed"), Integer.toString(2));

        // add buttons to determine whether to apply edits
        final JCheckBox checkAction = new JCheckBox("", true);
        // Each check box enables its matching field. Unchecked fields are also skipped when the
        // edits are applied.
        checkAction.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                comboAction.setEnabled(checkAction.isSelected());
            }
        });
        final JCheckBox checkSheet = new JCheckBox("", true);
        checkSheet.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                textSheet.setEnabled(checkSheet.isSelected());
            }
        });
        final JCheckBox checkDimOrder = new JCheckBox("", true);
        checkDimOrder.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                comboRangeDimOrder.setEnabled(checkDimOrder.isSelected());
            }
        });

        // Action sits on grid row 1 and Sheet on row 2. After the two increments, row is 3 for the
        // optional Range row, and the dimension-order row is fixed at 4 below it.
        int row = 1;

        // add the action widgets
        content.add(labAction, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 0, 5),
                0, 0));
        content.add(comboAction, new GridBagConstraints(2, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 0, 0, 5), 0,
                0));
        row++;

        // add the Sheet widgets
        content.add(labSheet, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 0, 5),
                0, 0));
        content.add(textSheet, new GridBagConstraints(2, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 0, 5),
                0, 0));
        row++;

        // add the dimension order widgets below the range row
        content.add(labRangeDimOrder, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 0, 5),
                0, 0));
        content.add(comboRangeDimOrder, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 0, 5),
                0, 0));

        // initialize the widgets from the first mapping
        ActionMapping first = (ActionMapping) mappings.get(0);
        // All fields start from the first mapping in the list, even when several mappings are
        // edited.
        comboAction.setSelectedItem(String.valueOf(first.getAction()));
        textSheet.setText(first.getSheet());
        comboRangeDimOrder.setSelectedAppData(Integer.toString(first.getRangeDimensionOrder()));
        JTextField textRange = null;

        // add the Range widgets--only if 1 selected
        if (mappings.size() == 1) {
            // With one mapping, the range can be edited and the check boxes are never shown. They
            // stay checked, so every edited field is applied.
            JLabel labRange = new JLabel(ResMgr.getMessage(CLASS, 64226, "Range:"));
            textRange = new JTextField();
            textRange.setText(first.getRange());

            content.add(labRange, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 0,
                    5), 0, 0));
            content.add(textRange, new GridBagConstraints(2, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 0,
                    0, 5), 0, 0));
        } else {
            // add the check boxes if more than one is selected
            checkAction.setSelected(false);
            // With several mappings, action and sheet start unchecked and disabled. Dimension
            // order stays checked, so it is applied unless the user unchecks it.
            checkSheet.setSelected(false);
            comboAction.setEnabled(false);
            textSheet.setEnabled(false);

            content.add(checkAction, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 0, 0, 5),
                    0, 0));
            content.add(checkSheet, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 0, 0, 5),
                    0, 0));
            // Check boxes sit in grid column 0, on the same rows as the fields they control.
            content.add(checkDimOrder, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(3, 0, 0, 5), 0, 0));
        }

        // The dimension-order row is shown only if at least one mapping's parameter has structure
        // 2, the array case.
        boolean seeDimOrder = false;
        Iterator it = mappings.iterator();
        while (it.hasNext()) {
            ActionMapping map = (ActionMapping) it.next();
            DtComponent component = main.getFIPERComponent();

            Variable variable = null;
            // Lookup by path comes first; if that throws VariableException, the parameter is
            // looked up by name in main. Any other failure skips that mapping.
            try {
                try {
                    variable = VariableUtil.findVariable(component, map.getParameter());
                } catch (VariableException e) {
                    // fall back to looking the parameter up by name
                    if (variable == null) {
                        variable = main.getFIPERParameterFromName( map.getParameter());
                    }
                }
                // One array parameter is enough to show the row, so the loop stops there.
                if (variable != null && variable.getStructure() == 2) {
                    seeDimOrder = true;
                    break;
                }
            } catch (Exception e) {
                // ignore, just don't show the range dim ones
                // if we cant find
            }
        }
        // Hiding the row also stops the dimension order from being applied, because the apply loop
        // checks whether the combo is visible.
        if (seeDimOrder == false) {
            labRangeDimOrder.setVisible(false);
            comboRangeDimOrder.setVisible(false);
            checkDimOrder.setVisible(false);
        }

        // Returns OK_OPTION only on OK; Cancel or closing the window changes nothing.
        int result = JOptionPane.showOptionDialog(this, content, ResMgr.getMessage(CLASS, 19298, "Edit Mapping(s)"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);

        if (result == JOptionPane.OK_OPTION) {
            it = mappings.iterator();
            // The values are read once and applied to each mapping. The range stays empty unless
            // the range field was shown.
            String newSheet = textSheet.getText().trim();
            String newRange = "";
            if (textRange != null) {
                newRange = textRange.getText().trim();
            }
            int newAction = Integer.parseInt((String) comboAction.getSelectedItem());

            // The app data is "0", "1" or "2" and is parsed to the stored order value.
            int newRangeDimOrder = Integer.valueOf((String) comboRangeDimOrder.getSelectedAppData());

            while (it.hasNext()) {
                ActionMapping map = (ActionMapping) it.next();

                // An empty or blank sheet name is never applied, even when the sheet box is
                // checked.
                if (checkSheet.isSelected() && (newSheet.length() > 0)) {
                    // set the new sheet
                    map.setSheet(newSheet);
                }
                if (checkAction.isSelected()) {
                    // set the new action
                    map.setAction(newAction);
                }

                // only the selected ones, and those that apply
                if (checkDimOrder.isSelected() && comboRangeDimOrder.isVisible()) {
                    // Applied only when the box is checked and the row is visible.
                    map.setRangeDimensionOrder(newRangeDimOrder);
                }

                // Runs only in the one-mapping case, the only case where newRange can be
                // non-empty.
                if (newRange.length() > 0) {
                    // set the new range
                    int horzDiffToExtend = 0; // nCols to extend
                    int vertDiffToExtend = 0; // nRows to extend
                    // The old range is kept so the mapping can be restored if the new text is
                    // rejected.
                    String oldRange = map.getRange();
                    try {
                        // The range is set first, so its bounds are available for the size check
                        // that follows.
                        map.setRange(newRange);
                        // check if the range is inside the displayed range,
                        if (emulator != null) {
                            // Checks against the sheet named by the mapping, which may differ from
                            // the displayed one.
                            ExcelEmulator.Sheet sheet = emulator.getSheet(map.getSheet());
                            int nRows = sheet.getNRows();
                            int nColumns = sheet.getNColumns();

                            // Bottom and right indexes plus one are compared with the row and
                            // column counts. With getRangeBottom() 14 and 10 rows,
                            // vertDiffToExtend is 5; after a Yes, the table grows to 15 rows.
                            vertDiffToExtend = (map.getRangeBottom() + 1) - nRows;
                            horzDiffToExtend = (map.getRangeRight() + 1) - nColumns;
                            // No question is asked when the range fits the displayed table in both
                            // directions.
                            if ((vertDiffToExtend > 0) || (horzDiffToExtend > 0)) {
                                int result2 = JOptionPane.showConfirmDialog(this,
                                        ResMgr.getMessage(CLASS, 79537, 
                                                "The selected cell(s) for the mapping are outside the range displayed in the " +
                                                "table.\nWould you like to extend the range displayed in the table?"),
                                        ResMgr.getMessage(CLASS, 99050, "Extend Displayed Range?"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

                                if (result2 == JOptionPane.YES_OPTION) {
                                    if (vertDiffToExtend > 0) {
                                        nRows = nRows + vertDiffToExtend;
                                    }
                                    if (horzDiffToExtend > 0) {
                                        nColumns = nColumns + horzDiffToExtend;
                                    }

                                    // The emulator sheet is resized first, then the new size is
                                    // stored in the workbook for the mapping's sheet.
                                    sheet.setTableSize(nRows, nColumns);
                                    // The emulator sheet is resized first, then the same size is
                                    // stored for the mapping's sheet in the workbook, so the two
                                    // stay in step.
                                    main.getWorkbookObject().setSheetSize(map.getSheet(), nRows, nColumns);
                                }
                            }
                        }
                    } catch (HeadlessException headless) {
                        // Rethrow so it is not reported as an invalid range.
                        throw headless;
                    } catch (Exception e) {
                        // Any other failure, in setRange or in the size check, reports the range
                        // as invalid and restores the old range.
                        JOptionPane.showMessageDialog(this, ResMgr.getMessage(CLASS, 87873, "Invalid range {0}", newRange), ResMgr.getMessage(CLASS, 71571,
                                "Invalid Range"), JOptionPane.ERROR_MESSAGE);
                        map.setRange(oldRange);
                    }
                }
            }
        }
    }

    /**
     * Refreshes the mapping table from main, then selects a row. A row of -1 selects the last row
     * if the table has any.
     */
    public void updateTable(int row) {
        // Both calls are needed to redraw the table after main's list changes.
        mappingsTable.updateUI();
        mappingsTable.tableChanged(new TableModelEvent(mappingsTable.getTableModel()));
        // With -1 and an empty table, no row is selected.
        if (row == -1) {
            int count = mappingsTable.getRowCount();
            if (count > 0) {
                mappingsTable.setRowSelectionInterval(count - 1, count - 1);
                selectMapping();
            }
        } else {
            selectMapping(row);
        }
    }

    /**
     * Shows the given emulator in the top pane, or the placeholder sheet when it is null.
     */
    public void showEmulator(ExcelEmulator emulator) {
        panelEmulator.removeAll();

        if (emulator != null) {
            // A null argument leaves the stored emulator as it is, so showEditDialog can still
            // check ranges against it.
            this.emulator = emulator;
            panelEmulator
                    .add(emulator, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
            // Makes the new emulator post its current range, for example to update the selection
            // shown here.
            emulator.postRange();
        } else {
            panelEmulator.add(panelEmulatorNone, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(5, 5, 5, 5), 0, 0));
        }
        // Needed so the swapped component is laid out and painted.
        panelEmulator.updateUI();
    }

    /**
     * Receives a selection as {sheet, range}. It updates the range field and, when allowed,
     * prefills the parameter name with the range text.
     */
    public void rangeSelected(String[] ranges) {
        String last = currentRange;
        // Index 0 holds the sheet and index 1 the range; the array must hold at least two
        // elements.
        currentSheet = ranges[0];
        currentRange = ranges[1];
        textRange.setText(currentRange);
        String parameter = parameterChooser.getVariableName();
        // Only reset the name if it is blank or if it was the last range
        // selected
        if (parameter.length() == 0 || parameter.equals(last)) {
            // A name that was typed by hand is kept. With last range "B2", name "B2" and a new
            // selection "C5", the name becomes "C5"; a typed name such as "pressure" stays. Focus
            // and text selection let a new name be typed over it.
            parameterChooser.setVariableName(currentRange);
            parameterChooser.getTextField().requestFocus();
            parameterChooser.selectText();
        }
    }

    // Records the new displayed size of the current sheet in the workbook.
    public void rangeChanged(int nRows, int nColumns) {
        Workbook wb = main.getWorkbookObject();
        wb.setSheetSize(currentSheet, nRows, nColumns);
    }

    /**
     * Resets the chooser and the range to the placeholder marker, so the next add requires a new
     * selection. currentSheet is kept.
     */
    private void clearFields() {
        parameterChooser.clearSelection();
        textRange.setText(INITIAL_RANGE);
        currentRange = "";
    }

    /**
     * Toggles only the add menu and the remove button.
     */
    public void setButtonsEnabled(boolean enable) {
        mapMenuBtn.setEnabled(enable);
        removeMappingBtn.setEnabled(enable);
    }

    /**
     * Fills the chooser with the potential parameters of mainComponent, then its current
     * parameters, then the given components, in that order.
     */
    public void setParameterLists(DtComponent mainComponent, Collection allComponents, DtComponent fiperComponent) {
        try {
            try {
                // A failure to set the active component is ignored, and the list is still filled.
                parameterChooser.getVariableBean().setActiveParameterComponent(mainComponent.getName());
            } catch (Throwable t) {
                // ignored
            }
            ArrayList parameterList = DtUtils.getPotentialParameters(mainComponent, null, null);
            parameterList.addAll(mainComponent.getParameterList());
            parameterList.addAll(allComponents);
            parameterChooser.setVariableList(parameterList);
        } catch (Exception e) {
            ExceptionHandler.showSystemError(main, e, new IString(CLASS, 47664, "Error setting parameters in parameter chooser"));
        }
    }

    /**
     * Takes the variable behind the reference and hands it to main as a parameter of this
     * component.
     */
    private void addNewParameter(VariableReference vr) {
        DtVariable newParameter = (DtVariable) vr.getVariable();
        main.addNewParameter(newParameter);
    }

    /**
     * Shows and reveals the mapping in the selected row; -1 means no selection.
     */
    public void selectMapping() {
        selectMapping(mappingsTable.getSelectedRow());
    }

    /**
     * Shows the row's mapping in main, selects the row if needed and scrolls it into view, with
     * the selection listener kept quiet throughout.
     */
    public void selectMapping(int row) {
        if (row != -1) {
            main.showMapping(row);
        }
        // The listener is switched off so the selection change below does not call selectMapping
        // again.
        fireListSelection = false;
        if (row != mappingsTable.getSelectedRow()) {
            mappingsTable.setRowSelectionInterval(row, row);
        }
        // For -1 the cell rectangle is empty, so the scroll has nothing to reveal.
        Rectangle cellRect = mappingsTable.getCellRect(row, 0, false);
        mappingsTable.scrollRectToVisible(cellRect);
        fireListSelection = true;
    }

    /**
     * Returns 1 if a map-to mapping covers the cell, 2 if another mapping covers it, and 3 if none
     * does. The first matching mapping in main's action list decides.
     */
    public int getCellType(String workbook, String sheet, int row, int column) {
        // See if the workbook name is the same as the workbook name that we
        // cached.
        if (!workbook.equals(lastWorkbookName)) {
            // Cache the lower-case name without the Excel extension for comparison.
            workbookCompare = workbook.toLowerCase();
            // Everything from ".xls" on is dropped, so "Model.XLSX" and "model.xlsm" both compare
            // as "model". The result is compared ignoring case with each mapping's workbook.
            if (workbookCompare.contains(".xls")) {
                int index = workbookCompare.indexOf(".xls");
                workbookCompare = workbookCompare.substring(0, index);
            }
            lastWorkbookName = workbook;
        }

        // Actions that are not mappings are skipped; only mappings have a sheet and range to test.
        Enumeration en = main.getActions().elements();
        ActionIfc action;

        while (en.hasMoreElements()) {
            action = (ActionIfc) en.nextElement();

            if (!action.isMapping()) {
                continue;
            }

            ActionMapping mapping = (ActionMapping) action;

            // The sheet must match exactly, while the workbook match ignores case.
            if (mapping.getSheet().equals(sheet)) {
                if (mapping.getWorkbook().equalsIgnoreCase(workbookCompare)) {
                    if (mapping.contains(row, column)) {
                        if (mapping.getAction() == 1) {
                            return 1;
                        } else {
                            return 2;
                        }
                    }
                }
            }

        }

        return 3;
    }

    /**
     * Cache of the last workbook name and its compare form, so getCellType does not rebuild the
     * string for every cell of the same workbook.
     */
    transient private String lastWorkbookName = null;
    transient private String workbookCompare = null;

    /**
     * Draws the action column as a centered direction icon with a tooltip, using the table's
     * selection colors.
     */
    class ActionTableCellRenderer extends JLabel implements TableCellRenderer {
        public ActionTableCellRenderer() {
            setOpaque(true);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

            setHorizontalAlignment(JLabel.CENTER);
            // "1" draws the map-to icon; any other value, including "2", draws the map-from icon.
            if (value.toString().equals(String.valueOf(1))) {
                setToolTipText(ResMgr.getMessage(CLASS, 81657, "Map to Excel"));
                setIcon(iconMapTo);

            } else {
                setToolTipText(ResMgr.getMessage(CLASS, 4096, "Map from Excel"));
                setIcon(iconMapFrom);
            }
            setFont(table.getFont());

            // Colors must be set on every call, because one label instance draws every cell.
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

    /**
     * Draws "1" and "2" in the direction combos as icons, sized from the icon.
     */
    class ActionListCellRenderer extends JLabel implements ListCellRenderer {
        /**
         * Read once per renderer to decide whether the combo's display area is drawn transparent.
         */
        boolean isVista = ElranexLookAndFeel.isWinVista();

        public ActionListCellRenderer() {
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            setHorizontalAlignment(JLabel.CENTER);
            if (value.toString().equals(String.valueOf(1))) {
                setIcon(iconMapTo);
                setToolTipText(ResMgr.getMessage(CLASS, 81657, "Map to Excel"));
            } else {
                setIcon(iconMapFrom);
                setToolTipText(ResMgr.getMessage(CLASS, 4096, "Map from Excel"));
            }
            setFont(list.getFont());
            // the combo box display area is left transparent on Vista
            if (index == -1 && isVista) {
                setOpaque(false);
            } else {
                setOpaque(true);
            }

            if (isSelected) {
                setForeground(list.getSelectionForeground());
                setBackground(list.getSelectionBackground());
            } else {
                setForeground(list.getForeground());
                setBackground(list.getBackground());
            }

            // The size is the icon plus 15 pixels wide and 5 high, so a 16x16 icon gives 31x21.
            Icon icon = getIcon();
            Dimension d = new Dimension(icon.getIconWidth() + 15, icon.getIconHeight() + 5);
            setMinimumSize(d);
            setPreferredSize(d);
            return this;
        }

    }

    /**
     * Read-only view of main's mappings: Parameter, Action, Sheet, Range, with a Workbook column
     * before Sheet in multiple-workbook mode.
     */
    class MappingTableModel extends AbstractTableModel {
        private String[] columnHeads = { ResMgr.getMessage(CLASS, 69472, "Parameter"), ResMgr.getMessage(CLASS, 8406, "Action"),
                ResMgr.getMessage(CLASS, 49363, "Sheet"), ResMgr.getMessage(CLASS, 93875, "Range") };

        public MappingTableModel() {
            // The mode is read once at construction, while getValueAt reads it on each call, so
            // both must agree for the columns to line up.
            if (main.isMultipleWorkBookMode()) {
                columnHeads = new String[] { ResMgr.getMessage(CLASS, 69472, "Parameter"), ResMgr.getMessage(CLASS, 8406, "Action"),
                        ResMgr.getMessage(CLASS, 2660, "Workbook"), ResMgr.getMessage(CLASS, 49363, "Sheet"), ResMgr.getMessage(CLASS, 93875, "Range") };
            }
        }

        public int getColumnCount() {
            return columnHeads.length;
        }

        /**
         * The row count always follows main, so rows added or removed there appear after the next
         * refresh.
         */
        public int getRowCount() {
            return main.countMappings();
        }

        public String getColumnName(int idx) {
            return columnHeads[idx];
        }

        /**
         * Column 0 is the parameter and column 1 the action as "1" or "2". Without the workbook
         * column, 2 is Sheet and 3 is Range; with it, 2 is Workbook, 3 Sheet and 4 Range.
         */
        public Object getValueAt(int row, int column) {
            ActionMapping mapping = main.getMapping(row);
            boolean isMultipleWorkBookMode = main.isMultipleWorkBookMode();
            if (column == 0)
                return mapping.getParameter();
            else if (column == 1)
                return String.valueOf(mapping.getAction());
            else if (!isMultipleWorkBookMode) {
                if (column == 2) {
                    return mapping.getSheet();
                } else {
                    return mapping.getRange();
                }
            } else {
                if (column == 2) {
                    return mapping.getWorkbook();
                } else if (column == 3) {
                    return mapping.getSheet();
                } else {
                    return mapping.getRange();
                }
            }
        }

        public Class getColumnClass(int column) {
            return String.class;

        }

        /**
         * Only the action column opens an editor, the combo that feeds mappingActionChanged.
         */
        public boolean isCellEditable(int row, int column) {
            if (column == 1) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Nothing is stored here; the action editor's item listener applies the change.
         */
        public void setValueAt(Object value, int row, int column) {
        }
    }

    /**
     * Model for the named-cell dialog. Parallel lists, all indexed by model row, hold each name,
     * its sheet, its cells and its action string; selectedNames holds the checked names.
     */
    class NamedCellTableModel extends AbstractTableModel {
        final String[] columnHeads = { " ",
                ResMgr.getMessage(CLASS, 11363, "Name"),
                ResMgr.getMessage(CLASS, 49363, "Sheet"),
                ResMgr.getMessage(CLASS, 12511, "Cell(s)"),
                ResMgr.getMessage(CLASS, 8406, "Action")
                };

        /**
         * Keys of the named-cell map; their order sets the model row order.
         */
        ArrayList names;

        ArrayList sheets = new ArrayList();;
        ArrayList cells = new ArrayList();;
        /**
         * Starts as a copy of every name, so all named cells begin checked.
         */
        ArrayList selectedNames = new ArrayList();
        ArrayList actions = new ArrayList();

        public NamedCellTableModel(HashMap namedCells) {
            setNamedCells(namedCells);
        }

        /**
         * Rebuilds every list from the given map of name to reference, splitting each reference at
         * "!" the same way addNamedCellMappings does.
         */
        @SuppressWarnings("unchecked")
        public void setNamedCells(HashMap namedCells) {
            names = new ArrayList(namedCells.keySet());
            // Every name starts checked, each time the dialog is refilled.
            selectedNames = (ArrayList) names.clone();
            cells.clear();
            sheets.clear();
            actions.clear();
            String range;
            StringTokenizer rangeST;
            for (Iterator it = names.iterator(); it.hasNext();) {
                String name = (String) it.next();
                range = (String) namedCells.get(name);
                rangeST = new StringTokenizer(range, "!");

                // The first character of the sheet part is dropped and the rest trimmed. Unlike
                // addNamedCellMappings, quotes around the sheet name are not removed here.
                sheets.add(rangeST.nextToken().substring(1).trim());
                cells.add(ComponentUtils.getRange(rangeST.nextToken()));

                // An existing mapping whose parameter has the same name sets the starting action.
                ActionMapping am = main.getMapping(name);

                // Determine the action of the named cell range. If the mapping
                // for this named cell exists, use its action. Otherwise map
                // from Excel if the cell holds a formula, else map to Excel.
                if (am != null) {
                    actions.add(Integer.toString(am.getAction()));
                } else {
                    // See if this is an output range
                    ExcelEmulator emulator = main.getWorkbookObject().getExcelEmulator();
                    // Without a mapping, a cell that holds a formula defaults to "2" and any other
                    // cell to "1".
                    if (emulator.hasFormula(name)) {
                        actions.add("2");
                    } else {
                        actions.add("1");
                    }
                }
            }
        }

        /**
         * A new copy is made, so later changes to selectedNames leave names untouched.
         */
        public void selectAll() {
            selectedNames = (ArrayList) names.clone();
            redraw();
        }

        public void deselectAll() {
            selectedNames.clear();
            redraw();
        }

        /**
         * Sets the given action on each highlighted row of the table.
         */
        public void changeSelectedTo(String newAction) {
            int[] selectedRows = namedCellTable.getSelectedRows();
            for (int i = 0; i < selectedRows.length; i++) {
                // The name is read through the view, so sorting cannot mix up rows. names.indexOf
                // then turns it into the model index used by the actions list.
                String name = (String) namedCellTable.getValueAt(selectedRows[i], namedCellTable.convertColumnIndexToView(1));
                actions.set(names.indexOf(name), newAction);
            }
            redraw();
        }

        /**
         * Repaints the table after a change to the lists that sent no table model event.
         */
        private void redraw() {
            namedCellTable.invalidate();
            namedCellTable.revalidate();
            namedCellTable.repaint();
        }

        /**
         * Returns name to action string for each checked name, in the form addNamedCellMappings
         * expects.
         */
        public HashMap getSelectedNamedCells() {
            HashMap hmSelectedNamedCells = new HashMap();
            for (int i = 0; i < names.size(); i++) {
                String name = (String) names.get(i);
                if (selectedNames.contains(name)) {
                    hmSelectedNamedCells.put(names.get(i), actions.get(i));
                }
            }

            return hmSelectedNamedCells;
        }

        public int getColumnCount() {
            return columnHeads.length;
        }

        public int getRowCount() {
            return names.size();
        }

        public String getColumnName(int idx) {
            return columnHeads[idx];
        }

        /**
         * Column 0 is Boolean true when the row's name is checked; columns 1 to 4 return the name,
         * sheet, cells and action.
         */
        public Object getValueAt(int row, int column) {
            main.getMapping(row);
            if (column == 0) {
                return new Boolean(selectedNames.contains(getValueAt(row, 1)));
            } else if (column == 1) {
                return (String) names.get(row);
            } else if (column == 2) {
                return (String) sheets.get(row);
            } else if (column == 3) {
                return (String) cells.get(row);
            } else
                return (String) actions.get(row);
        }

        /**
         * The class comes from row 0, so column 0 renders as a check box. The model needs at least
         * one row, which the caller ensures before showing the dialog.
         */
        public Class getColumnClass(int column) {
            return getValueAt(0, column).getClass();
        }

        /**
         * Check box, name and action columns open editors.
         */
        public boolean isCellEditable(int row, int column) {
            if ((column == 0) || (column == 1) || (column == 4))
                return true;
            else
                return false;
        }

        /**
         * Checking adds the name only if it is missing, so a name is never listed twice;
         * unchecking removes it.
         */
        public void setValueAt(Object value, int row, int column) {
            if (column == 0) {
                String name = (String) getValueAt(row, 1);
                if (((Boolean) value).booleanValue() == true) {
                    if (selectedNames.contains(name) == false)
                        selectedNames.add(name);
                } else {
                    if (selectedNames.contains(name))
                        selectedNames.remove(name);
                }
            }
            // The edited action is stored at the model row as a string.
            if (column == 4)
                actions.set(row, String.valueOf(value));
        }
    }
}
