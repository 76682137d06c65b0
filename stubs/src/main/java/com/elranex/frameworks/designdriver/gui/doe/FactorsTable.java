// Stand-in for the host's table of a DOE plan's factors: the component's inputs, those chosen as factors with their attributes; it follows the plan's changes.
package com.elranex.frameworks.designdriver.gui.doe;

import com.elranex.frameworks.designdriver.gui.DesignParametersTable;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.parameters.DesignParameter;
import com.elranex.sdk.designdriver.parameters.Factor;
import com.elranex.sdk.designdriver.plan.DOEPlan;
import com.elranex.sdk.designdriver.plan.PlanChangeEvent;
import com.elranex.sdk.designdriver.plan.PlanChangeListener;
import com.elranex.sdk.designdriver.techniques.DOETechnique;
import com.elranex.sdk.model.DtVariable;

import java.util.ArrayList;
import java.util.List;

public class FactorsTable extends DesignParametersTable implements PlanChangeListener {
    private DOETechnique technique;

    public FactorsTable() {
        super(Factor.LOWER, Factor.UPPER, Factor.LEVELS, Factor.RELATION, Factor.BASELINE);
    }

    protected String getDesignParameterTypeLabel(boolean plural) {
        return plural ? "Factors" : "Factor";
    }

    public void setPlan(DOEPlan plan) {
        this.plan = plan;
        plan.addPlanChangeListener(this);
        setTechnique(plan.getTechnique());
        updateDisplay();
    }

    /** The plan's technique; the stand-in's table shows the same columns for each. */
    public void setTechnique(DOETechnique technique) {
        this.technique = technique;
    }

    public void planChanged(PlanChangeEvent event) throws DesignDriverException {
        updateDisplay();
    }

    protected List<DtVariable> getCandidates() {
        List<DtVariable> inputs = new ArrayList<>();
        for (DtVariable v : plan.getComponent().getParameterList()) {
            if (v.getMode() == 1 || v.getMode() == 3) {
                inputs.add(v);
            }
        }
        return inputs;
    }

    protected List<DesignParameter> getDesignParameters() {
        return plan.getFactors();
    }

    protected void add(String name) throws DesignDriverException {
        plan.addFactor(name);
    }
}
