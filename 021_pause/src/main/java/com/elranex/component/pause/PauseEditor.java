/*
 * Builds a Swing editor that shows and changes a pause component's settings: the action type with
 * its own options panel, automatic resume after a delay or at a clock time, and which host runs
 * the job. initEditor must run first to cache the component's property objects. open then builds
 * the widgets once and loads the property values into them. apply writes the widget state back to
 * the properties, the timeout, the parameter list and the host affinity. Listeners call the select
 * methods, which swap panels and toggle widgets; selectResumeType also updates the resumeType
 * field that getResumeTime reads.
 */
package com.elranex.component.pause;

import com.elranex.common.Util;
import com.elranex.common.gui.entryfields.IntegerTextField;
import com.elranex.common.i18n.IString;
import com.elranex.common.utils.VariableMapper;
import com.elranex.component.pause.gui.ParameterPanel;
import com.elranex.component.pause.gui.PausePanel;
import com.elranex.component.pause.gui.PausePanelIfc;
import com.elranex.component.pause.gui.QuestionPanel;
import com.elranex.desktop.sdk.AbstractDesktopEditor;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.gui.ProgressRange;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtUtils;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.VariableUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * <p>Configuration for the Pause Component</p>.
 */
public class PauseEditor extends AbstractDesktopEditor
{
    private static final transient Class CLASS = PauseEditor.class;

    /**
     * Indexes into affinityCombo, in the order jbInit adds its items; initializeGUI and apply map
     * them to and from the stored Host string.
     */
    private static final int SUBMISSION_HOST = 0;
    private static final int SPECIFIED_HOST = 1;
    private static final int ANY_STATION = 2;

    // pause params
    private DtScalarVariable actionProperty;
    /**
     * Cached in initEditor; initializeGUI and apply dereference them, so both need initEditor to
     * have run first.
     */
    private DtScalarVariable autoResumeProperty;
    private DtScalarVariable resumeTypeProperty;
    private DtScalarVariable resumeTimeProperty;
    private DtScalarVariable resumeTimeOfDayProperty;
    private DtScalarVariable resumeUnitsProperty;
    private DtAggregateVariable actionOptionsProperty;

    private String            action;
    private String            oldAction;
    /**
     * Working copies of the property values, filled by initializeGUI; autoResume and resumeType
     * are also updated by their listeners.
     */
    private boolean           autoResume;
    private long              resumeType;
    private String            resumeTime;
    private String            resumeTimeOfDay;
    private String            resumeUnits;
    /**
     * Cache of built action panels keyed by the combo's display text, so switching back to an
     * action reuses its panel and whatever the user entered in it.
     */
    private HashMap           configPanels = new HashMap();

    JPanel pauseMainPanel;
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    JPanel actionSelectPanel = new JPanel();
    JComboBox actionCombo = new JComboBox();
    JLabel actionLabel = new JLabel();
    JTextArea descriptionTextArea = new JTextArea();
    JPanel resumePanel = new JPanel();
    JCheckBox autoResumeChkBox = new JCheckBox();
    JComboBox resumeTypeCombo = new JComboBox();
    IntegerTextField resumeTimeEntry = new IntegerTextField();
    JComboBox resumeUnitsCombo = new JComboBox();
    JPanel resumeAfterPanel = new JPanel(new GridBagLayout());
    JPanel resumeAtTimePanel = new JPanel(new GridBagLayout());
    IntegerTextField resumeHourEntry = new IntegerTextField();
    IntegerTextField resumeMinuteEntry = new IntegerTextField();
    JComboBox ampmCombo = new JComboBox();
    JPanel affinityPanel = new JPanel(new GridBagLayout());
    JLabel affinityLabel = new JLabel();
    JComboBox affinityCombo = new JComboBox();
    JLabel affinityFiller = new JLabel();
    JTextField stationEntry = new JTextField();

    /**
     * The panel for the currently selected action and its Swing panel; selectAction replaces both,
     * and apply reads options and parameters from pausePanel.
     */
    private PausePanelIfc  pausePanel;
    private JPanel        pauseConfigPanel;

