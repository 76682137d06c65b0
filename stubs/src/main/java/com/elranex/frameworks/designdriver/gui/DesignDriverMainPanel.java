// Stand-in for the host's contract of a design-driver editor's main panel.
package com.elranex.frameworks.designdriver.gui;

import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.plan.DesignPlan;
import com.elranex.sdk.validation.ValidationResult;

public interface DesignDriverMainPanel {
    /** Shows the plan. */
    void setPlan(DesignPlan plan) throws DesignDriverException;

    /** Writes the panel's changes into the plan; false when they cannot be taken. */
    boolean invokeAllChanges() throws DesignDriverException;

    void close() throws DesignDriverException;

    /** Reloads what the panel lists from the library (e.g. the plug-ins). */
    void update() throws DesignDriverException;

    void navigateTo(ValidationResult result);
}
