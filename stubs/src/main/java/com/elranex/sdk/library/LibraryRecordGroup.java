// Stand-in for the host's group of library records: the versions of one model.
package com.elranex.sdk.library;

import java.util.ArrayList;
import java.util.List;

public class LibraryRecordGroup implements Comparable<LibraryRecordGroup> {
    private final String path;
    private final List<LibraryRecord> versions = new ArrayList<>();

    public LibraryRecordGroup(String path) {
        this.path = path;
    }

    public String getFolderPathAndObjectName() {
        return path;
    }

    /** The versions, lowest first (the list itself). */
    public List<LibraryRecord> getVersionGroup() {
        return versions;
    }

    public int compareTo(LibraryRecordGroup o) {
        return path.compareTo(o.path);
    }

    @Override
    public String toString() {
        return path;
    }
}
