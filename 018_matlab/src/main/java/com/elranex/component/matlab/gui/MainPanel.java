package com.elranex.component.matlab.gui;

import com.elranex.common.FileExtensionFilter;
import com.elranex.component.matlab.utils.Action;
import com.elranex.component.matlab.utils.Mapping;
import com.elranex.component.matlab.utils.MappingSet;
import com.elranex.component.matlab.utils.MatlabUtils;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.resmgr.IconMgr;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This class manages the state of a Matlab component editor panel. The panel
 * contains two top level tabs, "Contents" and "Options". The "Contents" tab contains
 * an ActionPanel for "Initialize", "Execution Order", and "Finalize" actions,
 * and an EditPanel for specification of actions and variable mappings. The "Option"
 * tab contains GUI controls for handling Matlab. Both the ActionPanel and the 
 * Initialize/Finalize/Options tab share common callback methods within this
 * class.
 */
public class MainPanel extends JPanel {
    private static final transient Class<?> CLASS = MainPanel.class;

    /*
     * Static strings used to label values of the component GUI elements
     */
    private static final String CAPTURE_CONSOLE_TO_LOG = ResMgr.getMessage(
            CLASS, 78071, "The Job Log, on error runs only");
    private static final String CAPTURE_CONSOLE_TO_FILE = ResMgr.getMessage(
            CLASS, 14685, "A File Parameter, on every run");

    private static final String CLOSE_POLICY_NEVER = ResMgr.getMessage(CLASS,
            87349, "Never");
    private static final String CLOSE_POLICY_AT_END_OF_JOB = ResMgr.getMessage(
            CLASS, 54705, "When job completes");
    private static final String CLOSE_POLICY_AFTER_EACH_RUN = ResMgr
            .getMessage(CLASS, 36009, "After each execution");

    /**
     * These constants both fill the combo boxes and identify the selection through equals. Each
     * combo item must be the same string as its constant.
     */
    private static final String ERROR_POLICY_ALWAYS_FAIL = ResMgr.getMessage(
            CLASS, 25926, "Fail execution on all errors");
    private static final String ERROR_POLICY_IGNORE_MATCH = ResMgr.getMessage(
            CLASS, 83092,
            "Ignore errors containing string [ ; string ] :");
    private static final String ERROR_POLICY_IGNORE_ALL = ResMgr.getMessage(
            CLASS, 80292, "Ignore all errors");

    private static final String CHANNEL_JAVASOCKET = ResMgr.getMessage(CLASS,
            39826, "Java Socket");
    private static final String CHANNEL_JAVASOCKET_SHARED = ResMgr.getMessage(
            CLASS, 99548, "Shared Java Socket");



    /*
     * GUI controls
     */
    /** Main window tabbed pane. The two elements are "Contents" and "Options". */
    private JTabbedPane mainTabbedPane = new JTabbedPane();

    /** The options tab */
    private JPanel optionsTab = new JPanel();

    /** Panel containing message displayed when no actions are defined */
    private JPanel msgPanel = new JPanel();

    /**
     * ActionPanel for "Initialize" actions: executed only when the Matlab
     * session is started.
     */
    public ActionPanel initializeTab;

    /**
     * ActionPanel for "Execution Order" actions: defined at component
     * execution.
     */
    public ActionPanel executionTab;

    /**
     * ActionPanel for "Finalize" actions: executed only when the Matlab
     * session is about to be completed.
     */
    public ActionPanel finalizeTab;

    /**
     * Tabbed pane for the three ActionPanels "Initialize", "Execution Order",
     * and "Finalize".
     */
    private JTabbedPane actionsTabbedPane = new JTabbedPane();

    /**
     * If selected, capture matlab console output and write into either the job
     * log or a string file parameter.
     */
    private JCheckBox jCBCaptureConsole = new JCheckBox();

    /** Label for capture console checkbox */
    private JLabel jLblCaptureConsole = new JLabel();

    /**
     * If capture console is selected, specifies whether console output is to be
     * written to the job log file (only when an error occurs) or a string file
     * parameter.
     */
    private JComboBox jComboCaptureDest = new JComboBox();

    /**
     * Semicolon delimited list of strings. If any string in the list appears
     * in the console output, then the component matlab execution is flagged
     * as in error.
     */
    private JTextField jtxtConsoleErrorStrings = new JTextField();

    /**
     * Label for captureConsoleErrorStrings
     */
    private JLabel jLblConsoleErrorStrings = new JLabel();

    /**
     * If true, the Matlab session is visible during execution.
     */
    private JCheckBox jCBRunVisible = new JCheckBox();

    /** Text for jCBRunVisible checkbox */
    private JLabel jLblRunVisible = new JLabel();

    /**
     * Specifies when Matlab is closed: 1) never, 2) when the job completes,
     * 3) after each component execution.
     */
    private JComboBox jComboEngineClosePolicy = new JComboBox();

    /**
     * Text for jComboEngineClosePolicy combobox
     */
    private JLabel jLblEngineClosePolicy = new JLabel();

    /**
     * Label for the jComboErrorPolicy combobox
     */
    private JLabel jLblErrorPolicy = new JLabel();

    /**
     * Combobox which specifies if any script errors should be ignored and the
     * conditions under which errors should be ignored.
     */
    private JComboBox jComboErrorPolicy = new JComboBox();

    /**
     * Semicolon delimited list of keyword strings that are used to
     * determine which errors should be ignored.
     */
    private JTextField jtxtErrorMatch = new JTextField();

    /**
     * Combo box that specifies the type of channel for communicating with Matlab
     */
    private JComboBox jComboChannelType = new JComboBox();

    /**
     * Label for jComboChannelType
     */
    private JLabel jLblChannelType = new JLabel();

