// Stand-in for the host's settings of the "new parameter" dialog of a parameter chooser.
package com.elranex.desktop.sdk.gui;

import java.util.List;

public class NewVariableConfiguration {
    private String name = "parameter";
    private String datatype = "com.elranex.datatype.Real";
    private int mode = 1;
    private int structure = 1;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    private int role = 1;

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getStructure() {
        return structure;
    }

    public void setStructure(int structure) {
        this.structure = structure;
    }

    /** What the dialog lets the user change; the stand-in's dialog shows the name only. */
    public void setModeEditable(boolean editable) {
    }

    public void setDatatypeEditable(boolean editable) {
    }

    public void setStructureEditable(boolean editable) {
    }

    public void setNameEditable(boolean editable) {
    }

    public void setShowSaveToDB(boolean show) {
    }

    public void setSaveToDB(boolean saveToDB) {
    }

    /** The stand-in's dialog shows no display name or units. */
    public void setShowDisplayName(boolean show) {
    }

    public void setUnitEditable(boolean editable) {
    }

    public void setShowStructure(boolean show) {
    }

    public void setAllowedDatatypes(List<String> datatypes) {
    }

    public void setAllowedDims(int[] dims) {
    }

    public void setAllowedModes(int[] modes) {
    }

    public void setAllowedStructures(int[] structures) {
    }

    public void setArrayResizable(boolean resizable) {
    }

    public void setArrayResizeAllowed(boolean allowed) {
    }
}
