/*
 * Top-level loop editor: a Loop Type combo above a panel for the chosen type. Choosing a type, by
 * the user or through setPanel, runs createLoopPanel, which builds each type's LoopPanel once by
 * reflection, caches it, and loads it from the component the first time it is shown since the last
 * apply or close. apply saves the visible panel and, if it permits closing, writes the chosen type
 * key to the component's type property. closeRequest and cancel forward to the visible panel.
 */
package com.elranex.component.loop.gui;

import com.elranex.common.gui.EComboBox;
import com.elranex.common.gui.ELabel;
import com.elranex.common.gui.EPanel;
import com.elranex.common.i18n.IString;
import com.elranex.component.loop.LoopConstants;
import com.elranex.desktop.sdk.CloseRequestDescriptor;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.VariableException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;

public class LoopUI extends EPanel implements LoopConstants
{
    private static final transient Class CLASS = LoopUI.class;

    private static final String[] TYPES_DISPLAY =  {
        ResMgr.getMessage(CLASS, 57589, "For"),
        ResMgr.getMessage(CLASS, 57037, "For Array"),
        ResMgr.getMessage(CLASS, 42230, "For Each"),
        ResMgr.getMessage(CLASS, 39655, "While"),
        ResMgr.getMessage(CLASS, 1526, "Do Until")
    };

    /**
     * Indexed in step with TYPES and TYPES_DISPLAY; While and Do Until share one panel class, told
     * apart by the Boolean given to its constructor, TRUE for While and FALSE for Do Until.
     */
    private static final transient Class[] TYPES_CLASS = { LoopFor.class, LoopArray.class, LoopForEach.class, LoopWhileDo.class, LoopWhileDo.class };

    private static final transient Object[] TYPES_CLASS_PARAM_TYPE = { null, null, null, new Class[]{Boolean.class}, new Class[]{Boolean.class}};

    private static final transient Object[] TYPES_CLASS_PARAM_VAULES = { null, null, null, new Object[]{Boolean.TRUE}, new Object[]{Boolean.FALSE}};

    private LoopPanel jpnlLoop;
    private EComboBox jcboChoice = new EComboBox(TYPES_DISPLAY, TYPES);

    private DtComponent comp = null;
    /**
     * uiMap keeps one panel per type key for the editor's life; updateUiMap records which panels
     * were loaded from comp since the last apply or close, so switching back to a type keeps its
     * unsaved edits.
     */
    private HashMap uiMap = new HashMap();
    private HashMap updateUiMap = new HashMap();

    public LoopUI() {
	jbInit();
    }

    private void createLoopPanel()
	throws DtModelException, VariableException
    {
        String choice = (String)this.jcboChoice.getSelectedAppData();

	// The old panel is removed first so only one panel sits in grid row 1.
	if (this.jpnlLoop != null)
	{
	    remove(this.jpnlLoop);
	}

	String type = null;
	for (int i = 0; i < TYPES.length; i++)
	{
	    type = TYPES[i];

	    if (! choice.equals(type)) {
		continue;
	    }

	    this.jpnlLoop = (LoopPanel)uiMap.get(type);
	    if (this.jpnlLoop == null) {
		Object eh = null;
		try {
		    Class clazz = TYPES_CLASS[i];
		    Object paramDef = TYPES_CLASS_PARAM_TYPE[i];
		    if (paramDef != null) {
			// Looks up the public constructor whose parameter list matches TYPES_CLASS_PARAM_TYPE,
			// here a single Boolean.
			java.lang.reflect.Constructor paramCon = clazz.getConstructor((Class[])paramDef);
			this.jpnlLoop = (LoopPanel)paramCon.newInstance((Object[])TYPES_CLASS_PARAM_VAULES[i]);
		    } else {
			this.jpnlLoop = (LoopPanel)clazz.newInstance();
		    }
		} catch (Exception ex) {
                    ExceptionHandler.showSystemError( this, ex,
                                                      new IString( CLASS, 65789, "Unable to load the UI") );
		}

		this.uiMap.put(type, this.jpnlLoop);
	    }

	    break;
	}

	// A panel is loaded from comp only once per edit session, tracked by type key.
	if (! this.updateUiMap.containsKey(type)) {
	    this.jpnlLoop.setPanel(this.comp);
	    this.updateUiMap.put(type, this.jpnlLoop);
	}

	// Row 1 sits below the type combo; anchor 17 is WEST, fill 1 is BOTH, and weights of 1 give
	// the panel the remaining space.
	add(this.jpnlLoop, new GridBagConstraints(0, 1, 1, 1, 1, 1, 17, 1, new Insets(0, 0, 0, 0), 0, 0));

	// The child panel changed while visible, so layout and painting are refreshed.
	invalidate();
	revalidate();
	repaint();
    }

