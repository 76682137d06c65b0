package com.elranex.component.fmu.uitemplates;

import com.elranex.sdk.component.ComponentHandler;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * Extend this class to provide implementation for as many customizable tabbed panels that you want to show in the 
 * Configuration editor for your component.
 */
public abstract class EditorAdaptor extends JPanel
{
    /**
     *  use the enclosing Class as CLASS type i.e "EditorAdaptor.class"
     */
    private static final transient Class<?> CLASS = EditorAdaptor.class;
   
	/**
	 * Modifiable version of associated DtComponent that is being edited in the Configuration Editor window
	 */
    protected DtComponent clone;
    
    /**
     * The actual DtComponent to which this Configuration Editor is associated with
     * @see clone for actual clone of the component object to be used for all modifications
     */
	protected DtComponent component;
	
	/**
	 * Handler for component
	 */
	protected ComponentHandler handler;
	
	/**
	 * Meta model for component
	 */
	protected MetaModel metaModel;

    /**
     * Save the changes made to "clone" (that are stored in the part of view belonging to this
     * particular EditorAdapter) into the EditorAdapter.
     * 
     * @param reset
     * @throws SDKException
     */
	public void apply(boolean reset) throws SDKException{}
    
    /**
     * Restore the state of the "clone" for the part of view belonging to this EditorAdapter as last supplied through
     * "apply" call.
     * 
     * @throws SDKException
     */
	public void cancel() throws SDKException{}
    
    /**
     *  clean up code to be executed when the configuration editor window corresponding to the clone got closed.
     * 
     * @throws SDKException
     */
	public void close() throws SDKException{}
    
    /**
     * Supplies the reference to the actual underlying DtComponent to this EditorAdaptor
     * 
     * @param component
     * @throws SDKException
     */
    public void init(DtComponent component) throws SDKException 
    {  
    	// component is stored before the lookups, so it stays set even if the handler or meta
    	// model lookup fails.
    	this.component = component;
        try {
            this.handler = component.getHandler();
            this.metaModel = component.getMetaModel();
            
        } catch (DtModelException e) {
            // A model failure here surfaces as SDKException, the only exception init declares.
            throw new SDKException(e,ResMgr.getMessage(CLASS, -1, "Failed to get handler on component object."));
        }
    }
    
    /**
     * Supplies the reference to the copy of the DtComponent that is being edited in the Configuration Editor window
     * 
     * @param clone
     * @throws SDKException
     */
	public void open(DtComponent clone) throws SDKException
	{
		// Subclasses that override open should call this first. Otherwise clone stays unset for
		// code that edits it.
		this.clone=clone;
	}

    /**
     * Implement this method to supply the icon that would be shown in the tab showing this panel.
     * 
     * @return a Swing Icon
     */
	public Icon getIcon()
    {
        // With no icon a tab is shown by its title only. FlatParametersTab requires a title or an
        // icon for this reason.
        return null;
    }
    /**
     * Routine to be called to notify the GUI to update itself from the model.
     */
	public abstract void update();
    
}
