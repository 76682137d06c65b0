/*
 * Tests the Task component, keeping each test's model in a temp file. The Launcher stub creates
 * and extends the model, editCalculator edits a child Calculator through its editor and saves it,
 * and run executes the loaded model while capturing what it prints. The tests cover a Calculator's
 * parameters and output, a Task output taken from its child, how a failing child is reported, and
 * fastpath validation with its fix. JUnit makes a new instance for each test method by default, so
 * the field gives each test its own file.
 */
package com.elranex.component.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elranex.component.calculator.CalculatorEditor;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.stubs.Launcher;

import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

class TaskTest {
    /**
     * The file is made when the instance is created; each test starts from it with "new".
     */
    private final String model = tempModel();

    private static String tempModel() {
        try {
            return Files.createTempFile("task", ".xml").toString();
        } catch (Exception e) {
            // A field initializer cannot throw the checked exception, so it is wrapped.
            throw new IllegalStateException(e);
        }
    }

    /** Edits a Calculator of the model as a user would: types the text, presses OK, the model is saved. */
    private void editCalculator(String path, String text) throws Exception {
        // The model is loaded from the file each time, so it includes every Launcher edit made
        // before.
        DtModelManager mm = Launcher.load(model);
        CalculatorEditor editor = new CalculatorEditor();
        editor.initEditor(Launcher.find(mm, path), null);
        editor.open();
        // The expression goes into the first editable text field found in the editor.
        textField(editor).setText(text);
        editor.apply(false);
        // The model is saved back, so later loads and runs see the edit.
        Launcher.save(mm, model);
    }

    /**
     * Depth-first search through the component tree in child order; returns null when no editable
     * text component exists.
     */
    private static JTextComponent textField(Container c) {
        for (java.awt.Component child : c.getComponents()) {
            // A text component is taken as it is and not searched further; other containers are
            // searched recursively.
            JTextComponent t = child instanceof JTextComponent ? (JTextComponent) child
                    : child instanceof Container ? textField((Container) child) : null;
            // A null from a subtree without an editable field lets the loop go on to the next
            // child.
            if (t != null && t.isEditable()) {
                return t;
            }
        }
        return null;
    }

    private String run(String... assignments) throws Exception {
        // System.out is swapped for a buffer, because the run prints its results there.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Launcher.runModel(Launcher.load(model), assignments);
        } finally {
            // The original stream is restored in finally, even when the run throws.
            System.setOut(old);
        }
        return out.toString();
    }

    @Test
    void calculatorInTaskRunsWithGivenInputs() throws Exception {
        Launcher.run("new", model, "Task");
        Launcher.run("add", model, "Task", "Calculator", "Calc1");
        // Parameters a, b and c come from the expression typed in the editor.
        editCalculator("Task.Calc1", "a = b + c");
        DtComponent calc = Launcher.find(Launcher.load(model), "Task.Calc1");
        // The test expects mode 2 for the assigned a and mode 1 for the operand b.
        assertEquals(2, calc.getParameter("a").getMode());
        assertEquals(1, calc.getParameter("b").getMode());
        // Assignments name parameters by dotted path; b = 2 and c = 3 give the printed line
        // "Task.Calc1.a = 5".
        assertTrue(run("Task.Calc1.b=2", "Task.Calc1.c=3").contains("Task.Calc1.a = 5\n"));
    }

    @Test
    void taskOutputComesFromItsChild() throws Exception {
        Launcher.run("new", model, "Task");
        Launcher.run("param", model, "Task", "x", "Real", "input", "4");
        Launcher.run("param", model, "Task", "y", "Real", "output");
        Launcher.run("add", model, "Task", "Calculator", "Calc1");
        // With the Task input x = 4, 4 * 4 + 1 = 17 appears as the Task's own output y.
        editCalculator("Task.Calc1", "y = x * x + 1");
        assertTrue(run().contains("Task.y = 17\n"));
    }

    @Test
    void failingChildFailsTheTaskWithItsMessage() throws Exception {
        Launcher.run("new", model, "Task");
        Launcher.run("add", model, "Task", "Calculator", "Calc1");
        // b is never assigned, and evaluating 1 / b fails.
        editCalculator("Task.Calc1", "a = 1 / b");
        // run returns normally here; the failure shows only in the printed output.
        String out = run();
        // Passing out as the message shows the whole output if an assertion fails.
        assertTrue(out.contains("Task.Calc1: Error evaluating expression"), out);
        assertTrue(out.contains("Subflow Task-"), out);
        assertTrue(out.contains("Run failed."), out);
    }

    @Test
    void fastpathIsSavedAndLocalFileNamesAreReportedWithAFix() throws Exception {
        Launcher.run("new", model, "Task");
        Launcher.run("param", model, "Task", "f", "File", "input");
        DtModelManager mm = Launcher.load(model);
        DtComponent task = mm.getRootComponent();
        TaskEditor editor = new TaskEditor();
        editor.initEditor(task, null);
        editor.open();
        ((JCheckBox) editor.getComponent(0)).setSelected(true);
        // apply stores the checked box; the fix later turns the same "fastpath" property back to
        // false.
        editor.apply(false);

        List<Object> results = Launcher.validate(mm);
        // Exactly one problem is reported at first, about the automatic local file name.
        assertEquals(1, results.size());
        ValidationResult r = (ValidationResult) results.get(0);
        assertTrue(r.getStringMsg().contains("automatic local file name"), r.getStringMsg());

        FileValueType f = (FileValueType) ((DtScalarVariable) task.getParameter("f")).getValueObj();
        f.setToOption(6);
        // After setToOption(6) the model validates with no results.
        assertTrue(Launcher.validate(mm).isEmpty());
        // Giving f a local file name brings a different message.
        f.setRawFileName("in.txt");
        r = (ValidationResult) Launcher.validate(mm).get(0);
        assertTrue(r.getStringMsg().contains("has a local file name specified"), r.getStringMsg());
        try {
            // Anything thrown by fixit is turned into an AssertionError with the cause, so the
            // test fails with the original error.
            r.getFix().fixit();
        } catch (Throwable t) {
            throw new AssertionError(t);
        }
        assertFalse(((DtScalarVariable) task.getPropertyByTag("fastpath")).getValueObj().getAsBoolean());
        // Once the fix has cleared fastpath, the model validates cleanly.
        assertTrue(Launcher.validate(mm).isEmpty());
    }
}
