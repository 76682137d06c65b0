/*
 * Builds a Swing panel that shows and edits four settings of the Excel component: the default
 * workbook close option in a three-entry combo box, and three yes/no options as check boxes. The
 * constructor lays out the controls and then calls initialize. initialize fills the combo box,
 * looks up the Excel meta model, and copies each stored preference into its control, keeping the
 * Preference objects in fields. apply later writes the control states back through those same
 * objects, so it relies on initialize having succeeded; getIcon likewise relies on the meta model
 * found there.
 */
package com.elranex.component.excel;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.preferences.AbstractPreferencePanel;
import com.elranex.sdk.preferences.Preference;
import com.elranex.sdk.preferences.PreferenceSet;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Preference panel for the Excel component. It edits four preferences that are stored on the
 * "com.elranex.component.Excel" meta model.
 */
public class ExcelPrefEditor extends AbstractPreferencePanel {
    /**
     * Used as the lookup key for every localized string this panel requests from ResMgr.
     */
    private static final transient Class CLASS = ExcelPrefEditor.class;
    private JLabel techLabel = new JLabel(ResMgr.getMessage(CLASS, 98840,"Default workbook close option:"));
    private JComboBox closeCombo = new JComboBox();
    /**
     * Filled by initialize and reused by apply to write values back; they stay null if initialize
     * fails before reaching them.
     */
    private Preference closePref, saveWorkbookPref, runMacroPref, abortEmptyRowsPref;
    private MetaModel metaModel;
    private JCheckBox saveAsParameter = new JCheckBox( ResMgr.getMessage(CLASS, 16828,
            "Save workbook as an output file parameter after execution"));
    private JCheckBox runAutoMacro = new JCheckBox(ResMgr.getMessage(CLASS, 73160,
            "Run auto-macros when loading Add-Ins"));
    private JCheckBox abortEmptyRows = new JCheckBox(ResMgr.getMessage(CLASS, 59915,
            "Truncate worksheets with numerous consecutive empty rows"));

    /**
     * Any exception from building the panel is only printed, so a panel may be returned with some
     * controls unset.
     */
    public ExcelPrefEditor() {
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lays out a two-column grid. The close-option label and combo box share the first row, with
     * the combo taking all extra width. Each check box spans both columns on its own row, and an
     * empty label in the last row takes all extra height so the controls stay packed at the top.
     * initialize runs last, after every control is added.
     */
    private void jbInit() throws Exception {
        EtchedBorder etchedBorder = new EtchedBorder(EtchedBorder.RAISED,
                Color.white, new Color(142, 142, 142));
        TitledBorder titledBorder = new TitledBorder(etchedBorder, ResMgr.getMessage(CLASS, 10650,
                "Excel Preferences"));
        setLayout(new GridBagLayout());
        setBorder(titledBorder);
        runAutoMacro.setToolTipText( ResMgr.getMessage(CLASS, 91402,
                "This option is required when Add-Ins add menus to the Excel interface"));
        abortEmptyRows.setToolTipText(ResMgr.getMessage(CLASS, 36811,
                "Excel often defines a much larger \"Used Range\" than what is actually used due to cell formatting.\n" +
                "Selecting this option will cause the component to stop reading the worksheet after numerous\n" +
                "consecutive empty rows are found, allowing it to load into the editor much faster."));
        add(techLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        add(closeCombo, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        add(saveAsParameter, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        add(runAutoMacro, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        add(abortEmptyRows, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        add(new JLabel(), new GridBagConstraints(0, 4, 2, 1, 0.0, 1.0
                ,GridBagConstraints.NORTH, GridBagConstraints.VERTICAL, new Insets(5, 5, 0, 0), 0, 0));
        initialize();
    }

    public Component getPanel() {
        return this;
    }

    /**
     * The three items are added in a fixed order because the stored close option is an index into
     * this list: 0 leaves the workbook open, 1 closes it after the job, and 2 closes it after each
     * execution. A stored index beyond the list's range makes setSelectedIndex throw, which lands
     * in the catch below and leaves the later preferences unread.
     */
    public void initialize() {
        try {
            closeCombo.addItem(ResMgr.getMessage(CLASS, 96970, "Leave open"));
            closeCombo.addItem(ResMgr.getMessage(CLASS, 81741, "Close after job completes"));
            closeCombo.addItem(ResMgr.getMessage(CLASS, 21877, "Close after each execution"));
            metaModel = MetaModelManager.instance().lookupMetaModel("com.elranex.component.Excel");
            PreferenceSet set = metaModel.getPreferences();
            closePref = set.getPreference("Default close option");
            int selected = closePref.getAsInt();
            closeCombo.setSelectedIndex(selected);
            saveWorkbookPref = set.getPreference("Save workbook as parameter");
            boolean saveWorkbook = saveWorkbookPref.getAsBoolean();
            saveAsParameter.setSelected(saveWorkbook);
            runMacroPref = set.getPreference("Run auto macro");
            boolean runMacro = runMacroPref.getAsBoolean();
            runAutoMacro.setSelected(runMacro);
            abortEmptyRowsPref = set.getPreference("Abort loading empty rows");
            abortEmptyRows.setSelected(abortEmptyRowsPref.getAsBoolean());
        } catch (Exception e) {
            ExceptionHandler.showSystemError(this, e,
                    new IString(CLASS, 62638, "Error updating Excel preferences panel"));
        }
    }

    /**
     * Writes the combo index and the three check box states back to the preferences, returning
     * true once all four are set. If initialize failed, the null preference fields make this
     * throw; the error is then shown and false is returned.
     */
    public boolean apply() {
        try {
            closePref.setValue(closeCombo.getSelectedIndex());
            saveWorkbookPref.setValue(saveAsParameter.isSelected());
            runMacroPref.setValue(runAutoMacro.isSelected());
            abortEmptyRowsPref.setValue(abortEmptyRows.isSelected());
            return true;
        } catch (Exception e) {
            ExceptionHandler.showSystemError(this, e, new IString(CLASS, 11989, "Error setting Excel preferences"));
            return false;
        }
    }

    public String toString() {
        return ResMgr.getMessage(CLASS, 7250, "Excel");
    }

    /**
     * Requests the meta model's icon at size 16. Any failure, including a meta model that was
     * never found, yields null, so callers get no icon instead of an exception.
     */
    public Icon getIcon() {
        try {
            return metaModel.getIcon(16);
        } catch (Exception e) {
            return null;
        }
    }
}
