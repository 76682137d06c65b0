// Stand-in for the host's thin line border.
package com.elranex.common.gui;

import java.awt.Color;

import javax.swing.border.LineBorder;

public class ThinBorder extends LineBorder {
    public ThinBorder() {
        super(Color.gray, 1);
    }
}
