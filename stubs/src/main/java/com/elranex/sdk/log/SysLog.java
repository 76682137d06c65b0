// Stand-in for the host's system log: one Log on standard error.
package com.elranex.sdk.log;

public class SysLog {
    private static final Log LOG = new Log(System.err);

    public static Log getLog() {
        return LOG;
    }

    public static void log(int level, Object message) {
        LOG.log(level, message);
    }

    public static void log(int level, Throwable t, Object message) {
        LOG.log(level, t, message);
    }

    public static void logDebug(Object message) {
        LOG.logDebug(message);
    }

    public static void logInfo(Object message) {
        LOG.logInfo(message);
    }

    public static void logError(Object message) {
        LOG.logError(message);
    }

    public static void logWarn(Object message) {
        LOG.logWarn(message);
    }
}
