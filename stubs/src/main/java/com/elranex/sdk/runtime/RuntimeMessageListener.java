// Stand-in for the host's listener of runtime messages.
package com.elranex.sdk.runtime;

public interface RuntimeMessageListener {
    void runtimeMessageReceived(RuntimeMessage message) throws RtException;
}
