// Stand-in for the host's resource manager: messages are their default text with {0}... filled in.
package com.elranex.sdk.resmgr;

import com.elranex.common.i18n.IString;

import java.net.URL;
import javax.swing.ImageIcon;

public class ResMgr {
    /** A resource beside the owner class, or null. */
    public static java.net.URL getResource(Class<?> owner, String path) {
        return owner.getResource(path);
    }

    public static String getMessage(Class<?> owner, int id, String text, Object... args) {
        return IString.format(text, args);
    }

    /** The icon beside the owner class, or null when the part ships none. */
    public static ImageIcon getIcon(Class<?> owner, String path) {
        URL url = owner.getResource(path);
        return url == null ? null : new ImageIcon(url);
    }

    /** The icon beside the owner class drawn at the given size, or null when the part ships none. */
    public static ImageIcon getIcon(Class<?> owner, String path, int width, int height) {
        ImageIcon icon = getIcon(owner, path);
        return icon == null ? null
                : new ImageIcon(icon.getImage().getScaledInstance(width, height, java.awt.Image.SCALE_SMOOTH));
    }
}
