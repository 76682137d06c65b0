// Stand-in for the host's general utilities.
package com.elranex.common;

public class Util {
    /** True when the text reads as a number. */
    public static boolean isNumber(String s) {
        try {
            Double.parseDouble(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