    /**
     * Localized display texts that fill actionCombo, key configPanels and are compared in
     * initializeGUI and apply to map to and from the stored values "pause", "question" and
     * "parameters".
     */
    private static final String TEXT_PAUSE = ResMgr.
        getMessage(CLASS, 88969, "Pause only");
    private static final String TEXT_QUESTION = ResMgr.
        getMessage(CLASS, 43804, "Ask a question");
    private static final String TEXT_PARAMETERS = ResMgr.
        getMessage(CLASS, 39179, "Display parameters");

    public void initEditor(DtComponent component, ProgressRange progrss) throws
        SDKException {

        // The superclass sets up the component field that the rest of this class reads.
        super.initEditor(component, progrss);

        try {

            SysLog.logDebug(new IString(CLASS, 91888, "Component = {0}",
                                         component.getName()));

            // Now save pointer to component properties for easy reference
            actionProperty = (DtScalarVariable) component.getPropertyByTag(
                "action");
            autoResumeProperty = (DtScalarVariable) component.getPropertyByTag(
                "auto resume");
            resumeTypeProperty = (DtScalarVariable) component.getPropertyByTag(
                "resume type");
            resumeTimeProperty = (DtScalarVariable) component.getPropertyByTag(
                "resume time");
            resumeTimeOfDayProperty = (DtScalarVariable) component.getPropertyByTag(
                "resume time of day");
            resumeUnitsProperty = (DtScalarVariable) component.getPropertyByTag(
                "resume units");

            // Action-specific options
            actionOptionsProperty = (DtAggregateVariable) component.
                getPropertyByTag("action options");

        }
        catch (Exception e) {
            // A missing tag or a property of an unexpected type, such as one that fails the cast,
            // comes out here as a single SDKException.
            throw new SDKException(e,
                new IString(CLASS, 83797,
                            "Failed while getting setup info from DtComponent"));
        }
    }

    private void initializeGUI() throws SDKException {
        try {

            // Setup Pause settings GUI widgets
            action = actionProperty.getValueObj().getAsString();
            // An action value other than the three known ones leaves the combo on its current
            // item.
            if (action.equals("pause")) {
                actionCombo.setSelectedItem(TEXT_PAUSE);
            }
            else if (action.equals("question")) {
                actionCombo.setSelectedItem(TEXT_QUESTION);
            }
            else if (action.equals("parameters")) {
                actionCombo.setSelectedItem(TEXT_PARAMETERS);
            }
            oldAction = action;
            // Called directly so the action panel is rebuilt from this component's parameters and
            // options even if setting the combo fired no event.
            selectAction();

            autoResume = autoResumeProperty.getValueObj().getAsBoolean();
            resumeType = resumeTypeProperty.getValueObj().getAsInt();
            resumeTime = resumeTimeProperty.getValueObj().getAsString();
            resumeTimeOfDay = resumeTimeOfDayProperty.getValueObj().getAsString();
            resumeUnits = resumeUnitsProperty.getValueObj().getAsString();

            autoResumeChkBox.setSelected(autoResume);
            resumeTypeCombo.setSelectedIndex((int) resumeType);
            resumeTimeEntry.setText(resumeTime);
            // apply stores units as a combo index, for example "1" for minutes, but a stored unit
            // name is matched against the item texts.
            if (Util.isInteger(resumeUnits)) {
                resumeUnitsCombo.setSelectedIndex(Integer.parseInt(resumeUnits));
            }
            else { // units stored by name rather than by index
                resumeUnitsCombo.setSelectedItem(resumeUnits);
            }
            if (resumeTimeOfDay.length() > 0) {
                try {
                    // The stored text uses the same pattern getResumeTime writes; an empty string
                    // skips this block and the hour and minute fields keep their defaults.
                    Date date = new SimpleDateFormat("hh:mm aa 'on' MMM d, yyyy").
                        parse(resumeTimeOfDay);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    // Calendar.HOUR runs 0 to 11, so noon and midnight come back as 0 and are
                    // shown as 12, the inverse of getResumeTime turning 12 into 0.
                    int hour = cal.get(Calendar.HOUR);
                    if (hour == 0) {
                        hour = 12;
                    }
                    int min = cal.get(Calendar.MINUTE);
                    ampmCombo.setSelectedIndex(cal.get(Calendar.AM_PM));
                    resumeHourEntry.setText(Integer.toString(hour));
                    String minStr = Integer.toString(min);
                    // Pads single-digit minutes, so 5 is shown as "05".
                    if (minStr.length() == 1) {
                    	minStr = "0" + minStr;
                    }
                    resumeMinuteEntry.setText(minStr);
                }
                catch (Exception e) {
                    // The parse error is only reported when at-time resume is active; in every
                    // case the bad stored value is cleared.
                    if (resumeType == PauseHandler.RESUME_AT_TIME) {
                        JOptionPane.showMessageDialog(
                            pauseMainPanel,
                            ResMgr.getMessage(CLASS, 95452,
                                              "Invalid resume time {0}",
                                              resumeTimeOfDay),
                            ResMgr.getMessage(CLASS, 94726,
                                              "Configuration Error"),
                            JOptionPane.ERROR_MESSAGE);
                    }
                    resumeTimeOfDayProperty.getValueObj().setValue("");
                }
            }

            // The Host member of the affinities aggregate holds "" for any station, "{localhost}"
            // for the submitting computer, or a station name.
            ScalarVariable hostVariable = (ScalarVariable)
                ( (DtAggregateVariable) component.getPropertyByTag("affinities")).
                getScalarMemberByTag("Host");
            String station = hostVariable.getValueObj().getAsString();
            if (station.length() == 0) {
                affinityCombo.setSelectedIndex(ANY_STATION);
            }
            else if (station.equalsIgnoreCase("{localhost}")) {
               affinityCombo.setSelectedIndex(SUBMISSION_HOST);
            }
            else {
               affinityCombo.setSelectedIndex(SPECIFIED_HOST);
               stationEntry.setText(station);
            }

            // Called once all values are loaded, so the enabled and visible state of the dependent
            // widgets matches them; setSelected on a checkbox does not fire its action listener.
            selectAutoResume();
            selectResumeType();
            selectAffinityType();

        }
        catch (Exception e) {
            // Any failure above, including a missing property or a bad cast, is wrapped in this
            // one exception.
            throw new SDKException(e, new IString(CLASS, 82753,
                "Failed while updating Query interface"));
        }
    }

