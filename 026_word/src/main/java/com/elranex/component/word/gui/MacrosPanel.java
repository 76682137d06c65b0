/*
 * Swing panel that lets a user pick macros from a list, fill in their argument values, and build
 * an ordered list of macros to run. The combo box and availableMacros share indexes, so choosing
 * an entry loads that macro's argument names into the arguments table, whose model holds the
 * values typed in. The add button queues a copy of the chosen macro with those values in
 * selectedMacros, which the right-hand table reads directly, and the remove button drops the
 * selected row. showWarning swaps the whole editor for a message text.
 */
package com.elranex.component.word.gui;

import com.elranex.common.gui.ETextArea;
import com.elranex.common.mstools.utils.Macro;
import com.elranex.component.word.utils.Argument;
import com.elranex.sdk.resmgr.IconMgr;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

public class MacrosPanel extends JPanel {

    /**
     * Class key passed to the ResMgr and IconMgr lookups for messages and icons.
     */
    private static final transient Class CLASS = MacrosPanel.class;

    private JComboBox macroCombo = new JComboBox();
    /**
     * Kept in the same order as macroCombo's items, so a combo index is used directly as an index
     * into this list.
     */
    private ArrayList availableMacros = new ArrayList();
    /**
     * Queued macros; MacrosTableModel reads this field on each call, so replacing the list needs
     * no new model.
     */
    private ArrayList selectedMacros = new ArrayList();
    private JTable argsTable = new JTable();
    private JTable macrosTable = new JTable();
    private JPanel mainPanel;
    private ETextArea macroWarning;

    public MacrosPanel() {
        init();
    }

    public void setAvailableMacros(Collection macros) {

        // A null collection leaves the current list and combo unchanged.
        if (macros == null)
            return;

        // Assigned before the combo is refilled because removeAllItems and addItem can fire the
        // item listener, which indexes this list by the new selection.
        availableMacros = new ArrayList(macros);
        macroCombo.removeAllItems();

        Iterator it = availableMacros.iterator();

        while (it.hasNext()) {
            Macro mac = (Macro) it.next();
            String macroName = mac.getName();
            macroCombo.addItem(macroName);
        }
    }

    public void setSelectedMacros(Collection macros) {
        // Copies the collection, so later changes to the caller's collection do not reach the
        // table; a null argument throws, unlike in setAvailableMacros.
        selectedMacros = new ArrayList(macros);
    }
    
    public ArrayList getSelectedMacros() {
    	// Returns the live list, not a copy, so changes made by the caller show in the macros
    	// table on its next repaint.
    	return selectedMacros;
    }

    public void showWarning(String msg) {
        // A non-null message hides the editor and shows the message in its place; null restores
        // the editor and hides the warning.
        if (msg != null) {
            macroWarning.setText(msg);
            macroWarning.setVisible(true);
            mainPanel.setVisible(false);
        } else {
            macroWarning.setVisible(false);
            mainPanel.setVisible(true);
        }
    }
    
