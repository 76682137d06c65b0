// Stand-in for the host's script editor panel: the script text and language, the parameters with their script types, the globals, a syntax check and a test run.
package com.elranex.desktop.sdk.gui;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.Script;
import com.elranex.sdk.model.ScriptEvaluator;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.Job;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.FileUtil;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

public class ScriptEditorPanel extends JPanel {
    private static final String[] SCRIPT_TYPES = {"primitive", "value", "variable"};

    /** A name every script sees, with the value a test run gives it. */
    public static class GlobalVariable {
        private final String name;
        private final Object value;
        private final String typeName;
        private final IString description;

        public GlobalVariable(String name, Object value, String typeName, IString description) {
            this.name = name;
            this.value = value;
            this.typeName = typeName;
            this.description = description;
        }

        public String getName() {
            return name;
        }

        public Object getValue() {
            return value;
        }
    }

    private final JLabel title = new JLabel();
    private final JComboBox<Script.Language> language = new JComboBox<>(Script.Language.values());
    private final JTextArea text = new JTextArea(12, 50);
    private final DefaultTableModel params = new DefaultTableModel(new Object[] {"Parameter", "Mode", "Script type"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return column == 2;
        }
    };
    private final JLabel globalsLabel = new JLabel();
    private final JLabel status = new JLabel(" ");
    private final JButton test = new JButton("Test");
    private final JPanel top = new JPanel(new BorderLayout());
    private final JSplitPane split;
    private Script.Language defaultLanguage = Script.Language.DYNAMICJAVA;
    private Collection<GlobalVariable> globals = new ArrayList<>();
    private DtComponent component;
    private String app;

