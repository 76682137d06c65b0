// Stand-in for the host's reliability technique plug-in contract: its run over a reliability plan.
package com.elranex.sdk.designdriver.techniques;

import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.plan.ReliabilityPlan;

public interface ReliabilityTechnique extends DesignTechnique {
    /** Runs the sub-flow through plan.runDesignPoint; each response's results go into the plan's reliability results. */
    void execute(ReliabilityPlan plan) throws DesignDriverException;
}
