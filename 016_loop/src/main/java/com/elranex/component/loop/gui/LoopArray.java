/*
 * Provides the editor panel for a loop component that runs its subflow once per element of one or
 * more one-dimensional arrays, with each array mapped to a subflow parameter. setPanel reads the
 * component's "array count", "array mappings", "sequential" and "failed runs policy" properties
 * into the widgets, and apply writes them back inside one model transaction. The choosers, the add
 * and remove buttons and the loop-limit controls all end in updateLoopCount, which recomputes the
 * shared loopCount field and its message from the sorted mapping list. showDesignPlan displays a
 * read-only matrix of that many element values, and canClose, set by apply's validation, is what
 * closeRequest reports.
 */
package com.elranex.component.loop.gui;

import com.elranex.common.gui.EComboBox;
import com.elranex.common.gui.ETextArea;
import com.elranex.common.gui.Utility;
import com.elranex.common.gui.entryfields.IntegerTextField;
import com.elranex.common.gui.event.EditingFinishedEvent;
import com.elranex.common.gui.event.EditingFinishedListener;
import com.elranex.common.gui.ui.ElranexLookAndFeel;
import com.elranex.common.i18n.IString;
import com.elranex.component.loop.LoopArrayHandler;
import com.elranex.component.loop.LoopArrayMapping;
import com.elranex.desktop.sdk.CloseRequestDescriptor;
import com.elranex.desktop.sdk.gui.NewVariableConfiguration;
import com.elranex.desktop.sdk.gui.ValidationResultListDialog;
import com.elranex.desktop.sdk.gui.VariableContainer;
import com.elranex.desktop.sdk.gui.VariableReferenceFilter;
import com.elranex.desktop.sdk.gui.VariableReferenceSelector;
import com.elranex.desktop.sdk.gui.events.VariableListEvent;
import com.elranex.desktop.sdk.gui.events.VariableListListener;
import com.elranex.desktop.sdk.gui.events.VariableSelectionEvent;
import com.elranex.desktop.sdk.gui.events.VariableSelectionListener;
import com.elranex.sdk.exception.IException;
import com.elranex.sdk.gui.ComponentParameterChooserAddBean;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtComponentPath;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtUtils;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.IconMgr;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.VarElementNotFoundException;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;
import com.elranex.sdk.vars.VariableUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The panel lays itself out in the constructor but holds no component until setPanel is called, so
 * setPanel must run before apply or any chooser refresh that uses comp.
 */
