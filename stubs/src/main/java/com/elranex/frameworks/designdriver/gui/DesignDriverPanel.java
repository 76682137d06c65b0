// Stand-in for the host's contract of a tab of a design-driver editor: it shows a plan.
package com.elranex.frameworks.designdriver.gui;

import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.plan.DesignPlan;

public interface DesignDriverPanel {
    /** Shows the plan (null: none). */
    void setPlan(DesignPlan plan) throws DesignDriverException;
}
