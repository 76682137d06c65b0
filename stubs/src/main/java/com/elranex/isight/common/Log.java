// Stand-in for the iSIGHT client's log: a message at or below the debug level goes to the listener.
package com.elranex.isight.common;

public class Log {
    private static int debugLevel;
    private static LogListener listener;

    public static void setDebugLevel(int level) {
        debugLevel = level;
    }

    public static void setLogListener(LogListener l) {
        listener = l;
    }

    public static void log(int level, String message) {
        LogListener l = listener;
        if (l != null && level <= debugLevel) {
            l.logMessage(level, message);
        }
    }
}
