// Stand-in for the host's office-program utilities: the spreadsheet stand-in (ExcelApplication) is always there.
package com.elranex.common.mstools.utils;

public class MSOfficeUtil {
    /** The extensions of spreadsheet workbooks. */
    public static final String[] EXCEL_EXT = {"xls", "xlsx", "xlsm", "xlsb", "xltx", "xltm", "xlam"};

    public static boolean isExcelInstalled() {
        return true;
    }
}
