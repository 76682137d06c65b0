// Stand-in for the host's build information: the host version that the parts' version gates accept.
package com.elranex.common;

public class BuildInfo {
    /** The stand-in host's version. */
    public static final String VERSION = "3.0.0";

    public int getMajorVersion() {
        return 3;
    }

    public String getVersion() {
        return VERSION;
    }
}
