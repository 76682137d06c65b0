// Stand-in for the host's event of a change of a result set's status.
package com.elranex.sdk.frapi.event;

public class ResultStatusEvent {
    /** The result set holds every row that it will. */
    public static final int COMPLETE = 1;

    private final int status;

    public ResultStatusEvent(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
