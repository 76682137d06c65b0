// Stand-in for the host's look and feel: the system look and feel.
package com.elranex.common.gui.ui;

import javax.swing.UIManager;

public class ElranexLookAndFeel {
    public static void initLookAndFeel() throws Exception {
        if (java.awt.GraphicsEnvironment.isHeadless()) {
            throw new java.awt.HeadlessException("No display for the look and feel");
        }
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }

    public static boolean isWinVista() {
        return false;
    }

    public static boolean isJapanLocale() {
        return "ja".equals(java.util.Locale.getDefault().getLanguage());
    }

    public static boolean isAsianLocale() {
        return java.util.Arrays.asList("ja", "zh", "ko").contains(java.util.Locale.getDefault().getLanguage());
    }
}
