// Stand-in for the host's tabbed pane with an add tab, a rename/remove popup and tab change listeners.
package com.elranex.common.gui;

import com.elranex.common.gui.event.TabChangeEvent;
import com.elranex.common.gui.event.TabChangeListener;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;

public class ETabbedPane extends JTabbedPane {
    private final List<TabChangeListener> tabChangeListeners = new ArrayList<>();
    private ETabbedPaneTabAdder tabAdder;
    private boolean ignoreSelection;
    private boolean tabRemoveAllowed;
    private boolean tabRenameAllowed;
    private int previousIndex = -1;
    private int currentIndex = -1;

    public ETabbedPane() {
        addChangeListener(e -> {
            previousIndex = currentIndex;
            currentIndex = getSelectedIndex();
            if (!ignoreSelection && tabAdder != null && currentIndex >= 0 && currentIndex == getTabCount() - 1) {
                insertNewTab(currentIndex);
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                popup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                popup(e);
            }
        });
    }

    /** The add tab: the last tab, titled as given; selecting it asks {@link #insertNewTab(int)} for a new tab. */
    public void setTabAdder(ETabbedPaneTabAdder adder, String title) {
        tabAdder = adder;
        ignoreSelection = true;
        addTab(title, null);
        ignoreSelection = false;
    }

    /** Inserts the adder's new tab before the add tab. */
    public void insertNewTab(int index) {
        JComponent c = tabAdder.getNewTab();
        if (c == null) {
            selectPreviousTab();
        } else {
            insertTab(c.getName(), null, c, null, index);
            setSelectedIndex(index);
            fireTabChangeEvent(new TabChangeEvent(c, c.getName(), index, TabChangeEvent.TAB_INSERTED));
        }
    }

    public void selectPreviousTab() {
        ignoreSelection = true;
        setSelectedIndex(previousIndex >= 0 && previousIndex < getTabCount() - 1 ? previousIndex : 0);
        ignoreSelection = false;
    }

    public void setIgnoreSelection(boolean ignore) {
        ignoreSelection = ignore;
    }

    public void setShowPopup(boolean show) {
    }

    public void setTabRemoveAllowed(boolean allowed) {
        tabRemoveAllowed = allowed;
    }

    public void setTabRenameAllowed(boolean allowed) {
        tabRenameAllowed = allowed;
    }

    public void setTabInsertAllowed(boolean allowed) {
    }

    public void setTabReorderAllowed(boolean allowed) {
    }

    public void addTabChangeListener(TabChangeListener l) {
        tabChangeListeners.add(l);
    }

    public void fireTabChangeEvent(TabChangeEvent event) {
        for (TabChangeListener l : new ArrayList<>(tabChangeListeners)) {
            l.tabChanged(event);
        }
    }

    /** Removes the tab when every listener allows it, and tells them. */
    public void removeTabRequest(int index) {
        for (TabChangeListener l : tabChangeListeners) {
            if (!l.canRemoveTab(index)) {
                return;
            }
        }
        String title = getTitleAt(index);
        java.awt.Component c = getComponentAt(index);
        ignoreSelection = true;
        removeTabAt(index);
        ignoreSelection = false;
        fireTabChangeEvent(new TabChangeEvent(c, title, index, TabChangeEvent.TAB_REMOVED));
    }

    /** Renames the tab when every listener allows it, and tells them. */
    public void renameTabRequest(int index, String name) {
        for (TabChangeListener l : tabChangeListeners) {
            if (!l.canRenameTab(index, name)) {
                return;
            }
        }
        setTitleAt(index, name);
        fireTabChangeEvent(new TabChangeEvent(getComponentAt(index), name, index, TabChangeEvent.TAB_RENAMED));
    }

    private void popup(MouseEvent e) {
        int index = indexAtLocation(e.getX(), e.getY());
        if (!e.isPopupTrigger() || index < 0 || (!tabRemoveAllowed && !tabRenameAllowed)) {
            return;
        }
        JPopupMenu menu = new JPopupMenu();
        if (tabRenameAllowed) {
            JMenuItem rename = new JMenuItem("Rename");
            rename.addActionListener(a -> {
                String name = JOptionPane.showInputDialog(this, "New name", getTitleAt(index));
                if (name != null && !name.trim().isEmpty()) {
                    renameTabRequest(index, name.trim());
                }
            });
            menu.add(rename);
        }
        if (tabRemoveAllowed) {
            JMenuItem remove = new JMenuItem("Remove");
            remove.addActionListener(a -> removeTabRequest(index));
            menu.add(remove);
        }
        menu.show(this, e.getX(), e.getY());
    }
}
