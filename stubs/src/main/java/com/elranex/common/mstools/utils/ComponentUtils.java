// Stand-in for the host's office-component utilities.
package com.elranex.common.mstools.utils;

public class ComponentUtils {
    /** A cell or range reference without its absolute markers: "$B$2:$C$3" gives "B2:C3". */
    public static String getRange(String reference) {
        return reference.replace("$", "").trim();
    }

    /** A name may be a parameter's name: not blank, and no array brackets. */
    public static boolean validateParamName(String name) {
        return name.trim().length() > 0 && name.indexOf('[') < 0 && name.indexOf(']') < 0;
    }

    /** The parameter name for a file: its name without the extension, with '.', '[' and '%' made '_'. */
    public static String getValidFileName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        return base.replace('.', '_').replace('[', '_').replace('%', '_');
    }
}
