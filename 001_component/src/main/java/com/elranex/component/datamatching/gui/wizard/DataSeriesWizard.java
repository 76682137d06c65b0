package com.elranex.component.datamatching.gui.wizard;

import com.elranex.common.i18n.IString;
import com.elranex.component.datamatching.api.series.DataSeries;
import com.elranex.component.datamatching.api.series.DataSeriesContent;
import com.elranex.component.datamatching.api.series.DataSeriesType;
import com.elranex.component.datamatching.api.source.DataSource;
import com.elranex.component.datamatching.api.source.DataSourceAxis;
import com.elranex.component.datamatching.common.DMManager;
import com.elranex.component.datamatching.common.NameValueMgr;
import com.elranex.component.datamatching.gui.wizard.seriespages.Pg1Options;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.component.datamatching.model.series.DataSeriesFromSource;
import com.elranex.component.datamatching.model.source.AbstractDataSource;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.EWizard;
import com.elranex.sdk.gui.EWizardException;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * This contains the wizard framework for creating a simulation data series or a
 * target data series. It extends EWizard.
 */
public class DataSeriesWizard extends EWizard
{

    /**
     * Serialization
     */
    private static final long serialVersionUID = 7357660912434779919L;

    /**
     * Class for logging
     */
    private final static transient Class<DataSeriesWizard> CLASS = DataSeriesWizard.class;

    /**
     * Manager of the component
     */
    private final DMManager<DtComponent> manager;

    /**
     * The temporary data series name for the current simulation data series (or
     * null if it is a target data series).
     */
    private final String simulationName;

    /**
     * The temporary data series name for the current target data series (or
     * null if it is a simulation data series).
     */
    private String targetName = null;

    /**
     * Map of properties kept by the wizard.
     */
    private final Map<Object, Object> wizardProperties = new HashMap<Object, Object>();

    /**
     * Current data source for x coordinate.
     */
    private DataSource xDataSource;

    /**
     * Current data source for y coordinate.
     */
    private DataSource yDataSource;

    /**
     * Referece to the model
     */
    private DataMatchingModel model;

