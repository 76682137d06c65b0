/*
 * Exercises an iSIGHT component end to end. configuredModel builds a model file through the
 * launcher, drives the Swing IsightEditor with a description file, then applies, saves and reloads
 * the model. Each test then reads the stored parameters and properties, runs the model through a
 * Job, or validates it. The helpers open, find and run are shared by the tests, and run needs a
 * model whose root already holds the named parameters. The external program's path is read from
 * the isight.command system property, which the setup resets before each test.
 */
package com.elranex.component.isight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elranex.component.isight.dt.IsightEditor;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.Job;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.stubs.Launcher;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class IsightTest {

    @BeforeEach
    void standInProgram() {
        // Resolved against the working directory. It is reset before each test because the licence
        // test points the property at its own script, and a later test would otherwise inherit
        // that script.
        System.setProperty("isight.command", new File("../stubs/bin/isight").getAbsolutePath());
    }

    /** A saved and reloaded iSIGHT model whose editor took a description (x, discrete n, y = 2x) with x and y ticked. */
    static DtModelManager configuredModel() throws Exception {
        File desc = Files.createTempFile("desc", ".txt").toFile();
        // Three description lines: x and y should reach the tables, and n carries the discrete set
        // {1 2 5} that later becomes the stored limits.
        Files.writeString(desc.toPath(), "input x = 1\ninput n = 1 {1 2 5}\noutput y = 2*x\n");
        File f = Files.createTempFile("isight", ".xml").toFile();
        // "new" writes a fresh Isight model to the file, and reloading it gives a model manager
        // the editor can be opened on.
        Launcher.run("new", f.getPath(), "Isight");
        DtModelManager model = Launcher.load(f.getPath());
        IsightEditor editor = open(model.getRootComponent());
        // The first text field found holds the description path; posting an action event makes the
        // editor read it, as pressing Enter would.
        JTextField file = find(editor, JTextField.class).get(0);
        file.setText(desc.getPath());
        file.postActionEvent();
        List<JTable> tables = find(editor, JTable.class);
        // The input table lists n before x, unlike the file order; column 1 holds names and column
        // 0 holds the tick.
        assertEquals("n", tables.get(0).getValueAt(0, 1));
        assertEquals("x", tables.get(0).getValueAt(1, 1));
        assertEquals("y", tables.get(1).getValueAt(0, 1));
        // Ticks x (row 1 of the inputs) and y (row 0 of the outputs); n stays unticked, so the
        // first test expects no parameter n.
        tables.get(0).setValueAt(true, 1, 0);
        tables.get(1).setValueAt(true, 0, 0);
        for (JTextField t : find(editor, JTextField.class)) {
            // Found by component name, not position. The 3 written here is read back as
            // licenseRetryNumber, and the licence test's attempt count follows from it.
            if ("retryNumber".equals(t.getName())) {
                t.setText("3");
            }
        }
        editor.apply(false);
        // Saving and reloading makes the tests check what survives the file, not the editor's
        // in-memory state.
        Launcher.save(model, f.getPath());
        return Launcher.load(f.getPath());
    }

    /**
     * Each call builds a new editor, so reopening shows what the component stores rather than
     * earlier editor state.
     */
    static IsightEditor open(DtComponent c) throws Exception {
        IsightEditor editor = new IsightEditor();
        editor.initEditor(c, null);
        editor.open();
        return editor;
    }

    /**
     * Depth-first search in child order, so index 0 is the first match in layout order. A matching
     * component is not searched further, so matches nested inside it are left out.
     */
    static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            } else if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    /**
     * Values come in name/value pairs: run(model, "x", "4") sets x to 4. An odd count throws
     * ArrayIndexOutOfBoundsException on the missing value. Each run gets its own temporary
     * directory.
     */
    static Context run(DtModelManager model, String... values) throws Exception {
        DtComponent root = model.getRootComponent();
        for (int i = 0; i < values.length; i += 2) {
            Launcher.setValue(root.getParameter(values[i]), values[i + 1]);
        }
        Job job = new Job(Files.createTempDirectory("run").toFile());
        Context ctx = Job.contextOf(root);
        // end() sits in finally so the job is ended even when execute throws the RtException that
        // several tests expect.
        try {
            job.execute(root, ctx);
        } finally {
            job.end();
        }
        // The context holds the results after the run, so callers read outputs such as y from it.
        return ctx;
    }

    @Test
    void editorTicksBecomeParametersMappingsAndLimitsAndReopenKeepsThem() throws Exception {
        // x was ticked as an input and y as an output, and the test expects modes 3 and 2; n was
        // left unticked and must not exist.
        DtComponent c = configuredModel().getRootComponent();
        assertEquals(3, c.getParameter("x").getMode());
        assertEquals(2, c.getParameter("y").getMode());
        assertEquals(false, c.hasParameter("n"));
        AggregateVariable mappings = (AggregateVariable) c.getPropertyByTag("mappings");
        // Two mappings, one per ticked parameter; member 1 starts with y.
        assertEquals(2, mappings.getMemberList().size());
        assertEquals("y", ((DtArrayVariable) mappings.getMemberList().get(1)).getValueObj(0).getAsString());
        AggregateVariable limits = (AggregateVariable) c.getPropertyByTag("Limits List");
        // The discrete set {1 2 5} is kept as a single string of its members joined by the U+007F
        // character.
        assertEquals("1\u007f2\u007f5", ((DtScalarVariable) limits.getMember("n")).getValueObj().getAsString());
        assertEquals("3", ((DtScalarVariable) c.getPropertyByTag("licenseRetryNumber")).getValueObj().getAsString());

        // Reopening the reloaded component must restore the ticks: n unticked, x and y ticked.
        List<JTable> tables = find(open(c), JTable.class);
        assertEquals(false, tables.get(0).getValueAt(0, 0));
        assertEquals(true, tables.get(0).getValueAt(1, 0));
        assertEquals(true, tables.get(1).getValueAt(0, 0));
    }

    @Test
    void runComputesOutputsInTheProgram() throws Exception {
        // With x = 4, the description's y = 2*x gives 8.
        assertEquals("8", run(configuredModel(), "x", "4").getScalar("y").getValueObj().getAsString());
    }

    @Test
    void runRefusesDiscreteValueOutsideItsSetAndPriorityRankedPlan() throws Exception {
        DtModelManager model = configuredModel();
        // n was not ticked, so it is added here as an in-out parameter to reach the discrete-set
        // check; 3 is not in {1 2 5}.
        model.getRootComponent().addParameter(Launcher.newParameter("n", "Real", "in-out"));
        RtException e = assertThrows(RtException.class, () -> run(model, "n", "3"));
        assertEquals("Discrete Parameter \"n\" value \"3\" not a member of discrete set \"1 2 5\".", e.getMessage());

        ((DtScalarVariable) model.getRootComponent().getPropertyByTag("Run Mode")).getValueObj()
            .setValue("PriorityRankedPlan");
        // 5 is a member of the set, so this refusal comes from the run mode alone.
        e = assertThrows(RtException.class, () -> run(model, "n", "5"));
        assertTrue(e.getMessage().startsWith("Cannot use run mode \"PriorityRankedPlan\""), e.getMessage());
    }

    @Test
    void licenceRefusedEveryAttemptAndTooOldVersionFail() throws Exception {
        DtModelManager model = configuredModel();
        ((DtScalarVariable) model.getRootComponent().getPropertyByTag("licenseRetry")).getValueObj().setValue(0.0);
        // The retry interval was set to zero just above, so failing attempts do not wait. This
        // script replaces the isight.command program only for this test.
        File program = Files.createTempFile("isight", ".sh").toFile();
        program.setExecutable(true);
        System.setProperty("isight.command", program.getPath());

        // Answers -version with a supported version but prints "no license" for anything else.
        // With the three retries from configuredModel, the error expects four attempts.
        Files.writeString(program.toPath(), "#!/bin/sh\n[ \"$1\" = -version ] && echo 'isight 9.1.0' || echo 'no license'\n");
        RtException e = assertThrows(RtException.class, () -> run(model));
        assertTrue(e.getMessage().startsWith("Failure to establish connection with isight, after 4 attempts"),
            e.getMessage());

        // Now every call reports 9.0.4, below the 9.0.5 the message requires.
        Files.writeString(program.toPath(), "#!/bin/sh\necho 'isight 9.0.4'\n");
        e = assertThrows(RtException.class, () -> run(model));
        assertEquals("Required version of iSIGHT, (9.0.5 or higher), not found on this host.", e.getMessage());
    }

    @Test
    void fixItRecreatesADeletedStringParameterAsString() throws Throwable {
        File desc = Files.createTempFile("desc", ".txt").toFile();
        // A string input s and a plain output, so ticking row 0 of the input table selects s.
        Files.writeString(desc.toPath(), "input string s = abc\noutput y = 1\n");
        File f = Files.createTempFile("isight", ".xml").toFile();
        Launcher.run("new", f.getPath(), "Isight");
        DtModelManager model = Launcher.load(f.getPath());
        DtComponent c = model.getRootComponent();
        IsightEditor editor = open(c);
        JTextField file = find(editor, JTextField.class).get(0);
        file.setText(desc.getPath());
        file.postActionEvent();
        find(editor, JTable.class).get(0).setValueAt(true, 0, 0);
        editor.apply(false);
        // The parameter type follows the description's "string" keyword.
        assertEquals("com.elranex.datatype.String", c.getParameter("s").getType());

        c.removeParameter(c.getParameter("s"));
        // Validation reports the deleted parameter. Running that result's fix must recreate s with
        // its old String type and with mode 3, as ticked inputs had in the first test.
        for (Object r : Launcher.validate(model)) {
            if (r.toString().contains("parameter s is not defined")) {
                ((ValidationResult) r).getFix().fixit();
            }
        }
        assertEquals("com.elranex.datatype.String", c.getParameter("s").getType());
        assertEquals(3, c.getParameter("s").getMode());
    }

    @Test
    void validateReportsMissingDescriptionAndLongRetryAndRenameKeepsMappings() throws Exception {
        File f = Files.createTempFile("isight", ".xml").toFile();
        Launcher.run("new", f.getPath(), "Isight");
        DtModelManager model = Launcher.load(f.getPath());
        ((DtScalarVariable) model.getRootComponent().getPropertyByTag("licenseRetry")).getValueObj().setValue(90.0);
        // A fresh model has no description file, and the licenseRetry of 90 set just above is
        // reported as 90 minutes.
        String results = Launcher.validate(model).toString();
        assertTrue(results.contains("Description File") && results.contains("is not specified or does not exist"), results);
        assertTrue(results.contains("unusually large retry interval 90 minutes"), results);

        model = configuredModel();
        DtComponent c = model.getRootComponent();
        ((DtScalarVariable) c.getParameter("x")).setName("length");
        // After x is renamed to length, mapping 0 pairs the model name length with the program
        // name x.
        AggregateVariable mappings = (AggregateVariable) c.getPropertyByTag("mappings");
        assertEquals("length", ((DtArrayVariable) mappings.getMemberList().get(0)).getValueObj(0).getAsString());
        assertEquals("x", ((DtArrayVariable) mappings.getMemberList().get(0)).getValueObj(1).getAsString());
        // The run sets length to 4 and still gets y = 8, so the mapping passes the value on as x.
        assertEquals("8", run(model, "length", "4").getScalar("y").getValueObj().getAsString());
        c.removePropertyByTag("mappings"); // as in a model saved before the mappings were kept
        ((DtScalarVariable) c.getParameter("length")).setName("x");
    }
}