    /**
     * Apply current changes to Query
     * @throws SDKException
     */
    public void apply() throws SDKException {
        try {

            // Change to new Pause type
            String selected = (String) actionCombo.getSelectedItem();
            // Inverse of the mapping in initializeGUI; if nothing matches, action keeps its
            // previous value.
            if (selected.equals(TEXT_PAUSE)) {
                action = "pause";
            }
            else if (selected.equals(TEXT_QUESTION)) {
                action = "question";
            }
            else if (selected.equals(TEXT_PARAMETERS)) {
                action = "parameters";
            }
            actionProperty.getValueObj().setValue(action);

            // get action options
            VariableMapper.hashMapToAggregate(pausePanel.getActionOptions(),
                                              actionOptionsProperty,
                                              true);

            boolean auto = autoResumeChkBox.isSelected();
            autoResumeProperty.getValueObj().setValue(auto);

            // The stored resume type is the combo index, 0 for "after" and 1 for "at time", the
            // same values initializeGUI feeds back into setSelectedIndex.
            int type = resumeTypeCombo.getSelectedIndex();
            resumeTypeProperty.getValueObj().setValue(type);

            String units = (String) resumeUnitsCombo.getSelectedItem();
            int unitsInt = resumeUnitsCombo.getSelectedIndex();
            resumeUnitsProperty.getValueObj().setValue(unitsInt);
            // Index 0 is "after": the entry is a count of seconds, minutes or hours, converted
            // here to milliseconds.
            if (type == 0) {
                // Example: 5 with "minutes" gives 5 * 1000 = 5000, then 5000 * 60 = 300000 ms;
                // with "hours" the factor is 3600 instead.
                long timeout = Integer.parseInt(getResumeTime()) * 1000;
                // Units are matched by their localized text, using the same message keys jbInit
                // used for the combo items.
                if (units.equals(ResMgr.getMessage(CLASS, 38637, "minutes"))) {
                    timeout *= 60;
                }
                if (units.equals(ResMgr.getMessage(CLASS, 7292, "hours"))) {
                    timeout *= 60 * 60;
                }
                if (auto) {
                    long maxTimeout =
                        ( (ScalarVariable)component.getPropertyByTag("timeout")).
                        getValueObj().getAsInt();
                    // A component timeout of 0 is left alone; a nonzero timeout shorter than the
                    // pause is raised to the pause plus one second, so 300000 ms becomes 301000.
                    if (maxTimeout != 0 && maxTimeout < timeout) {
                        ( (ScalarVariable)component.getPropertyByTag("timeout")).
                            getValueObj().setValue(Long.toString(timeout + 1000));
                    }
                }
                // Each resume type writes only its own property; the value for the other type is
                // kept as stored.
                resumeTimeProperty.getValueObj().setValue(getResumeTime());
            }
            else {
                resumeTimeOfDayProperty.getValueObj().setValue(getResumeTime());
            }
            // Without auto resume the component timeout is set to 0.
            if (!auto) {
                ( (ScalarVariable)component.getPropertyByTag("timeout")).
                    getValueObj().setValue(0L);
            }

            // Now apply the pause to the DtComponent
            ArrayList newParameters = pausePanel.getResultParameters();
            // For the parameters action, the returned parameters are added as potential parameters
            // and then every component parameter is tagged or untagged in its "Pause" app data.
            if (action == "parameters") {
                if (newParameters != null && newParameters.size() > 0) {
                    DtUtils.addPotentialParameters(component, newParameters,
                                                   true);
                }
                Iterator iter = component.getParameterIterator();
                List allNames = VariableUtil.getVariableNameList(newParameters,
                    null, true, false);
                while (iter.hasNext()) {
                    DtVariable param = (DtVariable) iter.next();
                    // Parameters the panel returned are tagged with their own ID; those no longer
                    // returned lose any earlier tag, so the tags follow the current selection.
                    if (allNames.contains(param.getName())) {
                        component.getParameter(param.getName()).setAppData("Pause",
                            "Pause", param.getID());
                    }
                    else {
                        if (param.getAppData("Pause", "Pause") != null) {
                            component.getParameter(param.getName()).
                                setAppData("Pause", "Pause", null);
                        }
                    }
                }
            }
            else {
                // For the other actions, each returned parameter is looked up by path and added
                // only when the lookup throws, which avoids duplicates.
                if (newParameters != null && newParameters.size() > 0) {
                    for (int i = 0; i < newParameters.size(); i++) {
                        DtVariable param = (DtVariable) newParameters.get(i);
                        String path = VariableUtil.getVariablePathAsString(param);
                        try {
                            VariableUtil.findVariable(component, path);
                        }
                        catch (Exception e) {
                            // not found - add as new parameter
                            component.addParameter(param);
                        }
                    }
                    // The panel is given the updated list, real and potential parameters together,
                    // the same list selectAction builds.
                    ArrayList newList = new ArrayList(component.getParameterList());
                    newList.addAll(DtUtils.getPotentialParameters(component));
                    pausePanel.setParameters(newList);
                }
            }

            oldAction = action;

            // Now save the affinity information.
            DtAggregateVariable affinity = (DtAggregateVariable) component.
                getPropertyByTag("affinities");
            ScalarVariable hostScalar = (ScalarVariable)
                affinity.getScalarMemberByTag("Host");
            // Inverse of the Host mapping in initializeGUI; a specified station is saved as the
            // trimmed entry text, which may be empty.
            int hostNum = affinityCombo.getSelectedIndex();
            if (hostNum == ANY_STATION) {
                hostScalar.getValueObj().setValue("");
            }
            else if (hostNum == SUBMISSION_HOST) {
                hostScalar.getValueObj().setValue("{localhost}");
            }
            else {
                String host = stationEntry.getText().trim();
                hostScalar.getValueObj().setValue(host);
            }

        }
        catch (Exception e) {
            // Any failure while writing leaves the properties that were already set before it
            // unchanged.
            throw new SDKException(e,
                new IString(CLASS, 22179, "Error applying changes to Query."));
        }
    }

