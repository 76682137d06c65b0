// Stand-in for the host's exploration strategy plug-in contract: its editor, its run over a plan, its parallel option.
package com.elranex.sdk.designdriver.techniques;

import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.plan.ExplorationPlan;
import com.elranex.sdk.runtime.Context;

import java.awt.Component;

import javax.swing.JComponent;

public interface ExplorationStrategy extends DesignTechnique {
    /** The editor of the plan's design variables, objectives, constraints and the strategy's options. */
    JComponent getEditor(ExplorationPlan plan) throws DesignDriverException;

    void setParentUI(Component parent);

    boolean getParallelExecutionOption();

    /** Writes changes held by the strategy into the plan. */
    void storeChanges() throws DesignDriverException;

    /** Called when another strategy replaced this one in its plan. */
    void cleanupDeletedStrategy() throws DesignDriverException;

    /** Runs the sub-flow through plan.runDesignPoint until done; the output context of the best run. */
    Context execute(ExplorationPlan plan) throws DesignDriverException;
}
