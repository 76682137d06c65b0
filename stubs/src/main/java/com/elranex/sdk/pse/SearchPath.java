// Stand-in for the host's search path: folders in which a relative path is looked up.
package com.elranex.sdk.pse;

import java.io.File;

public class SearchPath {
    private final File[] dirs;

    public SearchPath(File... dirs) {
        this.dirs = dirs;
    }

    /** The first existing file of that relative path, or null. */
    public File find(String relativePath) {
        for (File d : dirs) {
            File f = new File(d, relativePath);
            if (f.exists()) {
                return f;
            }
        }
        return null;
    }

    /** The files in the folders whose names match the pattern ('*' any text), in folder order. */
    public java.util.Collection<File> findAll(String pattern) {
        java.util.List<File> found = new java.util.ArrayList<>();
        String regex = java.util.regex.Pattern.quote(pattern).replace("*", "\\E.*\\Q");
        for (File d : dirs) {
            File[] files = d.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].getName().matches(regex)) {
                    found.add(files[i]);
                }
            }
        }
        return found;
    }
}
