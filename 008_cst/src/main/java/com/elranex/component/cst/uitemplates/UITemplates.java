package com.elranex.component.cst.uitemplates;

import com.elranex.component.cst.widgets.ParametersTab;
import com.elranex.desktop.sdk.AbstractDesktopEditor;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ProgressRange;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.resmgr.ResMgr;

import java.awt.Component;

import javax.swing.GroupLayout;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This base class is used to define a tabbed UI in a CST plugin. The main UI is tabbed,
 * with an optional 1st <i>Parameter</i> tab, and optional user-defined tabs. User-defined tabs
 * must inherit from <code>EditorAdaptor</code> and be subclasses of <code>java.awt.Component</code>.
 * 
 */
public abstract class UITemplates extends AbstractDesktopEditor
{
    private static final long serialVersionUID = -1081177436173795338L;
    
    private static final transient Class<?> CLASS = UITemplates.class;
    
    /**
     * Holds the Parameters tab first, when there is one, then the custom tabs in their configured
     * order. An entry's index is its position in the tabbed pane. This field is null until
     * initEditor runs, so apply, cancel, open and close must come after it.
     */
    private EditorAdaptor[] tabs;
    private JTabbedPane tabbedPane;
    
    /**
     * Working copy created by open. Tabs are opened on it, apply copies it back into component,
     * and close drops it.
     */
    public DtComponent clone;
    
    
//------------------------------------------------------------------
// UI configuration methods
//------------------------------------------------------------------
    
    /**
     * Must be overwritten by inheriting class in order to power the additional user-defined tabs. 
     * If no user—defined tabs are necessary, must return null or an empty array.
     * 
     * @return an array of user-defined tabs
     */
    protected EditorAdaptor[] configCustomTabs()
    {
        // initEditor treats null the same as an empty array.
        return null;
    }
    
    /**
     * Must be overwritten by inheriting class in order to power the parameter tab. If no
     * user-defined subtabs are necessary, must return null or an empty array.
     * Note, that overwriting this method only defines the subsidiary tabs inside the
     * Parameter tab.
     * 
     * @return an array of user-defined subtabs
     */
    protected EditorAdaptor[] configParameterSubtabs()
    {
        return null;
    }
    
    /**
     * Must be overwritten by inheriting class in order to set the build code.
     * @return the build code
     */
    protected String configBuildCode()
    {
        return null;
    }
    
    /**
     * Must be overwritten by inheriting class in order to provide extra information about
     * application software, such as version or license.
     * 
     * @return the application software information
     */
    protected String configAppSoftwareInfo()
    {
        return null;
    }
    
    
//------------------------------------------------------------------
// Overwrites of the AbstractDesktopEditor
//------------------------------------------------------------------
    
    @Override
    public void apply(boolean update) throws SDKException
    {
        super.apply(update);
        for (EditorAdaptor tab : tabs)
        {
            tab.apply(update);
        }
        // Runs after every tab has applied. Parameters and properties missing from the clone are
        // removed from component.
        Utilities.syncParamsAndProps(clone, component);
    }

    public final void apply() throws SDKException
    {
    }

    @Override
    public void cancel() throws SDKException
    {
        super.cancel();
        for (EditorAdaptor tab : tabs)
        {
            tab.cancel();
        }
    }

    public void open() throws SDKException
    {
        // A new copy is taken on every open, so each session starts from component's current
        // state.
        clone = Utilities.createClone(component);
        for (EditorAdaptor tab : tabs)
        {
            tab.open(clone);
        }
        
        // Only the selected tab is updated here; other tabs are updated when they get selected.
        EditorAdaptor selected = (EditorAdaptor)tabbedPane.getSelectedComponent();
        if (selected != null)
        {
            selected.update();
        }
    }
    
    @Override
    public void initEditor(DtComponent comp, ProgressRange progressRange) throws SDKException
    {
        super.initEditor(comp, progressRange);
        
        EditorAdaptor[] customTabs = configCustomTabs();
        
        if (customTabs == null)
        {
            customTabs = new EditorAdaptor[0];
        }
        
        EditorAdaptor[] subtabs = configParameterSubtabs();
        int offset = 0;
        
        // The Parameters tab is added only when there are subtabs. offset then shifts custom tabs
        // one slot right. For example, 2 subtabs and 3 custom tabs give 4 entries, with the custom
        // tabs at indexes 1 to 3.
        if (subtabs == null || subtabs.length == 0)
        {
            tabs = new EditorAdaptor[customTabs.length];
        }
        else
        {
            tabs = new EditorAdaptor[customTabs.length + 1];
            tabs[0] = new ParametersTab(subtabs);
        
            offset++;
        }
        
        for (int tabCount = 0; tabCount < customTabs.length; tabCount++)
        {
            EditorAdaptor tab = customTabs[tabCount];
            
            // Tabs are inserted into the JTabbedPane as components, so a non-Component tab fails
            // here, before any tab is initialised or laid out.
            if (tab instanceof Component)
            {
                tabs[tabCount + offset] = tab;
            }
            else
            {
                throw new SDKException(ResMgr.getMessage(CLASS, -1,
                    "The EditorAdaptor titled '{0}' is not a subclass of java.awt.Component.",
                    tab.getTitle()));
            }
        }

        // set up all the tabs
        for (EditorAdaptor tab : tabs)
        {
            // Initialised with the real component, not the clone. This runs before layoutGUI,
            // which reads each tab's title, icon and tooltip.
            tab.init(component);
        }
        layoutGUI();
 
    }
    
    // close (release) the model
    
    @Override
    public void close() throws SDKException
    {
        super.close();
        for (EditorAdaptor tab : tabs)
        {
            tab.close();
        }
        clone = null;
    }
    
 
//------------------------------------------------------------------
// private GUI layout, private methods
//------------------------------------------------------------------
    
    private void layoutGUI()
    {
        tabbedPane = new JTabbedPane();
        
        for (int tabCount = 0; tabCount < tabs.length; tabCount++)
        {
            EditorAdaptor tab = tabs[tabCount];
            // Inserting at tabCount keeps pane order equal to array order, with the Parameters tab
            // at index 0.
            tabbedPane.insertTab(tab.getTitle(), tab.getIcon(), tab, tab.getTooltip(), tabCount);
        }
        
        // Tabs not refreshed by open are updated here when they are selected.
        tabbedPane.addChangeListener(new ChangeListener()
            {
                @Override
                public void stateChanged(final ChangeEvent event)
                {
                    ((EditorAdaptor)tabbedPane.getSelectedComponent()).update();
                }
            });
        
        // The tabbed pane is the only child and fills the editor both ways.
        GroupLayout lo = new GroupLayout(this);
        this.setLayout(lo);
        lo.setHorizontalGroup(lo.createSequentialGroup().addComponent(tabbedPane));
        lo.setVerticalGroup(lo.createSequentialGroup().addComponent(tabbedPane));
    }
    
}
