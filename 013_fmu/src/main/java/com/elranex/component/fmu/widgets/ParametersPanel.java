package com.elranex.component.fmu.widgets;

import com.elranex.desktop.sdk.gui.EsiParameterTable;
import com.elranex.desktop.sdk.gui.EsiParameterTableModel;
import com.elranex.desktop.sdk.gui.VariableContainer;
import com.elranex.desktop.sdk.gui.VariableReferenceDeletor;
import com.elranex.desktop.sdk.gui.VariableReferenceFilter;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.VariableFilterPanel;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtComponentPath;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtUtils;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.IconMgr;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableFilter;
import com.elranex.sdk.vars.VariableReference;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.table.TableColumn;

/**
 * ParametersPanel manages creation and display of parameters in a parameter table.
 * <p/>
 * The client specifies column types, column names, buttons and their listeners.
 */
public class ParametersPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Class handle used as the resource key for every ResMgr message and IconMgr lookup in this
     * file.
     */
    private static final transient Class<ParametersPanel> CLASS = ParametersPanel.class;

    private static final String TEXT_SELECT_BTN_TOOLTIP =
            ResMgr.getMessage(CLASS, 22, "Select All");
    private static final String TEXT_UNSELECT_BTN_TOOLTIP =
            ResMgr.getMessage(CLASS, 23, "Unselect All");


    /** Table to manage display and editing of parameters. */
    private EsiParameterTable table;
    /** Panel allowing user to filter parameters. */
    private VariableFilterPanel fp;

    /**
     * Model used by the table to get information about columns.
     */
    private CustomEsiParamTableModel model;

    /**
     * Names of columns that are not standard. Used to check for AppData when parameters are added.
     */
    private Set<String> customColumnNames;

    /** Button for selecting all items from the parameter table. */
    private JButton selectButton;
    /** Button for deselecting all items from the parameter table. */
    private JButton unselectButton;
    /** Buttons to provide client actions on the selected parameters. */
    private JButton[] customButtons;

    /**
     * Constructor.
     *
     * @param title the title of the border around the JPanel
     * @param columns the specification for the columns of the parameter table
     * @param buttons the specification for buttons that will display to right of table
     */
    public ParametersPanel(
            final String title,
            final List<ColumnSpecification> columns,
            final List<ButtonSpecification> buttons) {

        // buttons must be non-null; an empty list leaves only the select and unselect buttons in
        // the button column.
        final int numButtons = buttons.size();

        // The model is built before the table because the table is created from it; its
        // constructor rejects duplicate column names, so a bad column list fails here before any
        // widget exists.
        this.model = new CustomEsiParamTableModel(columns);
        this.table = new EsiParameterTable(this.model, new ArrayList<>());
        this.table.setAllowedVariableChoices(2);
        // Every reference and every container is reported as not deletable; rows leave the table
        // through this panel's remove methods.
        this.table.setVariableDeletor(new VariableReferenceDeletor() {
            public boolean isDeletable(final VariableReference varRef0, final VariableContainer vc0) {
                return false;
            }

            public boolean isDeletable(final VariableContainer vc0) {
                return false;
            }
        });

        // Setup the panel that allows filtering of parameters.
        this.fp = new VariableFilterPanel(true);
        // On every filter change a new VariableReferenceFilter is installed around the latest
        // VariableFilter.
        this.fp.addFilterListener(new VariableFilterPanel.VariableFilterListener() {
            public void variableFilterChanged(final VariableFilter vf0) {
                ParametersPanel.this.table.setVariableFilter(new VariableReferenceFilter() {
                    public boolean isDisplayable(final VariableReference varRef1,
                                                 final VariableContainer vc1,
                                                 final DtComponentPath cp1) {

                        // A variable that cannot be read is logged and reported as not
                        // displayable, so it is hidden rather than stopping the table's pass over
                        // its rows.
                        boolean hasName = false;
                        try {
                            hasName = vf0.accept(varRef1.getVariable());
                        } catch (final VariableException e) {
                            SysLog.log(3, e);
                        }
                        return hasName;
                    }

                    // Containers are never filtered out; only individual variables are tested.
                    public boolean isDisplayable(final VariableContainer vc1) {
                        return true;
                    }
                });
            }
        });

        // Holds the names that checkAppData requires as AppData keys. These names never match a
        // standard column name, even ignoring case, because ColumnSpecification rejects that.
        this.customColumnNames = new HashSet<>();
        // Make the specified columns editable/not-editable and remember their names.
        for (int i = 0; i < columns.size(); ++i) {
            final ColumnSpecification colSpec = columns.get(i);

            final int columnType = colSpec.columnType;

            //
            // Make specified EsiParameterTable column editable or not.
            //
            if ((columnType == -999) ||
                    (columnType == -994) ||
                    (columnType == -997) ||
                    (columnType == -998) ||
                    (columnType == -995) ||
                    (columnType == -996)) {

                // The condition above admits only the six standard types, and each maps to a
                // column the table already owns, so tc is never null when it reaches
                // setColumnEditable.
                TableColumn tc = null;

                if (columnType == -999) {
                    tc = this.table.getNameColumn();
                } else if (columnType == -997) {
                    tc = this.table.getModeColumn();
                } else if (columnType == -998) {
                    tc = this.table.getTypeColumn();
                } else if (columnType == -996) {
                    tc = this.table.getValueColumn();
                } else if (columnType == -995) {
                    tc = this.table.getDescriptionColumn();
                } else if (columnType == -994) {
                    tc = this.table.getDisplayNameColumn();
                }

                // Standard columns get their editability from the table; custom columns answer
                // through CustomEsiParamTableModel.isCellEditable instead.
                this.table.setColumnEditable(tc, colSpec.isEditable);

            } else {

                //
                // Nonstandard column. Remember its name for the AppData checks.
                //
                this.customColumnNames.add(columns.get(i).name);
            }
        }

        //
        // Create the buttons.
        //
        this.customButtons = new JButton[numButtons];
        // Buttons are created in list order, which is also their order below select and unselect
        // in the layout.
        for (int i = 0; i < numButtons; ++i) {
            final ButtonSpecification btnSpec = buttons.get(i);
            if (btnSpec.icon == null) {
                this.customButtons[i] = new JButton(btnSpec.text);
            } else if (btnSpec.text == null) {
                // Icon-only button; ButtonSpecification guarantees the icon is non-null whenever
                // the text is null.
                this.customButtons[i] = new JButton(btnSpec.icon);
            } else {
                this.customButtons[i] = new JButton(btnSpec.text, btnSpec.icon);
            }
            if (btnSpec.tooltip != null) {
                this.customButtons[i].setToolTipText(btnSpec.tooltip);
            }
            final ButtonListener listener = btnSpec.listener;
            // The listener learns its panel before it is attached. A listener shared by several
            // buttons or panels keeps only the last panel set here. ButtonSpecification guarantees
            // it is non-null.
            listener.setSourcePanel(this);
            this.customButtons[i].addActionListener(listener);
        }

        //
        // Create and add listeners to the 'select/unselect' all buttons
        //
        this.selectButton = new JButton(IconMgr.getIcon(CLASS, "/com/elranex/sdk/resources/selected.gif"));
        this.unselectButton = new JButton(IconMgr.getIcon(CLASS, "/com/elranex/sdk/resources/unselected.gif"));

        this.selectButton.setToolTipText(TEXT_SELECT_BTN_TOOLTIP);
        this.unselectButton.setToolTipText(TEXT_UNSELECT_BTN_TOOLTIP);

        // Select all builds a reference for each variable in the table's list; the set drops
        // duplicate references.
        this.selectButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent ae) {
                final Set<VariableReference> vrefStore = new HashSet<>();
                // The double cast retypes the table's list without copying it. Each element is
                // cast to DtVariable as the loop reads it, so any other element type throws
                // ClassCastException.
                for (final DtVariable dv : (List<DtVariable>) (List) ParametersPanel.this.table.getVariableList()) {
                    vrefStore.add(ParametersPanel.this.table.getReferenceForVariable(dv));
                }
                ParametersPanel.this.table.setSelectedVariableSet(vrefStore, false);
            }
        });

        this.unselectButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent ae) {
                ParametersPanel.this.table.clearSelection();
            }
        });

        //
        // Set the border title.
        //
        this.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4), title));

        //
        // Finally, layout the GUI.
        //
        layoutPanel();
    }

    /**
     * Layout all of the widgets.
     **/
    private void layoutPanel() {

        //
        // The panel critical to this layout is a new panel that displays all of the action buttons.
        // This allows us to link all buttons to the same size.
        //
        final JPanel pnlBtns = new JPanel();
        // The buttons get their own panel so that GroupLayout can link their widths independently
        // of the table.
        final GroupLayout btnLayout = new GroupLayout(pnlBtns);
        pnlBtns.setLayout(btnLayout);
        btnLayout.setAutoCreateGaps(true);
        // One parallel horizontal group plus one sequential vertical group stacks the buttons in a
        // single column: select, unselect, then the custom buttons in list order.
        final GroupLayout.ParallelGroup hgrp = btnLayout.createParallelGroup(GroupLayout.Alignment.LEADING);
        hgrp.addComponent(this.selectButton).addComponent(this.unselectButton);
        for (final JButton btn : this.customButtons) {
            hgrp.addComponent(btn);
        }
        btnLayout.setHorizontalGroup(btnLayout.createSequentialGroup().addGroup(hgrp));
        GroupLayout.SequentialGroup vseq = btnLayout.createSequentialGroup();
        vseq.addComponent(this.selectButton).addComponent(this.unselectButton);
        for (final JButton btn : this.customButtons) {
            vseq.addComponent(btn);
        }
        btnLayout.setVerticalGroup(vseq);
        //
        // Link all the buttons so that they have the same width.
        //
        JComponent linkTo = null;
        // Two extra slots hold select and unselect; with three custom buttons the array holds
        // five. Every linked button takes the width of the widest one.
        JButton[] linkedBtns = new JButton[this.customButtons.length + 2];
        linkedBtns[0] = this.selectButton;
        linkedBtns[1] = this.unselectButton;
        for (int i = 0; i < this.customButtons.length; ++i) {
            linkedBtns[2 + i] = this.customButtons[i];
        }
        btnLayout.linkSize(SwingConstants.HORIZONTAL, linkedBtns);

        //
        // Lay out the EsiParameterTable and the VariableFilter on their own panel.
        //
        final JPanel pnlTable = new JPanel();
        final GroupLayout valLayout = new GroupLayout(pnlTable);
        pnlTable.setLayout(valLayout);
        valLayout.setAutoCreateGaps(true);
        // The filter panel sits above the table, and both share one left-aligned column.
        valLayout.setVerticalGroup(valLayout.createSequentialGroup().addComponent(this.fp).addComponent(this.table));
        valLayout.setHorizontalGroup(valLayout.createSequentialGroup().addGroup(valLayout.createParallelGroup(
                GroupLayout.Alignment.LEADING)
                .addComponent(this.fp)
                .addComponent(this.table)));

        //
        // Layout the button panel and the value panel to the right of each other.
        //
        final GroupLayout panelLayout = new GroupLayout(this);
        this.setLayout(panelLayout);
        panelLayout.setAutoCreateGaps(true);
        // The table panel is on the left and the button column on the right; vertically both are
        // centred in one row.
        panelLayout.setHorizontalGroup(panelLayout.createSequentialGroup().addComponent(pnlTable).addComponent(pnlBtns));
        panelLayout.setVerticalGroup(panelLayout.createSequentialGroup().addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(pnlTable).addComponent(
                pnlBtns)));
    }

    /**
     * Set the contents of the parameter table.
     * <p/>
     * In general, the parameter list is checked for those column names in {@link #customColumnNames}
     * and the AppData keys are retrieved from the Parameter. Any Parameter that does not have an entry for
     * every key results in a SDKException to be thrown.
     *
     * @param params the parameters to be displayed which must have an entry for each custom column
     *
     * @throws com.elranex.sdk.exception.SDKException if any of the parameters do not have an entry at the APP_DATA Key
     * for each custom column
     */
    public void setParameters(final Collection<DtVariable> params) throws SDKException {

        // Check all the parameters to ensure every custom column has an AppData entry in the param.
        for (final DtVariable var : params) {
            // Every parameter is checked before the table is touched, so a single missing entry
            // throws and leaves the current contents unchanged.
            checkAppData(var);
        }
        this.table.setVariableList(params);
    }

    /**
     * Get a list of all the parameters being displayed in the parameter table.
     *
     * @return List of DtVariables being displayed
     */
    public List<DtVariable> getAllParameters() {
        // The returned list is a new list holding the same variable objects, so adding to or
        // removing from it does not change the table.
        final List<DtVariable> refs = (List<DtVariable>) (List) this.table.getVariableList();
        final List<DtVariable> vars = new ArrayList<>();
        vars.addAll(refs);
        return vars;
    }

    /**
     * Returns clones of the parameters selected in the table.
     * Returns variables only whose {@link VariableReference} can be
     * safely cast to DtVariables. Other variables are ignored
     * <p/>
     * The clone will have a new ID.
     *
     * @return List of cloned DtVariables
     */
    public List<DtVariable> getClonesOfSelectedParameters() {
        // Each clone is made from the selected parameter's runtime variable and gets a new ID. A
        // parameter that fails to clone is logged and left out, so the result can be shorter than
        // the selection.
        final List<DtVariable> params = getSelectedParameters();
        final ArrayList<DtVariable> clones = new ArrayList<>();
        for (final DtVariable var : params) {
            try {
                clones.add(DtModelManager.createVariable(DtUtils.cloneVariableAndID(var.getRuntimeVariable())));
            } catch (final VariableException e) {
                SysLog.log(3, e);
            } catch (final DtModelException e) {
                SysLog.log(3, e);
            } catch (final CloneNotSupportedException e) {
                SysLog.log(3, e);
            }
        }
        return clones;
    }

    /**
     * Returns the parameters contained in the table that are selected.
     * Returns selected variables only whose {@link VariableReference} can be
     * safely cast to DtVariables. Selected variables that are not safely
     * castable to DtVariables are ignored.
     *
     * @return List of DtVariables
     */
    public List<DtVariable> getSelectedParameters() {

        // Collect variables in a "set" to prevent duplicates.
        final Set<DtVariable> vars = new HashSet<>();

        // A null selection array yields an empty list.
        final VariableReference[] selectedRefs = this.table.getSelectedVariableReferenceList();
        if (selectedRefs == null) {
            return new ArrayList<>();
        }
        // Several references to the same root variable yield one entry; the HashSet also drops the
        // table's ordering.
        for (final VariableReference vref : selectedRefs) {
            try {
                final Variable var = vref.getRootVariable();
                // Roots that are not DtVariables are logged as a warning and skipped.
                if (var instanceof DtVariable) {
                    vars.add((DtVariable) var);
                } else {
                    SysLog.logWarn(ResMgr.getMessage(CLASS, -1, "The Varible '{0}' is not a DtVariable.",
                            var.getName()));
                }
            } catch (final DtModelException e) {
                SysLog.log(3, e);
            }
        }
        return new ArrayList<>(vars);
    }

    /**
     * Add the specified parameter to the parameter table.  The Parameter must have
     * an entry at the APP_DATA Key for each custom column.
     *
     * @param param the DtVariable being added.
     *
     * @throws com.elranex.sdk.exception.SDKException if the parameter does not have an entry at the APP_DATA Key
     * for each custom column
     */
    public void addParameter(final DtVariable param) throws SDKException {
        // The AppData check comes first and can throw. VariableException and DtModelException from
        // the table during the add are logged and not passed to the caller.
        checkAppData(param);
        try {
            this.table.addVariable(param);
        } catch (final VariableException e) {
            SysLog.log(3, e);
        } catch (final DtModelException e) {
            SysLog.log(3, e);
        }
    }

    /**
     * Add the specified parameters to the parameter table.  Each Parameter must have
     * an entry at the APP_DATA Key for each custom column (column whose name is not one of the standard
     * columns {"Name", "Display Name", "Mode", "Description", "Type", "Value"}.
     *
     * @param params the Collection of DtVariables being added.
     *
     * @throws com.elranex.sdk.exception.SDKException if a parameter does not have an entry at the APP_DATA Key
     * for each custom column
     */
    public void addParameters(final List<DtVariable> params) throws SDKException {
        // Every parameter is checked before any is added, so one failure adds none.
        for (final DtVariable param : params) {
            checkAppData(param);
        }
        this.table.addVariables(params);
    }

    /**
     * Removes all parameters that are currently in the table, regardless of whether they are selected.
     */
    public void removeAllParameters() {
        // Deletion works from a separate list taken from the table, not from the table's own list.
        final List<DtVariable> vars = getAllParameters();
        this.table.deleteVariables(vars);
    }

    /**
     * Removes the given parameters from the table.
     * <p/>
     * If a parameter passed in the Collection is not in the table, no exception is thrown.
     *
     * @param params the parameters being removed.
     */
    public void removeParameters(final List<DtVariable> params) {
        this.table.deleteVariables(params);
        this.table.tableStructureChanged();
    }

    /**
     * Check the parameter and throw exception if it does not have appdata for each custom column.
     *
     * @param param to check
     *
     * @throws com.elranex.sdk.exception.SDKException if the parameter does not have an entry at the APP_DATA Key
     * for each custom column
     */
    private void checkAppData(final DtVariable param) throws SDKException {
        try {
            // With no custom columns every parameter passes. The first key without an entry
            // throws; only a null entry counts as missing.
            for (final String key : this.customColumnNames) {
                if ((param.getAppData(
                        "~!@#$*_APP_UITemplates",
                        key) == null)) {

                    throw new SDKException(
                            ResMgr.getMessage(
                                    CLASS,
                                    -1,
                                    "Parameter named '{0}' does not have appdata for the key '{1}'",
                                    new Object[]{param.getName(), key}));
                }
            }
        } catch (final VariableException e) {
            // A VariableException while reading AppData is logged, and the parameter is then
            // treated as valid.
            SysLog.log(3, e);
        }
    }

    /**
     * Make the specified parameter selected in the table.
     *
     * @param param being selected.
     */
    public void setSelectedParameter(final DtVariable param) {
        // Selection is by name, so the selected entry is whichever table variable has param's
        // name, and that need not be param itself.
        final VariableReference varRef = this.table.getVariableByName(param.getName());
        this.table.setSelectedVariable(varRef);
    }

    /**
     * Base class that allows ParametersPanel get its button's ActionListeners to hold
     * onto their ParametersPanel.
     */
    public static abstract class ButtonListener implements ActionListener {
        /**
         * Stays null until ParametersPanel attaches this listener to one of its buttons.
         */
        protected ParametersPanel sourcePanel;

        public void setSourcePanel(final ParametersPanel pnl) {
            this.sourcePanel = pnl;
        }
    }

    /**
     * Columns of the parameter table are specified by name, type, and editability.
     * The name can be one of the Standard SDK column names, in which case the Standard
     * SDK appdata interpretation is used (i.e. this class doesn't require AppData for
     * the Standard SDK columns).
     * <p/>
     * ParametersPanel does not impose uniqueness on the columnTypes, so the client
     * can decide whether it makes the most sense to have multiple columns which require the
     * same data type to be more interpretable.
     */
    public static class ColumnSpecification {

        /** Case-insensitive reference to the name of the column. */
        public final String name;

        /** One of the EsiParameterTable column type constant. @see {@link EsiParameterTable#*_COLUMN} (e.g. {@link EsiParameterTable#NAME_COLUMN} */
        public final int columnType;

        /** Specifies whether the column is editable or not */
        public final boolean isEditable;

        /**
         * This field is only relevant if the column is of the combobox type.
         * It holds the choices offered for the column.
         */
        public final String[] choices;

        /** Reference to the name of standard column "Name". */
        public static final String STD_COLUMN_NAME = "Name";
        /** Reference to the name of standard column "Type". */
        public static final String STD_COLUMN_TYPE = "Type";
        /** Reference to the name of standard column "Mode". */
        public static final String STD_COLUMN_MODE = "Mode";
        /** Reference to the name of standard column "Value". */
        public static final String STD_COLUMN_VALUE = "Value";
        /** Reference to the name of standard column "Description". */
        public static final String STD_COLUMN_DESCRIPTION = "Description";
        /** Reference to the name of standard column "Display Name". */
        public static final String STD_COLUMN_DISPLAY_NAME = "Display Name";

        /**
         * Constructor
         *
         * @param columnName the name of the column, private and read-only
         * @param specifiedColumnType a reference to one of the EsiParameterTable *_COLUMN constants
         * @param comboChoices can be null if the specifiedColumnType isn't a combobox,
         * otherwise the choices offered in the column.
         * @param columnIsEditable whether the column is editable
         *
         * @throws IllegalArgumentException if specifiedColumnType is not one of the EsiParameterTable *_COLUMN constants
         * @throws IllegalArgumentException if columnName is null or a standard name used with another column type
         * @throws IllegalArgumentException if specifiedColumnType is the combobox type and comboChoices is null or empty.
         * Choices are dropped for any other column type.
         */
        public ColumnSpecification(
                final String columnName,
                final int specifiedColumnType,
                final String[] comboChoices,
                final boolean columnIsEditable) {

            // Checks run before any field is assigned: type first, then name against type, then
            // choices.
            checkColumnType(specifiedColumnType);

            checkNameVsColumnType(columnName, specifiedColumnType);

            checkChoices(specifiedColumnType, comboChoices);

            this.columnType = specifiedColumnType;

            this.isEditable = columnIsEditable;

            // Standard types always store the canonical name, whatever was passed. For example,
            // "VALUE" or even "Foo" with the value type is stored as "Value".
            // checkNameVsColumnType only stops a standard name from being paired with the wrong
            // type.
            if (this.columnType == -999) {
                this.name = STD_COLUMN_NAME;
            } else if (this.columnType == -998) {
                this.name = STD_COLUMN_TYPE;
            } else if (this.columnType == -997) {
                this.name = STD_COLUMN_MODE;
            } else if (this.columnType == -996) {
                this.name = STD_COLUMN_VALUE;
            } else if (this.columnType == -995) {
                this.name = STD_COLUMN_DESCRIPTION;
            } else if (this.columnType == -994) {
                this.name = STD_COLUMN_DISPLAY_NAME;
            } else {
                this.name = columnName;
            }

            // Choices are kept only for the combobox type. The array is stored as passed, not
            // copied, so later changes to it by the caller show up here.
            if (this.columnType == 3) {
                this.choices = comboChoices;
            } else {
                this.choices = null;
            }
        }

        /**
         * Check the choices.
         *
         * @param columnType
         * @param comboChoices
         */
        private static void checkChoices(final int columnType, final String[] comboChoices) {

            // A combobox column needs at least one choice; null or a zero-length array throws.
            if ((columnType == 3) && ((comboChoices == null) || (comboChoices.length <= 0))) {
                throw new IllegalArgumentException(ResMgr.getMessage(CLASS, -1, "You must provide valid choices for " +
                        "a column of type " +
                        "EsiParameterTable.COMBOBOX_COLUMN."));
            }
        }

        /**
         * Check the columnType and column name.
         *
         * @param columnName
         * @param columnType1
         */
        private static void checkNameVsColumnType(final String columnName, final int columnType1) {
            // Null is rejected before the comparisons below dereference it.
            if (columnName == null) {
                throw new IllegalArgumentException(ResMgr.getMessage(CLASS, -1, "The column name can not be 'null'."));
            }
            // Standard names are reserved ignoring case: "name" with any type except the name type
            // throws. Names that match no standard name pass with any type.
            if (columnName.equalsIgnoreCase(STD_COLUMN_NAME) &&
                    !(columnType1 == -999)) {

                throw new IllegalArgumentException(ResMgr.getMessage(CLASS, -1, "The columnType of '" +
                        STD_COLUMN_NAME +
                        "' column must be " +
                        "EsiParameterTable.NAME_COLUMN."));
            }
            if (columnName.equalsIgnoreCase(STD_COLUMN_TYPE) &&
                    !(columnType1 == -998)) {

                throw new IllegalArgumentException(ResMgr.getMessage(CLASS, -1, "The columnType of '" +
                        STD_COLUMN_TYPE +
                        "' column must be " +
                        "EsiParameterTable.TYPE_COLUMN."));
            }
            if (columnName.equalsIgnoreCase(STD_COLUMN_MODE) &&
                    !(columnType1 == -997)) {

                throw new IllegalArgumentException(ResMgr.getMessage(CLASS, -1, "The columnType of '" +
                        STD_COLUMN_MODE +
                        "' column must be " +
                        "EsiParameterTable.MODE_COLUMN."));
            }
            if (columnName.equalsIgnoreCase(STD_COLUMN_VALUE) &&
                    !(columnType1 == -996)) {

                throw new IllegalArgumentException(ResMgr.getMessage(CLASS, -1, "The columnType of '" +
                        STD_COLUMN_VALUE +
                        "' column must be " +
                        "EsiParameterTable.VALUE_COLUMN."));
            }
            if (columnName.equalsIgnoreCase(STD_COLUMN_DESCRIPTION) &&
                    !(columnType1 == -995)) {

                throw new IllegalArgumentException(ResMgr.getMessage(CLASS, -1, "The columnType of '" +
                        STD_COLUMN_DESCRIPTION +
                        "' column must be " +
                        "EsiParameterTable.DESCRIPTION_COLUMN."));
            }
            if (columnName.equalsIgnoreCase(STD_COLUMN_DISPLAY_NAME) &&
                    !(columnType1 == -994)) {

                throw new IllegalArgumentException(ResMgr.getMessage(CLASS, -1, "The columnType of '" +
                        STD_COLUMN_DISPLAY_NAME +
                        "' column must be " +
                        "EsiParameterTable.DISPLAY_NAME_COLUMN."));
            }
        }

        /**
         * @param specifiedColumnType
         */
        private static void checkColumnType(final int specifiedColumnType) {
            // Exactly twelve values are accepted: the six standard column types and 1 through 6.
            if (!((specifiedColumnType == 1) ||
                    (specifiedColumnType == 3) ||
                    (specifiedColumnType == -995) ||
                    (specifiedColumnType == -994) ||
                    (specifiedColumnType == 5) ||
                    (specifiedColumnType == -997) ||
                    (specifiedColumnType == -999) ||
                    (specifiedColumnType == 6) ||
                    (specifiedColumnType == 4) ||
                    (specifiedColumnType == 2) ||
                    (specifiedColumnType == -998) ||
                    (specifiedColumnType == -996))) {
                throw new IllegalArgumentException(ResMgr.getMessage(CLASS, -1, "The columnType argument must be " +
                        "one of the EsiParameterTable.*_COLUMN " +
                        "constants."));
            }
        }
    }

    /**
     * Buttons on the right side of the table are specified by text, optional icon, tooltip and listener.
     * Buttons are displayed in a column parallel to the parameter table.
     */
    public static class ButtonSpecification {

        /** Text to display on the button */
        public final String text;

        /** Tooltip text for button. */
        public final String tooltip;

        /**
         * Icon to display on the button.<p>
         * If the icon is not 16x16 it is scaled to 16x16.
         * @see {@link #ButtonSpecification(String, String, javax.swing.ImageIcon, ParametersPanel.ButtonListener)}
         */
        public final ImageIcon icon;

        /**
         * Listener invoked when the button is pressed.
         */
        public final ButtonListener listener;

        /**
         * Construct a new ButtonSpecification.<br>
         * One of text or icon must be non-null.
         *
         * @param theText
         * @param theTooltip
         * @param theIcon null or an icon, scaled to 16x16 if needed
         * @param theListener
         */
        public ButtonSpecification(final String theText, final String theTooltip, final ImageIcon theIcon, final ButtonListener theListener) {
            // Text and icon may not both be null; the tooltip may be null.
            if ((theText == null) && (theIcon == null)) {
                throw new IllegalArgumentException(ResMgr.getMessage(CLASS, -1, "" +
                        "The button text and icon should not both be null."));
            }
            if (theListener == null) {
                throw new IllegalArgumentException(ResMgr.getMessage(CLASS, -1, "The ButtonListener should not be null."));
            }
            this.text = theText;
            this.tooltip = theTooltip;
            if (theIcon != null) {
                // An exact 16x16 icon is kept as is. Any other size is scaled into a new
                // ImageIcon, so 32x24 becomes 16x16 and the aspect ratio is not preserved.
                if ((theIcon.getIconHeight() == 16) && (theIcon.getIconWidth() == 16)) {
                    this.icon = theIcon;
                } else {
                    this.icon = new ImageIcon(theIcon.getImage().getScaledInstance(16, 16, 4));
                }
            } else {
                // A null icon stays null; the check above guarantees the text is then non-null.
                this.icon = theIcon;
            }
            this.listener = theListener;
        }
    }

    /**
     * Model to provide column information to the table. Most of the column information is provided by
     * the ColumnSpecification objects, but it can also get the values and determine the editability of cells.
     */
    private static class CustomEsiParamTableModel implements EsiParameterTableModel {

        /**
         * Keeps a record of the column columnSpecifications specified by the client. The values at integer keys
         * 1,2,...,N are inserted in list order and keys N+1,... are not allowed for reference.
         * The key is the columnIndex as defined by EsiParameterTableModel.getColumnName() for example.
         */
        private final Map<Integer, ColumnSpecification> indexColSpecMap = new HashMap<>();

        /**
         * Build the lookup {@link #indexColSpecMap} and ensure the columns have different names.
         *
         * @param columns the column specifications that must have unique names
         */
        public CustomEsiParamTableModel(final List<ColumnSpecification> columns) {
            // Names are compared exactly as stored, so two custom names that differ only in case
            // both pass. Standard names are already canonical at this point.
            final Set<String> colNames = new HashSet<>();
            for (int i = 0; i < columns.size(); ++i) {
                final ColumnSpecification colSpec = columns.get(i);
                if (!colNames.add(colSpec.name)) {
                    throw new IllegalArgumentException(ResMgr.getMessage(CLASS, -1, "Column names must be unique."));
                }
                // Keys are 1-based: three columns occupy keys 1, 2 and 3, and index 0 is never
                // present.
                this.indexColSpecMap.put(i + 1, colSpec);
            }
        }

        /**
         * @param columnIndex
         *
         * @return the choice values for the column with the
         * specified index when the column is of the combobox type
         */
        public Object[] getChoiceValues(final int columnIndex) {
            // Throws both for a missing index and for a column that is not a combobox.
            final ColumnSpecification colSpec = this.indexColSpecMap.get(columnIndex);
            if ((colSpec != null) &&
                    (colSpec.columnType == 3)) {

                return colSpec.choices;
            }
            throw new IllegalStateException(ResMgr.getMessage(CLASS, -1, "Column indexed '{0}' is not of Combobox " +
                    "type.", columnIndex));
        }

        /**
         * @param columnIndex
         *
         * @return the name of the column with the specified columnIndex
         */
        public String getColumnName(final int columnIndex) {
            final ColumnSpecification colSpec = this.indexColSpecMap.get(columnIndex);
            if (colSpec != null) {
                return colSpec.name;
            }
            throw new IllegalStateException(ResMgr.getMessage(CLASS, -1, "Column indexed '{0}' does not exist.",
                    columnIndex));
        }

        /**
         * Gets the columnTypes of the columns.
         * <p/>
         * Columns are guaranteed unique names, but multiple can be the same columnTypes.
         *
         * @return an array of {@link com.elranex.desktop.sdk.gui.EsiParameterTable}.*_COLUMN constants
         * representing the columnType of each column.
         */
        public int[] getColumnStructure() {
            // Relies on the keys 1..N being contiguous, which the constructor guarantees. With
            // three columns, array positions 0..2 hold the types at keys 1..3.
            final int[] columnConst = new int[this.indexColSpecMap.size()];
            for (int i = 1; i <= columnConst.length; ++i) {
                columnConst[i - 1] = this.indexColSpecMap.get(i).columnType;
            }
            return columnConst;
        }

        /**
         * @param columnIndex
         *
         * @return the columnType of the column with the given index
         *
         * @throws UnsupportedOperationException if called. No need to have the model have an opinion.
         */
        public int getColumnType(final int columnIndex) {
            // Always throws; column types are available only through getColumnStructure.
            throw new UnsupportedOperationException(ResMgr.getMessage(CLASS, -1, "getColumnType() method is not supported"));
        }

        /**
         * Gets the value from the column specified at the given columnIndex named {@link #getColumnName(int)}.
         * Each column has {@link ColumnSpecification#name}, and it looks to the AppData in the root variable
         * under the UI templates AppData key at {@link ColumnSpecification#name}.
         *
         * @param varRef the VariableReference that the data is derived from
         * @param columnIndex the index of the column.
         *
         * @return the data from the AppData of root variable, coerced into the
         * columnType contained in the column's ColumnSpecification class
         * (Boolean, Double, Long or String).
         *
         * @throws IllegalStateException if the columnIndex does not exist
         * @throws RuntimeException if the underlying {@link Variable}'s
         * {@link Variable#getAppData(java.lang.String, java.lang.String) } throws an exception
         */
        public Object getValueAt(final VariableReference varRef, final int columnIndex) {
            try {
                final Variable rootVar = varRef.getRootVariable();
                final ColumnSpecification colSpec = this.indexColSpecMap.get(columnIndex);
                if (colSpec == null) {
                    throw new IllegalStateException(ResMgr.getMessage(CLASS, -1, "Column indexed '{0}' does not exist" +
                            ".", columnIndex));
                }

                // Every column, standard or not, is read from AppData under the UI templates
                // group, using the column name as the key.
                String appData = rootVar.getAppData("~!@#$*_APP_UITemplates",
                        colSpec.name);

                // Convert the String to the desired data type.
                if ((colSpec.columnType == 1) ||
                        (colSpec.columnType == 6)) {

                    // Boolean.valueOf gives true only for "true" in any letter case; "yes", "1" or
                    // a missing entry give false.
                    return Boolean.valueOf(appData);
                } else if (colSpec.columnType == 4) {

                    // "2.5" gives 2.5. A missing entry throws NullPointerException and malformed
                    // text throws NumberFormatException; neither is wrapped below.
                    return Double.valueOf(appData);
                } else if (colSpec.columnType == 5) {

                    // Long.valueOf rejects "2.5" and a missing entry with NumberFormatException.
                    return Long.valueOf(appData);
                } else {
                    return appData;
                }

            } catch (final DtModelException dme) {
                // Model and variable exceptions are rethrown unchecked because this method
                // declares no checked exceptions.
                throw new RuntimeException(dme);
            } catch (final VariableException ve) {
                throw new RuntimeException(ve);
            }
        }

        /**
         * @param varRef
         * @param columnIndex
         *
         * @return true if the column specified is editable.
         *
         * @throws IllegalStateException if the columnIndex does not exist
         */
        public boolean isCellEditable(final VariableReference varRef, final int columnIndex) {
            final ColumnSpecification colSpec = this.indexColSpecMap.get(columnIndex);
            if (colSpec != null) {
                return colSpec.isEditable;
            }
            throw new IllegalStateException(ResMgr.getMessage(CLASS, -1, "Column indexed '{0}' does not exist.",
                    columnIndex));
        }

        /**
         * Sets the value from the column specified at the given columnIndex named to the passed in value.
         * <p> The UI templates AppData key is used as the first key and the colSpec.name of the column
         * is used as the second when the AppData is modified.
         * <p> If the Column type is one of the boolean column types, this method toggles the value
         * at the cell as a "true"-"false" _String_ value. Otherwise, it sets the data to Object.toString().
         * <p/>
         * note: Any data input into the application data string is implicitly cast to a
         * String when obtained and stored as AppData.
         *
         * @param varRef the VariableReference that the data is derived from
         * @param columnIndex the column index containing the value to be set.
         * @param vStr the value to store; ignored for boolean columns, which are toggled
         *
         * @throws RuntimeException
         */
        public void setValueAt(final VariableReference varRef, final int columnIndex, final Object vStr) {
            try {
                final Variable theVariable = varRef.getRootVariable();

                final DtVariable rootVar;
                // AppData is written only through a DtVariable; any other root throws.
                if (theVariable instanceof DtVariable) {
                    rootVar = (DtVariable) theVariable;
                } else {
                    throw new RuntimeException(ResMgr.getMessage(CLASS, -1,
                            "The VariableReference does not encapsulate a DtVariable."));
                }

                final ColumnSpecification colSpec = this.indexColSpecMap.get(columnIndex);
                if (colSpec == null) {
                    throw new IllegalStateException(ResMgr.getMessage(CLASS, -1, "Column indexed '{0}' does not exist" +
                            ".", columnIndex));
                }

                // Set the appData
                if ((colSpec.columnType == 1) ||
                        (colSpec.columnType == 6)) {

                    // Boolean columns ignore vStr and flip the stored value. "true" becomes
                    // "false"; "false", a missing entry or any other text becomes "true".
                    final Boolean boolVal = (Boolean) getValueAt(varRef, columnIndex);
                    rootVar.setAppData("~!@#$*_APP_UITemplates", colSpec.name,
                            Boolean.toString(!boolVal));

                } else {
                    // vStr must be non-null, and its toString result is what gets stored.
                    rootVar.setAppData("~!@#$*_APP_UITemplates", colSpec.name,
                            vStr.toString());
                }
            } catch (final DtModelException e) {
                throw new RuntimeException(e);
            } catch (final VariableException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
