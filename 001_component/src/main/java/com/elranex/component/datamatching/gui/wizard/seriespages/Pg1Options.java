/*
 * Shows the first wizard page for one axis, where the user picks how that axis's values are
 * supplied: from a text file, from an array parameter, or, on the X axis only, from a generated
 * interval. The inner OptionPanel keeps the chosen DataSourceType and swaps the About text
 * whenever a radio button fires its listener. When Next is pressed, goingToNext reads that choice,
 * builds the matching second page, initializes it and inserts it right after this page. When the
 * user comes back to this page, entering removes that page again. Both classes read the model's
 * shared simulation combo, and the panel hides it when it is built.
 */
package com.elranex.component.datamatching.gui.wizard.seriespages;

import com.elranex.common.gui.EPanel;
import com.elranex.common.gui.ETextArea;
import com.elranex.component.datamatching.api.source.DataSourceAxis;
import com.elranex.component.datamatching.api.source.DataSourceType;
import com.elranex.component.datamatching.gui.wizard.DataSeriesWizard;
import com.elranex.component.datamatching.gui.wizard.seriespages.file.Pg2File;
import com.elranex.component.datamatching.gui.wizard.seriespages.interval.Pg2Interval;
import com.elranex.component.datamatching.gui.wizard.seriespages.parameter.Pg2Param;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.sdk.gui.AbstractWizardPage;
import com.elranex.sdk.gui.EWizardException;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * First page of series wizard. Presents data source options to the user.
 */
public class Pg1Options extends SeriesWizardPage
{

    // Variables
    private static final long serialVersionUID = 1L;
    /**
     * This is the owner class passed to every ResMgr.getMessage call here and in the inner panel,
     * so all texts on this page are looked up under Pg1Options.
     */
    private static final transient Class<Pg1Options> CLASS =
        Pg1Options.class;
    private OptionPanel optionPanel;
    /**
     * This holds the page built on the last forward move. entering removes it when the user comes
     * back, so goingToNext can build a new page that matches a changed choice.
     */
    private AbstractWizardPage nextPage;
    /**
     * The axis sets the page title and whether the interval option is offered. It is also passed
     * on to whichever second page is built.
     */
    private DataSourceAxis dataSourceAxis;
    private DataMatchingModel model;

    /**
     * Constructor
     *
     * @param wizard current wizard
     * @param axis current axis
     */
    public Pg1Options(
            DataSeriesWizard wizard,
            DataSourceAxis axis,
            DataMatchingModel model)
    {
        // The axis string is passed as the argument for the {0} slot in the default title, e.g. "X
        // Data Source Options" when the axis prints as X.
        super(ResMgr.getMessage(CLASS, 45410, "{0} Data Source Options", 
            axis.toString()),
            wizard, model);
        dataSourceAxis = axis;
        this.model = model;
        // The fields must be set before this call, because OptionPanel reads the outer
        // dataSourceAxis while it builds its layout.
        initPage(model);
    }

    /*
     *  (non-Javadoc)
     * @throws EWizardException 
     * @see com.elranex
     * .sdk.gui.AbstractWizardPage#goingToNext()
     */
    @Override
    public boolean goingToNext() throws EWizardException
    {
        DataSourceType option = optionPanel.getSelectedOption();

        // OptionPanel hides this combo when it is built, so the check below only matters if other
        // code has made it visible again.
        JComboBox simulCombo = model.getValObj().getSimulationCombo();
        if (simulCombo.isVisible())
        {
            // If the combo still shows the placeholder entry, a message is shown and false is
            // returned, so the wizard stays on this page.
            if (simulCombo.getSelectedItem().equals(
                    ResMgr.getMessage(CLASS, 96596, "Select Target")))
            {
                JOptionPane.showMessageDialog(null, ResMgr.getMessage(CLASS,
                    69280, "Select a Valid Target"));
                return false;
            }

        }
        // FILE maps to Pg2File, ARRAY_1D to Pg2Param and INTERVAL to Pg2Interval. Any other value,
        // null included, returns false and adds no page.
        if (option == DataSourceType.FILE)
        {
            nextPage = new Pg2File(getOwnerWizard(), dataSourceAxis, model);
        } 
        else if (option == DataSourceType.ARRAY_1D)
        {
            nextPage = new Pg2Param(getOwnerWizard(), dataSourceAxis, model);
        } 
        else if (option == DataSourceType.INTERVAL)
        {
            nextPage = new Pg2Interval(getOwnerWizard(), dataSourceAxis, model);
        }
        else
        {
            return false;
        }

        // The new page is initialized with the owner wizard before it is inserted directly after
        // this page.
        nextPage.initialize(getOwnerWizard());
        getOwnerWizard().addPage(this, nextPage);

        return true;
    }

