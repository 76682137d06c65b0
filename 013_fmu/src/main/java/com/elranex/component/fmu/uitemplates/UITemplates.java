/*
 * Hosts an editor whose tabs work on a copy of the component. initEditor builds the tabs and lays
 * them out, and open clones the component and hands the clone to every tab. apply lets each tab
 * write into the clone, then syncs the clone's parameters and properties back into the real
 * component. initEditor must run before open, apply, cancel or close, because those loop over the
 * tab array it creates.
 */
package com.elranex.component.fmu.uitemplates;

import com.elranex.component.fmu.widgets.ParametersTab;
import com.elranex.desktop.sdk.AbstractDesktopEditor;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ProgressRange;
import com.elranex.sdk.model.DtComponent;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public abstract class UITemplates extends AbstractDesktopEditor {

    private static final long serialVersionUID = 1L;
    /**
     * Either empty or holding a single ParametersTab; set only in initEditor.
     */
    private EditorAdaptor[] tabs;
    public DtComponent clone;
    private JPanel tabbedPane;

    /**
     * Returning null or an empty array leaves the editor with no tabs at all.
     */
    protected EditorAdaptor[] configParameterSubtabs() {
        return null;
    }
    
    protected EditorAdaptor[] configCustomTabs() {
        return null;
    }

    protected String configBuildCode() {
        return null;
    }
    
    protected String configAppSoftwareInfo() {
        return null;
    }
    
    public void apply(boolean checkForErrors)  throws SDKException {
        
        super.apply(checkForErrors);
        
        for (EditorAdaptor it : tabs) {
            it.apply(checkForErrors);
        }
        
        // Runs only after every tab has applied, so edits made in the clone reach component; clone
        // must already have been set by open.
        Utilities.syncParamsAndProps(clone , component);
        
    }

    public final void apply() throws SDKException {
    }

    public void cancel() throws SDKException { 
        super.cancel();
        for (EditorAdaptor it : tabs) {
            it.cancel();
        }
    }

    public void open() throws SDKException {

        // Clone the component for all the tabs. 
        clone = Utilities.createClone(component);
         
        for (EditorAdaptor it : tabs) {
            it.open(clone);
        }

        // The guard keeps getComponent(0) from failing when no tab was added to the panel.
        if (tabs.length > 0) {
            ((EditorAdaptor)tabbedPane.getComponent(0)).update();
        }
    }

    @Override
    public void initEditor(DtComponent cloneComp, ProgressRange range) throws SDKException {
        super.initEditor(cloneComp, range);

        
        //Tab: Parameter
        EditorAdaptor[] params  = configParameterSubtabs();
        
        if (params == null || params.length == 0) {
            tabs = new EditorAdaptor[0];
        }
        else {
            tabs = new EditorAdaptor[1];
            tabs[0]  = new ParametersTab(params);
        }
        
        for (EditorAdaptor it : tabs)
            it.init(this.component);

        this.layoutGUI(); 
    }
    
    public void close() throws SDKException {      
        super.close();   
        for (EditorAdaptor it : tabs) {
            it.close();
        }
        this.clone = null;
    }
    
    // Private ////////////////////////////////////////////////////////////////////////////////////

    private void layoutGUI() {
        tabbedPane = new JPanel();
        tabbedPane.setLayout(new BorderLayout());
             
        for (int i = 0; i < tabs.length; i++) {
            EditorAdaptor tab = tabs[i];
            // Each tab goes to the default center slot of the BorderLayout, which suits the at
            // most one tab that initEditor creates.
            tabbedPane.add(tab);
        }

        this.setLayout(new BorderLayout());
        this.add(tabbedPane);
    }

}
