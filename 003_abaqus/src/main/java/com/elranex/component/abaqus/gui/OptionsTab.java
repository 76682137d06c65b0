/*
 * Builds the Swing tab that edits a component's run-time options (command line, timeout,
 * output-file waits, logging) and design-time options (config file, include and parsing choices,
 * ODB extraction flags), and copies them between the widgets and the component's properties. The
 * constructor stages a copy of the component's parameters, builds the widgets, including two inner
 * panels, and fills the parameter chooser. loadParameters copies properties into widgets;
 * saveParameters writes them back and then adds the staged parameters to the component. The inner
 * panels create several outer fields (includeTensor, allFrameValues, sw2Abq, the Edit button), so
 * they must be built before those fields are read.
 */
package com.elranex.component.abaqus.gui;

import com.elranex.common.Util;
import com.elranex.common.gui.entryfields.IntegerTextField;
import com.elranex.common.gui.entryfields.RealNumberTextField;
import com.elranex.common.i18n.IString;
import com.elranex.common.io.IOUtil;
import com.elranex.component.abaqus.AbaqusEditor;
import com.elranex.component.abaqus.AbaqusEditorInterface;
import com.elranex.component.abaqus.util.SolidWorksAssociativeInterfaceUtility;
import com.elranex.desktop.sdk.gui.VariableChooserAddBean;
import com.elranex.desktop.sdk.gui.events.VariableListEvent;
import com.elranex.desktop.sdk.gui.events.VariableListListener;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.gui.TextAndParameterPaneBean;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.metamodel.exceptions.MetaModelException;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtElementNotFoundException;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.preferences.Preference;
import com.elranex.sdk.resmgr.IconMgr;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.VarElementNotFoundException;
import com.elranex.sdk.vars.VarIllegalArgumentException;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;
import com.elranex.sdk.vars.VariableUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.filechooser.FileFilter;

/**
 * This class creates the GUI elements used for specifying the configuration of the component.
 * This includes things like the command line, timeout and wait options, the config file and ODB extraction options.
 * 
 */

public class OptionsTab extends JPanel implements ActionListener 
{
    private static final long serialVersionUID = 1L;

    //ResMgr class, reference for internationalization
    private static final transient Class<OptionsTab> CLASS = OptionsTab.class; 

    //Editor hosting this tab
    private AbaqusEditorInterface parent;

    /**
     * Timeout entry in seconds; getTimeout and setTimeout convert to and from the millisecond
     * value stored in the component.
     */
    private IntegerTextField txtTimeout;
    private JTextField txtCmd;
    /**
     * Command-line editor into which chooser parameters are inserted; its text is the command
     * returned by getAbaqusCmd and stored in the cmdProp property.
     */
    private TextAndParameterPaneBean commandLineArgsArea;
    /**
     * Chooser listing the component's current parameters; its New button raises the ADD event
     * handled in initialize, which stages the new parameter.
     */
    private VariableChooserAddBean paramChooser;
    /**
     * Inserts the chooser's selection, or a newly created parameter for a typed path, into the
     * command line; handled by actionPerformed.
     */
    private JButton addParamBtn = new JButton();

    /**
     * Component whose parameter list is copied, searched and extended; it is set in the
     * constructor before updateParmLists runs.
     */
    private DtComponent dtComponent = null;
    /**
     * Parameters staged for the component: it starts as a copy of the component's list, gains
     * entries through addNewParameter, is added to the component by saveParameters wherever no
     * same-named parameter exists, and is emptied by cancel.
     */
    private Set<DtVariable> varList;

    private JScrollPane scrollPane;

    /**
     * Config file path as typed or browsed; getConfigPath strips quotes and saveParameters
     * compares it with the stored preference.
     */
    private JTextField txtConfigPath;
    /**
     * Maximum wait in seconds, enabled only while chkWait is checked; 0 means no maximum, per its
     * tooltip.
     */
    private IntegerTextField txtWaitMax;
    /**
     * Extra wait in seconds after the output file appears, enabled together with txtWaitMax by
     * chkWait.
     */
    private JTextField txtAdditionalWait;
    private JCheckBox chkWait;
    private JButton btnBrowseConfig;
    private JButton btnBrowseCmd;
    /**
     * Edit button for the SAI geometry file list; created and enabled by OutputStreamsPanel
     * according to the sw2Abq check box.
     */
    private JButton btnShowSelectedSWgeometry;
    private JComboBox includeOptions;
    private JComboBox outputFileParsingOptions;
    private JLabel outputFileParseLable;
    /**
     * Stored as the inpInModel property.
     */
    private JCheckBox filesInModel;
    /**
     * Stored as the catParams property.
     */
    private JCheckBox extractCATIAParams;
    /**
     * Stored as the saveOutDB property.
     */
    private JCheckBox saveFiles;
    /**
     * Stored as the ignoreErrors property.
     */
    private JCheckBox ignoreErrors;
    /**
     * Created inside OutputOptionsPanel.initialize and enabled there only while the Field check
     * box is selected.
     */
    private JCheckBox allFrameValues;

    /**
     * Extraction-options panel; isEngMinSelected and related getters read its widgets directly, so
     * it must exist before they are called.
     */
    private OutputOptionsPanel ooPanel;
    /**
     * Logging and SAI panel; it creates sw2Abq, so isSw2AbqSelected depends on it having been
     * built.
     */
    private OutputStreamsPanel osPanel;

    /**
     * Config path text as of the previous saveParameters; null until the first save, so on the
     * first save the prompt depends only on the comparison with the preference.
     */
    private String lastConfigPath = null;

    /**
     * Created and first loaded from the component by OutputOptionsPanel.initialize; its enabled
     * state follows the Field check box.
     */
    private JCheckBox includeTensor;
    
    /**
     * SAI check box, created by OutputStreamsPanel.initialize and stored under the sw2Abq property
     * tag.
     */
    private JCheckBox sw2Abq;

    /**
     * Constructor
     * @param dtComponent
     * @param parent
     */
    public OptionsTab(final DtComponent dtComponent, final AbaqusEditorInterface parent)
    {
        super();
        // parent must be assigned before initialize, because initialize and the inner panels'
        // constructors call parent.getComponent.
        this.parent = parent;
        try
        {
            // The set is created before the list is read, so if getParameterList throws, varList
            // is still an empty, usable set.
            this.varList = new HashSet<DtVariable>(); // create copy of list
            this.varList.addAll(getParamsList(dtComponent));            
        }
        catch (DtModelException e)
        {
            SysLog.log(3, e, ResMgr.getMessage(CLASS, 99745, "Error while creating copy of unmodifiable parameter list of component."));
        }
        // Assigned after the copy because getParamsList receives the argument directly;
        // updateParmLists below reads this field, so the assignment must precede it.
        this.dtComponent = dtComponent;

        initialize();

        // Fills the chooser only after every widget exists; widget values are not loaded here but
        // by loadParameters.
        updateParmLists();
    }
    
    public boolean getIncludeTensor()
    {
        // A disabled check box (Field extraction off) reports false even if it is still checked,
        // so callers see only effective choices.
        if (includeTensor.isEnabled())
        {
            return includeTensor.isSelected();
        }
        else
        {
            return false;
        }
    }
    
    public void setIncludeTensor(JCheckBox includeTensor)
    {
        this.includeTensor = includeTensor;
    }
    
    /**
     * Returns if Engineering Min is enabled and selected
     * @return
     */
    public boolean isEngMinSelected()
    {
        // Both checks together mean a box left checked while Field extraction is off counts as not
        // selected.
        return ((ooPanel.engMin.isEnabled()) && (ooPanel.engMin.isSelected()));
    }
    
    /**
     * Returns if Engineering Max is enabled and selected
     * @return
     */
    public boolean isEngMaxSelected()
    {
        return ((ooPanel.engMax.isEnabled()) && (ooPanel.engMax.isSelected()));
    }
    
    public String getEngMinMaxTensorVal()
    {
        // Returns the percentage text only while the field is enabled, i.e. Field is on and engMin
        // or engMax is selected; otherwise "" is returned.
        if ((ooPanel.engMinMaxField.isEnabled()) && (!ooPanel.engMinMaxField.getText().equals("")))
        {
            return ooPanel.engMinMaxField.getText();
        }
        else
        {
            return "";
        }
    }
    
