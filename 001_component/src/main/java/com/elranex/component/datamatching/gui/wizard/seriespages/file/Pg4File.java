/*
 * Shows the last file page for an axis, where the user defines how the chosen file is parsed into
 * a new sizeable array variable. initPage names that variable after the series, axis and file, and
 * builds a table or time-series FileParserEditor according to the parse type. On the X axis, Next
 * checks that the parse is complete and then inserts a Pg1Options page for the Y axis, so the user
 * goes through the X pages first and then the Y pages. On the Y axis, this page allows Finish, and
 * goingToFinish hands the parsed DataSource for the axis to the wizard.
 */
package com.elranex.component.datamatching.gui.wizard.seriespages.file;

import com.elranex.component.datamatching.api.source.DataSource;
import com.elranex.component.datamatching.api.source.DataSourceAxis;
import com.elranex.component.datamatching.gui.editors.FileParserEditor;
import com.elranex.component.datamatching.gui.wizard.DataSeriesWizard;
import com.elranex.component.datamatching.gui.wizard.seriespages.Pg1Options;
import com.elranex.component.datamatching.gui.wizard.seriespages.SeriesWizardPage;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.component.datamatching.parser.ParserType;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.AbstractWizardPage;
import com.elranex.sdk.gui.EWizardException;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.VariableException;

import java.awt.BorderLayout;

import javax.swing.JOptionPane;

/**
 * This page allows the user to define the desired parsing scheme.
 */
public class Pg4File extends SeriesWizardPage
{
    private static final long serialVersionUID = 5415140531704114590L;
    // Variables
    private static final transient Class<Pg4File> CLASS = Pg4File.class;

    private DataSourceAxis dataSourceAxis;
    /**
     * The parse type picks which FileParserEditor factory initPage uses.
     */
    private ParserType parseType;
    /**
     * This is only set on the X axis, where it holds the Y-axis Pg1Options page.
     */
    private AbstractWizardPage nextPage;
    private FileParserEditor fileParserEditor;
    private DataMatchingModel model;

    /**
     * Constructor
     *
     * @param wizard current wizard
     * @param axis current axis
     * @param fileVar file variable
     * @param parseType parse type
     * @param model
     * @throws EWizardException
     */
    public Pg4File(DataSeriesWizard wizard, DataSourceAxis axis,
        DtScalarVariable fileVar, ParserType parseType, DataMatchingModel model)
        throws EWizardException
    {
        super(ResMgr.getMessage(CLASS, 3710, "{0} File Parse", 
            axis.toString()), 
            wizard, model);
        dataSourceAxis = axis;
        this.parseType = parseType;
        this.model = model;
        initPage(fileVar);

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elranex.sdk.gui.AbstractWizardPage#goingToNext()
     */
    @Override
    public boolean goingToNext() throws EWizardException
    {
        // If the editor reports the parse as not complete, false is returned without a message and
        // the user stays on the page.
        try
        {
            if (!fileParserEditor.isComplete())
            {
                return false;
            }
        }
        catch(Throwable e)
        {
            String errorMsg = ResMgr.getMessage(CLASS, 12792, "The parse is either incomplete or incorrect. Wizard " +
                    "cannot proceed.");
            // Any Throwable from isComplete, runtime errors included, is logged with the message
            // and shown as a warning. The wizard then stays on this page.
            SysLog.log(3, e, errorMsg);
            JOptionPane.showMessageDialog(this, errorMsg,
                ResMgr.getMessage(CLASS, 22078, "Parse Error"),
                JOptionPane.WARNING_MESSAGE);
            return false;
        }

        // If this is the X page, go on to the Y options page
        if (dataSourceAxis == DataSourceAxis.X)
        {
            // The X axis is done here, so the Y chain starts. The Y Pg1Options leads to Y pages,
            // which can end in a Y-axis Pg4File where Finish is allowed.
            nextPage = new Pg1Options(getOwnerWizard(), DataSourceAxis.Y, model);
            nextPage.initialize(getOwnerWizard());
            getOwnerWizard().addPage(this, nextPage);

            return true;
        }

        // On the Y axis no page is added, and Next is disabled there by isNextable anyway.
        return true;
    }

    /**
     * Hand the parsed data source for this axis to the wizard
     * @throws EWizardException
     */
    public void goingToFinish() throws EWizardException
    {
        try
        {
            // The editor builds the DataSource for this axis, and the wizard stores it under that
            // axis. Any exception is wrapped so the wizard sees an EWizardException.
            DataSource dataSource = fileParserEditor.getDataSource(dataSourceAxis);
            getOwnerWizard().setDataSource(dataSourceAxis, dataSource);
        }
        catch(Exception e)
        {
            throw new EWizardException(e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elranex.sdk.gui.AbstractWizardPage#isNextable()
     */
    @Override
    public boolean isNextable() throws EWizardException
    {
        // Next is offered only on X, and Finish only on Y, below. So a finish is reached only
        // after both axes are set up.
        return (dataSourceAxis == DataSourceAxis.X);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elranex.sdk.gui.AbstractWizardPage#isFinishable()
     */
    @Override
    public boolean isFinishable() throws EWizardException
    {
        // This is the Y-axis counterpart of isNextable: Finish is allowed only on the Y page.
        return (dataSourceAxis == DataSourceAxis.Y);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elranex.sdk.gui.AbstractWizardPage#entering(int)
     */
    @Override
    public boolean entering(int direction) throws EWizardException
    {
        if (direction == -1)
        {
            // This drops the Y Pg1Options page added on the last forward move, so the next
            // goingToNext adds a new one.
            getWizard().removePage(nextPage);
        }
        return true;
    }

    /**
     * Initialize the page
     * @param fileVar
     * @throws EWizardException
     */
    private void initPage(DtScalarVariable fileVar)
        throws EWizardException
    {
        // The name joins the series name, axis and file name. For example, series "S1", an axis
        // printing as X and file "data" give "S1_X_Data_From_data".
        String memberName =
            getOwnerWizard().getSeriesProperties().getName() + "_" +
                dataSourceAxis.toString() + "_Data" + "_From_" +
                fileVar.getName();
        
        DtArrayVariable arrayVar = null;
        try
        {
            // The array variable is created by the model manager from a type tag. A
            // VariableException here is rethrown as an EWizardException.
            arrayVar =
                DtModelManager.createArrayVariableByTag(memberName,
                    "com.elranex.datatype.Real", 1,
                    2, new int[] { 1 });
            // Let the user set the size
            arrayVar.setSizeable(true);
        }
        catch(VariableException e)
        {
            throw new EWizardException(e);
        }
        
        try
        {
            DtComponent myComponent = getOwnerWizard().getComponent();
            // Only TABLE and TIME_SERIES are given an editor here. Each editor receives the owner
            // component, the file variable and the new array variable.
            if (parseType == ParserType.TABLE)
            {
                fileParserEditor =
                    FileParserEditor.getTableEditor(myComponent, fileVar,
                        arrayVar, "");
            }
            else if (parseType == ParserType.TIME_SERIES)
            {
                fileParserEditor =
                    FileParserEditor.getTimeSeriesEditor(myComponent, fileVar,
                        arrayVar, "");
            }
        }
        catch(SDKException e)
        {
            throw new EWizardException(e);
        }

        // The editor's widget fills the whole page.
        setLayout(new BorderLayout());
        add(fileParserEditor.getWidget(), BorderLayout.CENTER);
    }

}
