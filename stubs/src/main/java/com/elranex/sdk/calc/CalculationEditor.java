// Stand-in for the host's calculation editor: a plain Swing text area for a calculation, with the parameters it may use.
package com.elranex.sdk.calc;

import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Edits the text of a {@link Calculation}; the parameters it may use are listed beside it (shown
 * when expanded), and a double-click on one inserts its name.
 */
public class CalculationEditor extends JPanel {
    private final Calculation calc;
    private final JTextArea textArea = new JTextArea(12, 40);
    private final DefaultListModel<String> names = new DefaultListModel<>();
    private final JList<String> paramList = new JList<>(names);
    private final JScrollPane paramPane = new JScrollPane(paramList);
    private final JLabel topLabel = new JLabel();
    private final JLabel status = new JLabel(" ");
    private boolean createVariables;
    private boolean expanded = true;
    /** The text last loaded, applied or marked unedited. */
    private String baseline = "";

    /** @param expression see {@link Calculation#create(boolean)} */
    public CalculationEditor(boolean expression) {
        this(Calculation.create(expression));
    }

    /** An editor of this calculation. */
    public CalculationEditor(Calculation calc) {
        super(new BorderLayout(5, 5));
        this.calc = calc;
        topLabel.setVisible(false);
        paramPane.setPreferredSize(new Dimension(160, 0));
        add(topLabel, BorderLayout.NORTH);
        add(new JScrollPane(textArea), BorderLayout.CENTER);
        add(paramPane, BorderLayout.EAST);
        add(status, BorderLayout.SOUTH);
        paramList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && paramList.getSelectedValue() != null) {
                    textArea.replaceSelection(Calculation.quoteVarname(paramList.getSelectedValue()));
                    textArea.requestFocusInWindow();
                }
            }
        });
    }

    public Calculation getCalculation() {
        return calc;
    }

    /** Loads a text and the parameters that it may use. */
    public void init(String text, Collection<? extends Variable> params) {
        calc.setText(text);
        calc.setVariables(params);
        init();
    }

    /** Reloads the text and the parameter list from the calculation. */
    public void init() {
        textArea.setText(calc.getText());
        textArea.setCaretPosition(0);
        names.clear();
        for (Variable v : calc.getVariables()) {
            names.addElement(v.getName());
        }
        status.setText(" ");
        clearEdited();
    }

    public String getText() {
        return textArea.getText();
    }

    public void setText(String text) {
        textArea.setText(text);
    }

    /** @return true when the text differs from the one last loaded, applied or marked unedited */
    public boolean isEdited() {
        return !baseline.equals(textArea.getText());
    }

    public void clearEdited() {
        baseline = textArea.getText();
    }

    /**
     * Gives the text to the calculation; with setCreateVariables(true), each name that no parameter
     * has becomes a new parameter (see {@link Calculation#createVar}).
     *
     * @return true when the text has no errors
     */
    public boolean apply() {
        calc.setText(textArea.getText());
        clearEdited();
        if (createVariables) {
            calc.scan(true, (name, mode, structure, units, dims, type) -> {
                try {
                    calc.createVar(name, mode, structure, units, dims, null, type);
                    return true;
                } catch (VariableException e) {
                    return false;
                }
            });
        }
        return checkErrors();
    }

    /**
     * Checks the text as it stands: syntax, and names that no parameter has unless variables are
     * created for them. The first error is shown below the text.
     *
     * @return true when there are no errors
     */
    public boolean checkErrors() {
        List<CalcException> errors = errors(!createVariables);
        status.setText(errors.isEmpty() ? " " : errors.get(0).getMessage());
        return errors.isEmpty();
    }

    /** The errors of the text as it stands, those of unknown names too when names is true. */
    private List<CalcException> errors(boolean names) {
        return Calculation.create(calc.expression, textArea.getText(), calc.getVariables()).errors(names);
    }

    /** @return the parameters that the text used when last applied, created ones included */
    public List<Variable> getInUseParameters() {
        return calc.getInUseParameters();
    }

    public void setCreateVariables(boolean createVariables) {
        this.createVariables = createVariables;
    }

    /** Names the component whose parameters are listed. */
    public void setOwner(DtComponent owner) {
        paramPane.setColumnHeaderView(owner == null ? null : new JLabel(owner.getName()));
    }

    /** In loop mode the text is one logical condition (the calculation's expression form). */
    public void setLoopMode(boolean loopMode) {
        calc.setExpression(loopMode);
    }

    /** A line of help shown above the text. */
    public void setTopLabelText(String text) {
        topLabel.setText(text);
        topLabel.setVisible(text != null && !text.isEmpty());
    }

    /** @return the layout, as "expanded=true" or "expanded=false" */
    public String getConfigString() {
        return "expanded=" + expanded;
    }

    public void setConfigString(String config) {
        setExpanded(config == null || !config.replace(" ", "").contains("expanded=false"));
    }

    public boolean isExpanded() {
        return expanded;
    }

    /** Shows (expanded) or hides (collapsed) the parameter list. */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        paramPane.setVisible(expanded);
        revalidate();
    }

    /** Puts the caret at the first error of the text. */
    public void navigateTo(ValidationResult result) {
        List<CalcException> errors = errors(true);
        textArea.requestFocusInWindow();
        if (!errors.isEmpty()) {
            textArea.setCaretPosition(Math.min(errors.get(0).getStart(), textArea.getText().length()));
        }
    }

    /** Lets go of the parameters. */
    public void close() {
        calc.setVariables(new ArrayList<>());
        names.clear();
    }
}
