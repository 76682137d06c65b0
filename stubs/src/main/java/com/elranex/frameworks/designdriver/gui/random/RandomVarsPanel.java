// Stand-in for the host's Random Variables tab: the plan's random variables among the component's inputs, with distribution, mean and standard deviation.
package com.elranex.frameworks.designdriver.gui.random;

import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.plan.ReliabilityPlan;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

public class RandomVarsPanel extends ParametersPanel {
    public RandomVarsPanel() {
        super(ReliabilityPlan.RANDOM_VARIABLE, 1, ReliabilityPlan.DISTRIBUTION, ReliabilityPlan.MEAN,
                ReliabilityPlan.STANDARD_DEVIATION);
        table.getColumnModel().getColumn(2).setCellEditor(
                new DefaultCellEditor(new JComboBox<>(ReliabilityPlan.DISTRIBUTIONS)));
    }

    /** A normal distribution about the parameter's value, of standard deviation a tenth of it (1 for 0). */
    protected void addParameter(String name, double value) throws DesignDriverException {
        plan.addRandomVariable(name, ReliabilityPlan.NORMAL, value, value == 0 ? 1 : Math.abs(value) / 10);
    }
}
