// Stand-in for the host's workbook open in the spreadsheet program, on Apache POI: cells, ranges, names, recalculation, copies.
package com.elranex.common.mstools.excel;

import com.elranex.common.mstools.utils.MSOfficeException;
import com.elranex.common.mstools.utils.Macro;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.preferences.PreferencesMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;

public class ExcelWorkbook {
    /** Reading a sheet stops after this many empty rows in a row when the Excel preference asks for it. */
    private static final int MAX_EMPTY_ROWS = 30;
    private static final String PREF_SUBSYSTEM = "component-com.elranex.component.Excel";
    private static final String PREF_ABORT_EMPTY_ROWS = "Abort loading empty rows";
    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

    static {
        // POI logs through the Log4j API: its simple logger (errors only), rather than a warning that no logger is set up
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
    }

    private final File file;
    private final String key;
    private final ExcelApplication excel;
    private final Workbook workbook;
    private final FormulaEvaluator evaluator;
    private boolean active = true;
    private boolean autoCalculate = true;
    /** True while formula results may be out of date (after a change, and at opening). */
    private boolean dirty = true;
    private boolean truncated;
    private int closeOption;
    private HashMap<String, String> namedCells = new HashMap<>();

    /** A workbook path longer than the spreadsheet program accepts. */
    public static class TooLongExcelFilePathException extends SDKException {
        public TooLongExcelFilePathException(String message) {
            super(message);
        }
    }

    /** Opens the workbook file in the application. */
    public ExcelWorkbook(File file, String key, ExcelApplication excel) throws SDKException {
        this.file = file;
        this.key = key;
        this.excel = excel;
        try (InputStream in = new FileInputStream(file)) {
            workbook = WorkbookFactory.create(in);
        } catch (Exception e) {
            throw new SDKException(e, "Cannot open workbook " + file + ": " + e.getMessage());
        }
        evaluator = workbook.getCreationHelper().createFormulaEvaluator();
        namedCellsSetup();
        excel.opened(this);
    }

    public String getKey() {
        return key;
    }

    public File getWorkbookFile() {
        return file;
    }

    public ExcelApplication getExcelApplication() {
        return excel;
    }

    public boolean isActive() {
        return active && excel.isRunning();
    }

    public int getCloseOption() {
        return closeOption;
    }

    public void setCloseOption(int closeOption) {
        this.closeOption = closeOption;
    }

    /** Alerts of the program while it works on the workbook; the stand-in shows none. */
    public void enableWarnings(boolean enable) {
    }

    /** Marks the workbook saved, so that closing it asks nothing; the stand-in never asks. */
    public void setSaved(boolean saved) {
    }

    // ---- cell addresses

    /** The 1-based column of a cell reference such as "B2" or "$B$2". */
    public static int getExcelColumn(String cell) {
        return new CellReference(cell.trim()).getCol() + 1;
    }

    /** The 1-based row of a cell reference such as "B2" or "$B$2". */
    public static int getExcelRow(String cell) {
        return new CellReference(cell.trim()).getRow() + 1;
    }

    // ---- sheets and cells

