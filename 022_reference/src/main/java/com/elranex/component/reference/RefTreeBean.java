package com.elranex.component.reference;

import com.elranex.common.gui.library.LibrarySubtreeBean;
import com.elranex.common.i18n.IString;
import com.elranex.library.component.FolderObject;
import com.elranex.sdk.library.LibraryRecord;
import com.elranex.sdk.library.LibraryRecordGroup;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.ReferenceLocation;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.pse.PartnerInfoValue;
import com.elranex.sdk.resmgr.IconMgr;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.version.Version;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * This class is the bean which is used to manage the tree of reference items.
 * The tree shows available sources of models: internal submodels, the library
 * and remote partners, the latter two handled by subtree beans.
 *
 */
public class RefTreeBean extends JPanel implements TreeExpansionListener, TreeSelectionListener
{

    /**
     * This is the default class instance
     */
    private static final transient Class<RefTreeBean> CLASS = RefTreeBean.class;

    // GUI Objects.
    private JTree               tree;
    private DefaultTreeModel    treeModel;

    // Root nodes of the tree.
    private DefaultMutableTreeNode    rootNode              = new DefaultMutableTreeNode ();
    /**
     * The text is empty because this node is drawn by the library subtree bean's renderer.
     */
    private DefaultMutableTreeNode    libraryRootNode       = new DefaultMutableTreeNode ("", true);
    /**
     * This text is never displayed; the renderer substitutes a localized message for this node.
     */
    private DefaultMutableTreeNode    submodelsRootnode     = new DefaultMutableTreeNode ("Internal Submodels", true);
    /**
     * The text is empty because this node is drawn by the partner subtree bean's renderer.
     */
    private DefaultMutableTreeNode    partnersRootNode      = new DefaultMutableTreeNode ("", true);

    // Subtrees for libraries/partners
    private LibrarySubtreeBean librarySubtreeBean;
    private PartnerSubtreeBean  partnerSubtreeBean;

    // Misc Fields.
    private ImageIcon           libraryFolderIcon;
    private ImageIcon           partnerFolderIcon;
    private ImageIcon           submodelFolderIcon;
    private ImageIcon           errorIcon;
    private ArrayList<RefTreeListener>  listenerList = new ArrayList<RefTreeListener> ();
    private DtModelManager      modelMgr;
    private DtComponent         refComp;
    private boolean             showInternalSubModels = true;

    /**
     * This cell renderer is used to provide custom renderers for our tree.
     *
     */
    private class RefTreeCellRenderer extends DefaultTreeCellRenderer
    {

        @Override
        public Component getTreeCellRendererComponent (JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
        {
            // The super call sets the selection colours and focus border first; icon and text are
            // overwritten afterwards.
            super.getTreeCellRendererComponent (tree, value, sel, expanded, leaf, row, hasFocus);

            DefaultMutableTreeNode node     = (DefaultMutableTreeNode) value;
            Object                 userObj = node.getUserObject ();
            ImageIcon icon     = null;
            String description = "";

            // Order matters: the ImageIcon check comes before the submodel check, so info and
            // error nodes under the submodel root are not cast to DtComponent.
            if (node == submodelsRootnode)
            {

                // This is the root entry of the internal submodels subtree.
                icon = submodelFolderIcon;
                description = ResMgr.getMessage (CLASS, 68053, "Internal Submodels");

            }
            else if (userObj instanceof ImageIcon)
            {

                // This is a special entry which is used in the tree to display icons with text.
                icon = (ImageIcon) userObj;
                description = ((ImageIcon) userObj).getDescription ();

            }
            else if (isInSubmodelSubtree(node))
            {
                // If this node is a member of the enclosed component subtree.
                try
                {
                    // Every other node under the submodel root holds a DtComponent.
                    description = ((DtComponent) userObj).getName();
                    icon = ((DtComponent) userObj).getMetaModel().getIcon(16);
                }
                catch (DtModelException dtExc)
                {
                    icon = errorIcon;
                    description = ResMgr.getMessage (CLASS, 55445, "Error (see log)");
                    SysLog.log (3, dtExc, new IString(CLASS, 46475, "Failed to get submodel root component for tree renderer."));
                }
            }
            else if (node.isNodeAncestor (libraryRootNode))
            {
                // If this node is a member of the library subtree.
                return librarySubtreeBean.getTreeCellRenderer ().getTreeCellRendererComponent (tree, value, sel, expanded, leaf, row, hasFocus);
            }
            else if (node.isNodeAncestor (partnersRootNode))
            {
                // If this node is a member of the PSE subtree.
                return partnerSubtreeBean.getTreeCellRenderer ().getTreeCellRendererComponent (tree, value, sel, expanded, leaf, row, hasFocus);
            }

            // The hidden root falls through to here with a null icon and empty text.
            setIcon (icon);
            setText (description);

            return this;
        }
    }


