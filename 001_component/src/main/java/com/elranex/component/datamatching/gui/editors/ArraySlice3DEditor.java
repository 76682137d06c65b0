package com.elranex.component.datamatching.gui.editors;

import com.elranex.common.gui.EComboBox;
import com.elranex.common.i18n.IString;
import com.elranex.component.datamatching.api.source.DataSource;
import com.elranex.component.datamatching.api.source.DataSourceAxis;
import com.elranex.component.datamatching.gui.common.Editor;
import com.elranex.component.datamatching.model.source.ArraySliceDataSource;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.AbstractTableModel;

/**
 * This class provides the ability to define an array slice given a 3D
 * array source.
 */
public class ArraySlice3DEditor extends AbstractEditor implements Editor {

    /**
     * CLASS is the owner passed to ResMgr, so the localized strings below are looked up against
     * this editor.
     */
    private static final transient Class<ArraySlice3DEditor> CLASS = ArraySlice3DEditor.class;
    private static final String SLICE_IDX =
        ResMgr.getMessage(CLASS, 79396, "Slice");

    /**
     * Each chooser holds "Slice" at combo index 0 and then array index i at combo index i + 1.
     */
    private EComboBox xIndexChooser;
    private EComboBox yIndexChooser;
    private EComboBox zIndexChooser;
    private final DtArrayVariable variableToSlice;
    /**
     * Set while the choosers are changed in code, so the item listener does not react to those
     * changes.
     */
    private boolean ignoreSelection = false;

    /**
     * Creates an Array Slice editor for the given array variable.
     * 
     * @param variableToSlice
     *            the variable to edit
     * @throws SDKException
     *             if a failure occurs
     */
    public ArraySlice3DEditor(DtArrayVariable variableToSlice)
        throws SDKException {
        this.variableToSlice = variableToSlice;
        init();
    }

    /**
     * {@inheritDoc}
     * 
     * @see Editor#getDataSource(DataSourceAxis)
     */
    @Override
    public DataSource getDataSource(DataSourceAxis axis) throws SDKException {
        // Get selected indices, looking at the combo box indices and normalizing
        // them to a -1 "undefined" base
        int xIdx = xIndexChooser.getSelectedIndex() - 1;
        int yIdx = yIndexChooser.getSelectedIndex() - 1;
        int zIdx = zIndexChooser.getSelectedIndex() - 1;

        // The -1 entry marks the axis the slice runs along; the other two entries are the fixed
        // indices.
        VariableReference varRef =
            VariableReference.create(variableToSlice, new int[] { xIdx, yIdx,
                zIdx });
        // A null reference is reported to the caller as "No slice is selected" rather than
        // returned.
        if (varRef != null)
            return new ArraySliceDataSource(axis, varRef);
        else
            throw new SDKException(new IString(CLASS, 24861,
                "No slice is selected"));
    }

    /**
     * Initializes the combo box with items, with the first index being the
     * "slice" which is now wild card.
     * 
     * @param combo
     *            the combo to operate on
     * @param limit
     *            max number of items
     */
    private void initCombo(EComboBox combo, int limit) {
        // Keeps handleIndexChange idle while items are added and the first selection is set.
        ignoreSelection = true;

        // Init combo boxes
        combo.addItem(SLICE_IDX);
        // limit is the dimension size, so a size of n gives n + 1 items: "Slice" plus 0 to n - 1.
        for (int i = 0; i < limit; i++)
            combo.addItem(Integer.toString(i));

        // Selection will be the first fixed index
        if (combo == zIndexChooser)
            combo.setSelectedIndex(0);
        else
            combo.setSelectedIndex(1);

        // The listener is attached only after the first selection, so setting up a chooser never
        // reshapes the others.
        combo.addItemListener(itemListener);
        ignoreSelection = false;
    }

    /**
     * Handles an index change, forcing the three combos to allow only one of
     * the combos to contain the slice position.
     * 
     * @param source
     *            the source chooser that was just changed
     */
    private void handleIndexChange(EComboBox source) {
        // The flag also blocks re-entry. The setSelectedIndex calls below fire item events of
        // their own that come back here.
        if (!ignoreSelection) {
            ignoreSelection = true;
            // Keeps the rule that exactly one chooser is "Slice". A new slice moves any other
            // slice to array index 0. A new fixed index with no slice left makes z the slice, or y
            // when z is the source.
            if (source.getSelectedIndex() == 0) {

                // Source is now a "slice", so force the other two to be
                // fixed
                if (source == xIndexChooser) {
                    if (yIndexChooser.getSelectedIndex() == 0)
                        yIndexChooser.setSelectedIndex(1);
                    if (zIndexChooser.getSelectedIndex() == 0)
                        zIndexChooser.setSelectedIndex(1);
                } else if (source == yIndexChooser) {
                    if (xIndexChooser.getSelectedIndex() == 0)
                        xIndexChooser.setSelectedIndex(1);
                    if (zIndexChooser.getSelectedIndex() == 0)
                        zIndexChooser.setSelectedIndex(1);
                } else if (source == zIndexChooser) {
                    if (xIndexChooser.getSelectedIndex() == 0)
                        xIndexChooser.setSelectedIndex(1);
                    if (yIndexChooser.getSelectedIndex() == 0)
                        yIndexChooser.setSelectedIndex(1);
                }
            } else {

                // Source is now a fixed index so be sure one of the other two
                // is sliced
                if (source == xIndexChooser) {
                    if ((yIndexChooser.getSelectedIndex() != 0)
                        && (zIndexChooser.getSelectedIndex() != 0))
                        zIndexChooser.setSelectedIndex(0);
                } else if (source == yIndexChooser) {
                    if ((xIndexChooser.getSelectedIndex() != 0)
                        && (zIndexChooser.getSelectedIndex() != 0))
                        zIndexChooser.setSelectedIndex(0);
                } else if (source == zIndexChooser) {
                    if ((xIndexChooser.getSelectedIndex() != 0)
                        && (yIndexChooser.getSelectedIndex() != 0))
                        yIndexChooser.setSelectedIndex(0);
                }
            }
            ignoreSelection = false;
        }
    }

