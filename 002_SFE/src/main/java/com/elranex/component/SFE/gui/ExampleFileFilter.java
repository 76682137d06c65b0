/*
 * Lets a file chooser show directories, so the user can browse, and files whose text after the
 * last dot matches an added extension, ignoring case; the chooser shows the description set here.
 */
package com.elranex.component.SFE.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that accepts directories and files with one of the added extensions
 * (compared without case).
 */
public class ExampleFileFilter extends FileFilter {

    private List extensions = new ArrayList();
    private String description = null;

    public void addExtension(String extension) {
        extensions.add(extension.toLowerCase());
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        String name = f.getName().toLowerCase();
        int dot = name.lastIndexOf('.');
        // A name with no dot is rejected, and "a.tar.GZ" is checked as "gz".
        return dot != -1 && extensions.contains(name.substring(dot + 1));
    }

    public String getDescription() {
        return description;
    }
}
