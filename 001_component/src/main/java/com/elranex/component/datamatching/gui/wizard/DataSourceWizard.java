package com.elranex.component.datamatching.gui.wizard;

import com.elranex.component.datamatching.api.source.DataSource;
import com.elranex.component.datamatching.gui.common.Editor;
import com.elranex.component.datamatching.gui.editors.ArraySelectionEditor;
import com.elranex.component.datamatching.gui.editors.IntervalEditor;
import com.elranex.component.datamatching.gui.wizard.sourcepages.SourceWizardPage;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.component.datamatching.utils.DataSourceEditorFactory;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.EWizard;
import com.elranex.sdk.gui.EWizardException;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;

import javax.swing.JComponent;

/**
 * This class will create the dataSource wizard used to edit data sources.
 *
 */
public class DataSourceWizard extends EWizard
{
    /**
     * Serialization
     */
    private static final long serialVersionUID = 1L;

    /**
     * The component for use when creating the editors.
     */
    private final DtComponent component;
    
    /**
     * The data source originally loaded into the dialog.
     */
    private final DataSource originalDataSource;

    /**
     * The new data source, created by the user using the
     * interactive editor.
     */
    private DataSource newDataSource;
    
    /**
     * Class name for logging.
     */
    private transient static final Class<DataSourceWizard> CLASS = 
        DataSourceWizard.class;

    /**
     * Reference to the DataMatchingModel.
     */
    private DataMatchingModel model;
    
    /**
     * Constructor for the DataSourceWizard.  
     * Creates the wizard and adds its page.
     * 
     * @param parent the parent dialog
     * @param ds the data source to edit
     * @param component the component used when creating the editors
     * @param model the data matching model
     */
    public DataSourceWizard(Dialog parent, final DataSource ds, 
            final DtComponent component, DataMatchingModel model) 
        throws HeadlessException, SDKException
    {
        // originalDataSource is only read; an edited source arrives through setDataSource.
        super(parent, true);
        this.component = component;
        originalDataSource = ds;
        this.model = model;
    
        // Now build the page.
        init(model);
    }

    /**
     * Constructor for the DataSourceWizard.  
     * Creates the wizard and adds its page.
     * 
     * @param parent the parent frame
     * @param ds the data source to edit
     * @param component the component used when creating the editors
     * @param model the data matching model
     */
    public DataSourceWizard(Frame parent, final DataSource ds, 
            final DtComponent component, DataMatchingModel model) 
        throws HeadlessException, SDKException
    {
        super(parent, true);
        this.component = component;
        originalDataSource = ds;
        this.model = model;
    
        // Now build the page.
        init(model);
    }
    
    /**
     * This sets the EWizard to be finished.  This means that
     * the user has hit the Finish button.
     * 
     * @exception EWizardException an exception can occur
     *                             when finishing the wizard.
     */
    public void finish() throws EWizardException
    {
        // Only delegates. The result is whatever a page passed to setDataSource.
        super.finish();
    }
    
    /**
     * Sets the new data source to be the provided
     * data source.
     * 
     * @param dataSource
     *          Data source to use.
     */
    public void setDataSource(final DataSource dataSource)
    {
        // Set by the wizard page. If it is never called, a finished wizard still returns null.
        newDataSource = dataSource;
    }
    
    /**
     * Returns the newly created data source, or null if
     * it has not been set.
     * @return the newly created data source
     */
    public DataSource getDataSource()
    {
        return newDataSource;
    }
    
    /**
     * Retrieves the original data source.
     */
    public DataSource getOriginalDataSource()
    {
        return originalDataSource;
    }
    
    /**
     * Create the page to display the editor
     * for the data source.
     */
    private void init(DataMatchingModel model) throws SDKException
    {
        // The factory picks the editor from the original source, the component and the model.
        final Editor editor = DataSourceEditorFactory.getEditor(originalDataSource, component, model);
        
        final SourceWizardPage unit;
        // Interval and array-selection editors go on a page built by constructFinalPage; every
        // other editor uses constructPage. Both pages get the same title.
        if (editor instanceof IntervalEditor || editor instanceof ArraySelectionEditor)
        {
            unit = SourceWizardPage.constructFinalPage(
                    ResMgr.getMessage(CLASS, 88324, "Edit Data Source"), this, editor, model);
        }
        else
        {
            unit = SourceWizardPage.constructPage(
                    ResMgr.getMessage(CLASS, 88324, "Edit Data Source"), this, editor, model);
        }
        
        //Add the page and set the title of the wizard.
        try
        {            
            addPage(unit);            
            setTitle(ResMgr.getMessage(CLASS, 94492, "Data Source Editor"));
        }
        catch (EWizardException je)
        {
            // Wrapped so the constructor fails instead of returning a wizard without its page.
            throw new SDKException(je);
        }
    }

    
    /**
     * Shows the wizard and returns the edited data source, or null
     * if the wizard was not finished.
     */
    public static DataSource getDataSeries(JComponent enclosingComp, final DataSource ds, 
            final DtComponent component, DataMatchingModel model) 
        throws SDKException
    {

        DataSourceWizard wiz;
        DataSource newDataSource = null;

        wiz = getInstance(enclosingComp, ds, component, model);
        
        // isFinished is read right after this call, so this relies on the wizard being modal and
        // blocking here.
        wiz.setVisible(true);
        
        // Null when cancelled, or when finished without any setDataSource call.
        if (wiz.isFinished()) 
        {            
            newDataSource = wiz.getDataSource();            
        }
        
        return newDataSource;
    }

    /**
     * Creates the wizard with the frame or dialog that contains the given
     * component as its parent.
     */
    public static DataSourceWizard getInstance(JComponent enclosingComp, 
            final DataSource ds, final DtComponent component, DataMatchingModel model) 
        throws SDKException
    {
        // Determine if the panel is contained
        // within a frame or dialog.
        Container parent = enclosingComp.getTopLevelAncestor();
        // The enclosing component must sit in a Frame or Dialog; any other top-level window fails
        // the cast.
        if (parent instanceof Frame)
        {
            return new DataSourceWizard((Frame)parent, ds, component, model);
        }
        else
        {
            return new DataSourceWizard((Dialog)parent, ds, component, model);
        }        
    }
}
