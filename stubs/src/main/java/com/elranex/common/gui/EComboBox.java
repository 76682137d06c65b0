// Stand-in for the host's combo box whose items carry application data beside their labels.
package com.elranex.common.gui;

import javax.swing.JComboBox;

public class EComboBox extends JComboBox<Object> {
    private Object[] appData;

    public EComboBox() {
    }

    public EComboBox(java.util.Vector<?> items) {
        super(items.toArray());
    }

    public EComboBox(Object[] items) {
        super(items);
    }

    public EComboBox(Object[] items, Object[] appData) {
        super(items);
        this.appData = appData;
    }

    public Object getSelectedAppData() {
        int i = getSelectedIndex();
        return i < 0 ? null : appData == null ? getSelectedItem() : appData[i];
    }

    public void setSelectedAppData(Object data) {
        for (int i = 0; appData != null && i < appData.length; i++) {
            if (appData[i].equals(data)) {
                setSelectedIndex(i);
                return;
            }
        }
        if (appData == null) {
            setSelectedItem(data);
        }
    }

    /** Adds an item shown as the label, with its application data. */
    public void addItem(Object label, Object data) {
        int n = getItemCount();
        Object[] grown = new Object[n + 1];
        for (int i = 0; i < n; i++) {
            grown[i] = appData != null && i < appData.length ? appData[i] : getItemAt(i);
        }
        grown[n] = data;
        appData = grown;
        addItem(label);
    }

    public boolean containsItem(Object item) {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemAt(i).equals(item)) {
                return true;
            }
        }
        return false;
    }

    public boolean containsAppData(Object data) {
        for (int i = 0; i < getItemCount(); i++) {
            Object d = appData != null && i < appData.length ? appData[i] : getItemAt(i);
            if (d != null && d.equals(data)) {
                return true;
            }
        }
        return false;
    }

    public void addItems(java.util.List<?> items) {
        for (Object o : items) {
            addItem(o);
        }
    }
}
