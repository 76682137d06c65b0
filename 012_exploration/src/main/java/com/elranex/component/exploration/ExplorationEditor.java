package com.elranex.component.exploration;

import com.elranex.component.exploration.gui.ExplorationMainPanel;
import com.elranex.frameworks.designdriver.component.AbstractEditor;
import com.elranex.frameworks.designdriver.gui.DesignDriverMainPanel;
import com.elranex.sdk.designdriver.DesignDriverFactory;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.plan.DesignPlan;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.exceptions.DtModelException;

/**
 * The ExplorationEditor displays the exploration editor gui.
 * This evetually gets added to the overall component editor.<p>
 */
public class ExplorationEditor extends AbstractEditor {
	@SuppressWarnings("unchecked")
	private static final transient Class CLASS = ExplorationEditor.class;

	/**
	* @return the main panel of the editor, created on first use and updated afterwards.
	*/
	protected DesignDriverMainPanel getMainPanel(final DesignPlan plan) throws SDKException {
		// Built once and reused; later calls only reload the strategy plug-in list on the existing
		// panel. The plan argument is not used here.
		if (mainPanel == null) {
			mainPanel = new ExplorationMainPanel();
        } else {
            mainPanel.update();
		}

		return mainPanel;
	}

	public void apply(final boolean save) throws SDKException {
    	// Cleared on every apply so that an earlier failed apply does not carry over. It is set
    	// before super.apply(save) runs.
    	applyFailed = false;
        if (!mainPanel.invokeAllChanges()) {
        	applyFailed = true;
        }

    	super.apply(save);
	}

    protected DesignPlan newPlan(final DtComponent component) throws DesignDriverException, DtModelException {
     	return DesignDriverFactory.createExplorationPlan(component);
    }
}
