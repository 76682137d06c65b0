// Stand-in for the host's Responses tab: the plan's responses among the component's outputs, with lower and upper limits (empty: open).
package com.elranex.frameworks.designdriver.gui.random;

import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.plan.ReliabilityPlan;

import java.awt.BorderLayout;
import java.awt.Component;

public class ResponsesPanel extends ParametersPanel {
    /** The extra panel, where given, shows below the table. */
    public ResponsesPanel(Component extra) {
        super(ReliabilityPlan.RESPONSE, 2, ReliabilityPlan.LOWER_LIMIT, ReliabilityPlan.UPPER_LIMIT);
        if (extra != null) {
            add(extra, BorderLayout.SOUTH);
        }
    }

    protected void addParameter(String name, double value) throws DesignDriverException {
        plan.addResponse(name, Double.NaN, Double.NaN);
    }
}