    /**
     * Label for Matlab command text edit box
     */
    private JLabel jlblMatlabCommand = new JLabel();

    /**
     * Text box for command to launch Matlab
     */
    private JTextField jtxtMatlabCommand = new JTextField();

    /**
     * Button for file chooser to locate matlab executable
     */
    private JButton jbBrowseMatlabCommand = new JButton();

    /**
     * JLabel for use Isight JRE checkbox
     */
    private JLabel lblChkBoxJRE = new JLabel(
    		ResMgr.getMessage(CLASS, 99550, "Use Isight JRE for Matlab application:")
    );

    /**
     * CheckBox for user's choice of using Isight JRE or custom JRE for MATLAB application
     */
    private JCheckBox chkBoxJRE = new JCheckBox();

    /**
     * JLabel for path to custom JRE for MATLAB application
     */
    private JLabel lblJREPath = new JLabel(
      	    ResMgr.getMessage(CLASS, 99551, "Custom JRE path:")
    );

    /**
     * TextField for path to custom JRE for MATLAB application
     */
    private JTextField txtJREPath = new JTextField();

    /**
     * JButton for browsing to the custom JRE path for MATLAB application
     */
    private JButton btnBrowseJREPath = new JButton(
    		ResMgr.getMessage(CLASS, 50095, "Browse...") );    
    	
    /**
     * Split pane which contains the action panel (tree view) and the edit panel
     * used to edit actions.
     */
    private JSplitPane setupSplitPane = new JSplitPane();

    /*
     * Lists of actions in the Initialize, Execution Order, and Finalize tabs
     * of the action panel.
     */

    /**
     * List of actions for the Initialize tab
     */
    protected ArrayList<Action> iniActions = new ArrayList<Action>();

    /**
     * List of actions for the Execution Order tab
     */
    protected ArrayList<Action> exeActions = new ArrayList<Action>();

    /**
     * List of actions for the Finalize tab
     */
    protected ArrayList<Action> finActions = new ArrayList<Action>();

    /** Panel used to edit the selected action. */
    private EditPanel editPanel;

    /**
     * List of FileParameters defined in the component which includes Input,
     * Output, Computation Files (CF) and Temporary Files (TF).
     */
    protected ArrayList<DtVariable> fpList = new ArrayList<DtVariable>();

    /** Copied Action */
    private Action copiedAction;

    /** The component that produced this dialog. */
    private DtComponent component;

    /**
     * Creates a new MainPanel and calls jbInit().
     * 
     * @param component
     *            DtComponent
     */
    public MainPanel(DtComponent component) {
        this.component = component;
        try {
            jbInit();
        } catch (Exception e) {
            // Exceptions from building the GUI are logged and swallowed. The panel can then be
            // left partly built, and later calls may act on controls that were never laid out.
            SysLog.log(4, e);
        }
    }

