/*
 * Tests the Data Importer end to end. configure writes a CSV into the JUnit temp directory and
 * creates a model through the Launcher. It then drives the file-analysis wizard pages in the order
 * their buttons would, applies the editor and saves. addCalculator adds a Calculator sub-flow
 * computing z = x + y, plus an output z on the importer. run executes the saved model with
 * standard output captured, and each test checks the printed messages and the last z printed.
 * configuredWithRows rewrites the data file after configuration, so the mapping comes from the x,y
 * header while the run reads other rows.
 */
package com.elranex.component.dataimporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elranex.sdk.gui.AnalyzeDataFile;
import com.elranex.sdk.gui.ConfigureParameters;
import com.elranex.sdk.gui.WizardPage;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.vars.DataFileAnalysis;
import com.elranex.stubs.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataImporterTest {
    /**
     * JUnit gives each test its own directory, so the fixed names m.xml and data.csv never collide
     * between tests.
     */
    @TempDir
    Path dir;

    /**
     * A Data Importer configured by its editor on a file: the wizard (a modal dialog, which tests cannot
     * open) is walked page by page as its Next and Finish buttons do, then OK applies and saves.
     */
    private String configure(String data) throws Exception {
        String model = dir.resolve("m.xml").toString();
        File file = dir.resolve("data.csv").toFile();
        Files.writeString(file.toPath(), data);
        // The model file must exist before it can be loaded and its DataImporter component found.
        Launcher.run("new", model, "DataImporter");
        DtModelManager mm = Launcher.load(model);
        DataImporterEditor editor = new DataImporterEditor();
        editor.initEditor(Launcher.find(mm, "DataImporter"), null);
        DataFileAnalysis dfa = new DataFileAnalysis(file);
        AnalyzeDataFile analyze = new AnalyzeDataFile(dfa);
        ConfigureParameters parameters = new ConfigureParameters(dfa);
        // Order matters: the analysis page leaves forward first, then the parameters page is
        // entered in the Next direction and left, and finally both pages take their Finish step,
        // as the wizard buttons would.
        analyze.goingToNext();
        parameters.entering(WizardPage.DIRECTION_NEXT);
        parameters.goingToNext();
        analyze.goingToFinish();
        parameters.goingToFinish();
        // The wizard's analysis is put into the editor's private dfa field by reflection, so apply
        // works from the same analysis the pages just finished.
        Field f = DataImporterEditor.class.getDeclaredField("dfa");
        f.setAccessible(true);
        f.set(editor, dfa);
        editor.apply(false);
        // Saving writes the configuration to m.xml; callers reload from the returned path to see
        // only what was stored.
        Launcher.save(mm, model);
        return model;
    }

    /** Adds the sub-flow: a Calculator z = x + y, and z on the importer. */
    private static void addCalculator(String model) throws Exception {
        Launcher.run("add", model, "DataImporter", "Calculator", "Calc1");
        // Each entry becomes a command such as "param <model> DataImporter.Calc1 x Real input"
        // split on spaces, so the model path must not contain a space.
        for (String p : new String[] {"x input", "y input", "z output"}) {
            Launcher.run(("param " + model + " DataImporter.Calc1 " + p.replace(" ", " Real ")).split(" "));
        }
        // This z is declared on the importer itself, which is why runs print it as DataImporter.z.
        Launcher.run("param", model, "DataImporter", "z", "Real", "output");
        DtModelManager mm = Launcher.load(model);
        // The expression property is set directly on the loaded model, then saved so the run picks
        // it up.
        prop(Launcher.find(mm, "DataImporter.Calc1"), "expression").getValueObj().setValue("z = x + y");
        Launcher.save(mm, model);
    }

    private static DtScalarVariable prop(DtComponent c, String tag) throws Exception {
        return (DtScalarVariable) c.getPropertyByTag(tag);
    }

    private static String run(String model) throws Exception {
        // System.out is swapped for an auto-flushing buffer; the finally block restores it even
        // when the run throws, and the captured text is returned whole.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Launcher.runModel(Launcher.load(model));
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    @Test
    void editorMapsTheColumnsOfACsvFile() throws Exception {
        DtComponent c = Launcher.find(Launcher.load(configure("x,y\n1,2\n3,4\n")), "DataImporter");
        assertEquals(",", prop(c, "Delimiter").getValueObj().getAsString());
        assertEquals(1, prop(c, "Start Row").getValueObj().getAsInt());
        DtAggregateVariable map = (DtAggregateVariable) c.getPropertyByTag("Column Map");
        DtArrayVariable refs = (DtArrayVariable) map.getMemberByTag("Refs");
        DtArrayVariable indexes = (DtArrayVariable) map.getMemberByTag("Indexes");
        // Entries are zero-based: the second mapping entry ties y to column index 1, the second
        // CSV column.
        assertEquals("y", refs.getValueObj(1).getAsString());
        assertEquals(1, indexes.getValueObj(1).getAsInt());
        assertTrue(c.hasParameter("x") && c.hasParameter("y"));
        assertTrue(prop(c, "Configured").getValueObj().getAsBoolean());
    }

    @Test
    void eachRowRunsTheSubflow() throws Exception {
        String model = configure("x,y\n1,2\n3,4\n");
        addCalculator(model);
        String out = run(model);
        // The last row gives 3 + 4 = 7, and that is the z printed; out is the failure message so
        // the whole log shows on failure.
        assertTrue(out.contains("Run succeeded.") && out.contains("DataImporter.z = 7\n"), out);
    }

    /** The model configured on x,y / 1,2 / 3,4 with the sub-flow, its data file then holding other rows. */
    private String configuredWithRows(String data) throws Exception {
        String model = configure("x,y\n1,2\n3,4\n");
        addCalculator(model);
        Files.writeString(dir.resolve("data.csv"), data);
        return model;
    }

    @Test
    void aBadRowHaltsTheImportAfterTheRowsBeforeIt() throws Exception {
        // Row 1 (1,2) runs and gives z = 3; row 2 (a,4) cannot be read, so the run stops before
        // row 3 and z stays 3.
        String out = run(configuredWithRows("x,y\n1,2\na,4\n3,4\n"));
        assertTrue(out.contains("Cannot import row 2 value for parameter \"x\" - data import halted."), out);
        assertTrue(out.contains("Run failed.") && out.contains("DataImporter.z = 3\n"), out);
    }

    @Test
    void skipBadRowsWarnsWithTheRowNumbersAndGoesOn() throws Exception {
        // Rows count from the first line after the header, blank lines included: 1,2 is row 1, the
        // blank line row 2, 5 row 3, a,4 row 4 and 3,4 row 5.
        String model = configuredWithRows("x,y\n1,2\n\n5\na,4\n3,4\n");
        DtModelManager mm = Launcher.load(model);
        prop(Launcher.find(mm, "DataImporter"), "Skip Bad Rows").getValueObj().setValue(true);
        Launcher.save(mm, model);
        String out = run(model);
        assertTrue(out.contains("Row 3 has too few values.\n"), out);
        assertTrue(out.contains("Cannot import row 4 value for parameter \"x\"."), out);
        // With both bad rows skipped, the final row 3,4 still runs and leaves z = 7.
        assertTrue(out.contains("Run succeeded.") && out.contains("DataImporter.z = 7\n"), out);
    }

    @Test
    void skipBadRowsDoesNotRunARowWithABadValue() throws Exception {
        // If the bad row abc,1 ran with a half-read value, z would differ from 7; z = 7 shows only
        // row 3,4 ran the sub-flow.
        String model = configuredWithRows("x,y\n3,4\nabc,1\n");
        DtModelManager mm = Launcher.load(model);
        prop(Launcher.find(mm, "DataImporter"), "Skip Bad Rows").getValueObj().setValue(true);
        Launcher.save(mm, model);
        String out = run(model);
        assertTrue(out.contains("Run succeeded.") && out.contains("DataImporter.z = 7\n"), out);
    }
}