public class LoopArray
        extends LoopPanel
{
    // fields
    static final private String INTEGER_TYPES[] = { "com.elranex.datatype.Integer" };

    // class info for NLS messages
    static final private transient Class CLASS = LoopArray.class;

    /**
     * The order of these three icons is the mapping-direction index: the mapping combo's selected
     * index and each mapping's getMappingDir value both index this array, so they must stay within
     * 0 to 2.
     */
    static final private ImageIcon MAPPING_DIR_ICONS[] =
            {
            IconMgr.getIcon(CLASS, "sdk/resources/leftToRightMapping.gif"),
            IconMgr.getIcon(CLASS, "sdk/resources/bidirectionalMapping.gif"),
            IconMgr.getIcon(CLASS, "sdk/resources/rightToLeftMapping.gif")
    };

    /**
     * Gives each icon its localized description, which is the text shown for the icon where a
     * description is used.
     */
    static
    {
        MAPPING_DIR_ICONS[ 0 ].setDescription( ResMgr.getMessage( CLASS, 79720, "To subflow" ) );
        MAPPING_DIR_ICONS[ 1 ].setDescription( ResMgr.getMessage( CLASS, 75769, "To/From subflow" ) );
        MAPPING_DIR_ICONS[ 2 ].setDescription( ResMgr.getMessage( CLASS, 25963, "From subflow" ) );
    }

    /**
     * Backs the mapping table; its list is kept sorted so that addMapping can use a binary search
     * to find duplicates and insertion points.
     */
    MappingTableModel mappingTableModel = new MappingTableModel();
    /**
     * Derived loop count, recomputed by updateLoopCount and read by the design matrix models and
     * as the default constant when switching the limit to a constant.
     */
    int loopCount = 0;
    EComboBox loopCountCmbo;
    IntegerTextField loopCountConstant;
    ComponentParameterChooserAddBean loopCountParmChooser;
    ComponentParameterChooserAddBean arrayChooser;
    EComboBox mappingCombo;
    ComponentParameterChooserAddBean scalarChooser;
    JButton buttonAdd;
    JButton buttonRemove;
    JCheckBox parallelBox;
    JTable mappingTable;
    JLabel loopCountLabel;
    JButton showDesignButton;
    /**
     * Persisted loop-limit string: empty for no limit, "C" followed by an integer for a constant,
     * or "P" followed by a parameter path, as written by applyLoopCount and read by setLoopCount.
     */
    DtScalarVariable loopCountProperty;
    /**
     * Two-dimensional property holding one row of three columns per mapping; setArrayMappings
     * reads it and applyArrayMappings rewrites it.
     */
    DtArrayVariable mappingProperty;
    DtScalarVariable sequentialProperty;
    /**
     * Candidate parameters for the array and loop-limit choosers; MyVariableListListener appends
     * newly created variables here and to subflowParms so that every chooser sees them.
     */
    List<DtVariable> myflowParms;
    Collection<DtVariable> subflowParms;

    /**
     * Set by apply from the validation severities and reported through closeRequest; it starts
     * true so a panel that was never applied can close.
     */
    boolean canClose = true;
    /**
     * One shared filter instance, reapplied after each setParameterList call on the array chooser.
     */
    final ArrayVariableFilter arrayFilter = new ArrayVariableFilter();
    JCheckBox loopCountOverrideBox;
    private FailedRunPolicyBean failedRunBean = new FailedRunPolicyBean();

    /**
     * Paints the design matrix row numbers so they look like table header cells.
     */
    private class RowHeaderCellRenderer
        extends DefaultListCellRenderer
    {
        public RowHeaderCellRenderer()
        {
            super();
            setBorder( UIManager.getBorder( "TableHeader.cellBorder" ) );
        }

        /* (non-Javadoc)
         * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
         */
        public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus )
        {
            // The superclass sets a selection and focus border on every call, so the header border
            // is put back each time after it.
            Component cmp = super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );

            if ( cmp instanceof JComponent )
            {
                ( (JComponent)cmp ).setBorder( UIManager.getBorder( "TableHeader.cellBorder" ) );
            }

            return this;
        }
    }

    /**
     * Read-only four-column view of the mapping list: array path, array size, direction icon and
     * subflow parameter path.
     */
    class MappingTableModel
            extends AbstractTableModel
    {
        List<LoopArrayMapping> mappings = new ArrayList<LoopArrayMapping>();

        MappingTableModel()
        {
        }

        /* (non-Javadoc)
         * @see javax.swing.table.TableModel#getColumnCount()
         */
        public int getColumnCount()
        {
            return 4;
        }

        /* (non-Javadoc)
         * @see javax.swing.table.TableModel#getRowCount()
         */
        public int getRowCount()
        {
            return mappings.size();
        }

        /* (non-Javadoc)
         * @see javax.swing.table.TableModel#getValueAt(int, int)
         */
        public Object getValueAt( int rowIndex, int columnIndex )
        {
            // Column 0 falls back to null when the array's path cannot be resolved, so a broken
            // mapping shows an empty cell instead of failing the paint.
            LoopArrayMapping mapping = mappings.get( rowIndex );
            Object valueAt;

            switch ( columnIndex )
            {
            case 0:
                try
                {
                    valueAt = VariableUtil.getVariablePathAsString( mapping.getArray() );
                }
                catch ( VariableException e )
                {
                    valueAt = null;
                }
                break;
            case 1:
                valueAt = new Integer( mapping.getArraySize() );
                break;
            case 2:
                // Uses the direction as an index into the icon array, which needs it to be 0, 1 or
                // 2.
                valueAt = MAPPING_DIR_ICONS[ mapping.getMappingDir() ];
                break;
            case 3:
                valueAt = mapping.getScalarPath();
                break;
            default:
                valueAt = "*ERROR*";
            }

            return valueAt;
        }

        /* (non-Javadoc)
         * @see javax.swing.table.TableModel#getColumnName(int)
         */
        public String getColumnName( int columnIndex )
        {
            String name;
            switch ( columnIndex )
            {
            case 0:
                name = ResMgr.getMessage( CLASS, 64653, "Array Parameter" );
                break;
            case 1:
                name = ResMgr.getMessage( CLASS, 31497, "Size" );
                break;
            case 2:
                name = ResMgr.getMessage( CLASS, 83517, "Mapping" );
                break;
            case 3:
                name = ResMgr.getMessage( CLASS, 81582, "Subflow Parameter" );
                break;
            default:
                name = "*BROKEN*";
            }

            return name;
        }

        /* (non-Javadoc)
         * @see javax.swing.table.TableModel#getColumnClass(int)
         */
        public Class getColumnClass( int columnIndex )
        {
            // Declaring Integer and ImageIcon lets JTable choose its default number and icon
            // renderers for the size and direction columns; every other column renders as text.
            Class columnClass;

            switch ( columnIndex )
            {
            case 1:
                columnClass = Integer.class;
                break;
            case 2:
                columnClass = ImageIcon.class;
                break;
            default:
                columnClass = String.class;
                break;
            }

            return columnClass;
        }
    }

    /**
     * One instance is registered on all three choosers, so a variable created in any chooser is
     * added to both parameter lists and all three choosers are refreshed.
     */
    class MyVariableListListener
            implements VariableListListener
    {
        /**
         * Guard flag that stops a nested list event, arriving while the choosers are being
         * refreshed, from adding the variable a second time.
         */
        boolean active = false;

        public void variableListChanged( VariableListEvent ev )
        {
            if ( active )
            {
                return;
            }

            // only additions are handled
            if ( ev.getEventType() != 0 )
            {
                return;
            }

            // The flag is set before the lists change and cleared after the refresh, so only the
            // outermost event does any work.
            active = true;

            // The same new variable goes into both lists, so it becomes selectable as an array, as
            // a subflow parameter and as a loop-limit parameter.
            DtVariable newParm = (DtVariable)ev.getVariable().getVariable();
            subflowParms.add( newParm );
            myflowParms.add( newParm );

            try
            {
                // Each refresh repeats the setup from setPanel, including reapplying the array
                // filter after the array chooser's list is replaced.
                loopCountParmChooser.setParameterList( comp, myflowParms, comp.getParentComponent() );
                arrayChooser.setParameterList( comp, myflowParms );
                arrayChooser.getVariableBean().setVariableFilter( arrayFilter );
                scalarChooser.setParameterList( comp, subflowParms );
            }
            catch ( DtModelException e )
            {
                SysLog.log( 4, e, new IString( CLASS, 41253, "Unable to get parent component." ) );
            }

            active = false;
        }
    }

    /**
     * Decides what may be picked in the array chooser: a reference with no indexes to a variable
     * whose structure code is 2 and which has exactly one dimension; containers are never
     * selectable.
     */
    static class ArraySelector
            implements VariableReferenceSelector
    {

        public boolean isSelectable( VariableReference ref, VariableContainer parent )
        {
            Variable var = ref.getVariable();
            boolean selectable;

            try
            {
                // The conditions short-circuit, so the cast to ArrayVariable happens only when the
                // structure code is 2; any VariableException counts as not selectable.
                if ( ref.getIndexes() == null
                        && ( var.getStructure() == 2 )
                        && ( ( (ArrayVariable)var ).getNumDims() == 1 ) )
                {
                    selectable = true;
                }
                else
                {
                    selectable = false;
                }
            }
            catch ( VariableException e )
            {
                selectable = false;
            }

            return selectable;
        }

        public boolean isSelectable( VariableContainer container )
        {
            return false;
        }
    }

    /**
     * Decides what the array chooser lists; it shows more than ArraySelector accepts, so the tree
     * can show structure-code-3 variables and every container while the selector still limits the
     * final choice.
     */
    static class ArrayVariableFilter
            implements VariableReferenceFilter
    {

        public boolean isDisplayable( VariableReference ref, VariableContainer parent, DtComponentPath path )
        {
            Variable var = ref.getVariable();
            boolean displayable;

            try
            {
                // Structure code 3 is always listed; otherwise the rule is the same as
                // ArraySelector's, with a VariableException hiding the entry.
                if ( var.getStructure() == 3 )
                {
                    displayable = true;
                }
                else if ( ref.getIndexes() == null
                        && ( var.getStructure() == 2 )
                        && ( ( (ArrayVariable)var ).getNumDims() == 1 ) )
                {
                    displayable = true;
                }
                else
                {
                    displayable = false;
                }
            }
            catch ( VariableException e )
            {
                displayable = false;
            }

            return displayable;
        }

        public boolean isDisplayable( VariableContainer container )
        {
            return true;
        }
    }

    /**
     * Constructor LoopArray.
     */
    public LoopArray()
    {
        // Builds ten grid rows from top to bottom: the description, the prompt, array chooser with
        // add button, direction combo, subflow chooser, mapping table with remove button,
        // loop-count message with the design button, loop-limit controls, failed-run policy and
        // the parallel checkbox.
        super();

        setLayout( new GridBagLayout() );
        GridBagConstraints gbc = new GridBagConstraints();
        JLabel l;

        // y = 0
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridheight = 1;
        gbc.gridwidth = 3;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets( 5, 0, 5, 0 );
        ETextArea ea = new ETextArea( ResMgr
                .getMessage(
                        CLASS,
                        69039,
                        "This loop will iterate once for each element of the array(s).  Element 0 of each array is copied into the associated subflow parameter, the subflow is run, and then the process is repeated for element 1, and so on." ) );
        ea.setLineWrap( true );
        ea.setWrapStyleWord( true );
        ea.setBackground( getBackground() );
        ea.setEditable( false );
        add( ea, gbc );

        // y = 1
        gbc.insets.bottom = 0;
        l = new JLabel( ResMgr.getMessage( CLASS, 45636, "Add mappings between array parameters and subflow parameters." ) );
        gbc.gridy = 1;
        gbc.gridx = 0;
        gbc.gridwidth = 3;
        gbc.insets.top = 15;
        gbc.weightx = 0.0;
        add( l, gbc );

        // y = 2
        gbc.insets.top = 5;
        l = new JLabel( ResMgr.getMessage( CLASS, 64653, "Array Parameter" ) );
        gbc.gridy = 2;
        gbc.gridx = 0;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        add( l, gbc );

        // The array chooser can create new variables; its new-variable settings further down fix
        // the structure to code 2 and one dimension, matching ArraySelector.
        arrayChooser = new ComponentParameterChooserAddBean();
        arrayChooser.setViewOptionsPreferenceKey( "com.elranex.component.Loop" );
        arrayChooser.setViewOptionsEnable( true );
        arrayChooser.showAddButton( false );
        arrayChooser.showNewButton( true );

        MyVariableListListener listener = new MyVariableListListener();
        arrayChooser.addVariableListListener( listener );
        arrayChooser.setVariableNameFilter( EXCLUDED_VARIABLE_NAMES );
        // Selecting only an array or only a scalar pre-fills the direction combo and the other
        // chooser's new-variable settings, which is done in arrayScalarSelectionChanged.
        arrayChooser.getVariableBean().setVariableSelector( new ArraySelector() );
        arrayChooser.addVariableSelectionListener( new VariableSelectionListener()
            {
                public void variableSelectionChanged( VariableSelectionEvent ev )
                {
                    arrayScalarSelectionChanged();
                }
            } );

        NewVariableConfiguration cfg = arrayChooser.getNewVariableConfiguration();
        cfg.setStructure( 2 );
        cfg.setArrayResizable( true );
        cfg.setArrayResizeAllowed( true );
        cfg.setStructureEditable( false );
        cfg.setShowStructure( false );
        cfg.setAllowedDims( new int[] { 1 } );

        gbc.gridx = 1;
        gbc.gridwidth = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add( arrayChooser, gbc );

        // y=3
        l = new JLabel( ResMgr.getMessage( CLASS, 4824, "Mapping Direction" ) );
        gbc.gridy = 3;
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.weightx = 0.0;
        gbc.insets.right = 5;
        add( l, gbc );

        gbc.insets.right = 0;
        mappingCombo = new EComboBox( MAPPING_DIR_ICONS );
        gbc.gridx = 1;
        gbc.gridwidth = 1;
        gbc.weightx = 0.0;
        add( mappingCombo, gbc );

        // y=4
        l = new JLabel( ResMgr.getMessage( CLASS, 81582, "Subflow Parameter" ) );
        gbc.gridy = 4;
        gbc.gridx = 0;
        gbc.gridwidth = 1;
        gbc.weightx = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets.right = 5;
        add( l, gbc );
        gbc.insets.right = 0;

        // The subflow-parameter chooser uses the inherited selector and creates structure-code-1
        // variables, while the array chooser creates code-2 ones.
        scalarChooser = new ComponentParameterChooserAddBean();
        scalarChooser.setViewOptionsPreferenceKey( "com.elranex.component.Loop" );
        scalarChooser.setViewOptionsEnable( true );
        scalarChooser.showAddButton( false );
        scalarChooser.showNewButton( true );
        scalarChooser.addVariableListListener( listener );
        scalarChooser.setVariableNameFilter( EXCLUDED_VARIABLE_NAMES );
        scalarChooser.getVariableBean().setVariableSelector( variableSelector );
        scalarChooser.addVariableSelectionListener( new VariableSelectionListener()
            {
                public void variableSelectionChanged( VariableSelectionEvent ev )
                {
                    arrayScalarSelectionChanged();
                }
            } );

        cfg = scalarChooser.getNewVariableConfiguration();
        cfg.setStructure( 1 );
        cfg.setStructureEditable( false );
        cfg.setShowStructure( false );

        gbc.gridx = 1;
        gbc.gridwidth = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add( scalarChooser, gbc );

        // y=2 +
        buttonAdd = new JButton( IconMgr.getIcon( CLASS, "resources/add.gif" ) );
        buttonAdd.setToolTipText( ResMgr.getMessage( CLASS, 38499, "Add a mapping to the list" ) );
        buttonAdd.addActionListener( new ActionListener()
            {
                public void actionPerformed( ActionEvent ev )
                {
                    addMapping();
                }
            } );
        gbc.gridx = 2;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets.left = 3;
        add( buttonAdd, gbc );
        gbc.insets.left = 0;

        // y=5
        mappingTable = new JTable( mappingTableModel );
        mappingTable.getTableHeader().setReorderingAllowed( false );
        mappingTable.setRowSelectionAllowed( true );
        mappingTable.setColumnSelectionAllowed( false );
        mappingTable.getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        mappingTable.getSelectionModel().addListSelectionListener( new ListSelectionListener()
            {
                public void valueChanged( ListSelectionEvent e )
                {
                    buttonRemove.setEnabled( mappingTable.getSelectedRowCount() > 0 );
                }
            } );
        TableColumnModel tcm = mappingTable.getColumnModel();
        TableColumn tc = tcm.getColumn( 0 );
        tc.setResizable( true );
        tc.setMinWidth( 34 );
        tc = tcm.getColumn( 1 );
        // The size and direction columns are fixed at 52 and 62 pixels, from 44 + 8 and 58 + 4, so
        // only the two path columns absorb width changes.
        tc.setWidth( 44 );
        tc.setMinWidth( tc.getWidth() + 8 );
        tc.setMaxWidth( tc.getWidth() + 8 );
        tc.setResizable( false );
        tc = tcm.getColumn( 2 );
        tc.setWidth( 58 );
        tc.setMinWidth( tc.getWidth() + 4 );
        tc.setMaxWidth( tc.getWidth() + 4 );
        tc.setResizable( false );
        tc = tcm.getColumn( 3 );
        tc.setResizable( true );
        tc.setMinWidth( 38 );
        mappingTable.setPreferredScrollableViewportSize( new Dimension( 100, 100 ) );
        JScrollPane scrollPane = new JScrollPane( mappingTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        gbc.gridy = 5;
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        add( scrollPane, gbc );

        // x=2 y=5
        buttonRemove = new JButton( IconMgr.getIcon( CLASS, "resources/remove.gif" ) );
        buttonRemove.setToolTipText( ResMgr.getMessage( CLASS, 56414, "Remove a mapping from the list" ) );
        buttonRemove.setEnabled( false );
        buttonRemove.addActionListener( new ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                    removeMapping();
                }
            } );
        gbc.gridx = 2;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.insets.left = 3;
        add( buttonRemove, gbc );
        gbc.insets.left = 0;

        // y=6
        JPanel loopCountPanel = new JPanel( new BorderLayout() );
        // Shows the result of updateLoopCount; the design button next to it is enabled only when a
        // count could be worked out.
        loopCountLabel = new JLabel( ResMgr.getMessage( CLASS, 77258, "There are no mappings, the loop will not execute." ) );
        loopCountPanel.add( loopCountLabel, BorderLayout.CENTER );
        showDesignButton = new JButton( ResMgr.getMessage( CLASS, 33808, "Design Matrix" ) );
        showDesignButton.addActionListener( new ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                    showDesignPlan();
                }
            } );
        loopCountPanel.add( showDesignButton, BorderLayout.EAST );
        gbc.gridy = 6;
        gbc.gridx = 0;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add( loopCountPanel, gbc );

        // y=7
        JPanel loopCountParamPanel = new JPanel( new GridBagLayout() );
        loopCountParamPanel.setBorder( BorderFactory.createEmptyBorder() );
        loopCountOverrideBox = new JCheckBox( ResMgr.getMessage( CLASS, 24186, "Limit the number of loops" ) );
        loopCountOverrideBox.addActionListener( new ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                    loopCountOverrideToggled( loopCountOverrideBox.isSelected() );
                }
            } );
        Insets tempInsets = new Insets( 5, 0, 5, 0 );
        loopCountParamPanel.add( loopCountOverrideBox, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, tempInsets, 0, 0 ) );
        // Index 0 of this combo selects the constant card and any other index the parameter card;
        // updateLoopCount and applyLoopCount use the same index test.
        loopCountCmbo = new EComboBox( CHOICES );
        loopCountCmbo.setSelectedIndex( 0 );
        gbc.gridx = 1;
        loopCountParamPanel.add( loopCountCmbo, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, tempInsets, 0, 0 ) );
        loopCountConstant = new IntegerTextField( 0 );
        loopCountConstant.addEditingFinishedListener( new EditingFinishedListener()
            {
                public void editingFinished( EditingFinishedEvent ev )
                {
                    updateLoopCount();
                }
            } );
        loopCountParmChooser = new ComponentParameterChooserAddBean();
        loopCountParmChooser.setViewOptionsPreferenceKey( "com.elranex.component.Loop" );
        loopCountParmChooser.setViewOptionsEnable( true );
        loopCountParmChooser.showAddButton( false );
        loopCountParmChooser.showNewButton( true );
        loopCountParmChooser.addVariableListListener( listener );
        // Limits the chooser to the integer datatype, and the new-variable settings below fix the
        // datatype, the structure code and the default name for variables created from here.
        loopCountParmChooser.setDataTypeFilter( INTEGER_TYPES );
        loopCountParmChooser.setVariableNameFilter( EXCLUDED_VARIABLE_NAMES );
        cfg = loopCountParmChooser.getNewVariableConfiguration();
        cfg.setAllowedDatatypes( Arrays.asList( INTEGER_TYPES ) );
        loopCountParmChooser.getVariableBean().setVariableSelector( variableSelector );
        loopCountParmChooser.addVariableSelectionListener( new VariableSelectionListener()
            {
                public void variableSelectionChanged( VariableSelectionEvent ev )
                {
                    updateLoopCount();
                }
            } );
        cfg = loopCountParmChooser.getNewVariableConfiguration();
        cfg.setDatatype( INTEGER_TYPES[ 0 ] );
        cfg.setDatatypeEditable( false );
        cfg.setStructure( 1 );
        cfg.setStructureEditable( false );
        cfg.setName( "N" );
        cfg.setAllowedModes( new int[] { 1, 3, 4 } );
        cfg.setMode( 1 );
        cfg.setModeEditable( true );
        // The constant field and the parameter chooser share one cell through a CardLayout, so
        // only the control that matches the combo's choice is visible.
        final CardLayout loopCountLayout = new CardLayout();
        final JPanel loopCountCardPanel = new JPanel( loopCountLayout );
        loopCountCardPanel.setBorder( BorderFactory.createEmptyBorder() );
        loopCountCardPanel.add( loopCountConstant, "const" );
        loopCountCardPanel.add( loopCountParmChooser, "param" );
        loopCountCmbo.addActionListener( new ActionListener()
            {
                public void actionPerformed( ActionEvent ev )
                {
                    loopCountLayout.show( loopCountCardPanel, ( loopCountCmbo.getSelectedIndex() == 0 ? "const"
                            : "param" ) );
                    updateLoopCount();

                    // When the constant card appears with an empty field, it is seeded with the
                    // current derived loopCount, so the limit starts equal to what the arrays
                    // allow.
                    if ( ( loopCountCmbo.getSelectedIndex() == 0 )
                            && ( loopCountConstant.getText().length() == 0 ) )
                    {
                        loopCountConstant.setValue( loopCount );
                    }
                }

            } );
        loopCountParamPanel.add( loopCountCardPanel, new GridBagConstraints( 2, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, tempInsets, 0, 0 ) );

        gbc.gridx = 0;
        gbc.gridy = 7;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 0.0;
        add( loopCountParamPanel, gbc );

        // y=8
        gbc.gridy = 8;
        gbc.insets.top = 1;
        gbc.insets.bottom = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        add( failedRunBean, gbc );

        // y=9
        parallelBox = new JCheckBox( ResMgr.getMessage( CLASS, 61011, "Execute all iterations in parallel" ) );
        gbc.gridx = 0;
        gbc.gridy = 9;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        add( parallelBox, gbc );

        // Applies the initial enabled state; the override box starts unselected, so the limit
        // controls start disabled.
        loopCountOverrideToggled( loopCountOverrideBox.isSelected() );
    }

    private void loopCountOverrideToggled(boolean isSelected)
    {
        loopCountCmbo.setEnabled( isSelected );
        loopCountParmChooser.setEnabled( isSelected );
        loopCountConstant.setEnabled( isSelected );
        updateLoopCount();
    }

    /**
     * Does nothing unless both an array and a subflow parameter are selected, which is also when
     * the add button is enabled.
     */
    void addMapping()
    {
        VariableReference arrayRef = arrayChooser.getSelectedVariable();
        VariableReference scalarRef = scalarChooser.getSelectedVariable();

        if ( ( arrayRef == null ) || ( scalarRef == null ) )
        {
            return;
        }

        int mappingDir = mappingCombo.getSelectedIndex();

        LoopArrayMapping map;
        try
        {
            // A LoopArrayMapping that cannot be built is reported in an error dialog and nothing
            // is added.
            map = new LoopArrayMapping( (ArrayVariable)arrayRef.getVariable(), scalarRef, mappingDir );
        }
        catch ( IException e )
        {
            ExceptionHandler.showError( this, e, new IString( CLASS, 37317, "Cannot create mapping: {0}", e
                    .getMessage() ), new IString( CLASS, 35021, "Cannot create mapping" ) );
            return;
        }

        // Works only because the list is always sorted; setArrayMappings sorts after loading and
        // every insert here goes to the position binarySearch reports.
        int insertPoint = Collections.binarySearch( mappingTableModel.mappings, map );

        // A non-negative result means an equal mapping is already listed, so the user is told and
        // the list is left as it is.
        if ( insertPoint >= 0 )
        {
            JOptionPane.showMessageDialog( this, ResMgr
                    .getMessage(
                            CLASS,
                            93558,
                            "This mapping already exists.  There is no reason to create duplicate mappings." ) );
            return;
        }

        // Turns binarySearch's negative result into the insertion index; for example, -3 becomes
        // 2, which keeps the list sorted after the add.
        insertPoint = -insertPoint - 1;

        mappingTableModel.mappings.add( insertPoint, map );
        mappingTableModel.fireTableRowsInserted( insertPoint, insertPoint );

        // Clearing both choosers afterwards disables the add button again through the selection
        // listeners.
        arrayChooser.clearSelection();
        scalarChooser.clearSelection();

        updateLoopCount();
    }

    /**
     * Removes the single selected row, or nothing when no row is selected, and then recounts
     * because the smallest array size may have changed.
     */
    void removeMapping()
    {
        int selection = mappingTable.getSelectedRow();

        if ( selection == -1 )
        {
            return;
        }

        mappingTableModel.mappings.remove( selection );
        mappingTableModel.fireTableRowsDeleted( selection, selection );

        updateLoopCount();
    }

    /**
     * Shows a matrix with one row per loop iteration and one column per mapping, holding the array
     * element each iteration would pass to the subflow.
     */
    void showDesignPlan()
    {
        final List<LoopArrayMapping> mappings = mappingTableModel.mappings;

        int i;
        // Stops at the first mapping whose direction is MAP_OUT, so the matrix shows only the
        // mappings before it in sorted order; if none is MAP_OUT, every mapping gets a column.
        for ( i = 0; i < mappings.size(); ++i )
        {
            if ( mappings.get( i ).getMappingDir() == LoopArrayMapping.MAP_OUT )
            {
                break;
            }
        }

        final int directedMappingCount = i;

        AbstractTableModel odata = new AbstractTableModel()
            {
                public int getColumnCount()
                {
                    return directedMappingCount;
                }

                public int getRowCount()
                {
                    // The row count follows the loopCount field, so the matrix reflects the last
                    // updateLoopCount result, including any loop limit.
                    return loopCount;
                }

                public Object getValueAt( int rowIndex, int columnIndex )
                {
                    LoopArrayMapping map = mappings.get( columnIndex );

                    Object value;

                    try
                    {
                        // Reads element rowIndex of the mapped array; any failure, such as an
                        // index past the end of a shorter array, is logged and shown as "#BAD#".
                        value = map.getArray().getValueObj( rowIndex ).getAsObject();
                    }
                    catch ( Exception e )
                    {
                        SysLog.log( 4, e, ResMgr.getMessage( CLASS, 81777,
                                "Unable to display value of mapped array." ) );
                        value = "#BAD#";
                    }

                    return value;
                }

                /* (non-Javadoc)
                 * @see javax.swing.table.AbstractTableModel#getColumnName(int)
                 */
                public String getColumnName( int column )
                {
                    return mappings.get( column ).getScalarPath();
                }

                /* (non-Javadoc)
                 * @see javax.swing.table.TableModel#getColumnClass(int)
                 */
                public Class getColumnClass( int columnIndex )
                {
                    return String.class;
                }

                /* (non-Javadoc)
                 * @see javax.swing.table.TableModel#isCellEditable(int, int)
                 */
                public boolean isCellEditable( int rowIndex, int columnIndex )
                {
                    return false;
                }
            };

        // Supplies the row header numbers, which are 1-based: row 0 is labelled "1".
        AbstractListModel rlist = new AbstractListModel()
            {

                /* (non-Javadoc)
                 * @see javax.swing.ListModel#getSize()
                 */
                public int getSize()
                {
                    return loopCount;
                }

                /* (non-Javadoc)
                 * @see javax.swing.ListModel#getElementAt(int)
                 */
                public Object getElementAt( int index )
                {
                    return String.valueOf( index + 1 );
                }

            };

        final JTable data = new JTable( odata );
        data.setAutoResizeMode( JTable.AUTO_RESIZE_OFF );
        data.setCellSelectionEnabled( false );
        data.setColumnSelectionAllowed( false );
        data.setRowSelectionAllowed( true );

        JScrollPane sp = new JScrollPane( data, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
        sp.setPreferredSize( new Dimension( 400, 400 ) );
        // Lays out the table before its row height is copied to the row header, so the header rows
        // line up with the data rows.
        data.doLayout();

        final JList rowHeader = new JList( rlist );
        rowHeader.setEnabled( true );
        rowHeader.setFixedCellHeight( data.getRowHeight() );

        // The prototype value sets the width of the row header: four characters while loopCount is
        // below 9999, otherwise six.
        rowHeader.setPrototypeCellValue( ( loopCount < 9999 ? " 999" : " 99999" ) );

        JTableHeader th = data.getTableHeader();
        RowHeaderCellRenderer renderer = new RowHeaderCellRenderer();
        renderer.setOpaque( true );
        renderer.setHorizontalAlignment( JLabel.TRAILING );
        renderer.setFont( th.getFont() );

        rowHeader.setCellRenderer( renderer );
        rowHeader.setForeground( th.getForeground() );
        rowHeader.setBackground( th.getBackground() );
        rowHeader.setFixedCellHeight( data.getRowHeight() );
        sp.setRowHeaderView( rowHeader );

        rowHeader.getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        // Selecting a row header selects the same table row and the reverse; each listener's
        // isSetting flag stops the echo event from starting the copy again.
        rowHeader.getSelectionModel().addListSelectionListener( new ListSelectionListener() {
            boolean isSetting = false;

            public void valueChanged( ListSelectionEvent e )
            {
                // Adjusting events are skipped, so the copy happens once when a selection gesture
                // ends.
                if ( ( !isSetting ) && ( !e.getValueIsAdjusting() ) )
                {
                    isSetting = true;
                    int sel = rowHeader.getSelectionModel().getMinSelectionIndex();
                    data.getSelectionModel().setSelectionInterval( sel, sel );
                    isSetting = false;
                }
            }
        } );

        data.getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        data.getSelectionModel().addListSelectionListener( new ListSelectionListener() {
            boolean isSetting = false;

            public void valueChanged( ListSelectionEvent e )
            {
                if ( ( !isSetting ) && ( !e.getValueIsAdjusting() ) )
                {
                    isSetting = true;
                    final int sel = data.getSelectionModel().getMinSelectionIndex();
                    rowHeader.getSelectionModel().setSelectionInterval( sel, sel );
                    isSetting = false;
                }
            }
        } );

        JOptionPane.showMessageDialog( this, sp, ResMgr.getMessage( CLASS, 61373, "For Array Design Matrix" ),
                JOptionPane.PLAIN_MESSAGE, null );
    }

    /**
     * Enables the add button when both sides are selected; when only one side is selected it
     * presets the mapping direction and the other chooser's new-variable settings from that side.
     */
    void arrayScalarSelectionChanged()
    {
        VariableReference aref = arrayChooser.getSelectedVariable();
        VariableReference sref = scalarChooser.getSelectedVariable();

        buttonAdd.setEnabled( ( aref != null ) && ( sref != null ) );

        // nothing selected
        if ( !( ( aref != null ) || ( sref != null ) ) )
        {
            return;
        }

        if ( ( aref != null ) && ( sref == null ) )
        {
            int mappingIndex;

            // Mode 2 picks the icon described as "From subflow", mode 3 the "To/From subflow" one,
            // and any other mode the "To subflow" one.
            switch ( aref.getMode() )
            {
            case 2:
                mappingIndex = 2;
                break;
            case 3:
                mappingIndex = 1;
                break;
            default:
                mappingIndex = 0;
                break;
            }

            mappingCombo.setSelectedIndex( mappingIndex );
            // default the variable chooser mode and datatype to match.
            try
            {
                NewVariableConfiguration cfg = scalarChooser.getNewVariableConfiguration();
                cfg.setMode( aref.getMode() );
                cfg.setDatatype( aref.getVariable().getType() );
                // A variable created in the subflow chooser defaults to the array's mode and type,
                // with "1" appended to the array's name, for example "values1" for an array named
                // "values".
                cfg.setName( aref.getVariable().getName() + "1" );
            }
            catch ( VariableException e )
            {
                SysLog.log( 4, e, new IString( CLASS, 8003, "Unable to get variable configuration." ) );
            }
        }
        else if ( ( aref == null ) && ( sref != null ) )
        {
            int mappingIndex;

            // Uses the same mode-to-direction mapping as the branch above, taken from the subflow
            // parameter instead.
            switch ( sref.getMode() )
            {
            case 2:
                mappingIndex = 2;
                break;
            case 3:
                mappingIndex = 1;
                break;
            default:
                mappingIndex = 0;
                break;
            }

            mappingCombo.setSelectedIndex( mappingIndex );
            // default the variable chooser mode and datatype to match.
            try
            {
                NewVariableConfiguration cfg = arrayChooser.getNewVariableConfiguration();
                cfg.setMode( sref.getMode() );
                cfg.setDatatype( sref.getVariable().getType() );
                // A variable created in the array chooser defaults to the parameter's mode and
                // type, with " array" appended, for example "x array" for a parameter named "x".
                cfg.setName( sref.getVariable().getName() + " array" );
            }
            catch ( VariableException e )
            {
                SysLog.log( 4, e, new IString( CLASS, 8003, "Unable to get variable configuration." ) );
            }
        }
    }

    /**
     * Loads the component's properties and parameter lists into the widgets; it must run before
     * apply, because apply writes through the property objects cached here.
     */
    public void setPanel( DtComponent comp )
            throws DtModelException, VariableException
    {
        // comp is assigned first because setLoopCount and the chooser setup that follow read it.
        this.comp = comp;
        loopCountProperty = (DtScalarVariable)this.comp.getPropertyByTag( "array count" );
        mappingProperty = (DtArrayVariable)this.comp.getPropertyByTag( "array mappings" );
        sequentialProperty = (DtScalarVariable)this.comp.getPropertyByTag( "sequential" );
        subflowParms = DtUtils.getSubflowParameters( this.comp );
        myflowParms = DtUtils.getPotentialParameters( this.comp );

        String name = this.comp.getName();
        loopCountParmChooser.getVariableBean().setActiveParameterComponent( name );
        arrayChooser.getVariableBean().setActiveParameterComponent( name );
        scalarChooser.getVariableBean().setActiveParameterComponent( name );

        // The loop limit is restored before the mapping list is loaded, and updateLoopCount runs
        // last, so the message is computed from the final state of both.
        setLoopCount();
        arrayChooser.setParameterList( comp, myflowParms );
        arrayChooser.clearSelection();
        arrayChooser.getVariableBean().setVariableFilter( arrayFilter );
        scalarChooser.setParameterList( comp, subflowParms );
        scalarChooser.clearSelection();
        // Replaces the mapping list with the stored rows, sorted.
        setArrayMappings();
        // The stored flag is the inverse of the checkbox: true in "sequential" leaves the parallel
        // box unchecked.
        parallelBox.setSelected( !sequentialProperty.getValueObj().getAsBoolean() );
        DtScalarVariable failedRunProperty = (DtScalarVariable)this.comp.getPropertyByTag( "failed runs policy" );
        failedRunBean.setPolicy( failedRunProperty.getValueObj().getAsString() );
        updateLoopCount();
    }

    /**
     * Sets loopCount to the smallest size among the mapped arrays, lowers it to the loop limit
     * when one applies, and updates the message and the design button to match.
     */
    void updateLoopCount()
    {
        String message;

        List<LoopArrayMapping> maps = mappingTableModel.mappings;

        // With no mappings the method returns early and loopCount keeps its earlier value.
        if ( maps.size() == 0 )
        {
            message = ResMgr.getMessage( CLASS, 77258, "There are no mappings, the loop will not execute." );
            loopCountLabel.setText( message );
            showDesignButton.setEnabled( false );
            return;
        }

        // -1 marks "no array seen yet"; if every mapping is skipped below, the count stays -1.
        loopCount = -1;

        for ( int i = 0; i < maps.size(); ++i )
        {
            LoopArrayMapping map = maps.get( i );
            try
            {
                // A MAP_OUT mapping whose array is sizeable is left out of the minimum; if the
                // check throws, the mapping's array size is used.
                if ( map.getMappingDir() == LoopArrayMapping.MAP_OUT )
                {
                    if ( map.getArray().isSizeable() )
                    {
                        continue;
                    }
                }
            }
            catch ( VariableException e )
            {
                // fall through and use the array size
            }

            int count = map.getArraySize();

            // Keeps the smallest size seen; for example, sizes 5 and 3 plus a skipped sizeable
            // MAP_OUT array give 3.
            if ( ( loopCount == -1 ) || ( count < loopCount ) )
            {
                loopCount = count;
            }
        }

        // Without an override the array minimum is the loop count as it stands.
        if ( !loopCountOverrideBox.isSelected() )
        {
            message = ResMgr.getMessage( CLASS, 21054, "The loop will execute {0} times", new Integer( loopCount ) );
            showDesignButton.setEnabled( true );
        }
        else if ( loopCountCmbo.getSelectedIndex() == 0 )
        {
            Long lcval = loopCountConstant.getValue();

            if ( lcval == null )
            {
                message = ResMgr
                        .getMessage( CLASS, 34840, "No loop limit value was entered.  The loop will not execute." );
                showDesignButton.setEnabled( false );
            }
            else
            {
                // A constant limit can only lower the count: with a minimum of 3, a limit of 2
                // gives 2 runs, while a limit of 10 keeps 3 and says the arrays are too small.
                int limit = (int)lcval.longValue();

                if ( limit <= loopCount )
                {
                    loopCount = limit;
                    message = ResMgr.getMessage( CLASS, 21054, "The loop will execute {0} times", new Integer(
                            loopCount ) );
                    showDesignButton.setEnabled( true );
                }
                else
                {
                    message = ResMgr.getMessage( CLASS, 18373,
                            "The loop will execute {0} times because the arrays are too small.", new Integer(
                                    loopCount ) );
                    showDesignButton.setEnabled( true );
                }
            }
        }
        else
        {
            VariableReference ref = loopCountParmChooser.getSelectedVariable();

            if ( ref == null )
            {
                message = ResMgr.getMessage( CLASS, 22751,
                        "No loop limit Parameter is selected.  The loop will not execute." );
                showDesignButton.setEnabled( false );
            }
            else
            {
                try
                {
                    // Uses the selected parameter's current value as the limit, with the same
                    // lower-only rule as the constant; a value that cannot be read disables the
                    // design button.
                    int limit = (int)ref.getValueObj().getAsInt();

                    if ( limit <= loopCount )
                    {
                        loopCount = limit;
                        message = ResMgr.getMessage( CLASS, 21054, "The loop will execute {0} times", new Integer(
                                loopCount ) );
                        showDesignButton.setEnabled( true );
                    }
                    else
                    {
                        message = ResMgr.getMessage( CLASS, 18373,
                                "The loop will execute {0} times because the arrays are too small.", new Integer(
                                        loopCount ) );
                        showDesignButton.setEnabled( true );
                    }
                }
                catch ( VariableException e )
                {
                    message = ResMgr.getMessage( CLASS, 77307,
                            "The loop limit parameter is invalid.  The loop will not execute." );
                    showDesignButton.setEnabled( false );
                }
            }
        }

        loopCountLabel.setText( message );
    }

    /**
     * Decodes the stored loop-limit string: empty means no override, with the parameter card
     * preselected; "C" means a constant taken from the rest of the string; anything else is
     * treated as a parameter path after its first character.
     */
    private void setLoopCount()
            throws VariableException, DtModelException
    {
        // The loop-limit chooser also gets the parent component, so it can offer that component's
        // parameters as well.
        loopCountParmChooser.setParameterList( comp, myflowParms, comp.getParentComponent() );
        String vs = loopCountProperty.getValueObj().getAsString();

        if ( vs.length() == 0 )
        {
            loopCountOverrideBox.setSelected( false );
            loopCountCmbo.setSelectedIndex( 1 );
            loopCountParmChooser.clearSelection();
        }
        else if ( vs.startsWith( "C" ) )
        {
            loopCountOverrideBox.setSelected( true );
            loopCountCmbo.setSelectedIndex( 0 );
            // For example, "C25" puts 25 into the constant field.
            loopCountConstant.setText( vs.substring( 1 ) );
        }
        else
        {
            loopCountOverrideBox.setSelected( true );
            loopCountCmbo.setSelectedIndex( 1 );
            try
            {
                // A path that no longer resolves leaves the chooser empty, and updateLoopCount
                // then reports that no limit parameter is selected.
                VariableReference ref = new VariableReference( comp, vs.substring( 1 ) );
                loopCountParmChooser.setSelectedVariable( ref );
            }
            catch ( VarElementNotFoundException e )
            {
                loopCountParmChooser.clearSelection();
            }
        }
    }

    /**
     * Rebuilds the mapping list from the stored property, which needs a row count above zero and
     * exactly three columns; anything else leaves the list empty.
     */
    private void setArrayMappings()
            throws VariableException
    {
        // The empty case written by applyArrayMappings is a 1 by 1 array, which fails the
        // three-column test and so reads back as no mappings.
        int mcount = mappingProperty.getDimSize1( 1 );
        mappingTableModel.mappings.clear();

        if ( ( mcount > 0 ) && ( mappingProperty.getDimSize1( 2 ) == 3 ) )
        {
            for ( int i = 0; i < mcount; ++i )
            {
                try
                {
                    // Each row is decoded by LoopArrayMapping against the component's parameters;
                    // a row that fails is logged and skipped, so the other rows still load.
                    mappingTableModel.mappings.add( new LoopArrayMapping( comp.getParameterVarCollection(),
                            mappingProperty, i ) );
                }
                catch ( Exception e )
                {
                    SysLog.log( 2, e, new IString( CLASS, 55380, "Ignoring invalid array mapping" ) );
                    continue;
                }
            }

            // Sorting here sets up the order that addMapping's binary search depends on.
            Collections.sort( mappingTableModel.mappings );
        }

        mappingTableModel.fireTableDataChanged();
    }

    /**
     * Writes all panel settings to the component inside one model transaction, validates the
     * result, shows any problems and clears the properties used by the other loop kinds.
     */
    public void apply()
            throws DtModelException, VariableException
    {
        List<ValidationResult> results = new ArrayList<ValidationResult>();
        DtModelManager mm = comp.getModelManager();
        // endTransaction is in the finally block, so the transaction is closed even when a write
        // or the validation throws.
        mm.startTransaction();

        try
        {
            // Stores the inverse of the parallel box, the same relation setPanel reads back.
            sequentialProperty.getValueObj().setValue( !parallelBox.isSelected() );
            LoopUtils.setParallelProperty( comp, parallelBox.isSelected() );
            DtScalarVariable failedRunProperty = (DtScalarVariable)comp.getPropertyByTag( "failed runs policy" );
            failedRunProperty.getValueObj().setValue( failedRunBean.getPolicy() );

            List<DtVariable> newParms = new ArrayList<DtVariable>();
            // Both helpers add every chosen variable that belongs to another component to
            // newParms, which addNewParameter then handles in one call.
            applyLoopCount( results, newParms );
            applyArrayMappings( newParms );

            // parameters that belong to other components
            if ( newParms.size() > 0 )
            {
                LoopUtils.addNewParameter( newParms, comp, false );
            }

            LoopArrayHandler.validate( results, comp, mappingProperty );
            // Reset before the checks so that only the results of this apply decide whether the
            // panel may close.
            canClose = true;

            if ( results.size() > 0 )
            {
                Iterator<ValidationResult> vi = results.iterator();

                while ( vi.hasNext() )
                {
                    ValidationResult vr = vi.next();

                    // Any result with severity 3 blocks closing; the others are only shown.
                    if ( vr.getSeverity() == 3 )
                    {
                        canClose = false;
                    }
                }

                // Climbs the parents to the nearest Dialog or Frame so the modal result dialog
                // gets the right owner.
                Container c = getParent();

                while ( ( c != null ) && !( c instanceof Dialog ) && !( c instanceof Frame ) )
                {
                    c = c.getParent();
                }

                ValidationResultListDialog resDialog;

                if ( c instanceof Dialog )
                {
                    resDialog = new ValidationResultListDialog( (Dialog)c, ResMgr.getMessage( CLASS, 37912,
                            "Loop Array Errors" ), true );
                }
                else
                {
                    resDialog = new ValidationResultListDialog( (Frame)c, ResMgr.getMessage( CLASS, 37912,
                            "Loop Array Errors" ), true );
                }

                resDialog.getValidationResultListBean().setValResultList( results );
                Utility.centerWindow( this, resDialog );
                resDialog.setVisible( true );
            }

            // clear properties the array loop does not use
            if ( comp.hasPropertyByTag( "items" ) )
            {
                ( (DtAggregateVariable)comp.getPropertyByTag( "items" ) ).removeAll();
            }

            ( (DtScalarVariable)comp.getPropertyByTag( "conditionParam" ) ).getValueObj().setValue( "" );
            ( (DtScalarVariable)comp.getPropertyByTag( "from" ) ).getValueObj().setValue( "C" + "1" );
            ( (DtScalarVariable)comp.getPropertyByTag( "to" ) ).getValueObj().setValue( "C" + "10" );
            ( (DtScalarVariable)comp.getPropertyByTag( "incr" ) ).getValueObj().setValue( "C" + "1" );
            ( (DtAggregateVariable)comp.getPropertyByTag( "conditions" ) ).removeAll();
        }
        finally
        {
            mm.endTransaction();
        }
    }

    /**
     * Encodes the loop-limit controls into the "C" or "P" string that setLoopCount reads; a
     * missing or non-integer value adds a severity-3 result and stores an empty string.
     */
    private void applyLoopCount( List<ValidationResult> results, List<DtVariable> newParms )
            throws VariableException, DtModelException
    {
        String lctext;

        int cmboIndex = loopCountCmbo.getSelectedIndex();

        if ( !loopCountOverrideBox.isSelected() )
        {
            // No loop override.
            lctext = "";
        }
        else if ( cmboIndex == 0 )
        {
            // Constant loop value.
            String ltext = loopCountConstant.getText().trim();

            try
            {
                // The parse only checks the text; the trimmed text itself is stored, so " 7 " is
                // saved as "C7".
                Integer.parseInt( ltext );
                lctext =  "C" + ltext ;
            }
            catch ( NumberFormatException e )
            {
                results.add( new ValidationResult( 3, comp, new IString( CLASS, 37633,
                        "Loop count is not an integer constant: {0}", ltext ) ) );
                lctext = "";
            }
        }
        else
        {
            // Parameter loop override value.
            VariableReference ref = loopCountParmChooser.getSelectedVariable();

            if ( ref == null )
            {
                results.add( new ValidationResult( 3, comp, new IString( CLASS, 1709,
                        "No loop count parameter is selected" ) ) );
                lctext = "";
            }
            else
            {
                DtVariable var = (DtVariable)ref.getVariable();

                // A limit parameter owned by another component is collected so apply can pass it
                // to LoopUtils.addNewParameter.
                if ( var.getParentComponent() != comp )
                {
                    newParms.add( var );
                }

                try
                {
                    // Prefers the full path; if it cannot be built, the failure is logged and the
                    // plain name is stored after "P".
                    lctext = "P" + ref.getFullPathName();
                }
                catch ( Exception e )
                {
                    SysLog.log( 4, e, new IString( CLASS, 75919,
                            "Unable to get full path for parameter." ) );
                    lctext = "P" + ref.getName();
                }
            }
        }

        loopCountProperty.getValueObj().setValue( lctext );
    }

    /**
     * Writes each mapping as one row of the mappings property, in the sorted list order, and
     * collects array and subflow variables owned by other components.
     */
    private void applyArrayMappings( List<DtVariable> newParms )
            throws VariableException, DtModelException
    {
        final List<LoopArrayMapping> map = mappingTableModel.mappings;
        final int msize = map.size();

        if ( msize == 0 )
        {
            // With no mappings the property is set to 1 by 1, which setArrayMappings reads back as
            // empty because it needs three columns.
            mappingProperty.setDimSize( new int[] { 1, 1 } );
            return;
        }

        mappingProperty.setSizeable( true );
        // One row per mapping and three columns per row, the shape setArrayMappings checks for
        // when loading.
        mappingProperty.setDimSize( new int[] { msize, 3 } );

        for ( int i = 0; i < map.size(); ++i )
        {
            LoopArrayMapping lam = map.get( i );
            lam.store( mappingProperty, i );

            DtVariable var = (DtVariable)lam.getArray();

            if ( var.getParentComponent() != comp )
            {
                newParms.add( var );
            }

            // The subflow variable is looked up again by its stored path through the subflow
            // chooser to find which component owns it.
            var = (DtVariable)scalarChooser.getVariableBean().getVariableByName( lam.getScalarPath() ).getVariable();

            if ( var.getParentComponent() != comp )
            {
                newParms.add( var );
            }
        }
    }

    /**
     * Reports the canClose result from the last apply.
     */
    public CloseRequestDescriptor closeRequest()
    {
        return new CloseRequestDescriptor( canClose, false );
    }

    /**
     * Drops the parameter lists, empties all three choosers and clears the mapping list, so the
     * panel holds no model objects until setPanel runs again.
     */
    public void cancel()
            throws DtModelException, VariableException
    {
        subflowParms = null;
        myflowParms = null;

        // An immutable empty list is enough here because the choosers only need to show nothing.
        List dummy = Collections.emptyList();
        arrayChooser.setVariableList( dummy );
        scalarChooser.setVariableList( dummy );
        loopCountParmChooser.setVariableList( dummy );

        mappingTableModel.mappings.clear();
    }

    /**
     * Releases the same state as cancel.
     */
    public void dispose()
            throws Exception
    {
        cancel();
    }

    /*
     * Main method for testing.
     */

    static public void main( String[] args )
    {
        // Opens the panel alone in a frame with the application look and feel; setPanel is never
        // called, so only the layout and the mapping-free state can be viewed.
        try
        {
            ElranexLookAndFeel.initLookAndFeel();

            JFrame frame = new JFrame();
            JPanel panel = new JPanel( new BorderLayout() );
            panel.add( new LoopArray(), BorderLayout.CENTER );
            panel.setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) );
            frame.getContentPane().add( panel );
            frame.setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
            frame.addWindowListener( new WindowAdapter() {
                /* (non-Javadoc)
                 * @see java.awt.event.WindowAdapter#windowClosed(java.awt.event.WindowEvent)
                 */
                public void windowClosed( WindowEvent e )
                {
                    // Closing the frame ends the JVM so the standalone run exits.
                    System.exit( 0 );
                }
            } );
            frame.setSize( 400, 500 );
            frame.validate();
            frame.setVisible( true );
        }
        catch ( Throwable x )
        {
            x.printStackTrace();
        }
    }
}
