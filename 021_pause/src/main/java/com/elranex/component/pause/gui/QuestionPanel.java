package com.elranex.component.pause.gui;

import com.elranex.common.Util;
import com.elranex.common.gui.ERadioButton;
import com.elranex.common.gui.ETextArea;
import com.elranex.common.gui.ETextField;
import com.elranex.common.gui.ui.ElranexLookAndFeel;
import com.elranex.common.i18n.IString;
import com.elranex.desktop.sdk.gui.VariableChooserAddBean;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtUtils;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableReference;
import com.elranex.sdk.vars.VariableUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.AbstractCellEditor;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

/**
 * <p/>
 * Panel for collecting data about a Question to the user action in a Pause
 * component.
 * <p/>
 */
public class QuestionPanel implements PausePanelIfc {
    // //////////////////////////////////////////////////////////////////////
    // Data
    // //////////////////////////////////////////////////////////////////////
    private final static transient Class CLASS = QuestionPanel.class;

    // Defines the default question to display
    private final static String DEFAULT_QUESTION = ResMgr.getMessage(
            CLASS, 42213, "Type your question here");

    /**
     * These values double as item indexes in answerTypeCombo, which jbInit fills in this order.
     */
    public final static int ANSWER_SET = 0;
    public final static int ANSWER_ANY = 1;

    /**
     * These values double as item indexes in answerDisplayTypeCombo, which jbInit fills in this
     * order.
     */
    public final static int DISPLAY_BUTTONS = 0;
    public final static int DISPLAY_MENU = 1;

    private MetaModel metaModel = null;

    /**
     * This list is stored by setComponent and shared with the answer chooser.
     */
    List<Variable> componentParms = null;

    // Text area containing the question to present to the user
    ETextArea questionTextArea = new ETextArea();
    // Main config panel
    JPanel configPanel;

    // Panel for display at runtime
    JPanel runtimePanel;

    // Combobox indicating a selection or constrained set or anything
    JComboBox answerTypeCombo;

    // Panel listing how to display answers
    JPanel answerDisplayTypePanel;

    // How do we want the answers to be displayed?
    JComboBox answerDisplayTypeCombo;

    // Scroller for the answer list
    JScrollPane answerScrollPane;

    // Table containing answers for config panel
    JTable answerTable;

    // Allow user to type name by which answervalue can be be used elsewhere
    VariableChooserAddBean answerVarBean;

    // For the "any" mode answers, allow the user to type in the answer
    JTextArea answerTextArea;

    // Default to the default question
    String question = DEFAULT_QUESTION;

    // Default to set based answer
    int answerType = ANSWER_SET;
    int answerDisplayType = DISPLAY_BUTTONS;

    // List of Strings containing the set of possible answers for the question
    ArrayList answerSet = new ArrayList();

    // Parameter name for answer string
    String answerParmName = "answer";

    // For selecting from set of answers
    ButtonGroup answerButtons = new ButtonGroup();

    /**
     * This read-only note replaces the answer table and display choice in the "type anything"
     * mode.
     */
    JTextArea anyAnswerNote = new JTextArea();

    // Dropdown list of possible answers
    JComboBox answerCombo = new JComboBox();

    // //////////////////////////////////////////////////////////////////////
    // Construction
    // //////////////////////////////////////////////////////////////////////

    public QuestionPanel() {
        // Default set of answers
        answerSet.add("Yes");
        answerSet.add("No");

    }

    /**
     * Definitions for GUI components will be done here!
     */
    private void jbInit() throws Exception {
        configPanel = new JPanel();
        configPanel.setLayout(new GridBagLayout());

        JSplitPane subSplitPane = new JSplitPane();
        // Add the split pane to the main panel
        configPanel.add(subSplitPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(
                0, 5, 0, 5), 0, 0));

        // Create a JScrollPane container for the questionTextArea
        JScrollPane questionScroll = new JScrollPane();
        questionScroll
                .setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        questionScroll
                .setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

        questionScroll.setViewportView(questionTextArea);

        questionTextArea.setLineWrap(true);
        questionTextArea.setWrapStyleWord(true);

        // Create a border around the JScrollPane
        questionScroll.setBorder(new TitledBorder(ResMgr.getMessage(CLASS,
                86138, "Question")));

        subSplitPane.add(questionScroll, JSplitPane.LEFT);

