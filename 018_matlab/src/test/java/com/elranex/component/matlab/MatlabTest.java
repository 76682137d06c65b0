/*
 * Tests the MATLAB component with the program at ../stubs/bin/matlab, covering its editor, jobs,
 * handler and preference panel. The model helper creates a launcher model file with parameters
 * given as "name type mode [value]" and loads it back. The edit helper opens a MatlabEditor, sets
 * the MATLAB command, applies a caller's change to the MainPanel and commits it. The actions
 * helper fills the default execution list of input mappings, command and output mappings. The run
 * helper executes the root in a job and returns the root's last context, whose output parameters
 * the tests check. Further tests cover errors, timeouts, console capture, validation, renaming and
 * preferences.
 */
package com.elranex.component.matlab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elranex.component.matlab.gui.MainPanel;
import com.elranex.component.matlab.utils.Action;
import com.elranex.component.matlab.utils.Command;
import com.elranex.component.matlab.utils.Mapping;
import com.elranex.component.matlab.utils.MappingSet;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.Job;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.vars.DataHandler;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.stubs.HostHome;
import com.elranex.stubs.Launcher;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class MatlabTest {
    /** The MATLAB stand-in that the part starts. */
    static final String MATLAB = new File("../stubs/bin/matlab").getAbsolutePath();

    /** A model with a MATLAB root and parameters given as "name type mode [value]", saved and read back. */
    static DtModelManager model(String... params) throws Exception {
        String f = Files.createTempFile("matlab", ".xml").toString();
        Launcher.run("new", f, "Matlab");
        for (String p : params) {
            List<String> a = new ArrayList<>(List.of("param", f, "Matlab"));
            // The limit of four fields lets a value hold spaces: "s String input héllo \"wörld\""
            // gives name s, type String, mode input and value héllo "wörld".
            a.addAll(List.of(p.split(" ", 4)));
            Launcher.run(a.toArray(new String[0]));
        }
        return Launcher.load(f);
    }

    /** Opens the editor as the launcher does, lets the change act on its panel, and presses OK. */
    static void edit(DtComponent c, Consumer<MainPanel> change) throws Exception {
        MatlabEditor editor = new MatlabEditor();
        editor.initEditor(c, null);
        editor.open();
        MainPanel panel = (MainPanel) editor.getComponent(0);
        // The command is set before the change runs, so a change may replace it, as the timeout
        // test does with its own script.
        panel.setMatlabCommand(MATLAB);
        change.accept(panel);
        // Without apply, nothing the change did reaches the component's properties.
        editor.apply();
    }

    static Mapping map(String param, int dir, String var) {
        Mapping m = new Mapping();
        m.setFiperParam(param);
        m.setDirection(dir);
        m.setMatlabVariable(var);
        return m;
    }

    /** The default execution list filled: inputs, the command, then outputs. */
    static Consumer<MainPanel> actions(String command, Mapping[] in, Mapping[] out) {
        return p -> {
            // The default list holds input mappings at index 0, the command at 1 and output
            // mappings at 2; its identifiers read "Input Mappings", "M-Script" and "Output
            // Mappings".
            List<Action> acts = p.executionTab.getActions();
            for (Mapping m : in) {
                ((MappingSet) acts.get(0)).addMapping(m);
            }
            ((Command) acts.get(1)).setCommand(command);
            for (Mapping m : out) {
                ((MappingSet) acts.get(2)).addMapping(m);
            }
        };
    }

    /** Runs the root in a job that then ends, as the launcher's run does; the root's context. */
    static Context run(DtModelManager model) throws Exception {
        Job job = new Job(Files.createTempDirectory("run").toFile());
        DtComponent root = model.getRootComponent();
        // end() runs in finally, so the job ends even when execute throws, and that exception
        // still reaches assertThrows.
        try {
            job.execute(root, Job.contextOf(root));
        } finally {
            job.end();
        }
        // The context is fetched after end(), so the outputs the run wrote back can be read from
        // it.
        return job.getLastContext(root);
    }

    static DtScalarVariable prop(DtComponent c, String name) throws Exception {
        return (DtScalarVariable) c.getProperty(name);
    }

    @Test
    void editorKeepsActionsOptionsAndMScript() throws Exception {
        DtModelManager model = model("x Real input 2.5", "y Real output", "script_m File input");
        DtComponent c = model.getRootComponent();
        FileValueType f = (FileValueType) ((DtScalarVariable) c.getParameter("script_m")).getValueObj();
        // With an INLINE handler the script text lives in the model, so after apply the file value
        // reads "b = b + 1".
        f.setHandlerType(DataHandler.INLINE);
        edit(c, actions("b = a*2", new Mapping[] {map("x", Mapping.TO_MATLAB, "a")}, new Mapping[] {map("y", Mapping.FROM_MATLAB, "b")})
                .andThen(p -> {
                    Command script = new Command();
                    script.setIdentifier("From file");
                    script.setFileParameterName("script_m");
                    script.setCommand("b = b + 1");
                    // Index 2 places the script between the command and the output mappings. With
                    // x = 2.5, a = 2.5, the command gives b = 5, the script gives b = 6, and y
                    // becomes 6.0.
                    p.executionTab.getActions().add(2, script);
                    p.setIgnoreErrorPolicy(true, "boom");
                }));
        assertEquals("b = b + 1", f.getAsString());
        String saved = Files.createTempFile("matlab", ".xml").toString();
        // The model is saved and read back, so the later checks prove the actions and options
        // persist.
        Launcher.save(model, saved);

        DtComponent back = Launcher.load(saved).getRootComponent();
        List<String> seen = new ArrayList<>();
        edit(back, p -> {
            for (Action a : p.executionTab.getActions()) {
                // Each action is summed up by its first mapping's parameter, its script's File
                // parameter, or its command text.
                String what = a instanceof MappingSet ? ((MappingSet) a).getMappings().get(0).getFiperParam()
                        : a.getType().equals("MScript") ? ((Command) a).getFileParameterName() : ((Command) a).getCommand();
                seen.add(a.getType() + ":" + a.getIdentifier() + ":" + what);
            }
        });
        assertEquals(List.of("Mapping:Input Mappings:x", "Command:M-Script:b = a*2", "MScript:From file:script_m",
                "Mapping:Output Mappings:y"), seen);
        assertEquals("boom", prop(back, "ignoredErrorText").getValueObj().getAsString());
        assertEquals(6.0, ((DtScalarVariable) run(Launcher.load(saved)).get("y")).getValueObj().getAsReal());
    }

    @Test
    void valuesGoToMatlabAndBack() throws Exception {
        DtModelManager model = model("x Real input 2.5", "y Real output", "v Real[3] input 1,2,3",
                "v2 Real[3] output", "s String input héllo \"wörld\"", "s2 String output");
        // With a = 2.5, b = 5.0. The transpose of w*2 for w = [1,2,3] maps back as [2,4,6]. The
        // string goes through t unchanged, accents and quotes included.
        edit(model.getRootComponent(), actions("b = a*2\nw2 = (w*2)'",
                new Mapping[] {map("x", Mapping.TO_MATLAB, "a"), map("v", Mapping.TO_MATLAB, "w"), map("s", Mapping.TO_MATLAB, "t")},
                new Mapping[] {map("y", Mapping.FROM_MATLAB, "b"), map("v2", Mapping.FROM_MATLAB, "w2"), map("s2", Mapping.FROM_MATLAB, "t")}));
        Context ctx = run(model);
        assertEquals(5.0, ((DtScalarVariable) ctx.get("y")).getValueObj().getAsReal());
        DtArrayVariable v2 = (DtArrayVariable) ctx.get("v2");
        assertEquals(List.of(2.0, 4.0, 6.0), List.of(v2.getValueObj(0).getAsReal(), v2.getValueObj(1).getAsReal(),
                v2.getValueObj(2).getAsReal()));
        assertEquals("héllo \"wörld\"", ((DtScalarVariable) ctx.get("s2")).getValueObj().getAsString());
    }

    @Test
    void infiniteValuesGoToMatlabAndBack() throws Exception {
        DtModelManager model = model("x Real input -Infinity", "y Real output", "v Real[2] input 1,Infinity",
                "v2 Real[2] output");
        // b = -a turns -Infinity into +Infinity, and [1, Infinity]*2 gives [2, Infinity], so
        // infinities survive both directions.
        edit(model.getRootComponent(), actions("b = -a\nw2 = w*2", new Mapping[] {map("x", Mapping.TO_MATLAB, "a"), map("v", Mapping.TO_MATLAB, "w")},
                new Mapping[] {map("y", Mapping.FROM_MATLAB, "b"), map("v2", Mapping.FROM_MATLAB, "w2")}));
        Context ctx = run(model);
        assertEquals(Double.POSITIVE_INFINITY, ((DtScalarVariable) ctx.get("y")).getValueObj().getAsReal());
        DtArrayVariable v2 = (DtArrayVariable) ctx.get("v2");
        assertEquals(List.of(2.0, Double.POSITIVE_INFINITY), List.of(v2.getValueObj(0).getAsReal(),
                v2.getValueObj(1).getAsReal()));
    }

    @Test
    void aMatlabThatWritesAnErrorButNeverStartsFailsAtTheTimeout() throws Exception {
        File fake = Files.createTempFile("matlab", ".sh").toFile();
        // The script writes "no licence" to standard error and then sleeps 40 seconds without ever
        // starting.
        Files.writeString(fake.toPath(), "#!/bin/sh\necho no licence >&2\nexec sleep 40\n");
        fake.setExecutable(true);
        DtModelManager model = model();
        edit(model.getRootComponent(), actions("b = 1", new Mapping[0], new Mapping[0])
                .andThen(p -> p.setMatlabCommand(fake.getPath())));
        // With a timeout of 1000 the run must fail with the stderr text well inside 20000 ms, long
        // before the sleep ends.
        prop(model.getRootComponent(), "timeout").getValueObj().setValue(1000);
        long start = System.currentTimeMillis();
        RtException e = assertThrows(RtException.class, () -> run(model));
        assertTrue(e.getMessage().contains("Unable to launch Matlab: no licence"), e.getMessage());
        assertTrue(System.currentTimeMillis() - start < 20000);
    }

    @Test
    void matlabErrorFailsTheRunUnlessItsTextIsIgnored() throws Exception {
        DtModelManager model = model("y Real output");
        // The command text holds 'bo' and 'om' apart, so "boom" in the failure message comes from
        // the run's error output, not from an echo of the command.
        edit(model.getRootComponent(), actions("b = 1;\nerror(['bo' 'om'])", new Mapping[0],
                new Mapping[] {map("y", Mapping.FROM_MATLAB, "b")}));
        RtException e = assertThrows(RtException.class, () -> run(model));
        assertTrue(e.getMessage().startsWith("Action \"M-Script\" execution failed:"), e.getMessage());
        assertTrue(e.getMessage().contains("boom"), e.getMessage());

        prop(model.getRootComponent(), "errorsIgnored").getValueObj().setValue(true);
        // The ignored texts are separated by ';'. "boom" matches the error, so the run succeeds,
        // and b = 1, set before the error, reaches y.
        prop(model.getRootComponent(), "ignoredErrorText").getValueObj().setValue("other;boom");
        assertEquals(1.0, ((DtScalarVariable) run(model).get("y")).getValueObj().getAsReal());

        edit(model.getRootComponent(), p -> {
            ((Command) p.executionTab.getActions().get(1)).setCommand("b = 1;");
            ((MappingSet) p.executionTab.getActions().get(2)).getMappings().get(0).setMatlabVariable("nothere");
        });
        // Errors are still ignored for "other;boom", yet the missing-variable message matches
        // neither text, so the run fails.
        e = assertThrows(RtException.class, () -> run(model));
        assertTrue(e.getMessage().contains("The MATLAB variable \"nothere\" does not exist."), e.getMessage());
    }

    @Test
    void anErrorThatNoIgnoredTextMatchesFailsTheRun() throws Exception {
        DtModelManager model = model();
        edit(model.getRootComponent(), actions("error('disk full')", new Mapping[0], new Mapping[0])
                .andThen(p -> p.setIgnoreErrorPolicy(true, "Undefined")));
        RtException e = assertThrows(RtException.class, () -> run(model));
        // "Undefined" does not occur in "disk full", so the whole error comes through unchanged.
        assertEquals("Action \"M-Script\" execution failed: disk full", e.getMessage());
    }

    @Test
    void newComponentRunsWithThePreferredCommand() throws Exception {
        MatlabPrefPanel prefs = new MatlabPrefPanel();
        ((JTextField) ((java.awt.Container) prefs.getComponent(0)).getComponent(1)).setText(MATLAB);
        assertTrue(prefs.apply());
        DtModelManager model = model();
        // A new component takes its matlabCommand from the applied preference, and the run below
        // must succeed with it.
        assertEquals(MATLAB, prop(model.getRootComponent(), "matlabCommand").getValueObj().getAsString());
        run(model);
    }

    @Test
    void consoleCaptureFailsTheRunWhenTheConsoleShowsAnErrorString() throws Exception {
        DtModelManager model = model();
        edit(model.getRootComponent(), actions("disp('Warning: x')", new Mapping[0], new Mapping[0])
                .andThen(p -> p.setCaptureConsolePolicy(true, true, "Error;Warning")));
        assertTrue(model.getRootComponent().hasParameter("MATLAB_CONSOLE"));
        RtException e = assertThrows(RtException.class, () -> run(model));
        assertEquals("The string \"Warning\" occurred in the console output", e.getMessage());

        edit(model.getRootComponent(), actions("disp('all fine')", new Mapping[0], new Mapping[0]));
        FileValueType console = (FileValueType) ((DtScalarVariable) run(model).get("MATLAB_CONSOLE")).getValueObj();
        // After a clean run, the captured console file holds just the printed text.
        assertEquals("all fine", console.getAsString());
    }

    @Test
    void handlerValidatesRenamesAndPreferencesSave() throws Exception {
        DtModelManager model = model("x Real input 1", "y Real output");
        // Validation complains while the execution list defines neither a mapping nor a command.
        assertTrue(Launcher.validate(model).toString().contains("Matlab: No mappings or commands are defined"));

        edit(model.getRootComponent(), actions("y = x", new Mapping[] {map("x", Mapping.TO_MATLAB, "x")}, new Mapping[0]));
        assertEquals("[]", Launcher.validate(model).toString());
        model.getRootComponent().getParameter("x").setName("z");
        DtAggregateVariable exe = (DtAggregateVariable) model.getRootComponent().getProperty("execution actions");
        // The mapping is stored as text with the parameter first and the MATLAB variable last, so
        // renaming x to z rewrites only the first field.
        assertEquals("z _ 0 _ x ; ", exe.getAggregateMember("execution actions0").getScalarMember("Content0")
                .getValueObj().getAsString());
        // a last entry without its trailing separator, as in a one-character name
        exe.getAggregateMember("execution actions0").getScalarMember("Content0").getValueObj()
                .setValue("z _ 0 _ x ; y _ 1 _ y");
        // Renaming y to w still rewrites the final entry, which has no trailing separator.
        model.getRootComponent().getParameter("y").setName("w");
        assertEquals("z _ 0 _ x ; w _ 1 _ y", exe.getAggregateMember("execution actions0").getScalarMember("Content0")
                .getValueObj().getAsString());

        MatlabPrefPanel prefs = new MatlabPrefPanel();
        JTextField command = (JTextField) ((java.awt.Container) prefs.getComponent(0)).getComponent(1);
        command.setText(MATLAB);
        // Applying the panel stores the command in the component's preferences file under "Matlab
        // Socket Channel Command".
        assertTrue(prefs.apply());
        assertEquals(MATLAB, HostHome.load("preferences/com.elranex.component.Matlab")
                .getProperty("Matlab Socket Channel Command"));
    }
}
