// Stand-in for the host's station-side system access: the station's configuration.
package com.elranex.sdk.pse;

public class SysFiper {
    private static final FiperConfig CONFIG = new FiperConfig();

    public static FiperConfig getFiperConfig() {
        return CONFIG;
    }
}
