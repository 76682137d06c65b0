// Stand-in for the host's library folder.
package com.elranex.library.component;

public class FolderObject {
    private final String path;

    public FolderObject(String path) {
        this.path = path;
    }

    /** The folder's path in the library ("" for its top). */
    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
