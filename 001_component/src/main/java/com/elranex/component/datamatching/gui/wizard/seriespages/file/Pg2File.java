package com.elranex.component.datamatching.gui.wizard.seriespages.file;

import com.elranex.component.datamatching.api.source.DataSourceAxis;
import com.elranex.component.datamatching.gui.editors.FileSelectionEditor;
import com.elranex.component.datamatching.gui.wizard.DataSeriesWizard;
import com.elranex.component.datamatching.gui.wizard.seriespages.SeriesWizardPage;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.EWizardException;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.BorderLayout;

import javax.swing.JOptionPane;

/**
 * First page to choose a file for the file series wizard.
 */
public class Pg2File extends SeriesWizardPage
{

    private static final long serialVersionUID = -9064814898100401084L;
    // Variables
    private static final transient Class<Pg2File> CLASS = Pg2File.class;
    /**
     * temporary variable containing X file variable
     */
    public static final String X_FILE = "xFile"; //$NON-NLS-1$

    private DataSourceAxis dataSourceAxis;
    private FileSelectionEditor fileSelectionEditor;
    private SeriesWizardPage nextPage;
    private DataMatchingModel model;

    /**
     * Constructor
     *
     * @param wizard current wizard
     * @param axis current axis
     * @param model
     * @throws EWizardException
     */
    public Pg2File(DataSeriesWizard wizard, DataSourceAxis axis,
        DataMatchingModel model) throws EWizardException
    {
        // The title reads, for example, "Y File Selection" for the Y axis.
        super(ResMgr.getMessage(CLASS, 25464, "{0} File Selection", 
            axis.toString()),
            wizard, model);
        dataSourceAxis = axis;
        this.model = model;
        try {
            initPage(model);
        }
        catch(SDKException e) {
            throw new EWizardException(e);
        }
    }

    /*
     *  (non-Javadoc)
     * @see com.elranex.sdk.gui.AbstractWizardPage#goingToNext()
     */
    @Override
    public boolean goingToNext() throws EWizardException
    {

        DtScalarVariable xFile;
        try
        {
            // Returns null when no file is chosen; that case is handled below, after the value is
            // stored.
            xFile = fileSelectionEditor.getFile();
        }
        catch(SDKException e)
        {
            throw new EWizardException(e);
        }

        // Remember the xFile if this is the first page
        if (dataSourceAxis == DataSourceAxis.X)
        {
            // Remembered for the Y axis file page, which uses it as its starting file. It is
            // stored before the null check, so a null is recorded too.
            getOwnerWizard().getWizardProperties().put(X_FILE, xFile);
        }

        if (xFile == null)
        {
            JOptionPane.showMessageDialog(this,
                ResMgr.getMessage(CLASS, 26605,
                "There is no file selected for this\naxis, please choose a file to parse."),
                ResMgr.getMessage(CLASS, 48609,"No File Selection"),
                JOptionPane.WARNING_MESSAGE);

            return false;
        }

        // The chosen file is handed to the parse-type page.
        nextPage = new Pg3File(getOwnerWizard(), dataSourceAxis, xFile, model);
        nextPage.initialize(getOwnerWizard());
        getOwnerWizard().addPage(this, nextPage);

        return true;
    }
    
    public void goingToFinish() throws EWizardException
    {
    }

    /*
     *  (non-Javadoc)
     * @see com.elranex.sdk.gui.AbstractWizardPage#isNextable()
     */
    @Override
    public boolean isNextable() throws EWizardException
    {
        // Next is always enabled; a missing file is caught in goingToNext instead.
        return true;
    }

    /*
     *  (non-Javadoc)
     * @see com.elranex.sdk.gui.AbstractWizardPage#isFinishable()
     */
    @Override
    public boolean isFinishable() throws EWizardException
    {
        return false;
    }

    /*
     *  (non-Javadoc)
     * @see com.elranex.sdk.gui.AbstractWizardPage#entering(int)
     */
    @Override
    public boolean entering(int direction) throws EWizardException
    {
        // If we are going backwards, remove the next page
        if (direction == -1 && nextPage != null)
        {
            // Guarded because nextPage stays null until the first successful forward move.
            getWizard().removePage(nextPage);
        }
        return true;
    }

    /**
     * Initialize the page
     * @param model
     * @throws SDKException
     */
    private void initPage(DataMatchingModel model) throws SDKException
    {
        DtScalarVariable xFile = null;
        
        // If axis is X then we will create the FileSelectionEditor
        // without a start variable, if not then get the xFile as the start
        if (dataSourceAxis == DataSourceAxis.X)
        {
            // Clears any file remembered from an earlier pass, so the X editor starts with no
            // preset file.
            getOwnerWizard().getWizardProperties().put(X_FILE, null);
        }
        else
        {
            // The Y axis reuses the X file as its starting choice. This may be null if no X file
            // was remembered.
            xFile = (DtScalarVariable)
                getOwnerWizard().getWizardProperties().get(X_FILE);
        }
        
        fileSelectionEditor =
            new FileSelectionEditor(getOwnerWizard().getComponent(), xFile, model);

        setLayout(new BorderLayout());
        add(fileSelectionEditor.getWidget(), BorderLayout.CENTER);
    }

}
