// Stand-in for the host's process-wide run-time settings: the local working folder.
package com.elranex.sdk.runtime;

import com.elranex.stubs.HostHome;

import java.io.File;

public class SysRuntime {
    /** The folder for local working copies, under the host folder. */
    public static File getRuntimeLocalDir() {
        File dir = new File(HostHome.dir(), "local");
        dir.mkdirs();
        return dir;
    }
}
