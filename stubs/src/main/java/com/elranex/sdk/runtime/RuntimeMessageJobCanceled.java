// Stand-in for the host's RuntimeMessageJobCanceled message.
package com.elranex.sdk.runtime;

public class RuntimeMessageJobCanceled extends RuntimeMessage {

    private String jobId;

    public RuntimeMessageJobCanceled() {
    }

    public RuntimeMessageJobCanceled(String jobId) {
        this.jobId = jobId;
    }

    public String getJobID() {
        return jobId;
    }
}
