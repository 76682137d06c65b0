/*
 * Builds the first wizard page, a radio group that chooses the direction of an Excel mapping, and
 * passes the chosen type constant to MappingWizard when the user moves on. Only the two file modes
 * are visible, with file-to-Excel preselected. The page refuses Finish, so the choice reaches the
 * wizard through goingToNext, where setMapType stores the value that FileOptionsPage.entering
 * later reads.
 */
package com.elranex.component.excel.gui.wizard;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.gui.AbstractWizardPage;
import com.elranex.sdk.gui.EWizard;
import com.elranex.sdk.gui.EWizardException;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

/**
 * MapTypePage is the first page of the mapping wizard and is used for indicating
 * the mapping mode to use.
 */
public class MapTypePage extends AbstractWizardPage
{
    private static final transient Class CLASS = MapTypePage.class;
    private JRadioButton parmToExcel = new JRadioButton
        (ResMgr.getMessage(CLASS, 4743, "Map from a parameter to Excel"));
    private JRadioButton parmFromExcel = new JRadioButton
        (ResMgr.getMessage(CLASS, 43151, "Map from Excel to a parameter"));
    private JRadioButton fileToExcel = new JRadioButton
        (ResMgr.getMessage(CLASS, 80393, "Map from a file to Excel"));
    private JRadioButton fileFromExcel = new JRadioButton
        (ResMgr.getMessage(CLASS, 95178, "Map from Excel to a file"));

    /**
     * Constructor for MapTypePage Class
     */
    public MapTypePage()
    {
        super(ResMgr.getMessage(CLASS, 82782, "Map to or from a file?"));
    }

    public String getDescription()
        throws EWizardException
    {
        return ResMgr.getMessage(CLASS, 44171,
                                 "Specify whether you are mapping data from a file into Excel " +
                                 "or from Excel out to a file");
    }

    public boolean isFinishable()
        throws EWizardException
    {
        // Returning false keeps Finish off this page; the map type reaches the wizard only through
        // goingToNext.
        return false;
    }

    @Override
    public void initialize(EWizard wizard)
        throws EWizardException
    {
        super.initialize(wizard);

        setLayout(new GridBagLayout());
        add(parmToExcel,  new GridBagConstraints(0,0,1,1,1.0,0.0,
                                                 GridBagConstraints.NORTHWEST,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets(5,5,0,5),0,0));
        add(parmFromExcel,new GridBagConstraints(0,1,1,1,1.0,0.0,
                                                 GridBagConstraints.NORTHWEST,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets(5,5,0,5),0,0));
        add(fileToExcel,  new GridBagConstraints(0,2,1,1,1.0,0.0,
                                                 GridBagConstraints.NORTHWEST,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets(5,5,0,5),0,0));
        add(fileFromExcel,new GridBagConstraints(0,3,1,1,1.0,0.0,
                                                 GridBagConstraints.NORTHWEST,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets(5,5,0,5),0,0));
        // Grouping makes the four buttons mutually exclusive, so getSelectedType sees at most one
        // selected.
        ButtonGroup bg = new ButtonGroup();
        bg.add(parmToExcel);
        bg.add(parmFromExcel);
        bg.add(fileToExcel);
        bg.add(fileFromExcel);

        // The 'parameter' modes are not offered
        parmToExcel.setVisible(false);
        parmFromExcel.setVisible(false);

        // Preselecting file-to-Excel means a user who just clicks Next gets TYPE_FILE_TO_EXCEL,
        // the same value MappingWizard starts with.
        fileToExcel.setSelected(true);
    }

    /**
     * Stores the choice so FileOptionsPage.entering can pick its panel; choosing Excel-to-file
     * sets 3, which that page's isImportMode treats as export.
     */
    public boolean goingToNext()
        throws EWizardException
    {
        ((MappingWizard) getWizard()).setMapType(getSelectedType());
        return true;
    }

    // Note:  We have to verify that the order in this method matches the
    //    order in the MappingWizard.
    private int getSelectedType()
    {
        // Falls back to TYPE_PARM_TO_EXCEL whenever none of the other three buttons is selected,
        // which covers the hidden first button as well as an empty selection.
        int type = MappingWizard.TYPE_PARM_TO_EXCEL;
        if (parmFromExcel.isSelected())
            type = MappingWizard.TYPE_EXCEL_TO_PARM;
        else if (fileToExcel.isSelected())
            type = MappingWizard.TYPE_FILE_TO_EXCEL;
        else if (fileFromExcel.isSelected())
            type = MappingWizard.TYPE_EXCEL_TO_FILE;
        return type;
    }

    /**
     * Errors from the wizard are reported in a dialog rather than thrown; this page keeps no
     * cached wizard reference, so it goes through getWizard().
     */
    protected void updateWizardState()
    {
        try
        {
            getWizard().updateWizardState();
        }
        catch (Exception e)
        {
            ExceptionHandler.showSystemError(this, e,
                new IString(CLASS, 21629, "Error creating the wizard"));
        }
    }

}