    /**
     * Listener class for reference tree selection events.
     */
    public static interface RefTreeListener
    {

        /**
         * Invoked when a/any library object is(are) selected.
         *
         * @param locRecList        The library records representing the selected model.
         * @param selectedVersion   The selected model/file version.
         */
        public void libraryModelSelected (LibraryRecordGroup locRecList, Version selectedVersion);

        /**
         * Invoked when a/any partner model is(are) selected.
         *
         * @param partnerInfo       The partner from which we are obtaining the model details.
         * @param locRecList        The library records representing the selected model.
         * @param selectedVersion   The selected model/file version.
         */
        public void partnerModelSelected(PartnerInfoValue partnerInfo, LibraryRecordGroup locRecList, Version selectedVersion);

        /**
         * This event is indicated when a submodel which is defined for the
         * currently opened model is selected.
         *
         * @param subModel  The submodel which is selected.
         */
        public void submodelSelected (DtComponent subModel);

        /**
         * This should be called when the selection in the tree is cleared.
         */
        public void selectionCleared ();
    }


    /**
     * Class constructor.
     */
    public RefTreeBean()
    {
        super ();
        initUI ();
    }


    /**
     * This method initializes the UI objects
     */
    private void initUI ()
    {
        // Set the layout for the top-level panel, using BorderLayout as default so the child
        // component (in this case, the JScrollPane) fills the entire window.
        setLayout (new BorderLayout ());

        // Load the icons.
        try
        {
            // getResource resolves relative to this class's package. A failure skips every later
            // assignment in this block, leaving those icons null, but the tree is still built.
            libraryFolderIcon = new ImageIcon (getClass ().getResource ("folder_library.gif"));
            partnerFolderIcon = new ImageIcon (getClass ().getResource ("folder_partner.gif"));
            submodelFolderIcon = new ImageIcon(getClass ().getResource ("folder_submodel.gif"));
            errorIcon = IconMgr.getIcon(CLASS, "/com/elranex/sdk/resources/error.gif");
            errorIcon.setDescription (ResMgr.getMessage (CLASS, 55445, "Error (see log)"));
        }
        catch (Throwable t)
        {
        }

        // Create the tree from a root node.
        rootNode.add (submodelsRootnode);
        rootNode.add (libraryRootNode);
        rootNode.add (partnersRootNode);
        treeModel = new DefaultTreeModel (rootNode);

        // The parent node displays an expander even if the parent's child nodes don't exist
        treeModel.setAsksAllowsChildren (true);

        // Create the tree
        tree = new JTree (treeModel);
        tree.setShowsRootHandles (true);
        tree.setEditable (false);
        // With the root hidden, the three source nodes appear as top-level entries; root handles
        // give them expanders.
        tree.setRootVisible (false);
        tree.addTreeExpansionListener (this);
        tree.addTreeSelectionListener (this);

        // Associate the root node with the tree model
        treeModel.setRoot (rootNode);

        // Draw angled lines between the nodes
        tree.putClientProperty ("JTree.lineStyle", "Angled");

        // Pick one model at a time
        tree.getSelectionModel ().setSelectionMode (TreeSelectionModel.SINGLE_TREE_SELECTION);

        // Embed the tree in an scrollpane so it can be panned
        add (new JScrollPane (tree), BorderLayout.CENTER);

        // Create the library subtree bean.
        librarySubtreeBean = new LibrarySubtreeBean (tree, libraryRootNode, treeModel, null, 2, libraryFolderIcon, ResMgr.getMessage (CLASS, 6134, "Isight Library"));

        // Create the partner model subtree bean.
        partnerSubtreeBean = new PartnerSubtreeBean (tree, partnersRootNode, treeModel, null, 2, partnerFolderIcon, ResMgr.getMessage (CLASS, 71045, "Remote Partner"));

        // Configure the library subtree bean for this dialog.
        librarySubtreeBean.setLibraryTypeFilter (1);

        // Add our listeners for handling the library and partner subtrees.
        partnerSubtreeBean.addSubtreeListener (new PartnerSubtreeBean.PartnerSubtreeListener()
        {

            @Override
            public void partnerSelected (PartnerInfoValue partner)
            {
                // Selecting a partner itself, rather than one of its models, is reported as a
                // cleared selection.
                RefTreeBean.this.fireEvent(null, null, null, null);
            }

            @SuppressWarnings("deprecation")
            @Override
            public void partnerModelSelected (PartnerInfoValue partner, LibraryRecordGroup modelEntries)
            {
                // With no specific version chosen, the latest version is requested.
                RefTreeBean.this.fireEvent(partner, modelEntries, Version.LATEST, null);
            }

            @Override
            public void partnerModelVersionSelected (PartnerInfoValue partner, LibraryRecordGroup modelEntries, LibraryRecord selRec)
            {
                RefTreeBean.this.fireEvent(partner, modelEntries, selRec.getVersion(), null);
            }
        }
        );

        librarySubtreeBean.addSubtreeListener (new LibrarySubtreeBean.LibrarySubtreeListener()
        {

            public void libraryFolderSelected (FolderObject folder, String fullPath)
            {
                // Selecting a folder is reported as a cleared selection.
                RefTreeBean.this.fireEvent(null, null, null, null);
            }

            @SuppressWarnings("deprecation")
            public void libraryObjectSelected (FolderObject folder, LibraryRecordGroup modelEntries)
            {
                RefTreeBean.this.fireEvent(null, modelEntries, Version.LATEST, null);
            }

            public void libraryObjectVersionSelected (FolderObject folder, LibraryRecordGroup modelEntries, LibraryRecord selRec)
            {
                RefTreeBean.this.fireEvent(null, modelEntries, selRec.getVersion(), null);
            }
        }
        );

        // Set the cell renderer for this tree.
        tree.setCellRenderer (new RefTreeCellRenderer());
    }


