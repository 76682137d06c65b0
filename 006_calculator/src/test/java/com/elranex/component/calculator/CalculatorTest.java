/*
 * Tests the Calculator component through its editor, API, handler and the launcher stubs.
 * calculatorModel() makes a fresh model with a given expression, editAndApply() drives the
 * editor's OK path, and run() executes the root as a job so a test can check its log or its
 * exception. Other tests cover parameter renames rewriting the expression, validation, diffing two
 * calculators, saved preferences and parameter creation from API text.
 */
package com.elranex.component.calculator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elranex.component.calculator.sdk.CalculatorAPI;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.runtime.Job;
import com.elranex.sdk.runtime.RtException;
import com.elranex.stubs.Launcher;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

class CalculatorTest {

    /** A model with a Calculator root, saved and read back as the launcher does. */
    static DtModelManager calculatorModel(String expression) throws Exception {
        // The expression is set only in memory after loading; the file on disk keeps the empty
        // one.
        File f = Files.createTempFile("calc", ".xml").toFile();
        Launcher.run("new", f.getPath(), "Calculator");
        DtModelManager model = Launcher.load(f.getPath());
        expression(model.getRootComponent()).getValueObj().setValue(expression);
        return model;
    }

    static DtScalarVariable expression(DtComponent c) throws Exception {
        return (DtScalarVariable) c.getPropertyByTag("expression");
    }

    /** Opens the component's editor, types the text and presses OK, as the launcher's edit does. */
    static void editAndApply(DtComponent c, String text) throws Exception {
        CalculatorEditor editor = new CalculatorEditor();
        editor.initEditor(c, null);
        editor.open();
        textField(editor).setText(text);
        // apply(false) commits the typed text as OK does; the rename tests rely on it creating the
        // parameters the text names, such as b.
        editor.apply(false);
    }

    /**
     * Returns the first editable text component found depth first; a non-editable text component
     * is skipped without searching inside it, and null means none.
     */
    static JTextComponent textField(Container c) {
        for (java.awt.Component child : c.getComponents()) {
            JTextComponent t = child instanceof JTextComponent ? (JTextComponent) child
                    : child instanceof Container ? textField((Container) child) : null;
            if (t != null && t.isEditable()) {
                return t;
            }
        }
        return null;
    }

    static Job run(DtModelManager model) throws Exception {
        // Each run gets a new temporary directory and a context made from the root.
        Job job = new Job(Files.createTempDirectory("run").toFile());
        job.execute(model.getRootComponent(), Job.contextOf(model.getRootComponent()));
        return job;
    }

    @Test
    void commentOnlyExpressionWarnsAndSucceeds() throws Exception {
        Job job = run(calculatorModel("# note"));
        // A comment-only expression counts as empty: the run succeeds and the log holds only this
        // warning.
        assertEquals(List.of("WARN: No expression specified in the calculator"), job.getLog().getLines());
    }

    @Test
    void errorNamesTheFailingLine() throws Exception {
        DtModelManager model = calculatorModel("a = 1\nb = x +");
        // The same text is also applied through the editor before running, and the failure message
        // must end by quoting the second, incomplete line.
        editAndApply(model.getRootComponent(), "a = 1\nb = x +");
        RtException e = org.junit.jupiter.api.Assertions.assertThrows(RtException.class, () -> run(model));
        assertTrue(e.getMessage().endsWith("in line \"b = x +\""), e.getMessage());
    }

    @Test
    void diffReportsTheOtherCalculatorsChangedExpression() throws Exception {
        DtComponent mine = calculatorModel("a = 1").getRootComponent();
        DtComponent theirs = calculatorModel("a = 2").getRootComponent();
        List<?> diffs = ((CalculatorHandler) mine.getHandler()).diff(theirs);
        // One differing expression gives exactly one difference, and an identical calculator gives
        // none.
        assertEquals(1, diffs.size());
        assertEquals(0, ((CalculatorHandler) mine.getHandler()).diff(calculatorModel("a = 1").getRootComponent()).size());
    }

