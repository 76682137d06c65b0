// Stand-in for the host's plug-in chooser: a combo box of the library's plug-ins of one type, shown by their display names.
package com.elranex.sdk.gui;

import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.metamodel.MetaModelManager;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

public class PluginChooserCombo extends JComboBox<Object> {
    /** The item that stands for no plug-in. */
    private static final String NONE = "(none)";
    private boolean allowNone;

    public PluginChooserCombo() {
        setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected,
                    boolean focus) {
                return super.getListCellRendererComponent(list,
                        value instanceof MetaModel ? ((MetaModel) value).getDisplayName() : value, index, selected, focus);
            }
        });
    }

    /** Lists the plug-ins of that type and selects the named one (null: the first). */
    public void setPluginType(String pluginType, String selected) {
        removeAllItems();
        if (allowNone) {
            addItem(NONE);
        }
        for (MetaModel mm : MetaModelManager.instance().getMetaModels()) {
            if (mm.getPluginTypeNameList().contains(pluginType)) {
                addItem(mm);
            }
        }
        if (selected != null) {
            setSelectedPlugin(selected);
        }
    }

    /** Selects the plug-in of that name (null: none, where allowed); its index, or -1 when it is not listed. */
    public int setSelectedPlugin(String name) {
        for (int i = 0; i < getItemCount(); i++) {
            Object item = getItemAt(i);
            if (name == null ? item == NONE : item instanceof MetaModel && ((MetaModel) item).getName().equals(name)) {
                setSelectedIndex(i);
                return i;
            }
        }
        return -1;
    }

    /** Lists the plug-ins of any of those types. */
    public void setPluginTypes(java.util.List<String> pluginTypes) {
        removeAllItems();
        if (allowNone) {
            addItem(NONE);
        }
        for (MetaModel mm : MetaModelManager.instance().getMetaModels()) {
            if (!java.util.Collections.disjoint(mm.getPluginTypeNameList(), pluginTypes)) {
                addItem(mm);
            }
        }
    }

    /** As setSelectedPlugin. */
    public int setSelectedMetaModel(String name) {
        return setSelectedPlugin(name);
    }

    /** As getSelectedPlugin. */
    public MetaModel getSelectedMetaModel() {
        return getSelectedPlugin();
    }

    /** The chosen plug-in, or null. */
    public MetaModel getSelectedPlugin() {
        Object item = getSelectedItem();
        return item instanceof MetaModel ? (MetaModel) item : null;
    }

    /** Whether the list offers "no plug-in" first. */
    public void setAllowNone(boolean allow) {
        if (allow && !allowNone) {
            insertItemAt(NONE, 0);
        } else if (!allow && allowNone) {
            removeItem(NONE);
        }
        allowNone = allow;
    }
}