    public ArrayList<String> getWorksheetNames() {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
            names.add(workbook.getSheetName(i));
        }
        return names;
    }

    private Sheet sheet(String name) throws MSOfficeException {
        Sheet s = workbook.getSheet(name);
        if (s == null) {
            throw new MSOfficeException("Workbook " + file.getName() + " has no worksheet " + name);
        }
        return s;
    }

    private Sheet existingSheet(String name) {
        try {
            return sheet(name);
        } catch (MSOfficeException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** The rows and columns of the sheet's used range, counted from A1 (at least one of each). */
    public int[] getUsedRange(int sheetIndex) {
        Sheet s = workbook.getSheetAt(sheetIndex);
        int cols = 0;
        for (Row r : s) {
            cols = Math.max(cols, r.getLastCellNum());
        }
        // as in the program, the used range of an empty sheet is its first cell
        return new int[] {Math.max(1, s.getLastRowNum() + 1), Math.max(1, cols)};
    }

    /** The text of a cell (1-based column and row): a number plainly written, a formula's result. */
    public String getCellValue(String sheetName, int column, int row) throws MSOfficeException {
        recalculateIfDue();
        return text(sheet(sheetName), row - 1, column - 1);
    }

    /** Sets a cell (1-based column and row) as the program does with typed text: a number, a formula, TRUE/FALSE, or text. */
    public void setCellValue(String sheetName, String value, int column, int row) throws MSOfficeException {
        Sheet s = sheet(sheetName);
        Row r = s.getRow(row - 1) != null ? s.getRow(row - 1) : s.createRow(row - 1);
        Cell c = r.getCell(column - 1) != null ? r.getCell(column - 1) : r.createCell(column - 1);
        String v = value == null ? "" : value;
        try {
            if (v.isEmpty()) {
                c.setBlank();
            } else if (v.startsWith("=") && v.length() > 1) {
                c.setCellFormula(v.substring(1));
            } else if (NUMBER.matcher(v.trim()).matches()) {
                c.setCellValue(Double.parseDouble(v.trim()));
            } else if (v.equalsIgnoreCase("TRUE") || v.equalsIgnoreCase("FALSE")) {
                c.setCellValue(Boolean.parseBoolean(v));
            } else {
                c.setCellValue(v);
            }
        } catch (RuntimeException e) {
            throw new MSOfficeException(e, "Cannot set " + new CellReference(row - 1, column - 1).formatAsString()
                    + " of " + sheetName + " to " + v + ": " + e.getMessage());
        }
        evaluator.notifyUpdateCell(c);
        dirty = true;
    }

    /** The whole used range of the sheet. */
    public String[][] getCellsSnapshot(String sheetName) {
        return getCellsSnapshot(workbook.getSheetIndex(existingSheet(sheetName)), -1, -1);
    }

    /** The used range of the sheet at the index. */
    public String[][] getCellsSnapshot(int sheetIndex) {
        return getCellsSnapshot(sheetIndex, -1, -1);
    }

    /**
     * The used range of the sheet at the index, at most maxRows rows and maxColumns columns (-1: all).
     * With the Excel preference "Abort loading empty rows", reading stops after 30 empty rows in a row
     * and isTruncated tells so.
     */
    public String[][] getCellsSnapshot(int sheetIndex, int maxRows, int maxColumns) {
        recalculateIfDue();
        truncated = false;
        Sheet s = workbook.getSheetAt(sheetIndex);
        int[] used = getUsedRange(sheetIndex);
        int rows = maxRows < 0 ? used[0] : Math.min(used[0], maxRows);
        int cols = maxColumns < 0 ? used[1] : Math.min(used[1], maxColumns);
        boolean abort = abortOnEmptyRows();
        ArrayList<String[]> data = new ArrayList<>();
        int empty = 0;
        for (int i = 0; i < rows; i++) {
            String[] line = new String[cols];
            boolean blank = true;
            for (int j = 0; j < cols; j++) {
                line[j] = text(s, i, j);
                blank &= line[j].isEmpty();
            }
            data.add(line);
            empty = blank ? empty + 1 : 0;
            if (abort && empty >= MAX_EMPTY_ROWS && i < rows - 1) {
                truncated = true;
                break;
            }
        }
        return data.toArray(new String[0][]);
    }

    /** The cells of a block of the sheet starting at firstCell, rows by columns. */
    public String[][] getCellsSnapshot(String sheetName, String firstCell, String lastCell, int rows, int columns) {
        recalculateIfDue();
        Sheet s = existingSheet(sheetName);
        int row0 = getExcelRow(firstCell) - 1;
        int col0 = getExcelColumn(firstCell) - 1;
        String[][] data = new String[rows][columns];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                data[i][j] = text(s, row0 + i, col0 + j);
            }
        }
        return data;
    }

    /** True when the last snapshot stopped at empty rows. */
    public boolean isTruncated() {
        return truncated;
    }

    private static boolean abortOnEmptyRows() {
        String saved = PreferencesMgr.get(PREF_SUBSYSTEM, PREF_ABORT_EMPTY_ROWS);
        if (saved != null) {
            return Boolean.parseBoolean(saved);
        }
        try {
            return MetaModelManager.instance().lookupMetaModel("com.elranex.component.Excel").getPreferences()
                    .getPreference(PREF_ABORT_EMPTY_ROWS).getAsBoolean();
        } catch (Exception e) {
            return false;
        }
    }

    private String text(Sheet s, int row, int col) {
        Row r = s.getRow(row);
        Cell c = r == null ? null : r.getCell(col);
        if (c == null) {
            return "";
        }
        CellType type = c.getCellType() == CellType.FORMULA ? c.getCachedFormulaResultType() : c.getCellType();
        switch (type) {
            case NUMERIC:
                return number(c.getNumericCellValue());
            case BOOLEAN:
                return c.getBooleanCellValue() ? "TRUE" : "FALSE";
            case ERROR:
                return FormulaError.forInt(c.getErrorCellValue()).getString();
            case STRING:
                return c.getStringCellValue();
            default:
                return "";
        }
    }

    private static String number(double d) {
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            return Double.toString(d);
        }
        String plain = BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
        return plain.length() > 20 ? Double.toString(d) : plain;
    }

    // ---- calculation

    /** With automatic calculation on, formulas are recalculated after each change; off, they keep their last results. */
    public void setAutoCalculate(boolean on) {
        autoCalculate = on;
        recalculateIfDue();
    }

    private void recalculateIfDue() {
        if (!autoCalculate || !dirty) {
            return;
        }
        evaluator.clearAllCachedResultValues();
        for (Sheet s : workbook) {
            for (Row r : s) {
                for (Cell c : r) {
                    if (c.getCellType() == CellType.FORMULA) {
                        try {
                            evaluator.evaluateFormulaCell(c);
                        } catch (RuntimeException e) {
                            // a function the engine lacks keeps the result last saved
                        }
                    }
                }
            }
        }
        dirty = false;
    }

    // ---- names

    /** Reads the workbook's names of cells and ranges: name to "=Sheet!$A$1:$B$2". */
    public void namedCellsSetup() {
        HashMap<String, String> names = new HashMap<>();
        for (Name n : workbook.getAllNames()) {
            try {
                String ref = n.getRefersToFormula();
                if (n.isFunctionName() || ref == null || !ref.contains("!")) {
                    continue;
                }
                new AreaReference(ref, workbook.getSpreadsheetVersion());
                names.put(n.getNameName(), "=" + ref);
            } catch (RuntimeException e) {
                // not a reference to cells
            }
        }
        namedCells = names;
    }

    public HashMap<String, String> getNamedCells() {
        return new HashMap<>(namedCells);
    }

    /** The names whose first cell holds a formula. */
    public Collection<String> getNamedCellsWithFormulas() {
        ArrayList<String> result = new ArrayList<>();
        for (Map.Entry<String, String> e : namedCells.entrySet()) {
            CellReference first = new AreaReference(e.getValue().substring(1), workbook.getSpreadsheetVersion())
                    .getFirstCell();
            Sheet s = workbook.getSheet(first.getSheetName());
            Row r = s == null ? null : s.getRow(first.getRow());
            Cell c = r == null ? null : r.getCell(first.getCol());
            if (c != null && c.getCellType() == CellType.FORMULA) {
                result.add(e.getKey());
            }
        }
        return result;
    }

    /** What a name refers to, as "=Sheet!$A$1:$B$2". */
    public String getRangeValueFromRangeName(String name) throws MSOfficeException {
        String ref = namedCells.get(name);
        if (ref == null) {
            throw new MSOfficeException("Workbook " + file.getName() + " has no name " + name);
        }
        return ref;
    }

    // ---- macros

    /** The public Sub and Function procedures of the workbook's macro modules. */
    public Vector<Object> macroSetup() {
        return Macro.readMacros(file);
    }

    // ---- saving and closing

    /** Saves a copy of the workbook; a relative name lies beside the workbook's file. */
    public void saveCopyAs(String fileName) throws MSOfficeException {
        File target = new File(fileName);
        if (!target.isAbsolute()) {
            target = new File(file.getAbsoluteFile().getParentFile(), fileName);
        }
        recalculateIfDue();
        try (OutputStream out = new FileOutputStream(target)) {
            workbook.write(out);
        } catch (Exception e) {
            throw new MSOfficeException(e, "Cannot save a copy of " + file.getName() + " as " + target + ": " + e.getMessage());
        }
    }

    /** Closes the workbook, saving it to its file first if asked; null, or what went wrong. */
    public String closeWorkbook(boolean saveChanges) {
        if (!active) {
            return null;
        }
        String error = null;
        if (saveChanges) {
            try {
                saveCopyAs(file.getAbsolutePath());
            } catch (MSOfficeException e) {
                error = e.getMessage();
            }
        }
        try {
            workbook.close();
        } catch (Exception e) {
            error = e.getMessage();
        }
        active = false;
        excel.closed(this);
        return error;
    }

    /** Ends the application that holds the workbook. */
    public void quit() {
        excel.quit();
    }
}
