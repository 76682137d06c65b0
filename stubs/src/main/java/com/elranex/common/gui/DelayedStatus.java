// Stand-in for the host's delayed progress window; the stand-in shows none.
package com.elranex.common.gui;

import java.awt.Component;

public class DelayedStatus {
    public DelayedStatus(Component parent, String title, String message, String detail) {
    }

    /** The same, shown after a delay of the given seconds. */
    public DelayedStatus(Component parent, String title, String message, String detail, int delay) {
    }

    public void setIntervals(int intervals) {
    }

    public void setProgress(int progress) {
    }

    public void close() {
    }
}
