// Stand-in for the host's access to its partner service.
package com.elranex.sdk.pse;

import com.elranex.stubs.HostHome;

import java.io.File;

public class SysPSE {
    /** The service over the folder the setting partners.dir names, else $HOST_HOME/partners. */
    public static PSE getPSE() {
        String dir = System.getProperty("partners.dir");
        return new PSE(dir != null ? new File(dir) : new File(HostHome.dir(), "partners"));
    }
}
