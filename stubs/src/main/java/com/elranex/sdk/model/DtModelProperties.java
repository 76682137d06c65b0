// Stand-in for the host's model run settings: the stand-in runs each job in a fresh folder of its own.
package com.elranex.sdk.model;

public class DtModelProperties {
    /** The fixed run folder that the model names; none. */
    public String getModelRunDir() {
        return "";
    }

    public boolean isSubDirsEnabled() {
        return true;
    }
}
