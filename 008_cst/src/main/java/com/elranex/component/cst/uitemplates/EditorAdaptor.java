package com.elranex.component.cst.uitemplates;

import com.elranex.sdk.component.ComponentHandler;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * Class <code>EditorAdaptor</code> is the abstract base panel for a component
 * editor tab. Implementing classes provide the title, tooltip, unique id and
 * update behaviour of the tab.
 * 
 */
public abstract class EditorAdaptor extends JPanel {
	/**
	 * Default Serial ID for <code>EditorAdaptor</code>.
	 * 
	 */
	private static final long serialVersionUID = 2199105542152562977L;

	/**
	 * Class handed to ResMgr so that messages from this class are looked up under its key.
	 */
	private static final transient Class<?> CLASS = EditorAdaptor.class;

	/**
	 * The <code>DtComponent</code> object corresponding to this editor.
	 * 
	 */
	protected DtComponent component;

	/**
	 * The clone <code>DtComponent</code> being edited.
	 * 
	 */
	protected DtComponent clone;

	/**
	 * Handler of the component.
	 * 
	 */
	protected ComponentHandler handler = null;

	/**
	 * MetaModel of the component.
	 * 
	 */
	protected MetaModel metaModel = null;

	/**
	 * Default constructor.
	 * 
	 */
	public EditorAdaptor() {
		super();
	}

	/**
	 * Method <code>init</code> stores the component and retrieves its handler
	 * and metamodel.
	 * 
	 * @param component
	 *            The component being edited.
	 * @exception SDKException
	 *                If the adapter finds a problem retrieving the handler or
	 *                the metamodel from the component.
	 * 
	 */
	public void init(DtComponent component) throws SDKException {
		// The component is stored before the lookups, so it stays set even when getting the
		// handler or metamodel fails.
		this.component = component;
		try {
			// If getHandler throws, metaModel keeps its previous value, which is null on the first
			// call.
			handler = component.getHandler();
			metaModel = component.getMetaModel();
		} catch (DtModelException me) {
			// Callers see only SDKException; the model exception is kept as its cause. Message id
			// -1 uses the default text.
			throw new SDKException(me, ResMgr.getMessage(CLASS,
					-1, "Failed to get handler on component object."));
		}
	}

	/**
	 * Method <code>open</code> notifies the adapter of the clone component
	 * being edited and keeps a reference to it.
	 * 
	 * @param clone
	 *            <code>DtComponent</code> clone component.
	 * @exception SDKException
	 *                If the adapter finds a problem retrieving anything from
	 *                the component.
	 * 
	 */
	public void open(DtComponent clone) throws SDKException {
		// Only stores the clone. Subclasses call this first so that the clone field is set before
		// they use it.
		this.clone = clone;
	}

	/**
	 * Method <code>update</code> commands the adapter to update its data model
	 * based on the state of the GUI.
	 * 
	 */
	public abstract void update();

	/**
	 * Method <code>apply</code> is called when the Apply button in the editor
	 * is clicked.
	 * 
	 * @param ensureChanges
	 *            is true if the apply button performs any action.
	 * @throws SDKException
	 *             if an action performed must be successful.
	 * 
	 */
	public void apply(boolean ensureChanges) throws SDKException {
		// Do nothing.
	}

	/**
	 * Method <code>cancel</code> notifies that the dialog has been cancelled.
	 * 
	 * @throws SDKException
	 *             if an action performed must be successful.
	 * 
	 */
	public void cancel() throws SDKException {
		// Do nothing.
	}

	/**
	 * Method <code>close</code> notifies that the dialog has ended.
	 * 
	 * @throws SDKException
	 *             if an action performed must be successful.
	 * 
	 */
	public void close() throws SDKException {
		// Do nothing.
	}

	/**
	 * Method <code>getUniqueID</code> needs to return a unique string that will
	 * be used for this tab.
	 * 
	 * @return the unique id of the tab. This should never change.
	 * 
	 */
	public abstract String getUniqueID();

	/**
	 * Method <code>getTitle</code> needs to return a title that will be used
	 * for this section when it is displayed as a tab.
	 * 
	 * @return The title of the specific tab.
	 * 
	 */
	public abstract String getTitle();

	/**
	 * Method <code>getIcon</code> returns an icon that will be used for this
	 * section when it is displayed as a tab. The default returns null.
	 * 
	 * @return The icon of the specific tab.
	 * 
	 */
	public Icon getIcon() {
		// With no icon, a subclass has to give a title for the tab to show anything.
		return null;
	}

	/**
	 * Method <code>getTooltip</code> needs to return a tooltip that will be
	 * used for this section when it is displayed as a tab. Return null if there
	 * is not a tooltip.
	 * 
	 * @return The tooltip string of the specific tab.
	 * 
	 */
	public abstract String getTooltip();
}
