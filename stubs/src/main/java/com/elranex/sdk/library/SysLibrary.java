// Stand-in for the host's model library: a folder of saved models, each version at <folder path>/<name>/<version>.xml.
package com.elranex.sdk.library;

import com.elranex.library.exception.AccessControlException;
import com.elranex.library.exception.LibraryObjectNotFoundException;
import com.elranex.sdk.version.Version;
import com.elranex.stubs.HostHome;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SysLibrary {
    private final File root;

    public SysLibrary(File root) {
        this.root = root;
    }

    /** The library: the folder the setting library.dir names, else $HOST_HOME/library. */
    public static SysLibrary getLibrary() {
        String dir = System.getProperty("library.dir");
        return new SysLibrary(dir != null ? new File(dir) : new File(HostHome.dir(), "library"));
    }

    public File getRoot() {
        return root;
    }

    /** Every model of the library, a group of its versions each, by path. */
    public List<LibraryRecordGroup> getModelList() {
        List<LibraryRecordGroup> groups = new ArrayList<>();
        collect(root, "", groups);
        Collections.sort(groups);
        return groups;
    }

    private void collect(File dir, String path, List<LibraryRecordGroup> groups) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        LibraryRecordGroup group = new LibraryRecordGroup(path);
        for (File f : files) {
            if (f.isDirectory()) {
                collect(f, path.isEmpty() ? f.getName() : path + "/" + f.getName(), groups);
            } else if (f.getName().matches("\\d[\\d.]*\\.xml")) {
                Version v = Version.create(f.getName().substring(0, f.getName().length() - 4));
                group.getVersionGroup().add(new LibraryRecord(path, v, path + ":" + v, null, null));
            }
        }
        if (!group.getVersionGroup().isEmpty()) {
            Collections.sort(group.getVersionGroup());
            groups.add(group);
        }
    }

    /** The model at the path in that version (LATEST: the highest); loadModel also reads the saved model. */
    public LibraryRecord fetch(String path, Version version, boolean loadModel) {
        LibraryRecord found = null;
        for (LibraryRecordGroup g : getModelList()) {
            if (g.getFolderPathAndObjectName().equals(path)) {
                for (LibraryRecord r : g.getVersionGroup()) {
                    if (version.equals(Version.LATEST) || r.getVersion().equals(version)) {
                        found = r;
                    }
                }
            }
        }
        if (found == null) {
            throw new LibraryObjectNotFoundException("The library has no model " + path + " version "
                    + (version.equals(Version.LATEST) ? "latest" : version));
        }
        File f = new File(root, path + "/" + found.getVersion() + ".xml");
        if (!f.canRead()) {
            throw new AccessControlException("Cannot read " + f);
        }
        try {
            return new LibraryRecord(path, found.getVersion(), found.getID(), null,
                    loadModel ? Files.readAllBytes(f.toPath()) : null);
        } catch (IOException e) {
            throw new AccessControlException("Cannot read " + f + ": " + e.getMessage());
        }
    }
}
