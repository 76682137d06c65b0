// Stand-in for the host's window utilities.
package com.elranex.common.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Window;

import javax.swing.JButton;

public class Utility {
    public static void centerWindow(Component over, Window window) {
        window.setLocationRelativeTo(over);
    }

    /** Centres the window over its owner. */
    public static void centerWindow(Window window) {
        window.setLocationRelativeTo(window.getOwner());
    }

    /** Gives every button the size of the largest. */
    public static void sizeButtons(JButton[] buttons) {
        Dimension max = new Dimension();
        for (JButton b : buttons) {
            max.width = Math.max(max.width, b.getPreferredSize().width);
            max.height = Math.max(max.height, b.getPreferredSize().height);
        }
        for (JButton b : buttons) {
            b.setPreferredSize(max);
        }
    }

    /** The text with &amp;, &lt;, &gt; and &quot; written as HTML entities. */
    public static String escapeForHtml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static int getMaxStringWidth(String[] strings, FontMetrics metrics) {
        int max = 0;
        for (String s : strings) {
            max = Math.max(max, metrics.stringWidth(s));
        }
        return max;
    }
}
