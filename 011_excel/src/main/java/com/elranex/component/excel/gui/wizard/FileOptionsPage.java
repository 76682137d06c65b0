/*
 * Builds the second wizard page, where the user names a file and chooses how it is imported into
 * or exported from Excel, then copies those choices into the owning MappingWizard. initialize must
 * run first: it caches the wizard and lays out a file row plus two option panels, one for import
 * and one for export. entering reads the map type stored by the previous page, shows only the
 * matching panel and preselects an export scope from the wizard's current range. goingToNext and
 * goingToFinish both call setSelections, which writes the file, match flag, separator and range
 * back into the wizard for MappingWizard.finish to use.
 */
package com.elranex.component.excel.gui.wizard;

import com.elranex.common.i18n.IString;
import com.elranex.common.io.IOUtil;
import com.elranex.sdk.gui.AbstractWizardPage;
import com.elranex.sdk.gui.EWizard;
import com.elranex.sdk.gui.EWizardException;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * FileOptionsPage is used for specifying the file name and mapping/import options.
 */
public class FileOptionsPage extends AbstractWizardPage
{
    /**
     * Class key passed with each numeric message id to ResMgr.getMessage and IString for this
     * page's text.
     */
    private static final transient Class CLASS = FileOptionsPage.class;
    /**
     * Holds the path as typed or as chosen in the browse dialog; setSelections turns its raw text
     * into the wizard's File.
     */
    private JTextField fileEntry = new JTextField();
    private JTextField startCellEntry = new JTextField();
    /**
     * This panel and the export panel below are never meant to show together; entering toggles
     * them from the map type.
     */
    private JPanel importOptionsPanel = new JPanel(new GridBagLayout());
    private JPanel exportOptionsPanel = new JPanel(new GridBagLayout());
    private JRadioButton mapEntireFileBtn = new JRadioButton();
    private JRadioButton matchParmsBtn = new JRadioButton();
    private JRadioButton exportEntireSheetBtn = new JRadioButton();
    private JRadioButton exportSelectedRangeBtn = new JRadioButton();
    private JRadioButton exportDynamicRangeBtn = new JRadioButton();
    private JComboBox separatorCombo = new JComboBox();
    /**
     * Cached in initialize; entering, setSelections, isImportMode and updateWizardState all
     * dereference it, so none of them may run before initialize.
     */
    private MappingWizard mapWizard;

    public FileOptionsPage()
    {
        super(ResMgr.getMessage(CLASS, 80547, "Select File"));
    }

    public boolean isFinishable()
        throws EWizardException
    {
        // Finish is allowed here; MappingWizard.finish itself returns early when the file is null
        // or its name part is empty.
        return true;
    }

    public boolean isNextable()
        throws EWizardException
    {
        // This is the last page MappingWizard adds, so Next is refused.
        return false;
    }

    @Override
    public void initialize(EWizard wizard)
        throws EWizardException
    {
        super.initialize(wizard);
        // The cast expects this page to be hosted by a MappingWizard, which is how
        // MappingWizard.initialize builds it.
        mapWizard = (MappingWizard) getWizard();

        setLayout(new GridBagLayout());

        JLabel fileLabel  = new JLabel(ResMgr.getMessage(CLASS, 34187, "File:"));
        JButton browseBtn = new JButton(ResMgr.getMessage(CLASS, 42802, "Browse..."));
        browseBtn.addActionListener(new ActionListener()
            {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                JFileChooser fc = new JFileChooser();
                // Opens in IOUtil.getLastOpenDir() rather than the chooser's default directory.
                fc.setCurrentDirectory(IOUtil.getLastOpenDir());
                int rc = fc.showOpenDialog(FileOptionsPage.this);
                // Only an approved choice replaces the field; cancelling or closing the dialog
                // keeps whatever text was already there.
                if (rc == javax.swing.JFileChooser.APPROVE_OPTION)
                    fileEntry.setText(fc.getSelectedFile().getAbsolutePath());
            }
        });
        JPanel filePanel = new JPanel(new GridBagLayout());
        filePanel.add(fileLabel,   new GridBagConstraints(0,0,1,1,0.0,0.0,
                                     GridBagConstraints.NORTHWEST,
                                     GridBagConstraints.NONE,
                                     new Insets(5,5,0,5),0,0));
        filePanel.add(fileEntry,   new GridBagConstraints(1,0,1,1,1.0,0.0,
                                     GridBagConstraints.NORTHWEST,
                                     GridBagConstraints.HORIZONTAL,
                                     new Insets(5,5,0,5),0,0));
        filePanel.add(browseBtn,   new GridBagConstraints(2,0,1,1,0.0,0.0,
                                     GridBagConstraints.NORTHWEST,
                                     GridBagConstraints.NONE,
                                     new Insets(5,5,0,5),0,0));

