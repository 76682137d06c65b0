// Stand-in for the host's data import helpers: a delimited line split into its values, thousands separators taken out of a number.
package com.elranex.sdk.vars;

import java.util.ArrayList;
import java.util.List;

public class DataImporterUtils {
    /**
     * The values of a delimited line, trimmed; a value in double quotes may hold the delimiter ("" is a
     * quote). A space delimiter takes any run of blanks. Null when the line holds nothing.
     */
    public static String[] split(String line, char delim) {
        if (line == null || line.trim().isEmpty()) {
            return null;
        }
        boolean blanks = delim == ' ';
        String s = blanks ? line.trim() : line;
        List<String> values = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' && quoted && i + 1 < s.length() && s.charAt(i + 1) == '"') {
                cur.append('"');
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && (c == delim || blanks && Character.isWhitespace(c))) {
                values.add(cur.toString().trim());
                cur.setLength(0);
                while (blanks && i + 1 < s.length() && Character.isWhitespace(s.charAt(i + 1))) {
                    i++;
                }
            } else {
                cur.append(c);
            }
        }
        values.add(cur.toString().trim());
        return values.toArray(new String[0]);
    }

    /** A number without its thousands separators ("1,234.5" gives "1234.5"); other text as it is, trimmed. */
    public static String stripThousands(String s) {
        String t = s.trim();
        return t.matches("[+-]?\\d{1,3}(,\\d{3})+(\\.\\d*)?([eE][+-]?\\d+)?") ? t.replace(",", "") : t;
    }
}
