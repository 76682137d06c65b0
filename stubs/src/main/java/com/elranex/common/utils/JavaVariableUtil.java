// Stand-in for the host's naming utility: a name made safe as a Java identifier.
package com.elranex.common.utils;

public class JavaVariableUtil {
    public static String asJavaName(String name) {
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            sb.append(Character.isJavaIdentifierPart(c) ? c : '_');
        }
        if (sb.length() == 0 || !Character.isJavaIdentifierStart(sb.charAt(0))) {
            sb.insert(0, '_');
        }
        return sb.toString();
    }
}
