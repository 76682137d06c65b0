/*
 * Tests the CST component's editor, its preference panel and its run against the solver program at
 * SOLVER. editedModel writes a model file and a parameter-list JSON into the test's temporary
 * folder and sets the solver path in the shared component preferences. It then builds a model
 * whose editor browsed the file and created every listed parameter, and saves and reloads it. The
 * run tests execute Jobs on that component in subfolders of the same folder, swapping the solver
 * path property between runs. find and button locate Swing widgets depth-first, so the tests drive
 * panels without knowing their layout.
 */
package com.elranex.component.cst;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elranex.component.cst.uitemplates.FlatParametersTab;
import com.elranex.component.cst.uitemplates.Utilities;
import com.elranex.component.fmu.widgets.ParametersPanel;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.preferences.PreferenceSet;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.Job;
import com.elranex.sdk.runtime.RtException;
import com.elranex.stubs.Launcher;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CSTTest {
    /**
     * The path is resolved against the working directory when the class loads, so the tests must
     * run from a folder whose parent holds stubs/bin/em-solver.
     */
    static final String SOLVER = new File("../stubs/bin/em-solver").getAbsolutePath();

    /**
     * JUnit injects a new temporary folder for each test, so models and run folders never carry
     * over between tests.
     */
    @TempDir
    File dir;

    /**
     * m.cst and m/Model/PC_integration.json in the folder; a CST model whose editor browsed m.cst, added
     * every listed parameter and took the solver from the preference on its Execution tab; saved and read back.
     */
    private DtModelManager editedModel(String solver) throws Exception {
        // The JSON lists two inputs, a.b and n, and two outputs, the scalar res and the
        // two-element array arr; every assertion below depends on these four.
        File json = new File(dir, "m/Model/PC_integration.json");
        json.getParentFile().mkdirs();
        Files.writeString(json.toPath(), "{\"inputVariables\":[{\"name\":\"a.b\",\"type\":\"float\",\"value\":1.5},"
                + "{\"name\":\"n\",\"type\":\"integer\",\"value\":3}],\"outputVariables\":[{\"name\":\"res\","
                + "\"type\":\"float\",\"value\":0},{\"name\":\"arr\",\"type\":\"float\",\"len\":2,\"values\":[0,0]}]}");
        File cst = new File(dir, "m.cst");
        Files.writeString(cst.toPath(), "model");
        // The preference lives in the metamodel's shared set, so each call sets it again and
        // overrides whatever an earlier test left there.
        preferences().getPreference("prefCSTExePath").setValue(solver);
        String path = new File(dir, "m.xml").getPath();
        Launcher.run("new", path, "CST");
        DtModelManager model = Launcher.load(path);
        CSTEditor editor = new CSTEditor();
        editor.initEditor(model.getRootComponent(), null);
        editor.open();
        FlatParametersTab tab = find(editor, FlatParametersTab.class).get(0);
        // doAction is private, so the browse is triggered reflectively with the path of m.cst.
        Method browsed = FlatParametersTab.class.getDeclaredMethod("doAction", String.class);
        browsed.setAccessible(true);
        browsed.invoke(tab, cst.getPath());
        ParametersPanel available = find(tab, ParametersPanel.class).get(0);
        // Both buttons are found by tooltip; selecting all first makes the create press add every
        // listed parameter.
        button(available, "Select All").doClick();
        button(available, "Create Isight Parameter").doClick();
        find(editor, JTabbedPane.class).get(0).setSelectedIndex(1); // the Execution tab
        editor.apply(false);
        editor.close();
        Launcher.save(model, path);
        // Reading back the saved file makes the tests check what persisted, not the in-memory
        // editor state.
        return Launcher.load(path);
    }

    private static PreferenceSet preferences() throws Exception {
        return MetaModelManager.instance().lookupMetaModel("com.elranex.component.CST").getPreferences();
    }

    private static String value(DtVariable v) throws Exception {
        return ((DtScalarVariable) v).getValueObj().getAsString();
    }

    @Test
    void editorAddsTheModelsParametersAndKeepsThem() throws Exception {
        DtComponent c = editedModel(SOLVER).getRootComponent();
        // The name a.b becomes the parameter a__b, while the app data keeps the original name and
        // the key inputVariables0, which is its list name plus its index 0.
        DtVariable ab = c.getParameter("a__b");
        assertEquals("1.5", value(ab));
        // Mode 1 marks the input a.b here, and mode 2 below marks the output res.
        assertEquals(1, ab.getMode());
        assertEquals("a.b", ab.getAppData("CSTApplication", "Third_Party_Param_Name"));
        assertEquals("inputVariables0", ab.getAppData("CSTApplication", "CSTVariableKey"));
        assertEquals("3", value(c.getParameter("n")));
        assertEquals(2, c.getParameter("res").getMode());
        // arr gets the length 2 given by its len in the JSON.
        assertEquals(2, ((DtArrayVariable) c.getParameter("arr")).getSize());
        // The browsed file also becomes a File parameter, with the dot of m.cst turned into an
        // underscore, while the model-file property keeps the plain name m.cst.
        assertEquals("com.elranex.datatype.File", c.getParameter("m_cst").getType());
        assertEquals("m.cst", value(c.getPropertyByTag("cstModelFileTag")));
        assertEquals(SOLVER, value(c.getPropertyByTag("propCSTExePath")));
        // reopened, the editor lists the available parameters again
        CSTEditor editor = new CSTEditor();
        editor.initEditor(c, null);
        editor.open();
        // Four available parameters are expected: the two inputs and the two outputs of the JSON.
        assertEquals(4, find(editor, ParametersPanel.class).get(0).getAllParameters().size());
        // what the editor decodes from an available-parameters property left empty
        assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> Utilities.decodeFromAlphanumerics("")).length);
    }

    @Test
    void runPassesInputsToTheSolverAndReadsItsOutputs() throws Exception {
        DtComponent c = editedModel(SOLVER).getRootComponent();
        Job job = new Job(new File(dir, "run"));
        job.execute(c, Job.contextOf(c));
        Context ctx = job.getLastContext(c);
        String config = Files.readString(new File(dir, "run/CST/PC_config.json").toPath());
        // The match includes the newline and the twelve-space indentation, so it also pins down
        // how the config file is pretty-printed.
        assertTrue(config.contains("\"name\": \"a.b\",\n            \"type\": \"float\",\n            \"value\": 1.5"));
        assertTrue(config.contains("\"startVisible\": false"));
        assertEquals("4.5", ((DtScalarVariable) ctx.get("res")).getValueObj().getAsString());
        assertEquals("9", ((DtArrayVariable) ctx.get("arr")).getValueObj(1).getAsString());
        // The log lines are passed as the failure message, so a mismatch shows what the run
        // actually logged.
        assertTrue(job.getLog().getLines().contains("INFO: solved 2 outputs from 2 inputs"), job.getLog().getLines().toString());
    }

    @Test
    void runFailsWithoutSolverOrOutputFile() throws Exception {
        DtComponent c = editedModel(new File(dir, "none").getPath()).getRootComponent();
        // The solver path points at dir/none, which does not exist; only part of the message is
        // matched, so the surrounding text may vary.
        assertTrue(assertThrows(RtException.class, () -> new Job(new File(dir, "r1")).execute(c, Job.contextOf(c)))
                .getMessage().contains("does notpoint to valid CST executable"));
        // a second run in the same run folder whose solver writes nothing (or bad output) does not take the first's
        Job job = new Job(new File(dir, "r2"));
        ((DtScalarVariable) c.getPropertyByTag("propCSTExePath")).getValueObj().setValue(SOLVER);
        // This first run in r2 succeeds and leaves its output files there, which the next two runs
        // in the same folder must not reuse.
        job.execute(c, Job.contextOf(c));
        ((DtScalarVariable) c.getPropertyByTag("propCSTExePath")).getValueObj().setValue("/bin/true");
        // /bin/true exits without writing anything, so the run must fail for lack of output rather
        // than read the file the previous run left.
        assertTrue(assertThrows(RtException.class, () -> job.execute(c, Job.contextOf(c)))
                .getMessage().contains("Output file not generated"));
        File bad = new File(dir, "bad-solver");
        // Next to each PC_config.json argument, the script writes a PC_output.json whose arr has
        // three values, one more than the parameter's two. ${a%PC_config.json} strips the file
        // name and keeps its folder prefix.
        Files.writeString(bad.toPath(), "#!/bin/sh\nfor a; do case $a in *PC_config.json) echo '{\"outputVariables\":[{\"name\":\"arr\",\"type\":\"float\",\"len\":3,\"values\":[1,2,3]}]}' > \"${a%PC_config.json}PC_output.json\";; esac; done\n");
        // Without the execute bit, the script could not be launched as the solver.
        bad.setExecutable(true);
        ((DtScalarVariable) c.getPropertyByTag("propCSTExePath")).getValueObj().setValue(bad.getPath());
        String m = assertThrows(RtException.class, () -> job.execute(c, Job.contextOf(c))).getMessage();
        assertTrue(m.contains("Failed to retrieve and update output values"), m);
    }

    @Test
    void preferencePanelSavesItsPreferences() throws Exception {
        PreferencePanel panel = new PreferencePanel();
        // The first check box and the first text field are taken in traversal order; the assertion
        // below ties the check box to prefUseCSTExeVar.
        find(panel, JCheckBox.class).get(0).setSelected(true);
        find(panel, JTextField.class).get(0).setText("/opt/solver");
        assertTrue(panel.apply());
        assertTrue(preferences().getPreference("prefUseCSTExeVar").getAsBoolean());
        PreferencePanel reopened = new PreferencePanel();
        // A new panel reads the stored values back, so this checks what apply persisted; with the
        // option on, the path field is shown disabled.
        assertEquals("/opt/solver", find(reopened, JTextField.class).get(0).getText());
        assertFalse(find(reopened, JTextField.class).get(0).isEnabled());
        // Preferences are shared by every test in the JVM, so the option is switched back off; the
        // path stays as set here, and editedModel sets it again each time.
        preferences().getPreference("prefUseCSTExeVar").setValue(false);
    }

    static JButton button(Container c, String tip) {
        // findFirst().get() throws NoSuchElementException when no button has the tooltip, which
        // fails the calling test.
        return find(c, JButton.class).stream().filter(b -> tip.equals(b.getToolTipText())).findFirst().get();
    }

    /**
     * The search runs depth-first in component order, so get(0) is the first match in that order;
     * the children of a matching component are not searched.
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
}