    /**
     * Initialize presentation
     * 
     * @throws SDKException
     *             if the array dimensions cannot be read
     */
    private void init() throws SDKException {
        JLabel dlgPrompt =
            new JLabel(
                ResMgr.getMessage(CLASS, 1943,
                    "Define the slice by specifying the two defined axis and "
                        + "a single \"wild card\" axis:"));
        JLabel keyXLbl = new JLabel(ResMgr.getMessage(CLASS, 18326, "X: "));
        JLabel keyYLbl = new JLabel(ResMgr.getMessage(CLASS, 17089, "Y: "));
        JLabel keyZLbl = new JLabel(ResMgr.getMessage(CLASS, 39951, "Z: "));

        xIndexChooser = new EComboBox();
        yIndexChooser = new EComboBox();
        zIndexChooser = new EComboBox();

        // Init combos with initial selection
        try {
            // x, y and z read dimensions 0, 1 and 2, so the variable must report at least three
            // sizes.
            int[] sizes = variableToSlice.getDimSize();
            initCombo(xIndexChooser, sizes[0]);
            initCombo(yIndexChooser, sizes[1]);
            initCombo(zIndexChooser, sizes[2]);
        } catch (VariableException ex) {
            throw new SDKException(ex);
        }

        JPanel centerPanel = new JPanel(new GridBagLayout());
        // The prompt spans all seven grid columns above the label and chooser pairs in row 1.
        centerPanel.add(dlgPrompt, new GridBagConstraints(0, 0, 7, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(5, 0, 5, 0), 0, 0));
        centerPanel.add(keyXLbl, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
                    0, 5, 0, 0), 0, 0));
        centerPanel.add(xIndexChooser, new GridBagConstraints(1, 1, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 0), 0, 0));
        centerPanel.add(keyYLbl, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
                    0, 5, 0, 0), 0, 0));
        centerPanel.add(yIndexChooser, new GridBagConstraints(3, 1, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 0), 0, 0));
        centerPanel.add(keyZLbl, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
                    0, 5, 0, 0), 0, 0));
        centerPanel.add(zIndexChooser, new GridBagConstraints(5, 1, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 0), 0, 0));
        centerPanel.add(new JLabel(), new GridBagConstraints(6, 1, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 0, 0), 0, 0));

        mainPanel.setLayout(new BorderLayout());
        mainPanel.add(centerPanel, BorderLayout.NORTH);
    }

    /**
     * Get an initialized editor given the initial values
     * 
     * @param ref
     *            variable reference to base editor
     * @return the initialized editor
     * @throws SDKException
     *             if a failure occurs
     */
    public static ArraySlice3DEditor getInitializedEditor(VariableReference ref)
        throws SDKException {
        ArraySlice3DEditor editor =
            new ArraySlice3DEditor((DtArrayVariable) ref.getVariable());

        // Reference indexes are -1 based for the slice, combo indexes are 0 based
        int[] sliceEnd = ref.getIndexes();
        editor.xIndexChooser.setSelectedIndex(sliceEnd[0] + 1);
        editor.yIndexChooser.setSelectedIndex(sliceEnd[1] + 1);
        editor.zIndexChooser.setSelectedIndex(sliceEnd[2] + 1);

        return editor;
    }

    /**
     * Created when the instance is built, before the constructor body runs, so it is ready when
     * init reaches initCombo.
     */
    private final ItemListener itemListener = new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
            handleIndexChange((EComboBox) e.getSource());
        }
    };

    /**
     * Table model to present the contents of a slice
     */
    public class ValueTableModel extends AbstractTableModel {
        /**
         * Read-only view with rows from dimension 1 and columns from dimension 2 as getDimSize1
         * reports them.
         */
        ArrayVariable array = null;

        /**
         * Sets up the data to be wrapped by the table model.
         * 
         * @param array
         *            array data
         */
        ValueTableModel(ArrayVariable array) {
            this.array = array;
        }

        @Override
        public int getColumnCount() {
            // Falls back to one column if the size cannot be read.
            int cc = 1;
            try {
                cc = array.getDimSize1(2);
            } catch (Exception e) {}
            return cc;
        }

        @Override
        public int getRowCount() {
            // Falls back to one row if the size cannot be read.
            int cc = 1;
            try {
                cc = array.getDimSize1(1);
            } catch (Exception e) {}
            return cc;
        }

        @Override
        public boolean isCellEditable(int r, int c) {
            return false;
        }

        @Override
        public String getColumnName(int index) {
            // Column headers are 1-based: column 0 is shown as "1".
            return Integer.toString(index + 1);
        }

        @Override
        public Object getValueAt(int row, int col) {
            try {
                // Any failure while reading a cell shows as an empty (null) cell.
                return array.getValueObj(row, col);
            } catch (Exception e) {
                return null;
            }

        }

        @Override
        public Class<?> getColumnClass(int c) {
            return Value.class;
        }
    }

}