    public ScriptEditorPanel() {
        super(new BorderLayout());
        JTable table = new JTable(params);
        table.setPreferredScrollableViewportSize(new java.awt.Dimension(450, 100));
        table.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(new JComboBox<>(SCRIPT_TYPES)));
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int row = table.getSelectedRow();
                if (e.getClickCount() == 2 && row >= 0) {
                    text.insert(Script.asParameterSubstitution((String) params.getValueAt(row, 0)),
                            text.getCaretPosition());
                }
            }
        });
        top.add(new JScrollPane(table), BorderLayout.CENTER);
        top.add(globalsLabel, BorderLayout.SOUTH);
        top.setBorder(javax.swing.BorderFactory.createTitledBorder("Parameters (double-click inserts a reference)"));
        JScrollPane textPane = new JScrollPane(text);
        textPane.setBorder(javax.swing.BorderFactory.createTitledBorder("Script"));
        split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, textPane);
        split.setResizeWeight(0.4);
        JPanel north = new JPanel(new FlowLayout(FlowLayout.LEFT));
        north.add(title);
        north.add(new JLabel("Language:"));
        north.add(language);
        JButton check = new JButton("Check Syntax");
        check.addActionListener(e -> checkSyntax());
        test.addActionListener(e -> runTest());
        test.setVisible(false);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(check);
        buttons.add(test);
        JPanel south = new JPanel(new BorderLayout());
        south.add(buttons, BorderLayout.WEST);
        south.add(status, BorderLayout.CENTER);
        add(north, BorderLayout.NORTH);
        add(split, BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);
    }

    public void setAllowTest(boolean allow) {
        test.setVisible(allow);
    }

    /** The language of a new script. */
    public void setDefaultLanguage(Script.Language language) {
        defaultLanguage = language;
        this.language.setSelectedItem(language);
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    /** Shows or hides the parameter list. */
    public void setExpanded(boolean expanded) {
        top.setVisible(expanded);
        split.resetToPreferredSizes();
    }

    /** The layout as text: whether the parameter list shows. */
    public String getConfigString() {
        return "expanded=" + top.isVisible();
    }

    public void setConfigString(String config) {
        setExpanded(!config.contains("expanded=false"));
    }

    /** Shows the script; null shows an empty script in the default language. */
    public void setScript(Script script) {
        text.setText(script == null ? "" : script.getText());
        language.setSelectedItem(script == null ? defaultLanguage : script.getLanguage());
        text.setCaretPosition(0);
    }

    /** The script shown; null when the text is blank. */
    public Script getScript() {
        return text.getText().trim().isEmpty() ? null
                : new Script((Script.Language) language.getSelectedItem(), text.getText());
    }

    /** Lists the component's parameters and members with their script types (app data of the app). */
    public void setParameters(DtComponent component, String app) throws VariableException {
        this.component = component;
        this.app = app;
        params.setRowCount(0);
        for (Iterator<Variable> i = component.getParameterVarCollection().getIteratorDeep(); i.hasNext();) {
            Variable v = i.next();
            String type = v.getAppData(app, ScriptEvaluator.TYPE_KEY);
            params.addRow(new Object[] {VariableUtil.getVariablePathAsString(v),
                    new String[] {"", "input", "output", "in-out", "local"}[v.getMode()],
                    type == null ? "primitive" : type});
        }
    }

    public void setGlobals(Collection<GlobalVariable> globals) {
        this.globals = globals;
        StringBuilder sb = new StringBuilder("Globals:");
        StringBuilder tip = new StringBuilder("<html>");
        for (GlobalVariable g : globals) {
            sb.append(' ').append(g.name).append(" (").append(g.typeName).append(')');
            tip.append(g.name).append(": ").append(g.description).append("<br>");
        }
        globalsLabel.setText(sb.toString());
        globalsLabel.setToolTipText(tip.toString());
    }

    /** True when the script's text uses the global's name. */
    public boolean isGlobalUsed(String name) {
        String code = FileUtil.PARAMETER_REFERENCE.matcher(text.getText()).replaceAll(" ");
        return Pattern.compile("\\b" + Pattern.quote(name) + "\\b").matcher(code).find();
    }

    /** Checks the syntax and shows the outcome; the error, or null. */
    public String checkSyntax() {
        Script script = getScript();
        String error = script == null ? null : ScriptEvaluator.syntaxError(script);
        status.setText(error == null ? "Script has correct syntax." : error);
        return error;
    }

    /** Stores the script types chosen in the list. */
    public void applyParameterChanges(DtComponent component) throws VariableException {
        for (int row = 0; row < params.getRowCount(); row++) {
            VariableUtil.findVariable(component, (String) params.getValueAt(row, 0))
                    .setAppData(app, ScriptEvaluator.TYPE_KEY, (String) params.getValueAt(row, 2));
        }
    }

    /** A run environment for a test run of the script, in a new temporary run directory. */
    public RuntimeEnv getTestRuntimeEnv(DtComponent component) throws IOException {
        java.io.File dir = Files.createTempDirectory("script-test").toFile();
        return new RuntimeEnv(new Job(dir), component, Job.contextOf(component), dir);
    }

    /** Runs the script on the parameters' current values and shows the log and the values after it. */
    private void runTest() {
        Script script = getScript();
        if (script == null || component == null) {
            return;
        }
        StringBuilder out = new StringBuilder();
        try {
            RuntimeEnv env = getTestRuntimeEnv(component);
            Context ctx = env.getContext();
            for (int row = 0; row < params.getRowCount(); row++) {
                VariableUtil.findVariable(ctx, (String) params.getValueAt(row, 0))
                        .setAppData(app, ScriptEvaluator.TYPE_KEY, (String) params.getValueAt(row, 2));
            }
            ScriptEvaluator se = script.getLanguage().createEvaluator(env.getJobLog());
            for (GlobalVariable g : globals) {
                se.put(g.name, g.name.equals("jobLog") ? env.getJobLog() : g.name.equals("runtimeEnv") ? env
                        : g.name.equals("localDir") ? env.getLocalDir() : g.value);
            }
            se.setParameters(ctx, app);
            se.searchFileParameters(ctx);
            try {
                se.eval(script.getText());
            } finally {
                for (String line : env.getJobLog().getLines()) {
                    out.append(line).append('\n');
                }
            }
            for (Variable v : ctx.getList()) {
                out.append(v.getName()).append(" = ").append(v instanceof com.elranex.sdk.vars.ScalarVariable
                        ? ((com.elranex.sdk.vars.ScalarVariable) v).getValueObj().getAsString() : "(" + v.getType() + ")")
                        .append('\n');
            }
        } catch (Exception e) {
            out.append("Error: ").append(e.getMessage());
        }
        JOptionPane.showMessageDialog(this, new JScrollPane(new JTextArea(out.toString(), 12, 50)), "Test run",
                JOptionPane.INFORMATION_MESSAGE);
    }

    public void close() {
        component = null;
    }
}
