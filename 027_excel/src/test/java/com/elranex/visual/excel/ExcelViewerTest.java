/*
 * Tests the Excel Viewer, whose viewers share the static field ExcelViewer.excel. One test checks
 * that the editor rejects operating systems other than Windows, and is skipped on Windows. Another
 * builds the context of a finished run by hand, with Output Files.Book1 pointing at a one-cell
 * workbook, passes it in through a ResultProvider and expects one open workbook. Disposing the
 * viewers must leave the shared field null, including when two viewers are disposed one after the
 * other.
 */
package com.elranex.visual.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.elranex.sdk.frapi.ComponentDescriptor;
import com.elranex.sdk.frapi.ResultProvider;
import com.elranex.sdk.frapi.ResultRequest;
import com.elranex.sdk.frapi.VariableDescriptor;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.vars.FileValueType;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class ExcelViewerTest {
    @Test
    void editorRefusesOtherOperatingSystemsThanWindows() {
        // assumeFalse skips the test on Windows instead of failing it.
        assumeFalse(System.getProperty("os.name").toLowerCase().startsWith("windows"));
        assertEquals("The Excel Viewer can only be used on a Windows operating system",
                new ExcelViewerEditor().validate(null, false));
    }

    @Test
    void viewerOpensEachOutputWorkbookOfAFinishedRun() throws Exception {
        // A real one-cell .xlsx file is written, so the viewer has a workbook to open.
        File book = Files.createTempFile("Book1-Out", ".xlsx").toFile();
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(book)) {
            wb.createSheet("Sheet1").createRow(0).createCell(0).setCellValue(3);
            wb.write(out);
        }
        // the context of a finished run of an Excel component: Output Files.Book1 holds the saved workbook
        DtAggregateVariable outputs = DtModelManager.createAggregateVariable("Output Files", 1, 2);
        DtScalarVariable book1 = DtModelManager.createScalarVariable("Book1", "com.elranex.datatype.File", 1, 2, null, null);
        ((FileValueType) book1.getValueObj()).getHandler().setResourceName(book.getPath());
        outputs.addMember(book1);
        Context run = new Context();
        run.add(outputs);
        // The request names the single variable by its dotted path within the run context.
        ResultProvider provider = new ResultProvider(new ResultRequest(
                new ComponentDescriptor(List.of(new VariableDescriptor("Output Files.Book1")))));
        provider.addRun(run);

        ExcelViewer viewer = new ExcelViewer(null);
        // Setting the provider opens the one output workbook of the run.
        viewer.setResultProvider(provider);
        assertEquals(1, ExcelViewer.excel.getWorkbookCount());
        // Disposing the last viewer leaves the shared field null.
        viewer.dispose();
        assertNull(ExcelViewer.excel);
    }

    @Test
    void secondViewerClosesAfterTheFirstHasQuitTheSharedProgram() throws Exception {
        ExcelViewer first = new ExcelViewer(null);
        ExcelViewer second = new ExcelViewer(null);
        // After the first viewer is disposed, disposing the second must still succeed and leave
        // the field null.
        first.dispose();
        second.dispose();
        assertNull(ExcelViewer.excel);
    }
}
