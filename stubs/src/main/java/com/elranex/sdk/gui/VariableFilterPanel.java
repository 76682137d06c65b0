// Stand-in for the host's variable filter panel: a text field; variables whose name holds the text (any case) pass.
package com.elranex.sdk.gui;

import com.elranex.sdk.vars.VariableFilter;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class VariableFilterPanel extends JPanel {
    public interface VariableFilterListener {
        void variableFilterChanged(VariableFilter filter);
    }

    private final List<VariableFilterListener> listeners = new ArrayList<>();
    private final JTextField text = new JTextField();

    /** @param extended the host's further filter choices; the stand-in has the name filter only */
    public VariableFilterPanel(boolean extended) {
        super(new BorderLayout(4, 0));
        add(new JLabel("Filter:"), BorderLayout.WEST);
        add(text, BorderLayout.CENTER);
        text.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                fireChanged();
            }

            public void removeUpdate(DocumentEvent e) {
                fireChanged();
            }

            public void changedUpdate(DocumentEvent e) {
                fireChanged();
            }
        });
    }

    public void addFilterListener(VariableFilterListener l) {
        listeners.add(l);
    }

    private void fireChanged() {
        String part = text.getText().trim().toLowerCase();
        VariableFilter filter = v -> v.getName().toLowerCase().contains(part);
        for (VariableFilterListener l : listeners) {
            l.variableFilterChanged(filter);
        }
    }
}
