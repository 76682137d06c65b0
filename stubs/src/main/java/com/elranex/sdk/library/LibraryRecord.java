// Stand-in for the host's library record: one version of a model kept in the library (or a submodel's details).
package com.elranex.sdk.library;

import com.elranex.sdk.version.Version;

public class LibraryRecord implements Comparable<LibraryRecord> {
    private final String path;
    private final Version version;
    private final String id;
    private final String description;
    private final byte[] bytes;

    /** A record of the model at the folder path and name ("Folder/Name"), with its saved model (or null). */
    public LibraryRecord(String path, Version version, String id, String description, byte[] bytes) {
        this.path = path;
        this.version = version;
        this.id = id;
        this.description = description == null ? "" : description;
        this.bytes = bytes;
    }

    public String getFolderPathAndObjectName() {
        return path;
    }

    public String getObjectName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getName() {
        return getObjectName();
    }

    public Version getVersion() {
        return version;
    }

    public String getID() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    /** The saved model, as its file holds it; null unless it was fetched with its model. */
    public byte[] getBytes() {
        return bytes;
    }

    public int compareTo(LibraryRecord o) {
        return version.compareTo(o.version);
    }

    @Override
    public String toString() {
        return path + " " + version;
    }
}
