// Stand-in for the iSIGHT client's log listener.
package com.elranex.isight.common;

public interface LogListener {
    void logMessage(int level, String message);
}