    /**
     * Constructor for the DataSeriesWizard. Registers a temporary data series
     * with the manager and initializes the wizard.
     * 
     * @param parent
     *            The parent dialog
     * @param model
     *            The data matching model
     * @param manager
     *            The manager of the component
     * @param dataSeriesType
     *            type of data series to create
     */
    public DataSeriesWizard(Dialog parent, DataMatchingModel model, DMManager<DtComponent> manager,
            DataSeriesType dataSeriesType) throws HeadlessException, SDKException
    {
        super(parent, true);
        this.model = model;
        this.manager = manager;

        // Handle the user hitting the X at the top of the dialog.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e)
            {
                // if the user exits without saving or canceling, delete the
                // data series.
                if (simulationName != null)
                    DataSeriesWizard.this.manager.removeSimulation(simulationName);
                else if (targetName != null) DataSeriesWizard.this.manager.removeTarget(targetName);

                try
                {
                    // Calls the base cancel directly because the series was just removed; the
                    // overridden cancel would remove it again.
                    DataSeriesWizard.super.cancel();
                }
                catch (EWizardException e1)
                {
                    SysLog.log(3, e1, ResMgr.getMessage(CLASS, 44896,
                            "Unable to cancel the changes"));
                }
            }
        });

        // A temporary series is registered now, so cancel and window close must remove it; only
        // finish keeps it. Only a null simulation name counts as failure.
        if (dataSeriesType == DataSeriesType.TARGET)
        {
            simulationName = null;
            targetName = manager.addTarget(model);
        }
        else
        {
            simulationName = manager.addSimulation(model);
            // Throws before initWizard, so no page is ever added.
            if (simulationName == null) throw new SDKException();
        }

        initWizard(dataSeriesType, model);
    }

    /**
     * Constructor for the DataSeriesWizard. Registers a temporary data series
     * with the manager and initializes the wizard.
     * 
     * @param parent
     *            The parent frame
     * @param model
     *            The data matching model
     * @param manager
     *            The manager of the component
     * @param dataSeriesType
     *            type of data series to create
     */
    public DataSeriesWizard(Frame parent, DataMatchingModel model, DMManager<DtComponent> manager,
            DataSeriesType dataSeriesType) throws HeadlessException, SDKException
    {
        super(parent, true);
        this.model = model;
        this.manager = manager;

        // Handle the user hitting the X at the top of the dialog.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e)
            {
                // if the user exits without saving or canceling, delete the
                // data series.
                if (simulationName != null)
                    DataSeriesWizard.this.manager.removeSimulation(simulationName);
                else if (targetName != null) DataSeriesWizard.this.manager.removeTarget(targetName);

                try
                {
                    // Calls the base cancel directly because the series was just removed; the
                    // overridden cancel would remove it again.
                    DataSeriesWizard.super.cancel();
                }
                catch (EWizardException e1)
                {
                    SysLog.log(3, e1, ResMgr.getMessage(CLASS, 44896,
                            "Unable to cancel the changes"));
                }
            }
        });

        if (dataSeriesType == DataSeriesType.TARGET)
        {
            simulationName = null;
            targetName = manager.addTarget(model);
        }
        else
        {
            simulationName = manager.addSimulation(model);
            if (simulationName == null) throw new SDKException();
        }

        initWizard(dataSeriesType, model);
    }

    /**
     * Finishes the building of the Data Series. Only called in the case that
     * the user decides to save their current data series.
     * 
     * @exception EWizardException
     *                if an SDKException occurs
     */
    @Override
    public void finish() throws EWizardException
    {
        // The base finish runs first; a storing failure below then surfaces as EWizardException.
        super.finish();

        // Attempt to store the data source onto the loaded props
        // object.
        try
        {
            // Only AbstractDataSource instances are stored, and both axes write into the same
            // series properties. Other source types are not stored.
            if (xDataSource instanceof AbstractDataSource)
            {
                ((AbstractDataSource)xDataSource).store(getComponent(), getSeriesProperties());
            }
            if (yDataSource instanceof AbstractDataSource)
            {
                ((AbstractDataSource)yDataSource).store(getComponent(), getSeriesProperties());
            }
        }
        catch (SDKException sdke)
        {
            throw new EWizardException(sdke);
        }
    }

    /**
     * Cancels the wizard. This allows the user to exit without saving their
     * data series.
     * 
     * @exception EWizardException
     *                if the underlying wizard can't be cancelled
     */
    @Override
    public void cancel() throws EWizardException
    {
        // The temporary series must be removed before the base cancel runs.
        if (simulationName != null)
            manager.removeSimulation(simulationName);
        else if (targetName != null) manager.removeTarget(targetName);

        super.cancel();
    }

    /**
     * Returns the parent Foundation object's Component.
     */
    public DtComponent getComponent()
    {
        return manager.getFoundation();
    }

    /**
     * Retrieves the properties map of this wizard.
     * 
     * @return the properties map
     */
    public Map<Object, Object> getWizardProperties()
    {
        return wizardProperties;
    }

    /**
     * Sets the data source for an axis.
     */
    public void setDataSource(DataSourceAxis axis, DataSource ds)
    {
        // Any axis other than X or Y is ignored.
        if (axis == DataSourceAxis.X)
        {
            xDataSource = ds;
        }
        else if (axis == DataSourceAxis.Y)
        {
            yDataSource = ds;
        }
    }

    /**
     * Gets the data series the wizard creates.
     *
     * This method will throw an exception if either data source has not
     * been defined.
     */
    public DataSeriesFromSource getDataSeries() throws SDKException
    {
        // Both axes must be set, since the series needs an x and a y source.
        if (xDataSource == null || yDataSource == null)
        {
            throw new SDKException(ResMgr.getMessage(CLASS, 31380,
                    "Both data sources must be defined before a data set can be produced."));
        }

        String name = this.getSeriesProperties().getName();
        String seriesName = getSeriesProperties().getString("seriesName", name);
        return new DataSeriesFromSource(name, seriesName, xDataSource,
                yDataSource);
    }

    /**
     * Returns the properties of the current series.
     *
     * @return The properties of the current series.
     */
    public NameValueMgr getSeriesProperties()
    {
        // A null simulation name marks a target wizard, so targetName is used.
        if (simulationName == null)
            return manager.targProperties(targetName);
        else
            return manager.simulationProperties(simulationName);
    }

    /**
     * Adds the wizard's pages and sets the title of the dialog.
     * 
     * @param dataSeriesType
     *            type of data series to create
     */
    private void initWizard(DataSeriesType dataSeriesType, DataMatchingModel model)
    {
        // Create the first wizard page
        try
        {
            // Only the X-axis options page is added here. A failure is shown to the user, not
            // rethrown, so the constructor still completes.
            addPage(new Pg1Options(this, DataSourceAxis.X, model));

            // Now set the title of the dialog.
            setTitle(ResMgr.getMessage(CLASS, 85052, "{0} Data Set Wizard",
                    dataSeriesType.getDisplayName()));

            // This compares the enum constant's name, so only SIMULATION shows the combo for
            // picking a target.
            if (dataSeriesType.name().equals("SIMULATION"))
            {
                this.model.getValObj().getSimulationCombo().setVisible(true);
            }
        }
        catch (EWizardException je)
        {
            // NOTE: Exception occured while initializing the wizard.
            ExceptionHandler.showSystemError(this, je, //
                    new IString(CLASS, 52248, "There was an error in creating the wizard"));
        }
    }

    /**
     * Shows the wizard and returns the data series it creates, or null.
     */
    public static DataSeriesFromSource getDataSeries(JComponent enclosingComp, DataMatchingModel model,
            DMManager<DtComponent> manager, DataSeriesType dataSeriesType) throws SDKException
    {
        DataSeriesWizard wiz;
        DataSeriesFromSource newSeries = null;

        wiz = getInstance(enclosingComp, model, manager, dataSeriesType);

        // isFinished is read right after this call, so this relies on the wizard being modal and
        // blocking here.
        wiz.setVisible(true);

        // A cancelled or closed wizard yields null.
        if (wiz.isFinished())
        {
            try
            {

                // True only when both parameter sets are non-empty; & evaluates both sides.
                boolean paramSet = ((model.getValObj().getxParamSet()).size() != 0)
                        & ((model.getValObj().getyParamSet()).size() != 0);
                if (paramSet)
                {
                    List<DtVariable> xParam = new ArrayList<DtVariable>();
                    List<DtVariable> yParam = new ArrayList<DtVariable>();
                    xParam.addAll(model.getValObj().getxParamSet());
                    yParam.addAll(model.getValObj().getyParamSet());
                    DtVariable xParamLoc = xParam.get(0);
                    // Compares the first x parameter with the last y parameter by name. For x {a,
                    // b} and y {c, a}, both names are "a", so no series is returned.
                    DtVariable yParamLoc = yParam.get(yParam.size() - 1);
                    if (xParamLoc.getName().equals(yParamLoc.getName()))
                    {
                        // In this branch the series is neither added to the target map nor checked
                        // against a target.
                        newSeries = null;
                        return newSeries;
                    }
                    else
                    {
                        newSeries = wiz.getDataSeries();
                        return newSeries;
                    }

                }
                else
                {
                    newSeries = wiz.getDataSeries();
                    if (dataSeriesType == DataSeriesType.TARGET)
                    {
                        // Stored by series name so a later simulation wizard can select this
                        // target in the combo.
                        model.getValObj().getTargetNameDataSeriesMap().put(
                                newSeries.getSeriesName(), newSeries);
                    }

                    if (dataSeriesType == DataSeriesType.SIMULATION)
                    {

                        // The placeholder item means no target is chosen, so the series is
                        // returned without interpolation.
                        if (model
                                .getValObj()
                                .getSimulationCombo()
                                .getSelectedItem()
                                .equals("Select Target"))
                        {
                            return newSeries;

                        }
                        String selectedItem = (String)model.getValObj().getSimulationCombo()
                                .getSelectedItem();
                        DataSeries currentTargetDataSeries = model.getValObj()
                                .getTargetNameDataSeriesMap().get(selectedItem);
                        // Interpolates the chosen target against the new simulation series to
                        // check the result.
                        DataSeriesContent newDataSeriesContent = model.getInterpolatedData(
                                currentTargetDataSeries, newSeries);

                        double[] xArray = newDataSeriesContent.getDataX();
                        double[] yArray = newDataSeriesContent.getDataY();
                        for (int k = 0; k < xArray.length; k++)
                        {
                            // Infinity of either sign is checked directly; Double.toString yields
                            // "NaN", matched ignoring case.
                            // The break limits this to one message per array, and the series is
                            // still returned.
                            if (Double.isInfinite(xArray[k])
                                    || ((new Double(xArray[k])).toString())
                                            .equalsIgnoreCase("NAN"))
                            {
                                JOptionPane
                                        .showMessageDialog(
                                                null,
                                                "Some of the the parameters in Data Comaprison tab might have Inifnity/NAN values.");
                                break;
                            }
                        }
                        for (int k = 0; k < yArray.length; k++)
                        {
                            if (Double.isInfinite(yArray[k])
                                    || ((new Double(yArray[k])).toString())
                                            .equalsIgnoreCase("NAN"))
                            {
                                JOptionPane
                                        .showMessageDialog(
                                                null,
                                                "Some of the the parameters in Data Comaprison tab might might have Inifnity/NAN values.");
                                break;
                            }
                        }
                    }

                }
            }
            catch (SDKException sdke)
            {
                // 0 is JOptionPane.ERROR_MESSAGE. After the message and the log entry, null is
                // returned.
                JOptionPane
                        .showMessageDialog(
                                enclosingComp,
                                ResMgr
                                        .getMessage(CLASS, 69896,
                                                "Error constructing data series: {0}\nSee log for more details.",
                                                sdke.getLocalizedMessage()),
                                ResMgr.getMessage(CLASS, 6636,
                                        "Error Constructing Data Series"), 0);
                SysLog
                        .log(
                                3,
                                sdke,
                                ResMgr
                                        .getMessage(CLASS, 72130,
                                                "Error constructing data series in Data Matching component"));
                newSeries = null;
            }
        }

        return newSeries;

    }

    /**
     * Creates the wizard with the frame or dialog that contains the given
     * component as its parent.
     */
    public static DataSeriesWizard getInstance(JComponent enclosingComp, DataMatchingModel model,
            DMManager<DtComponent> manager, DataSeriesType dataSeriesType) throws SDKException
    {
        // Determine if the panel is contained
        // within a frame or dialog.
        Container parent = enclosingComp.getTopLevelAncestor();
        // The enclosing component must sit in a Frame or Dialog; any other top-level window fails
        // the cast.
        if (parent instanceof Frame)
            return new DataSeriesWizard((Frame)parent, model, manager, dataSeriesType);
        else
            return new DataSeriesWizard((Dialog)parent, model, manager, dataSeriesType);
    }
}
