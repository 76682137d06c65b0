// Stand-in for the host's spreadsheet program (an Excel process driven by COM): holds the open ExcelWorkbooks; runs no macros.
package com.elranex.common.mstools.excel;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.runtime.RtException;

import java.util.ArrayList;
import java.util.List;

public class ExcelApplication {
    private static ExcelApplication shared;

    private final List<ExcelWorkbook> workbooks = new ArrayList<>();
    private boolean running = true;
    private int reuseCount;

    /** Starts the program, with its window shown or not (the stand-in has no window). */
    public ExcelApplication(boolean visible) {
    }

    /** The application that components share; a new one once the last was released. */
    public static synchronized ExcelApplication getSharedApplication() {
        if (shared == null) {
            shared = new ExcelApplication(false);
        }
        return shared;
    }

    public boolean isRunning() {
        return running;
    }

    /** Shows or hides the program's window; the stand-in has none. */
    public void setVisible(Boolean visible) {
    }

    public int getReuseCount() {
        return reuseCount;
    }

    public void incrementReuseCount() {
        reuseCount++;
    }

    /** A message of the program at its start; none here. */
    public String getMessage() {
        return null;
    }

    public int getMessageType() {
        return 0;
    }

    /** The program's version; none is known for the stand-in. */
    public String getVersion() {
        return null;
    }

    public synchronized int getWorkbookCount() {
        return workbooks.size();
    }

    /** Brings the workbook to the front; the stand-in shows none, and works on any open workbook alike. */
    public void activateWorkbook(ExcelWorkbook workbook) {
    }

    /**
     * Runs a macro: args[0] is its name, the rest its arguments. Macros are code of the spreadsheet
     * program itself, which the stand-in does not have, so every call fails.
     */
    public String runMacro(Object[] args) throws RtException {
        throw new RtException(new IString(ExcelApplication.class, 0,
                "Macro {0} cannot run: no spreadsheet program is available to run workbook macros",
                args.length > 0 ? args[0] : ""));
    }

    /** Closes every open workbook without saving and ends the program. */
    public void quit() {
        List<ExcelWorkbook> open;
        synchronized (this) {
            open = new ArrayList<>(workbooks);
        }
        for (ExcelWorkbook wb : open) {
            wb.closeWorkbook(false);
        }
        running = false;
    }

    /** Lets go of the program; the shared application is started anew on its next use. */
    public void releaseExcel() {
        synchronized (ExcelApplication.class) {
            if (shared == this) {
                shared = null;
            }
        }
    }

    public void releaseExcel(boolean force) {
        releaseExcel();
    }

    synchronized void opened(ExcelWorkbook workbook) {
        workbooks.add(workbook);
    }

    synchronized void closed(ExcelWorkbook workbook) {
        workbooks.remove(workbook);
    }
}
