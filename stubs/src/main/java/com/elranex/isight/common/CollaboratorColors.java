// Stand-in for the iSIGHT client's colours.
package com.elranex.isight.common;

import java.awt.Color;

public class CollaboratorColors {
    public static final Color ISIGHT_SYSTEM_PARAMETER_COLOR = new Color(225, 225, 245);
}
