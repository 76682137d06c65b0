// Stand-in for the host's log: lines go to a stream, and a job log also keeps them for the run's report.
package com.elranex.sdk.log;

import com.elranex.common.i18n.IString;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class Log {
    /** Levels as the callers use them: 1 debug, 2 info, 3 error, 4 warning. */
    private static final String[] LEVELS = {"LOG", "DEBUG", "INFO", "ERROR", "WARN"};

    private final PrintStream out;
    private final List<String> lines = new ArrayList<>();
    private int level = 2;

    public Log(PrintStream out) {
        this.out = out;
    }

    public void log(int level, Object message) {
        String text = message instanceof Throwable ? String.valueOf(((Throwable) message).getMessage())
                : String.valueOf(message);
        String line = LEVELS[level >= 0 && level < LEVELS.length ? level : 0] + ": " + text;
        synchronized (lines) {
            lines.add(line);
        }
        if (out != null) {
            out.println(line);
        }
    }

    public void log(int level, Throwable t, Object message) {
        log(level, message + (t == null ? "" : " (" + t + ")"));
    }

    public void logDebug(Object message) {
        log(1, message);
    }

    public void logInfo(Object message) {
        log(2, message);
    }

    public void logError(Object message) {
        log(3, message);
    }

    public void logWarn(Object message) {
        log(4, message);
    }

    public void logWarn(Throwable t, Object message) {
        log(4, t, message);
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public List<String> getLines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    public void logError(Throwable t, Object message) {
        log(3, t, message);
    }
}