    @Test
    void renameRewritesExpressionAndValidateReportsMissingParameter() throws Exception {
        DtModelManager model = calculatorModel("");
        DtComponent calc = model.getRootComponent();
        editAndApply(calc, "a = b + c");
        // Renaming b must rewrite the expression text in place, leaving c untouched.
        calc.getParameter("b").setName("bb");
        assertEquals("a = bb + c", expression(calc).getValueObj().getAsString());

        // After c is removed the expression still uses it, so validation returns one result naming
        // c.
        calc.removeParameter("c");
        List<Object> results = Launcher.validate(model);
        assertEquals(1, results.size());
        assertTrue(results.get(0).toString().contains("c"), results.get(0).toString());
    }

    @Test
    void renameCommandRewritesTheSavedExpression() throws Exception {
        String f = Files.createTempFile("calc", ".xml").toString();
        Launcher.run("new", f, "Calculator");
        Launcher.run("param", f, "Calculator", "b", "Real", "input");
        DtModelManager model = Launcher.load(f);
        editAndApply(model.getRootComponent(), "a = b + c");
        Launcher.save(model, f);
        // The launcher's rename command returns 0 here and must rewrite the saved expression as
        // well as the parameter name.
        assertEquals(0, Launcher.run("rename", f, "Calculator.b", "bb"));
        DtComponent calc = Launcher.load(f).getRootComponent();
        assertEquals("a = bb + c", expression(calc).getValueObj().getAsString());
        assertTrue(calc.hasParameter("bb") && !calc.hasParameter("b"));
    }

    @Test
    void preferencesSaveAndANewEditorHonoursThem() throws Exception {
        CalculatorPreferencesPanel panel = new CalculatorPreferencesPanel();
        // Only the panel's direct children are scanned: every combo box is set to collapsed and
        // every check box ticked.
        for (java.awt.Component child : panel.getComponents()) {
            if (child instanceof com.elranex.common.gui.EComboBox) {
                ((com.elranex.common.gui.EComboBox) child).setSelectedAppData("collapsed");
            } else if (child instanceof javax.swing.JCheckBox) {
                ((javax.swing.JCheckBox) child).setSelected(true);
            }
        }
        // apply writes the preferences file that the finally block deletes, so other tests start
        // from defaults.
        assertTrue(panel.apply());
        try {
            DtModelManager model = calculatorModel("");
            CalculatorEditor editor = new CalculatorEditor();
            editor.initEditor(model.getRootComponent(), null);
            editor.open();
            // A new editor on an empty calculator starts with the option line the saved
            // preferences call for.
            assertEquals("#option AllowExceptionalValue\n", textField(editor).getText());
            editor.apply(false);
            assertTrue(model.getRootComponent().getViewData("CalculatorEditor", "EditorConfiguration")
                    .contains("false"));
        } finally {
            new File(com.elranex.stubs.HostHome.dir(), "preferences/com.elranex.component.Calculator.properties")
                    .delete();
        }
    }

    @Test
    void apiCreatesTheParametersTheTextUses() throws Exception {
        DtComponent calc = calculatorModel("").getRootComponent();
        CalculatorAPI api = (CalculatorAPI) calc.getAPI();
        // set replaces the expression and add appends a line to it; apply then writes the text and
        // creates the parameters it mentions.
        api.set("Expression", "a=b+c");
        api.add("Calculation", "e=f+g[3]");
        api.apply();
        assertEquals("a=b+c\ne=f+g[3]", expression(calc).getValueObj().getAsString());
        StringBuilder params = new StringBuilder();
        for (com.elranex.sdk.model.DtVariable v : calc.getParameterList()) {
            params.append(v.getName()).append(':').append(v.getMode()).append(':').append(v.getStructure()).append(' ');
        }
        // Parameters appear in order of first use as name, mode and structure; assigned a and e
        // differ in mode from the names they read, and indexed g differs in structure from the
        // rest.
        assertEquals("a:2:1 b:1:1 c:1:1 e:2:1 f:1:1 g:1:2 ", params.toString());
    }
}
