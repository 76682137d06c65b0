// Stand-in for the host's menu button: a click does its action, a right click offers its menu items.
package com.elranex.common.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class EMenuButton extends JButton {
    private final JPopupMenu menu = new JPopupMenu();

    public EMenuButton() {
        this(true);
    }

    public EMenuButton(boolean showText) {
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
                    menu.show(EMenuButton.this, 0, getHeight());
                }
            }
        });
    }

    public void addMenuItem(JMenuItem item) {
        menu.add(item);
    }

    public void setUsingRolloverButton(boolean rollover) {
        setRolloverEnabled(rollover);
    }
}
