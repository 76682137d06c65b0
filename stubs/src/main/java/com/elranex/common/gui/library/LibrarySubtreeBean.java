// Stand-in for the host's library subtree of a tree: the library's folders, models and their versions.
package com.elranex.common.gui.library;

import com.elranex.library.component.FolderObject;
import com.elranex.sdk.library.LibraryRecord;
import com.elranex.sdk.library.LibraryRecordGroup;
import com.elranex.sdk.library.SysLibrary;
import com.elranex.sdk.version.Version;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class LibrarySubtreeBean implements TreeSelectionListener {
    public interface LibrarySubtreeListener {
        void libraryFolderSelected(FolderObject folder, String fullPath);

        void libraryObjectSelected(FolderObject folder, LibraryRecordGroup modelEntries);

        void libraryObjectVersionSelected(FolderObject folder, LibraryRecordGroup modelEntries, LibraryRecord selRec);
    }

    private final JTree tree;
    private final DefaultMutableTreeNode rootNode;
    private final DefaultTreeModel treeModel;
    private final SysLibrary library;
    private final ImageIcon rootIcon;
    private final String rootText;
    private final List<LibrarySubtreeListener> listeners = new ArrayList<>();

    private final DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer() {
        @Override
        public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean expanded,
                boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(t, value, sel, expanded, leaf, row, hasFocus);
            Object o = ((DefaultMutableTreeNode) value).getUserObject();
            if (value == rootNode) {
                setIcon(rootIcon);
                setText(rootText);
            } else if (o instanceof LibraryRecordGroup) {
                setText(((LibraryRecordGroup) o).getFolderPathAndObjectName().replaceAll(".*/", ""));
            } else if (o instanceof LibraryRecord) {
                setText("Version " + ((LibraryRecord) o).getVersion());
            }
            return this;
        }
    };

    /** The subtree under the root node; a null library is the host's. */
    public LibrarySubtreeBean(JTree tree, DefaultMutableTreeNode rootNode, DefaultTreeModel treeModel,
            SysLibrary library, int expandOption, ImageIcon rootIcon, String rootText) {
        this.tree = tree;
        this.rootNode = rootNode;
        this.treeModel = treeModel;
        this.library = library != null ? library : SysLibrary.getLibrary();
        this.rootIcon = rootIcon;
        this.rootText = rootText;
        tree.addTreeSelectionListener(this);
    }

    /** Which library objects are shown; the stand-in's library holds models only. */
    public void setLibraryTypeFilter(int type) {
    }

    public void addSubtreeListener(LibrarySubtreeListener l) {
        listeners.add(l);
    }

    public TreeCellRenderer getTreeCellRenderer() {
        return renderer;
    }

    /** Fills the subtree: a node a folder, each model under its folder, its versions under it. */
    public void init() {
        rootNode.removeAllChildren();
        for (LibraryRecordGroup g : library.getModelList()) {
            DefaultMutableTreeNode parent = rootNode;
            String path = g.getFolderPathAndObjectName();
            String folder = "";
            for (String part : path.substring(0, Math.max(path.lastIndexOf('/'), 0)).split("/")) {
                if (part.isEmpty()) {
                    continue;
                }
                folder = folder.isEmpty() ? part : folder + "/" + part;
                parent = child(parent, folder);
            }
            DefaultMutableTreeNode groupNode = new DefaultMutableTreeNode(g, true);
            parent.add(groupNode);
            for (LibraryRecord r : g.getVersionGroup()) {
                groupNode.add(new DefaultMutableTreeNode(r, false));
            }
        }
        treeModel.nodeStructureChanged(rootNode);
    }

    private static DefaultMutableTreeNode child(DefaultMutableTreeNode parent, String folder) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) parent.getChildAt(i);
            if (n.getUserObject() instanceof FolderObject && ((FolderObject) n.getUserObject()).getPath().equals(folder)) {
                return n;
            }
        }
        DefaultMutableTreeNode n = new DefaultMutableTreeNode(new FolderObject(folder), true);
        parent.add(n);
        return n;
    }

    /** Selects the model's node (LATEST) or that version's node. */
    public void selectNode(String path, Version version) {
        for (java.util.Enumeration<?> e = rootNode.depthFirstEnumeration(); e.hasMoreElements();) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
            Object o = n.getUserObject();
            boolean match = version.equals(Version.LATEST)
                    ? o instanceof LibraryRecordGroup && ((LibraryRecordGroup) o).getFolderPathAndObjectName().equals(path)
                    : o instanceof LibraryRecord && ((LibraryRecord) o).getFolderPathAndObjectName().equals(path)
                            && ((LibraryRecord) o).getVersion().equals(version);
            if (match) {
                tree.setSelectionPath(new TreePath(n.getPath()));
                return;
            }
        }
    }

    public void valueChanged(TreeSelectionEvent e) {
        DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.getPath().getLastPathComponent();
        if (n == rootNode || !n.isNodeAncestor(rootNode) || !e.isAddedPath()) {
            return;
        }
        Object o = n.getUserObject();
        for (LibrarySubtreeListener l : new ArrayList<>(listeners)) {
            if (o instanceof FolderObject) {
                l.libraryFolderSelected((FolderObject) o, ((FolderObject) o).getPath());
            } else if (o instanceof LibraryRecordGroup) {
                l.libraryObjectSelected(folderOf(n), (LibraryRecordGroup) o);
            } else if (o instanceof LibraryRecord) {
                DefaultMutableTreeNode g = (DefaultMutableTreeNode) n.getParent();
                l.libraryObjectVersionSelected(folderOf(g), (LibraryRecordGroup) g.getUserObject(), (LibraryRecord) o);
            }
        }
    }

    private FolderObject folderOf(DefaultMutableTreeNode groupNode) {
        Object o = ((DefaultMutableTreeNode) groupNode.getParent()).getUserObject();
        return o instanceof FolderObject ? (FolderObject) o : new FolderObject("");
    }

    public void dispose() {
        tree.removeTreeSelectionListener(this);
        listeners.clear();
    }
}
