// Stand-in for the host's RuntimeMessageTimeout message.
package com.elranex.sdk.runtime;

public class RuntimeMessageTimeout extends RuntimeMessage {

    private RuntimeEnv runtimeEnv;

    public RuntimeMessageTimeout() {
    }

    /** The run that timed out. */
    public RuntimeMessageTimeout(RuntimeEnv runtimeEnv) {
        this.runtimeEnv = runtimeEnv;
    }

    public RuntimeEnv getRuntimeEnv() {
        return runtimeEnv;
    }
}
