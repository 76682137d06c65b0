/*
 * Tests of the Abaqus component against the solver at SOLVER. setUp points two preferences at the
 * shipped configuration and that solver, writes a small truss deck with an included load file into
 * a temp folder, and solves it once so later tests can read beam.dat. Most tests build a fresh
 * component with newComponent, fill it with setUpWithApi, and then check stored properties, run a
 * Job with one input changed, or drive the Swing editor by finding its widgets with find. The
 * static dir and the preferences are shared by all tests, so a test that changes preferences calls
 * setUp again.
 */
package com.elranex.component.abaqus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elranex.common.gui.EComboBox;
import com.elranex.component.abaqus.gui.OutputTab;
import com.elranex.component.abaqus.util.AbaqusInputParameter;
import com.elranex.component.abaqus.util.AbaqusParameter;
import com.elranex.component.abaqus.util.DBReader;
import com.elranex.component.abaqus.util.OutputParser;
import com.elranex.component.abaqus.util.SolidWorksAssociativeInterfaceUtility;
import com.elranex.desktop.sdk.gui.VariableChooserAddBean;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.Job;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.VariableReference;
import com.elranex.stubs.Launcher;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AbaqusTest {
    /**
     * Kept absolute because the solver is started with other working directories (dir, each run
     * folder), where a relative path would not resolve.
     */
    static final File SOLVER = new File("../stubs/bin/abaqus").getAbsoluteFile();
    static final String DECK = "*Heading\n bar\n*Material, name=Steel\n*Elastic\n200000., 0.3\n*Node\n1, 0., 0.\n"
            + "2, 0., 100.\n*Element, type=T2D2, elset=Bar\n1, 1, 2\n*Solid Section, elset=Bar, material=Steel\n10.\n"
            + "*Boundary\n1, 1, 2\n2, 1, 1\n*Step\n*Static\n*Include, input=load.inp\n*Node Print\nU2\n*End Step\n";

    /**
     * Assigned anew by each setUp call; holds beam.inp, load.inp and the solver's output, plus
     * files that later tests write (frames.txt, cfg.txt, config.txt, params.txt).
     */
    static File dir;

    /** The shipped configuration and the stand-in solver as the preferences; a deck, its include and a solved .dat. */
    @BeforeAll
    static void setUp() throws Exception {
        pref("Config Path", new File("reffiles/SMAFIPconfig/AbqConfig.txt").getAbsolutePath());
        // *inp_cmd* and *inp_file* are filled from the chosen deck: for beam.inp the stored
        // command becomes "job=beam input=beam.inp", as
        // aTypedDeckPathReadInNamesTheDeckInTheCommand checks.
        pref("Abaqus Command", SOLVER + " job=*inp_cmd* input=*inp_file* interactive");
        dir = Files.createTempDirectory("abq").toFile();
        Files.writeString(new File(dir, "beam.inp").toPath(), DECK);
        Files.writeString(new File(dir, "load.inp").toPath(), "*Cload\n2, 2, 1000.\n");
        // The later tests read beam.dat and beam.odb from dir, so a nonzero exit here stops the
        // whole class.
        assertEquals(0, new ProcessBuilder(SOLVER.getPath(), "job=beam", "input=beam.inp").directory(dir).start().waitFor());
    }

    /**
     * Sets the preference on the shared meta model, so the value holds for every later test until
     * it is set again.
     */
    static void pref(String name, String value) throws Exception {
        MetaModelManager.instance().lookupMetaModel("com.elranex.component.Abaqus").getPreferences()
                .getPreference(name).setValue(value);
    }

    /**
     * Saves a new Abaqus model to a temp file and loads it back, so each test gets its own
     * component with no state from other tests.
     */
    static DtComponent newComponent() throws Exception {
        File f = File.createTempFile("abq", ".xml");
        Launcher.run("new", f.getPath(), "Abaqus");
        return Launcher.load(f.getPath()).getRootComponent();
    }

    /** Input beam.inp with E selected, output beam.dat with NODE_2_U2 selected, through the API. */
    static AbaqusEditorAPI setUpWithApi(DtComponent c) throws Exception {
        // The order matters: initialize and open before choosing files, each file before selecting
        // its parameters, and apply(false) last to write the selection into the component.
        AbaqusEditorAPI api = new AbaqusEditorAPI();
        api.initialize(c);
        api.open();
        api.setInput(new File(dir, "beam.inp"));
        api.selectInputParameters(List.of("Steel_Elastic_1_E"));
        api.setOutput(new File(dir, "beam.dat"));
        api.selectOutputParameters(List.of("NODE_2_U2"));
        api.apply(false);
        return api;
    }

    /**
     * Throws ClassCastException if the property is not a scalar.
     */
    static String prop(DtComponent c, String name) throws Exception {
        return ((DtScalarVariable) c.getProperty(name)).getValueObj().getAsString();
    }

    /**
     * Each call runs in a new temp folder, so two runs of the same component in one test never
     * share files.
     */
    static Context run(DtComponent c, String param, double value) throws Exception {
        Context ctx = Job.contextOf(c);
        ((ScalarVariable) ctx.get(param)).getValueObj().setValue(value);
        new Job(Files.createTempDirectory("run").toFile()).execute(c, ctx);
        return ctx;
    }

    /**
     * Depth-first, in component order; tests rely on that order when they take get(0) or get(1).
     */
    static <T extends Component> List<T> find(Container c, Class<T> kind, List<T> found) {
        for (Component child : c.getComponents()) {
            if (kind.isInstance(child)) {
                found.add(kind.cast(child));
            }
            if (child instanceof Container) {
                find((Container) child, kind, found);
            }
        }
        return found;
    }

    @Test
    void inputTabListsDeckParametersAndSelectingOneAddsAnInput() throws Exception {
        DtComponent c = newComponent();
        AbaqusEditorAPI api = setUpWithApi(c);
        // containsAll allows further parameters; the full list is passed as the failure message so
        // a mismatch shows what was found.
        assertTrue(api.getAllInputParameters().containsAll(List.of("Steel_Elastic_1_E", "Steel_Elastic_1_nu",
                "Solid_Section_Bar_Steel_1_Area", "Cload_1_2_2_Load")), api.getAllInputParameters().toString());
        DtScalarVariable e = (DtScalarVariable) c.getParameter("Steel_Elastic_1_E");
        // Mode 1 for a selected input; the selected output below has mode 2.
        assertEquals(1, e.getMode());
        assertEquals(200000.0, e.getValueObj().getAsReal());
        // nu is in the definition though only E was selected, because the record keeps every named
        // field: field 0 is E, field 1 is nu.
        assertTrue(prop(c, "inputLineDefs").contains("beam.inp,5@Steel_Elastic_1_E+0,Steel_Elastic_1_nu+1@200000., 0.3"));
        // the include is read too: it becomes an input File parameter with its line count
        assertTrue(prop(c, "inputLineDefs").contains("load.inp,2@Cload_1_2_2_Load+2@2, 2, 1000."));
        // The include becomes a File parameter named after the file with the dot as an underscore.
        assertTrue(c.hasParameter("load_inp"));
        assertEquals("2", prop(c, "load_inp_LineCount"));
        assertEquals("beam_inp", prop(c, "InputParam"));
    }

    @Test
    void outputTabListsNodeOutputsAndExecutionAndGridTabsSaveTheirOptions() throws Exception {
        DtComponent c = newComponent();
        AbaqusEditorAPI api = setUpWithApi(c);
        // Exact list and order: one U2 per node of the two-node deck.
        assertEquals(List.of("NODE_1_U2", "NODE_2_U2"), api.getAllOutputParameters());
        assertEquals(2, c.getParameter("NODE_2_U2").getMode());
        assertEquals("beam_dat", prop(c, "OutputParam"));

        AbaqusEditor editor = new AbaqusEditor();
        editor.initEditor(c, null);
        editor.open();
        // Buttons are matched by their text; only the one whose text matches is selected, and
        // apply(false) then stores it as "true".
        for (AbstractButton b : find(editor, AbstractButton.class, new ArrayList<>())) {
            if ("Ignore ERROR and extract results".equals(b.getText())) {
                b.setSelected(true);
            }
        }
        // The grid type box is the one offering both "Abaqus" and "None"; get() throws if the
        // editor has no such box.
        EComboBox gridType = find(editor, EComboBox.class, new ArrayList<>()).stream()
                .filter(b -> b.containsItem("Abaqus") && b.containsItem("None")).findFirst().get();
        gridType.setSelectedItem("Abaqus");
        editor.apply(false);
        assertEquals("true", prop(c, "ignoreErrors"));
        // The shown item "Abaqus" is stored as "ABAQUS".
        assertEquals("ABAQUS", prop(c, "gridSystemType"));
    }

    @Test
    void runRewritesTheDeckAndTheOutputFollowsTheInput() throws Exception {
        DtComponent c = newComponent();
        setUpWithApi(c);
        Context ctx = run(c, "Steel_Elastic_1_E", 210000);
        // 0.047619 is 0.05 × 200000 / 210000: the tip displacement at E = 200000 scaled to the new
        // modulus.
        assertEquals(0.047619, ((ScalarVariable) ctx.get("NODE_2_U2")).getValueObj().getAsReal(), 1e-9);
        File deck = new File(((FileValueType) ((ScalarVariable) ctx.get("beam_inp")).getValueObj()).getLocalFileName());
        // The run writes the number back as "210000.0", not the deck's "200000." form, and leaves
        // the original in the .template copy.
        assertEquals("210000.0, 0.3", Files.readAllLines(deck.toPath()).get(4));
        assertEquals("200000., 0.3", Files.readAllLines(new File(deck + ".template").toPath()).get(4));
    }

    @Test
    void solverErrorFailsTheRunUnlessErrorsAreIgnored() throws Exception {
        DtComponent c = newComponent();
        setUpWithApi(c);
        // An E of -1 gives a run whose .dat reports errors, which fails the run with this message.
        RtException e = assertThrows(RtException.class, () -> run(c, "Steel_Elastic_1_E", -1));
        assertTrue(e.getMessage().contains("Error(s) found in .dat file."), e.getMessage());

        ((DtScalarVariable) c.getProperty("ignoreErrors")).getValueObj().setValue(true);
        // With ignoreErrors set, the same run completes and the output reads 0.0.
        assertEquals(0.0, ((ScalarVariable) run(c, "Steel_Elastic_1_E", -1).get("NODE_2_U2")).getValueObj().getAsReal());
    }

    @Test
    void aCustomScriptRunEndingInTheJobNameChecksTheJobsDatFile() throws Exception {
        DtComponent c = newComponent();
        setUpWithApi(c);
        ((DtScalarVariable) c.getProperty("gridSystemType")).getValueObj().setValue("CUSTOM");
        ((DtScalarVariable) c.getProperty("targetMachineType")).getValueObj().setValue("Linux64Abq612");
        ((DtScalarVariable) c.getProperty("lsfScript")).getValueObj().setValue("cd *WorkingDir*\n" + SOLVER + " input=beam.inp job=beam\n");
        ((DtScalarVariable) c.getProperty("ignoreErrors")).getValueObj().setValue(true);
        Context ctx = Job.contextOf(c);
        ((ScalarVariable) ctx.get("Steel_Elastic_1_E")).getValueObj().setValue(-1);
        Job job = new Job(Files.createTempDirectory("run").toFile());
        job.execute(c, ctx);
        // The log lines are the failure message, so a missing warning shows what was logged
        // instead.
        assertTrue(job.getLog().getLines().contains("WARN: Error(s) found in .dat file."), job.getLog().getLines().toString());
    }

    @Test
    void apiGivesTheSameComponentAsTheEditor() throws Exception {
        DtComponent byApi = newComponent();
        setUpWithApi(byApi);

        DtComponent byEditor = newComponent();
        AbaqusEditor editor = new AbaqusEditor();
        editor.initEditor(byEditor, null);
        editor.open();
        // The editor path mirrors setUpWithApi step by step; waitForFileReading comes before each
        // selection so the parameter list is filled first.
        editor.getInpTab().setFile(new File(dir, "beam.inp"));
        editor.getInpTab().readFile();
        editor.getInpTab().waitForFileReading();
        editor.getInpTab().selectInputParameters(List.of("Steel_Elastic_1_E"));
        // Tab index 3 of the first tabbed pane found is the output tab.
        OutputTab out = (OutputTab) find(editor, JTabbedPane.class, new ArrayList<>()).get(0).getComponentAt(3);
        out.setFilePath(new File(dir, "beam.dat").getPath());
        out.readFile();
        out.waitForFileReading();
        out.selectOutputParameters(List.of("NODE_2_U2"));
        editor.apply(false);

        // name:mode pairs, so a parameter with the same name but another direction also counts as
        // a difference.
        assertEquals(names(byApi.getParameterList()), names(byEditor.getParameterList()));
        for (String p : List.of("inputLineDefs", "InputParam", "OutputParam", "cmdProp", "configString", "InParamsFile",
                "OutParamsFile", "InSelectedFileParams", "OutSelectedFileParams", "setUp")) {
            assertEquals(prop(byApi, p), prop(byEditor, p), p);
        }
    }

    @Test
    void aTypedDeckPathReadInNamesTheDeckInTheCommand() throws Exception {
        DtComponent c = newComponent();
        AbaqusEditor editor = new AbaqusEditor();
        editor.initEditor(c, null);
        editor.open();
        // The path is typed rather than set as a File, and nothing is selected; reading it in is
        // still enough to fill the command.
        editor.getInpTab().setFilePath(new File(dir, "beam.inp").getPath());
        editor.getInpTab().readFile();
        editor.getInpTab().waitForFileReading();
        editor.apply(false);
        assertEquals(SOLVER + " job=beam input=beam.inp interactive", prop(c, "cmdProp"));
    }

    /**
     * Joins name and mode so one comparison covers both.
     */
    static List<String> names(List<DtVariable> vars) {
        List<String> names = new ArrayList<>();
        for (DtVariable v : vars) {
            names.add(v.getName() + ":" + v.getMode());
        }
        return names;
    }

    @Test
    void renameRewritesTheStoredInputListAndValidateReportsAnUnsetComponent() throws Exception {
        DtComponent c = newComponent();
        setUpWithApi(c);
        // After the rename the stored code keeps the original name and carries the new one as its
        // display name.
        c.getParameter("Steel_Elastic_1_E").setName("Emod");
        AbaqusInputParameter e = null;
        // Stored input codes are joined by "&&".
        for (String code : prop(c, "InParamsFile").split("&&")) {
            AbaqusInputParameter p = new AbaqusInputParameter(code, true);
            e = p.getName().equals("Steel_Elastic_1_E") ? p : e;
        }
        assertEquals("Emod", e.getDisplayName());
        // The run is addressed by the new name and still gives the scaled tip displacement.
        assertEquals(0.047619, ((ScalarVariable) run(c, "Emod", 210000).get("NODE_2_U2")).getValueObj().getAsReal(), 1e-9);

        // applied with no files chosen: versionCreated is set, setUp is not
        DtComponent unset = newComponent();
        AbaqusEditor editor = new AbaqusEditor();
        editor.initEditor(unset, null);
        editor.open();
        editor.apply(false);
        // Exactly one validation result is expected, the not-initialized message.
        List<Object> results = Launcher.validate(unset.getModelManager());
        assertEquals(1, results.size());
        assertTrue(results.get(0).toString().contains("Abaqus component has not been initialized"), results.toString());
    }

    @Test
    void renameKeepsEachStoredListUnderItsOwnFileName() throws Exception {
        DtComponent c = newComponent();
        setUpWithApi(c);
        c.getParameter("Steel_Elastic_1_E").setName("Emod");
        c.getParameter("NODE_2_U2").setName("U2tip");
        // Renames rewrite both stored lists but each keeps its own file name.
        assertEquals("InParams.txt", ((FileValueType) ((DtScalarVariable) c.getProperty("InParamsFile")).getValueObj()).getLocalFileName());
        assertEquals("OutParams.txt", ((FileValueType) ((DtScalarVariable) c.getProperty("OutParamsFile")).getValueObj()).getLocalFileName());
    }

    @Test
    void renamingAnOutputOfAnOldFormatComponentKeepsItsStarSeparatedList() throws Exception {
        DtComponent c = newComponent();
        setUpWithApi(c);
        // a component saved before versionCreated existed keeps its output list inline, joined by '*'
        String codes = new String(((FileValueType) ((DtScalarVariable) c.getProperty("OutParamsFile")).getValueObj())
                .getHandler().getInputStream().readAllBytes()).replace("&&", "*");
        c.removeProperty("OutParamsFile");
        ((DtScalarVariable) c.getProperty("OutParams")).getValueObj().setValue(codes);
        ((DtScalarVariable) c.getProperty("versionCreated")).getValueObj().setValue("");
        // Two renames in a row: only the display name follows (to U2end) while the original name
        // NODE_2_U2 stays first in the code, and the list comes back in OutParamsFile still joined
        // by '*'.
        c.getParameter("NODE_2_U2").setName("U2tip");
        c.getParameter("U2tip").setName("U2end");
        assertEquals(codes.replace("NODE_2_U2|NODE_2_U2|", "NODE_2_U2|U2end|"), new String(((FileValueType) ((DtScalarVariable)
                c.getProperty("OutParamsFile")).getValueObj()).getHandler().getInputStream().readAllBytes()));
        assertEquals(0.047619, ((ScalarVariable) run(c, "Steel_Elastic_1_E", 210000).get("U2end")).getValueObj().getAsReal(), 1e-9);
    }

    @Test
    void cancellingTheEditorKeepsAnAggregateThatAMemberWasMadeUnder() throws Exception {
        DtComponent c = newComponent();
        // An aggregate that exists before the editor opens; the member below is made under it in
        // the chooser.
        c.addParameter(DtModelManager.createAggregateVariable("loads", 1, 1));
        AbaqusEditor editor = new AbaqusEditor();
        editor.initEditor(c, null);
        editor.open();
        // a member made under the aggregate in the chooser, which then tells of the aggregate as added
        VariableChooserAddBean chooser = find(editor, VariableChooserAddBean.class, new ArrayList<>()).get(0);
        chooser.getVariableBean().setSelectedVariable(new VariableReference(c.getParameter("loads")));
        chooser.getVariableBean().addScalarVariableToSelectedAggregate("force");
        chooser.setVariableName("loads");
        find(chooser, AbstractButton.class, new ArrayList<>()).stream().filter(b -> "Add".equals(b.getText())).findFirst().get().doClick();
        // Cancel must leave the aggregate in place even though the chooser reported it as added.
        editor.cancel();
        assertTrue(c.hasParameter("loads"));
    }

    /** A File parameter for each SolidWorks file, as saving the SAI list makes them: a uses p and q, b uses q. */
    static SolidWorksAssociativeInterfaceUtility solidWorks(DtComponent c) throws Exception {
        AbaqusEditorAPI api = new AbaqusEditorAPI();
        api.initialize(c);
        // Five File parameters by tag; only a and b get a PARTS list, whose entries are joined by
        // "##".
        for (String tag : List.of("a_SLDASM", "b_SLDASM", "p_SLDPRT", "q_SLDPRT", "s_SLDASM")) {
            c.addParameter(DtModelManager.createScalarVariableByTag(tag, "com.elranex.datatype.File", 1, 1, null, null));
        }
        c.getParameterByTag("a_SLDASM").setAppData("SLDASM", "PARTS", "/sw/p.SLDPRT##/sw/q.SLDPRT");
        c.getParameterByTag("b_SLDASM").setAppData("SLDASM", "PARTS", "/sw/q.SLDPRT");
        return new SolidWorksAssociativeInterfaceUtility(api);
    }

    @Test
    void removingASolidWorksFileKeepsThePartsThatListedFilesStillUse() throws Exception {
        DtComponent c = newComponent();
        SolidWorksAssociativeInterfaceUtility sw = solidWorks(c);
        // the SAI dialog's Remove: the list without the removed entry, then its parameters go
        DefaultListModel<String> listed = new DefaultListModel<>();
        listed.addElement("/sw/b.SLDASM");
        listed.addElement("/sw/p.SLDPRT");
        Field model = SolidWorksAssociativeInterfaceUtility.class.getDeclaredField("browsedSWFileListModel");
        model.setAccessible(true);
        model.set(sw, listed);
        Method remove = SolidWorksAssociativeInterfaceUtility.class.getDeclaredMethod("removeSelectedSWGeoFileParams", String.class);
        remove.setAccessible(true);
        // Removing a drops a_SLDASM, but p and q stay because the list still uses them, p directly
        // and q through b.
        remove.invoke(sw, "/sw/a.SLDASM");
        remove.invoke(sw, "/sw/q.SLDPRT");
        assertFalse(c.hasParameterByTag("a_SLDASM"));
        assertTrue(c.hasParameterByTag("p_SLDPRT") && c.hasParameterByTag("q_SLDPRT"));
    }

    @Test
    void uncheckingUseSaiRemovesAnAssemblyWithASubAssembly() throws Exception {
        DtComponent c = newComponent();
        SolidWorksAssociativeInterfaceUtility sw = solidWorks(c);
        // a sub-assembly's parameter is made as a part's, with no parts list of its own
        c.getParameterByTag("b_SLDASM").setAppData("SLDASM", "PARTS", "/sw/q.SLDPRT##/sw/s.SLDASM");
        ((DtScalarVariable) c.getPropertyByTag("swGeo")).getValueObj().setValue("/sw/b.SLDASM");
        sw.removeAllSWgeoFileParams();
        // b, its part q and its sub-assembly s are all removed, and swGeo is cleared.
        assertFalse(c.hasParameterByTag("b_SLDASM") || c.hasParameterByTag("q_SLDPRT") || c.hasParameterByTag("s_SLDASM"));
        assertEquals("", prop(c, "swGeo"));
    }

    @Test
    void preferencePanelSavesItsTwoPreferences() throws Exception {
        AbaqusPreferenceEditor panel = new AbaqusPreferenceEditor();
        // Fields in component order: the first is the config path, the second the command.
        List<javax.swing.JTextField> fields = find(panel, javax.swing.JTextField.class, new ArrayList<>());
        fields.get(0).setText("/cfg/AbqConfig.txt");
        fields.get(1).setText("abq job=*inp_cmd*");
        try {
            panel.apply();
            AbaqusPreferenceEditor reopened = new AbaqusPreferenceEditor();
            List<javax.swing.JTextField> again = find(reopened, javax.swing.JTextField.class, new ArrayList<>());
            // a config file that does not exist is replaced by the install's default when the panel opens
            assertTrue(again.get(0).getText().endsWith("AbqConfig.txt"));
            assertEquals("abq job=*inp_cmd*", again.get(1).getText());
        } finally {
            // setUp restores both preferences, and also makes a new dir and solves the deck again
            // there.
            setUp();
        }
    }

    @Test
    void parameterCodeRoundTripsAndExtractionReadsFrames() throws Exception {
        // The name holds '&' and the display name holds "*@:,|" so the code's separators are
        // exercised; the value is a 2×2 array.
        AbaqusParameter array = new AbaqusParameter("NODE_2_U&2", (Object) new Object[] {new Object[] {1.5, 2.0}, new Object[] {3.0, 4.5}});
        array.setDisplayName("u*@:,|tip");
        array.setActive(true);
        AbaqusParameter back = new AbaqusParameter(array.toString(), true);
        // None of the separators may appear raw in the code.
        assertFalse(array.toString().contains("&&") || array.toString().contains("@@") || array.toString().contains("*"));
        assertEquals(array.toString(), back.toString());
        assertEquals("u*@:,|tip", back.getDisplayName());
        assertEquals(4.5, ((Object[]) back.getValueAsArray()[1])[1]);

        File params = new File(dir, "frames.txt");
        // Two frames each: with allFrames false the value is the last one (0.05); with true it is
        // the array of both.
        Files.writeString(params.toPath(), "NODE_2_U2 0.0 0.05\nALLSE 0.0 25.0\n");
        List<AbaqusParameter> last = DBReader.parseExtractedOutputs(params.getPath(), "", false).getParamters();
        assertEquals(0.05, last.get(0).getValue());
        List<AbaqusParameter> all = DBReader.parseExtractedOutputs(params.getPath(), "job1_", true).getParamters();
        // The prefix is put before each name.
        assertEquals("job1_NODE_2_U2", all.get(0).getName());
        assertEquals(2, all.get(0).getArrayDimensions()[0]);
        // A missing params file gives an empty list, not an exception.
        assertTrue(DBReader.parseExtractedOutputs(new File(dir, "none.txt").getPath(), "", false).getParamters().isEmpty());
    }

    @Test
    void defaultConfigurationReadsTheDatTables() throws Exception {
        try (java.io.InputStream dat = new java.io.FileInputStream(new File(dir, "beam.dat"))) {
            // A null configuration reader makes the parser use its default configuration.
            List<AbaqusParameter> values = OutputParser.parseOutput(dat, (java.io.BufferedReader) null, null).getParamters();
            assertEquals("NODE_2_U2", values.get(1).getName());
            assertEquals(0.05, values.get(1).getValue());
        }
    }

    @Test
    void fixedWidthIntegerColumnsOfTheDatTableAreRead() throws Exception {
        // Two header lines, a NAMING whose middle field is empty and a FORMAT of a 10-wide
        // integer, a 6-wide string and a real; only the named columns give values.
        String config = "OUTPUT EXTRACTIONS\nHEADER: NODE\n       NODE FOOT-   U2\n            NOTE\nNAMING: N,,U2\nFORMAT: i10,s6,r\n";
        try (java.io.InputStream dat = new java.io.FileInputStream(new File(dir, "beam.dat"))) {
            List<AbaqusParameter> values = OutputParser.parseOutput(dat, new java.io.BufferedReader(new java.io.StringReader(config)), null)
                    .getParamters();
            // The second table row repeats the names with a _1 suffix.
            assertEquals(List.of("NODE_N=1", "NODE_U2=0.0", "NODE_N_1=2", "NODE_U2_1=0.05"),
                    values.stream().map(v -> v.getName() + "=" + v.getValue()).toList());
        }
    }

    @Test
    void databaseResultsAreExtractedThroughTheProgram() throws Exception {
        File config = new File(dir, "cfg.txt");
        // This file has no "ODB EXTRACTIONS" line, so its whole text is kept and "ODB EXTRACTIONS"
        // plus the given options are appended into config.txt in dir.
        Files.writeString(config.toPath(), "OUTPUT EXTRACTIONS\n");
        // The release probe runs the same solver; its machine type is passed as the target.
        DBReader.extractOutputs(new File(dir, "beam.odb"), config.getPath(), "EXTRACT_HISTORY\n", false,
                SOLVER.getPath(), DBReader.determineAbaqusInformation(dir.getPath(), SOLVER.getPath(), false, false, null),
                false, false);
        List<AbaqusParameter> values = DBReader.parseExtractedOutputs(new File(dir, "params.txt").getPath(), "", false)
                .getParamters();
        // Only the history option was given, so a single value, ALLSE, is expected.
        assertEquals(1, values.size());
        assertEquals("ALLSE", values.get(0).getName());
        assertEquals(25.0, values.get(0).getValue());
    }
}
