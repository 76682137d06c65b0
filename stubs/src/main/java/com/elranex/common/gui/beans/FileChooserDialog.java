// Stand-in for the host's file chooser: a Swing file chooser that takes and gives file names.
package com.elranex.common.gui.beans;

import java.io.File;

import javax.swing.JFileChooser;

public class FileChooserDialog extends JFileChooser {
    /** @param directories whether folders rather than files are chosen */
    public FileChooserDialog(boolean directories) {
        setFileSelectionMode(directories ? DIRECTORIES_ONLY : FILES_ONLY);
    }

    public void setSelectedFileName(String name) {
        if (name != null && !name.isEmpty()) {
            setSelectedFile(new File(name));
        }
    }

    public String getSelectedFileName() {
        File f = getSelectedFile();
        return f == null ? "" : f.getPath();
    }
}
