// Stand-in for the host's version number (major.minor.patch), compared part by part.
package com.elranex.sdk.version;

import java.util.Arrays;

public class Version implements Comparable<Version> {
    /** The newest version of whatever is asked for. */
    public static final Version LATEST = new Version(new int[] {Integer.MAX_VALUE});

    private final int[] parts;

    private Version(int[] parts) {
        this.parts = parts;
    }

    public static Version create(String text) {
        String[] s = text.trim().split("\\.");
        int[] p = new int[s.length];
        for (int i = 0; i < s.length; i++) {
            p[i] = Integer.parseInt(s[i].replaceAll("\\D.*", "").isEmpty() ? "0" : s[i].replaceAll("\\D.*", ""));
        }
        return new Version(p);
    }

    public int getMajorVersionNumber() {
        return parts[0];
    }

    public int getMinorVersionNumber() {
        return parts.length > 1 ? parts[1] : 0;
    }

    public int compareTo(Version o) {
        for (int i = 0; i < Math.max(parts.length, o.parts.length); i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < o.parts.length ? o.parts[i] : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(parts);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int p : parts) {
            sb.append(sb.length() == 0 ? "" : ".").append(p);
        }
        return sb.toString();
    }
}
