/*
 * Runs a modal dialog that edits the SQL of one database mapping, a select query or an update
 * query, as a list of rows. The constructor reads the mapping's String[] from the MappingPanel
 * list and splits the stored query into modifyQueryVector, where element 0 is the head of the
 * statement and each later element is one token. The JTable and the buttons edit that vector, and
 * showSelectQuery joins it into the text area and then re-splits it. OK can test the text through
 * popResultsDialog, which rewrites it into a primary-key SELECT with parameters set to 0 and runs
 * it on the DbObject. updateQuery then writes the text back into the mapping. Manual edit mode
 * lets the user type into the text area directly, turns off the row builder and the test, and
 * marks the mapping with "%manual".
 */
package com.elranex.component.database.gui;

import com.elranex.common.gui.EButton;
import com.elranex.common.gui.EComboBox;
import com.elranex.common.gui.EDialog;
import com.elranex.common.gui.ELabel;
import com.elranex.common.gui.EPanel;
import com.elranex.common.gui.ETextField;
import com.elranex.common.gui.entryfields.IntegerTextField;
import com.elranex.common.i18n.IString;
import com.elranex.component.database.DBCompEditor;
import com.elranex.component.database.dataSource.DbObject;
import com.elranex.desktop.sdk.gui.VariableChooserAddBean;
import com.elranex.desktop.sdk.gui.VariableContainer;
import com.elranex.desktop.sdk.gui.VariableReferenceFilter;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.model.DtComponentPath;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableReference;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class AdvancedQuery extends EDialog
{
    /**
     * Used as the lookup class for every ResMgr and IString message in this dialog.
     */
    private static final transient Class CLASS = AdvancedQuery.class;

    private DBCompEditor dbcompEditor;
    /**
     * Element 0 is the statement head: the text before FROM for a select, or before WHERE for an
     * update. Each later element is one token and one table row. Element 1 is then "FROM" or
     * "WHERE", which is why rows 0 and 1 are locked in the table and in the renderer.
     */
    private Vector modifyQueryVector;
    /**
     * Position of the edited mapping in mapPanel.getMappingsList(). updateQuery,
     * replaceParametersWithValues and useManualedit read the same entry again through it.
     */
    private int updateQueryIndex;

    private JTable queryInListForm;
    private JTextArea textAreafullQuery;
    private EButton remove;
    private EButton openButton;
    private EButton andButton;
    private EButton orButton;
    private EButton notButton;
    private EButton closeButton;
    private EButton whrAddToQuery;
    private JScrollPane listScroll;
    private EComboBox whrColList;
    private EComboBox whrOpList;

    private VariableChooserAddBean beanParameter = new VariableChooserAddBean();
    private ETextField textValue = new ETextField(10);
    private MappingPanel mapPanel;
    private DbObject dbO;

    private EButton okButton;
    private EButton checkButton;
    private EButton manuButton;
    private EButton orderByButton;
    private EButton whereButton;
    private EButton cancelButton;

    private EComboBox comboValueType;
    private IntegerTextField noOfRowsText;

    private Vector colsVector = new Vector(); // used for columns in FROM section
    private ArrayList colsDataTypeList = new ArrayList(); // used to store data type of columns in FROM section
    private List list = null; // maintain array of parameters passed and added.

    private ButtonHandler buttonHandler = new ButtonHandler();
    private EPanel advancedQueryPanel = new EPanel();
    /**
     * Copied from the mapping's element [1]. It decides whether showSelectQuery re-splits the text
     * as a select or as an update.
     */
    private String mode = "";

    /**
     * constantStr and parameterStr are the exact items placed in comboValueType, and the selected
     * item is compared to them with equals. Both uses must therefore share these two strings.
     */
    private String constantStr = ResMgr.getMessage(CLASS, 28645, "Constant");
    private String parameterStr = ResMgr.getMessage(CLASS, 29152, "Parameter");

    /**
     * The dialog is modal and advancedQueryGUI ends with show(), so this constructor returns only
     * after the user closes the dialog. If the column lookup throws SQLException, it returns
     * without showing the dialog.
     */
    public AdvancedQuery(DBCompEditor dbcompEditor, Frame parent, MappingPanel parentPanel,
            int index, DbObject dbo)
    {
        super(parent, ResMgr.getMessage(CLASS, 13056, "Advanced Query"), true);
        mapPanel = parentPanel;
        this.dbcompEditor = dbcompEditor;
        updateQueryIndex = index;
        dbO = dbo;
        advancedQueryGUI();
    }

    /**
     * Same as the Frame-owned constructor, but the owner is a Dialog, so the editor can be opened
     * from another dialog.
     */
    public AdvancedQuery(DBCompEditor dbcompEditor, Dialog parent, MappingPanel parentPanel,
            int index, DbObject dbo)
    {
        super(parent, ResMgr.getMessage(CLASS, 13056, "Advanced Query"), true);
        mapPanel = parentPanel;
        this.dbcompEditor = dbcompEditor;
        updateQueryIndex = index;
        dbO = dbo;
        advancedQueryGUI();
    }

    /**
     * Builds the whole dialog in this order: read parameters and mapping, load the table columns,
     * parse the query into the vector, build the table over that vector, and show. Parsing must
     * come before the JTable is created because the table model reads modifyQueryVector for its
     * rows.
     */
    private void advancedQueryGUI()
    {
        // The same list is later handed to beanParameter as the variables the user can pick.
        list = dbcompEditor.getParametersList(); // get all parameters passed and added.

        ArrayList uList = new ArrayList();
        // This method and the others read these mapping elements: [1] mode, [2] table name with an
        // optional "db." prefix, [4] and [5] the two query texts, and [9] a flag string that may
        // contain "%manual".
        String fullEmbedded[] = (String[]) (mapPanel.getMappingsList().get(updateQueryIndex));

        mode = fullEmbedded[1]; // which mode either Mapped In or Mapped Out

        // For "sales.orders", indexOf is 5, tableName becomes "orders" and dBName becomes "sales".
        // Without a dot, indexOf is -1, so substring(0) keeps the whole name and dBName stays
        // null.
        int indexOf = fullEmbedded[2].indexOf(".");
        String tableName = fullEmbedded[2].substring(indexOf + 1, fullEmbedded[2].length());
        String dBName = null;
        if (indexOf >= 0)
        {
            dBName = fullEmbedded[2].substring(0, indexOf);
        }

        modifyQueryVector = new Vector();

        try
        {
            // Operator items are joined to the column and the value with no spaces, as in
            // "qty>=5".
            String[] whereClauseText = { "=", "<", ">", "<=", ">=", "<>" };
            // The map is keyed by table name concatenated with column name: table "orders" and
            // column "id" are looked up as "ordersid".
            HashMap allAttrbInTable = dbcompEditor.getSelColumnsMap();

            // Get the columns available for each table from meta data.
            ArrayList attrbInTable = dbO.getColumns(tableName);

            String attrb = "";
            DBColumn attrbInTab = null;
            String dataType = "";

            // Fills colsVector and colsDataTypeList in lockstep. This keeps entry i of the type
            // list matching item i of whrColList, which is built from colsVector.
            for (int caCount = 0; caCount < attrbInTable.size(); caCount++)
            {
                attrb = ((String) attrbInTable.get(caCount)).trim();
                colsVector.addElement(attrb);

                // get the data type from the table.columns object.
                attrbInTab = (DBColumn) allAttrbInTable.get(tableName + attrb);
                dataType = "";
                if (attrbInTab != null)
                {
                    // Every column adds an entry to colsDataTypeList, empty when the data type is
                    // not supported. getWhereClauseAsString reads it by the column combo index.
                    if (attrbInTab.isDataTypeSupport()) // data type is
                                                            // supported
                    {
                        dataType = attrbInTab.getEsiDataType();
                    }
                }
                colsDataTypeList.add(dataType); // well there is a
                                                // direct map between
                                                // this arraylist and
                                                // jcombobox list
            }

            setSize(new Dimension(800, 540));
            advancedQueryPanel.setLayout(new BorderLayout());

            EPanel finalQueryPanel = new EPanel(new BorderLayout());
            finalQueryPanel.setBorder(BorderFactory.createTitledBorder(ResMgr.getMessage(CLASS, 45907, "Final Query")));

            okButton = new EButton(ResMgr.getMessage(CLASS, 8555, "OK"));
            okButton.addActionListener(buttonHandler);

            checkButton = new EButton(ResMgr.getMessage(CLASS, 60528, "Check Query"));
            checkButton.addActionListener(buttonHandler);

            cancelButton = new EButton(ResMgr.getMessage(CLASS, 30952, "Cancel"));
            cancelButton.addActionListener(buttonHandler);

            manuButton = new EButton(ResMgr.getMessage(CLASS, 37302, "Manual Edit"));
            manuButton.addActionListener(buttonHandler);

            EPanel buttonPanel = new EPanel(new FlowLayout());
            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);
            buttonPanel.add(checkButton);
            buttonPanel.add(manuButton);

            // The text area starts read-only and disabled. Only useManualedit makes it editable,
            // so in builder mode its text always comes from the vector.
            textAreafullQuery = new JTextArea(3, 5);
            textAreafullQuery.setText("");
            textAreafullQuery.setEditable(false);
            textAreafullQuery.setEnabled(false);
            textAreafullQuery.setBackground(Color.white);
            textAreafullQuery.setWrapStyleWord(true);
            textAreafullQuery.setLineWrap(true);
            textAreafullQuery.setFont(new Font(null, Font.PLAIN, 12));

            // Horizontal scrolling is off and the area wraps at word boundaries, so long queries
            // grow downward only.
            JScrollPane taHisSP = new JScrollPane();
            taHisSP.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            taHisSP.getViewport().add(textAreafullQuery);

            finalQueryPanel.add(taHisSP, BorderLayout.CENTER);
            finalQueryPanel.add(buttonPanel, BorderLayout.SOUTH);

            EPanel leftPanel = new EPanel(new BorderLayout());
            EPanel whereClausePanel = new EPanel(new GridLayout(0, 1));
            whereClausePanel.setBorder(BorderFactory.createTitledBorder(ResMgr.getMessage(CLASS, 20562, "Add Where Clause")));

            EPanel returnPanel = new EPanel(new BorderLayout());

            ELabel returnRowsText = new ELabel(ResMgr.getMessage(CLASS, 43105, "Enter the number of rows this query will fetch"));
            noOfRowsText = new IntegerTextField(0);
            String str = "1";

            // The field is first set to the panel's expected row count. The parse call just below
            // sets it to "1" whenever the mode is map-from or map-to.
            int expRows = mapPanel.getExpectedRows();
            str = Integer.toString(expRows);

            noOfRowsText.setText(str);

            // A select mapping is parsed from [4] and an update mapping from [5]. Any other mode
            // leaves the vector empty, so the table and the text area start blank.
            if (mode.equalsIgnoreCase(MappingPanel.ACTION_MAP_FROM))
                parseSelectQuery(fullEmbedded[4]);
            else if (mode.equalsIgnoreCase(MappingPanel.ACTION_MAP_TO))
                parseUpdateQuery(fullEmbedded[5]);

            ELabel spacerLabel = new ELabel("  ");
            returnRowsText.setPreferredSize(new Dimension(280, 25));
            returnPanel.add(returnRowsText, BorderLayout.WEST);
            returnPanel.add(noOfRowsText, BorderLayout.CENTER);
            returnPanel.add(spacerLabel, BorderLayout.EAST);
            spacerLabel.setPreferredSize(new Dimension(160, 25));
            returnPanel.setBorder(BorderFactory.createTitledBorder(""));

            EPanel buildQueryPanel = new EPanel(new BorderLayout());
            buildQueryPanel.setBorder(BorderFactory.createTitledBorder(ResMgr.getMessage(CLASS, 54802, "Modify Query")));

            // The model reads modifyQueryVector directly. Every change to the vector must be
            // followed by fireTableDataChanged, or the table shows stale rows.
            queryInListForm = new JTable(new ParametersTableModel());
            queryInListForm.setDefaultRenderer(Object.class, new ColorRenderer());
            ((AbstractTableModel) queryInListForm.getModel()).fireTableDataChanged();
            queryInListForm.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            queryInListForm.getTableHeader().setReorderingAllowed(false);
            queryInListForm.getTableHeader().setOpaque(false);
            // A double click starts a cell edit, so the builder buttons are turned off while a row
            // is typed in. They come back when the edit commits, because setValueAt calls
            // showSelectQuery and that calls enableUIedit.
            queryInListForm.addMouseListener(new MouseAdapter()
            {
                public void mousePressed(MouseEvent m)
                {
                    if (m.getClickCount() > 1)
                    { // editing a row directly disables the query builder buttons
                        disableUIedit();
                    }
                }
            });
            // Any key press in the table also starts typing, so it disables the builder buttons
            // the same way a double click does.
            queryInListForm.addKeyListener(new keyTypeEvent(this));

            listScroll = new JScrollPane();
            listScroll.setPreferredSize(new Dimension(30, 150));
            listScroll.getViewport().add(queryInListForm);

            buildQueryPanel.add(listScroll, BorderLayout.CENTER);

            remove = new EButton(ResMgr.getMessage(CLASS, 23471, "Remove from Query"));
            remove.addActionListener(buttonHandler);
            openButton = new EButton("  (  ");
            openButton.addActionListener(buttonHandler);
            andButton = new EButton(" AND ");
            andButton.addActionListener(buttonHandler);
            orButton = new EButton(" OR  ");
            orButton.addActionListener(buttonHandler);
            notButton = new EButton(" NOT ");
            notButton.addActionListener(buttonHandler);
            closeButton = new EButton("  )  ");
            closeButton.addActionListener(buttonHandler);
            whereButton = new EButton("WHERE");
            whereButton.addActionListener(buttonHandler);
            orderByButton = new EButton("ORDER BY");
            orderByButton.addActionListener(buttonHandler);

            EPanel allOPsPanel = new EPanel(new FlowLayout());

            allOPsPanel.add(remove);
            allOPsPanel.add(openButton);
            allOPsPanel.add(andButton);
            allOPsPanel.add(orButton);
            allOPsPanel.add(notButton);
            allOPsPanel.add(closeButton);
            allOPsPanel.add(whereButton);
            allOPsPanel.add(orderByButton);

            buildQueryPanel.add(allOPsPanel, BorderLayout.SOUTH);

            ELabel column = new ELabel(ResMgr.getMessage(CLASS, 77033, "Column: "));
            ELabel op = new ELabel(ResMgr.getMessage(CLASS, 71049, "Operator: "));
            ELabel value = new ELabel(ResMgr.getMessage(CLASS, 87516, "Value: "));

            whrColList = new EComboBox(colsVector);
            whrOpList = new EComboBox(whereClauseText);

            // Only the chooser part of the bean is shown; its add and new buttons are hidden.
            beanParameter.showAddButton(false);
            beanParameter.showNewButton(false);
            beanParameter.showChooser(true);
            // Filter out everything except Elt.Strings or Elt.Reals or Elt.Integers
            beanParameter.getVariableBean().setVariableFilter(new VariableReferenceFilter()
            {
                // Accepts only singleton variables (structure 1) whose type is String, Real or
                // Integer, compared without case. Any other variable is hidden from the chooser.
                public boolean isDisplayable(VariableReference ref, VariableContainer last,
                        DtComponentPath path)
                {
                    try
                    {
                        Variable var = ref.getElementVariable();
                        String type = var.getType();

                        if (var.getStructure() != 1)
                            return false;

                        if (type.equalsIgnoreCase("com.elranex.datatype.String")
                                || type.equalsIgnoreCase("com.elranex.datatype.Real")
                                || type.equalsIgnoreCase("com.elranex.datatype.Integer"))
                            return true;
                        else
                            return false;
                    }
                    catch (Exception ex)
                    {
                        // After the error is reported, control falls through to return true, so a
                        // variable whose check throws is still listed.
                        ExceptionHandler.showSystemError(AdvancedQuery.this,
                                ex, new IString(CLASS, 31277, "Unexpected Error"));
                    }

                    return true;
                }

                // Containers are always shown, so the user can browse into them to reach the
                // variables.
                public boolean isDisplayable(VariableContainer container)
                {
                    return true;
                }
            });

            EPanel valueTypePanel = new EPanel(new GridBagLayout());

            // The first item added, the constant label, is selected by default. That matches
            // textValue being visible and beanParameter hidden at start.
            comboValueType = new EComboBox();
            comboValueType.addItem(constantStr);
            comboValueType.addItem(parameterStr);

            valueTypePanel.add(comboValueType, new GridBagConstraints(0, 0, 1, 1, 0.1, 0.0,
                    GridBagConstraints.EAST, GridBagConstraints.NONE,
                    new Insets(0, 380, 0, 5), 0, 0));

            // Each selection change swaps which value input is visible; see valueTypeChanged.
            comboValueType.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent ie)
                {
                    valueTypeChanged();
                }
            });

            EPanel queryPanel = new EPanel(new GridBagLayout());

            queryPanel.add(column, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 5), 0, 0));

            queryPanel.add(whrColList, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 5), 0, 0));

            queryPanel.add(op, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 5), 0, 0));

            queryPanel.add(whrOpList, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 5), 0, 0));

            queryPanel.add(value, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 5), 0, 0));

            // beanParameter and textValue share grid cell (5,0). Only one of them is visible at a
            // time, so they never overlap on screen.
            queryPanel.add(beanParameter, new GridBagConstraints(5, 0, 1, 1, 0.1, 0.0,
                    GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 0, 5), 0, 0));
            queryPanel.add(textValue, new GridBagConstraints(5, 0, 1, 1, 0.1, 0.0,
                    GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 0, 5), 0, 0));

            // Hidden at start because the combo opens on the constant choice.
            beanParameter.setVisible(false);
            beanParameter.setVariableList(list);

            beanParameter.setPreferredSize(new Dimension(100, 25));
            textValue.setPreferredSize(new Dimension(100, 25));
            comboValueType.setPreferredSize(new Dimension(100, 25));

            comboValueType.setMinimumSize(new Dimension(100, 25));

            EPanel whrPanel = new EPanel(new FlowLayout());
            // Inserts the column, operator and value clause built by getWhereClauseAsString after
            // the selected row.
            whrAddToQuery = new EButton(ResMgr.getMessage(CLASS, 33045, "Add to Query"));
            whrAddToQuery.addActionListener(buttonHandler);
            whrPanel.add(whrAddToQuery);

            whereClausePanel.add(valueTypePanel);
            whereClausePanel.add(queryPanel);
            whereClausePanel.add(whrPanel);

            leftPanel.add(whereClausePanel, BorderLayout.CENTER);
            // Layout: the row list at the top, the where-clause builder in the middle, the row
            // count at the bottom, and the final text with the action buttons below all of these.
            leftPanel.add(buildQueryPanel, BorderLayout.NORTH);
            leftPanel.add(returnPanel, BorderLayout.SOUTH);

            advancedQueryPanel.add(finalQueryPanel, BorderLayout.SOUTH);
            advancedQueryPanel.add(leftPanel, BorderLayout.CENTER);

            // Normalises the parsed vector into text and enables the builder buttons before the
            // dialog appears.
            showSelectQuery();

            getContentPane().add(advancedQueryPanel);

            // The test is for a position greater than 0, so a marker at the very start of [9]
            // would not match. useManualedit always adds it after a ";", so markers written by
            // this dialog are found.
            if (0 < fullEmbedded[9].indexOf("%manual")) // to view the query
            // in Manual edit mode
            {
                useManualedit();
            }

            // Blocks here until dispose() is called, because the dialog was created modal.
            this.show();
        }
        catch (SQLException sqle)
        {
            // Reached when the column lookup fails. The error has no parent window, and the dialog
            // is never shown.
            ExceptionHandler.showSystemError(null, sqle,
                    new IString(CLASS, 4828, "Can not get data from database."),
                    new IString(CLASS, 274, "Error"));
        }
    }

    /**
     * Checks only that the field is not empty. It applies no range or number check;
     * IntegerTextField governs what can be typed.
     */
    private boolean validateNoOfRowsText()
    {
        String rowString = (noOfRowsText.getText()).toString();

        if ((rowString == null) || (rowString.equals("")))
        {
            JOptionPane.showMessageDialog(this,
                    new IString(CLASS, 50373, "Enter a value for number of rows.\n It can't be null."),
                    ResMgr.getMessage(CLASS, 274, "Error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Stores the edited text in the active slot and rebuilds the other slot from its own part
     * before its last "WHERE" plus the edited text's part from its last "WHERE". For select, [5]
     * "SELECT a FROM t WHERE x=1" and edited [4] "SELECT a FROM t WHERE y=2 " give [5] "SELECT a
     * FROM t WHERE y=2 ".
     */
    private void updateQuery()
    {
        String fullEmbedded[] = (String[]) (mapPanel.getMappingsList().get(updateQueryIndex));
        String select = "WHERE";
        int index = -1;
        String sElement = "";
        String selectElement = "";

        if (fullEmbedded[1].equalsIgnoreCase(MappingPanel.ACTION_MAP_FROM))
        {
            fullEmbedded[4] = textAreafullQuery.getText(); // to-select

            // If the other slot has no "WHERE", it is kept whole and the new WHERE part is
            // appended to it.
            index = fullEmbedded[5].lastIndexOf(select);
            if (index == -1)
            {
                sElement = (fullEmbedded[5]); // from-select
            }
            else
            {
                sElement = (fullEmbedded[5]).substring(0, index); // from-select
            }

            // If the edited text has no "WHERE", an empty string is appended, so the other slot
            // ends up with no WHERE part at all.
            index = fullEmbedded[4].lastIndexOf(select);
            if (index == -1)
            {
                selectElement = (""); // to-select
            }
            else
            {
                selectElement = (fullEmbedded[4]).substring(index); // to-select
            }

            fullEmbedded[5] = sElement + selectElement; // from-select;
        }
        else if (fullEmbedded[1].equalsIgnoreCase(MappingPanel.ACTION_MAP_TO))
        {
            // Same rebuild as the select branch with the roles swapped: [5] holds the edited
            // update and [4] takes its WHERE part.
            fullEmbedded[5] = textAreafullQuery.getText(); // to-update

            index = fullEmbedded[4].lastIndexOf(select);
            if (index == -1)
            {
                sElement = (fullEmbedded[4]); // from-update
            }
            else
            {
                sElement = (fullEmbedded[4]).substring(0, index); // from-update
            }

            index = fullEmbedded[5].lastIndexOf(select);
            if (index == -1)
            {
                selectElement = (""); // to-update
            }
            else
            {
                selectElement = (fullEmbedded[5]).substring(index); // to-update
            }

            fullEmbedded[4] = sElement + selectElement; // from-update;
        }

        // Hands both texts and the mapping index to the panel so that it stores them.
        mapPanel.updateVectorMappings(fullEmbedded[4], fullEmbedded[5],
                updateQueryIndex);
    }

    /**
     * Splits at the first case-sensitive "FROM". For example, "SELECT a, b FROM t WHERE x=^p q^"
     * gives rows "SELECT a, b ", "FROM", "t", "WHERE" and "x=^p q^". Without "FROM", the whole
     * text becomes row 0 and no tokens follow.
     */
    private void parseSelectQuery(String parseQuery)
    {
        String mainQuery = parseQuery;
        modifyQueryVector.removeAllElements();

        int index = mainQuery.indexOf("FROM");
        String from = "";
        String where = "";

        if (index == -1)
        {
            from = mainQuery;
        }
        else
        {
            from = mainQuery.substring(0, index);
            where = mainQuery.substring(index);
        }

        modifyQueryVector.addElement(from);

        // Splits on whitespace, so every keyword, table name and operator-joined condition becomes
        // its own row.
        StringTokenizer stParse = new StringTokenizer(where);
        String st = "";

        while (stParse.hasMoreTokens())
        {
            st = stParse.nextToken();

            // Rejoins a parameter whose "^name^" was split by a space. A token holding exactly one
            // "^" takes the next token, so "x=^p" plus "q^" gives "x=^p q^". Only one more token
            // is taken, so a name with two spaces stays split.
            if ((st.indexOf("^") > -1)
                    && (st.indexOf("^", st.indexOf("^") + 1) == -1))
            {
                if (stParse.hasMoreTokens())
                    st += " " + stParse.nextToken();
            }
            modifyQueryVector.addElement(st);
        }

        // Select mappings always start with a row count of 1 here, whatever value was set before.
        noOfRowsText.setText("1");
    }

    /**
     * Splits at the first "WHERE" and drops everything from the first ';' onward. "UPDATE t SET
     * a=^v^ WHERE id=3;" gives rows "UPDATE t SET a=^v^ ", "WHERE" and "id=3". Without "WHERE",
     * the whole text is row 0.
     */
    private void parseUpdateQuery(String parseQuery)
    {
        String mainQuery = parseQuery;
        modifyQueryVector.removeAllElements();
        String parseElement = "WHERE";
        int index = mainQuery.indexOf(parseElement);
        int iSemicolon = mainQuery.indexOf(';');
        String from = ""; // before the Where clause
        String where = ""; // After Where onwards

        if (index == -1)
        {
            from = mainQuery;
        }
        else
        {
            from = mainQuery.substring(0, index);
            if (iSemicolon == -1) // end of line: No semicolon
                where = mainQuery.substring(index);
            else
                where = mainQuery.substring(index, iSemicolon);
        }

        modifyQueryVector.addElement(from);

        StringTokenizer stParse = new StringTokenizer(where);
        String st = "";

        while (stParse.hasMoreTokens())
        {
            st = stParse.nextToken();

            // Same "^" rejoin rule as parseSelectQuery: at most one more token is attached.
            if ((st.indexOf("^") > -1) && (st.indexOf("^", st.indexOf("^") + 1) == -1))
            {
                if (stParse.hasMoreTokens())
                    st += " " + stParse.nextToken();
            }
            modifyQueryVector.addElement(st);
        }
        // for update queries , 1 row always
        noOfRowsText.setText("1");
        // The row count is locked at 1 for update mappings; the user cannot change it.
        noOfRowsText.setEditable(false);
    }

    /**
     * Joins the trimmed rows with single spaces, plus a trailing space, and then re-splits that
     * text. A row edited to "a=1 AND b=2" therefore comes back as three rows "a=1", "AND" and
     * "b=2".
     */
    private void showSelectQuery()
    {
        String row = "";
        for (int counter = 0; counter < modifyQueryVector.size(); counter++)
        {
            row += (modifyQueryVector.get(counter)).toString().trim() + " ";
        }
        textAreafullQuery.setText(row);

        if (mode.equalsIgnoreCase(MappingPanel.ACTION_MAP_FROM))
            parseSelectQuery(row);
        else if (mode.equalsIgnoreCase(MappingPanel.ACTION_MAP_TO))
            parseUpdateQuery(row);

        // Every rebuild turns the builder buttons back on, which ends the disabled state set by
        // double click or key press.
        enableUIedit();
    }

    /**
     * Returns "column operator value" with no spaces, or "" when there is nothing to insert; the
     * caller treats "" as an error. A constant is used as typed. A parameter becomes "^name^" and
     * its variable is added to the editor's added-parameters list when it is not already there.
     */
    private String getWhereClauseAsString()
    {
        String whereClauseElement = "";
        String paramContant = "";
        try
        {
            if (comboValueType.getSelectedItem().equals(constantStr))
            {
                paramContant = textValue.getText();
            }
            else
            {
                VariableReference varref = beanParameter.getSelectedVariable();

                // No variable chosen: "" makes the caller show the "select a parameter" message.
                if (varref == null)
                {
                    return "";
                }
                paramContant = varref.getName().toString();
                // The "^" markers are what parseSelectQuery, parseUpdateQuery and
                // replaceParametersWithValues look for to find parameters.
                paramContant = "^" + paramContant.trim() + "^";

                ArrayList paramAdded = new ArrayList();
                paramAdded = dbcompEditor.getParametersAdded();

                // get the structure
                // blocking all the other types of elements other than singleton
                if (1 != varref.getVariable().getStructure())
                    return "";
                // check if the selected variable is available in the paramAdded list
                if (!paramAdded.contains(varref.getVariable()))
                {
                    // Reached only for singleton variables; any other structure returns "" above
                    // before anything is added.
                    paramAdded.add(varref.getVariable());
                }
            }
        }
        catch (Exception e)
        {
            // After reporting the error, the method carries on with whatever value text it had
            // already collected.
            ExceptionHandler.showSystemError(this,
                    e, new IString(CLASS, 2022, "Unable to get the parameters."));
        }

        if (paramContant.equals(""))
        {
            return "";
        }

        // check data type, if string put extra quotes
        int ind = whrColList.getSelectedIndex();
        // Uses the column combo index in colsDataTypeList. A String column gets single quotes:
        // column name, "=" and constant abc give "name='abc'", and parameter p gives "name='^p^'".
        // An empty type (unsupported column) gets no quotes.
        String dataType = (String) colsDataTypeList.get(ind);
        if (dataType.equalsIgnoreCase("com.elranex.datatype.String"))
        {
            paramContant = "'" + paramContant + "'";
        }

        // Plain concatenation, so choosing qty, ">=" and constant 5 gives "qty>=5".
        whereClauseElement = (String) whrColList.getSelectedItem()
                + (String) whrOpList.getSelectedItem() + paramContant;

        return whereClauseElement;
    }

    /**
     * A single-column view over modifyQueryVector, with one row per vector element. Committing an
     * edit writes the vector and re-splits it, so one edited cell can turn into several rows.
     */
    private final class ParametersTableModel extends AbstractTableModel
    {
        /**
         * One empty header, since the table has a single unnamed column.
         */
        String[] columnNames = { "" };

        public int getColumnCount()
        {
            return 1;
        }

        public int getRowCount()
        {
            return modifyQueryVector.size();
        }

        public Object getValueAt(int row, int col)
        {
            return modifyQueryVector.get(row).toString();
        }

        public boolean isCellEditable(int row, int col)
        {
            // Rows 0 and 1 hold the statement head and its FROM or WHERE keyword, so they cannot
            // be typed over.
            if (row < 2)
                return false;
            else
                return true;
        }

        public void setValueAt(Object element, int row, int col)
        {
            // Stores the edit and then rebuilds through showSelectQuery. That also re-enables the
            // builder buttons disabled when the edit began.
            modifyQueryVector.setElementAt(element.toString(), row);
            showSelectQuery();
            fireTableDataChanged();
        }

        public String getColumnName(int column)
        {
            return columnNames[column];
        }
    }

    /**
     * Returns true when the query, rewritten into a test SELECT, runs without any exception, and
     * false on any failure. An INSERT is not run, but still goes through parameter replacement,
     * and counts as valid unless that throws.
     */
    private boolean popResultsDialog(String testQuery)
    {
        int recordNum = 0;
        boolean isValidQuery;
        String query = testQuery;
        try
        {
            // "UPDATE t SET a=1 WHERE id=2" finds " WHERE " at 16, takes table "t" between the
            // keyword and " SET ", and keeps " id=2". The result is "SELECT NULL FROM t WHERE
            // id=2", which tests the WHERE part without changing data.
            if (query.startsWith("UPDATE"))
            {
                int assignIndex = -1;
                int whereIndex = query.indexOf(" WHERE ");
                // An UPDATE without " WHERE " after the keyword is passed on with no rewrite.
                if (whereIndex > "UPDATE".length() + 1)
                {
                    String tableName = query.substring("UPDATE".length() + 1, query.indexOf(" SET "));
                    String whereQuery = query.substring(whereIndex + " WHERE ".length() - 1);
                    query = "SELECT NULL FROM " + tableName + " WHERE " + whereQuery;
                }
            }
            else if (query.startsWith("DELETE"))
            {
                int whereIndex = -1;
                whereIndex = query.indexOf(" WHERE ");
                if (whereIndex > "DELETE".length() + 1)
                {
                    String tableName = query.substring("DELETE FROM ".length(), whereIndex).trim();
                    String whereQuery = query.substring(whereIndex + " WHERE ".length() - 1);
                    query = "SELECT NULL FROM " + tableName + " WHERE " + whereQuery;
                }
            }

            // Parameters become 0 and the select list becomes a primary-key column, so the
            // statement can run on its own.
            query = replaceParametersWithValues(query);

            // Uses testQuery, the text before any rewrite, so the test depends on how the user's
            // statement began.
            if (!testQuery.startsWith("INSERT"))
                dbO.execSqlQuery(query);

            isValidQuery = true;
        }
        catch (Exception e)
        {
            // Every failure, SQL or other, is reported only as an invalid query; no detail reaches
            // the user.
            isValidQuery = false;
        }
        return isValidQuery;
    }

    /**
     * First replaces every "^name^" with 0, then replaces the select list with one primary-key
     * column of the mapping's table. It throws SQLException when the key lookup fails, and
     * popResultsDialog treats that as an invalid query.
     */
    private String replaceParametersWithValues(String query) throws SQLException
    {
        String replacement = "0";
        int index = query.indexOf("^");// some parameter

        if (index != -1)
        {
            // Vector of strings for each parameters
            StringTokenizer stParse = new StringTokenizer(query, "^");
            // Splitting on "^" puts the parameter names at the odd positions. "x=^p^ AND y='^q^'"
            // gives "x=", "p", " AND y='", "q", "'", which join back as "x=0 AND y='0'". Empty
            // pieces are skipped, so a leading "^" or "^^" shifts which pieces count as names.
            ArrayList wholeQuery = new ArrayList();
            // vector to hold the values
            while (stParse.hasMoreTokens())
            {
                wholeQuery.add(stParse.nextToken());
            }

            // replace every other element with a value of 0
            for (int counter = 1; counter < wholeQuery.size(); counter += 2)
                wholeQuery.set(counter, replacement);

            // Rebuilds the query from the pieces, with each parameter name now "0".
            query = "";
            // concatenate
            for (int counter = 0; counter < wholeQuery.size(); counter++)
                query += wholeQuery.get(counter);
        }

        // construct a simple query like:
        // select <primary-key> from <table-name>

        String[] fromMapping = (String[]) (mapPanel.getMappingsList().get(updateQueryIndex));

        // Keys are looked up with the table name from [2], without any "db." prefix. With two or
        // more keys the second one is used. Without keys the select list is left as it is.
        ArrayList pka = dbO.getPrimarykeys(fromMapping[2].substring(fromMapping[2].indexOf(".") + 1));
        if (pka.isEmpty())
            return query;

        String col = "";

        if (pka.size() > 1)
            col = (String) pka.get(1);
        else
            col = (String) pka.get(0);

        // Keeps the text from the first " FROM " onward and puts the key column in front. With key
        // id, "SELECT NULL FROM t WHERE x=0" becomes "SELECT id FROM t WHERE x=0".
        query = query.substring(query.indexOf(" FROM ") + " FROM ".length());
        query = "SELECT " + col + " FROM " + query;

        return query;
    }

    /**
     * Shows the text field for a constant or the variable chooser for a parameter; the two share
     * one grid cell.
     */
    private void valueTypeChanged()
    {
        String type = comboValueType.getSelectedItem().toString();

        if (type.equals(constantStr))
        {
            textValue.setVisible(true);
            beanParameter.setVisible(false);
        }
        else if (type.equals(parameterStr))
        {
            textValue.setVisible(false);
            beanParameter.setVisible(true);
        }
    }

    /**
     * Key listener on the row table. Only keyPressed acts: it disables the builder buttons because
     * the user may be typing into a cell.
     */
    private class keyTypeEvent implements KeyListener
    {

        /**
         * The dialog whose buttons are disabled; it is passed in at construction.
         */
        AdvancedQuery origional = null;

        public keyTypeEvent(AdvancedQuery origional)
        {
            this.origional = origional;
        }

        public void keyTyped(KeyEvent ke)
        {}

        public void keyPressed(KeyEvent ke)
        {
            origional.disableUIedit();
        }

        public void keyReleased(KeyEvent ke)
        {}

    }

    /**
     * A single listener for every button, which dispatches on the event source. OK, Check, Manual
     * and Cancel are handled first, and all remaining sources are row-builder buttons.
     */
    private final class ButtonHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            if (e.getSource() == okButton)
            {
                if (!validateNoOfRowsText())
                {
                    return;
                }
                else
                {
                    // A cell still being edited has not reached the vector yet. Stopping the
                    // editor commits it through setValueAt, which also updates the text that is
                    // tested and saved next.
                    if (queryInListForm != null)
                    {
                        int editingRow = queryInListForm.getEditingRow();
                        int editingCol = queryInListForm.getEditingColumn();
                        if (editingRow != -1 && editingCol != -1)
                        {
                            // get the cell editor and stop it, so you get all the
                            // values in right place
                            queryInListForm.getCellEditor(editingRow, editingCol).stopCellEditing();
                        }
                    }
                    // do it only if the checkButton is enabled, if disabled we can't check
                    if (checkButton.isEnabled())
                    {
                        boolean queryIsValid = popResultsDialog(textAreafullQuery.getText());
                        if (queryIsValid)
                        {
                            updateQuery();
                            dispose();
                        }
                        else
                        {
                            // The dialog stays open, so the user can correct the text and press OK
                            // again.
                            IString message = new IString(CLASS, 54143, "The query is Incorrect. Please correct it");
                            JOptionPane.showMessageDialog(
                                    AdvancedQuery.this,
                                    message,
                                    ResMgr.getMessage(CLASS, 274, "Error"),
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    }
                    else
                    {
                        updateQuery();
                        dispose();
                    }
                }
            }
            else if (e.getSource() == checkButton)
            {
                // Runs the same test as OK, but only reports the result. For an INSERT, which is
                // never executed, a valid result gives the "can not test" message instead of
                // "correct".
                boolean queryIsValid = popResultsDialog(textAreafullQuery.getText());
                IString message;
                if (queryIsValid)
                {
                    if (textAreafullQuery.getText().startsWith("INSERT"))
                    {
                        message = new IString(CLASS, 25023, "The Query can not test");
                    }
                    else
                    {
                        message = new IString(CLASS, 66172, "The Query is correct");
                    }
                    JOptionPane.showMessageDialog(
                            AdvancedQuery.this, message,
                            ResMgr.getMessage(CLASS, 889, "Info"),
                            JOptionPane.INFORMATION_MESSAGE);
                }
                else
                {
                    message = new IString(CLASS, 3102, "The Query is Incorrect");
                    JOptionPane.showMessageDialog(
                            AdvancedQuery.this, message,
                            ResMgr.getMessage(CLASS, 274, "Error"),
                            JOptionPane.ERROR_MESSAGE);
                }
            }
            else if (e.getSource() == manuButton)
            {
                IString message = new IString(CLASS, 17159, "Manual editing is at your own risk!\n Do you want to continue?");
                int choice = JOptionPane.showConfirmDialog(AdvancedQuery.this,
                        message,
                        ResMgr.getMessage(CLASS, 889, "Info"),
                        JOptionPane.YES_NO_OPTION);
                if (choice == JOptionPane.YES_OPTION)
                {
                    // Switching to manual mode cannot be undone in this dialog; see useManualedit.
                    useManualedit();
                }
            }
            else if (e.getSource() == cancelButton)
            {
                dispose();
            }
            else
            {
                // The builder buttons act on the selected row and insert after it. ORDER BY is
                // excluded here because it always appends to the end and needs no selection.
                int selIndex = queryInListForm.getSelectedRow();
                if (selIndex > -1 && e.getSource() != orderByButton) // selected index
                {
                    if (e.getSource() == remove)
                    {
                        // Row 0 can never be removed. Row 1 (FROM or WHERE) can be removed only
                        // when it is the last row, as in an update that is just "UPDATE t SET a=1
                        // " plus "WHERE".
                        if (selIndex == 0 || selIndex > modifyQueryVector.size() - 1)
                        {
                            return;
                        }
                        else if(selIndex == 1 && modifyQueryVector.size() > 2)
                        {
                            return;
                        }
                        else
                        {
                            modifyQueryVector.remove(selIndex);
                            selIndex--;
                        }
                    }
                    else if (e.getSource() == openButton)
                    {
                        // The head row is refused so that nothing is inserted between the
                        // statement head and its keyword row. The same check guards OR, NOT, AND,
                        // ")" and the where clause.
                        if (selIndex == 0)
                        {
                            IString message = new IString(CLASS, 17987, "Select a row other than the first");
                            JOptionPane.showMessageDialog(
                                    AdvancedQuery.this,
                                    message,
                                    ResMgr.getMessage(CLASS, 274, "Error"),
                                    JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        // Appends when the selection lies past the end of the vector, otherwise
                        // inserts right after the selected row. OR, NOT, AND, ")", WHERE and the
                        // where clause follow the same rule.
                        if (selIndex >= modifyQueryVector.size())
                            modifyQueryVector.add("(");
                        else
                            modifyQueryVector.insertElementAt("(", selIndex + 1);
                    }
                    else if (e.getSource() == orButton)
                    {
                        if (selIndex == 0)
                        {
                            IString message = new IString(CLASS, 17987, "Select a row other than the first");
                            JOptionPane.showMessageDialog(
                                    AdvancedQuery.this,
                                    message,
                                    ResMgr.getMessage(CLASS, 274, "Error"),
                                    JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        if (selIndex >= modifyQueryVector.size())
                            modifyQueryVector.add("OR");
                        else
                            modifyQueryVector.add(selIndex + 1, "OR");
                    }
                    else if (e.getSource() == notButton)
                    {
                        if (selIndex == 0)
                        {
                            IString message = new IString(CLASS, 17987, "Select a row other than the first");
                            JOptionPane.showMessageDialog(
                                    AdvancedQuery.this,
                                    message,
                                    ResMgr.getMessage(CLASS, 274, "Error"),
                                    JOptionPane.ERROR_MESSAGE);
                            return;
                        }

                        if (selIndex >= modifyQueryVector.size())
                            modifyQueryVector.add("NOT");
                        else
                            modifyQueryVector.add(selIndex + 1, "NOT");
                    }
                    else if (e.getSource() == andButton)
                    {
                        if (selIndex == 0)
                        {
                            IString message = new IString(CLASS, 17987, "Select a row other than the first");
                            JOptionPane.showMessageDialog(
                                    AdvancedQuery.this,
                                    message,
                                    ResMgr.getMessage(CLASS, 274, "Error"),
                                    JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        if (selIndex >= modifyQueryVector.size())
                            modifyQueryVector.add("AND");
                        else
                            modifyQueryVector.add(selIndex + 1, "AND");
                    }
                    else if (e.getSource() == closeButton)
                    {
                        if (selIndex == 0)
                        {
                            IString message = new IString(CLASS, 17987, "Select a row other than the first");
                            JOptionPane.showMessageDialog(
                                    AdvancedQuery.this,
                                    message,
                                    ResMgr.getMessage(CLASS, 274, "Error"),
                                    JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        if (selIndex >= modifyQueryVector.size())
                            modifyQueryVector.add(")");
                        else
                            modifyQueryVector.add(selIndex + 1, ")");
                    }
                    else if (e.getSource() == whereButton)
                    {
                        // Unlike the other keywords, WHERE may be inserted after row 0, for
                        // example to give an update a WHERE part it lacks.
                        if (selIndex >= modifyQueryVector.size())
                            modifyQueryVector.add("WHERE");
                        else
                            modifyQueryVector.add(selIndex + 1, "WHERE");
                    }
                    else if (e.getSource() == whrAddToQuery)
                    {
                        if (selIndex == 0)
                        {
                            IString message = new IString(CLASS, 17987, "Select a row other than the first");
                            JOptionPane.showMessageDialog(
                                    AdvancedQuery.this,
                                    message,
                                    ResMgr.getMessage(CLASS, 274, "Error"),
                                    JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        // An empty clause means either no constant was typed or no usable
                        // parameter was chosen, so the message is picked from the value type.
                        String whrClause = getWhereClauseAsString();
                        if (whrClause.equals(""))
                        {
                            IString message;
                            if (comboValueType.getSelectedItem().equals(constantStr))
                            {
                                message = new IString(CLASS, 48594, "Enter the value for the constant");
                            }
                            else
                            {
                                message = new IString(CLASS, 66907, "Select a parameter from the list");
                            }
                            JOptionPane.showMessageDialog(
                                    AdvancedQuery.this,
                                    message,
                                    ResMgr.getMessage(CLASS, 274, "Error"),
                                    JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        if (selIndex >= modifyQueryVector.size())
                            modifyQueryVector.add(whrClause);
                        else
                            modifyQueryVector.add(selIndex + 1, whrClause);
                    }
                    // Re-splits the vector, which may split an inserted clause on spaces, and then
                    // refreshes the table over the new rows.
                    showSelectQuery();
                    ((AbstractTableModel) queryInListForm.getModel()).fireTableDataChanged();
                }
                else if (e.getSource() == orderByButton)
                {
                    // Appends "ORDER BY", then one column chosen from colsVector, then ASC or
                    // DESC. With 5 rows, these become rows 5, 6 and 7. Cancelling either prompt
                    // removes everything appended so far.
                    int size = modifyQueryVector.size();
                    modifyQueryVector.add(size, "ORDER BY");
                    Object[] arr = colsVector.toArray();
                    Object[] possibilities = { "ASC", "DESC" };
                    IString message = new IString(CLASS, 67912, "Choose One");
                    Object s = JOptionPane.showInputDialog(
                                    AdvancedQuery.this,
                                    message,
                                    ResMgr.getMessage(CLASS, 10312, "Select"),
                                    JOptionPane.INFORMATION_MESSAGE,
                                    null,
                                    arr,
                                    arr[0]);

                    if (s == null)
                    {
                        modifyQueryVector.remove(size);
                        return;
                    }
                    // The column prompt offers the FROM table's columns and starts on the first
                    // one.
                    modifyQueryVector.add(size + 1, (String) s);

                    s = JOptionPane.showInputDialog(
                            AdvancedQuery.this,
                            message,
                            ResMgr.getMessage(CLASS, 10312, "Select"),
                            JOptionPane.INFORMATION_MESSAGE,
                            null,
                            possibilities,
                            possibilities[0]);

                    if (s == null)
                    {
                        // The column is removed before the keyword, because removing index size
                        // first would shift the column down to that index.
                        modifyQueryVector.remove(size + 1);
                        modifyQueryVector.remove(size);
                        return;
                    }
                    modifyQueryVector.add(size + 2, (String) s);

                    showSelectQuery();
                    ((AbstractTableModel) queryInListForm.getModel()).fireTableDataChanged();
                }
                else if (selIndex == -1)
                {
                    // Shown when a builder button other than ORDER BY is pressed with no row
                    // selected.
                    IString message = new IString(CLASS, 29180, "Select a row other than the first" +
                                                " in Modify Query");
                    JOptionPane.showMessageDialog(
                            AdvancedQuery.this,
                            message,
                            ResMgr.getMessage(CLASS, 274, "Error"),
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Paints every cell white. A selected, focused cell turns gray on the locked rows 0 and 1 and
     * cyan on editable rows, so the user sees whether typing will take effect.
     */
    class ColorRenderer extends DefaultTableCellRenderer
    {
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column)
        {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            setBackground(Color.WHITE);

            if (isSelected && hasFocus)
            {
                if (row < 2) // rows 0 and 1 are not editable
                {
                    setBackground(Color.GRAY);
                }
                else
                {
                    setBackground(Color.CYAN);
                }
            }
            return this;
        }
    }

    /**
     * Re-enables the query builder buttons, including orderByButton, that disableUIedit turned off.
     */
    public void enableUIedit()
    {
        remove.setEnabled(true);
        openButton.setEnabled(true);
        andButton.setEnabled(true);
        orButton.setEnabled(true);
        notButton.setEnabled(true);
        closeButton.setEnabled(true);
        whereButton.setEnabled(true);
        whrAddToQuery.setEnabled(true);
        orderByButton.setEnabled(true);
    }

    /**
     * Turns off all row-builder buttons, including ORDER BY and Add to Query, but not OK, Cancel,
     * Check or Manual Edit. Used while a cell is edited and in manual mode.
     */
    public void disableUIedit()
    {
        remove.setEnabled(false);
        openButton.setEnabled(false);
        andButton.setEnabled(false);
        orButton.setEnabled(false);
        notButton.setEnabled(false);
        closeButton.setEnabled(false);
        whereButton.setEnabled(false);
        whrAddToQuery.setEnabled(false);
        orderByButton.setEnabled(false);
    }

    /**
     * The text area becomes the only way to edit. The table is disabled, the check is disabled so
     * that OK saves without a test, and the constant field is made read-only.
     */
    public void useManualedit()
    {
        disableUIedit();
        checkButton.setEnabled(false);
        textAreafullQuery.setEditable(true);
        textAreafullQuery.setEnabled(true);
        queryInListForm.enable(false);
        textValue.setEditable(false);

        String fullEmbedded[] = null;
        fullEmbedded = (String[]) (mapPanel.getMappingsList().get(updateQueryIndex));

        // mark the mapping as manually edited
        fullEmbedded[9] += ";" + "%manual";
    }

    /**
     * Releases the dialog: removes the button listeners, clears the fields and disposes the
     * window. It also disposes the editor and the mapping panel passed to the constructor. OK and
     * Cancel call dispose() directly, so this method runs only when a caller invokes it, and it
     * must run only once because it dereferences the fields it then clears.
     */
    public void disposeThis()
    {
        if (dbcompEditor != null)
        {
            dbcompEditor.dispose();
            dbcompEditor = null;
        }
        advancedQueryPanel.removeAll();
        modifyQueryVector = null;
        queryInListForm = null;
        textAreafullQuery.removeAll();
        if (textAreafullQuery.getFont() != null)
            textAreafullQuery.setFont(null);
        textAreafullQuery = null;

        if (advancedQueryPanel != null)
            advancedQueryPanel = null;

        remove.removeActionListener(buttonHandler);
        remove = null;
        openButton.removeActionListener(buttonHandler);
        openButton = null;
        andButton.removeActionListener(buttonHandler);
        andButton = null;
        orButton.removeActionListener(buttonHandler);
        orButton = null;
        notButton.removeActionListener(buttonHandler);
        notButton = null;
        closeButton.removeActionListener(buttonHandler);
        closeButton = null;
        whrAddToQuery.removeActionListener(buttonHandler);
        whrAddToQuery = null;
        listScroll = null;
        whrColList = null;
        whrOpList = null;
        beanParameter = null;
        textValue = null;
        if (mapPanel != null)
        {
            mapPanel.dispose();
            mapPanel = null;
        }
        if (dbO != null)
            dbO = null;

        okButton.removeActionListener(buttonHandler);
        okButton = null;
        checkButton.removeActionListener(buttonHandler);
        checkButton = null;
        orderByButton.removeActionListener(buttonHandler);
        orderByButton = null;
        whereButton.removeActionListener(buttonHandler);
        whereButton = null;
        cancelButton.removeActionListener(buttonHandler);
        cancelButton = null;
        comboValueType = null;
        noOfRowsText = null;
        colsVector = null;
        colsDataTypeList = null;
        list = null;

        // Child components are removed before the window itself is disposed through the
        // superclass.
        this.removeAll();
        super.dispose();
    }
}