    public void jbInit() throws Exception {
        this.setPreferredSize(new Dimension(700, 400));

        this.setLayout(new BorderLayout());

        /*
         * Setup splitpane for left (tree) and right (edit) of ActionsPanel
         */

        JLabel msg = new JLabel(ResMgr.getMessage(CLASS, 80528,
                "There are no actions defined.  Click the"));
        JLabel icon = new JLabel(IconMgr.getIcon(CLASS,
                "sdk/resources/add.gif"));
        JLabel libraryLabel = new JLabel(ResMgr.getMessage(CLASS, 15232,
                "to define an action."));

        msgPanel.setLayout(new GridBagLayout());
        msgPanel.add(msg, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5,
                        5, 5, 5), 0, 0));
        msgPanel.add(icon, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5,
                        0, 5, 5), 0, 0));
        msgPanel.add(libraryLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5,
                        0, 5, 5), 0, 0));

        initializeTab = new ActionPanel(this);
        executionTab = new ActionPanel(this);
        finalizeTab = new ActionPanel(this);

        editPanel = new EditPanel(this, fpList);

        actionsTabbedPane.setMinimumSize(new Dimension(269, 335));

        // Each time a tab becomes selected, its panel is told. Adding the first tab also selects
        // it and so triggers this listener.
        actionsTabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                ((ActionPanel) actionsTabbedPane.getSelectedComponent()).panelSelected();
            }
        });

        String initActionsTTip = ResMgr
        		.getMessage(
        				CLASS, 87177, "Specify actions that should be executed \n only when the Matlab session is started.");
        String	exeActionsTTip = ResMgr.getMessage(CLASS, 49434,
                "Specify actions that should be executed \n every time this component is executed.");
        String finActionsTTip = ResMgr.getMessage(CLASS, 5988,
                "Specify actions that should be executed only when \n the Matlab session is about to be completed.");
        actionsTabbedPane.addTab(ResMgr.getMessage(CLASS, 28007, "Initialize"),
                null, initializeTab, initActionsTTip);
        actionsTabbedPane.addTab(ResMgr.getMessage(CLASS, 63142,
                "Execution Order"), null, executionTab, exeActionsTTip);
        actionsTabbedPane.addTab(ResMgr.getMessage(CLASS, 23915, "Finalize"),
                null, finalizeTab, finActionsTTip);
        // Execution Order is the tab shown first.
        actionsTabbedPane.setSelectedIndex(1);
        executionTab.panelSelected();

        // Put tabbed pane in JPanel so we get do a border
        JPanel leftPanel = new JPanel(new BorderLayout(0, 3));
        leftPanel.add(actionsTabbedPane, BorderLayout.CENTER);

        setupSplitPane.setDividerSize(7);
        setupSplitPane.setPreferredSize(new Dimension(690, 390));
        setupSplitPane.add(leftPanel, JSplitPane.LEFT);
        setupSplitPane.add(editPanel, JSplitPane.RIGHT);
        // The divider position matches the action tabs' minimum width of 269, so the tree side
        // opens at about its minimum size.
        setupSplitPane.setDividerLocation(270);

        createOptionsTab();

        String contentsTTip = ResMgr
                .getMessage(CLASS, 64733, "Map variables and define M-Scripts to execute.");
        String optionsTTip = ResMgr.getMessage(CLASS, 53518,
                "Set options for general runtime behavior.");

        mainTabbedPane.addTab(ResMgr.getMessage(CLASS, 29003, "Contents"), null,
                setupSplitPane, contentsTTip);
        mainTabbedPane.addTab(ResMgr.getMessage(CLASS, 96820, "Options"), null,
                optionsTab, optionsTTip);
        mainTabbedPane.setSelectedIndex(0);
        mainTabbedPane.setMinimumSize(new Dimension(550, 345));
        this.add(mainTabbedPane, BorderLayout.CENTER);
    }

    /**
     * Constructs the options tab
     */
    private void createOptionsTab() throws Exception {
        /*
         * Row 0: Capture Console Output.
         */

        jLblCaptureConsole.setText(ResMgr.getMessage(CLASS, 8861,
                "Capture MATLAB console output in:"));
        jLblCaptureConsole.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A programmatic setSelected does not fire the checkbox's ActionListener. Clicking
                // the label therefore has to run the policy update itself, or the dependent
                // controls would fall out of step.
                jCBCaptureConsole.setSelected(!jCBCaptureConsole.isSelected());
                captureConsolePolicyChanged();

                repaintMainPanel();
            }
        });

        jCBCaptureConsole.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                captureConsolePolicyChanged();

                repaintMainPanel();
            }
        });

        jComboCaptureDest.addItem(CAPTURE_CONSOLE_TO_LOG);
        jComboCaptureDest.addItem(CAPTURE_CONSOLE_TO_FILE);

        jLblConsoleErrorStrings.setText(ResMgr
                .getMessage(CLASS, 1129,
                        "Raise an error if output contains string [ ; string ] :"));
        jtxtConsoleErrorStrings.getDocument().addDocumentListener(
                new DocumentListener() {
                    public void changedUpdate(DocumentEvent e) {
                    }

                    public void insertUpdate(DocumentEvent e) {
                        setStringListFieldBG(jtxtConsoleErrorStrings);
                    }

                    public void removeUpdate(DocumentEvent e) {
                        setStringListFieldBG(jtxtConsoleErrorStrings);
                    }
                });

        /*
         * Row 1: Run Visible.
         */

        jLblRunVisible.setText(ResMgr.getMessage(CLASS, 7730,
                "Show MATLAB during execution"));
        jLblRunVisible.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (jCBRunVisible.isEnabled()) {
                    jCBRunVisible.setSelected(!jCBRunVisible.isSelected());
                }
            }
        });

        /*
         * Row 2: Engine Close Policy.
         */

        jLblEngineClosePolicy
                .setText(ResMgr.getMessage(CLASS, 31975, "When to close MATLAB:"));

        // Order matters: indices 0, 1 and 2 are what getEngineClosePolicy returns and what
        // setEngineClosePolicy expects.
        jComboEngineClosePolicy.addItem(CLOSE_POLICY_NEVER);
        jComboEngineClosePolicy.addItem(CLOSE_POLICY_AT_END_OF_JOB);
        jComboEngineClosePolicy.addItem(CLOSE_POLICY_AFTER_EACH_RUN);
        jComboEngineClosePolicy.setSelectedIndex(0); // Set as default

        /*
         * Row 3: Error Ignore Policy
         */

        jLblErrorPolicy.setText(ResMgr.getMessage(CLASS, 30037,
                "M-Script Error Response: "));

        jComboErrorPolicy.addItem(ERROR_POLICY_ALWAYS_FAIL);
        jComboErrorPolicy.addItem(ERROR_POLICY_IGNORE_MATCH);
        jComboErrorPolicy.addItem(ERROR_POLICY_IGNORE_ALL);
        jComboErrorPolicy.setSelectedItem(ERROR_POLICY_ALWAYS_FAIL);
        // The listener is registered after the items are added and the default is selected, so
        // building the combo fires no policy change.
        jComboErrorPolicy.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                errorPolicyChanged();
                repaintMainPanel();
            }
        });

        jtxtErrorMatch.getDocument().addDocumentListener(
                new DocumentListener() {
                    public void changedUpdate(DocumentEvent e) {
                    }

                    public void insertUpdate(DocumentEvent e) {
                        setStringListFieldBG(jtxtErrorMatch);
                    }

                    public void removeUpdate(DocumentEvent e) {
                        setStringListFieldBG(jtxtErrorMatch);
                    }
                });

        /*
         * Row 4: Channel Type
         */

        jLblChannelType.setText(ResMgr.getMessage(CLASS, 9560,
                "Drive Matlab with:"));

        // The strings added here are also compared with equals in getChannelType, setChannelType
        // and channelTypeChanged. The combo must hold exactly these constants.
        jComboChannelType.addItem(CHANNEL_JAVASOCKET);
        jComboChannelType.addItem(CHANNEL_JAVASOCKET_SHARED);
        // Registered after the items are added. The first added item, the Java socket, is the
        // initial selection, and no item event fires for it.
        jComboChannelType.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                channelTypeChanged();
                repaintMainPanel();
            }
        });

        /*
         * Row 5: Matlab command
         */

        jlblMatlabCommand.setText(ResMgr.getMessage(CLASS, 61753,
                "Matlab Command:"));

        jtxtMatlabCommand.getDocument().addDocumentListener(
                new DocumentListener() {
                    public void changedUpdate(DocumentEvent e) {
                    }

                    public void insertUpdate(DocumentEvent e) {
                        validateCommand();
                    }

                    public void removeUpdate(DocumentEvent e) {
                        validateCommand();
                    }
                });

        jbBrowseMatlabCommand.setText(ResMgr
                .getMessage(CLASS, 50095, "Browse..."));
        jbBrowseMatlabCommand.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                getCommand();
            }
        });

        /*
         * Row 6: JRE usage by MATLAB:
         *   either the Isight JRE or a custom JRE directory
         */
        
        chkBoxJRE.addItemListener(new ItemListener() {
        	// setSelected on the checkbox fires an item event when the state changes, so
        	// setUseIsightJRE also updates the path controls through this listener.
        	public void itemStateChanged(ItemEvent e) {
                updateCustomJREcomponents(chkBoxJRE.isSelected());
                validateJREPath();
        	}
        });

        btnBrowseJREPath.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		// Select JRE directory 
        		JFileChooser chooser = new JFileChooser();

        		// The chooser opens in the working directory. It then preselects the current text
        		// when that names a file, and only directories can be returned.
        		chooser.setCurrentDirectory(new File("."));
        		chooser.setDialogTitle(ResMgr.getMessage(CLASS, 99551, "Custom JRE path:"));
        		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        		chooser.setAcceptAllFileFilterUsed(false);
        		chooser.setSelectedFile(new File(txtJREPath.getText()));

        		if (chooser.showOpenDialog(MainPanel.this) == JFileChooser.APPROVE_OPTION) {
        			setCustomJREPath(chooser.getSelectedFile().getAbsolutePath());
        		}
        	}
        });
        
        txtJREPath.getDocument().addDocumentListener(
                new DocumentListener() {
                    public void changedUpdate(DocumentEvent e) {
                    }

                    public void insertUpdate(DocumentEvent e) {
                    	validateJREPath();
                    }

                    public void removeUpdate(DocumentEvent e) {
                    	validateJREPath();
                    }
                }
        );

        
        /*
         * Layout the panels.
         */
        // The display area contains a vertical box of the above rows in top
        // rows with the leftover space at
        // the bottom. The top rows are displayed at their default width,
        // the leftover space is used to expand the box to fill space.

        JPanel consoleRow = new JPanel(new GridBagLayout());
        consoleRow.add(jCBCaptureConsole, new GridBagConstraints(0, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        consoleRow.add(jLblCaptureConsole, new GridBagConstraints(1, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        consoleRow.add(jComboCaptureDest, new GridBagConstraints(2, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 4, 0, 0), 0, 0));
        // The filler takes the extra width so the checkbox, label and combo stay packed on the
        // left.
        consoleRow.add(new JPanel(), new GridBagConstraints(3, 0, 1, 1, 1.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        consoleRow.add(jLblConsoleErrorStrings, new GridBagConstraints(1, 1, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        consoleRow.add(jtxtConsoleErrorStrings, new GridBagConstraints(2, 1, 2,
                1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 4, 0, 0), 0, 0));

        JPanel runVisibleRow = new JPanel(new GridBagLayout());
        runVisibleRow.add(jCBRunVisible, new GridBagConstraints(0, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        runVisibleRow.add(jLblRunVisible, new GridBagConstraints(1, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        JPanel closePolicyRow = new JPanel(new GridBagLayout());
        closePolicyRow.add(jLblEngineClosePolicy, new GridBagConstraints(0, 0,
                1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        closePolicyRow.add(jComboEngineClosePolicy, new GridBagConstraints(1, 0,
                1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        JPanel errorRow = new JPanel(new GridBagLayout());
        errorRow.add(jLblErrorPolicy, new GridBagConstraints(0, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        errorRow.add(jComboErrorPolicy, new GridBagConstraints(1, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        errorRow.add(new JPanel(), new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        errorRow.add(jtxtErrorMatch, new GridBagConstraints(1, 1, 3, 1, 1.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        JPanel commandRow = new JPanel(new GridBagLayout());
        JPanel channelRow = new JPanel(new GridBagLayout());
        channelRow.add(jLblChannelType, new GridBagConstraints(0, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        channelRow.add(jComboChannelType, new GridBagConstraints(1, 0, 1, 1,
                1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 0), 0, 0));

        jtxtMatlabCommand.setToolTipText(ResMgr
                .getMessage(CLASS, 7315,
                        "(OPTIONAL) Launch instance of MATLAB using this command"));
        jbBrowseMatlabCommand.setToolTipText(ResMgr.getMessage(CLASS, 56590,
                "Find MATLAB and enter its location here"));

        JPanel commandLine = new JPanel(new GridBagLayout());
        commandLine.add(jlblMatlabCommand, new GridBagConstraints(0, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        commandLine.add(jtxtMatlabCommand, new GridBagConstraints(1, 0, 1, 1,
                1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        commandLine.add(jbBrowseMatlabCommand, new GridBagConstraints(2, 0, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 0), 0, 0));

        commandRow.add(channelRow, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 0), 0, 0));
        commandRow.add(commandLine, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 0, 0), 0, 0));
        
        JPanel jreRow = new JPanel(new GridBagLayout());
        
        chkBoxJRE.setToolTipText(ResMgr.getMessage(CLASS, 99552, "Keep unchecked to use custom JRE for MATLAB"));
        	        
        JPanel jreCheckRow = new JPanel(new GridBagLayout());
        jreCheckRow.add(lblChkBoxJRE, new GridBagConstraints(0, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        jreCheckRow.add(chkBoxJRE, new GridBagConstraints(1, 0, 1, 1,
                1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 0), 0, 0));
        
        txtJREPath.setToolTipText(ResMgr.getMessage(CLASS, 99553, "Path of JRE directory to be used for MATLAB"));
        btnBrowseJREPath.setToolTipText(ResMgr.getMessage(CLASS, 99554, "Browse path of JRE directory to be used for MATLAB"));
        
        JPanel jrePathRow = new JPanel(new GridBagLayout());
        jrePathRow.add(lblJREPath, new GridBagConstraints(0, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        jrePathRow.add(txtJREPath, new GridBagConstraints(1, 0, 1, 1,
                1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 0, 0), 0, 0));
        jrePathRow.add(btnBrowseJREPath, new GridBagConstraints(2, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 0), 0, 0));
       
        jreRow.add(jreCheckRow, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 0), 0, 0));
        jreRow.add(jrePathRow, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 0, 0), 0, 0));
        
        // Overall layout of options tab.
        optionsTab.setLayout(new GridBagLayout());
        optionsTab.add(consoleRow, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(4, 4, 10, 0), 0, 0));
        optionsTab.add(runVisibleRow, new GridBagConstraints(0, 1, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(4, 4, 10, 0), 0, 0));
        optionsTab.add(closePolicyRow, new GridBagConstraints(0, 2, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 4, 20, 0), 0, 0));
        // A filler column that takes the spare width beside the run-visible and close-policy rows,
        // so those rows keep their natural width.
        optionsTab.add(new JPanel(), new GridBagConstraints(1, 1, 1, 2, 1.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        optionsTab.add(errorRow, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 4, 20, 4), 0, 0));
        optionsTab.add(commandRow, new GridBagConstraints(0, 4, 2, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 4, 0, 4), 0, 0));
        optionsTab.add(jreRow, new GridBagConstraints(0, 5, 2, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 4, 0, 4), 0, 0));
        // The bottom filler takes all remaining vertical space and pushes the option rows to the
        // top.
        optionsTab.add(new JPanel(), new GridBagConstraints(0, 6, 2, 1, 1.0,
                1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        optionsTab.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED,
                Color.white, Color.white, new Color(148, 145, 140), new Color(
                        103, 101, 98)));

        // validate the initial command
        validateCommand();
    }

    /**
     * Gets the channel type: 3 for the shared Java socket, otherwise 2 for
     * the Java socket.
     * 
     * @return int
     */
    public int getChannelType() {
        // Maps the combo selection to the stored number: 3 for the shared socket, 2 for anything
        // else.
        String channelTypeText = (String) jComboChannelType.getSelectedItem();
        if (CHANNEL_JAVASOCKET_SHARED.equals(channelTypeText)) {
            return MatlabUtils.MATLAB_CHANNEL_JAVASOCKET_SHARED;
        } else {
            return MatlabUtils.MATLAB_CHANNEL_JAVASOCKET;
        }
    }

    /**
     * Sets the channel type.
     * 
     * @param channelType
     *            3 for the shared Java socket, any other value for the Java
     *            socket
     */
    public void setChannelType(int channelType) {
        // Only 3 selects the shared socket. Every other value, including unknown ones, selects the
        // plain Java socket.
        if (MatlabUtils.MATLAB_CHANNEL_JAVASOCKET_SHARED == channelType) {
            jComboChannelType.setSelectedItem(CHANNEL_JAVASOCKET_SHARED);
        } else {
            jComboChannelType.setSelectedItem(CHANNEL_JAVASOCKET);
        }

        // JComboBox fires item events only when the selection actually changes. This call is
        // therefore needed to apply the enable and disable rules when the requested channel is
        // already selected. When the selection did change, the item listener has already run the
        // same update.
        channelTypeChanged();
    }

    /**
     * Gets the matlab command
     * 
     * @return String
     */
    public String getMatlabCommand() {
        return jtxtMatlabCommand.getText();
    }

    /**
     * Sets the matlab command and validates
     * 
     * @param matlabCommand
     *            the matlab command to set
     */
    public void setMatlabCommand(String matlabCommand) {
        jtxtMatlabCommand.setText(matlabCommand);
        validateCommand();
    }

    /**
     * Returns true if console output is to be captured and written either to
     * the job log file or a string file parameter.
     */
    public boolean getCaptureConsole() {
        return jCBCaptureConsole.isSelected();
    }

    /**
     * Returns true if captured console output (if enabled) should be written
     * into a string file parameter. If false then console output is (if enabled)
     * written to the job log file.
     * 
     * @return boolean
     */
    public boolean getCaptureConsoleToFile() {
        // The destination combo only matters while capture is on. With capture off, the result is
        // false whatever the combo shows.
        if (jCBCaptureConsole.isSelected()) {
        	return CAPTURE_CONSOLE_TO_FILE.equals(jComboCaptureDest.getSelectedItem());
        }
        return false;
    }

    /*
     * Returns a string list of error strings to search for in matlab console
     * output. If found, then the run is considered in error. String list is
     * delimited by semicolons ";".
     */
    public String getConsoleErrorStringList() {
        String strings = "";
        // When capture is off, or the list is malformed, "" is returned. A list with a trailing
        // semicolon, such as "a;b;", is valid and returned unchanged.
        if (jCBCaptureConsole.isSelected()) {
            strings = jtxtConsoleErrorStrings.getText().trim();
            if (!checkStringList(strings)) {
                strings = "";
            }
        }
        return strings;
    }

    /**
     * Sets matlab console policy.
     * 
     * @param captureConsole true if console output is to be captured
     * @param captureConsoleToFile true if console output is to be saved to string
     *        file parameter
     * @param consoleErrorStrings semicolon delimited list of strings which flag the presence
     *        of errors in console output.
     */
    public void setCaptureConsolePolicy(boolean captureConsole,
            boolean captureConsoleToFile, String consoleErrorStrings) {

        String consoleErrorStringList;
        // consoleErrorStrings must not be null when captureConsole is true, because it is trimmed.
        // When capture is off, the text is cleared and the destination is reset to the job log.
        if (captureConsole) {
            consoleErrorStringList = consoleErrorStrings.trim();
        } else {
            consoleErrorStringList = "";
        }

        jCBCaptureConsole.setSelected(captureConsole);
        if (captureConsole && captureConsoleToFile) {
            jComboCaptureDest.setSelectedItem(CAPTURE_CONSOLE_TO_FILE);
        } else {
            jComboCaptureDest.setSelectedItem(CAPTURE_CONSOLE_TO_LOG);
        }

        jtxtConsoleErrorStrings.setText(consoleErrorStringList);
        // Needed because setSelected on the checkbox fires no ActionEvent. Without this call, the
        // destination combo and the error string field would keep their old enabled state.
        captureConsolePolicyChanged();
        repaintMainPanel();
    }

    private void captureConsolePolicyChanged() {
        boolean consoleEnabled = jCBCaptureConsole.isSelected();

        jComboCaptureDest.setEnabled(consoleEnabled);
        // Editability is changed before the background is recomputed, because setStringListFieldBG
        // reads it.
        jtxtConsoleErrorStrings.setEditable(consoleEnabled);
        setStringListFieldBG(jtxtConsoleErrorStrings);
    }

    /**
     * Returns true if Matlab GUI is visible
     * 
     * @return boolean
     */
    public boolean getRunVisible() {
        return jCBRunVisible.isSelected();
    }

    /**
     * Sets matlab visible run policy
     * 
     * @param runVisible
     *            true if Matlab session is visible during execution
     */
    public void setRunVisible(boolean runVisible) {
        jCBRunVisible.setSelected(runVisible);
    }

    /**
     * Returns engine close policy
     * 
     * @return int value of combo box selection; 0, 1, or 2
     */
    public int getEngineClosePolicy() {
        // The index depends on the addItem order used when the combo was built. Reordering those
        // items changes the stored values.
        return jComboEngineClosePolicy.getSelectedIndex();
    }

    /**
     * Sets when to close matlab engine
     * 
     * @param policy
     *            one of: 0 - never, 2 - after each execution, any other
     *            value - when the job completes
     */
    public void setEngineClosePolicy(int policy) {
        // The numbers follow the combo's item order, which is the same as the index returned by
        // getEngineClosePolicy. Any value other than 0 or 2 maps to "When job completes".
        if (policy == 0) {
            jComboEngineClosePolicy.setSelectedItem(CLOSE_POLICY_NEVER);
        } else if (policy == 2) {
            jComboEngineClosePolicy.setSelectedItem(CLOSE_POLICY_AFTER_EACH_RUN);
        } else {
            jComboEngineClosePolicy
                    .setSelectedItem(CLOSE_POLICY_AT_END_OF_JOB);
        }
    }

    /**
     * Returns if we should ignore errors in the matlab execution. If false, then
     * every error fails the execution.
     * 
     * @return boolean
     */
    public boolean getErrorsIgnored() {
        String selected = (String) jComboErrorPolicy.getSelectedItem();
        return !ERROR_POLICY_ALWAYS_FAIL.equals(selected);
    }

    /**
     * Returns the list of error message strings to ignore. User specifies keyword
     * strings to search for in the matlab error message. If the string appears,
     * then the error should be ignored and the execution considered a success.
     * 
     * @return String
     */
    public String getIgnoredErrorText() {
        String ignoredErrors = "";
        String selected = (String) jComboErrorPolicy.getSelectedItem();
        // Text is returned only under the match policy and only if it is a well-formed list. In
        // every other case the result is "". If the match policy has empty or invalid text, the
        // result is true from getErrorsIgnored together with "", and feeding those back into
        // setIgnoreErrorPolicy selects "Ignore all errors".
        if (ERROR_POLICY_IGNORE_MATCH.equals(selected)) {
            ignoredErrors = jtxtErrorMatch.getText().trim();
            if (!checkStringList(ignoredErrors)) {
                ignoredErrors = "";
            }
        }
        return ignoredErrors;
    }

    /**
     * Sets when script errors should cause the run to be flagged as in error.
     * 
     * @param ignoreMatlabErrors
     *            true if errors may be ignored
     * @param validErrorText
     *            semicolon delimited list of strings; if empty, all errors
     *            are ignored
     */
    public void setIgnoreErrorPolicy(boolean ignoreMatlabErrors,
            String validErrorText) {
        String errorText;

        // An ignore request with empty (or blank) text selects "Ignore all errors", and non-empty
        // text selects the match policy. validErrorText must not be null when ignoreMatlabErrors
        // is true, because it is trimmed.
        String selected = ERROR_POLICY_ALWAYS_FAIL;
        if (ignoreMatlabErrors) {
            errorText = validErrorText.trim();
            if (errorText.length() > 0) {
                selected = ERROR_POLICY_IGNORE_MATCH;
            } else {
                selected = ERROR_POLICY_IGNORE_ALL;
            }

        } else {
            errorText = "";
        }

        jComboErrorPolicy.setSelectedItem(selected);
        jtxtErrorMatch.setText(errorText);
        // Called directly because reselecting the current item fires no item event. Without it,
        // the match field's editability and colour would not be refreshed when the policy is
        // unchanged.
        errorPolicyChanged();

        repaintMainPanel();
    }

    /**
     * Validates that the input string list is formatted correctly. Sets a
     * white, yellow or red background to indicate if the entry is valid.
     * 
     * @param input
     * 
     */
    private void setStringListFieldBG(JTextField input) {
        // The background depends on the field's current editability, so callers must change
        // editability before calling this. Otherwise the colour reflects the old state.
        if (input.isEditable()) {
            String text = input.getText().trim();
            if (text.length() < 1) {
                input.setBackground(Color.YELLOW);
            } else if (checkStringList(text)) {
                // A list ending in ";" passes checkStringList but is flagged yellow as a warning.
                // Only a list with no trailing separator shows white. For example, "err;fail" is
                // white, "err;" is yellow, and "err;;x" is red.
                if (text.charAt(text.length() - 1) == ';') {
                    input.setBackground(Color.YELLOW);
                } else {
                    input.setBackground(Color.WHITE);
                }
            } else {
                input.setBackground(Color.RED);
            }
        } else {
            input.setBackground(optionsTab.getBackground());
        }
    }

    /**
     * Sets the action panel which is currently selected
     * 
     * @param actionsPanel
     *            index for which action panel to display: 0 - Initialize,
     *            1 - Execution Order, 2 - Finalize
     */
    public void setSelectedActionsPanel(int actionsPanel) {
        // Reselecting the current tab fires no ChangeEvent, so panelSelected is called directly.
        // For a different index, the change listener does it.
        if (actionsTabbedPane.getSelectedIndex() == actionsPanel) {
            ((ActionPanel) actionsTabbedPane.getSelectedComponent())
                    .panelSelected();
        } else {
            actionsTabbedPane.setSelectedIndex(actionsPanel);
        }
    }

    /**
     * Method selectAction(Action)
     * 
     * @param action
     * 
     * Pending changes in the edit panel are applied, then the selected
     * Action is passed to the edit panel.
     * 
     */
    public void selectAction(Action action) {
        // Pending edits are applied first so they are stored on the action currently being edited,
        // before the edit panel switches to the new one.
        editPanel.invokeAllChanges();
        editPanel.setAction(action);
    }

    public void actionIDChanged() {
        ((ActionPanel) actionsTabbedPane.getSelectedComponent())
                .actionIDChanged();
        editPanel.actionIDChanged();
    }

    // Stores the clipboard action
    public void setCopiedAction(Action action) {
        copiedAction = action;
    }

    public Action getCopiedAction() {
        return copiedAction;
    }

    public void displayMsgPanel() {
        // Adding to the RIGHT position replaces the split pane's current right component, which is
        // the edit panel at startup. The edit panel is not put back here.
        setupSplitPane.add(msgPanel, JSplitPane.RIGHT);
    }

    /**
     * Sets the component parameters and passes them to the edit panel.
     * 
     * @param list
     *            List of FileParameters in the component including Input,
     *            Output, Computation Files and Temporary Files
     */
    public void setParameters(ArrayList<DtVariable> list) {
        // The list reference is replaced, not copied. The edit panel was given the old list at
        // construction, so it is passed the new one explicitly.
        fpList = list;

        editPanel.setFiperParms(fpList);
    }

    /**
     * Returns a collection of parameters which have been newly added by the the
     * actions.
     * 
     * @return Returns a collection of newly added parameters
     */
    public Collection<DtVariable> getNewParameters() {
        return editPanel.getNewParms();
    }

    /**
     * Passes the file parameters to the edit panel.
     * 
     * @param list
     *            ArrayList<DtVariable>
     */
    public void setFileParameters(ArrayList<DtVariable> list) {
        editPanel.setFiperFileParms(list);
    }

    /**
     * Returns a collection of file parameters which have been newly added by the
     * the actions.
     * 
     * @return Returns a collection of newly added parameters
     */
    public Collection<DtVariable> getNewFileParameters() {
        return editPanel.getNewFileParms();
    }

    /**
     * Forces the panel to update itself.
     */
    public void invokeAllChanges() {
        editPanel.invokeAllChanges();
    }

    /**
     * Collects the mappings of the given direction, optionally restricted to
     * one matlab variable.
     * 
     * n.b. Only collects mapping objects from mapping actions of the
     * Execution Order panel -- mappings outside this will not be picked up.
     * 
     * @param variableDirection
     *            integer
     * @param variableName
     *            String, or null for all variables
     * @return List of Mapping objects
     */
    public ArrayList<Mapping> getMappings(int variableDirection,
            String variableName) {
        ArrayList<Mapping> mappings = new ArrayList<Mapping>();
        // Only the Execution Order panel is searched. Initialize and Finalize actions contribute
        // no mappings.
        ArrayList<Action> actionTabActions = executionTab.getActions();
        for (Action action: actionTabActions) {
            // Only actions whose type is "Mapping" are cast to MappingSet. A null variableName
            // accepts every mapping in the given direction. Otherwise each mapping's matlab
            // variable is compared with equals, so it is expected to be non-null.
            if (action.getType().equals("Mapping")) {
                MappingSet mappingSet = (MappingSet)action;
                ArrayList<Mapping> ams = mappingSet.getMappings();
                Iterator<Mapping> i = ams.iterator();
                while (i.hasNext()) {
                    Mapping am = i.next();
                    if (am.getDirection() == variableDirection) {
                        if (variableName == null) {
                            mappings.add(am);
                        } else if (am.getMatlabVariable().equals(variableName)) {
                            mappings.add(am);
                        }
                    }
                }
            }
        }

        return mappings;
    }

    /**
     * Returns the component associated with this dialog. If the component was not
     * specified then this method returns null.
     * 
     * @return DtComponent the Component which produced this GUI. This can be
     *         null.
     */
    public DtComponent getComponent() {
        return component;
    }

    private void errorPolicyChanged() {
        String selected = (String) jComboErrorPolicy.getSelectedItem();
        // The match field is editable only under the "ignore errors containing" policy.
        // Editability is set before the colour is recomputed.
        jtxtErrorMatch.setEditable(ERROR_POLICY_IGNORE_MATCH.equals(selected));
        setStringListFieldBG(jtxtErrorMatch);
    }

    private void channelTypeChanged() {
        String selected = (String) jComboChannelType.getSelectedItem();
        boolean choice = CHANNEL_JAVASOCKET.equals(selected);
        // The command label, field and browse button are usable only with the unshared Java
        // socket.
        jlblMatlabCommand.setEnabled(choice);
        jtxtMatlabCommand.setEditable(choice);
        jbBrowseMatlabCommand.setEnabled(choice);

        // The shared socket forces run-invisible, close-at-end-of-job and an empty command. The
        // values are set before the controls are disabled, so what the getters return matches what
        // the disabled controls show. Clearing the text also fires the command field's document
        // listener.
        if (CHANNEL_JAVASOCKET_SHARED.equals(selected)) {
            jCBRunVisible.setSelected(false);
            jComboEngineClosePolicy
                    .setSelectedItem(CLOSE_POLICY_AT_END_OF_JOB);
            jtxtMatlabCommand.setText("");

            jCBRunVisible.setEnabled(false);
            jComboEngineClosePolicy.setEnabled(false);
        } else {
            jCBRunVisible.setEnabled(true);
            jComboEngineClosePolicy.setEnabled(true);
        }

        validateCommand();

    }

    private void validateCommand() {
        // Only an editable field is checked, and an empty command stays white because the command
        // is optional. A non-empty command turns pink when it does not name an existing regular
        // file, so a directory also fails.
        if (jtxtMatlabCommand.isEditable()) {
            Color bg = Color.white;

            String selected = (String) jComboChannelType.getSelectedItem();
            if (CHANNEL_JAVASOCKET.equals(selected)) {
                String command = jtxtMatlabCommand.getText();
                if (command.length() > 0) {
                    File f = new File(command);
                    if (!f.exists() || !f.isFile()) {
                        bg = Color.pink;
                    }
                }
            }

            jtxtMatlabCommand.setBackground(bg);
        } else {
            // The disabled field takes the options tab's colour so it looks read-only.
            jtxtMatlabCommand.setBackground(optionsTab.getBackground());
        }
    }

    private void getCommand() {
        JFileChooser chooser = new JFileChooser();
        // Only ".exe" files are offered by the filter. The current text is preselected, so the
        // chooser opens near the existing command.
        chooser.setFileFilter(new FileExtensionFilter("exe"));
        chooser.setSelectedFile(new File(jtxtMatlabCommand.getText()));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // setText already triggers validateCommand through the document listener. The explicit
            // call also covers an unchanged path, which fires no document event.
            jtxtMatlabCommand.setText(chooser.getSelectedFile().getAbsolutePath());
            validateCommand();
        }
    }

    private void updateCustomJREcomponents(boolean useIsightJRE) {
    	// The path label, field and button are enabled only when the Isight JRE is not used.
    	lblJREPath.setEnabled(!useIsightJRE);
    	txtJREPath.setEnabled(!useIsightJRE);
    	btnBrowseJREPath.setEnabled(!useIsightJRE);
    }
    
    public boolean getUseIsightJRE() {
    	return chkBoxJRE.isSelected();
    }
    
    public void setUseIsightJRE(boolean useIsightJRE) {
    	chkBoxJRE.setSelected(useIsightJRE);
    }
    
    private void validateJREPath() {
        Color bg = Color.white;

        // The path is checked only when the custom JRE is in use, and an empty path stays white.
        // For example, on an os.name starting with "win", the path C:\jre is checked as
        // C:\jre\bin\java.exe. On other systems, /opt/jre is checked as /opt/jre/bin/java.
        if(!chkBoxJRE.isSelected()) {
        	String jrePath = txtJREPath.getText();
        	if( jrePath.length() > 0 ) {
        		//Check if java executable exists
        		File javaFile = null;
                String osName = System.getProperty("os.name");
                if (osName.toLowerCase().startsWith("win")) {
                	javaFile = new File(jrePath+File.separator+"bin"+File.separator+"java.exe");
                } else {
                	javaFile = new File(jrePath+File.separator+"bin"+File.separator+"java");
                }

                if (!javaFile.exists()) {
                  bg = Color.pink;
                }
        	}        	        	
        }
                
        txtJREPath.setBackground(bg);
    }

    public String getCustomJREPath() {
    	return txtJREPath.getText();
    }
    
    public void setCustomJREPath(String jrePath) {
    	txtJREPath.setText(jrePath);
    	validateJREPath();
    }    
    	
    private void repaintMainPanel() {
        // Called after enable or editable changes so that layout and colours are redrawn at once.
        this.invalidate();
        this.revalidate();
        this.repaint();
    }

    /**
     * Validates that the input string list is formatted correctly. The string
     * list is one or more sub strings delimited by semicolons. The string does
     * not contain an empty sub string.
     * 
     * @param input
     * @return boolean true if the input string list is valid.
     * 
     */
    private boolean checkStringList(String input) {

        // A list without semicolons is valid.
        boolean isOK = true;

        // semicolon at beginning means empty first string.
        int i = input.indexOf(';');
        // A list that starts with a semicolon has an empty first element and is rejected. When
        // there is no semicolon at all (i == -1), the input is accepted as is, including the empty
        // string, so callers have to handle emptiness themselves.
        if (i == 0) {
            isOK = false;
        } else if (i > 0) {
            // Check to see if any element other than the last is an empty
            // string

            // Appending a character onto the end makes the test case of trailing
            // semicolon work correctly.
            String text2 = input + "x";
            // The appended "x" keeps a single trailing semicolon from producing an empty last
            // element. For example, "a;b;" becomes "a;b;x", whose elements are all non-empty, so
            // it passes. "a;;b" becomes "a;;bx", whose middle element is empty, so it fails. The
            // -1 limit keeps empty elements that split would otherwise drop. Elements that are
            // only whitespace also fail because each is trimmed.
            String[] parsedText = (text2).split(";", -1);
            for (int j = 0; j < parsedText.length; j++) {
                if (parsedText[j].trim().length() < 1) {
                    isOK = false;
                }
            }
        }

        return isOK;
    }
}
