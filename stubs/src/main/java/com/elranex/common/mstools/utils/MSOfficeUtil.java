// Stand-in for the host's office-program utilities: the spreadsheet stand-in (ExcelApplication) is always there.
package com.elranex.common.mstools.utils;

public class MSOfficeUtil {
    /** The extensions of spreadsheet workbooks. */
    public static final String[] EXCEL_EXT = {"xls", "xlsx", "xlsm", "xlsb", "xltx", "xltm", "xlam"};

    /** The extensions of word-processor documents. */
    public static final String[] WORD_EXT = {"doc", "docx", "docm", "dot", "dotx", "dotm", "rtf"};

    /** True for a word-processor document's extension, with or without its dot (".docx", "doc"). */
    public static boolean isWordExtension(String extension) {
        String ext = extension.startsWith(".") ? extension.substring(1) : extension;
        for (String e : WORD_EXT) {
            if (e.equalsIgnoreCase(ext)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isExcelInstalled() {
        return true;
    }
}
