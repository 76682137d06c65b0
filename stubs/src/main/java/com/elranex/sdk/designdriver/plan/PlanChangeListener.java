// Stand-in for the host's listener of plan changes.
package com.elranex.sdk.designdriver.plan;

import com.elranex.sdk.designdriver.exceptions.DesignDriverException;

public interface PlanChangeListener {
    void planChanged(PlanChangeEvent event) throws DesignDriverException;
}