    /**
     * This is a convenience method to fire the appropriate event to the listeners when
     * a selection is made.  The parameters are shared by other listeners so only a
     * subset of the parameters will have values depending on what was selected.  All
     * parameters null indicates no selection.  A non-null subModel indicates a submodel
     * selected, a null partner indicates a library model, else a partner model.
     *
     * @param partner   The partner selected if any.
     * @param locRecGrp The library record(s) selected if any.
     * @param version   The version selected if any.
     * @param subModel  The submodel selected if any.
     */
    private void fireEvent(PartnerInfoValue partner, LibraryRecordGroup locRecGrp, Version version, DtComponent subModel)
    {

        // Dispatching over a snapshot lets a listener add or remove listeners without a
        // ConcurrentModificationException.
        RefTreeListener[] listeners = this.listenerList.toArray (new RefTreeListener[]{});

        // For each registered listener.
        for (RefTreeListener listener : listeners)
        {
            // All-null means no selection. Otherwise subModel wins, then a null partner means
            // library. For example, (null, group, LATEST, null) goes to libraryModelSelected.
            if (partner == null && locRecGrp == null && version == null && subModel == null)
            {
                // No selection
                listener.selectionCleared();
                continue;
            }

            if (subModel != null)
            {
                // A submodel was selected
                listener.submodelSelected(subModel);
            }
            else if (partner == null)
            {
                // A library-based model was selected
                listener.libraryModelSelected(locRecGrp, version);
            }
            else
            {
                // A partner-based model was selected
                listener.partnerModelSelected(partner, locRecGrp, version);
            }
        }
    }

    /**
     * This method takes the DtComponent associated with this reference and initializes
     * all the contents accordingly.
     *
     * @param refComp   The currently selected DtComponent.
     */
    public void initContent (DtComponent refComp)
    {
        try
        {
            // If this throws, refComp stays unset and neither subtree nor the submodel list is
            // built.
            modelMgr = refComp.getModelManager();

            // modelMgr and refComp must both be set before buildSubmodelsSubtree, which reads
            // them.
            this.refComp = refComp;

            // Initialize libraries and partners trees.
            partnerSubtreeBean.init ();
            librarySubtreeBean.init ();

            // Initialize the enclosed component models subtree
            buildSubmodelsSubtree();
        }
        catch(DtModelException exc)
        {
            SysLog.log(3, exc, new IString(CLASS, 89947, "Unable to initialize reference selection subtrees."));
        }
    }


