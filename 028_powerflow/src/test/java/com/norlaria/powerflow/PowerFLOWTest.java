/*
 * Tests for the PowerFLOW component, run against the tool scripts in the stubs folder. Most tests
 * build a small "wing" model folder in a fresh temporary directory and create the component in
 * m.xml through Launcher. edit() then extracts and applies variables as the editor's OK would, and
 * run() executes the model while capturing its standard output. The checks read that log, the run
 * directory it names and the status files under the model folder. The other tests call
 * PowerFLOWSupport, PowerFLOWPrefReader and ProjectRunStatus directly. Some tests change system
 * properties and set them back in finally blocks.
 */
package com.norlaria.powerflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.stubs.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PowerFLOWTest {
    /** The stand-in tool chain: stubs/bin holds bin/powerdelta, bin/exaqsub, ... as an installation does. */
    private static final String STUBS = Paths.get("../stubs").toAbsolutePath().normalize().toString();

    /**
     * JUnit gives each test its own empty directory and deletes it afterwards, so no model, run or
     * status file carries over between tests.
     */
    @TempDir
    Path dir;

    private String model() {
        return dir.resolve("m.xml").toString();
    }

    private Path wing() throws Exception {
        Path m = Files.createDirectories(dir.resolve("wing"));
        // Each variable line is a quoted comma-separated row: name, kind, type, unit, quantity,
        // default value, range, description. The assertion in edit() shows extraction adding the
        // variable type before the description.
        Files.writeString(m.resolve("wing.frm"), "\"span\",\"Continuous\",\"float\",\"m\",\"Length\",\"2.5\",\"[1.0, 4.0]\",\"Wing span\"\n");
        Files.createDirectories(m.resolve("wing.geo"));
        Files.writeString(m.resolve("wing.geo/wing.stl"), "solid wing\n");
        Files.writeString(m.resolve("wing.case"), "\"inlet_velocity\",\"Continuous\",\"float\",\"m/s\",\"Velocity\",\"30\",\"[10, 50]\",\"\"\n");
        // The response formula that the result checks rely on. With the defaults span 2.5 and
        // inlet_velocity 30 it gives 0.05 + 0.02*2.5*1 = 0.1. With span 3.5 it gives 0.05 + 0.07 =
        // 0.12.
        Files.writeString(m.resolve("wing.pins"), "drag = 0.05 + 0.02 * span * (inlet_velocity / 30) ** 2\n");
        return m;
    }

    /** A PowerFLOW component on the wing model, edited as a user would: Extract Parameters, then OK. */
    private DtComponent edit() throws Exception {
        Path m = wing();
        Launcher.run("new", model(), "PowerFLOW");
        String[][] params = { { "model_directory_path", m.toString() }, { "powerflow_installation_path", STUBS },
            { "powerdelta_launch_command", STUBS + "/bin/powerdelta" }, { "powercase_launch_command", STUBS + "/bin/powercase" },
            { "powerinsight_launch_command", STUBS + "/bin/powerinsight" } };
        for (String[] p : params) {
            // Each setting becomes a local String parameter of the component in the saved model
            // file, and is read back by the load below.
            Launcher.run("param", model(), "PowerFLOW", p[0], "String", "local", p[1]);
        }
        DtModelManager mm = Launcher.load(model());
        DtComponent c = Launcher.find(mm, "PowerFLOW");
        PowerFLOWEditor editor = new PowerFLOWEditor();
        editor.initEditor(c, null);
        editor.open();
        // What the Extract Parameters button runs; its dialogs need a screen.
        PowerFLOWExtraction extraction = new PowerFLOWExtraction();
        // These setters carry the same values as the parameters above, because extraction is
        // driven directly here rather than from the editor's dialog.
        extraction.setOriginalCodePath(true);
        extraction.setModelDirectory(m.toString());
        extraction.setCoarseToFineSettings(false, "", "");
        extraction.setPowerFlowInstallationPath(STUBS);
        extraction.setPowerDeltaLaunchCommand(STUBS + "/bin/powerdelta");
        extraction.setPowerCaseLaunchCommand(STUBS + "/bin/powercase");
        extraction.setPowerInsightLaunchCommand(STUBS + "/bin/powerinsight");
        // An empty message means extraction succeeded.
        assertEquals("", extraction.extract());
        assertEquals("[span, Continuous, float, m, Length, 2.5, [1.0, 4.0], powerdelta, Wing span]",
                extraction.getDesignSpaceVariables().get(0).toString());
        // The editor keeps the extracted lists in private fields that the button would fill, so
        // reflection sets them. Renaming those fields breaks every test that calls edit().
        for (String field : new String[] { "design_space_variables", "response_space_variables" }) {
            java.lang.reflect.Field f = PowerFLOWEditor.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(editor, field.startsWith("design") ? extraction.getDesignSpaceVariables()
                    : extraction.getResponseSpaceVariables());
        }
        // apply() writes the variables into the component, and the save makes them visible to
        // later Launcher.load calls in the tests and in run().
        editor.apply();
        Launcher.save(mm, model());
        return c;
    }

    private String run(String... assignments) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush keeps everything written during the run in the buffer, and the finally block
        // restores the real stream even when the run throws.
        System.setOut(new PrintStream(out, true));
        try {
            Launcher.runModel(Launcher.load(model()), assignments);
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    private static File runDir(String log) {
        // Takes the text after "Run directory: " (15 characters) up to the first newline of the
        // whole log, so that line must come first. For example "Run directory: /tmp/r\n..." gives
        // /tmp/r/PowerFLOW.
        return new File(log.substring(log.indexOf("Run directory: ") + 15, log.indexOf("\n")), "PowerFLOW");
    }

    private static String statusFile(Path statusDir, String prefix) throws Exception {
        try (var files = Files.list(statusDir)) {
            // Files.list has no set order, so with several matching names any one may be read.
            // With none, get() throws NoSuchElementException, and try-with-resources closes the
            // directory stream.
            return Files.readString(files.filter(f -> f.getFileName().toString().startsWith(prefix)).findFirst().get());
        }
    }

    @Test
    void okCreatesExtractedVariables() throws Exception {
        edit();
        DtComponent c = Launcher.find(Launcher.load(model()), "PowerFLOW");
        DtScalarVariable span = (DtScalarVariable) c.getParameter("span");
        // span comes from the .frm file as an input (mode 1) carrying its default and limits.
        // drag, from the .pins formula, is a response (mode 2). Variables from the .case file are
        // tagged powercase.
        assertEquals(1, span.getMode());
        assertEquals(2.5, span.getValueObj().getAsReal());
        assertEquals("[1.0, 4.0]", span.getLimit().toString());
        assertEquals("powerdelta", span.getAppData("PowerFLOW", "Variable Type"));
        assertEquals(2, c.getParameter("drag").getMode());
        assertEquals("powercase", c.getParameter("inlet_velocity").getAppData("PowerFLOW", "Variable Type"));
    }

    @Test
    void reopenedEditorOkKeepsExtractedVariables() throws Exception {
        edit();
        DtModelManager mm = Launcher.load(model());
        DtComponent c = Launcher.find(mm, "PowerFLOW");
        PowerFLOWEditor editor = new PowerFLOWEditor();
        editor.initEditor(c, null);
        // Opening a saved component and pressing OK without a new extraction must not drop the
        // variables it already has.
        editor.open();
        editor.apply();
        assertTrue(c.hasParameter("span") && c.hasParameter("inlet_velocity") && c.hasParameter("drag"));
    }

    @Test
    void runThroughLauncherTakesResponses() throws Exception {
        edit();
        // span=3.5 makes the formula give 0.12, proving the assignment reached the tools.
        String log = run("PowerFLOW.span=3.5");
        assertTrue(log.contains("PowerFLOW.drag = 0.12\n"), log);
        File run = runDir(log);
        // With no run number set, saved files carry the four-digit run 0000. The original wing.frm
        // is not copied into the run folder.
        assertTrue(Files.readString(run.toPath().resolve(".powerflow_job_list_run.txt")).contains("--delta_save \"wing_Run_0000.frm\""));
        assertTrue(Files.readString(run.toPath().resolve("design_var_values.txt")).startsWith("\"span\","));
        assertTrue(statusFile(dir.resolve("wing/project_run_status"), "Run000").endsWith("Step=INSIGHT\nStatus=COMPLETE\n"));
        assertTrue(new File(run, "wing_Run_0000.fnc").isFile() && !new File(run, "wing.frm").exists());
    }

    @Test
    void runFolderBesideModelDirectoryOfSamePrefixRuns() throws Exception {
        edit();
        String home = System.getProperty("host.home");
        // The run folder "wing-runs" begins with the model folder's name but sits beside it, not
        // inside it. The run must still succeed.
        System.setProperty("host.home", dir.resolve("wing-runs").toString());
        try {
            String log = run("PowerFLOW.span=3.5");
            assertTrue(log.contains("PowerFLOW.drag = 0.12\n"), log);
        } finally {
            System.setProperty("host.home", home);
        }
    }

    @Test
    void failedStepFailsRunAndRerunTakesItUp() throws Exception {
        edit();
        // The Unix command false exits non-zero, so the post-simulation step fails the run. The
        // second run uses true, which exits 0; it must succeed and report the default result 0.1.
        String log = run("PowerFLOW.post_simulation_checkbox=true", "PowerFLOW.post_simulation_command=false");
        assertTrue(log.contains("Run failed."), log);
        log = run("PowerFLOW.post_simulation_checkbox=true", "PowerFLOW.post_simulation_command=true");
        assertTrue(log.contains("Run succeeded.") && log.contains("PowerFLOW.drag = 0.1\n"), log);
    }

    @Test
    void postSimulationCommandWritingMoreThanAPipeHoldsFinishes() throws Exception {
        edit();
        // Each seq prints 588,895 bytes, far more than a pipe buffer holds, on standard error and
        // then standard output. If either stream is not drained while the command runs, it blocks.
        // The preemptive timeout then fails the test after 60 seconds instead of hanging.
        String log = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> run("PowerFLOW.post_solver_steps_checkbox=false",
                "PowerFLOW.post_simulation_checkbox=true", "PowerFLOW.post_simulation_command=sh -c 'seq 100000 >&2; seq 100000'"));
        assertTrue(log.contains("Run succeeded.") && log.contains("PowerFLOW.drag = 0.1\n"), log);
    }

    @Test
    void localStepsRunInRunDirectory() throws Exception {
        edit();
        // Run number 7 appears with four digits in file names (wing_Run_0007) and three in the
        // status file name (Run007).
        Launcher.run("param", model(), "PowerFLOW", "run_number", "Integer", "local", "7");
        // With the pre-solver, solver and post-solver steps off, only the local model steps run.
        // Their command lines appear in the log, and they run inside the run directory.
        String log = run("PowerFLOW.pre_solver_steps_checkbox=false", "PowerFLOW.post_solver_steps_checkbox=false",
                "PowerFLOW.powerflow_checkbox=false");
        assertTrue(log.contains("PowerFLOW.drag = 0.1\n"), log);
        assertTrue(log.contains("-nogui -set_design_var_values design_var_values.txt -regen -auto_export_dir powercase_input -save wing_Run_0007.frm wing.frm"));
        File run = runDir(log);
        assertTrue(new File(run, "wing_Run_0007.geo/wing.stl").isFile() && new File(run, "wing_Run_0007.cdi").isFile());
        assertTrue(statusFile(dir.resolve("wing/project_run_status"), "Run007").endsWith("Step=INSIGHT\nStatus=COMPLETE\n"));
    }

    @Test
    void versionsResolveThroughProductConfiguration() throws Exception {
        Path base = Files.createDirectories(dir.resolve("install"));
        // The base folder's version 7 links to the stubs tools, so version 7 commands resolve to
        // real scripts.
        Files.createSymbolicLink(base.resolve("7"), Paths.get(STUBS));
        // Version 6 has an explicit path. Version 7 gives PowerCASE a command relative to base/7.
        // PowerINSIGHT version 5 has neither, so it falls back to basepath/5/bin/powerinsight. An
        // unlisted version such as 8 still resolves to basepath/8.
        Path config = Files.writeString(dir.resolve("products.xml"), "<Products>"
                + "<Product name=\"PowerFLOW\" basepath=\"" + base + "\"><Version name=\"6\" path=\"/opt/pf6\"/>"
                + "<Version name=\"7\"><PowerCASE execmd=\"bin/powercase\"/></Version></Product>"
                + "<Product name=\"PowerDELTA\" basepath=\"" + base + "\"><Version name=\"7\"/></Product>"
                + "<Product name=\"PowerINSIGHT\" basepath=\"/opt/pi\"><Version name=\"5\"/></Product></Products>");
        System.setProperty("powerflow.config", config.toString());
        try {
            PowerFLOWPrefConfig c = PowerFLOWPrefReader.ReadConfig();
            assertEquals(Arrays.asList("6", "7"), new ArrayList<>(c.GetProductVersions("PowerFLOW")));
            assertEquals("/opt/pf6", c.GetProductPath("PowerFLOW", "6").toString());
            assertEquals(base + "/8", c.GetProductPath("PowerFLOW", "8").toString());
            assertEquals("/opt/pf6/bin/powercase", c.GetPowerCASEExecutableCommand("6").toString());
            assertEquals(base + "/7/bin/powercase", c.GetPowerCASEExecutableCommand("7").toString());
            assertEquals("/opt/pi/5/bin/powerinsight", c.GetPowerINSIGHTExecutableCommand("5").toString());
            assertNull(c.GetProductPath("PowerMESH", "1"));

            DtComponent comp = edit();
            DtModelManager mm = comp.getModelManager();
            for (String p : new String[] { "powerflow_installation_path", "powerdelta_launch_command",
                    "powercase_launch_command", "powerinsight_launch_command" }) {
                // With the explicit launch commands removed and the version parameters set to 7,
                // the run must look its commands up through the product configuration. The log
                // lines checked below show it did.
                comp.removeParameter(p);
            }
            Launcher.save(mm, model());
            for (String p : new String[] { "powerflow_version", "powerdelta_version", "powerinsight_version" }) {
                Launcher.run("param", model(), "PowerFLOW", p, "String", "local", "7");
            }
            String log = run();
            assertTrue(log.contains("powerCaseLaunchCommand: " + base + "/7/bin/powercase\n"), log);
            assertTrue(log.contains("powerInsightLaunchCommand: " + base + "/7/bin/powerinsight\n"));
            assertTrue(log.contains("PowerFLOW.drag = 0.1\n"));
        } finally {
            System.clearProperty("powerflow.config");
        }
        // A configuration file that does not exist makes ReadConfig return null.
        System.setProperty("powerflow.config", dir.resolve("none.xml").toString());
        assertNull(PowerFLOWPrefReader.ReadConfig());
        System.clearProperty("powerflow.config");
    }

    @Test
    void missingCheckboxFailsRun() throws Exception {
        wing();
        Launcher.run("new", model(), "PowerFLOW");
        Launcher.run("param", model(), "PowerFLOW", "model_directory_path", "String", "local", dir.resolve("wing").toString());
        String log = run();
        // Only model_directory_path is set, so the run reports each missing checkbox parameter, in
        // this order, and fails.
        assertTrue(log.contains("ERROR: Missing parameter: powerdelta_checkbox\nMissing parameter: powercase_checkbox"), log);
        assertTrue(log.contains("Run failed."));
    }

    @Test
    void valuesFileCommentLineIsListedOnce() throws Exception {
        Path values = Files.writeString(dir.resolve("response_var_values.txt"), "\"drag\", \"0.1\"\n# lift follows\n\"lift\", \"2\"\n");
        String columns = new PowerFLOWSupport().extractColumnsFromValuesFile(true, values.toString());
        // The file holds two quoted rows and a comment line between them. Three lines in the
        // result mean each row and the comment appear exactly once.
        assertEquals(3, columns.split("\\R").length, columns);
        assertTrue(columns.contains("# lift follows"), columns);
    }

    @Test
    void modelDirectoryWithTrailingSeparatorGivesWholeNames() throws Exception {
        String m = wing() + File.separator;
        Files.writeString(dir.resolve("wing/coarse.case"), "");
        PowerFLOWSupport support = new PowerFLOWSupport();
        // With a trailing separator on the folder, results must still be bare file names. The list
        // passed for .case excludes coarse.case, so wing.case is chosen, while get_case_file_list
        // returns both.
        assertEquals("wing.pins", support.find_file_with_extension(m, ".pins", null, true));
        assertEquals("wing.case", support.find_file_with_extension(m, ".case", List.of("coarse.case"), true));
        assertTrue(support.get_case_file_list(false, m).containsAll(List.of("wing.case", "coarse.case")));
    }

    @Test
    void toolDirectoryInitializesWithMissingClassPathEntry() throws Exception {
        String cp = System.getProperty("java.class.path");
        // A class path entry that does not exist must not stop the tool directory from being
        // created.
        System.setProperty("java.class.path", cp + File.pathSeparator + dir.resolve("missing.jar"));
        PowerFLOWSupport support = new PowerFLOWSupport();
        try {
            // Any resource serves as an archive; a plain file reads as one with no entries.
            support.initToolDirectory("/META-INF/metamodels.xml");
        } finally {
            System.setProperty("java.class.path", cp);
        }
        assertTrue(support.getToolDirectory().isDirectory());
        support.destroyToolDirectory();
    }

    @Test
    void projectRunStatusMainWritesAndReadsBack() throws Exception {
        String tmp = System.getProperty("java.io.tmpdir");
        // Pointing java.io.tmpdir at the test directory makes main write its project_directory
        // there, where the checks below list it.
        System.setProperty("java.io.tmpdir", dir.toString());
        try {
            ProjectRunStatus.main(new String[0]);
        } finally {
            System.setProperty("java.io.tmpdir", tmp);
        }
        // The run 20 status found the run 3 file by its parameters, took its run number and replaced it.
        List<String> files = Arrays.asList(dir.resolve("project_directory").toFile().list());
        assertEquals(1, files.size());
        assertTrue(files.get(0).startsWith("Run020_"));
        assertTrue(statusFile(dir.resolve("project_directory"), "Run020").contains("OriginalRunNumber=3\n"));
    }
}
