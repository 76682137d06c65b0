// Stand-in for the host's message to running components (job ended, cancelled, timed out).
package com.elranex.sdk.runtime;

public class RuntimeMessage {
    public static final int JOB_CANCELED = 1;
    public static final int TIMEOUT = 2;
    public static final int JOB_ENDED = 3;

    /** The message's kind: 1 job cancelled, 2 timed out, 3 job ended. */
    public int getType() {
        return this instanceof RuntimeMessageJobCanceled ? JOB_CANCELED
                : this instanceof RuntimeMessageTimeout ? TIMEOUT : JOB_ENDED;
    }
}