    /**
     * Handle opening dialog from current settings.
     * @throws SDKException
     */
    public void open() throws SDKException {
        // The widgets are built only on the first open; every open reloads their values from the
        // current properties.
        if (pauseMainPanel == null) {
            createGUI();
        }
        initializeGUI();
    }

    /**
     * Nothing to undo here, since widget changes reach the properties only in apply.
     */
    public void cancel() throws SDKException {}

    /**
     * Create the editor GUI panel.
     * @throws SDKException
     */
    public void createGUI() throws SDKException {
        jbInit();
    }

    /**
     * Handles navigation to the given validation result; only reads its
     * marker info.
     *
     * @param result the validation result
     */
    public void navigateTo(ValidationResult result) {
        result.getMarkerInfo().toString();
    }

    private void jbInit() throws SDKException {

        pauseMainPanel = new JPanel();

        // The editor itself is the outer container; jbInit places five rows in it: action
        // selector, description, action panel, resume controls and affinity.
        setLayout(gridBagLayout1);

        actionLabel.setToolTipText(ResMgr.getMessage(CLASS, 83347,
            "Select the action to perform"));
        actionLabel.setText(ResMgr.getMessage(CLASS, 17152, "Action:"));
        actionCombo.addItem(TEXT_PAUSE);
        actionCombo.addItem(TEXT_QUESTION);
        actionCombo.addItem(TEXT_PARAMETERS);

        actionCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectAction();
            }

        });

        actionSelectPanel.setLayout(new GridBagLayout());
        actionSelectPanel.add(actionLabel,
                              new GridBagConstraints(0, 0, 1, 1, 0, 0
            , GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(5, 5, 5, 5), 0, 0));
        actionSelectPanel.add(actionCombo,
                              new GridBagConstraints(1, 0, 1, 1, 1.0, 0
            , GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(5, 0, 5, 0), 0, 0));

        JPanel descriptionPanel = new JPanel(new GridBagLayout());
        descriptionPanel.add(descriptionTextArea,
                             new GridBagConstraints(0, 0, 1, 1, 1.0, 0
            , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 10, 5, 10), 0, 0));
        descriptionTextArea.setEditable(false);
        descriptionTextArea.setLineWrap(true);
        descriptionTextArea.setWrapStyleWord(true);
        // Giving the read-only text area the panel background makes the description read as a
        // label.
        descriptionTextArea.setBackground(pauseMainPanel.getBackground());
        pauseMainPanel.setLayout(new GridBagLayout());
        // The preferred size holds space for the action panel, whose contents change with every
        // action switch.
        pauseMainPanel.setPreferredSize(new Dimension(530, 245));

        // layout resume panel
        resumePanel.setLayout(new GridBagLayout());
        autoResumeChkBox.setText(ResMgr.getMessage(CLASS, 81,
            "Automatically resume"));
        // User clicks on the checkbox and combos call the matching select method, which keeps
        // dependent widgets in step with the choice.
        autoResumeChkBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectAutoResume();
            }
        });

        resumeTypeCombo.addItem(ResMgr.getMessage(CLASS, 58097, "after"));
        resumeTypeCombo.addItem(ResMgr.getMessage(CLASS, 15497, "at time"));
        resumeTypeCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectResumeType();
            }
        });

        resumeTimeEntry.setValidValue(2);
        resumeTimeEntry.setColumns(4);
        resumeTimeEntry.setMinimumSize(new Dimension(44, 19));

        resumeUnitsCombo.addItem(ResMgr.getMessage(CLASS, 8669, "seconds"));
        resumeUnitsCombo.addItem(ResMgr.getMessage(CLASS, 38637, "minutes"));
        resumeUnitsCombo.addItem(ResMgr.getMessage(CLASS, 7292, "hours"));

        resumePanel.add(autoResumeChkBox,
                        new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(5, 5, 5, 5), 0, 0));
        resumePanel.add(resumeTypeCombo,
                        new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(5, 0, 5, 5), 0, 0));
        resumeAfterPanel.add(resumeTimeEntry,
                             new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(5, 0, 5, 5), 0, 0));
        resumeAfterPanel.add(resumeUnitsCombo,
                             new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(5, 5, 5, 5), 0, 0));

        resumeHourEntry.setColumns(2);
        // Defaults for at-time resume: 12:00 with the first AM/PM item; hours are capped at 12 and
        // minutes at 59.
        resumeHourEntry.setText("12");
        resumeHourEntry.setMaxValue(12L);
        resumeHourEntry.setMaxDigits(2);
        resumeHourEntry.setValidValue(0);
        resumeHourEntry.setMinimumSize(new Dimension(44, 19));

        resumeMinuteEntry.setColumns(2);
        resumeMinuteEntry.setText("00");
        resumeMinuteEntry.setMaxValue(59L);
        resumeMinuteEntry.setMaxDigits(2);
        resumeMinuteEntry.setMinimumSize(new Dimension(44, 19));
        resumeMinuteEntry.setValidValue(2);

        ampmCombo.addItem(ResMgr.getMessage(CLASS, 22578, "AM"));
        ampmCombo.addItem(ResMgr.getMessage(CLASS, 89277, "PM"));

        JLabel colon = new JLabel(":");

        resumeAtTimePanel.add(resumeHourEntry,
                              new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(5, 0, 5, 5), 0, 0));
        resumeAtTimePanel.add(colon,
                              new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(5, 0, 5, 5), 0, 0)) ;
        resumeAtTimePanel.add(resumeMinuteEntry,
                              new GridBagConstraints(2, 0, 1, 1, 0, 0
            , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(5, 0, 5, 5), 0, 0));
        resumeAtTimePanel.add(ampmCombo,
                              new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(5, 5, 5, 5), 0, 0));

        resumePanel.add(resumeAfterPanel,
                        new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(5, 0, 5, 5), 0, 0));
        // The after and at-time panels sit side by side in the resume row; selectResumeType shows
        // one and hides the other.
        resumePanel.add(resumeAtTimePanel,
                        new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(5, 5, 5, 5), 0, 0));

       affinityLabel.setText(ResMgr.getMessage(CLASS, 29920, "Execute on"));
       affinityCombo.addItem(ResMgr.getMessage(CLASS, 27300,
                                               "computer job was submitted from"));
       affinityCombo.addItem(ResMgr.getMessage(CLASS, 44569, "specified Station"));
       affinityCombo.addItem(ResMgr.getMessage(CLASS, 28980, "any Station"));
       affinityCombo.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
               selectAffinityType();
           }
       });
       stationEntry.setColumns(10);
       affinityPanel.add(affinityLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0,
           GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
       affinityPanel.add(affinityCombo, new GridBagConstraints(1, 0, 1, 1, 0, 0,
           GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
       affinityPanel.add(stationEntry, new GridBagConstraints(2, 0, 1, 1, 1, 0,
           GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
       // The filler takes the row's spare width whenever the station entry is hidden, so the row
       // still stretches.
       affinityPanel.add(affinityFiller, new GridBagConstraints(3, 0, 1, 1, 1, 0,
           GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));

        this.add(actionSelectPanel,
                 new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
        this.add(descriptionPanel,
                 new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
        // Only this row has vertical weight, so extra height goes to the action panel.
        this.add(pauseMainPanel,
                 new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0
            , GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
        this.add(resumePanel,
         new GridBagConstraints(0, 3, 1, 1, 0, 0
        , GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
        this.add(affinityPanel,
                new GridBagConstraints(0, 4, 1, 1, 1.0, 0
           , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
           new Insets(0, 5, 0, 0), 0, 0));

    }

    /**
     * Select the correct pause panel based on the current selection.
     */
    private void selectAction() {
        String selectedType = (String)actionCombo.getSelectedItem();
        // Clears the previous action's panel before the new one is added; on the first call there
        // is nothing to remove.
        if (pauseConfigPanel != null) {
            pauseMainPanel.removeAll();
        }
        //get configPanel if already made;
        pausePanel = (PausePanelIfc) configPanels.get(selectedType);
        if (pausePanel == null) {
            if (selectedType.equals(TEXT_PAUSE)) {
                pausePanel = new PausePanel();
            }
            else if (selectedType.equals(TEXT_QUESTION)) {
                pausePanel = new QuestionPanel();
            }
            else if (selectedType.equals(TEXT_PARAMETERS)) {
                pausePanel = new ParameterPanel();
            }
        }
        // Put back on every call, so panels built here are kept in the cache.
        configPanels.put(selectedType, pausePanel);

        pausePanel.setComponent(component);
        try {
            // The panel is offered the component's real parameters plus its potential ones, and
            // options are read fresh from the aggregate on every switch.
            ArrayList newList = new ArrayList(component.getParameterList());
            newList.addAll(DtUtils.getPotentialParameters(component));
            pausePanel.setParameters(newList);
            pausePanel.setActionOptions(
                VariableMapper.aggregateToHashMap(actionOptionsProperty));
            pauseConfigPanel = pausePanel.getConfigPanel();
            pauseMainPanel.add(pauseConfigPanel,
                               new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
            String description = pausePanel.getDescription();
            descriptionTextArea.setText(description);
            // Moving the caret to 0 shows the start of a long description rather than its end.
            descriptionTextArea.setCaretPosition(0);
        }
        catch (Exception e) {
            // Errors are shown to the user rather than thrown, so the dialog stays open when an
            // action panel fails to build.
            ExceptionHandler.showSystemError(this.pauseMainPanel, e,
                new IString(CLASS, 55600,
                            "Failed while getting GUI for selected pause type"));
        }
        // Needed after swapping children so the new action panel is laid out and painted.
        pauseMainPanel.revalidate();
        pauseMainPanel.updateUI();
    }

    /**
     * Select the correct affinity panel based on the current affinityCombo
     * selection.
     */
    private void selectAffinityType() {
       int selectedType = affinityCombo.getSelectedIndex();
       // The station field is shown only for a specified host; otherwise the filler takes its
       // place.
       stationEntry.setVisible(selectedType == SPECIFIED_HOST);
       affinityFiller.setVisible(selectedType != SPECIFIED_HOST);
    }

    private String getResumeTime() {
        String resumeTimeStr;
        // Branches on the resumeType field that selectResumeType keeps in step with the combo.
        if (resumeType == PauseHandler.RESUME_AFTER) { // after
            resumeTimeStr = resumeTimeEntry.getText();
        }
        else { // at time
            // The date part comes from the current day, since only hour, minute and AM/PM are set
            // on the calendar.
            SimpleDateFormat df = new SimpleDateFormat("hh:mm aa 'on' MMM d, yyyy");
            int hour = resumeHourEntry.getValue().intValue();
            // Calendar.HOUR takes 0 to 11, so 12 is turned into 0; for example 12:30 with PM
            // becomes HOUR 0, PM, which formats as "12:30 PM" followed by the date.
            if (hour == 12) {
            	hour = 0;
            }
            int minute = resumeMinuteEntry.getValue().intValue();
            int ampm = Calendar.AM;
            // Combo index 1 is PM, in the order jbInit adds the two items.
            if (ampmCombo.getSelectedIndex() == 1) {
                ampm = Calendar.PM;
            }
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR, hour);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.AM_PM, ampm);
            resumeTimeStr = df.format(cal.getTime());
        }
        return resumeTimeStr;
    }

    /**
     * Show correct type widgets based on resumeTypeCombo.
     */
    private void selectResumeType() {
        // Also updates the field that getResumeTime reads, so apply writes the value for the type
        // that was selected.
        resumeType = resumeTypeCombo.getSelectedIndex();
        boolean resumeAfterRequest = resumeType==PauseHandler.RESUME_AFTER;
        resumeAfterPanel.setVisible(resumeAfterRequest);
        resumeAtTimePanel.setVisible(!resumeAfterRequest);
    }

    /**
     * Handle autoResumeChkBox selection. Setup components based on this
     * selection since widgets can be greyed out.
     */
    private void selectAutoResume() {
        // Only the after-type controls are enabled or disabled here; the stored state is saved in
        // apply.
        autoResume = autoResumeChkBox.isSelected();
        resumeTypeCombo.setEnabled(autoResume);
        resumeTimeEntry.setEnabled(autoResume);
        resumeUnitsCombo.setEnabled(autoResume);
    }

    /**
     * Test Driver
     *
     * @param args
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame();
        frame.setSize(500, 400);
        // Runs the editor without initEditor and without open, so only the empty layout is shown
        // and no properties are read.
        PauseEditor editor = new PauseEditor();
        try {
            editor.createGUI();
            frame.getContentPane().add(editor);
            frame.setVisible(true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
