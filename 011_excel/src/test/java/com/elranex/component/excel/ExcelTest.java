/*
 * Tests the Excel component through its editor, its ExcelAPI and runs. book builds a small
 * workbook with Apache POI, and model builds a model with x, y, z and a through Launcher commands.
 * editorModel then maps those parameters to cells through the editor and saves. actions flattens
 * the stored actions property into one comparable string. run executes the root component in a
 * Job, with name=value inputs set first, and the tests compare stored actions, output values, the
 * output workbook and failure messages.
 */
package com.elranex.component.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elranex.component.excel.gui.ActionMapping;
import com.elranex.component.excel.gui.Main;
import com.elranex.component.excel.gui.Workbook;
import com.elranex.component.excel.sdk.ExcelAPI;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.preferences.PreferencesMgr;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.Job;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Variable;
import com.elranex.stubs.HostHome;
import com.elranex.stubs.Launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class ExcelTest {
    /**
     * Each row holds parameter, sheet, range and direction. The tests show code 1 writes a
     * parameter into its cell (x lands in C2), and code 2 reads cells back (y from B2, a from
     * B2:B3).
     */
    static final String[][] MAPPINGS = {{"y", "Sheet1", "B2", "2"}, {"x", "Sheet1", "C2", "1"},
            {"z", "Sheet1", "C3", "2"}, {"a", "Sheet1", "B2:B3", "2"}};

    /** Book1.xlsx: B2 = 3, B3 = 4, C3 = C2*2. */
    static File book(File dir) throws Exception {
        // POI rows and cells are zero-based, so createRow(1).createCell(1) is B2. C2 is left empty
        // for x to fill, which C3's formula doubles.
        File f = new File(dir, "Book1.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(f)) {
            Sheet s = wb.createSheet("Sheet1");
            s.createRow(1).createCell(1).setCellValue(3);
            s.createRow(2).createCell(1).setCellValue(4);
            s.getRow(2).createCell(2).setCellFormula("C2*2");
            wb.write(out);
        }
        return f;
    }

    /** A new Excel model with x (input 5), y and z (outputs) and a (output Real[2]), as ./host new and param make it. */
    static String model(File dir) throws Exception {
        String m = new File(dir, "m.xml").getPath();
        Launcher.run("new", m, "Excel");
        Launcher.run("param", m, "Excel", "x", "Real", "input", "5");
        for (String p : new String[] {"y", "z"}) {
            Launcher.run("param", m, "Excel", p, "Real", "output");
        }
        // The two-element array matches the two cells of range B2:B3.
        Launcher.run("param", m, "Excel", "a", "Real[2]", "output");
        return m;
    }

    static ExcelEditor open(DtComponent c) throws Exception {
        ExcelEditor editor = new ExcelEditor();
        editor.initEditor(c, null);
        editor.open();
        return editor;
    }

    /** Through the editor: the workbook added, the four mappings made, OK pressed and the model saved. */
    static DtModelManager editorModel(File dir) throws Exception {
        PreferencesMgr.putBoolean("FIPER_DEFAULT", "NEW_FILE_SAVE_TO_DB", true);
        String m = model(dir);
        DtModelManager model = Launcher.load(m);
        DtComponent c = model.getRootComponent();
        ExcelEditor editor = open(c);
        Main main = editor.main;
        main.addWorkbook(Workbook.createFileParameter(book(dir), c));
        main.getExtensionMap().put("Book1", "xlsx"); // as Browse... keeps the workbook's extension
        main.setWriteFileParm(true);
        for (String[] s : MAPPINGS) {
            // ActionMapping takes the direction code first, then parameter, workbook, sheet and
            // range; addMapping returns true when it accepts the mapping.
            assertTrue(main.addMapping(new ActionMapping(Integer.parseInt(s[3]), s[0], "Book1", s[1], s[2])));
        }
        editor.apply(false);
        Launcher.save(model, m);
        // Reloading makes the tests see only what the save wrote, not the editor's in-memory
        // state.
        return Launcher.load(m);
    }

    static String actions(DtComponent c) throws Exception {
        List<String> s = new ArrayList<>();
        // Each action becomes "name:workbook!sheet(range) direction parameter", e.g.
        // action0:Book1!Sheet1(C2) 1 x, joined with ", " in member order.
        for (Variable a : ((AggregateVariable) c.getPropertyByTag("actions")).getMemberList()) {
            AggregateVariable action = (AggregateVariable) a;
            s.add(a.getName() + ":" + value(action, "workbook") + "!" + value(action, "sheet") + "("
                    + value(action, "range") + ") " + value(action, "action") + " " + value(action, "parameter"));
        }
        return String.join(", ", s);
    }

    static String value(AggregateVariable a, String member) throws Exception {
        return a.getScalarMember(member).getValueObj().getAsString();
    }

    static Context run(DtModelManager model, String... values) throws Exception {
        // Each run gets a fresh temporary directory.
        Job job = new Job(Files.createTempDirectory("run").toFile());
        DtComponent c = model.getRootComponent();
        Context ctx = Job.contextOf(c);
        for (String v : values) {
            // Each value splits at its first '=', so "x=5" sets x to "5"; any later '=' stays in
            // the value, and a value without '=' makes substring throw.
            Launcher.setValue(ctx.get(v.substring(0, v.indexOf('='))), v.substring(v.indexOf('=') + 1));
        }
        // end runs in finally, so the job is closed even when execute throws, as the failing-run
        // tests expect.
        try {
            job.execute(c, ctx);
        } finally {
            job.end();
        }
        return ctx;
    }

    static String real(Context ctx, String name) throws Exception {
        return ((ScalarVariable) ctx.get(name)).getValueObj().getAsString();
    }

    @Test
    void editorMappingsAreStoredAndShownOnReopen() throws Exception {
        DtModelManager model = editorModel(Files.createTempDirectory("xl").toFile());
        DtComponent c = model.getRootComponent();
        // x's code-1 mapping is stored as action0 although MAPPINGS lists y first; the remaining
        // ones keep their order.
        assertEquals("action0:Book1!Sheet1(C2) 1 x, action1:Book1!Sheet1(B2) 2 y, action2:Book1!Sheet1(C3) 2 z, "
                + "action3:Book1!Sheet1(B2:B3) 2 a", actions(c));
        ExcelEditor reopened = open(c);
        assertEquals(4, reopened.main.getMappings().size());
        reopened.apply(false); // OK without a change keeps the output copy's name
        assertEquals("Book1-Out.xlsx", ((FileValueType) ((ScalarVariable) ((AggregateVariable) c.getParameter(
                "Output Files")).getMember("Book1")).getValueObj()).getLocalFileNameSetting());
    }

    @Test
    void blankCellMapsFromExcelToANewParameter() throws Exception {
        File dir = Files.createTempDirectory("xl").toFile();
        DtComponent c = Launcher.load(model(dir)).getRootComponent();
        ExcelAPI api = (ExcelAPI) c.getAPI();
        api.setWorkbook(book(dir));
        // H3 is blank and hq is not a model parameter; applying the code-2 mapping creates hq, and
        // it is typed as a String.
        api.addMapping(new String[] {"hq", "Sheet1", "H3", "2"});
        api.apply();
        assertEquals("action0:Book1!Sheet1(H3) 2 hq", actions(c));
        assertEquals("com.elranex.datatype.String", c.getParameter("hq").getType());
    }

    @Test
    void runMapsCellsRecalculatesAndSavesOutputWorkbook() throws Exception {
        Context ctx = run(editorModel(Files.createTempDirectory("xl").toFile()), "x=5");
        // With x = 5 written to C2, C3 = C2*2 recalculates to 10 for z, while y reads B2 = 3 and a
        // reads B2:B3 as [3.0, 4.0].
        assertEquals("3", real(ctx, "y"));
        assertEquals("10", real(ctx, "z"));
        assertEquals("[3.0, 4.0]", java.util.Arrays.toString(new double[] {
                ((ArrayVariable) ctx.get("a")).getValueObj(0).getAsReal(), ((ArrayVariable) ctx.get("a")).getValueObj(1).getAsReal()}));
        FileValueType out = (FileValueType) ((ScalarVariable) ((AggregateVariable) ctx.get("Output Files"))
                .getMember("Book1")).getValueObj();
        // The output copy holds the written input and the recalculated formula: row 1 cell 2 is C2
        // = 5.0 and row 2 cell 2 is C3 = 10.0.
        try (org.apache.poi.ss.usermodel.Workbook wb = WorkbookFactory.create(new FileInputStream(out.getHandler().getResource()))) {
            assertEquals(5.0, wb.getSheet("Sheet1").getRow(1).getCell(2).getNumericCellValue());
            assertEquals(10.0, wb.getSheet("Sheet1").getRow(2).getCell(2).getNumericCellValue());
        }
    }

    @Test
    void runWithoutWorkbookOptionsProperty() throws Exception {
        DtModelManager model = editorModel(Files.createTempDirectory("xl").toFile());
        DtComponent c = model.getRootComponent();
        c.removeProperty(c.getPropertyByTag("workbook options")); // a model saved before the property
        assertEquals("3", real(run(model, "x=5"), "y"));
    }

    @Test
    void fileParametersAreImportedIntoAndExportedFromRanges() throws Exception {
        File dir = Files.createTempDirectory("xl").toFile();
        File data = new File(dir, "data.csv");
        Files.writeString(data.toPath(), "a,b\n1,2\n");
        DtModelManager model = editorModel(dir);
        DtComponent c = model.getRootComponent();
        ExcelEditor editor = open(c);
        DtScalarVariable in = DtModelManager.createScalarVariable("data", "com.elranex.datatype.File", 1, 1, null, null);
        ((FileValueType) in.getValueObj()).getHandler().setResourceName(data.getPath());
        DtScalarVariable out = DtModelManager.createScalarVariable("out", "com.elranex.datatype.File", 1, 2, null, null);
        editor.main.addNewParameter(in);
        editor.main.addNewParameter(out);
        // The CSV file is written into the sheet from D1, and the code-2 mapping reads D1:E2 back
        // into out. The expected text uses the platform line separator, so the round trip gives
        // a,b then 1,2.
        assertTrue(editor.main.addMapping(new ActionMapping(1, "data", "Book1", "Sheet1", "D1")));
        assertTrue(editor.main.addMapping(new ActionMapping(2, "out", "Book1", "Sheet1", "D1:E2")));
        editor.apply(false);
        Context ctx = run(model);
        assertEquals("a,b" + System.lineSeparator() + "1,2" + System.lineSeparator(), real(ctx, "out"));
    }

    @Test
    void handlerRewritesRenamedMappingAndValidateReportsInputMappedFromExcel() throws Exception {
        DtModelManager model = editorModel(Files.createTempDirectory("xl").toFile());
        DtComponent c = model.getRootComponent();
        DtVariable y = c.getParameter("y");
        // Renaming the parameter rewrites action1's parameter member to y2 without reopening the
        // editor.
        y.setName("y2");
        assertTrue(actions(c).contains("action1:Book1!Sheet1(B2) 2 y2"), actions(c));
        // Mode 1 makes y2 an input, so its code-2 mapping reads from Excel into an input, and
        // validation reports exactly that one warning.
        y.setMode(1);
        assertEquals("[WARNING Excel: Excel: A mapping is defined FROM Excel TO input parameter y2]",
                Launcher.validate(model).toString());
    }

    @Test
    void apiGivesTheEditorsMappings() throws Exception {
        File dir = Files.createTempDirectory("xl").toFile();
        DtModelManager model = Launcher.load(model(dir));
        DtComponent c = model.getRootComponent();
        ExcelAPI api = (ExcelAPI) c.getAPI();
        api.setWorkbook(book(dir));
        for (String[] m : MAPPINGS) {
            api.addMapping(m);
        }
        api.apply();
        // Mappings applied through the API must yield the same action string as the editor path,
        // and the workbook is registered under the name Book1.
        assertEquals(actions(editorModel(Files.createTempDirectory("xl").toFile()).getRootComponent()), actions(c));
        assertEquals("Book1", ((DtAggregateVariable) c.getParameter("workbooks")).getMemberList().get(0).getName());
    }

    @Test
    void failedCellWriteFailsTheRun() throws Exception {
        DtModelManager model = editorModel(Files.createTempDirectory("xl").toFile());
        AggregateVariable push = (AggregateVariable) ((AggregateVariable) model.getRootComponent().getPropertyByTag("actions")).getMember("action0");
        push.getScalarMember("sheet").getValueObj().setValue("Sheet9"); // x's cell, on a sheet the workbook lacks
        // The write to the missing sheet must fail the whole run with an RtException whose message
        // names the sheet.
        RtException e = assertThrows(RtException.class, () -> run(model, "x=5"));
        assertTrue(e.getMessage().contains("no worksheet Sheet9"), e.getMessage());
    }

    @Test
    void macroCannotRunWithoutSpreadsheetProgram() throws Exception {
        DtModelManager model = editorModel(Files.createTempDirectory("xl").toFile());
        DtAggregateVariable actions = (DtAggregateVariable) model.getRootComponent().getPropertyByTag("actions");
        // A macro action is assembled by hand: workbook, mapping FALSE, macro name, an empty
        // parameter and an empty arguments aggregate, appended after the four mapping actions.
        DtAggregateVariable macro = DtModelManager.createAggregateVariable("action4", 2, 1);
        for (String[] m : new String[][] {{"workbook", "Book1"}, {"mapping", "FALSE"}, {"macro", "Module1.Calc"},
                {"parameter", ""}}) {
            DtScalarVariable v = DtModelManager.createScalarVariable(m[0], "com.elranex.datatype.String", 2, 1, null, null);
            v.getValueObj().setValue(m[1]);
            macro.addMember(v);
        }
        macro.addMember(DtModelManager.createAggregateVariable("arguments", 2, 1));
        actions.addMember(macro);
        // The run must fail with an RtException saying the macro cannot run.
        RtException e = assertThrows(RtException.class, () -> run(model));
        assertTrue(e.getMessage().contains("Macro Module1.Calc cannot run"), e.getMessage());
    }

    @Test
    void preferencePanelSavesItsFourPreferences() throws Exception {
        assertTrue(new ExcelPrefEditor().apply());
        Properties p = HostHome.load("preferences/com.elranex.component.Excel");
        // The stored keys are sorted through a TreeSet, so the comparison does not depend on
        // Properties ordering; exactly these four keys must be written.
        assertEquals("[Abort loading empty rows, Default close option, Run auto macro, Save workbook as parameter]",
                new java.util.TreeSet<>(p.stringPropertyNames()).toString());
    }
}
