// Stand-in for the host's design-driver editor: shows the main panel on the component's plan; apply stores the plan.
package com.elranex.frameworks.designdriver.component;

import com.elranex.desktop.sdk.AbstractDesktopEditor;
import com.elranex.desktop.sdk.CloseRequestDescriptor;
import com.elranex.frameworks.designdriver.gui.DesignDriverMainPanel;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.plan.DesignPlan;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.validation.ValidationResult;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;

public abstract class AbstractEditor extends AbstractDesktopEditor {
    protected DesignDriverMainPanel mainPanel;
    protected DesignPlan plan;
    /** Set by a subclass when its panels refused the changes; the plan is then not stored. */
    protected boolean applyFailed;

    protected abstract DesignDriverMainPanel getMainPanel(DesignPlan plan) throws SDKException;

    protected abstract DesignPlan newPlan(DtComponent component) throws DesignDriverException, DtModelException;

    public void open() throws SDKException {
        try {
            plan = newPlan(component);
        } catch (DtModelException e) {
            throw new SDKException(e, "Cannot read the plan of " + component.getName());
        }
        Component panel = (Component) getMainPanel(plan);
        if (panel.getParent() != this) {
            removeAll();
            add(panel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        }
        mainPanel.setPlan(plan);
    }

    public void apply(boolean save) throws SDKException {
        if (!applyFailed) {
            plan.store(component);
        }
    }

    public CloseRequestDescriptor closeRequest() throws SDKException {
        return new CloseRequestDescriptor(!applyFailed);
    }

    public void close() throws SDKException {
        if (mainPanel != null) {
            mainPanel.close();
        }
    }

    /** The component's plan that the editor shows. */
    protected DesignPlan getPlan() {
        return plan;
    }

    public void navigateTo(ValidationResult result) throws SDKException {
        if (mainPanel != null) {
            mainPanel.navigateTo(result);
        }
    }
}