    /*
     *  (non-Javadoc)
     * @throws EWizardException 
     * @see com.elranex
     * .sdk.gui.AbstractWizardPage#isFinishable()
     */
    @Override
    public boolean isFinishable() throws EWizardException
    {
        // Finish is never allowed here, so every path must go on to a second page.
        return false;
    }

    /*
     *  (non-Javadoc)
     * @throws EWizardException 
     * @see
     * com.elranex.sdk.gui.AbstractWizardPage#entering(int)
     */
    @Override
    public boolean entering(int direction) throws EWizardException
    {
        // If we are going backwards, remove the next page
        if (direction == -1)
        {
            // A direction of -1 means the user came back from a later page. Dropping the page
            // built earlier lets the next goingToNext insert a fresh one for a possibly different
            // option.
            getWizard().removePage(nextPage);
        }
        return true;
    }

    /**
     * Initialize our panel
     * @param model
     */
    private void initPage(DataMatchingModel model)
    {
        // The panel starts with FILE selected, so getSelectedOption returns FILE until the user
        // clicks another button.
        optionPanel = new OptionPanel(model);

        setLayout(new BorderLayout());
        add(optionPanel, BorderLayout.CENTER);
    }

    /**
     * Option panel. Allows user to choose data source type.
     */
    private class OptionPanel extends JPanel
    {

        private static final long serialVersionUID = -3521291631108747408L;
        
        // Messages
        private final String FILE_MSG = 
            ResMgr.getMessage(CLASS, 88078, "     You can select a file " +
                    "and define how it is parsed to extract an array of" +
                    " values that will define the X data for the \"Target\".");
        
        private final String PARAM_MSG = 
            ResMgr.getMessage(CLASS, 93820, "     An array parameter can be " +
                    "created or specified that will contain the values for " +
                    "the new data set.");

        private final String INTERVAL_MSG = 
            ResMgr.getMessage(CLASS, 28834, "     You can specify the " +
                    "first value and the step value." +
                    " This will produce the correct number of values to " +
                    "correspond with the Y values.");

        // Variables
        private DataSourceType dataSourceType;
        /**
         * The description is a text area in label mode inside the About box. Only the defaults and
         * the listener change its text.
         */
        private ETextArea description;
        private ButtonGroup btnGroup;
        /**
         * The radio buttons are created in field initializers, so they already exist when the
         * constructor body runs initPanel.
         */
        private JRadioButton fileRadio =
            new JRadioButton(ResMgr.getMessage(CLASS, 53797,
                "Drive the values from a text file."));
        private JRadioButton paramRadio =
            new JRadioButton(ResMgr.getMessage(CLASS, 75091,
                "Use an array parameter for the values."));
        private JRadioButton intervalRadio =
            new JRadioButton(ResMgr.getMessage(CLASS, 50418,
                "Generate the values for a specified interval."));
        private DataMatchingModel model;

        /**
         * Constructor.
         * @param model
         */
        public OptionPanel(DataMatchingModel model)
        {
            this.model = model;
            initPanel(model);
        }

        /**
         * Figure out which option the user selected
         * @return data source type
         */
        public DataSourceType getSelectedOption()
        {
            return dataSourceType;
        }

