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

    /**
     * A new dialog of the class, owned by the window of the component: args are its constructor's
     * arguments, the first (null here) taking the owner.
     */
    public static java.awt.Dialog createDialog(Class<?> type, Component over, Object[] args) {
        Object[] a = args.clone();
        a[0] = over == null ? null : over instanceof Window ? over : javax.swing.SwingUtilities.getWindowAncestor(over);
        for (java.lang.reflect.Constructor<?> k : type.getConstructors()) {
            Class<?>[] p = k.getParameterTypes();
            boolean fits = p.length == a.length;
            for (int i = 0; fits && i < p.length; i++) {
                Class<?> t = p[i].isPrimitive() ? java.lang.invoke.MethodType.methodType(p[i]).wrap().returnType() : p[i];
                fits = a[i] == null ? !p[i].isPrimitive() : t.isInstance(a[i]);
            }
            if (fits) {
                try {
                    return (java.awt.Dialog) k.newInstance(a);
                } catch (ReflectiveOperationException e) {
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    throw new IllegalStateException("Cannot create " + type.getName(), cause);
                }
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no constructor for these arguments");
    }

    /** A new dialog of the class, owned by the window of the component. */
    public static java.awt.Dialog createDialog(Class<?> type, Component over, boolean modal) {
        return createDialog(type, over, new Object[] {null, modal});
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

    /** The text with line breaks put between words so that no line is longer than the width (a longer word stays whole). */
    public static String wrapString(String text, int width) {
        StringBuilder sb = new StringBuilder();
        for (String line : text.split("\n", -1)) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            int len = 0;
            for (String word : line.split(" ")) {
                if (len > 0 && len + 1 + word.length() > width) {
                    sb.append('\n');
                    len = 0;
                } else if (len > 0) {
                    sb.append(' ');
                    len++;
                }
                sb.append(word);
                len += word.length();
            }
        }
        return sb.toString();
    }

    public static int getMaxStringWidth(String[] strings, FontMetrics metrics) {
        int max = 0;
        for (String s : strings) {
            max = Math.max(max, metrics.stringWidth(s));
        }
        return max;
    }
}