    public void init() {

        setLayout(new GridBagLayout());
        mainPanel = new JPanel(new GridBagLayout());
        // mainPanel takes row 0 and macroWarning row 1 of this panel, and showWarning keeps only
        // one of them visible.
        add(mainPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        ETextArea descText = new ETextArea(
                ResMgr.getMessage(CLASS, 31018,
                        "Select any macros that you want to execute to modify the document"));
        descText.setLabelMode();
        mainPanel.add(descText, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        JSplitPane centerSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        mainPanel.add(centerSplit, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        // Panel with combo
        JPanel editPanel = new JPanel(new GridBagLayout());
        editPanel.add(new JLabel(ResMgr.getMessage(CLASS, 40361, "Macro:")), new GridBagConstraints(0, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        editPanel.add(macroCombo, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        macroCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent ie) {
                // Runs for every item event without checking its type and always rebuilds from the
                // current selection, so a repeated run for one change gives the same empty list.
                int selIndex = macroCombo.getSelectedIndex();
                // -1 arrives while the combo is being emptied.
                if (selIndex == -1) {
                    return;
                }

                Macro macro = (Macro) availableMacros.get(selIndex);
                String[] argNames = macro.getArgumentNames();
                ArrayList args = new ArrayList();
                for (int i = 0; i < argNames.length; i++) {
                    // Each argument starts with an empty value and false as its third field, which
                    // makes its value show in column 1 of the table.
                    args.add(new Argument(argNames[i], "", false));
                }
                // The open editor is cancelled, not stopped, so a half-typed value for the
                // previous macro is dropped instead of being written into the new list.
                if (argsTable.isEditing()) {
                    argsTable.getCellEditor().cancelCellEditing();
                }
                ((ArgumentsTableModel) argsTable.getModel()).setArguments(args);
                // The model fires no change event, so the table is revalidated and repainted to
                // pick up the new row count.
                argsTable.invalidate();
                argsTable.revalidate();
                argsTable.repaint();
            }
        });

        // Panel with arguments table
        JPanel argsPanel = new JPanel(new GridBagLayout());
        argsPanel.setBorder(new TitledBorder(ResMgr.getMessage(CLASS, 6815, "Arguments")));

        JScrollPane argScrollPane = new JScrollPane();
        argScrollPane.getViewport().setBackground(Color.white);
        argScrollPane.getViewport().setView(argsTable);
        argsTable.setModel(new ArgumentsTableModel());
        argsPanel.add(argScrollPane, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        editPanel.add(argsPanel, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        JButton addButton = new JButton(IconMgr.getIcon(CLASS, "sdk/resources/add.gif"));
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addSelectedMacro();
            }
        });

        editPanel.add(addButton, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

        // Panel with macros table
        JPanel macroPanel = new JPanel(new GridBagLayout());
        macroPanel.setBorder(new TitledBorder(ResMgr.getMessage(CLASS, 56913, "Macros to Execute")));

        JScrollPane macroScrollPane = new JScrollPane();
        macroScrollPane.getViewport().setBackground(Color.white);
        macroScrollPane.getViewport().setView(macrosTable);
        macrosTable.setModel(new MacrosTableModel());

        argsTable.setModel(new ArgumentsTableModel());

        macroPanel.add(macroScrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        JButton removeButton = new JButton(IconMgr.getIcon(CLASS, "sdk/resources/remove.gif"));
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                removeSelectedMacro();
            }
        });

        macroPanel.add(removeButton, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));

        centerSplit.setLeftComponent(editPanel);
        centerSplit.setRightComponent(macroPanel);
        // The left pane starts 200 pixels wide.
        centerSplit.setDividerLocation(200);

        macroWarning = new ETextArea();
        macroWarning.setLabelMode();
        add(macroWarning, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));
        // Hidden until showWarning is called with a message.
        macroWarning.setVisible(false);
    }

    private void addSelectedMacro() {

        int selIndex = macroCombo.getSelectedIndex();
        if (selIndex < 0) {
            return;
        }

        // Force editor to stop editing
        TableCellEditor editor;
        // Stopping the editor commits the value being typed into the model, so it is included in
        // the copy below.
        if (argsTable.isEditing()) {
            editor = argsTable.getCellEditor();
            editor.stopCellEditing();
        }

        Macro macro = (Macro) availableMacros.get(selIndex);
        // The clone, not the entry held in availableMacros, is the one given the arguments and
        // queued.
        macro = (Macro) macro.clone();

        ArgumentsTableModel tableModel = ((ArgumentsTableModel) argsTable.getModel());
        ArrayList arguments = tableModel.getArguments();

        ArrayList args = new ArrayList();
        Iterator argIt = arguments.iterator();
        while (argIt.hasNext()) {
            Argument arg = (Argument) argIt.next();
            // Each empty value prompts separately, and any answer but Yes abandons the whole add
            // with nothing queued. With a="1" and b="", one prompt appears for b, and Yes queues
            // the macro with both arguments.
            if (arg.getValue().length() == 0) {
                String msg = ResMgr.getMessage(CLASS, 27153,
                        "Argument '{0}' has an empty value.\nDo you want to continue?", arg.getName());
                String title = ResMgr.getMessage(CLASS, 77774, "Empty Argument Value");
                int rc = JOptionPane.showConfirmDialog(MacrosPanel.this, msg, title, JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE);
                if (rc != JOptionPane.YES_OPTION) {
                    return;
                }
            }

            // Fresh Argument objects keep later edits in the arguments table from changing a macro
            // already queued.
            Argument newArg = new Argument(arg.getName(), arg.getValue(), arg.isParameter());
            args.add(newArg);
        }

        macro.setArguments(args);

        selectedMacros.add(macro);
        // The new row appears because getRowCount reads selectedMacros when the table repaints.
        macrosTable.invalidate();
        macrosTable.revalidate();
        macrosTable.repaint();
    }

    private void removeSelectedMacro() {
        int selRow = macrosTable.getSelectedRow();
        // getSelectedRow gives -1 with no selection; the upper bound check skips a row past the
        // end of the list.
        if ((selRow < 0) || (selRow >= selectedMacros.size())) {
            return;
        }

        selectedMacros.remove(selRow);
        macrosTable.invalidate();
        macrosTable.revalidate();
        macrosTable.repaint();
    }

    /**
     * Table model over a list of Argument objects: column 0 shows the name and column 1 the
     * editable value.
     */
    private class ArgumentsTableModel extends AbstractTableModel {

        private String[] headers = {
                ResMgr.getMessage(CLASS, 67071, "Argument"), ResMgr.getMessage(CLASS, 78125, "Value")
        };
        private ArrayList arguments = new ArrayList();

        public ArgumentsTableModel() {
        }

        public void setArguments(ArrayList args) {
            // Keeps the given list itself, so edits through setValueAt land in the caller's list.
            arguments = args;
        }

        public ArrayList getArguments() {
            return arguments;
        }

        public int getColumnCount() {
            return headers.length;
        }

        public int getRowCount() {
            return arguments.size();
        }

        public String getColumnName(int col) {
            return headers[col];
        }

        public Object getValueAt(int rowIndex, int colIndex) {

            Object obj = null;

            Argument arg = (Argument) arguments.get(rowIndex);
            if (colIndex == 0) {
                try {
                    obj = arg.getName();
                } catch (Exception e) {
                    obj = "";
                }
            } else if (!arg.isParameter()) {
                obj = arg.getValue();
            }

            return obj;
        }

        public Class getColumnClass(int col) {
            // The column type is the runtime class of row 0's cell in that column.
            return getValueAt(0, col).getClass();
        }

        public boolean isCellEditable(int row, int col) {
            if (col == 1)
                return true;
            return false;
        }

        /**
         * Stores the edited object's text form on the Argument, which is where addSelectedMacro
         * later reads it.
         */
        public void setValueAt(Object object, int row, int col) {
            ((Argument) arguments.get(row)).setValue(object.toString());
        }
    }

    /**
     * Read-only single-column view of selectedMacros, reading the outer field on each call.
     */
    private class MacrosTableModel extends AbstractTableModel {

        private String[] headers = { ResMgr.getMessage(CLASS, 56456, "Macro") };

        public MacrosTableModel() {
        }

        public int getColumnCount() {
            return headers.length;
        }

        public int getRowCount() {
            return selectedMacros.size();
        }

        public String getColumnName(int col) {
            return headers[col];
        }

        public Object getValueAt(int rowIndex, int colIndex) {

            Object obj = null;

            Macro macro = (Macro) selectedMacros.get(rowIndex);
            if (colIndex == 0) {
                try {
                    // Builds a call-like label: name "Fmt" with values "a" and "b" gives "Fmt(a,
                    // b)", and no arguments give "Fmt()"; the loop stops before the last value so
                    // no trailing comma is written.
                    String macroText = macro.getName() + "(";
                    ArrayList args = new ArrayList(macro.getArguments());
                    for (int i = 0; i < (args.size() - 1); i++) {
                        Argument arg = (Argument) args.get(i);
                        macroText += arg.getValue() + ", ";
                    }
                    if (args.size() > 0) {
                        Argument arg = (Argument) args.get(args.size() - 1);
                        macroText += arg.getValue();
                    }
                    macroText += ")";
                    obj = macroText;
                } catch (Exception e) {
                    obj = "";
                }
            }

            return obj;
        }

        public boolean isCellEditable(int row, int col) {
            return false;
        }
    }
}
