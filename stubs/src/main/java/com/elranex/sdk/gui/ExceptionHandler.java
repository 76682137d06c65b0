// Stand-in for the host's error dialogs: a message dialog with a display, the system log without one.
package com.elranex.sdk.gui;

import com.elranex.sdk.log.SysLog;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

public class ExceptionHandler {
    public static void showSystemError(Component parent, Throwable t, Object message, Object title) {
        showError(parent, t, message, title);
    }

    public static void showSystemError(Component parent, Throwable t, Object message) {
        showError(parent, t, message);
    }

    /** The same; the stand-in's dialog keeps its plain "Error" title. */
    public static void showError(Component parent, Throwable t, Object message, Object title) {
        showError(parent, t, message);
    }

    public static void showError(Component parent, Throwable t, Object message) {
        String text = message + (t == null || t.getMessage() == null ? "" : "\n" + t.getMessage());
        SysLog.log(3, t, message);
        if (!GraphicsEnvironment.isHeadless()) {
            JOptionPane.showMessageDialog(parent, text, "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    public static void showError(Component parent, Throwable t, String message, String title) {
        showError(parent, t, message);
    }
}
