/*
 * Accepts only regular files whose names, compared without regard to case, begin with a given
 * prefix and end with a given suffix; main prints the matching names in the current directory.
 */
package com.elranex.component.pause.gui;

import java.io.File;
import java.io.FilenameFilter;

public class WildcardFilter implements FilenameFilter {

    private String mustStartWith;
    private String mustEndWith;
    public static final boolean DEBUGGING = false;

    public WildcardFilter(String startsWith, String endsWith) {
        // Both patterns are lower-cased once here, and a null argument throws
        // NullPointerException. With "cl" and ".java", a file named Clock.JAVA matches.
        mustStartWith = startsWith.toLowerCase();
        mustEndWith = endsWith.toLowerCase();
    }

    public boolean accept(File dir, String name) {
        File test = new File(dir, name);
        // Directories and names that do not exist in dir are rejected before any name test.
        if (!test.isFile()) {
            return false;
        }
        // Patterns are stored lower-cased, so compare case-insensitively
        String lowerName = name.toLowerCase();
        return lowerName.startsWith(mustStartWith) && lowerName.endsWith(mustEndWith);
    }

    public static void main(String args[]) {
        WildcardFilter filter = new WildcardFilter("cl", ".java");
        String[] files = new File(".").list(filter);
        for (int i = 0; i < files.length; i++) {
            System.out.println(files[i]);
        }
    } 
} // end of class
