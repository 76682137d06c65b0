// Stand-in for the host's panel of a DOE plan's factors: its factors table.
package com.elranex.frameworks.designdriver.gui.doe;

import com.elranex.frameworks.designdriver.gui.DesignParametersTable;
import com.elranex.sdk.designdriver.plan.DOEPlan;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class FactorsPanel extends JPanel {
    private final FactorsTable table;

    public FactorsPanel() {
        super(new BorderLayout());
        table = createFactorsTable();
        add(table, BorderLayout.CENTER);
    }

    /** The table the panel shows; a subclass may give its own. */
    public FactorsTable createFactorsTable() {
        return new FactorsTable();
    }

    public void setPlan(DOEPlan plan) {
        table.setPlan(plan);
    }

    public DesignParametersTable getTable() {
        return table;
    }

    public FactorsTable getFactorsTable() {
        return table;
    }

    /** The stand-in's panel has no "update baselines" check box: the run takes each factor's baseline from its parameter. */
    public void showUpdateBaselineCheckBox(boolean show) {
    }

    public void invokeAllChanges() {
        table.invokeAllChanges();
    }
}
