// Stand-in for the host's tabbed main panel of a design driver or technique editor.
package com.elranex.frameworks.designdriver.gui;

import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.plan.DesignPlan;
import com.elranex.sdk.validation.ValidationResult;

import javax.swing.JTabbedPane;

public class DesignDriverTabbedPane extends JTabbedPane implements DesignDriverMainPanel {
    protected DesignPlan plan;

    public void setPlan(DesignPlan plan) throws DesignDriverException {
        this.plan = plan;
    }

    /** The tabs hold no changes of their own here; a subclass writes its tabs into the plan. */
    public boolean invokeAllChanges() throws DesignDriverException {
        return true;
    }

    public void close() throws DesignDriverException {
        plan = null;
    }

    public void update() throws DesignDriverException {
    }

    public void navigateTo(ValidationResult result) {
    }

    /** The tabs' panels, in tab order. */
    protected final java.util.List<java.awt.Component> tabs = new java.util.ArrayList<>();

    /** Adds the panel as the last tab. */
    public void addTab(java.awt.Component panel, String title) {
        tabs.add(panel);
        addTab(title, panel);
    }

    /** Shows the tab of that title, where there is one. */
    public void changeToTab(String title) {
        int i = indexOfTab(title);
        if (i >= 0) {
            setSelectedIndex(i);
        }
    }
}