    public void setPanel(DtComponent comp)
        throws DtModelException, VariableException
    {
        this.comp = comp;

        String oldChoice = (String) this.jcboChoice.getSelectedAppData();
	
        String type = ((DtScalarVariable) comp.getPropertyByTag("type")).getValueObj().getAsString();
	jcboChoice.setSelectedAppData(type);        
	// createLoopPanel is called here only when the selection stayed the same, leaving a changed
	// selection to the item listener set up in jbInit.
	if (oldChoice.equals(this.jcboChoice.getSelectedAppData())) 
	{
	    createLoopPanel();
	} 
    }

    public void close()
    {
	// Clearing forces every panel to reload from the component the next time it is shown.
	this.updateUiMap.clear();
    }

    public void apply()
	throws DtModelException, VariableException
    {
	this.jpnlLoop.apply();

	// The type is written only when the panel permits closing; clearing updateUiMap then makes
	// each panel reload from the saved model.
	if (this.jpnlLoop.closeRequest().isClosePermitted()) {
	    ((DtScalarVariable)this.comp.getPropertyByTag("type")).getValueObj().setValue((String)this.jcboChoice.getSelectedAppData());	
	    this.updateUiMap.clear();
	}
    }

    private void jbInit()
    {
	setLayout(new GridBagLayout());

	ELabel elabel = new ELabel(ResMgr.getMessage(CLASS, 10451, "Loop Type"));
	EPanel epanel = new EPanel(new GridBagLayout());
	this.jcboChoice.addItemListener(new ItemListener()
	{
	    public void itemStateChanged(ItemEvent itemEvent)
	    {
		try
		{
		    LoopUI.this.createLoopPanel();
		} catch (Exception ex) {
		    ExceptionHandler.showSystemError( LoopUI.this, ex,
						      new IString( CLASS, 67674, "Could not create Loop UI") );
		}
	    }
	});

	// The label is anchored EAST (13) in column 0, and the combo goes in column 1 with a 5 pixel
	// left inset and horizontal weight.
	epanel.add(elabel, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, 13, 0, new Insets(0, 0, 0, 0), 0, 0));

	epanel.add(this.jcboChoice, new GridBagConstraints(1, 0, 1, 1, 1, 0.0D, 17, 0, new Insets(0, 5, 0, 0), 0, 0));

	add(epanel, new GridBagConstraints(0, 0, 1, 1, 1, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
    }

    public CloseRequestDescriptor closeRequest() {
	return this.jpnlLoop.closeRequest();
    }

    public void cancel()
	throws DtModelException, VariableException
    {
	this.jpnlLoop.cancel();
    }

    public void dispose() throws Exception {
	if (this.jpnlLoop != null) {
	    this.jpnlLoop.dispose();
	    this.jpnlLoop.removeAll();
	    this.jpnlLoop = null;
	}
	// After dispose the combo, component and panel cache are null, so this editor cannot be set up
	// again.
	this.jcboChoice = null;
	this.comp = null;
	this.uiMap = null;
	removeAll();
    }
}
