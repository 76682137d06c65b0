// Stand-in for the host's product information.
package com.elranex.common;

public class VersionInfo {
    private static final VersionInfo INSTANCE = new VersionInfo();

    public static VersionInfo instance() {
        return INSTANCE;
    }

    public String getProductName() {
        return "Workflow host";
    }
}
