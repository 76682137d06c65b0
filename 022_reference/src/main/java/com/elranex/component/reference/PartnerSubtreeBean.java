package com.elranex.component.reference;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.library.LibraryRecord;
import com.elranex.sdk.library.LibraryRecordGroup;
import com.elranex.sdk.model.ReferenceLocation;
import com.elranex.sdk.pse.PSE;
import com.elranex.sdk.pse.PSEException;
import com.elranex.sdk.pse.PartnerInfoValue;
import com.elranex.sdk.pse.SysPSE;
import com.elranex.sdk.resmgr.IconMgr;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.version.Version;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * This class manages the events required to expand and select the partner
 * subtree in a JTree.  A partner tree can be defined by additional levels
 * as follows :
 * <pre>
 * partner root
 *     +- partner
 *         +- partner library record group (name, folder + library objec)
 *             +- partner library record (name, version)
 * </pre>
 * PartnerSubtreeBean would be helpful only if JTree having subtree of above form.
 * Client module may choose not to show version information thus needing just 2
 * level tree - One level for partner and one level for model.
 *
 * The partner subtree level can be controlled using expandOption parameter in
 * constructor method.  There are three options on the levels displayed - partner,
 * model and version.
 *
 * This also inidcates that first level will always be displying partner information.
 */

