/*
 * Builds a two-page wizard dialog: a data-file analysis page followed by a parameter configuration
 * page, both built on the same DataFileAnalysis. The two constructors differ only in owner type, a
 * dialog or a frame; both set the same title and share initialize. Setup failures are shown to the
 * user in an error dialog rather than thrown, so construction always yields a wizard object.
 */
package com.elranex.component.dataimporter;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.gui.AnalyzeDataFile;
import com.elranex.sdk.gui.ConfigureParameters;
import com.elranex.sdk.gui.EWizard;
import com.elranex.sdk.gui.EWizardException;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.gui.WizardPage;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.DataFileAnalysis;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class DataImporterWizard
    extends EWizard
{
    private static final transient Class CLASS = DataImporterWizard.class;

    /**
     * Creates the data import wizard owned by a dialog.
     */

    public DataImporterWizard (JDialog parentDlg, DataFileAnalysis dfa)
    {
        // The title comes from ResMgr message 59084, with the English text as the default.
        super (parentDlg,
               ResMgr.getMessage
               (CLASS,
                    59084,
                    "Import Data From File"));

        try
        {
            initialize (dfa);
        }
        catch (Exception e)
        {
            // With a dialog owner, setup failures are shown to the user, as in the frame
            // constructor.
            ExceptionHandler.showSystemError (this, e,
                new IString
                (CLASS, 59493,
                    "Error creating the wizard"));
        }
    }

    /**
     * Creates the data import wizard owned by a frame.
     */

    public DataImporterWizard (JFrame parentFrm, DataFileAnalysis dfa)
    {
        super (parentFrm,
               ResMgr.getMessage
               (CLASS,
                    59084,
                    "Import Data From File"));

        try
        {
            initialize (dfa);
        }
        catch (Exception e)
        {
            // Catches exceptions that initialize lets through; initialize itself catches only
            // EWizardException. Both paths show the same "Error creating the wizard" message.
            ExceptionHandler.showSystemError (this, e,
                new IString
                (CLASS, 59493,
                    "Error creating the wizard"));
        }
    }

    private void initialize (DataFileAnalysis dfa)
        throws Exception
    {
        try
        {
            setShowIcon (false);

            /* Create the wizard pages. */

            dfa.setWizard (this);

            // setWizard has already been called, so the analysis refers to this wizard before
            // either page is constructed around it.
            AnalyzeDataFile analyzeFile = new AnalyzeDataFile (dfa);
            ConfigureParameters configure = new ConfigureParameters (dfa);

            /* Add the wizard pages. */

            addPage (null,
                     new WizardPage[] {
                         analyzeFile,
                         configure
                     }
                    );
        }
        catch (EWizardException e)
        {
            // Shown here instead of rethrown, so EWizardException never reaches the constructors'
            // catch.
            ExceptionHandler.showSystemError (
                this,
                e,
                new IString (
                    CLASS,
                    59493,
                    "Error creating the wizard"));
        }
    }
}
