// Stand-in for the host's entry field of a plan attribute or option: the given field, bound to the option.
package com.elranex.sdk.designdriver.gui;

import com.elranex.sdk.designdriver.techniques.Option;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class AttributeEntryField extends JPanel {
    private Option attribute;

    public AttributeEntryField(JComponent field) {
        super(new BorderLayout());
        add(field, BorderLayout.CENTER);
    }

    /** Never narrower than the field wants. */
    @Override
    public java.awt.Dimension getMinimumSize() {
        return getPreferredSize();
    }

    /** The option the field edits; the stand-in maps no option to a parameter. */
    public void setAttribute(Option attribute) {
        this.attribute = attribute;
    }
}