        /**
         * Initialize our panel 
         * @param model
         */
        private void initPanel(DataMatchingModel model)
        {
            setLayout(new BorderLayout());

            // Add our action listener to the radio buttons
            fileRadio.addActionListener(optionListener);
            // Field initializers run before the constructor body, and that includes
            // optionListener, which is declared lower down. So the listener is not null when it is
            // attached here.
            paramRadio.addActionListener(optionListener);
            intervalRadio.addActionListener(optionListener);

            // Only one button of the group can be selected
            btnGroup = new ButtonGroup();
            btnGroup.add(fileRadio);
            btnGroup.add(paramRadio);
            btnGroup.add(intervalRadio);

            // The shared simulation combo is hidden here, but it is still added to the grid below.
            if (model != null)
                this.model.getValObj().getSimulationCombo().setVisible(false);

            // Selection panel
            EPanel temp = new EPanel();
            temp.setBorder(
                new TitledBorder(
                        new EtchedBorder(), 
                        ResMgr.getMessage(CLASS, 56414, "Select One")));
            temp.setLayout(new GridBagLayout());
            // Grid layout: the file button is in row 0, the param button in row 1 and the interval
            // button in row 2, all in column 0. The combo sits in column 5 of row 0, anchored
            // north-east.
            temp.add(
                fileRadio, 
                new GridBagConstraints(
                        0, 0, 1, 1, 1.0, 0.0, 
                        GridBagConstraints.NORTHWEST, 
                        GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
            temp.add(
                paramRadio, 
                new GridBagConstraints(
                        0, 1, 1, 1, 1.0, 0.0, 
                        GridBagConstraints.NORTHWEST,
                        GridBagConstraints.HORIZONTAL, 
                        new Insets(0, 0, 0, 0), 0, 0));

            temp.add(
                model.getValObj().getSimulationCombo(), 
                new GridBagConstraints(
                        5, 0, 1, 1, 1.0, 0.0, 
                        GridBagConstraints.NORTHEAST,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                        0, 0));

            // The interval button is only added for the X axis. On Y, the user can only reach the
            // file or param choice.
            if (dataSourceAxis == DataSourceAxis.X)
                temp.add(
                    intervalRadio, 
                    new GridBagConstraints(
                            0, 2, 1, 1, 1.0, 0.0, 
                            GridBagConstraints.NORTHWEST,
                            GridBagConstraints.HORIZONTAL, 
                            new Insets(0, 0, 0, 0), 0, 0));

            description = new ETextArea();
            description.setLabelMode();

            EPanel aboutPanel = new EPanel();
            aboutPanel.setBorder(
                    new TitledBorder(new EtchedBorder(), 
                            ResMgr.getMessage(CLASS, 33196, "About")));
            aboutPanel.setLayout(new BorderLayout());
            aboutPanel.add(description, BorderLayout.CENTER);

            // Set the defaults for the dialog
            btnGroup.setSelected(fileRadio.getModel(), true);
            // Selecting a button through the ButtonGroup does not fire its action listener, so the
            // default text and type are set here by hand to match the preselected file button.
            description.setText(FILE_MSG);
            dataSourceType = DataSourceType.FILE;

            // Add the overall panels
            add(temp, BorderLayout.NORTH);
            add(aboutPanel, BorderLayout.CENTER);
        }

        /**
         * Action listener for option panel
         */
        private transient ActionListener optionListener =
            new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e) 
                {
                    // Only the three radio buttons register this listener, so the final else
                    // branch stands for the interval button.
                    Object src = e.getSource();
                    if (src == fileRadio)
                    {
                        description.setText(FILE_MSG);
                        dataSourceType = DataSourceType.FILE;
                    } 
                    else if (src == paramRadio) 
                    {
                        description.setText(PARAM_MSG);
                        dataSourceType = DataSourceType.ARRAY_1D;
                    } 
                    else 
                    {
                        description.setText(INTERVAL_MSG);
                        dataSourceType = DataSourceType.INTERVAL;
                    }
                }
            };
    }
}