        // Make a new JPanel to hold the Answers section
        JPanel answersPanel = new JPanel(new GridBagLayout());
        answersPanel.setBorder(new TitledBorder(ResMgr.getMessage(CLASS,
                47607, "Possible Answers")));

        subSplitPane.add(answersPanel, JSplitPane.RIGHT);

        answerTypeCombo = new JComboBox();
        answerTypeCombo.addItem(ResMgr.getMessage(CLASS, 34801,
                "User will pick from a set"));
        answerTypeCombo.addItem(ResMgr.getMessage(CLASS, 30220,
                "User will type anything"));
        answerTypeCombo.setSelectedIndex(answerType);
        // The listener is added after setSelectedIndex, so building the combo does not call
        // selectAnswerType before the components it toggles exist.
        answerTypeCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectAnswerType();
            }
        });
        answersPanel.add(answerTypeCombo, new GridBagConstraints(0, 0, 1, 1,
                1.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));

        // Table of possible answers
        answerTable = new JTable(new AnswerTableModel());
        answerTable.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent event) {
            }
        });

        // This commits a pending cell edit when the table loses focus, so setValueAt has stored
        // the text before options are read.
        answerTable.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent event) {
                // Automatically exit editing mode!
                if (answerTable.isEditing()) {
                    answerTable.getCellEditor().stopCellEditing();
                }
            }
        });

        answerScrollPane = new JScrollPane();
        // The white viewport matches the table, so the area below the last row does not show the
        // panel color.
        answerScrollPane.getViewport().setBackground(Color.white);
        answerScrollPane.getViewport().add(answerTable, null);
        answersPanel.add(answerScrollPane, new GridBagConstraints(0, 1, 1, 1,
                1.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));

        // Matching the panel background, together with being read-only, makes the note look like a
        // label.
        anyAnswerNote.setBackground(answersPanel.getBackground());
        anyAnswerNote.setLineWrap(true);
        anyAnswerNote.setWrapStyleWord(true);
        anyAnswerNote.setEditable(false);
        anyAnswerNote
                .setText(ResMgr
                        .getMessage(CLASS, 77709,
                                "The user will be presented with a text area in which"
                                        + " the answer can be typed"));
        // This note and answerDisplayTypePanel share grid row 2. selectAnswerType keeps exactly
        // one of them visible, so they never overlap.
        answersPanel.add(anyAnswerNote, new GridBagConstraints(0, 2, 1, 1, 1.0,
                1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(10, 5, 0, 0), 0, 0));
        anyAnswerNote.setVisible(false);

        answerDisplayTypePanel = new JPanel(new GridBagLayout());
        JLabel displayLabel = new JLabel(ResMgr.getMessage(CLASS, 23557,
                "Display as"));
        answerDisplayTypeCombo = new JComboBox();
        answerDisplayTypeCombo.addItem(ResMgr.getMessage(CLASS, 73085,
                "radio buttons"));
        answerDisplayTypeCombo.addItem(ResMgr.getMessage(CLASS, 27771,
                "menu items"));
        answerDisplayTypeCombo.setSelectedIndex(answerDisplayType);
        answerDisplayTypePanel.add(displayLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                0, 0, 0, 0), 0, 0));
        answerDisplayTypePanel.add(answerDisplayTypeCombo, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 5), 0, 0));
        answersPanel.add(answerDisplayTypePanel,
                new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTHWEST,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0),
                        0, 0));

        // Allow user to type name by which answer value can be be used
        // elsewhere
        answersPanel.add(new JLabel(ResMgr.getMessage(CLASS, 22077,
                "Parameter to contain answer:")), new GridBagConstraints(0, 3, 1, 1, 1.0,
                0.0, GridBagConstraints.SOUTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));

        answerVarBean = new VariableChooserAddBean();
        answerVarBean.setViewOptionsPreferenceKey("com.elranex.component.Pause");
        answerVarBean.setViewOptionsEnable(true);
        answerVarBean.getTextField().setText(answerParmName);

        // The list comes from setComponent, which may run before this panel is built, and may
        // still be null.
        answerVarBean.setVariableList(componentParms);
        answerVarBean.getNewVariableConfiguration().setAllowedModes(
                new int[]{2, 3, 4});
        answerVarBean.getNewVariableConfiguration().setAllowedStructures(
                new int[]{1});
        answerVarBean.getNewVariableConfiguration().setShowStructure(false);

        answerVarBean.getNewVariableConfiguration().setShowDisplayName(false);
        answerVarBean.getNewVariableConfiguration().setDatatype(
                "com.elranex.datatype.String");
        answerVarBean.getNewVariableConfiguration().setUnitEditable(false);
        answerVarBean.setAllowFiles(false);
        answerVarBean.showAddButton(false);

        answersPanel.add(answerVarBean, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0,
                GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        // This call must come after answerScrollPane, answerDisplayTypePanel and anyAnswerNote are
        // created, because selectAnswerType changes the visibility of all three.
        selectAnswerType();

        // The divider starts 250 pixels from the left, which gives the question area that width.
        subSplitPane.setDividerLocation(250);

    }

    // //////////////////////////////////////////////////////////////////////
    // Methods
    // //////////////////////////////////////////////////////////////////////

    /**
     * Returns a String describing the behavior of this panel/action
     */
    public String getDescription() {
        return ResMgr
                .getMessage(CLASS, 82398,
                        "The workflow will pause and present the specified question to the user, waiting"
                                + " until the user provides an answer and presses the 'OK' button or the specified resume time expires");
    }

    public HashMap getActionOptions() {
        HashMap<String, Object> options = new HashMap<String, Object>();
        options.put("question", questionTextArea.getText());
        options.put("answer type", new Integer(answerType));
        // This is null until the config panel has been built, because getAnswersString needs
        // answerTable.
        options.put("answers", getAnswersString());
        // The display type is read from the combo, while the answer type comes from the field that
        // selectAnswerType keeps in step. Before the panel exists, the stored type is used.
        options.put("answer display", new Integer(answerDisplayTypeCombo == null ? answerDisplayType
                : answerDisplayTypeCombo.getSelectedIndex()));
        // A variable picked in the chooser takes precedence, and its full path is stored. If
        // getFullPathName throws, the previously stored name is kept. With no selection, the typed
        // text is used as a new parameter name. Before the panel is built, the stored name is kept.
        VariableReference answerRef = answerVarBean == null ? null
                : answerVarBean.getSelectedVariable();
        if (answerRef != null) {
            try {
                answerParmName = answerRef.getFullPathName();
            } catch (Exception ex) {
            }
        } else if (answerVarBean != null) {
            answerParmName = answerVarBean.getTextField().getText();
        }

        options.put("answer parameter", answerParmName);
        return options;
    }

    public void setActionOptions(HashMap options) {
        if (options.containsKey("question")) {
            question = (String) options.get("question");
        }
        if (options.containsKey("answer type")) {
            answerType = ((Long) options.get("answer type")).intValue();
        }
        if (options.containsKey("answers")) {
            parseAnswersString((String) options.get("answers"));
        }

        if (options.containsKey("answer parameter")) {
            answerParmName = (String) options.get("answer parameter");
        }

        if (options.containsKey("answer display")) {
            answerDisplayType = ((Long) options.get("answer display"))
                    .intValue();
        }

        // Only the question text is pushed into a component here. The combos pick up answerType
        // and answerDisplayType when jbInit builds them.
        questionTextArea.setText(question);
    }

    /**
     * Return a JPanel allowing configuration of a Question action
     */
    public JPanel getConfigPanel() throws SDKException {
        // The panel is built only once, and later calls return the same instance.
        if (configPanel == null) {
            try {
                jbInit();
            } catch (Exception e) {
                throw new SDKException(e, new IString(CLASS, 46019,
                        "Error creating Question configuration panel"));
            }
        }

        // The default text is preselected so that typing replaces it.
        if (question.equals(DEFAULT_QUESTION)) {
            questionTextArea.selectAll();
        }
        return configPanel;
    }

    public JPanel getRuntimePanel() {
        // Add the questionTextArea to the runTimePanel
        JPanel runTimePanel = new JPanel(new GridBagLayout());

        // The same text area the config panel uses is reused read-only. Adding it to runTimePanel
        // takes it out of its previous Swing parent.
        questionTextArea.setLabelMode();
        runTimePanel.add(questionTextArea, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), 0, 0));
        // Do not show the default question text
        if (question.equals(DEFAULT_QUESTION)) {
            // This blanks the shared text area, so a later getActionOptions would read an empty
            // question.
            questionTextArea.setText("");
        }

        if (answerType == ANSWER_ANY) {
            // JPanel containing a textarea in which the user can type the
            // answer
            answerScrollPane = new JScrollPane();
            answerScrollPane
                    .setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            answerScrollPane
                    .setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            answerTextArea = new JTextArea();
            answerScrollPane.setViewportView(answerTextArea);
            answerTextArea.setText(ResMgr.getMessage(CLASS, 65756,
                    "<Type your answer here>"));
            answerTextArea.selectAll();

            runTimePanel.add(answerScrollPane, new GridBagConstraints(0, 1, 1, 1, 1.0,
                    1.0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        } else {
            JPanel answersPanel = new JPanel(new GridBagLayout());
            Iterator it = answerSet.iterator();
            if (answerDisplayType == DISPLAY_BUTTONS) {
                int cnt = 1;
                while (it.hasNext()) {
                    String answer = (String) it.next();
                    ERadioButton answerButton = new ERadioButton(answer);
                    answerButton.setActionCommand(answer);
                    // The first answer is preselected, so the group normally has a selection when
                    // setResult reads it.
                    if (cnt == 1) {
                        answerButton.setSelected(true);
                    }
                    answerButtons.add(answerButton);
                    answersPanel.add(answerButton, new GridBagConstraints(0, cnt, 1, 1, 1.0,
                            0.0, GridBagConstraints.NORTHWEST,
                            GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0,
                            0));
                    cnt++;
                }
            } else {
                answerCombo = new JComboBox();
                while (it.hasNext()) {
                    String answer = (String) it.next();
                    answerCombo.addItem(answer);
                }
                answersPanel.add(new JLabel(ResMgr.getMessage(CLASS, 30335,
                        "Answer:")), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
                answersPanel.add(answerCombo, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                        GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
            }

            runTimePanel.add(answersPanel, new GridBagConstraints(0, 1, 1, 1, 1.0,
                    1.0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        }

        // Keep the question area from collapsing
        questionTextArea.setMinimumSize(new Dimension(300, 0));

        return runTimePanel;
    }

    public String[] getButtonLabels() {
        return new String[]{ResMgr.getMessage(CLASS, 95876, "OK")};
    }

    /**
     * The list is applied only once the chooser exists. Before that, jbInit relies on
     * componentParms, which setComponent assigns itself.
     */
    public void setParameters(Collection<? extends Variable> parameterList) {
        if (answerVarBean != null) {
            componentParms = new ArrayList<Variable>(parameterList);
            answerVarBean.setVariableList(componentParms);
        }
    }

    public void setRuntimeEnv(RuntimeEnv env) {
    }

    /**
     * This returns at most one variable, the answer parameter. It is empty when no name is set or
     * when an error was reported.
     */
    public ArrayList getResultParameters() {
        ArrayList result = new ArrayList();
        try {
            if (answerTable.isEditing()) {
                answerTable.getCellEditor().stopCellEditing();
            }

            Variable variable = null;
            VariableReference ref = answerVarBean.getSelectedVariable();
            if (ref != null) {
                variable = ref.getVariable();
            }

            if (variable == null) {
                // This uses the name last stored by getActionOptions or setActionOptions, not the
                // current text in the chooser field. A blank name yields no result parameter.
                if (answerParmName.trim().length() > 0) {
                    String dt = "com.elranex.datatype.String";
                    // The datatype is inferred from the answer set. {"1","2"} gives Integer,
                    // {"1","2.5"} gives Real, and {"Yes","1"} gives String. An empty set leaves
                    // both flags true and gives Integer.
                    if (answerType == ANSWER_SET) {
                        Iterator it = answerSet.iterator();
                        boolean allNumbers = true;
                        boolean allInts = true;
                        while (it.hasNext()) {
                            String answer = (String) it.next();
                            if (!Util.isNumber(answer)) {
                                allNumbers = false;
                                // After the first non-number, the datatype can only be String, so
                                // allInts no longer matters.
                                break;
                            }

                            if (!Util.isInteger(answer)) {
                                allInts = false;
                            }
                        }

                        if (allNumbers) {
                            dt = "com.elranex.datatype.Real";
                            if (allInts) {
                                dt = "com.elranex.datatype.Integer";
                            }
                        }
                    }

                    // Should be safe to assume this is a scalar!
                    variable = DtModelManager
                            .createScalarVariable(answerParmName, dt,
                                    1, 2, null,
                                    null);

                }
            } else {
                // Only the clone is adjusted below, so the mode change never touches the variable
                // that was selected in the chooser.
                variable = (Variable) variable.clone();
            }

            if (variable != null) {
                // Make sure the variable mode allows writing since we're
                // writing to it
                if (variable.getMode() == 1) {
                    ((DtVariable) variable).setMode(2);
                }

                result.add(variable);
            }
        } catch (Exception e) {
            ExceptionHandler.showSystemError(configPanel, e, new IString(
                    CLASS, 23969, "Error getting result parameters"));
        }

        return result;
    }

    /**
     * This reads the components created by getRuntimePanel, so it must run after that method. The
     * branch used must match the answerType and answerDisplayType that panel was built with.
     */
    public void setResult(Object o, RuntimeEnv env) throws RtException {
        Context context = env.getContext();
        String answer = "";
        if (answerType == ANSWER_ANY) {
            answer = answerTextArea.getText();
        } else {
            if (answerDisplayType == DISPLAY_BUTTONS) {
                ButtonModel btnModel = answerButtons.getSelection();
                answer = btnModel.getActionCommand();
            } else {
                answer = (String) answerCombo.getSelectedItem();
            }
        }

        if (answerParmName != null && answerParmName.length() > 0) {
            Object value = null;
            Variable var = null;

            try {
                // A parameter that cannot be found only produces a warning in the system log and
                // the job log. A null result silently sets nothing.
                var = VariableUtil.findVariable(context, answerParmName);
            } catch (Exception e) {
                // Print a warning instead of failing
                IString msg = new IString(
                        CLASS,
                        37804,
                        "The answer parameter \"{0}\" was not found.  No value was set.",
                        answerParmName);

                SysLog.logWarn(msg);
                env.getJobLog().logWarn(msg);
                return; // No use in attempting to continue
            }

            if (var != null) {
                try {
                    ((ScalarVariable) var).getValueObj().setValue(answer);
                } catch (Exception ex) {
                    // A value the parameter rejects, such as a non-number for a numeric type,
                    // aborts with RtException.
                    throw new RtException(
                            ex,
                            new IString(
                                    CLASS, 4801,
                                    "Answer parameter \"{0}\" could not be set to {1}.",
                                    new Object[]{answerParmName, answer}));
                }
            }
        }
    }

    public void setComponent(DtComponent cmp) {
        try {
            // The potential parameters are appended after the existing ones. Any exception is
            // ignored, which can leave componentParms set while metaModel stays unset.
            componentParms = new ArrayList<Variable>(cmp.getParameterList());

            // Add any potential variables too
            componentParms.addAll(DtUtils.getPotentialParameters(cmp));

            setParameters(componentParms);
            metaModel = cmp.getMetaModel();
        } catch (Exception ignored) {
        }
    }

    public boolean hasCustomResume() {
        return false;
    }

    public int getCustomResumeInterval() {
        return 0;
    }

    /**
     * Resuming is driven only by the OK button or the resume time, never by this panel.
     */
    public boolean checkResume() throws RtException {
        return false;
    }

    public class AnswerTableModel extends AbstractTableModel {

        /**
         * Returns number of columns
         */
        @Override
        public int getColumnCount() {
            return 1;
        }

        /**
         * Returns number of rows
         */
        @Override
        public int getRowCount() {
            // Add 1 to account for the empty cell for each column to allow them
            // to type in a value
            return answerSet.size() + 1;
        }

        /**
         * Returns column names
         */
        @Override
        public String getColumnName(int column) {
            return ResMgr.getMessage(CLASS, 54274,
                    "Specify possible answers");
        }

        /**
         * Returns column classes
         */
        @Override
        public Class getColumnClass(int column) {
            return String.class;
        }

        /**
         * Is the cell at the given location editable?
         *
         * @param row
         * @param column
         * @return True - everything is editable
         */
        @Override
        public boolean isCellEditable(int row, int column) {
            return true;
        }

        /**
         * Returns the value in the cell at row and column
         */
        @Override
        public Object getValueAt(int row, int column) {
            // Only column 0 of existing rows has data. The blank last row shows as empty.
            if (column == 0 && row < answerSet.size()) {
                // for the first column - names
                return answerSet.get(row);
            }
            // Must be one of the odd cells at the bottom of the table
            return null;
        }

        /**
         * Sets the value in the cell at row and column
         */
        @Override
        public void setValueAt(Object value, int row, int column) {
            // Typing into the blank last row appends the answer, and empty text there is ignored.
            if (row >= answerSet.size()) {
                // Trying to set a value outside the original range...
                if (((String) value).length() > 0) {
                    answerSet.add(value);
                    fireTableRowsInserted(answerSet.size(), answerSet.size());
                }
            } else {
                // Replace the original value
                answerSet.remove(row);
                if (value.toString().length() > 0) {
                    answerSet.add(row, value);
                } else {
                    fireTableRowsDeleted(row, row);
                }
            }
        }
    } // end of AnswerTableModel

    // Show or hide panels depending upon if user is selecting from a set or
    // specifying anything
    private void selectAnswerType() {
        // This is called before jbInit has created the combo, so it returns without touching any
        // components.
        if (answerTypeCombo == null) {
            return;
        }

        // The combo index is stored directly as answerType, so the item order in jbInit must match
        // ANSWER_SET = 0 and ANSWER_ANY = 1.
        answerType = answerTypeCombo.getSelectedIndex();
        if (answerType == ANSWER_SET) {
            answerScrollPane.setVisible(true);
            answerDisplayTypePanel.setVisible(true);
            anyAnswerNote.setVisible(false);
        } else {
            answerScrollPane.setVisible(false);
            answerDisplayTypePanel.setVisible(false);
            anyAnswerNote.setVisible(true);
        }
    }

    /**
     * Set the question text in the questionTextArea
     */
    private void setAnswerSet() {
        // This does nothing until the config panel exists. It sets only the question text.
        if (configPanel == null) {
            return;
        }

        // Set the text in the questionTextArea
        questionTextArea.setText(question);
    }

    private void parseAnswersString(String answers) {
        // Remove all existing answers, allow this to completely replace current
        // answer set
        answerSet.clear();
        // StringTokenizer skips empty tokens. A leading newline or blank lines therefore add no
        // entries: "\nYes\n\nNo" gives [Yes, No]. An empty string leaves the set empty.
        if (answers.length() > 0) {
            StringTokenizer tokenizer = new StringTokenizer(answers, "\n");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                answerSet.add(token);
            }
        }
    }

    private String getAnswersString() {
        if (answerTable == null) {
            return null;
        }

        // Remove any outstanding editor from the table
        if (answerTable.isEditing()) {
            // The editor is removed rather than stopped, so only values already committed through
            // setValueAt are serialized.
            answerTable.removeEditor();
        }

        String answers = "";
        Iterator options = answerSet.iterator();
        while (options.hasNext()) {
            String token = (String) options.next();
            // Each answer is prefixed with a newline, so "Yes", "No" becomes "\nYes\nNo".
            // parseAnswersString drops the leading empty piece.
            answers += "\n" + token;
        }
        return answers;
    }

    /**
     * Implements the cell editor for Answer Entry
     */
    class AnswerCellEditor extends AbstractCellEditor {
        private ETextField txtValue; // Handles Character Input
        private ArrayList listenerList = new ArrayList();

        public AnswerCellEditor() {
            super();
            txtValue = new ETextField();
        }

        /**
         * Returns the editing component, filled with the cell's value
         */
        public Component getTableCellEditorComponent(JTable table, Object value,
                                                     boolean isSelected, int row, int column) {
            if (value != null) {
                txtValue.setText((String) value);
            } else {
                txtValue.setText("");
            }

            // Both focus calls move keyboard input into the field as soon as the editor appears.
            txtValue.requestFocus(); // Transfer focus to editing component when
            // editor appears
            txtValue.grabFocus();

            return txtValue;
        }

        @Override
        public Object getCellEditorValue() {
            return txtValue.getText();
        }

        @Override
        public boolean isCellEditable(EventObject event) {
            return true;
        }

        @Override
        public boolean shouldSelectCell(EventObject event) {
            return true;
        }
    } // end AnswerCellEditor

    // //////////////////////////////////////////////////////////////////////
    // main
    // //////////////////////////////////////////////////////////////////////

    /**
     * Main test driver for this panel
     */
    static public void main(String args[]) {
        // This opens only the config panel in a frame, without any component parameters.
        try {
            ElranexLookAndFeel.initLookAndFeel();

            JFrame frame = new JFrame();
            QuestionPanel test = new QuestionPanel();
            frame.getContentPane().add(test.getConfigPanel());
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(600, 600);
            frame.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