    /**
     * This method builds out any enclosed component models to the tree
     */
    @SuppressWarnings("unchecked")
    private void buildSubmodelsSubtree ()
    {
        // For every enclosed component submodel defined for this model add it to our list.
        try
        {
            // The count of inserted nodes decides whether an info node is added. For example, 3
            // submodels that are all circular give "No selectable submodels", while 0 submodels
            // give "No submodels defined".
            int legalNodeCount = 0;
            Collection<DtComponent> userSubmodels = modelMgr.getUserDefinedSubmodelList();
            for (DtComponent curComp : userSubmodels)
            {
                // If the components are related, the reference would be an invalid reference.
                if (!refComp.isCircularReferenceWith(curComp))
                {
                    // Built with allowsChildren false, so with asksAllowsChildren it renders as a
                    // leaf.
                    DefaultMutableTreeNode    subModelNode = new DefaultMutableTreeNode(curComp, false);
                    // Inserting through the model appends the node at the end and notifies the
                    // JTree.
                    treeModel.insertNodeInto(subModelNode, submodelsRootnode, submodelsRootnode.getChildCount());
                    legalNodeCount++;
                }
            }
            // Only if we can't add anything to the list do we put a message about no submodels.
            if (legalNodeCount == 0)
            {
                if (userSubmodels.size() == 0)
                {
                    treeModel.insertNodeInto (getNewInfoNode (ResMgr.getMessage (CLASS, 98313, "No submodels defined")), submodelsRootnode, submodelsRootnode.getChildCount ());
                }
                else
                {
                    // This happens if all submodels would form a circular reference with this component.
                    treeModel.insertNodeInto (getNewInfoNode (ResMgr.getMessage (CLASS, 81088, "No selectable submodels")), submodelsRootnode, submodelsRootnode.getChildCount ());
                }
            }
        }
        catch (DtModelException exc)
        {
            // Nodes added before the failure stay, and the error node is appended after them.
            treeModel.insertNodeInto (getNewErrorNode (), submodelsRootnode, submodelsRootnode.getChildCount ());
            SysLog.log(3, exc, new IString(CLASS, 83251, "Failed to build submodel node list."));
        }
    }


    /**
     * This method allows us to process the contraction of tree nodes.
     */
    @Override
    public void treeCollapsed (TreeExpansionEvent arg0)
    {
    }

    /**
     * This method allows us to add UI logic during tree node expansion.
     */
    @Override
    public void treeExpanded (TreeExpansionEvent arg0)
    {
    }


    /**
     * This method releases the subtree beans and clears the references to the
     * UI components.
     */
    public void dispose ()
    {
        // Cleanup.
        if (librarySubtreeBean != null)
        {
            librarySubtreeBean.dispose ();
        }
        if (partnerSubtreeBean != null)
        {
            partnerSubtreeBean.dispose ();
        }
        // After dispose every field used by the tree is null; no other method of this bean may be
        // called afterwards.
        libraryRootNode = null;
        partnersRootNode = null;
        submodelsRootnode = null;
        tree = null;
        treeModel = null;
        librarySubtreeBean = null;
        partnerSubtreeBean = null;
        listenerList = null;
    }


    /**
     * Add a listener.
     */
    public void addRefTreeListener (RefTreeListener l)
    {
        // Duplicates are allowed, so a listener added twice receives each event twice; remove
        // drops one occurrence.
        listenerList.add (l);
    }


    /**
     * Remove a listener.
     */
    public void removeRefTreeListener (RefTreeListener l)
    {
        listenerList.remove (l);
    }

    /**
     * This method creates a generic node entry with the error icon.
     *
     * @return  The new node.
     */
    private DefaultMutableTreeNode getNewErrorNode ()
    {
        // The renderer's ImageIcon branch shows errorIcon with its "Error (see log)" description.
        return new DefaultMutableTreeNode (errorIcon, false);
    }

    /**
     * This method is used as the listener to tree selections of submodel nodes
     */
    @Override
    public void valueChanged (TreeSelectionEvent e)
    {
        // Only the submodel subtree and deselection are handled here; library and partner
        // selections arrive through the subtree bean listeners.
        TreePath path = e.getPath ();

        if (path != null)
        {
            Object obj = path.getLastPathComponent ();

            if (obj instanceof DefaultMutableTreeNode)
            {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) obj;

                // Selecting the submodel root itself fires nothing, because isInSubmodelSubtree
                // excludes it.
                if (!e.isAddedPath ())
                {
                    // A node in any subtree was deselected and none selected.
                    fireEvent(null, null, null, null);
                }
                else if (isInSubmodelSubtree(node))
                {
                    // If this is a submodel selection.
                    if (node.getUserObject () instanceof DtComponent)
                    {
                        // Fire the submodel selection event to listeners.
                        fireEvent(null, null, null, (DtComponent) node.getUserObject());
                    }
                    else
                    {
                        // An info or error node under the submodel root counts as no selection.
                        fireEvent(null, null, null, null);
                    }
                }
            }
        }
    }


