// Stand-in for the host's file chooser filter: folders and files with the given extension.
package com.elranex.common;

import java.io.File;
import javax.swing.filechooser.FileFilter;

public class FileExtensionFilter extends FileFilter {
    private final String extension;
    private String description;

    public FileExtensionFilter(String extension) {
        this.extension = extension;
        this.description = "*." + extension;
    }

    /** A filter of several extensions, kept as "xls;xlsx". */
    public FileExtensionFilter(String[] extensions) {
        this(String.join(";", extensions));
    }

    /** A filter of several extensions with its description. */
    public FileExtensionFilter(String[] extensions, String description) {
        this(extensions);
        this.description = description;
    }

    public boolean accept(File f) {
        for (String ext : extension.split(";")) {
            if (f.getName().toLowerCase().endsWith("." + ext.toLowerCase())) {
                return true;
            }
        }
        return f.isDirectory();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
