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
}