        mapEntireFileBtn.setText(ResMgr.getMessage(CLASS, 60333, "Insert entire file contents starting in cell"));

        matchParmsBtn.setText(ResMgr.getMessage(CLASS, 58290, "Match parameter names from file with selected range"));

        ButtonGroup importModeGroup = new ButtonGroup();
        importModeGroup.add(mapEntireFileBtn);
        importModeGroup.add(matchParmsBtn);
        // Entire-file mode is the default, so setSelections passes false to setMatchParms unless
        // the user picks the matching option.
        mapEntireFileBtn.setSelected(true);
        importOptionsPanel.add(mapEntireFileBtn,new GridBagConstraints(0,0,1,1,1.0,0.0,
                                     GridBagConstraints.NORTHWEST,
                                     GridBagConstraints.HORIZONTAL,
                                     new Insets(5,5,0,5),0,0));
        importOptionsPanel.add(matchParmsBtn,   new GridBagConstraints(0,1,1,1,1.0,0.0,
                                     GridBagConstraints.NORTHWEST,
                                     GridBagConstraints.HORIZONTAL,
                                     new Insets(5,5,0,5),0,0));


        exportEntireSheetBtn.setText(ResMgr.getMessage(CLASS, 34389, "Export entire selected sheet"));
        exportSelectedRangeBtn.setText(ResMgr.getMessage(CLASS, 72253, "Export only selected range"));
        exportDynamicRangeBtn.setText(ResMgr.getMessage(CLASS, 45634, "Export all non-empty data in selected columns"));
        ButtonGroup exportModeGroup = new ButtonGroup();
        exportModeGroup.add(exportEntireSheetBtn);
        exportModeGroup.add(exportSelectedRangeBtn);
        exportModeGroup.add(exportDynamicRangeBtn);
        // The dynamic-range button is in the group but disabled, so of the three only the
        // entire-sheet and selected-range choices can be made.
        exportDynamicRangeBtn.setEnabled(false);

        // Item order sets the index that setSelections hands to setSeparator: comma is 0 and tab
        // is 1, matching the values that setter documents.
        separatorCombo.addItem(ResMgr.getMessage(CLASS, 74561, "comma"));
        separatorCombo.addItem(ResMgr.getMessage(CLASS, 73850, "tab"));
        JLabel separatorLabel = new JLabel(ResMgr.getMessage(CLASS, 49012, "Separator:"));
        JPanel separatorPanel = new JPanel(new GridBagLayout());
        separatorPanel.add(separatorLabel, new GridBagConstraints(0,0,1,1,0.0,0.0,
                                     GridBagConstraints.WEST,
                                     GridBagConstraints.NONE,
                                     new Insets(5,5,0,5),0,0));
        separatorPanel.add(separatorCombo, new GridBagConstraints(1,0,1,1,1.0,0.0,
                                     GridBagConstraints.WEST,
                                     GridBagConstraints.HORIZONTAL,
                                     new Insets(5,5,0,5),0,0));

