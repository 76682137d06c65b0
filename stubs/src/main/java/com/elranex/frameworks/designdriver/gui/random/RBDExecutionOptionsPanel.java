// Stand-in for the host's execution options panel of a reliability plan: parallel runs (kept; the stand-in's sub-flows run one after another).
package com.elranex.frameworks.designdriver.gui.random;

import com.elranex.frameworks.designdriver.gui.DesignDriverPanel;
import com.elranex.frameworks.designdriver.plan.RandomPlanImpl;
import com.elranex.sdk.designdriver.plan.DesignPlan;

import java.awt.FlowLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class RBDExecutionOptionsPanel extends JPanel implements DesignDriverPanel {
    private final JCheckBox parallel = new JCheckBox("Parallel execution");
    private DesignPlan plan;

    public RBDExecutionOptionsPanel() {
        super(new FlowLayout(FlowLayout.LEFT));
        add(parallel);
        parallel.addActionListener(e -> plan.setExecutionOption(RandomPlanImpl.PARALLEL, parallel.isSelected()));
    }

    public void setPlan(DesignPlan plan) {
        this.plan = plan;
        parallel.setEnabled(plan != null);
        parallel.setSelected(plan != null && plan.getExecutionOption(RandomPlanImpl.PARALLEL) != null
                && plan.getExecutionOption(RandomPlanImpl.PARALLEL).getAsBoolean());
    }
}
