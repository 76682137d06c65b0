/*
 * Tests the SFE component end to end through its editor, the model launcher and a job run.
 * newModel writes a description file and a command file into a temporary folder and creates a
 * model file. configured then points a new editor at the description, parses it, types the runtime
 * options, applies them and saves. The tests reload the saved model and check the inputs, limits
 * and stored command. They also run the job and check the macro file and the collected output, and
 * cover failing commands, pre-execution errors and validation.
 */
package com.elranex.component.SFE;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elranex.component.SFE.gui.SFERuntimeOptions;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.runtime.Job;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.Limit;
import com.elranex.stubs.Launcher;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class SFETest {
    /**
     * Resolved once against the working directory; the tests expect this exact absolute string
     * back from the runtime options and inside the stored command.
     */
    static final String SFE = new File("../stubs/bin/sfe").getAbsolutePath();

    /** A new SFE model (as ./host new makes it) and the setup folder with the description and command files. */
    static String newModel(Path dir) throws Exception {
        // Lower-case stem, so the description file is model.case1.desc, and wall_t is bounded from
        // 1.0 to 5.0.
        return newModel(dir, "model.case1", "LowerBound: 1.0 UpperBound: 5.0");
    }

    /** The same with the description file {@code <stem>.desc} (its extension in the stem's case) and wall_t's bounds. */
    static String newModel(Path dir, String stem, String wallBounds) throws Exception {
        // The extension is upper case only when the whole stem is: "MODEL.CASE1" gives
        // MODEL.CASE1.DESC and "model.case1" gives model.case1.desc. The inputs declare wall.t,
        // but the constraints name wall_t, which is the parameter name the tests expect. n may
        // only be 1, 2 or 3.
        Files.writeString(dir.resolve(stem + (stem.equals(stem.toUpperCase()) ? ".DESC" : ".desc")), "Inputs\nParameter: wall.t Type: real Value: 2.5\n"
                + "Parameter: n Type: integer Value: 3\nEnd Inputs\nInputConstraints\n"
                + "Parameter: wall_t " + wallBounds + "\nParameter: n Member: 1 2 3\nPotentialObjectives:\n");
        // The command file reads the stem's .mac file, which the executor writes during a run, and
        // then writes result.out, the output file that configured registers.
        Files.writeString(dir.resolve("run.con"), "read " + stem + ".mac\nwrite result.out\n");
        String model = dir.resolve("m.xml").toString();
        Launcher.run("new", model, "SFE");
        return model;
    }

    /**
     * The runtime options are the third tab (index 2) of the tabbed pane that is the editor's
     * first child.
     */
    static SFERuntimeOptions runtimeOptions(SFEEditor editor) {
        return (SFERuntimeOptions) ((JTabbedPane) editor.getComponent(0)).getComponentAt(2);
    }

    /** The editor on the component whose description file is named, updated from it; the runtime options typed; OK; saved. */
    static String configured(Path dir) throws Exception {
        return configured(dir, newModel(dir), "model.case1.desc");
    }

    /**
     * The steps run in this order. The file property must exist before initEditor. The editor is
     * opened and the description parsed before the option fields are typed. apply copies the
     * editor state into the component, and save writes it to disk so that callers reload it.
     */
    static String configured(Path dir, String path, String desc) throws Exception {
        DtModelManager model = Launcher.load(path);
        DtComponent c = model.getRootComponent();
        DtScalarVariable file = DtModelManager.createScalarVariable("file", "com.elranex.datatype.String", 2, 1, null, null);
        file.getValueObj().setValue(dir.resolve(desc).toString());
        c.addProperty(file);
        SFEEditor editor = new SFEEditor();
        editor.initEditor(c, null);
        editor.open();
        // The path is read back from the property, as the editor's update action would.
        editor.parseParameters(new File(file.getValueObj().getAsString())); // "Update Component"
        // Field 0 holds the executable and field 4 the command file; the tests read them back
        // through getSfeExecutableString and getSfeMacroString.
        SFERuntimeOptions options = runtimeOptions(editor);
        ((JTextField) options.getComponent(0)).setText(SFE);
        ((JTextField) options.getComponent(4)).setText("run.con");
        options.setOutputFiles(new String[] {"result.out"});
        editor.apply(false);
        Launcher.save(model, path);
        return path;
    }

    @Test
    void editorCreatesInputsWithLimitsAndKeepsRuntimeOptions() throws Exception {
        // The model is reloaded from the saved file, so every check below covers what survived a
        // save and reload.
        DtComponent c = Launcher.load(configured(Files.createTempDirectory("sfe"))).getRootComponent();
        DtScalarVariable wall = (DtScalarVariable) c.getParameter("wall_t");
        DtScalarVariable n = (DtScalarVariable) c.getParameter("n");
        assertEquals(2.5, wall.getValueObj().getAsReal());
        assertEquals("com.elranex.datatype.Integer", n.getType());
        Limit range = wall.getLimit();
        assertEquals("com.elranex.limit.Range", range.getType());
        assertEquals(1.0, range.getLowerBound());
        assertEquals(5.0, range.getUpperBound());
        assertEquals("com.elranex.limit.Discrete", n.getLimitType());
        assertArrayEquals(new String[] {"1", "2", "3"}, n.getLimit().getAllowedValues());
        // The stored command joins the executable, "-ab" and the command file name.
        assertEquals(SFE + " -ab run.con", c.getPlugin("oscmd").getScalarByTag("command").getValueObj().getAsString());
        // A fresh editor on the same component must restore the runtime options from it, not from
        // the editor that set them.
        SFEEditor reopened = new SFEEditor();
        reopened.initEditor(c, null);
        reopened.open();
        SFERuntimeOptions options = runtimeOptions(reopened);
        assertEquals(SFE, options.getSfeExecutableString());
        assertEquals("run.con", options.getSfeMacroString());
        assertEquals(List.of("result.out"), Collections.list(options.getOutputFiles()));
        // The first table on the general tab lists wall_t in row 0 as an Input of 2.5 with the
        // Real type.
        JTable general = table((Container) ((JTabbedPane) reopened.getComponent(0)).getComponentAt(0));
        assertEquals(List.of("wall_t", "Input", "2.5", "com.elranex.datatype.Real"),
                List.of(general.getValueAt(0, 0), general.getValueAt(0, 1), general.getValueAt(0, 2), general.getValueAt(0, 3)));
    }

    @Test
    void editorAppliesItsOwnFilesLimitsWhileAnotherEditorParsesItsFile() throws Exception {
        // The second editor parses bounds 0.0 to 9.0. The first editor's apply must still write
        // its own 1.0 to 5.0, so parse results must not be shared between editor instances.
        Path dir = Files.createTempDirectory("sfe"), other = Files.createTempDirectory("sfe");
        DtComponent c = Launcher.load(newModel(dir)).getRootComponent();
        SFEEditor editor = new SFEEditor();
        editor.initEditor(c, null);
        editor.parseParameters(dir.resolve("model.case1.desc").toFile());
        SFEEditor second = new SFEEditor(); // a second component's editor, open at the same time
        second.initEditor(Launcher.load(newModel(other, "model.case2", "LowerBound: 0.0 UpperBound: 9.0")).getRootComponent(), null);
        second.parseParameters(other.resolve("model.case2.desc").toFile());
        editor.apply(false);
        Limit range = ((DtScalarVariable) c.getParameter("wall_t")).getLimit();
        assertEquals(List.of(1.0, 5.0), List.of(range.getLowerBound(), range.getUpperBound()));
    }

    @Test
    void typedDescriptionPathUpdatedAndAppliedConfiguresTheMacroFile() throws Exception {
        Path dir = Files.createTempDirectory("sfe");
        DtComponent c = Launcher.load(newModel(dir)).getRootComponent();
        SFEEditor editor = new SFEEditor();
        editor.initEditor(c, null);
        editor.open();
        Container general = (Container) ((JTabbedPane) editor.getComponent(0)).getComponentAt(0);
        // The path field is the first child of the general tab's first child.
        JTextField path = (JTextField) ((Container) general.getComponent(0)).getComponent(0);
        path.setText(dir.resolve("model.case1.desc").toString());
        path.getKeyListeners()[1].keyReleased(null); // typed ([0] is the tool tip's), then "Update Component" and OK
        ((JButton) ((Container) ((Container) general.getComponent(2)).getComponent(1)).getComponent(0)).doClick();
        // Applying after the update sets macFile to the description's stem plus ".mac", in the
        // same folder as the description.
        editor.apply(false);
        assertEquals(dir.resolve("model.case1.mac").toString(),
                ((FileValueType) ((DtScalarVariable) c.getParameter("macFile")).getValueObj()).getHandler().getResourceName());
    }

    /**
     * Searches depth-first in child order and returns the first JTable found, or null when the
     * tree holds none.
     */
    static JTable table(Container c) {
        for (Component child : c.getComponents()) {
            JTable t = child instanceof JTable ? (JTable) child : child instanceof Container ? table((Container) child) : null;
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    @Test
    void runWritesTheMacroFileAndCollectsTheOutput() throws Exception {
        DtModelManager model = Launcher.load(configured(Files.createTempDirectory("sfe")));
        File runDir = Files.createTempDirectory("run").toFile();
        Job job = new Job(runDir);
        DtComponent c = model.getRootComponent();
        // The job runs in its own temporary folder; the macro file is written under its SFE
        // subfolder.
        job.execute(c, Job.contextOf(c));
        // One history line comes first, then one SET line per parameter in description order, each
        // prefixed by the stem's part after the dot ("case1" for model.case1).
        assertEquals("case1.DESMOD[%HIST] ADD\ncase1.DESMOD[wall_t][%PARA] SET (2.5)\ncase1.DESMOD[n][%PARA] SET (3)\n",
                Files.readString(new File(runDir, "SFE/model.case1.mac").toPath()));
        // The output file result.out is collected into the context under result_out and holds what
        // the command wrote.
        assertEquals("wall_t = 2.5\nn = 3\n",
                ((DtScalarVariable) job.getLastContext(c).get("result_out")).getValueObj().getAsString());
        // Only the command's standard output is logged, as one INFO line.
        assertEquals(List.of("INFO: oscmd output: wrote 2 parameters to result.out"), job.getLog().getLines());
    }

    @Test
    void upperCaseDescriptionWithAnUpperBoundOnlyIsAppliedAndRuns() throws Exception {
        Path dir = Files.createTempDirectory("sfe");
        // An upper-case stem, and wall_t has an upper bound but no lower bound.
        DtModelManager model = Launcher.load(configured(dir, newModel(dir, "MODEL.CASE1", "UpperBound: 5.0"), "MODEL.CASE1.DESC"));
        DtComponent c = model.getRootComponent();
        DtScalarVariable wall = (DtScalarVariable) c.getParameter("wall_t");
        assertEquals(5.0, wall.getLimit().getUpperBound());
        assertArrayEquals(new String[] {"1", "2", "3"}, ((DtScalarVariable) c.getParameter("n")).getLimit().getAllowedValues());
        File runDir = Files.createTempDirectory("run").toFile();
        Job job = new Job(runDir);
        job.execute(c, Job.contextOf(c));
        // The macro file keeps the stem's case but takes a lower-case ".mac" extension.
        assertEquals("CASE1.DESMOD[%HIST] ADD\nCASE1.DESMOD[wall_t][%PARA] SET (2.5)\nCASE1.DESMOD[n][%PARA] SET (3)\n",
                Files.readString(new File(runDir, "SFE/MODEL.CASE1.mac").toPath()));
        assertEquals("wall_t = 2.5\nn = 3\n",
                ((DtScalarVariable) job.getLastContext(c).get("result_out")).getValueObj().getAsString());
    }

    @Test
    void failingCommandFailsTheRun() throws Exception {
        DtModelManager model = Launcher.load(configured(Files.createTempDirectory("sfe")));
        DtComponent c = model.getRootComponent();
        // The command is changed directly in the plugin to name a command file that does not
        // exist.
        c.getPlugin("oscmd").getScalarByTag("command").getValueObj().setValue(SFE + " -ab missing.con");
        RtException e = assertThrows(RtException.class,
                () -> new Job(Files.createTempDirectory("run").toFile()).execute(c, Job.contextOf(c)));
        assertEquals("ERROR: Could not execute command.", e.getMessage());
    }

    @Test
    void macroFileWithNoLocalFileFailsPreExecute() throws Exception {
        // a new component's macFile, not staged into a run directory, has no local file
        DtComponent c = Launcher.load(newModel(Files.createTempDirectory("sfe"))).getRootComponent();
        File runDir = Files.createTempDirectory("run").toFile();
        // The environment is built by hand so that preExecute runs without the job staging files
        // into the run folder.
        RuntimeEnv env = new RuntimeEnv(new Job(runDir), c, Job.contextOf(c), runDir);
        RtException e = assertThrows(RtException.class, () -> new SFEExecutor().preExecute(env));
        assertEquals("ERROR: Could not resolve the macro file.", e.getMessage());
    }

    @Test
    void addedToModelCreatesThePluginAndValidateReportsMissingFile() throws Exception {
        // No description file property is added, so the component has no model file selected.
        DtModelManager model = Launcher.load(newModel(Files.createTempDirectory("sfe")));
        DtComponent c = model.getRootComponent();
        // Adding the component to a model creates the oscmd plugin with standard output logged and
        // errors on standard error not failing the run.
        assertTrue(c.getPlugin("oscmd").getScalarByTag("LogStdOutput").getValueObj().getAsBoolean());
        assertTrue(!c.getPlugin("oscmd").getScalarByTag("FailWhenStdError").getValueObj().getAsBoolean());
        SFEEditor editor = new SFEEditor();
        editor.initEditor(c, null);
        editor.open();
        // With the editor open, validation reports exactly one problem: the missing model file.
        List<Object> results = Launcher.validate(model);
        assertEquals(1, results.size());
        assertTrue(results.get(0).toString().endsWith("SFE: No model file selected."), results.get(0).toString());
    }
}
