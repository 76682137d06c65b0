package com.elranex.component.datamatching.gui.wizard.seriespages;

import com.elranex.component.datamatching.gui.wizard.DataSeriesWizard;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.sdk.gui.AbstractWizardPage;

/**
 * Subclass of AbstractWizardPage, parent class for all the wizard pages.
 */
public abstract class SeriesWizardPage extends AbstractWizardPage
{
    // Variables
    private static final long serialVersionUID = 1L;
    /**
     * The owning wizard as passed in; pages use it to create, initialize and link the pages that
     * follow.
     */
    private DataSeriesWizard parentWizard;
    private DataMatchingModel model;

    /**
     * Constructor
     * @param name name for this page
     * @param wizard parent wizard
     * @param model
     */
    public SeriesWizardPage(String name, DataSeriesWizard wizard, DataMatchingModel model)
    {
        super(name);
        parentWizard = wizard;
        this.model = model;
    }

    /**
     * Constructor without a page name
     * @param wizard
     * @param model
     */
    public SeriesWizardPage(DataSeriesWizard wizard, DataMatchingModel model) 
    {
        // With no name given, the page title is whatever AbstractWizardPage's no-argument
        // constructor sets.
        parentWizard = wizard;
        this.model = model;
    }

    /**
     * Get the wizard that owns this page
     * @return owning wizard
     */
    public DataSeriesWizard getOwnerWizard()
    {
        return parentWizard;
    }
}
