// Stand-in for the host's settings of its File parameter wizard: the mode a new parameter gets and which steps are skipped.
package com.elranex.common.gui.beans;

public class FileParameterWizardDataModel {
    private int defaultMode = 1;
    private boolean skipMode;
    private boolean skipStruct;

    /** The new parameter's mode: 1 input, 2 output. */
    public void setDefaultMode(int mode) {
        defaultMode = mode;
    }

    public int getDefaultMode() {
        return defaultMode;
    }

    /** Whether the mode is not asked (the default mode is taken). */
    public void setSkipMode(boolean skip) {
        skipMode = skip;
    }

    public boolean isSkipMode() {
        return skipMode;
    }

    /** Whether the structure is not asked (the stand-in makes scalar parameters only). */
    public void setSkipStruct(boolean skip) {
        skipStruct = skip;
    }
}
