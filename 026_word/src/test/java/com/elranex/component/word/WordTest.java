/*
 * Tests the Word component with a small generated .docx in which bookmark BM1 covers "xxx". The
 * helpers build a model through the Launcher stub with a File parameter for the document, one for
 * its output and a mapping from BM1 to p. They run the model in a Job and read the text after a
 * bookmark with a regex over the document XML. The tests cover writing the value into the output
 * copy while the source stays unchanged, template names, a missing parameter and a failing macro,
 * and the editor keeping its settings after reopening. They also cover parameter rename and delete
 * in validation, and the preference panel. Files go under the JUnit temp dir, but two tests also
 * use the runtime local dir.
 */
package com.elranex.component.word;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elranex.common.mstools.utils.Macro;
import com.elranex.component.word.gui.WordGUI;
import com.elranex.component.word.utils.Argument;
import com.elranex.component.word.utils.MappingInfo;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.Job;
import com.elranex.sdk.runtime.SysRuntime;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.stubs.HostHome;
import com.elranex.stubs.Launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WordTest {
    /**
     * JUnit makes a new directory for each test, so m.xml and Report.docx never leak between
     * tests.
     */
    @TempDir
    File dir;

    /** Report.docx: "Result: " and bookmark BM1 over "xxx". */
    static File report(File dir) throws Exception {
        File f = new File(dir, "Report.docx");
        try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(f)) {
            XWPFParagraph p = doc.createParagraph();
            p.createRun().setText("Result: ");
            // The bookmark start sits between the two runs, so only the "xxx" run lies inside it;
            // id 0 pairs the start with its end.
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBookmark bm = p.getCTP().addNewBookmarkStart();
            bm.setName("BM1");
            bm.setId(java.math.BigInteger.ZERO);
            p.createRun().setText("xxx");
            p.getCTP().addNewBookmarkEnd().setId(java.math.BigInteger.ZERO);
            doc.write(out);
        }
        return f;
    }

    /** The text of the bookmark's first run in the document. */
    static String bookmarkText(File docx, String bookmark) throws Exception {
        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(docx))) {
            // After the self-closing bookmarkStart with that name, the lazy match takes the first
            // w:t text; DOTALL lets it run across lines. For the generated report it yields "xxx".
            Matcher m = Pattern.compile("w:name=\"" + bookmark + "\"[^>]*/>.*?<w:t[^>]*>([^<]*)</w:t>", Pattern.DOTALL)
                    .matcher(doc.getDocument().xmlText());
            // Returns null when the bookmark or any later text is missing.
            return m.find() ? m.group(1) : null;
        }
    }

    /** A Word model as ./host new and param make it (p = hello when asked), holding Report.docx and the mapping BM1 from p. */
    String model(boolean withP) throws Exception {
        // The default case: Report.docx held in the File parameter Report, with output Report
        // Output.
        return model(withP, "Report.docx", "Report");
    }

    /** The same, its document named wordDoc held in the File parameter base (and base Output). */
    String model(boolean withP, String wordDoc, String base) throws Exception {
        // The model is always m.xml in the temp dir, so a second call replaces the first.
        String m = new File(dir, "m.xml").getPath();
        Launcher.run("new", m, "Word");
        // The report is written again and its path becomes the value of the base File parameter.
        Launcher.run("param", m, "Word", base, "File", "input", report(dir).getPath());
        Launcher.run("param", m, "Word", base + " Output", "File", "output");
        if (withP) {
            // Leaving p out makes the mapping point at a parameter that does not exist.
            Launcher.run("param", m, "Word", "p", "String", "input", "hello");
        }
        DtModelManager model = Launcher.load(m);
        DtComponent c = model.getRootComponent();
        ((DtScalarVariable) c.getPropertyByTag("wordDoc")).getValueObj().setValue(wordDoc);
        // A mapping row is two strings: the bookmark name, then the parameter name.
        DtArrayVariable mapping = DtModelManager.createArrayVariableByTag("mapping0", "com.elranex.datatype.String", 2, 1, new int[] {2});
        mapping.getValueObj(0).setValue("BM1");
        mapping.getValueObj(1).setValue("p");
        ((DtAggregateVariable) c.getPropertyByTag("bookmarkMapping")).addMember(mapping);
        // The model is saved, so the caller's Launcher.load sees the document name and the
        // mapping.
        Launcher.save(model, m);
        return m;
    }

    /** Runs the model's root as ./host run does; the job. */
    static Job run(DtModelManager model, Context ctx, File runDir) throws Exception {
        Job job = new Job(runDir);
        try {
            job.execute(model.getRootComponent(), ctx);
        } finally {
            // The job is ended in finally, and an exception from execute still reaches the caller,
            // as the macro test expects.
            job.end();
        }
        return job;
    }

    static WordGUI gui(WordEditor editor) throws Exception {
        // The GUI lives in a private field, read here through reflection.
        Field f = WordEditor.class.getDeclaredField("wordGUI");
        f.setAccessible(true);
        return (WordGUI) f.get(editor);
    }

    @Test
    void runWritesTheValueIntoTheBookmarkOfTheOutputDocument() throws Exception {
        DtModelManager model = Launcher.load(model(true));
        Context ctx = Job.contextOf(model.getRootComponent());
        run(model, ctx, new File(dir, "run"));
        // The output document is the local file held by the output parameter after the run.
        File out = ((FileValueType) ctx.getScalar("Report Output").getValueObj()).getLocalFile();
        assertEquals("hello", bookmarkText(out, "BM1"));
        // The source document keeps "xxx"; only the output copy is changed.
        assertEquals("xxx", bookmarkText(new File(dir, "Report.docx"), "BM1"));
    }

    @Test
    void aTemplateDocumentRunsFromTheParameterOfItsWholeName() throws Exception {
        // no ".doc" in the name: the File parameter is the whole name, as the handler's validation takes it
        DtModelManager model = Launcher.load(model(true, "Report.dotx", "Report_dotx"));
        // The template name validates with no results.
        assertTrue(Launcher.validate(model).isEmpty());
        Context ctx = Job.contextOf(model.getRootComponent());
        run(model, ctx, new File(dir, "run"));
        // The value still lands in BM1 of the output named after the whole-name parameter.
        assertEquals("hello", bookmarkText(((FileValueType) ctx.getScalar("Report_dotx Output").getValueObj()).getLocalFile(), "BM1"));
    }

    @Test
    void aMappingToAMissingParameterWarnsAndAMacroFailsTheRun() throws Exception {
        DtModelManager model = Launcher.load(model(false));
        Job job = run(model, Job.contextOf(model.getRootComponent()), new File(dir, "run"));
        // A mapping to a missing parameter does not stop the run; it only writes a log line.
        assertTrue(String.join("\n", job.getLog().getLines()).contains("Parameter p could not be found"));

        // A macro row has five string slots, filled here in order from slots.
        DtArrayVariable macro = DtModelManager.createArrayVariableByTag("macro0", "com.elranex.datatype.String", 2, 1, new int[] {5});
        String[] slots = {"Fmt", "Module1", "0", "a=1", "0"};
        for (int i = 0; i < 5; i++) {
            macro.getValueObj(i).setValue(slots[i]);
        }
        ((DtAggregateVariable) model.getRootComponent().getPropertyByTag("macros")).addMember(macro);
        // A second run, in its own folder, now throws, and the message names the macro Fmt.
        Exception e = org.junit.jupiter.api.Assertions.assertThrows(Exception.class,
                () -> run(model, Job.contextOf(model.getRootComponent()), new File(dir, "run2")));
        assertTrue(e.getMessage().contains("Macro Fmt cannot run"), e.getMessage());
    }

    @Test
    void editorMapsANewBookmarkAndKeepsItsSettingsOnReopen() throws Exception {
        String m = new File(dir, "m.xml").getPath();
        Launcher.run("new", m, "Word");
        Launcher.run("param", m, "Word", "p", "String", "input", "hello");
        DtModelManager model = Launcher.load(m);
        DtComponent c = model.getRootComponent();
        // the document as the editor's Browse... copies it into the local folder
        File doc = new File(SysRuntime.getRuntimeLocalDir(), "Report.docx");
        // REPLACE_EXISTING lets the copy overwrite a document left in the shared local dir.
        Files.copy(report(dir).toPath(), doc.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        WordEditor editor = new WordEditor();
        editor.initEditor(c, null);
        editor.open();
        WordGUI gui = gui(editor);
        MappingInfo info = new MappingInfo();
        info.setFileName("Report.docx");
        info.setFileFullPath(doc.getPath());
        gui.setMappingInfoObject(info);
        // An empty invokeAndWait returns only after the Swing events queued so far have run, so
        // the GUI has handled the new mapping info before it is used.
        SwingUtilities.invokeAndWait(() -> { });
        gui.getParameterBean().setVariableName("p");
        // This maps p to a new bookmark; its name is read back from the mapping later instead of
        // being assumed to be BM1.
        gui.createParameter();
        gui.setDocumentCloseOption(2);
        gui.setSaveLocation(new File(dir, "saved.docx").getPath());
        Macro macro = new Macro(Macro.FUNCTION, "Module1", "Fmt", null);
        macro.setExecutionOrder(3);
        macro.setArguments(new ArrayList<>(Arrays.asList(new Argument("a", "1", false))));
        gui.setMacros(Arrays.asList(macro));
        // apply writes the mapping, close option, save location and macro to the component before
        // the editor closes and the model is saved.
        editor.apply(false);
        editor.close();
        Launcher.save(model, m);

        // The model is reloaded from the file, so the checks below prove the settings survived
        // saving.
        model = Launcher.load(m);
        editor = new WordEditor();
        editor.initEditor(model.getRootComponent(), null);
        editor.open();
        gui = gui(editor);
        assertEquals(2, gui.getDocumentCloseOption());
        assertEquals(new File(dir, "saved.docx").getPath(), gui.getSaveLocation());
        // The bookmark map holds exactly one mapping, to p.
        assertEquals(List.of("p"), new ArrayList<>(gui.getMappingInfoObject().getBookMarkMap().values()));
        Macro kept = (Macro) gui.getMacros().iterator().next();
        assertEquals(Macro.FUNCTION, kept.getType());
        assertEquals(3, kept.getExecutionOrder());
        assertEquals("1", ((Argument) kept.getArguments().iterator().next()).getValue());
        editor.close();

        // the document stored with the component gets p's value in the new bookmark (no macro runs here)
        ((DtAggregateVariable) model.getRootComponent().getPropertyByTag("macros")).removeAll();
        Context ctx = Job.contextOf(model.getRootComponent());
        run(model, ctx, new File(dir, "run"));
        // The new bookmark's name is taken from the mapping restored by the reopened editor.
        String bookmark = (String) gui.getMappingInfoObject().getBookMarkMap().keySet().iterator().next();
        File out = ((FileValueType) ctx.getScalar("Report Output").getValueObj()).getLocalFile();
        // The output file is named after the output parameter with the .docx extension.
        assertEquals("Report Output.docx", out.getName());
        assertEquals("hello", bookmarkText(out, bookmark));
    }

    @Test
    void handlerRenamesMappingsAndValidates() throws Exception {
        DtModelManager model = Launcher.load(model(true));
        DtComponent c = model.getRootComponent();
        // the document is in the model alone, none in the local folder
        Files.deleteIfExists(new File(SysRuntime.getRuntimeLocalDir(), "Report.docx").toPath());
        // The rename carries into the mapping row, whose second slot now reads q.
        c.getParameter("p").setName("q");
        DtAggregateVariable mappings = (DtAggregateVariable) c.getPropertyByTag("bookmarkMapping");
        assertEquals("q", ((DtArrayVariable) mappings.getMember("mapping0")).getValueObj(1).getAsString());
        List<Object> results = Launcher.validate(model);
        // Validation passes with the document held only in the model.
        assertTrue(results.isEmpty(), results.toString());
        Context ctx = Job.contextOf(c);
        run(model, ctx, new File(dir, "run"));
        assertEquals("hello", bookmarkText(((FileValueType) ctx.getScalar("Report Output").getValueObj()).getLocalFile(), "BM1"));

        // Removing the File parameter of the document leaves exactly one validation result.
        c.removeParameter("Report");
        results = Launcher.validate(model);
        assertEquals(1, results.size());
        assertTrue(results.get(0).toString().contains("File Parameter used in Word component has been deleted"));
    }

    @Test
    void preferencePanelSavesTheDefaultCloseOption() throws Exception {
        WordPrefEditor panel = new WordPrefEditor();
        // The combo box is the first JComboBox among the panel's direct children.
        JComboBox<?> combo = (JComboBox<?>) Arrays.stream(panel.getComponents())
                .filter(JComboBox.class::isInstance).findFirst().get();
        combo.setSelectedIndex(2);
        assertTrue(panel.apply());
        // Index 2 is saved as the text "2" under "Default close option" in the component's
        // preferences file.
        assertEquals("2", HostHome.load("preferences/com.elranex.component.Word").getProperty("Default close option"));
    }
}
