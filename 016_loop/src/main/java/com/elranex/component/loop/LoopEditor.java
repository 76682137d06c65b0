/*
 * Hosts a LoopUI panel as a desktop editor and forwards its lifecycle calls to it. initEditor must
 * run first, because it stores the component model, creates the panel and lays it out. open then
 * loads the model into the panel, while apply, cancel, closeRequest and close delegate to the
 * panel, wrapping checked failures in SDKException. destroy releases the panel and the model
 * handle, and ignores any failure.
 */
package com.elranex.component.loop;

import com.elranex.component.loop.gui.LoopUI;
import com.elranex.desktop.sdk.AbstractDesktopEditor;
import com.elranex.desktop.sdk.CloseRequestDescriptor;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ProgressRange;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.vars.VariableException;

import java.awt.BorderLayout;
import java.awt.Dimension;

/**
 * Wrapper around LoopUI
 * 
 */
public class LoopEditor extends AbstractDesktopEditor {

    /** Current UI associated to the editor */
    private LoopUI currentUi = null;
    
    /** Handle to Component model */
    private DtComponent me = null;

    /* (non-Javadoc)
     * @see com.elranex.desktop.sdk.AbstractDesktopEditor#open()
     */
    public void open() throws SDKException {
        try {
            // currentUi and me are set only by initEditor, so calling open before it fails outside
            // these catch clauses.
            buildUI();
        } catch (DtModelException dme) {
            throw new SDKException(dme);
        } catch (VariableException vexc) {
            throw new SDKException(vexc);
        }
    }
    
    /* (non-Javadoc)
     * @see com.elranex.desktop.sdk.AbstractDesktopEditor#apply()
     */
    public void apply() throws SDKException {
        try {
            // Only DtModelException and VariableException are wrapped here; cancel, by contrast,
            // wraps every Exception.
            currentUi.apply();
        } catch (DtModelException dme) {
            throw new SDKException(dme);
        } catch (VariableException vexc) {
            throw new SDKException(vexc);
        }
    }

    /**
     * Reads the component's model properties and initialises the user interface
     * with the values read.
     * 
     * @throws DtModelException
     * @throws VariableException
     */
    private void buildUI() throws DtModelException, VariableException {
        currentUi.setPanel(me);
    }

    /* (non-Javadoc)
     * @see com.elranex.desktop.sdk.AbstractDesktopEditor#initEditor(com.elranex.sdk.model.DtComponent, com.elranex.sdk.gui.ProgressRange)
     */
    @Override
    public void initEditor(DtComponent c, ProgressRange progressRange) throws SDKException {
        super.initEditor(c, progressRange);
        this.me = c;
        currentUi = new LoopUI();        
        
        // BorderLayout.CENTER lets the panel fill whatever space the editor gets beyond this 570
        // by 450 preference.
        setPreferredSize(new Dimension(570, 450));
        setLayout(new BorderLayout());
        add(currentUi,BorderLayout.CENTER);
    }
    
    
    /* (non-Javadoc)
     * @see com.elranex.desktop.sdk.AbstractDesktopEditor#closeRequest()
     */
    public CloseRequestDescriptor closeRequest() {
        // After destroy, currentUi is null, so close-related calls then have no panel to reach.
        return currentUi.closeRequest();
    }
    /* (non-Javadoc)
     * @see com.elranex.desktop.sdk.AbstractDesktopEditor#cancel()
     */
    public void cancel() throws SDKException {
        try {
            currentUi.cancel();
        } catch (Exception e)
        {
            throw new SDKException(e);
        }
    }
    
    /* (non-Javadoc)
     * @see com.elranex.desktop.sdk.AbstractDesktopEditor#close()
     */
    public void close() {
        currentUi.close();
    }
    
    /**
     * Releases the UI and the component handle.
     */
    private void dispose() throws Exception {
        
        // The null check lets dispose run when initEditor never ran, or run a second time.
        if (currentUi != null) {
            currentUi.dispose();
            currentUi = null;
        }
        
	me = null;
	// Detaches the panel from this Swing container so the released panel is no longer displayed.
	removeAll();
    }
    
    /* (non-Javadoc)
     * @see com.elranex.desktop.sdk.AbstractDesktopEditor#destroy(com.elranex.sdk.gui.ProgressRange)
     */
    public void destroy(
        ProgressRange progressRange) throws SDKException {
        try {
            // Exceptions from dispose are swallowed, so destroy does not report them as
            // SDKException.
            dispose();
        } catch (Exception e)
        {
            // Failures while disposing are ignored.
        }
    }
    
}
