// Stand-in for the host's process-wide run-time settings: the local working folder.
package com.elranex.sdk.runtime;

import com.elranex.stubs.HostHome;

import java.io.File;

public class SysRuntime {
    /** The run that the job engine executes on this thread. */
    static final ThreadLocal<RuntimeEnv> CURRENT = new ThreadLocal<>();

    /** The run environment of the component run going on in this thread, or null. */
    public static RuntimeEnv getRuntimeEnv() {
        return CURRENT.get();
    }

    /** The folder for local working copies, under the host folder. */
    public static File getRuntimeLocalDir() {
        File dir = new File(HostHome.dir(), "local");
        dir.mkdirs();
        return dir;
    }
}