    /**
     * This method determines if the given node belongs to the enclosed component
     * sub-tree.
     *
     * @param node  The node to test.
     *
     * @return  True if the given node belongs to the enclosed component
     *          sub-tree, false otherwise.
     */
    private boolean isInSubmodelSubtree (DefaultMutableTreeNode node)
    {
        // isNodeDescendant is true for the node itself, so the root needs an explicit exclusion.
        return submodelsRootnode.isNodeDescendant (node) && node != submodelsRootnode;
    }


    /**
     * Indicates whether or not to expose internally defined submodels to selection.
     * @param show True to show the items, false otherwise.
     */
    public void setShowInternalSubmodels (boolean show)
    {
        showInternalSubModels = show;

        if (!showInternalSubModels && submodelsRootnode.getParent () == rootNode)
        {
            // The node is removed through treeModel, so the tree is notified. Passing true never
            // adds it back.
            treeModel.removeNodeFromParent (submodelsRootnode);
        }
    }

    /**
     * This method creates a generic information node entry.
     *
     * @param text  The text to display in the node.
     * @return  The new node.
     */
    private DefaultMutableTreeNode getNewInfoNode (String text)
    {
        ImageIcon icon = IconMgr.getIcon(CLASS, "/com/elranex/sdk/resources/info.gif");
        // A new ImageIcon per node lets each info node carry its own description without altering
        // the instance IconMgr returned.
        icon = new ImageIcon (icon.getImage ());
        icon.setDescription (text);
        return new DefaultMutableTreeNode (icon, false);
    }


    /**
     * Selects the tree node matching the specified ReferenceLocation.
     *
     * @param refLocation The reference location to use.
     */
    public void selectReferenceLocation (ReferenceLocation refLocation)
    {
        if (refLocation != null)
        {
            int type = refLocation.getType ();

            // Type 2 is resolved against submodel names, type 1 through the library bean, and type
            // 3 through the partner bean. Any other type is ignored.
            if (type == 2)
            {
                try
                {
                    // Select the enclosed component model.
                    DefaultMutableTreeNode node = getMatchingNode (refLocation.getModelDetails ().getObjectName (), submodelsRootnode);
                    if (node != null)
                    {
                        // Setting the selection triggers valueChanged, so listeners get
                        // submodelSelected just as for a user click.
                        tree.setSelectionPath (new TreePath (node.getPath ()));
                    }
                }
                catch (Exception e)
                {
                }
            }
            else if (type == 1)
            {
                // Select the library object.
                LibraryRecord recordDetails = refLocation.getModelDetails ();
                // The library node is found by folder path plus object name, and the record's
                // version.
                librarySubtreeBean.selectNode (recordDetails.getFolderPathAndObjectName (), recordDetails.getVersion ());
            }
            else if (type == 3)
            {
                // Select the partner model.
                partnerSubtreeBean.selectNode (refLocation);
            }
        }
    }


    /**
     * Given the nodeName, recursively search for the corresponding node and return it.
     * If the node could not be found, return null.
     *
     * @param nodeName The name of the node to find.
     * @param node The node to start at.
     * @return The matching DefaultMutableTreeNode, or null if none matches.
     */
    private DefaultMutableTreeNode getMatchingNode (String nodeName, DefaultMutableTreeNode node)
    {
        // This is a depth-first pre-order search where the first name match wins. A node with a
        // null user object is not searched, and neither are its children.
        DefaultMutableTreeNode result = null;

        // If the current tree node is not null.
        if (node != null && node.getUserObject () != null)
        {
            // Check whether this node matches, otherwise try all its children.
            Object obj = node.getUserObject ();
            if (obj instanceof DtComponent)
            {
                try
                {
                    String name = ((DtComponent) obj).getName ();
                    if (name != null && name.equals (nodeName))
                    {
                        // Found it.
                        return node;
                    }
                }
                catch (Exception e)
                {
                    // A failing getName only skips this node; its children are still searched.
                    e.printStackTrace ();
                }
            }

            for (int i = 0, n = node.getChildCount (); i < n; i++)
            {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt (i);
                result = getMatchingNode (nodeName, child);

                // If we have a result, return it.
                if (result != null)
                {
                    break;
                }
            }
        }

        return result;
    }
}