        exportOptionsPanel.add(exportEntireSheetBtn,  new GridBagConstraints(0,0,1,1,1.0,0.0,
                                     GridBagConstraints.NORTHWEST,
                                     GridBagConstraints.HORIZONTAL,
                                     new Insets(5,5,0,5),0,0));
        exportOptionsPanel.add(exportSelectedRangeBtn,new GridBagConstraints(0,1,1,1,1.0,0.0,
                                     GridBagConstraints.NORTHWEST,
                                     GridBagConstraints.HORIZONTAL,
                                     new Insets(5,5,0,5),0,0));
        exportOptionsPanel.add(separatorPanel,        new GridBagConstraints(0,3,1,1,1.0,0.0,
                                     GridBagConstraints.NORTHWEST,
                                     GridBagConstraints.HORIZONTAL,
                                     new Insets(5,5,0,5),0,0));

        add(filePanel,          new GridBagConstraints(0,0,1,1,1.0,0.0,
                                     GridBagConstraints.NORTHWEST,
                                     GridBagConstraints.HORIZONTAL,
                                     new Insets(5,5,0,5),0,0));
        add(importOptionsPanel, new GridBagConstraints(0,1,1,1,1.0,0.0,
                                     GridBagConstraints.NORTHWEST,
                                     GridBagConstraints.HORIZONTAL,
                                     new Insets(5,5,0,5),0,0));
        add(exportOptionsPanel, new GridBagConstraints(0,2,1,1,1.0,0.0,
                                     GridBagConstraints.NORTHWEST,
                                     GridBagConstraints.HORIZONTAL,
                                     new Insets(5,5,0,5),0,0));
        // Starts hidden so the import panel shows by default; entering sets the real visibility
        // each time the page is entered.
        exportOptionsPanel.setVisible(false);
    }

    public boolean goingToNext()
        throws EWizardException
    {
        setSelections();
        return true;
    }

    public void goingToFinish()
        throws EWizardException
    {
        // Like goingToNext, this copies the page's choices into the wizard before
        // MappingWizard.finish reads them.
        setSelections();
    }

    public boolean entering(int direction)
        throws EWizardException
    {
        // Read on entry rather than in initialize, because the type is stored by the previous
        // page's goingToNext.
        boolean importMode = isImportMode();
        importOptionsPanel.setVisible(importMode);
        exportOptionsPanel.setVisible(!importMode);

        // A non-empty range, for example "A1:C10" from setSelectionDetails, preselects
        // selected-range export; a null or empty range preselects the entire sheet.
        String range = mapWizard.getRange();
        if (range != null && range.length() > 0)
            exportSelectedRangeBtn.setSelected(true);
        else
            exportEntireSheetBtn.setSelected(true);

        return true;
    }

    private void setSelections()
    {
        // The text is used as typed: "data.csv" gives a relative File, which MappingWizard.finish
        // exports with to-option 11 instead of the absolute-path branch; empty text still yields a
        // non-null File.
        mapWizard.setFile(new File(fileEntry.getText()));

        // Import records only the match flag; the separator and range stay as they were.
        if (isImportMode())
            mapWizard.setMatchParms(matchParmsBtn.isSelected());
        else
        {
            mapWizard.setSeparator(separatorCombo.getSelectedIndex());
            // Entire sheet overwrites the range with the literal "worksheet"; selected range
            // leaves the value from setSelectionDetails, which finish then passes into the
            // ActionMapping.
            if (exportEntireSheetBtn.isSelected())
                mapWizard.setRange("worksheet");
        }
    }

    /**
     * Failures from the wizard are shown in an error dialog instead of being thrown to the caller.
     */
    protected void updateWizardState()
    {
        try
        {
            mapWizard.updateWizardState();
        }
        catch (Exception e)
        {
            ExceptionHandler.showSystemError(this, e,
                new IString(CLASS, 21629, "Error creating the wizard"));
        }
    }

    private boolean isImportMode()
    {
        boolean importMode = true;
        // Only TYPE_EXCEL_TO_FILE counts as export; the other three types, including both
        // parameter modes, are treated as import.
        if (mapWizard.getMapType() == MappingWizard.TYPE_EXCEL_TO_FILE)
            importMode = false;
        return importMode;
    }

}
