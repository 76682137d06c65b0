// Stand-in for the host's station (the process that runs components): its runtime-message listeners.
package com.elranex.sdk.runtime;

import com.elranex.sdk.log.SysLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StationEnv {
    private final List<RuntimeMessageListener> listeners = new CopyOnWriteArrayList<>();

    /** The kind of station; the stand-in runs components as the desktop's local station, type 0. */
    public int getStationType() {
        return 0;
    }

    public void addRuntimeMessageListener(RuntimeMessageListener l) {
        listeners.add(l);
    }

    public void removeRuntimeMessageListener(RuntimeMessageListener l) {
        listeners.remove(l);
    }

    /** Delivers a message to every listener. */
    public void post(RuntimeMessage message) {
        for (RuntimeMessageListener l : listeners) {
            try {
                l.runtimeMessageReceived(message);
            } catch (RtException e) {
                SysLog.log(3, e, "Runtime message listener failed");
            }
        }
    }

    /** The station's log is the system log. */
    public com.elranex.sdk.log.Log getStationLog() {
        return SysLog.getLog();
    }
}