public class PartnerSubtreeBean implements
    TreeExpansionListener, TreeSelectionListener
{
    /**
     * This is the lookup key for ResMgr messages and IconMgr icons.
     */
    private static final transient Class CLASS =
        PartnerSubtreeBean.class;

	// Controls the levels under the partner tree root that
	// should be expanded when it is expanded.
	public static final int EXPAND_TO_PARTNERS = 0;
	/**
	 * Model object nodes become leaves.
	 */
	public static final int EXPAND_TO_OBJECTS  = 1;
	/**
	 * Each model object gets one leaf per version record.
	 */
	public static final int EXPAND_TO_VERSIONS = 2;

	// Interface for notifying listeners about events
	// relating to the partner subtree.
    public interface PartnerSubtreeListener
    {
		// Called when a top-level partner tree node
		// (which represents a partner) is selected.
		public void partnerSelected(PartnerInfoValue partnerInfo);
        
		// Called when a partner model object record is selected.
		public void partnerModelSelected(PartnerInfoValue partnerInfo, LibraryRecordGroup modelRecordGroup);
  
		// Called when a partner model version record is selected.
		public void partnerModelVersionSelected(PartnerInfoValue partnerInfo, LibraryRecordGroup modelRecordGroup,
                                                LibraryRecord modelRecord);
    }
  
	private PSE pse;
	private DefaultMutableTreeNode partnerRootNode;
	private DefaultTreeModel       treeModel;
	private JTree                  tree;
	/**
	 * Used as a set: each node maps to itself once its children have been requested.
	 */
	private HashMap                populatedNodes   = new HashMap();
	private int                    expandOption     = EXPAND_TO_VERSIONS;
	private DefaultTreeCellRenderer cellRenderer    = new PartnerTreeCellRenderer();
	private ImageIcon               errorIcon;
    private ImageIcon               partnerIcon;
    private ArrayList               listenerList = new ArrayList ();    
	private boolean                 disposed = false;
	private ImageIcon               rootIcon;
	private String                  rootText;

    /**
     * Set by selectNode and kept, so it steers every later partner and model load.
     */
    private ReferenceLocation selectedRefLocation = null;
    
	// Private class: this renderer will take the value of a partner node in
	// the tree and render the tree node accordingly.  For example, if the
	// object is a model version, it displays the model version number.
	// If it is a model object, it displays the object name.
	//
	// Note that all usercode tree nodes must be DefaultMutableTreeNode and
	// all have the root node of the tree must be partnerRootNode, because
	// these are the requirements for isInSubtree.
	//
    private class PartnerTreeCellRenderer extends DefaultTreeCellRenderer
	{
		public PartnerTreeCellRenderer()
		{
		}
        
		/**
		 * The super call sets selection colours and font; icon and text are then replaced. Unknown
		 * user objects get no icon and empty text.
		 */
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
                                                      boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
			// Get the values we need and the parent's method will do the rest.
            
			super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf,
											   row, hasFocus);

			DefaultMutableTreeNode node       = (DefaultMutableTreeNode)value;
            Object                  nodeValue = node.getUserObject();      
			Icon                    icon      = null;                      
			String                  displayStr = ""; //$NON-NLS-1$
            
			// The root is checked by identity first, so its user object is never used for display.
			if(node == partnerRootNode)
			{
				icon = rootIcon;
				displayStr = rootText;
			}
			else if(nodeValue instanceof ImageIcon)
			{
				icon = (ImageIcon)nodeValue;
				displayStr = ((ImageIcon)nodeValue).getDescription();
			}
			else if(nodeValue instanceof PartnerInfoValue)
			{
                icon = partnerIcon;
                displayStr = ((PartnerInfoValue)nodeValue).getDisplayName(); 
            }
			else if(nodeValue instanceof LibraryRecordGroup)
			{
                icon = getDefaultLeafIcon();
                displayStr = ((LibraryRecordGroup)nodeValue).getFolderPathAndObjectName();
            }
			else if(nodeValue instanceof LibraryRecord)
			{
                icon = getDefaultLeafIcon();
                // Version nodes show only the version, because the parent node already names the
                // model.
                displayStr = ResMgr.getMessage(CLASS, 87030, "Version {0}", //$NON-NLS-1$
                                              ((LibraryRecord)nodeValue).getVersion().toString());
            }

            setIcon(icon);
            setText(displayStr);
            
			return this;
		}
	}
    
	public PartnerSubtreeBean(JTree tree, DefaultMutableTreeNode partnerRootNode, DefaultTreeModel treeModel, PSE pse,
							  int expandOption, ImageIcon rootIcon, String displayText)
	{
		errorIcon = IconMgr.getIcon(CLASS, "/com/elranex/sdk/resources/error.gif");  //$NON-NLS-1$
		// The renderer shows this description as the text of every error node, since they all
		// share this icon.
		errorIcon.setDescription(ResMgr.getMessage(CLASS, 63991, "Error"));            //$NON-NLS-1$
		partnerIcon = IconMgr.getIcon(CLASS, "partner.gif"); //$NON-NLS-1$      

		this.partnerRootNode = partnerRootNode;
		this.treeModel       = treeModel;
		this.tree            = tree;
		this.expandOption    = expandOption;	
		this.pse             = pse;			
		this.rootIcon        = rootIcon;     
		this.rootText        = displayText;  
		
		// Add ourselves to the tree and tell it to use us to show data
		tree.addTreeExpansionListener(this);
		tree.addTreeSelectionListener(this);
	}

	/**
	 * Call this before the root is expanded. If no PSE was given, the system PSE is used.
	 */
	public void init()
    {
		// Inform if unable to get the pse.
		if(pse == null)
		{
			try
			{
				pse = SysPSE.getPSE();
			}
			catch(PSEException pe)
			{
				ExceptionHandler.showError(tree, pe, new IString(CLASS, 37602,"Failed to get PSE interface."), null); //$NON-NLS-1$
				// On failure the old tree content is left unchanged and pse stays null.
				return;
			}
		}

		// Wipe out any old partner list in the tree
		if(partnerRootNode.getChildCount() > 0)
		{
			partnerRootNode.removeAllChildren();
			// removeAllChildren does not notify the model's listeners, so the view is told
			// explicitly.
			treeModel.nodeStructureChanged(partnerRootNode);
		}
		// After clearing, the next expansion of the root fetches the partner list again.
		populatedNodes.clear();
    }

    
	// Called when the partner root node is expanded for the first time.
	// Retrieves the partner list from PSE and shows progress if possible.
	private void partnerRootExpanded()
	{
		// If we already expanded this node, we shouldn't do it again.  Just return.
		if(populatedNodes.get(partnerRootNode) != null)
			return;
		// The node is marked before loading starts, so a second expansion while the background
		// thread runs does not start another load. The mark stays even when loading fails, so only
		// init() makes a later expansion fetch again.
		populatedNodes.put(partnerRootNode, partnerRootNode);

		// Check if they have any partners in this system.
		boolean anyAvailable = false;
		try
		{
			anyAvailable = pse.isAvailable();
		}
		catch(PSEException pe)
		{
			// Inform user that getting partner info failed.
			treeModel.insertNodeInto(getNewErrorNode(), partnerRootNode,
									 partnerRootNode.getChildCount());
            
			ExceptionHandler.showError(tree, pe, new IString(CLASS, 27618,"Failed to get list of partners."), null); //$NON-NLS-1$
			return;
		}

		// When no partners are available, an info node is shown and no background load starts.
		if(!anyAvailable)
		{
			DefaultMutableTreeNode newNode = getNewInfoNode(ResMgr.getMessage(CLASS,
                                                                              41643, "No partners available")); //$NON-NLS-1$
			treeModel.insertNodeInto(newNode, partnerRootNode, partnerRootNode.getChildCount());
			return;
		}

		// Inform user that the list of partners is loading.
		final DefaultMutableTreeNode infoNode = getNewLoadingInfoNode();
		treeModel.insertNodeInto(infoNode, partnerRootNode, partnerRootNode.getChildCount());
		
		// Start getting the partner list on a background thread.
		Thread partnerListThread = new Thread()
			{
				// The results are held in fields so the Runnable below can read them. They are set
				// before invokeLater is called.
				private List partnerList = null;
				private Throwable error  = null;
               
				public void run()
				{ 
					try
					{
						partnerList = pse.getPartnerProfileList();
					}
					// This is the easiest way to communicate error/no error to the
					// main thread.
					catch(Throwable t)
					{
						// Catching Throwable makes sure the callback always runs, so the loading
						// node is removed even on runtime errors.
						error = t;
					}
					
					// Run the code in the AWT event thread to allow GUI access.
					SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                // This runs on the event thread. It ignores the result if
                                // dispose() was called while loading.
                                partnerListLoaded(partnerList, error, infoNode);
                            }
                        });
				}
			};
		partnerListThread.start();
	}
	
	// Called in the AWT event thread when the partner list is loaded.
	private void partnerListLoaded(List partnerList, Throwable error, DefaultMutableTreeNode infoNode)
	{
		// If disposed or the tree was reset by init(), do nothing.
		if(disposed || !isInSubtree(infoNode))
			return;

		// Remove loading node.
		treeModel.removeNodeFromParent(infoNode);

		// If error, show error message.  Otherwise, show list of partners.
		if(error != null)
		{
			// Inform user that getting partner info failed.
			treeModel.insertNodeInto(getNewErrorNode(), partnerRootNode,
									 partnerRootNode.getChildCount());
            
			ExceptionHandler.showError(tree, error, new IString(CLASS, 27618,"Failed to get list of partners."), null); //$NON-NLS-1$
		}
		else
		{
			// The list returned by the PSE is sorted in place, which requires its elements to be
			// mutually comparable.
			Collections.sort(partnerList);
			DefaultMutableTreeNode addedNode = null;
            
			Iterator iter = partnerList.iterator();
			
			while(iter.hasNext())
			{
				PartnerInfoValue partnerInfo = (PartnerInfoValue)iter.next();
				DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(partnerInfo);
				treeModel.insertNodeInto(newNode, partnerRootNode, partnerRootNode.getChildCount());

                // Only the first partner whose id matches the reference is expanded.
                if(selectedRefLocation != null)
                {
                    if(addedNode == null &&
                       selectedRefLocation.getPartnerId().getPartnerId().equals(partnerInfo.getPartnerId()))
                    {
                        addedNode = newNode;
                    }
                }
            }

			// This differs from "No partners available": the PSE is reachable but returned an
			// empty list.
			if(partnerList.size() == 0)
			{
				DefaultMutableTreeNode newNode = getNewInfoNode(ResMgr.getMessage(CLASS, 84623,
                                                                                  "No partners defined")); //$NON-NLS-1$
				treeModel.insertNodeInto(newNode, partnerRootNode, partnerRootNode.getChildCount());
			}

            // Expanding fires treeExpanded and then partnerExpanded, which continues the
            // selectNode chain at the model level.
            if(addedNode != null)
                tree.expandPath(new TreePath(addedNode.getPath()));
		}
	}

	// implements javax.swing.event.TreeExpansionListener
    public void treeCollapsed(TreeExpansionEvent event)
	{
	}

	// implements javax.swing.event.TreeExpansionListener
    public void treeExpanded(TreeExpansionEvent event)
	{
		DefaultMutableTreeNode node =
            (DefaultMutableTreeNode)event.getPath().getLastPathComponent();

		// If partner root, it expanded.
		if(node == partnerRootNode)
		{
			partnerRootExpanded();
			return;
		}

		// Nothing else expandable / of interest not under partnerRootNode.
		if(!isInSubtree(node))
			return;

		// See if the expanded node is a partner.
		Object objValue = node.getUserObject();

		// Only partner nodes trigger loading. Model nodes already receive their version children
		// in modelListLoaded.
		if(objValue instanceof PartnerInfoValue)
			partnerExpanded(event, node, (PartnerInfoValue)objValue);
	}

	// Called when a partner node is expanded.
	private void partnerExpanded(TreeExpansionEvent event, final DefaultMutableTreeNode parentNode, 
								 final PartnerInfoValue partnerInfo)
	{
		// With EXPAND_TO_PARTNERS, partner nodes get no children and are not recorded as
		// populated.
		if(expandOption == EXPAND_TO_PARTNERS)
			return;

		// If we already expanded this node, we shouldn't do it again.  Just return.
		if(populatedNodes.get(parentNode) != null)
			return;
		// The node is marked before the thread starts, so repeated expansion does not load twice
		// or add a second loading node. A failed load is not retried until init() clears the map.
		populatedNodes.put(parentNode, parentNode);
		
		// Inform user that the list of models is loading.
		final DefaultMutableTreeNode infoNode = getNewLoadingInfoNode();
		treeModel.insertNodeInto(infoNode, parentNode, parentNode.getChildCount());
		
		// Start getting the partner model list on a background thread.
		Thread modelListThread = new Thread()
			{
				private List   modelList    = null;
				private String partnerId    = null;
				private Throwable error     = null;
                
				public void run()
				{ 
					try
					{
						modelList = pse.getPartnerLibList(partnerInfo.getPartnerId());
					}
					// This is the easiest way to communicate error/no error to the
					// main thread.
					catch(Throwable t)
					{
						error = t;
					}

					// Run the code in the AWT event thread to allow GUI access.
					SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                modelListLoaded(parentNode, partnerInfo,
                                                modelList, error, infoNode);
                            }
                        });
				}
			};
		modelListThread.start();
	}

	/**
	 * Creates an info node (tree leaf whose icon implies that it is only
	 * an information node: it indicates that a certain condition has happened).
	 */
	private DefaultMutableTreeNode getNewLoadingInfoNode()
	{
		return getNewInfoNode(ResMgr.getMessage(CLASS, 15860, "Loading...")); //$NON-NLS-1$
	}

	private DefaultMutableTreeNode getNewInfoNode(String infoText)
	{
		ImageIcon icon = IconMgr.getIcon(CLASS, "/com/elranex/sdk/resources/info.gif"); //$NON-NLS-1$
		
		// This is necessary so the icon is properly selected and unselected in
		// JTree's default rendering.
		ImageIcon loadingIcon = new ImageIcon(icon.getImage());

		// The description is the text the renderer shows for ImageIcon nodes. Each info node gets
		// its own ImageIcon, so the text does not leak to other nodes.
		loadingIcon.setDescription(infoText);
		return new DefaultMutableTreeNode(loadingIcon, false);
	}

	/**
	 * Creates an an error node.
	 */
	private DefaultMutableTreeNode getNewErrorNode()
	{
		// Error nodes are leaves and share errorIcon, so they all read "Error".
		return new DefaultMutableTreeNode(errorIcon, false);
	}
	
	// Called in the AWT event thread when the model list is loaded.
	private void modelListLoaded(DefaultMutableTreeNode partnerInfoNode, PartnerInfoValue partnerInfo,
								 List modelList, Throwable error, DefaultMutableTreeNode infoNode)
	{
		// Do nothing if disposed or the tree was reset by init().
		if(disposed || !isInSubtree(infoNode))
			return;

		// Remove loading node.
		treeModel.removeNodeFromParent(infoNode);

		// Handle error / add list to tree
		if(error != null)
		{
			// Inform user that getting the model list failed.
			treeModel.insertNodeInto(getNewErrorNode(), partnerInfoNode,
									 partnerInfoNode.getChildCount());
            
			ExceptionHandler.showError(tree, error,
									   new IString(CLASS, 68136,"Failed to get list of models from partner \"{0}\".", //$NON-NLS-1$
												   partnerInfo.getDisplayName()), null);
		}
		else
		{
			Collections.sort(modelList);

            DefaultMutableTreeNode selectedNode = null;
            // Set when a group matches both partner and folder/object name, and reset for each
            // group. Version records are candidates only within such a group.
            boolean exactMatch = false;

			// Create the model list from the library record group
			for(Iterator modelIter = modelList.iterator(); modelIter.hasNext();)
			{
				// Add the model object to the tree.
				LibraryRecordGroup recGroup = (LibraryRecordGroup)modelIter.next();
                
				// Children are allowed so version nodes can be added; this is switched off below
				// unless EXPAND_TO_VERSIONS is set.
				DefaultMutableTreeNode objNode = new DefaultMutableTreeNode(recGroup, true);
				treeModel.insertNodeInto(objNode, partnerInfoNode, partnerInfoNode.getChildCount());
                exactMatch = false;

                // If the selected version is "latest" need to match the object, cause we might
                // not fetch the latest version record. In all other cases compare record.versions.
                if(selectedRefLocation != null)
                {
                    if(selectedRefLocation.getPartnerId().getPartnerId().equals(partnerInfo.getPartnerId()) &&
                       selectedRefLocation.getModelDetails().getFolderPathAndObjectName().equals(recGroup.getFolderPathAndObjectName()))
                    {
                        exactMatch = true;
                        // The object node itself is selected for the latest version.
                        if(selectedRefLocation.getModelDetails().getVersion().equals(Version.LATEST))
                        {
                            selectedNode = objNode;
                        }
                    }
                }

				// Build nodes for this model's versions iff flag is on.
				if(expandOption == EXPAND_TO_VERSIONS)
				{
					// Sort the versions list
					List recList = recGroup.getVersionGroup();
					// Sorts the group's own version list in place.
					Collections.sort(recList);
                    
					// Add the versions to the objNode (in sorted order)
					for(Iterator verIter = recList.iterator(); verIter.hasNext();)
					{
						LibraryRecord rec = (LibraryRecord)verIter.next();
                        
						// The record describes a version of a model.  Add it and make it a leaf.
						DefaultMutableTreeNode recNode =
                            new DefaultMutableTreeNode(rec, false);
						treeModel.insertNodeInto(recNode, objNode, objNode.getChildCount());

                        if(selectedRefLocation != null)
                        {
                            // The null check keeps the first match. For a LATEST reference the
                            // group node is already chosen, so versions are skipped.
                            if(selectedNode == null && exactMatch &&
                               selectedRefLocation.getModelDetails().getVersion().equals(rec.getVersion()))
                            {
                                selectedNode = recNode;
                            }
                        }
					}
				}
				else
				{
					// Model object nodes are leaves (no children).
					objNode.setAllowsChildren(false);
				}

                // Setting the selection fires valueChanged, which notifies the subtree listeners.
                if(selectedNode != null)
                    tree.setSelectionPath(new TreePath(selectedNode.getPath()));
            }
			
			// Let user know that there are no models for this partner.
			if(modelList.size() == 0)
			{
				// This is shown only after a successful load that returned nothing; a failure
				// shows the error node instead.
				DefaultMutableTreeNode newNode = getNewInfoNode(ResMgr.getMessage(CLASS, 61857,
                                                                                  "No models available")); //$NON-NLS-1$
				
				treeModel.insertNodeInto(newNode, partnerInfoNode, partnerInfoNode.getChildCount());
            }
		}
	}    
    
    /**
     * Returns a TreeCellRenderer associated with this PartnerSubtreeBean.
     */
    public TreeCellRenderer getTreeCellRenderer()
    {
        return cellRenderer;
    }

    /**
     * Adds this PartnerSubtreeBeanListener as a listener to this
     * PartnerSubtreeBean.
     */
    public void addSubtreeListener(PartnerSubtreeListener listener)
    {
        listenerList.add(listener);
    }
    
    /**
     * Removes this PartnerSubtreeBeanListener as a listener for this
     * PartnerSubtreeBean.
     */
    public void removeSubtreeListener(PartnerSubtreeListener listener)
    {
        listenerList.remove(listener);
    }

    /**
     * Implementation of TreeSelectionListener interface.
     */
    public void valueChanged(TreeSelectionEvent tse)
    {
        TreePath path = tse.getPath();

        // A deselected node is not reported as selected again.
        if(path != null && tse.isAddedPath())
        {
            Object lastComponent = path.getLastPathComponent();
        
            if(lastComponent instanceof DefaultMutableTreeNode)
            {
                DefaultMutableTreeNode selectedNode =
                    (DefaultMutableTreeNode)lastComponent;

                if(isInSubtree(selectedNode))
                {
                    fireSelectionEventForNode(selectedNode);
                }
            }
        }
    }

    // Gets the partners/models/versions represented by this tree
    // node and fires the given selection event.
    private void fireSelectionEventForNode(DefaultMutableTreeNode node)
    {
        PartnerSubtreeListener listener = null;
                
        // Iterate over a snapshot of our listeners.
        ArrayList tmp = (ArrayList)listenerList.clone();
                
        Iterator iter = tmp.iterator();

        while(iter.hasNext())
        {
            listener = (PartnerSubtreeListener)iter.next();

            if(node.getUserObject() instanceof PartnerInfoValue)
            {
                listener.partnerSelected((PartnerInfoValue)node.getUserObject());
            }
            else if(node.getUserObject() instanceof LibraryRecordGroup)
            {
                LibraryRecordGroup modelGroup =
                    (LibraryRecordGroup)node.getUserObject();

                // This relies on the tree shape: a group node's parent holds the partner. For a
                // record, the parent holds the group and the grandparent holds the partner. Info
                // and error nodes hold an ImageIcon, match no branch and fire nothing.
                DefaultMutableTreeNode partnerNode = (DefaultMutableTreeNode)node.getParent();
                listener.partnerModelSelected((PartnerInfoValue)partnerNode.getUserObject(), 
                                              modelGroup);
            }
            else if(node.getUserObject() instanceof LibraryRecord)
            {
                LibraryRecord modelRecord =
                    (LibraryRecord)node.getUserObject();

                DefaultMutableTreeNode groupNode = (DefaultMutableTreeNode)node.getParent();
                LibraryRecordGroup modelGroup =
                    (LibraryRecordGroup)groupNode.getUserObject();
                DefaultMutableTreeNode partnerNode = (DefaultMutableTreeNode)groupNode.getParent();
                listener.partnerModelVersionSelected((PartnerInfoValue)partnerNode.getUserObject(),
                                                     modelGroup, modelRecord);
            }
        }
    }

	/**
	 * Returns true iff this is a node in the partner subtree
	 */
	private boolean isInSubtree(DefaultMutableTreeNode node)
	{
		// isNodeDescendant is also true for the node itself, so the root is excluded here. A node
		// from a different DefaultMutableTreeNode structure is never in the subtree.
		return partnerRootNode.isNodeDescendant(node) && node != partnerRootNode;
	}

	/**
	 * Loads still running finish, but their callbacks see the disposed flag and leave the tree
	 * alone. Fields are nulled, so the bean is not used afterwards.
	 */
	public void dispose()
	{
		disposed = true;
		if(tree != null)
		{
			tree.removeTreeExpansionListener(this);
			tree.removeTreeSelectionListener(this);
		}
		populatedNodes = null;
		partnerRootNode = null;
		listenerList = null;
		tree = null;
		treeModel = null;
		pse = null;
	}

    /**
     * Selection follows the loading chain. Expanding the root loads partners, the matching partner
     * is expanded, its models load, and the matching node is selected. Nodes loaded before this
     * call are not searched again.
     */
    public void selectNode(ReferenceLocation refLocation)
    {
        this.selectedRefLocation = refLocation;

        // This will throw expansion event and automatically select the right node.
		tree.expandPath(new TreePath(partnerRootNode.getPath()));
    }
}
