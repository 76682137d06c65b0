// Stand-in for the host's number text conversions.
package com.elranex.common.i18n;

public class NumberUtils {
    public static boolean isNumber(String s) {
        try {
            getDoubleFromString(s);
            return true;
        } catch (java.text.ParseException | NullPointerException e) {
            return false;
        }
    }

    public static double getDoubleFromString(String s) throws java.text.ParseException {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            throw new java.text.ParseException("Not a number: " + s, 0);
        }
    }

    /** The number without a needless fraction or exponent ("3", "2.5"); the flag (grouping) is not applied. */
    public static String doubleToString(double d, boolean grouping) {
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            return Double.toString(d);
        }
        String plain = java.math.BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
        return plain.length() > 20 ? Double.toString(d) : plain;
    }

    /** The number given as text written for display, as doubleToString writes it; other text unchanged. */
    public static String getFormattedDisplayString(String s) {
        return isNumber(s) ? doubleToString(Double.parseDouble(s.trim()), false) : s;
    }

    public static String doubleToString(double d) {
        return Double.toString(d);
    }
}