    /**
     * Initialize the GUI elements
     */
    private void initialize()
    {
        // The run-time panel goes to NORTH and the design-time block (config row plus extraction
        // panel) to CENTER, so run-time options appear first.
        this.setLayout(new BorderLayout());        
        JPanel runTimePanel = new JPanel();
        runTimePanel.setBorder(BorderFactory.createTitledBorder(ResMgr.getMessage(CLASS, 99691, "Run Time Options")));
        runTimePanel.setLayout(new BoxLayout(runTimePanel, BoxLayout.Y_AXIS));

        JPanel centerPanel = new JPanel();
        centerPanel.setLayout(new BorderLayout());

        ooPanel = new OutputOptionsPanel();
        // Building OutputOptionsPanel creates includeTensor and allFrameValues, and building
        // OutputStreamsPanel creates sw2Abq and the Edit button; later layout and getters use
        // those fields, so both are built here before anything else.
        osPanel = new OutputStreamsPanel();

        // Returning false from both scrollable-tracking methods makes the editor keep its own size
        // instead of shrinking to the viewport, so the always-on horizontal scroll bar can scroll
        // long command lines.
        commandLineArgsArea = new TextAndParameterPaneBean()
                {
                    private static final long serialVersionUID = 1L;

                    public boolean getScrollableTracksViewportWidth()
                    {
                        return false;
                    }

                    public boolean getScrollableTracksViewportHeight()
                    {
                        return false;
                    }
                };
        commandLineArgsArea.setToolTipText(ResMgr.getMessage(CLASS, 99746, "Enter the command line as you would type it at the console prompt.\nUse double-quotes to quote arguments that contain spaces."));
        // The 5000-pixel width keeps the command on a single line inside the scroll pane; the
        // height of 25 matches the single visible row.
        commandLineArgsArea.setPreferredSize(new Dimension(5000, 25));
        commandLineArgsArea.setMinimumSize(new Dimension(5000, 25));

        scrollPane = new JScrollPane();
        scrollPane.getViewport().add(commandLineArgsArea);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        // Vertical scrolling is turned off because the editor is one row high; only horizontal
        // scrolling is needed.
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        scrollPane.setPreferredSize(new Dimension(100, 40));
        scrollPane.setMinimumSize(new Dimension(50, 40));

        chkWait = new JCheckBox(ResMgr.getMessage(CLASS, 7560, "Wait for Output File"));
        // Keeps the two wait fields usable only while waiting is checked; setWaitMax and
        // setAdditionalWait apply the same rule when values are loaded.
        chkWait.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                txtWaitMax.setEnabled(chkWait.isSelected());
                txtAdditionalWait.setEnabled(chkWait.isSelected());
            }
        });

        txtWaitMax = new IntegerTextField(5);
        txtWaitMax.setToolTipText(ResMgr.getMessage(CLASS, 83833, "Maximum wait time after Abaqus execution finishes for the Abaqus output file.\nThis is particularly relevant for batch queue execution (0 means no maximum wait time)."));

        txtAdditionalWait = new IntegerTextField(2);
        txtAdditionalWait.setToolTipText(ResMgr.getMessage(CLASS, 81646, "Additional time after the output file is found to allow for the file transfer to finish."));

        txtConfigPath = new JTextField(100);
        txtConfigPath.setToolTipText(ResMgr.getMessage(CLASS, 98970, "Configuration file defining inputs to be parsed and outputs to be extracted."));
        // Runs when Enter is pressed in the config path field: the stored preference is first
        // reset to the default config file under the install directory if it is empty or names a
        // missing file, then the user may copy the typed path into it.
        txtConfigPath.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    final Preference configFilePathPref = MetaModelManager.instance().lookupMetaModel("com.elranex.component.Abaqus").getPreferences().getPreference("Config Path");
                    // An empty preference or one naming a nonexistent file is replaced so that the
                    // preference never points at nothing, even if the user declines below.
                    if( ((configFilePathPref.getAsString()).equals("")) || ! (new File(configFilePathPref.getAsString()).exists()) )
                    {
                        configFilePathPref.setValue(System.getProperty("fiper.system.installpath") + File.separatorChar + "reffiles" + 
                                File.separatorChar + "SMAFIPconfig" + File.separatorChar + "AbqConfig.txt");
                    }
                    // Only a Yes answer changes the preference; any other answer leaves the value
                    // set above.
                    if(JOptionPane.showOptionDialog(null, ResMgr.getMessage(CLASS, 15885, "Abaqus config file line was changed.  Do you want to update the component preference?"), 
                            ResMgr.getMessage(CLASS, 44867,"Select an Option"), JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE,
                            null, null, null) == JOptionPane.YES_OPTION)
                    {
                        configFilePathPref.getValueObj().setValue(txtConfigPath.getText());
                    }
                }
                catch (Exception ex)
                {
                    // Any failure (meta-model lookup, preference access) is logged and the field
                    // keeps the typed text.
                    SysLog.log(3, ex, ResMgr.getMessage(CLASS, 26076, "Error while updating config file location"));
                }
            }
        });
        btnBrowseConfig = new JButton(ResMgr.getMessage(CLASS, 35965, "Browse..."));
        btnBrowseConfig.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                handleBrowseButton(e);
            }
        });

        // Both Browse buttons use fileBrowser, so the command browser also filters for .txt files
        // and starts from the config path folder.
        btnBrowseCmd = new JButton(ResMgr.getMessage(CLASS, 35965, "Browse..."));
        btnBrowseCmd.setToolTipText(ResMgr.getMessage(CLASS, 52646, "Browse for the Abaqus command file."));
        btnBrowseCmd.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                handleBrowseCmdButton(e);
            }
        });


        txtTimeout = new IntegerTextField(2, false);
        txtTimeout.setToolTipText(ResMgr.getMessage(CLASS, 48228, "Seconds of wall-clock time this component is allowed to execute.\nAfter this time the component will be interrupted and either \nretried or the workflow will be failed."));
        // includeOptions lists PROMPT, INCLUDE and NOINCLUDE in that order; setIncludeOpt selects
        // by matching one of these values, and getIncludeOpt returns the selected item's text.
        includeOptions = new JComboBox();
        outputFileParsingOptions = new JComboBox();
        includeOptions.addItem(AbaqusEditor.PROMPT);
        includeOptions.addItem(AbaqusEditor.INCLUDE);
        includeOptions.addItem(AbaqusEditor.NOINCLUDE);
        includeOptions.setToolTipText(ResMgr.getMessage(CLASS, 30027, "Applicable only when an inp file is the reference input file"));
        // The two parsing choices are stored by their text in OutputFileParseOpt and restored with
        // setSelectedItem.
        outputFileParsingOptions.addItem(AbaqusEditor.PARSE_SINGLE);
        outputFileParsingOptions.addItem(AbaqusEditor.PARSE_ALL);
        outputFileParsingOptions.setToolTipText(ResMgr.getMessage(CLASS, 89838, "Applicable only when a cae file is the reference input file"));
        outputFileParseLable = new JLabel(ResMgr.getMessage(CLASS, 54648, "Output File Parsing Options:"));
        JLabel includeLabel = new JLabel(ResMgr.getMessage(CLASS, 54204, "Include Options:"));
        filesInModel = new JCheckBox(ResMgr.getMessage(CLASS, 27346, "Store Input File in Model"));
        extractCATIAParams = new JCheckBox(ResMgr.getMessage(CLASS, 99683, "Extract CATIA V5 parameters"));
        saveFiles = new JCheckBox(ResMgr.getMessage(CLASS, 59432, "Save Output File to Database"));
        ignoreErrors = new JCheckBox(ResMgr.getMessage(CLASS, 21993, "Ignore ERROR and extract results"));
        this.paramChooser = new VariableChooserAddBean();
        // The chooser's own Add button is hidden; addParamBtn inserts the selection into the
        // command line instead.
        paramChooser.showAddButton(false);
        // Allow new parameters to be created.
        paramChooser.showNewButton(true);
        // Reacts to chooser list changes; only event type 0, the ADD event raised by the New
        // button, is handled, and other event types are ignored.
        paramChooser.addVariableListListener(new VariableListListener()
        {
            public final void variableListChanged(final VariableListEvent evt)
            {
                // Add button only generates ADD event.
                // New button only generates ADD event.
                // Event type 0 is the ADD event.
                if (evt.getEventType() == 0)
                {
                    try
                    {
                        // Chooser will show root variables, so make sure
                        // we're adding the true root parent of the selection.
                        DtVariable var = (DtVariable)evt.getVariable().getRootVariable();
                        // The chooser's selection may be a member deep inside an aggregate;
                        // staging its root keeps varList holding top-level parameters only,
                        // matching what dtComponent.addParameter expects in saveParameters.
                        addNewParameter(var);
                    }
                    catch (DtModelException ex)
                    {
                        // Errors while resolving the root variable are shown to the user; nothing
                        // is staged in that case.
                        ExceptionHandler.showSystemError(OptionsTab.this, ex, new IString(CLASS, 99756, "Error processing list change event."));
                    }
                }
            }
        });

        addParamBtn.setToolTipText(ResMgr.getMessage(CLASS, 99747, "Add parameters to the argument list"));
        addParamBtn.setIcon(IconMgr.getIcon( OptionsTab.class, "com/elranex/component/abaqus/gui/resources/addParameter.gif"));

        // The tab itself handles this button; actionPerformed compares the event source with
        // addParamBtn.
        addParamBtn.addActionListener(this);

        // Four rows (command, parameter, timeout, wait) are stacked vertically; the fixed
        // horizontal struts line up each row's entry widget after its label.
        JPanel commandPanel = new JPanel();
        commandPanel.setLayout(new BoxLayout(commandPanel, BoxLayout.X_AXIS));
        commandPanel.add(Box.createHorizontalStrut(10));
        commandPanel.add(new JLabel(ResMgr.getMessage(CLASS, 46819, "Abaqus Command:")));
        commandPanel.add(Box.createHorizontalStrut(5));
        commandPanel.add(scrollPane);

        JPanel paramPanel = new JPanel();
        paramPanel.setLayout(new BoxLayout(paramPanel, BoxLayout.X_AXIS));
        paramPanel.add(Box.createHorizontalStrut(10));
        paramPanel.add(new JLabel(ResMgr.getMessage(CLASS, 99748, "Parameter:")));
        paramPanel.add(Box.createHorizontalStrut(51));
        paramPanel.add(paramChooser);
        paramPanel.add(addParamBtn);

        JPanel timeoutPanel = new JPanel();
        timeoutPanel.add(Box.createHorizontalStrut(10));
        timeoutPanel.setLayout(new BoxLayout(timeoutPanel, BoxLayout.X_AXIS));
        timeoutPanel.add(new JLabel(ResMgr.getMessage(CLASS, 41717, "Time Out:")));
        timeoutPanel.add(Box.createHorizontalStrut(59));
        timeoutPanel.add(txtTimeout);
        timeoutPanel.add(Box.createHorizontalStrut(5));
        timeoutPanel.add(new JLabel(ResMgr.getMessage(CLASS, 56884, "(seconds)")));
        timeoutPanel.add(Box.createHorizontalStrut(17));

        JPanel waitPanel = new JPanel();
        waitPanel.setLayout(new BoxLayout(waitPanel, BoxLayout.X_AXIS));
        waitPanel.add(Box.createHorizontalStrut(5));
        waitPanel.add(chkWait);
        waitPanel.add(Box.createHorizontalStrut(20));
        waitPanel.add(new JLabel(ResMgr.getMessage(CLASS, 68050, "Max Wait:")));
        waitPanel.add(Box.createHorizontalStrut(5));
        waitPanel.add(txtWaitMax);
        waitPanel.add(Box.createHorizontalStrut(5));
        waitPanel.add(new JLabel(ResMgr.getMessage(CLASS, 56884, "(seconds)")));
        waitPanel.add(Box.createHorizontalStrut(20));
        waitPanel.add(new JLabel(ResMgr.getMessage(CLASS, 83466, "Additional Wait:")));
        waitPanel.add(Box.createHorizontalStrut(5));
        waitPanel.add(txtAdditionalWait);
        waitPanel.add(Box.createHorizontalStrut(5));
        waitPanel.add(new JLabel(ResMgr.getMessage(CLASS, 56884, "(seconds)")));
        waitPanel.add(Box.createHorizontalStrut(17));

        // The logging panel shares a row with the save-to-database and ignore-errors boxes;
        // wrapping at WEST keeps that row left-aligned instead of stretched.
        JPanel osPanelHolder = new JPanel(new BorderLayout());
        osPanelHolder.add(osPanel, BorderLayout.CENTER);
        JPanel streamsPanelWrap = new JPanel(new BorderLayout());

        JPanel saveOptionsPanel = new JPanel();
        saveOptionsPanel.setLayout(new BoxLayout(saveOptionsPanel, BoxLayout.X_AXIS));
        saveOptionsPanel.add(Box.createHorizontalStrut(5));
        saveOptionsPanel.add(saveFiles);
        saveOptionsPanel.add(ignoreErrors);
        saveOptionsPanel.add(osPanelHolder);

        streamsPanelWrap.add(saveOptionsPanel, BorderLayout.WEST);

        runTimePanel.add(commandPanel);
        runTimePanel.add(Box.createVerticalStrut(5));
        runTimePanel.add(paramPanel);
        runTimePanel.add(Box.createVerticalStrut(5));
        runTimePanel.add(timeoutPanel);
        runTimePanel.add(Box.createVerticalStrut(5));
        runTimePanel.add(waitPanel);
        runTimePanel.add(Box.createVerticalStrut(5));
        runTimePanel.add(streamsPanelWrap);

        // Design-time rows use grid rows 0, 1, 4, 6 and 7; empty rows take no space, so the gaps
        // have no visible effect.
        JPanel designTimePanel = new JPanel(new GridBagLayout());
        designTimePanel.setBorder(BorderFactory.createTitledBorder(ResMgr.getMessage(CLASS, 99692, "Design Time Options")));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.insets.left = 10;
        gbc.insets.right = 10;
        gbc.insets.top = 3;
        gbc.insets.bottom = 3;

        gbc.gridx = 0;
        gbc.gridy = 0;
        designTimePanel.add(new JLabel(ResMgr.getMessage(CLASS, 73566, "Config File:")), gbc);
        gbc.gridx = 1;
        // Only the path field gets horizontal weight, so it absorbs extra width while the label
        // and Browse button keep their preferred sizes.
        gbc.weightx = 20.0;
        designTimePanel.add(txtConfigPath, gbc);
        gbc.weightx = 0.0;
        gbc.gridx = 2;
        designTimePanel.add(btnBrowseConfig, gbc);

        gbc.gridx = 0;
        gbc.gridy = 1;
        designTimePanel.add(includeLabel, gbc);
        gbc.gridx = 1;
        designTimePanel.add(includeOptions, gbc);

        gbc.gridx = 0;
        gbc.gridy = 4;
        designTimePanel.add(outputFileParseLable, gbc);
        gbc.gridx = 1;
        designTimePanel.add(outputFileParsingOptions, gbc);

        gbc.gridy = 6;
        gbc.gridx = 0;
        designTimePanel.add(filesInModel, gbc);
        gbc.gridx = 0;
        gbc.gridy = 7;
        designTimePanel.add(extractCATIAParams, gbc);

        JPanel designWrap = new JPanel();
        designWrap.setLayout(new BorderLayout());
        designWrap.add(designTimePanel, BorderLayout.NORTH);
        // The extraction panel sits under the design-time grid at WEST so its check boxes keep
        // their natural width.
        designWrap.add(ooPanel, BorderLayout.WEST);
        centerPanel.add(designWrap, BorderLayout.NORTH);

        add(centerPanel, BorderLayout.CENTER);

        add(runTimePanel, BorderLayout.NORTH);

        // Give design-time section a reasonable size.
        designTimePanel.setPreferredSize(new Dimension(80, 160));

        // If the command line is empty, get a reasonable default from the preferences
        try
        {
            // The command is taken from the preference only when cmdProp is empty and keepCmd is
            // false; saveParameters sets keepCmd to true, so once the tab has been saved an empty
            // command is no longer refilled from the preference.
            DtComponent comp = parent.getComponent();
            DtScalarVariable keepCmd = (DtScalarVariable)comp.getProperty("keepCmd");
            DtScalarVariable cmdProp = (DtScalarVariable)comp.getProperty("cmdProp");
            
            if(cmdProp.getValueObj().getAsString().equals("") && keepCmd.getValueObj().getAsBoolean() == false)
            {   
            	// get value from preferences
	            String result = MetaModelManager.instance().lookupMetaModel("com.elranex.component.Abaqus")
	                    .getPreferences().getPreference("Abaqus Command").getAsString();
	            
	            // On Windows a preference such as "abaqus job=x" becomes "abaqus.bat job=x"; the
	            // trailing space in the test ensures a leading word such as "abaqus2" is not
	            // touched.
	            if(Util.isWindowsPlatform() && (result.startsWith("abaqus ")) )
	            {
	                // replaceFirst only changes the first occurrence, which the startsWith test
	                // guarantees is the leading command word.
	                result = result.replaceFirst("abaqus", "abaqus.bat");
	                cmdProp.getValueObj().setValue(result);
	            }
	            else
	            {
	                cmdProp.getValueObj().setValue(result);
	            }
            }
        }
        catch (DtModelException e)
        {
            // Model and variable errors are only printed, so the tab still opens with whatever
            // command cmdProp already holds.
            e.printStackTrace();
        }
        catch (VariableException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Get the list of parameters associated with the current component
     * @param dtComponent
     * @return
     * @throws DtModelException
     */
    private List<DtVariable> getParamsList(DtComponent dtComponent) throws DtModelException
    {
        // Returns the component's live list; callers that need to keep entries copy it, as the
        // constructor does into varList.
        return dtComponent.getParameterList();
    }

    /**
     * Checks to see if variable already present in ArrayList or not
     * @param parmList
     * @param varDef
     * @return
     */
    private boolean isVarPresentInVarList(List<DtVariable> parmList, DtVariable varDef)
    {
        // Parameters match by name alone, not by identity; the whole list is scanned and an empty
        // list gives false.
        boolean flag = false;
        Iterator<DtVariable> it = parmList.iterator();
        while (it.hasNext())
        {
            DtVariable var = it.next();
            if (var.getName().equals(varDef.getName()))
            {
                flag = true;
            }            
        }
        return flag;
    }

    /**
     * Manages user actions initiated by the buttons on the panel.
     */
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // Events from other sources are ignored; any exception raised while adding is shown in
            // an error dialog instead of propagating to Swing.
            if (e.getSource() == addParamBtn)
            {
                buttonAddArg_actionPerformed();
            }
        }
        catch (Exception ex)
        {
            ExceptionHandler.showError(this, ex, new IString(CLASS, 99757, "Unable to process add parameter action."), new IString(CLASS, 99758, "Error Processing Add Parameter Action"));
        }
    }

    /**
     * Executes whenever the action occurs on the "addParamBtn"
     */
    private void buttonAddArg_actionPerformed()
    {
        // A null reference means nothing in the chooser's list was picked, so the typed name
        // decides between a warning and creating a new parameter.
        VariableReference varRef = this.paramChooser.getSelectedVariable();
        // Trim whitespace in case user typed full name.
        // TODO is that what the user meant to do?
        String path = this.paramChooser.getVariableName().trim();
        if (varRef == null)
        {
            // With neither a selection nor typed text, only a warning is shown and nothing
            // changes.
            if (path.length() == 0)
            {
                JOptionPane.showMessageDialog(this, ResMgr.getMessage(CLASS, 99749, "A parameter must be selected"), ResMgr.getMessage(CLASS, 99750, "Warning"), JOptionPane.WARNING_MESSAGE);
            }
            else
            {
                try
                {
                    // assume real
                    // TODO use scalar combo box if this becomes an option
                    createParameterFromPath(path, "com.elranex.datatype.Real", 1);
                    // The text is inserted only after the parameter was created without error, so
                    // the command never references a name that failed to be created.
                    commandLineArgsArea.insertParameter(path);
                }
                catch (Exception ex)
                {
                    // Creation errors (bad punctuation, array element paths, a non-aggregate
                    // parent) appear with the path and the exception message, and the command line
                    // is unchanged.
                    JOptionPane.showMessageDialog(this, ResMgr.getMessage(CLASS, 99751, "Unable to create parameter {0}.\n{1}", new Object[]{path, ex.getMessage()}), ResMgr.getMessage(CLASS, 99752, "Error"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }
        else
        {
            String name = this.paramChooser.getVariableName();
            VariableReference paramRef = this.paramChooser.getSelectedVariable();
            // Only scalars (structure 1) may go on the command line; aggregates and arrays are
            // refused with a message, while a scalar member or array element passes this check.
            try
            {
                // structure 1 is scalar
                if (paramRef.getStructure() != 1)
                {
                    showError(ResMgr.getMessage(CLASS, 99753, "Cannot add an aggregate or array variable to the command line.\nYou can add an array element or (scalar) aggregate member."));
                    return;
                }
                else
                {
                    // Inserts the chooser's displayed name rather than the reference, so the
                    // command line holds the parameter's path text.
                    commandLineArgsArea.insertParameter(name);
                }
            }
            catch (Exception ex)
            {
                ExceptionHandler.showSystemError(this, ex, new IString(CLASS, 99754, "Failed to add parameter {0} to the command line.", name));
            }
            // Focus returns to the command editor only when an existing parameter was selected;
            // the typed-path branch leaves focus where it was.
            commandLineArgsArea.requestFocus();
        }
    }


    /**
     * Show a non i18n error message
     * @param message
     */
    private void showError(String message)
    {
        // The message is shown as given and the title is the fixed English word "Error"; callers
        // pass an already localized message.
        JOptionPane.showMessageDialog(
                this, message, "Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Adds the parameter selected to the ArrayList and inserts into the component.
     * @param var
     */
    private void addNewParameter(DtVariable var)
    {
    	try
    	{
            // A null variable or a null staging set makes the call do nothing.
            if (null != var && null != this.varList)
            {
                // New parameters are only staged in varList. If the component already holds
                // another parameter of the same name, it is taken out of the component so that the
                // staged one is what saveParameters adds back. The component's own parameter (the
                // root of a member just made under an existing aggregate) stays. On failure the
                // staged entry is dropped again.
                this.varList.add(var);

                // Once checked in the OK Method, the entry from the VarList is added to the component.
                List<DtVariable> comp = getParamsList(this.dtComponent);
                // A same-named entry that is the very object returned by getParameter is left
                // alone; only a different object with that name is removed, so saveParameters
                // later adds the staged object instead.
                if (isVarPresentInVarList(comp, var) && this.dtComponent.getParameter(var.getName()) != var)
                {
                    this.dtComponent.removeParameter(var);
                }
            }
    	}
    	catch (Exception e)
    	{
    		// Undoes the staging step so a failed addition does not reach saveParameters.
    		this.varList.remove(var);
    		ExceptionHandler.showSystemError(this, e, new IString(CLASS, 99759, "Addition of New Parameter Failed"));
    	}
    }

    /**
     * Creates a scalar for a typed path: if the path splits into one part it is staged as a new
     * top-level parameter; otherwise the leading parts name an aggregate chain, found or created
     * by findOrCreateAggregate, and the scalar becomes a member of the last aggregate. For parts
     * {a, b, c}, a and b must be or become aggregates and c is the new scalar.
     */
    private void createParameterFromPath(String path, String type, int aggIoMode)
        throws VariableException, DtModelException
    {
        DtScalarVariable scalarVar = null;
        // split path into parent and name
        String[] parts = VariableUtil.splitVariablePath(path);
        // A null split result means the path text could not be parsed, and nothing is created.
        if (parts == null)
        {
            throw new VarIllegalArgumentException(new IString(CLASS, 99760, "The parameter name \"{0}\" is not valid.  Check the punctuation.", path));
        }
        // is the path for a parameter that is an array?
        if (VariableUtil.extractArrayIndexes(parts) != null)
        {
            // Any array index in the path is refused: elements can only be used after the array
            // parameter itself exists.
            throw new VarIllegalArgumentException(new IString(CLASS, 99761, "You must create the array parameter first, before using an element of the array."));
        }

        // The scalar gets the last path part as its name and no value or units; it is attached to
        // the model below.
        scalarVar = DtModelManager.createScalarVariable(parts[parts.length - 1], // name
                                                   type, // type
                                                   1, // structure (scalar)
                                                   aggIoMode, // IO mode
                                                   null, // value (no default value)
                                                   null); // units
        // A one-part path has no parent, so the scalar goes straight into varList through
        // addNewParameter.
        if (parts.length == 1)
        {
            addNewParameter(scalarVar);
        }
        else
        {
            // Every part but the last is guaranteed to be an aggregate once this returns, so
            // addMember is called on the deepest one.
            DtAggregateVariable parent = findOrCreateAggregate(parts, aggIoMode);
            parent.addMember(scalarVar);
        }

    }

    /**
     * Walks every path part except the last, reusing existing aggregates and creating missing ones
     * with the given IO mode, and returns the deepest; with a one-part path the loop does not run
     * and null is returned.
     */
    private DtAggregateVariable findOrCreateAggregate(String[] path, int aggIoMode)
        throws VariableException, DtModelException
    {
        DtAggregateVariable prevParent = null;
        for (int nn = 0; nn < path.length - 1; nn++)
        {
            DtVariable var = null;
            try
            {
                // The first level is looked up among the component's parameters, deeper levels
                // among the previous aggregate's members.
                if (prevParent == null)
                {
                    var = this.dtComponent.getParameter(path[nn]);
                }
                else
                {
                    var = prevParent.getDtMember(path[nn]);
                }
            }
            catch (VarElementNotFoundException e)
            {
                // Do nothing. Variable will be created below.
            }
            catch (DtElementNotFoundException e)
            {
                // Do nothing. Variable will be created below.
            }
            
            // Only at the first level is the staged set searched, so a root aggregate created
            // earlier but not yet saved is reused instead of duplicated; with several same-named
            // entries the last one met wins.
            if (var == null && prevParent == null)
            {
                for (DtVariable staged : this.varList)
                {
                    if (staged.getName().equals(path[nn]))
                    {
                        var = staged;
                    }
                }
            }
            
            // A part that exists neither in the model nor in varList is created as an aggregate
            // with structure 1.
            if (var == null)
            {
                var = DtModelManager.createAggregateVariable(path[nn],
                                                        1, // aggregates
                                                           // are only
                                                           // scalar
                                                        aggIoMode);
                // A new root aggregate is staged in varList, while a new nested one is attached
                // directly to its parent aggregate.
                if (nn == 0)
                {
                    addNewParameter(var);
                }
                else
                {
                    prevParent.addMember(var);
                }
            }
            else
            {
                // An existing part that is not an aggregate cannot hold members, so the whole path
                // is refused with the full path and the offending part named.
                if (var instanceof DtAggregateVariable)
                {
                    // OK
                }
                else
                {
                    throw new VarIllegalArgumentException(new IString(CLASS, 99762, "Variable {0} cannot be created.  Parent variable {1} is not an Aggregate", new Object[] { VariableUtil.getVariablePathAsString(Arrays.asList(path)), path[nn] }));
                }
            }
            // The cast is valid on every path to this point: var is either a found aggregate or
            // one just created.
            prevParent = (DtAggregateVariable)var;
        }
        return prevParent;
    }

    /**
     * Updates the VariableChooseBean Lists
     */
    public void updateParmLists()
    {
        try
        {
            // The chooser is filled only from the component's own list, so staged entries not yet
            // added to the component do not appear in it.
            List comp = getParamsList(this.dtComponent);
            paramChooser.clearSelection();
            paramChooser.setVariableList(comp);
            // Turns off the chooser's parameter-file view options, as its trailing comment says.
            paramChooser.setViewOptionsEnable(false); // hide param file options
        }
        catch (Exception e)
        {
            // Failures are only logged and the chooser keeps its previous contents.
            SysLog.log(3, e, ResMgr.getMessage(CLASS, -1, "Error while updating ChooserAddBean"));
        }
    }

    /**
     * Reset the Command String in case of a cancel from Component Setup Assistant.
     */
    public void cancel()
    {
        try
        {
            // Drops every staged parameter so nothing reaches the component, then restores the
            // editor to the command stored in cmdProp.
            varList.clear();
            setAbaqusCommand(((DtScalarVariable)dtComponent.getProperty("cmdProp")).getValueObj().getAsString());
        }
        catch (DtModelException e)
        {
            SysLog.log(3, e, ResMgr.getMessage(CLASS, 99763, "Error during cancel call"));
        }
        catch (VariableException e)
        {
            SysLog.log(3, e, ResMgr.getMessage(CLASS, 99763, "Error during cancel call"));
        }
    }

    /**
     * Persist the parameters
     */
    public void saveParameters()
    {
        DtComponent comp;
        try
        {
            // Each property is written in turn; the first model or variable exception skips the
            // remaining properties and the config and oldjob steps, but the inner panels and
            // staged parameters below are still saved.
            comp = parent.getComponent();

            DtScalarVariable scalar;

            scalar = (DtScalarVariable)comp.getProperty("keepCmd");
            // Marks the command as set by the user, which stops initialize from refilling an empty
            // command from the preference.
            scalar.getValueObj().setValue(true);


            scalar = (DtScalarVariable)comp.getProperty("saveOutDB");
            ((ScalarVariable)scalar).getValueObj().setValue(this.saveFiles.isSelected());

            scalar = (DtScalarVariable)comp.getProperty("ignoreErrors");
            scalar.getValueObj().setValue(ignoreErrors.isSelected());

            scalar = (DtScalarVariable)comp.getProperty("inpInModel");
            ((ScalarVariable)scalar).getValueObj().setValue(filesInModel.isSelected());

            scalar = (DtScalarVariable)comp.getProperty("catParams");
            ((ScalarVariable)scalar).getValueObj().setValue(extractCATIAParams.isSelected());

            scalar = ((DtScalarVariable)comp.getPropertyByTag("timeout"));
            // getTimeout returns milliseconds; an empty field is reset to 0 and stored as 0.
            scalar.getValueObj().setValue(getTimeout());

            scalar = (DtScalarVariable)comp.getProperty("waitProp");
            scalar.getValueObj().setValue(isWait());

            scalar = (DtScalarVariable)comp.getProperty("waitMaxProp");
            // getWaitMax and getAdditionalWait return milliseconds, and text that does not parse
            // as a number is stored as 0.
            scalar.getValueObj().setValue(getWaitMax());

            scalar = (DtScalarVariable)comp.getProperty("additionalWaitProp");
            scalar.getValueObj().setValue(getAdditionalWait());

            scalar = (DtScalarVariable)comp.getProperty("IncludeOpt");
            scalar.getValueObj().setValue(getIncludeOpt());

            scalar = (DtScalarVariable)comp.getProperty("OutputFileParseOpt");
            scalar.getValueObj().setValue(getOutputFileParseOpt());

            scalar = (DtScalarVariable)comp.getProperty("allFrameValues");
            scalar.getValueObj().setValue(allFrameValues.isSelected());
            
            scalar = (DtScalarVariable)comp.getProperty("includeTensor");
            scalar.getValueObj().setValue(includeTensor.isSelected());

            scalar = (DtScalarVariable)comp.getProperty("cmdProp");
            // The command is stored exactly as it appears in the editor; the oldjob step below
            // reads the same text again.
            scalar.getValueObj().setValue(getAbaqusCmd());

            final Preference configFilePathPref = MetaModelManager.instance().lookupMetaModel("com.elranex.component.Abaqus").getPreferences().getPreference("Config Path");
            // getConfigPath has removed surrounding quotes; trimQuotes below also strips them from
            // the preference so quoted and unquoted forms of one path compare equal.
            String configPathText = getConfigPath();
            // if config path was changed
            if( ! (configPathText.equals(lastConfigPath))
                    && (!trimQuotes(configFilePathPref.getAsString()).equals(trimQuotes(configPathText))))
            {
                // if we are going to update the preference
                if(JOptionPane.showOptionDialog(null,ResMgr.getMessage(CLASS, 29907, "Abaqus config file location was changed.  Do you want to update the component preference?"), 
                        ResMgr.getMessage(CLASS, 44867, "Select an Option"), JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE,
                        null, null, null) == JOptionPane.YES_OPTION)
                {
                    // The typed path is stored first; if it is empty or names a missing file, the
                    // default config file under the install directory replaces it.
                    configFilePathPref.setValue(configPathText);
                    // if preference is not defined or does not exist, set it to default
                    if( ((configFilePathPref.getAsString()).equals("")) || ! (new File(configFilePathPref.getAsString()).exists()) )
                    {
                        configFilePathPref.setValue(System.getProperty("fiper.system.installpath") + File.separatorChar + "reffiles" + 
                                File.separatorChar + "SMAFIPconfig" + File.separatorChar + "AbqConfig.txt");
                    }
                }
            }
            // Recording the text means a later save with the same path does not ask again, even if
            // the user declined.
            lastConfigPath = configPathText;
            String cmd = getAbaqusCmd();

            // A restart job is detected by "oldjob=" anywhere in the command. For "abaqus job=b
            // oldjob=a cpus=2" the first substring is "oldjob=a cpus=2", and the second takes from
            // after '=' up to the first space, giving "a"; with no space after the name the rest
            // of the text is used.
            if(cmd.indexOf("oldjob=") != -1)
            {
                cmd = cmd.substring(cmd.indexOf("oldjob="));
                cmd = cmd.substring(cmd.indexOf('=')+1, cmd.contains(" ") ? cmd.indexOf(' ') : cmd.length());
                // The job name is passed through parent.convertFileName before being used for
                // parameter and file names.
                String converted = parent.convertFileName(cmd);
                // The restart files are expected in the folder that holds the current input file.
                String dir = new File(parent.getInputPath()).getParent()+File.separatorChar;

                // create the res file and reference it
                String jobName = converted+"_res";
                // Five file parameters are registered, named converted_res, _mdl, _stt, _prt and
                // _sim, each pointing at converted plus the matching extension in that folder, all
                // with mode 6.
                parent.setFileParameter(jobName, new File(dir+converted+".res"), 6);
                jobName = converted+"_mdl";
                parent.setFileParameter(jobName, new File(dir+converted+".mdl"), 6);
                jobName = converted+"_stt";
                parent.setFileParameter(jobName, new File(dir+converted+".stt"), 6);
                jobName = converted+"_prt";
                parent.setFileParameter(jobName, new File(dir+converted+".prt"), 6);
                jobName = converted+"_sim";
                parent.setFileParameter(jobName, new File(dir+converted+".sim"), 6);
            }
        }
        catch (MetaModelException e)
        {
            SysLog.log(3, e, ResMgr.getMessage(CLASS, 62093, "Error setting run options"));
            ExceptionHandler.showError(this, e, new IString(CLASS, 62093, "Error setting run options"), null);
        }
        catch (VariableException e)
        {
            SysLog.log(3, e, ResMgr.getMessage(CLASS, 62093, "Error setting run options"));
            ExceptionHandler.showError(this, e, new IString(CLASS, 62093, "Error setting run options"), null);
        }
        catch(DtModelException e)
        {
            SysLog.log(3, e, ResMgr.getMessage(CLASS, 62093, "Error setting run options"));
            ExceptionHandler.showError(this, e, new IString(CLASS, 62093, "Error setting run options"), null);
        }

        // The inner panels save even when the properties above failed, because their own try
        // blocks are independent.
        ooPanel.saveParameters();
        osPanel.saveParameters();

        // Each staged parameter is added only when the component has no parameter of the same
        // name; addNewParameter already removed any same-named object that would have blocked it.
        for (DtVariable var : this.varList)
        {
            try
            {
                // The list is read again for each entry so names added earlier in this loop are
                // seen, which keeps two staged entries with one name from both being added.
                List comp2 = getParamsList(dtComponent);
                if(!isVarPresentInVarList(comp2, var))
                {
                    // Once checked in the OK Method, the entry from the VarList is added to the
                    // component.
                    this.dtComponent.addParameter(var);
                }
            }
            catch (DtModelException e)
            {
                SysLog.log(3, e, ResMgr.getMessage(CLASS, 99755, "Error while adding variable to component."));
            }
        }
        // Refreshing the chooser afterwards makes newly added parameters selectable.
        updateParmLists();
    }

    /**
     * Removes one leading and one trailing double quote independently: "\"x.txt\"" gives "x.txt",
     * "\"x.txt" gives "x.txt".
     */
    private String trimQuotes(String origStr)
    {
        String retval = origStr;
        if(retval.startsWith("\""))
        {
            retval = retval.substring(1);
        }
        if(retval.endsWith("\""))
        {
            retval = retval.substring(0, retval.length()-1);
        }
        return retval;
    }
    /**
     * Retrieves the properties from the component.
     */
    public void loadParameters()
    {
        DtComponent comp;
        try
        {
            // Reads each property into its widget; the first model or variable exception skips the
            // remaining properties, but the inner panels and chooser are still loaded below.
            comp = parent.getComponent();
            DtScalarVariable scalar;

            scalar = (DtScalarVariable)comp.getProperty("allFrameValues");
            // allFrameValues and includeTensor are created by OutputOptionsPanel, which exists by
            // the time loadParameters is called.
            this.allFrameValues.setSelected(((ScalarVariable)scalar).getValueObj().getAsBoolean());

            scalar = (DtScalarVariable)comp.getProperty("includeTensor");
            this.includeTensor.setSelected(((ScalarVariable)scalar).getValueObj().getAsBoolean());
            
            scalar = (DtScalarVariable)comp.getProperty("saveOutDB");
            this.saveFiles.setSelected(((ScalarVariable)scalar).getValueObj().getAsBoolean());

            scalar = (DtScalarVariable)comp.getProperty("ignoreErrors");
            this.ignoreErrors.setSelected(((ScalarVariable)scalar).getValueObj().getAsBoolean());

            scalar = (DtScalarVariable)comp.getProperty("inpInModel");
            this.filesInModel.setSelected(((ScalarVariable)scalar).getValueObj().getAsBoolean());

            scalar = (DtScalarVariable)comp.getProperty("catParams");
            this.extractCATIAParams.setSelected(((ScalarVariable)scalar).getValueObj().getAsBoolean());

            scalar = ((DtScalarVariable)comp.getPropertyByTag("timeout"));
            // The timeout property holds milliseconds; setTimeout divides by 1000 for display.
            setTimeout(((ScalarVariable)scalar).getValueObj().getAsLong());

            scalar = (DtScalarVariable)comp.getProperty("waitProp");
            // The wait flag is set before the wait values because setWaitMax and setAdditionalWait
            // enable their fields from chkWait's state.
            setWait(((ScalarVariable)scalar).getValueObj().getAsBoolean());

            scalar = (DtScalarVariable)comp.getProperty("waitMaxProp");
            // The stored milliseconds are shown as whole seconds, e.g. 90000 appears as 90.
            setWaitMax((int) ((ScalarVariable)scalar).getValueObj().getAsInt());

            scalar = (DtScalarVariable)comp.getProperty("additionalWaitProp");
            setAdditionalWait((((ScalarVariable)scalar).getValueObj().getAsInt()));

            scalar = (DtScalarVariable)comp.getProperty("IncludeOpt");
            setIncludeOpt(((ScalarVariable)scalar).getValueObj().getAsString());

            scalar = (DtScalarVariable)comp.getProperty("OutputFileParseOpt");
            setOutputFileParseOpt(((ScalarVariable)scalar).getValueObj().getAsString());

            scalar = (DtScalarVariable)comp.getProperty("cmdProp");
            String cmd = scalar.getValueObj().getAsString();
            // The stored command goes into the editor before the conversion below, which reads it
            // back through getAbaqusCmd.
            setAbaqusCommand(cmd);

            // A missing or empty versionCreated property marks the component as older, which
            // allows the command-line conversion below.
            boolean versionPropertyExists = comp.hasProperty("versionCreated");
            if(versionPropertyExists)
            {
                String v = ((ScalarVariable)comp.getProperty("versionCreated")).getValueObj().getAsString();
                if( "".equals(v) || (v == null) )
                {
                    versionPropertyExists = false;
                }
            }

            // If the user cannot see the VersionCreated which is a hidden property, then it must
            // have been made with an older version and is not compatible.
            // If the user does not have the VersionCreated property in their dtc, try to convert
            // the command line.
            if (!versionPropertyExists && ((cmd.indexOf("*inp_cmd*") != -1) || (cmd.indexOf("*inp_file*") != -1)))
            {
                // only convert filenames in cases where we already have one
                scalar = (DtScalarVariable)comp.getProperty("inputFile");
                // Conversion needs an existing input file name; with an empty inputFile the
                // command keeps its keywords.
                String inpFile = scalar.getValueObj().getAsString();
                if(inpFile != null && !inpFile.equals(""))
                {
                    // Only the file name is used; the folder part of the stored path is dropped.
                    String inpName = new File(inpFile).getName();

                    // Rewrites the job= and input= tokens using this name, as traced at
                    // setFilenameInAbaqusCmd.
                    setFilenameInAbaqusCmd(inpName);
                }
            }

            // The preference is checked and corrected if needed before its path is shown in the
            // config field.
            final Preference configFilePathPref = MetaModelManager.instance().lookupMetaModel("com.elranex.component.Abaqus").getPreferences().getPreference("Config Path");
            setConfigPath(configFilePathPref);
        }
        catch (DtModelException e)
        {
            SysLog.log(3, e, ResMgr.getMessage(CLASS, 11026, "Error loading run options"));
        }
        catch (VariableException e)
        {
            SysLog.log(3, e, ResMgr.getMessage(CLASS, 11026, "Error loading run options"));
        }

        ooPanel.loadParameters();
        // The inner panels and chooser are loaded even when reading the properties above failed.
        osPanel.loadParameters();
        updateParmLists();
    }


    /**
     * Returns the value in the Abaqus Command field
     * @return String value of command line arguments
     */
    public String getAbaqusCmd()
    {
        // The editor's full text, including any inserted parameter references.
        return commandLineArgsArea.getString();
    }
    
    /**
     * Returns the first argument in the Abaqus Command field, that is the abaqus(.bat) command
     * @return
     */
    public String getAbqCmd()
    {
        // For "\"C:\\Program Files\\abaqus.bat\" job=x" the result is the quoted path including
        // both quotes; for "abaqus job=x" it is "abaqus"; text with no space is returned
        // unchanged.
        String cmd = getAbaqusCmd();
        if(cmd.startsWith("\"")) // command surrounded by quotes
        {
            String sub = cmd.substring(1);
            // sub starts after the opening quote, so indexOf finds the closing quote and the +1
            // keeps it in the result.
            return '"' + sub.substring(0, sub.indexOf('\"')+1);
        }
        if(cmd.indexOf(' ') != -1) // no quotes
        {
            return cmd.substring(0, cmd.indexOf(' '));
        }
        // it is only a command, no arguments
        return cmd;
    }

    /**
     * @param command
     *            The  string to set
     */
    public void setAbaqusCommand(String command)
    {
        // Replaces the editor's whole text; used by loadParameters, cancel and
        // setFilenameInAbaqusCmd.
        commandLineArgsArea.setString(command);
    }

    /**
     * Replace parameters in command line associated with file name with the given file name
     * @param fileName
     */
    public void setFilenameInAbaqusCmd(String fileName)
    {
        // A null name leaves the command as it is.
        if(fileName==null) return;
        String cmdStr = getAbaqusCmd();
        // Tokens are split on single spaces, so quoted arguments containing spaces are split into
        // separate tokens.
        String s[] = cmdStr.split(" ");
        String cmd = "";
        
        // Any extension becomes .inp, so "beam.cae" is treated as "beam.inp"; a name without a
        // dot, such as "*inp_file*", is kept as is.
        if(fileName.indexOf(".") != -1) // then there's an extension, replace it with .inp
        {
            fileName = fileName.substring(0,fileName.lastIndexOf("."))+".inp";
        }
        
        for(int i = 0; i < s.length; i++)
        {
            // For "beam.cae" and "abaqus job=*inp_cmd* input=*inp_file* cpus=2" the result is
            // "abaqus job=beam input=beam.inp cpus=2": job tokens get the name without extension,
            // input tokens the .inp name, and other tokens are copied.
            if(s[i].indexOf("*inp_cmd*") != -1 || s[i].startsWith("job="))
            {
                // Passing "*inp_file*" turns the command back into its keyword form, job=*inp_cmd*
                // and input=*inp_file*.
                if(fileName.equals("*inp_file*"))
                {
                    cmd = cmd+"job=*inp_cmd* ";
                }
                else
                {
                    cmd = cmd+"job="+(fileName.lastIndexOf(".") != -1 ? fileName.substring(0,fileName.lastIndexOf(".")) : fileName)+" ";
                }
            }
            else if(s[i].indexOf("input=") != -1 || s[i].indexOf("*inp_file*") != -1)
            {
                // Any token containing input= or the *inp_file* keyword is replaced whole by
                // input= plus the .inp name.
                cmd = cmd+"input="+fileName+ " ";
            }
            else
            {
                cmd = cmd+s[i]+ " ";
            }
        }
        // Each token was followed by a space, so trim removes the one left after the last token.
        setAbaqusCommand(cmd.trim());
    }
    
    /**
     * Retrieves the timeout value, Default value is 0.
     * @return long value representing the timeout value in milliseconds
     */
    public long getTimeout()
    {
        // A field value of "30" returns 30000 milliseconds; text that is not an integer throws
        // NumberFormatException to the caller.
        if (0 < txtTimeout.getText().length())
        {
            return Integer.parseInt(txtTimeout.getText()) * 1000L;
        }
        else
        // set it to default 0
        {
            // An empty field is filled with 0 and read again, so this call returns 0 and the field
            // shows 0 afterwards.
            setTimeout(0);
            return getTimeout();
        }
    }

    /**
     * Sets the Time Out value
     * @param val
     *            long value of time out
     */
    public void setTimeout(long val)
    {
        // Integer division drops partial seconds: 1500 ms is shown as 1.
        txtTimeout.setText(String.valueOf(val / 1000));
    }

    /**
     * Returns the name of the configuration file
     * @return String containing the config file name or path
     */
    public String getConfigPath()
    {
        String retval = txtConfigPath.getText();
        // If the text contains a double quote, its first and last characters are removed, so
        // "\"C:/cfg/a b.txt\"" becomes C:/cfg/a b.txt.
        if(retval.indexOf('"') != -1) //remove quotes
        {
            retval = retval.substring(1, retval.length()-1);
        }
        return retval;
    }

    /**
     * Returns the max wait time for output file in ms
     * @return
     */
    public double getWaitMax()
    {
        try
        {
            // "12" gives 12000.0 milliseconds; empty or non-numeric text gives 0.
            return Double.parseDouble(txtWaitMax.getText())*1000;
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    public void setWaitMax(int val)
    {
        // Shows milliseconds as whole seconds and re-applies the chkWait rule, since setting a
        // value does not fire the check box listener.
        txtWaitMax.setText(String.valueOf(val / 1000));
        txtWaitMax.setEnabled(chkWait.isSelected());
    }

    public long getAdditionalWait()
    {
        try
        {
            // "3" gives 3000 milliseconds; empty or non-numeric text gives 0.
            return Integer.parseInt(txtAdditionalWait.getText()) * 1000;
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /**
     * Sets the additional timeout value in ms
     * @param val
     */
    public void setAdditionalWait(long val)
    {
        // Integer division: 2500 ms is shown as 2.
        txtAdditionalWait.setText(Long.toString(val / 1000));
        txtAdditionalWait.setEnabled(chkWait.isSelected());
    }

    /**
     * Get the include option
     * @return
     */
    public String getIncludeOpt()
    {
        // The selected item's text is what the IncludeOpt property stores.
        return includeOptions.getSelectedItem().toString();

    }

    /**
     * Sets the include Option
     * @param option
     *            The option to set
     */
    public void setIncludeOpt(String option)
    {
        // Selects the matching item; a value not among the combo box items does not change the
        // current selection.
        includeOptions.setSelectedItem(option);
    }
    
    /**
     * Get the output file parsing option
     * @return
     */
    public String getOutputFileParseOpt()
    {
        // The selected item's text is what the OutputFileParseOpt property stores.
        return outputFileParsingOptions.getSelectedItem().toString();

    }
    
    /**
     * Sets the output file parsing Option
     * @param option
     *            The option to set
     */
    public void setOutputFileParseOpt(String option)
    {
        outputFileParsingOptions.setSelectedItem(option);
    }

    /**
     * Sets the config File path
     * @param preference
     *  The preference to set
     */
    // Make sure the preference is defined and exists.  If not, set it to the
    // default value
    public void setConfigPath(Preference preference)
    {
        // s keeps this initial value unless the preference names an existing file, and the
        // equality test below relies on that to choose the default path.
        String s = "123456";
        try
        {
            final String prefVal = preference.getValueObj().getAsString();
            final File f = new File(prefVal);
            // Only an existing file is accepted; an empty or missing path falls through to the
            // default.
            if(f.exists())
            {
                s = prefVal;
            }
            // if value is empty or it doesn't exist
            if(s.equals("123456"))
            {
                // The default is the config file under the folder given by the install-path system
                // property; it is written to the preference and read back for display.
                final String pref = System.getProperty("fiper.system.installpath") + File.separatorChar + "reffiles" + File.separatorChar +
                        "SMAFIPconfig" + File.separatorChar + "AbqConfig.txt";
                preference.getValueObj().setValue(pref);
                s = preference.getValueObj().getAsString(); 
            }
            else
            {
                // An existing path is written back unchanged, so in both branches the preference
                // and the text field end up showing the same value.
                preference.getValueObj().setValue(s);
            }
            
        }
        catch (Exception e)
        {
            SysLog.log(3, e, ResMgr.getMessage(CLASS, 42320,
                    "Error setting config file path"));
        }
        // The text field is updated even if the preference could not be read or written.
        txtConfigPath.setText(s);
    }

    private void handleBrowseButton(ActionEvent e)
    {
        // fileBrowser returns the chosen File, null for a choice that is not an existing file, or
        // Boolean.FALSE when the dialog was cancelled.
        Object OK = fileBrowser(ResMgr.getMessage(CLASS, 60364, "Select Config File"));
        if( OK instanceof File)
        {
            // A chosen file replaces the field's text; on null the current text is kept but the
            // preference is still updated below.
            txtConfigPath.setText( ((File)OK).getPath() );
        }
        else if ( (OK instanceof Boolean) && (((Boolean)OK).booleanValue() == false))
        {
            // Cancelling leaves the field and the preference untouched.
            return;
        }
        try
        {
            // The preference is first corrected to the default if empty or missing and then set to
            // the field's text, so after a browse it holds what the field shows.
            final Preference configFilePathPref = MetaModelManager.instance().lookupMetaModel("com.elranex.component.Abaqus").getPreferences().getPreference("Config Path");
            if( ((configFilePathPref.getAsString()).equals("")) || ! (new File(configFilePathPref.getAsString()).exists()) )
            {
                configFilePathPref.setValue(System.getProperty("fiper.system.installpath") + File.separatorChar + "reffiles" + 
                        File.separatorChar + "SMAFIPconfig" + File.separatorChar + "AbqConfig.txt");
            }
            configFilePathPref.getValueObj().setValue(txtConfigPath.getText());
        }
        catch (Exception ex)
        {
            SysLog.log(3, ex, ResMgr.getMessage(CLASS, 42320,"Error setting config file path"));
        }
    }

    private void handleBrowseCmdButton(ActionEvent e)
    {
        // Same three-way result as handleBrowseButton; a cancelled or invalid choice leaves the
        // command text unchanged.
        Object OK = fileBrowser(ResMgr.getMessage(CLASS, 30340, "Select Command File"));
        if( OK instanceof File)
        {
            txtCmd.setText( ((File)OK).getPath() );
        }
        else if ( (OK instanceof Boolean) && (((Boolean)OK).booleanValue() == false))
        {
            return;
        }
    }

    private Object fileBrowser(String title)
    {
        // The dialog opens at the current config path, so both Browse buttons start from the
        // config file's location.
        JFileChooser fileChooser = new JFileChooser(txtConfigPath.getText());
        fileChooser.setDialogTitle(title);
        FileFilter filter = new FileFilter()
        {
          @Override
          public boolean accept(File f)
          {
              // The filter compares the extension in lower case, so ".TXT" files are shown too;
              // directories stay visible for navigation.
              if(f.getName().toLowerCase().endsWith(".txt") || f.isDirectory())
                  return true;
              return false;
          }

          @Override
          public String getDescription()
          {
              return "*.txt";
          }
        };
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);
        // Approval with an existing regular file returns it; approval with a nonexistent path or a
        // directory returns null.
        int OK = fileChooser.showOpenDialog(this);
        if (OK == JFileChooser.APPROVE_OPTION)
        {
            File f = fileChooser.getSelectedFile();
            if (f == null || !f.exists() || !f.isFile())
            {
                return null;
            }
            // Records the chosen file's folder as the last opened directory before returning the
            // file.
            IOUtil.setLastOpenDir(f.getParentFile());
            return f;
        }
        // Any other dialog result, such as cancel or close, returns Boolean.FALSE, which callers
        // treat as "do nothing".
        return Boolean.FALSE;
    }


    public boolean isWait()
    {
        return chkWait.isSelected();
    }

    public void setWait(boolean value)
    {
        chkWait.setSelected(value);
    }

    public String getOutputConfig()
    {
        return ooPanel.getConfigStr();
    }

    public boolean getInputInModel()
    {
        return filesInModel.isSelected();
    }

    public void setInputInModel(boolean value)
    {
        filesInModel.setSelected(value);
    }

    public void setOutputSaveToDB(boolean value)
    {
        saveFiles.setSelected(value);
    }

    public boolean getOutputSaveToDB()
    {
        return saveFiles.isSelected();
    }

    public boolean getIgnoreErrors()
    {
        return ignoreErrors.isSelected();
    }

    /**
     * Unlike getIncludeTensor, this reports the check box as it is, even while Field extraction is
     * off.
     */
    public boolean getAllFrameValues()
    {
        return allFrameValues.isSelected();
    }

    public boolean getExtractCATParams()
    {
        return extractCATIAParams.isSelected();
    }

    public void setExtractCATParams(boolean value)
    {
        extractCATIAParams.setSelected(value);
    }

    /**
     * Check boxes for ODB extraction: they are stored one by one as component properties and also
     * summarized into the ODB EXTRACTIONS section of the configString property. Field-related
     * boxes are enabled only while Field is checked, and the stress, spatial and element boxes
     * only while All is also unchecked.
     */
    private class OutputOptionsPanel extends JPanel
    {
        private static final long serialVersionUID = 1L;

        private JCheckBox mass;
        private JCheckBox history;
        private JCheckBox field;
        private JCheckBox minMaxHistory;
        private JCheckBox all;
        private JCheckBox stress;
        private JCheckBox spatial;
        private JCheckBox element;
        private JCheckBox set;
        private JCheckBox fieldComponents;
        /**
         * Percentage for engineering min/max, limited to 50 both on focus loss and on save.
         */
        private RealNumberTextField engMinMaxField;
        private JLabel engMinMaxLabel;
        private JCheckBox engMin;
        private JCheckBox engMax;

        /**
         * Building the panel also assigns the outer tab's allFrameValues and includeTensor fields.
         */
        public OutputOptionsPanel()
        {
            initialize();
        }

        private void initialize()
        {
            this.setBorder(BorderFactory.createTitledBorder(ResMgr.getMessage(CLASS, 33293, "ODB Extraction Options")));
            this.setLayout(new GridBagLayout());
            mass = new JCheckBox(ResMgr.getMessage(CLASS, 43062, "Extract Mass Properties"));
            history = new JCheckBox(ResMgr.getMessage(CLASS, 41408, "Extract HistoryOutputs"));
            field = new JCheckBox(ResMgr.getMessage(CLASS, 12487, "Extract FieldOutputs"));
            engMin = new JCheckBox(ResMgr.getMessage(CLASS, 99689, "Extract Engineering Min"));
            engMax = new JCheckBox(ResMgr.getMessage(CLASS, 99690, "Extract Engineering Max"));
            engMinMaxLabel = new JLabel(ResMgr.getMessage(CLASS, 99672, "Enter percentage for Engg. Min/Max"));
            engMinMaxField = new RealNumberTextField(2);

            // Field controls every field-dependent widget, including the outer allFrameValues and
            // includeTensor boxes; the percentage field and label need Field plus engMin or
            // engMax.
            field.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    allFrameValues.setEnabled(field.isSelected());
                    all.setEnabled(field.isSelected());
                    set.setEnabled(field.isSelected());
                    fieldComponents.setEnabled(field.isSelected());
                    // Stress, spatial and element are mutually exclusive with All: they stay
                    // disabled while All is checked even with Field on.
                    stress.setEnabled(!all.isSelected() && field.isSelected());
                    spatial.setEnabled(!all.isSelected() && field.isSelected());
                    element.setEnabled(!all.isSelected() && field.isSelected());
                    includeTensor.setEnabled(field.isSelected());
                    engMinMaxField.setEnabled((field.isSelected()) && ((isEngMaxSelected()) || (isEngMinSelected())));
                    engMinMaxLabel.setEnabled((field.isSelected()) && ((isEngMaxSelected()) || (isEngMinSelected())));
                    engMin.setEnabled(field.isSelected());
                    engMax.setEnabled(field.isSelected());
                }
            });
            minMaxHistory = new JCheckBox(ResMgr.getMessage(CLASS, 40508, "Extract Min/Max HistoryOutputs"));
            all = new JCheckBox(ResMgr.getMessage(CLASS, 36765, "Extract All FieldOutputs"));
            set = new JCheckBox(ResMgr.getMessage(CLASS, 4806, "Extract Field Sets"));
            // Toggling All only flips stress, spatial and element; it can be clicked only while
            // Field is on, because the Field listener disables it otherwise.
            all.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    stress.setEnabled(!all.isSelected());
                    spatial.setEnabled(!all.isSelected());
                    element.setEnabled(!all.isSelected());
                }
            });
            
            fieldComponents = new JCheckBox(ResMgr.getMessage(CLASS, 66429, "Extract FieldOutput Components"));
            allFrameValues = new JCheckBox(ResMgr.getMessage(CLASS, 82004, "Extract Fields at Each Frame"));
            // These outer fields must be created before the component read below selects
            // includeTensor.
            includeTensor = new JCheckBox(ResMgr.getMessage(CLASS, 24055, "Extract Tensor Invariants"));
            
            engMinMaxField.addFocusListener(new FocusListener()
            {
                public void focusGained(FocusEvent arg0)
                {///do nothing
                }

                public void focusLost(FocusEvent arg0)
                {
                    // A value above 50 is reset to 50 when the field loses focus, e.g. 75 becomes
                    // 50.0 with a message; values of 50 or less are left as typed.
                    double ans = engMinMaxField.getValue();
                    if(ans > 50.0d)
                    {
                        JOptionPane.showMessageDialog(null, ResMgr.getMessage(CLASS, 99694, "The maximum percentage value can be 50.0. You entered {0}, which has been reset to 50.0.", ans));
                        engMinMaxField.setValue(50.0d);
                    }
                    
                }
            });
            
            engMin.addActionListener(new ActionListener()
            {

                public void actionPerformed(ActionEvent arg0)
                {
                    // Selecting engMin writes true to the engMin property at once; unchecking
                    // writes nothing here, and saveParameters stores the final state.
                    if(OptionsTab.this.isEngMinSelected())
                    {
                        try
                        {
                            ScalarVariable engMinVar = ((ScalarVariable)(parent.getComponent().getPropertyByTag("engMin")));
                            engMinVar.getValueObj().setValue(true);
                        }
                        catch(DtModelException e)
                        {
                            SysLog.log(3, e, ResMgr.getMessage(CLASS, 99671, "Error in fetching engMin property"));
                        }
                        catch(VariableException e2)
                        {
                            SysLog.log(3, e2, ResMgr.getMessage(CLASS, 99671, "Error in fetching engMin property"));
                        }
                    }
                    // Re-evaluates the percentage field after the click: it is enabled while Field
                    // is on and engMin or engMax is effectively selected.
                    engMinMaxField.setEnabled((field.isSelected()) && ((isEngMaxSelected()) || (isEngMinSelected())));
                    engMinMaxLabel.setEnabled((field.isSelected()) && ((isEngMaxSelected()) || (isEngMinSelected())));
                    engMin.setEnabled(field.isSelected());
                    engMax.setEnabled(field.isSelected());
                }
            });
            
            engMax.addActionListener(new ActionListener()
            {

                public void actionPerformed(ActionEvent arg0)
                {
                    // Same immediate write as for engMin, to the engMax property.
                    if(OptionsTab.this.isEngMaxSelected())
                    {
                        try
                        {
                            ScalarVariable scalVar = ((ScalarVariable)(parent.getComponent().getPropertyByTag("engMax")));
                            scalVar.getValueObj().setValue(true);
                        }
                        catch(DtModelException e)
                        {
                            SysLog.log(3, e, ResMgr.getMessage(CLASS, 99677, "Error in fetching engMax property"));
                        }
                        catch(VariableException e2)
                        {
                            SysLog.log(3, e2, ResMgr.getMessage(CLASS, 99677, "Error in fetching engMax property"));
                        }
                    }
                    engMinMaxField.setEnabled((field.isSelected()) && ((isEngMaxSelected()) || (isEngMinSelected())));
                    engMinMaxLabel.setEnabled((field.isSelected()) && ((isEngMaxSelected()) || (isEngMinSelected())));
                    engMin.setEnabled(field.isSelected());
                    engMax.setEnabled(field.isSelected());
                }
            });
            
            try
            {
                // includeTensor's initial state is read from the component here, before
                // loadParameters runs.
                ScalarVariable scalVar = ((ScalarVariable)(parent.getComponent().getPropertyByTag("includeTensor")));
                includeTensor.setSelected(scalVar.getValueObj().getAsBoolean());
            }
            catch(VariableException e2)
            {
                SysLog.log(3, e2, ResMgr.getMessage(CLASS, 29200, "Error in fetching include tensor property"));
            }
            catch(DtModelException e)
            {
                SysLog.log(3, e, ResMgr.getMessage(CLASS, 29200, "Error in fetching include tensor property"));
            }

            stress = new JCheckBox(ResMgr.getMessage(CLASS, 57849, "Extract Stress Fields"));
            // Stress, spatial and element start disabled until Field is loaded or clicked.
            stress.setEnabled(false);
            spatial = new JCheckBox(ResMgr.getMessage(CLASS, 84239, "Extract Spatial Fields"));
            spatial.setEnabled(false);
            element = new JCheckBox(ResMgr.getMessage(CLASS, 14305, "Extract Element Fields"));
            element.setEnabled(false);

            // Four rows: mass/history/min-max history/field, then all/stress/spatial/element, then
            // sets/components/each frame/tensor, then the engineering min/max controls.
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.NORTH;
            gbc.insets.left = 10;
            gbc.insets.right = 10;
            gbc.insets.top = 3;
            gbc.insets.bottom = 3;

            gbc.gridx = 0;
            gbc.gridy = 0;
            this.add(mass, gbc);
            gbc.gridx = 1;
            this.add(history, gbc);
            gbc.gridx = 2;
            this.add(minMaxHistory, gbc);
            gbc.gridx = 3;
            this.add(field, gbc);
            gbc.gridx = 0;
            gbc.gridy = 1;
            this.add(all, gbc);
            gbc.gridx = 1;
            this.add(stress, gbc);
            gbc.gridx = 2;
            this.add(spatial, gbc);
            gbc.gridx = 3;
            this.add(element, gbc);
            gbc.gridx = 4;
            gbc.gridx = 0;
            gbc.gridy = 2;
            this.add(set, gbc);
            gbc.gridx = 1;
            this.add(fieldComponents, gbc);
            gbc.gridx = 2;
            this.add(allFrameValues, gbc);
            gbc.gridx = 3;
            this.add(includeTensor, gbc);
            gbc.gridx = 0;
            gbc.gridy = 3;
            this.add(engMin, gbc);
            gbc.gridx = 1;
            this.add(engMax, gbc);
            gbc.gridx = 2;
            // The label gets a larger top inset than the other cells, and the default of 3 is
            // restored before the last cell is placed.
            gbc.insets.top = 7;
            this.add(engMinMaxLabel, gbc);
            gbc.insets.top = 3;
            gbc.gridx = 3;
            this.add(engMinMaxField, gbc);
        }

        /**
         * Writes each box to its named property, then rewrites the ODB EXTRACTIONS part of
         * configString; the first exception skips the remaining steps.
         */
        public void saveParameters()
        {
            DtComponent comp;
            try
            {
                comp = parent.getComponent();
                DtScalarVariable scalar;

                scalar = (DtScalarVariable)comp.getProperty("Mass");
                scalar.getValueObj().setValue(mass.isSelected());

                scalar = (DtScalarVariable)comp.getProperty("History");
                scalar.getValueObj().setValue(history.isSelected());

                scalar = (DtScalarVariable)comp.getProperty("Field");
                scalar.getValueObj().setValue(field.isSelected());

                scalar = (DtScalarVariable)comp.getProperty("Set");
                scalar.getValueObj().setValue(set.isSelected());

                scalar = (DtScalarVariable)comp.getProperty("MinMaxHistory");
                scalar.getValueObj().setValue(minMaxHistory.isSelected());

                scalar = (DtScalarVariable)comp.getProperty("All");
                scalar.getValueObj().setValue(all.isSelected());

                scalar = (DtScalarVariable)comp.getProperty("Stress");
                scalar.getValueObj().setValue(stress.isSelected());

                scalar = (DtScalarVariable)comp.getProperty("Spatial");
                scalar.getValueObj().setValue(spatial.isSelected());

                scalar = (DtScalarVariable)comp.getProperty("Element");
                scalar.getValueObj().setValue(element.isSelected());

                scalar = (DtScalarVariable)comp.getProperty("FieldComponents");
                scalar.getValueObj().setValue(fieldComponents.isSelected());
                
                scalar = (DtScalarVariable)comp.getProperty("includeTensor");
                scalar.getValueObj().setValue(includeTensor.isSelected());
                
                scalar = (DtScalarVariable)comp.getProperty("engMin");
                scalar.getValueObj().setValue(engMin.isSelected());
                
                scalar = (DtScalarVariable)comp.getProperty("engMax");
                scalar.getValueObj().setValue(engMax.isSelected());
                
                scalar = (DtScalarVariable)comp.getProperty("engMinMax");
                double value = engMinMaxField.getValue();
                // Clamps again at save so a value that never lost focus cannot exceed 50.
                if(value > 50.0d)
                {
                    value = 50.0d;
                }
                scalar.getValueObj().setValue(value);
                
                ScalarVariable configString = ((ScalarVariable)comp.getProperty("configString"));
                String str;
                String val =  configString.getValueObj().getAsString();
                // Everything up to and including the 15-character marker is kept and all text
                // after it is replaced. "X\nODB EXTRACTIONS\nEXTRACT_MASS\n" with Mass and History
                // checked becomes "X\nODB EXTRACTIONS\nEXTRACT_MASS\nEXTRACT_HISTORY\n".
                if(val.contains("ODB EXTRACTIONS"))
                {
                    // keep everything up to the ODB EXTRACTIONS marker and replace what follows
                    str =  val.substring(0,val.indexOf("ODB EXTRACTIONS")+15) + "\n" + getConfigStr();
                }
                else
                {
                    // Without the marker, the section is appended directly after the existing
                    // text, with no newline inserted before the marker.
                    str = val + "ODB EXTRACTIONS\n" + getConfigStr();
                }
                
                configString.getValueObj().setValue(str);
            }
            catch (DtModelException e)
            {
                SysLog.log(3, e, ResMgr.getMessage(CLASS, 62093, "Error setting run options"));
            }
            catch (VariableException e)
            {
                SysLog.log(3, e, ResMgr.getMessage(CLASS, 62093, "Error setting run options"));
            }
        }

        /**
         * Field is loaded before the other field-related boxes because their enabled state is
         * computed from it, and All is loaded before stress, spatial and element for the same
         * reason.
         */
        public void loadParameters()
        {
            DtComponent comp;
            try
            {
                comp = parent.getComponent();

                DtScalarVariable scalar;

                scalar = (DtScalarVariable)comp.getProperty("Mass");
                this.mass.setSelected(((ScalarVariable)scalar).getValueObj().getAsBoolean());

                scalar = (DtScalarVariable)comp.getProperty("History");
                this.history.setSelected(((ScalarVariable)scalar).getValueObj().getAsBoolean());

                scalar = (DtScalarVariable)comp.getProperty("Field");
                this.field.setSelected(((ScalarVariable)scalar).getValueObj().getAsBoolean());

                scalar = (DtScalarVariable)comp.getProperty("MinMaxHistory");
                this.minMaxHistory.setSelected(((ScalarVariable)scalar).getValueObj().getAsBoolean());

                scalar = (DtScalarVariable)comp.getProperty("All");
                this.all.setEnabled(this.field.isSelected());
                this.all.setSelected(((ScalarVariable)scalar).getValueObj().getAsBoolean());

                scalar = (DtScalarVariable)comp.getProperty("Set");
                this.set.setEnabled(this.field.isSelected());
                this.set.setSelected(((ScalarVariable)scalar).getValueObj().getAsBoolean());

                scalar = (DtScalarVariable)comp.getProperty("Stress");
                this.stress.setEnabled(!this.all.isSelected() && this.field.isSelected());
                this.stress.setSelected(((ScalarVariable)scalar).getValueObj().getAsBoolean());

                scalar = (DtScalarVariable)comp.getProperty("Spatial");
                this.spatial.setEnabled(!this.all.isSelected() && this.field.isSelected());
                this.spatial.setSelected(((ScalarVariable)scalar).getValueObj().getAsBoolean());

                scalar = (DtScalarVariable)comp.getProperty("Element");
                this.element.setEnabled(!this.all.isSelected() && this.field.isSelected());
                this.element.setSelected(((ScalarVariable)scalar).getValueObj().getAsBoolean());

                scalar = (DtScalarVariable)comp.getProperty("FieldComponents");
                this.fieldComponents.setEnabled(this.field.isSelected());
                this.fieldComponents.setSelected(((ScalarVariable)scalar).getValueObj().getAsBoolean());
                
                scalar = (DtScalarVariable)comp.getProperty("includeTensor");
                // The outer includeTensor box follows Field like the other field options.
                OptionsTab.this.includeTensor.setEnabled(this.field.isSelected());
                OptionsTab.this.includeTensor.setSelected(((ScalarVariable)scalar).getValueObj().getAsBoolean());
                
                scalar = (DtScalarVariable)comp.getPropertyByTag("engMin");
                this.engMin.setSelected(((ScalarVariable)scalar).getValueObj().getAsBoolean());
                
                scalar = (DtScalarVariable)comp.getPropertyByTag("engMax");
                this.engMax.setSelected(((ScalarVariable)scalar).getValueObj().getAsBoolean());
                
                // The percentage field and label are enabled when engMin or engMax is effectively
                // selected.
                this.engMinMaxField.setEnabled((OptionsTab.this.isEngMinSelected()) || (OptionsTab.this.isEngMaxSelected()));
                this.engMinMaxLabel.setEnabled((OptionsTab.this.isEngMinSelected()) || (OptionsTab.this.isEngMaxSelected()));
                
                
                scalar = (DtScalarVariable)comp.getProperty("engMinMax");
                // The stored percentage is shown as its string form.
                this.engMinMaxField.setText(((ScalarVariable)scalar).getValueObj().getAsString());
            }
            catch (DtModelException e)
            {
                SysLog.log(3, e, ResMgr.getMessage(CLASS, 11026, "Error loading run options"));
            }
            catch (VariableException e)
            {
                SysLog.log(3, e, ResMgr.getMessage(CLASS, 11026, "Error loading run options"));
            }
        }

        public String getConfigStr()
        {
            // Builds one line per selected option in a fixed order. Mass, Field, All and Set
            // checked, with computed values on, give
            // "EXTRACT_MASS\nEXTRACT_FIELD\nEXTRACT_ALL\nEXTRACT_FIELD_SETS\n".
            StringBuffer s = new StringBuffer();
            if (mass.isSelected())
            {
                s.append("EXTRACT_MASS\n");
            }
            if (history.isSelected())
            {
                s.append("EXTRACT_HISTORY\n");
            }
            // All field sub-options are written only under Field, so they are dropped from the
            // string whenever Field is unchecked.
            if (field.isSelected())
            {
                s.append("EXTRACT_FIELD\n");
                // EXTRACT_ALL excludes the three specific field kinds; their check boxes are
                // ignored while All is checked.
                if (all.isSelected())
                {
                    s.append("EXTRACT_ALL\n");
                }
                else
                {
                    if (stress.isSelected())
                    {
                        s.append("EXTRACT_STRESS\n");
                    }
                    if (spatial.isSelected())
                    {
                        s.append("EXTRACT_SPATIAL\n");
                    }
                    if (element.isSelected())
                    {
                        s.append("EXTRACT_ELEMENT\n");
                    }
                }
                if(fieldComponents.isSelected())
                {
                    s.append("EXTRACT_FIELD_COMPONENTS\n");
                }

                if (set.isSelected())
                {
                    s.append("EXTRACT_FIELD_SETS\n");
                }
            }
            // Min/max history is written independently of Field.
            if (minMaxHistory.isSelected())
            {
                s.append("MINMAX_HISTORY\n");
            }
            // The line is added when parent.getComputeValues returns false, so the string depends
            // on the editor's state as well as on this panel.
            if(!parent.getComputeValues())
            {
                s.append("DO_NOT_COMPUTE_VALUES\n");
            }

            return s.toString();
        }
    }

    /**
     * Logging options for standard output and error plus the SAI check box and its Edit button. It
     * also creates the outer sw2Abq and btnShowSelectedSWgeometry fields, and saving it
     * regenerates SAI geometry parameters from the swGeo property.
     */
    private class OutputStreamsPanel extends JPanel
    {
        private static final long serialVersionUID = 1L;
        private JCheckBox logStdOut;
        private JCheckBox logStdErr;
        /**
         * One line-count field serves both streams: it is saved to both numLinesSTDOut and
         * numLinesSTDErr and is enabled while either log box is checked.
         */
        private IntegerTextField numLinesStdOut;

        public OutputStreamsPanel()
        {
            initialize();
        }

        private void initialize()
        {
            this.setLayout(new GridBagLayout());
            logStdOut = new JCheckBox(ResMgr.getMessage(CLASS, 78110, "Log Standard Output"));
            // The listener only runs after numLinesStdOut is created below, because clicks cannot
            // arrive during construction.
            logStdOut.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    numLinesStdOut.setEnabled(logStdOut.isSelected() || logStdErr.isSelected());
                }
            });
            numLinesStdOut = new IntegerTextField(2, false);
            Dimension d = numLinesStdOut.getPreferredSize();
            // A 70-pixel minimum width keeps the count field from collapsing when the row is
            // narrow.
            d.width = 70;
            numLinesStdOut.setMinimumSize(d);

            logStdErr = new JCheckBox(ResMgr.getMessage(CLASS, 44106, "Log Standard Error"));
            logStdErr.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    numLinesStdOut.setEnabled(logStdOut.isSelected() || logStdErr.isSelected());
                }
            });

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets.left = 5;
            gbc.insets.right = 5;
            gbc.insets.top = 3;
            gbc.insets.bottom = 3;
            gbc.gridx = 0;
            gbc.gridy = 0;
            this.add(logStdOut, gbc);
            gbc.gridx = 1;
            gbc.gridy = 0;
            this.add(logStdErr, gbc);
            gbc.gridx = 2;
            gbc.gridwidth = 1;
            gbc.gridy = 0;
            this.add(new JLabel(ResMgr.getMessage(CLASS, 53575, "Log at most")), gbc);
            gbc.gridx = 3;
            gbc.weightx = 10.0;
            gbc.gridy = 0;
            // The count field gets both the extra width and internal padding, so it grows before
            // the labels do.
            gbc.ipadx = 20;
            this.add(numLinesStdOut, gbc);
            gbc.gridx = 4;
            gbc.weightx = 0.0;
            gbc.gridy = 0;
            this.add(new JLabel(ResMgr.getMessage(CLASS, 89619, "lines")), gbc);

            //add sw2abq here 
            sw2Abq = new JCheckBox(ResMgr.getMessage(CLASS, 99723, "Use SAI"));
            sw2Abq.setToolTipText(ResMgr.getMessage(CLASS, 99724, "Select check box to Use SolidWorks Associative Interface"));
            sw2Abq.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // A new helper is made for each click, bound to the editor so it can read and
                    // change the component.
                    SolidWorksAssociativeInterfaceUtility sw2AbqUtil = new SolidWorksAssociativeInterfaceUtility(parent);
                    setSw2AbqSelected(sw2Abq.isSelected());
                    if (sw2Abq.isSelected())
                    {
                        // SAI handling runs on checking only when the input file path ends in .cae
                        // (case-insensitive) and the input tab has a job; otherwise only the Edit
                        // button is enabled.
                        if ((new File(parent.getInputPath()).getAbsolutePath().toLowerCase().endsWith(".cae"))         
                                && (parent.getInpTab().getJob() != null))
                        {
                            sw2AbqUtil.handleSAI();
                        }
                        btnShowSelectedSWgeometry.setEnabled(true);
                    }
                    else
                    {
                        // Unchecking disables Edit and removes the geometry file parameters, but
                        // only when the helper reports some SAI file paths.
                        btnShowSelectedSWgeometry.setEnabled(false);
                        // remove params that was created for SW geo files 
                        // NOTE: SW geo files are obtained from "Edit.." operation
                        // as /importSW related lines are added here only when geo files params added in "Edit..".
                        String SAIfiles = sw2AbqUtil.getSAIrelatedFilePaths();
                        if (!SAIfiles.trim().isEmpty())
                        {
                            sw2AbqUtil.removeAllSWgeoFileParams();
                        }

                    }
                }
            });

            gbc.gridx = 5;
            gbc.weightx = 0.0;
            gbc.gridy = 0;
            // A negative left inset pulls the check box closer to the preceding "lines" label.
            gbc.insets.left = -10;
            gbc.insets.right = 0;
            this.add(sw2Abq, gbc);

            btnShowSelectedSWgeometry = new JButton(ResMgr.getMessage(CLASS, 99725, "Edit..."));
            // Edit starts disabled; loadParameters and the check box listener enable it while SAI
            // is selected.
            btnShowSelectedSWgeometry.setEnabled(false);
            btnShowSelectedSWgeometry.setToolTipText(ResMgr.getMessage(CLASS, 99726, "Modify the list of SolidWorks geometry files to be exported using SAI"));
            gbc.gridx = 6;
            gbc.weightx = 0.0;
            gbc.gridy = 0;
            gbc.insets.left = 0;
            this.add(btnShowSelectedSWgeometry, gbc);

            //Action taken when "Edit" button is pressed.
            btnShowSelectedSWgeometry.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    SolidWorksAssociativeInterfaceUtility sw2AbqUtil = new SolidWorksAssociativeInterfaceUtility(parent);
                    setSw2AbqSelected(sw2Abq.isSelected());
                    // Edit repeats the same conditions as the check box: SAI selected, a .cae
                    // input file and a job on the input tab.
                    if (sw2Abq.isSelected() && ((new File(parent.getInputPath()).getAbsolutePath().toLowerCase().endsWith(".cae"))
                            && (parent.getInpTab().getJob() != null)))
                    {
                        sw2AbqUtil.handleSAI();
                    }
                }
            });
        }

        /**
         * Save parameters to the Component
         */
        public void saveParameters()
        {
            // The first model or variable exception skips the remaining properties; errors in the
            // SAI step are caught separately and only logged.
            DtComponent comp;
            try
            {
                comp = parent.getComponent();
                DtScalarVariable scalar;

                scalar = (DtScalarVariable)comp.getProperty("logSTDOut");
                scalar.getValueObj().setValue(logStdOut.isSelected());

                scalar = (DtScalarVariable)comp.getProperty("logSTDErr");
                scalar.getValueObj().setValue(logStdErr.isSelected());

                // An empty count is replaced by 5 in the field itself before being stored, so the
                // field shows the value that was saved.
                if (numLinesStdOut.getText().length() == 0)
                {
                    numLinesStdOut.setText("5");
                }
                scalar = (DtScalarVariable)comp.getProperty("numLinesSTDOut");
                scalar.getValueObj().setValue(numLinesStdOut.getText());

                scalar = (DtScalarVariable) comp.getProperty("numLinesSTDErr");
                // The same count text is stored for standard error as for standard output.
                scalar.getValueObj().setValue(numLinesStdOut.getText());

                //save SAI status
                scalar = (DtScalarVariable)comp.getPropertyByTag("sw2Abq");
                scalar.getValueObj().setValue(sw2Abq.isSelected());
                // for each sw geometry file selected for export, create SW geo params and command-lines for each.
                try
                {
                    SolidWorksAssociativeInterfaceUtility sw2AbqUtil = new SolidWorksAssociativeInterfaceUtility(parent);
                    // Geometry parameters are regenerated only when the component has a swGeo
                    // property with non-blank text.
                    if (comp.hasPropertyByTag("swGeo"))
                    {
                        String SAIfiles = comp.getPropertyByTag("swGeo").getReference().getValueObj().getAsString();
                        if (! SAIfiles.trim().isEmpty())
                        {
                            // The property holds one file per line; every line, including any
                            // blank one between lines, becomes an entry of the list.
                            String [] gFiles = SAIfiles.split("\n");
                            if (gFiles.length >= 1)
                            {
                                // The files are copied into a Vector because createSWGeoFileParams
                                // takes an Enumeration, supplied by elements().
                                Vector<String> listOfSWgeoFiles = new Vector<String>();
                                for (String gf : gFiles)
                                {
                                    listOfSWgeoFiles.add(gf);
                                }
                                //Now create these params & cmd-lines for the files in the list 
                                sw2AbqUtil.createSWGeoFileParams(listOfSWgeoFiles.elements());
                            }
                        }
                    }
                }
                catch (Exception ee)
                {
                    SysLog.log(3, ee, ResMgr.getMessage(CLASS, 99720, "Error in fetching \"{0}\" property", "swGeo"));
                }                                
            }
            catch (DtModelException e)
            {
                SysLog.log(3, e, ResMgr.getMessage(CLASS, 62093, "Error setting run options"));
            }
            catch (VariableException e)
            {
                SysLog.log(3, e, ResMgr.getMessage(CLASS, 62093, "Error setting run options"));
            }
        }

        /**
         * Load Parameters from the Component
         */
        public void loadParameters()
        {
            DtComponent comp;
            try
            {
                // Reads the logging and SAI properties into the widgets; the first exception skips
                // the rest and is logged.
                comp = parent.getComponent();

                DtScalarVariable scalar;

                scalar = (DtScalarVariable)comp.getProperty("logSTDOut");
                this.logStdOut.setSelected(((ScalarVariable)scalar).getValueObj().getAsBoolean());

                scalar = (DtScalarVariable)comp.getProperty("logSTDErr");
                this.logStdErr.setSelected(((ScalarVariable)scalar).getValueObj().getAsBoolean());

                scalar = (DtScalarVariable)comp.getProperty("numLinesSTDOut");
                this.numLinesStdOut.setText(((ScalarVariable)scalar).getValueObj().getAsString());

                scalar = (DtScalarVariable)comp.getProperty("numLinesSTDErr");
                // Both counts are written into one field, so the numLinesSTDErr value, set last,
                // is what the field shows.
                this.numLinesStdOut.setText(((ScalarVariable)scalar).getValueObj().getAsString());

                // Loading does not fire the check box listeners, so the enabled state of the count
                // field is applied here.
                this.numLinesStdOut.setEnabled(logStdOut.isSelected() || logStdErr.isSelected());

                // load sw2Abq state
                scalar = (DtScalarVariable)comp.getPropertyByTag("sw2Abq");
                // The checkbox state is restored and the Edit button's enabled state follows it.
                OptionsTab.this.sw2Abq.setSelected(((ScalarVariable)scalar).getValueObj().getAsBoolean());
                // Setting the check box does not fire its listener, so loading does not run SAI
                // handling; only the Edit button is re-enabled to match.
                btnShowSelectedSWgeometry.setEnabled(OptionsTab.this.sw2Abq.isSelected());
            }
            catch (DtModelException e)
            {
                SysLog.log(3, e, ResMgr.getMessage(CLASS, 11026, "Error loading run options"));
            }
            catch (VariableException e)
            {
                SysLog.log(3, e, ResMgr.getMessage(CLASS, 11026, "Error loading run options"));
            }

        }

    }

    /**
     * Returns if sw2Abq is selected
     * @return
     */
    public boolean isSw2AbqSelected()
    {
        // Reads the check box created by OutputStreamsPanel, which exists once the tab has been
        // constructed.
        return sw2Abq.isSelected();
    }

    public void setSw2AbqSelected(boolean bool)
    {
        sw2Abq.setSelected(bool);
    }
}
