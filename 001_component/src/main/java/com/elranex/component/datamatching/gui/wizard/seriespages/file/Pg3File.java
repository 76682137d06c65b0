/*
 * Shows the second page of the file path, where the user picks how the file chosen on Pg2File is
 * to be parsed. A FileParseTypeEditor is built for that file variable and fills the page. When
 * Next is pressed, the selected ParserType is read and a Pg4File is built with the axis, file,
 * parse type and model, then inserted after this page. Coming back to this page removes that
 * Pg4File. Finish is never allowed here.
 */
package com.elranex.component.datamatching.gui.wizard.seriespages.file;

import com.elranex.component.datamatching.api.source.DataSourceAxis;
import com.elranex.component.datamatching.gui.editors.FileParseTypeEditor;
import com.elranex.component.datamatching.gui.wizard.DataSeriesWizard;
import com.elranex.component.datamatching.gui.wizard.seriespages.SeriesWizardPage;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.component.datamatching.parser.ParserType;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.AbstractWizardPage;
import com.elranex.sdk.gui.EWizardException;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.BorderLayout;

/**
 * This page allows for the determination of what type of parsing needs to occur
 * on the file.
 */
public class Pg3File extends SeriesWizardPage
{
    private static final long serialVersionUID = 2830637588406466692L;
    // Variables
    private static final transient Class<Pg3File> CLASS = Pg3File.class;

    private DataSourceAxis dataSourceAxis;
    /**
     * This holds the Pg4File built on the last forward move, so entering can remove it on a
     * backward return.
     */
    private AbstractWizardPage nextPage;
    private FileParseTypeEditor parseTypeEditor;
    /**
     * The file variable chosen on the previous page is used to build the editor here and is then
     * handed on to Pg4File.
     */
    private DtScalarVariable fileVar;
    private DataMatchingModel model;

    /**
     * Constructor
     *
     * @param wizard current wizard
     * @param axis current axis
     * @param fileVar file variable
     * @param model
     */
    public Pg3File(DataSeriesWizard wizard, DataSourceAxis axis,
        DtScalarVariable fileVar, DataMatchingModel model) throws EWizardException
    {
        super(ResMgr.getMessage(CLASS, 96543, "{0} File Type", 
            axis.toString()), 
            wizard, model);
        dataSourceAxis = axis;
        this.fileVar = fileVar;
        this.model = model;
        initPage();

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elranex.sdk.gui.AbstractWizardPage#goingToNext()
     */
    @Override
    public boolean goingToNext() throws EWizardException
    {
        // The parse type is read when Next is pressed, so a change made after going back is picked
        // up by the new Pg4File.
        ParserType parseType = parseTypeEditor.getParseType();

        // Generate the next page
        nextPage =
            new Pg4File(getOwnerWizard(), dataSourceAxis, fileVar, parseType,
                model);
        // A new Pg4File is built on every forward move. It is initialized before being inserted
        // after this page.
        nextPage.initialize(getOwnerWizard());
        getOwnerWizard().addPage(this, nextPage);
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elranex.sdk.gui.AbstractWizardPage#isNextable()
     */
    @Override
    public boolean isNextable() throws EWizardException
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elranex.sdk.gui.AbstractWizardPage#isFinishable()
     */
    @Override
    public boolean isFinishable() throws EWizardException
    {
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elranex.sdk.gui.AbstractWizardPage#entering(int)
     */
    @Override
    public boolean entering(int direction) throws EWizardException
    {
        // If we are going backwards, remove the next page
        if (direction == -1)
        {
            // Removing the earlier Pg4File keeps only one copy after this page once goingToNext
            // inserts a new one.
            getWizard().removePage(nextPage);
        }
        return true;
    }

    /**
     * Initialize page
     * @throws EWizardException
     */
    private void initPage() throws EWizardException
    {
        // The editor's SDKException is wrapped in EWizardException, so it reaches the caller
        // through the constructor's declared exception.
        try
        {
            parseTypeEditor = new FileParseTypeEditor(
                getOwnerWizard().getComponent(), fileVar);
        }
        catch(SDKException e)
        {
            throw new EWizardException(e);
        }

        setLayout(new BorderLayout());
        add(parseTypeEditor.getWidget(), BorderLayout.CENTER);
    }
}
