// Stand-in for the host's station configuration: settings are system properties, the install folder is the host folder.
package com.elranex.sdk.pse;

import com.elranex.stubs.HostHome;

public class FiperConfig {
    public String getProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    public SearchPath getInstallPath() {
        return new SearchPath(HostHome.dir());
    }

    /** The folders where configuration files are looked up: the install folder. */
    public SearchPath getConfigPath() {
        return getInstallPath();
    }
}
