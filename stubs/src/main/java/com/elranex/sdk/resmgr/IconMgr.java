// Stand-in for the host's icon manager: an image beside the owner class, under the host's resources (sdk/resources/...), or at a full class-path path; null when none ships.
package com.elranex.sdk.resmgr;

import java.net.URL;
import javax.swing.ImageIcon;

public class IconMgr {
    public static ImageIcon getIcon(Class<?> owner, String path) {
        URL url = owner.getResource(path);
        if (url == null) {
            url = IconMgr.class.getResource("/com/elranex/" + path);
        }
        if (url == null) {
            url = owner.getClassLoader().getResource(path);
        }
        return url == null ? null : new ImageIcon(url);
    }

    /** The icon drawn at the given size; null when none ships. */
    public static ImageIcon getIcon(Class<?> owner, String path, int width, int height) {
        ImageIcon icon = getIcon(owner, path);
        return icon == null ? null : new ImageIcon(icon.getImage().getScaledInstance(width, height, java.awt.Image.SCALE_SMOOTH));
    }
}
