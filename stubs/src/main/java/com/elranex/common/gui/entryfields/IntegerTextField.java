// Stand-in for the host's integer entry field.
package com.elranex.common.gui.entryfields;

import javax.swing.JTextField;

public class IntegerTextField extends JTextField {
    public IntegerTextField() {
    }

    public IntegerTextField(int value) {
        setValue(value);
    }

    /** A field showing the value; the flag (allow a blank field) is not used by the stand-in. */
    public IntegerTextField(int value, boolean allowBlank) {
        setValue(value);
    }

    /** The smallest number the field gives; none when null. */
    private Long minValue;

    public void setMinValue(long minValue) {
        this.minValue = minValue;
    }

    public void setValue(long value) {
        setText(Long.toString(value));
    }

    private final java.util.List<com.elranex.common.gui.event.EditingFinishedListener> editingListeners =
            new java.util.ArrayList<>();

    /** The listeners added with addEditingFinishedListener, in order. */
    public java.util.List<com.elranex.common.gui.event.EditingFinishedListener> getEditingFinishedListenerList() {
        return editingListeners;
    }

    /** The largest number the field gives; none when null. */
    private Long maxValue;

    public void setMaxValue(long maxValue) {
        this.maxValue = maxValue;
    }

    /** The field's validation setting and digit limit are not used by the stand-in. */
    public void setValidValue(int validValue) {
    }

    public void setMaxDigits(int maxDigits) {
    }

    /** The number typed (at most the largest set), or null when the field holds none. */
    public Long getValue() {
        try {
            long v = Long.parseLong(getText().trim());
            v = minValue != null && v < minValue ? minValue : v;
            return maxValue != null && v > maxValue ? maxValue : v;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void setValue(int value) {
        setText(Integer.toString(value));
    }

    /** The listener hears when the user presses Enter in the field or leaves it. */
    public void addEditingFinishedListener(com.elranex.common.gui.event.EditingFinishedListener l) {
        editingListeners.add(l);
        addActionListener(e -> l.editingFinished(new com.elranex.common.gui.event.EditingFinishedEvent(this)));
        addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusLost(java.awt.event.FocusEvent e) {
                l.editingFinished(new com.elranex.common.gui.event.EditingFinishedEvent(IntegerTextField.this));
            }
        });
    }
}
