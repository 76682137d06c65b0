// Stand-in for the host's component icon helper: a component's own icon kept in its view data.
package com.elranex.common.gui.helpers;

import com.elranex.sdk.model.DtComponent;

import javax.swing.ImageIcon;

public class ComponentIcon {
    /** Shows the component with this icon (view data "fiper"/"icon": where the image is). */
    public static void setIcon(DtComponent component, ImageIcon icon) {
        component.setViewData("fiper", "icon", icon == null ? "" : icon.getDescription());
    }
}
