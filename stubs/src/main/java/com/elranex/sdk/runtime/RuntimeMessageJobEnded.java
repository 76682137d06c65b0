// Stand-in for the host's RuntimeMessageJobEnded message.
package com.elranex.sdk.runtime;

public class RuntimeMessageJobEnded extends RuntimeMessage {

    private String jobId;

    public RuntimeMessageJobEnded() {
    }

    public RuntimeMessageJobEnded(String jobId) {
        this.jobId = jobId;
    }

    public String getJobID() {
        return jobId;
    }
}
