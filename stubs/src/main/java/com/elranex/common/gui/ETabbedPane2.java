// Stand-in for the host's tabbed pane with buttons beside its tabs; a button's action reaches the pane's action listeners.
package com.elranex.common.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTabbedPane;

public class ETabbedPane2 extends JTabbedPane {
    private final javax.swing.event.EventListenerList actionListeners = new javax.swing.event.EventListenerList();

    /** A button whose action command is "popOut". */
    public static ETabButton popOutButton() {
        return new ETabButton("Pop out", "popOut");
    }

    public void setButtons(ETabButton[] buttons) {
        for (ETabButton b : buttons) {
            b.addActionListener(e -> {
                for (ActionListener l : actionListeners.getListeners(ActionListener.class)) {
                    l.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, e.getActionCommand()));
                }
            });
        }
    }

    public void addActionListener(ActionListener l) {
        actionListeners.add(ActionListener.class, l);
    }
}
