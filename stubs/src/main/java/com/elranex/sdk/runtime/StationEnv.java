// Stand-in for the host's station (the process that runs components): its runtime-message listeners.
package com.elranex.sdk.runtime;

import com.elranex.sdk.log.SysLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StationEnv {
    private final List<RuntimeMessageListener> listeners = new CopyOnWriteArrayList<>();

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
}
