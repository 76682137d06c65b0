// Stand-in for the host's office-component utilities.
package com.elranex.common.mstools.utils;

public class ComponentUtils {
    /** A cell or range reference without its absolute markers: "$B$2:$C$3" gives "B2:C3". */
    public static String getRange(String reference) {
        return reference.replace("$", "").trim();
    }
}
