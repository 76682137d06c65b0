// Stand-in for the host's parameter-study DOE technique plug-in: one factor at a time over its "# Levels" evenly spaced values from Lower to Upper, the others at baseline.
package com.elranex.plugin.doe;

import com.elranex.frameworks.designdriver.techniques.OptionImpl;
import com.elranex.frameworks.designdriver.utils.DesignMatrix;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.parameters.DesignParameter;
import com.elranex.sdk.designdriver.parameters.Factor;
import com.elranex.sdk.designdriver.plan.DOEPlan;
import com.elranex.sdk.designdriver.techniques.AbstractDesignTechnique;
import com.elranex.sdk.designdriver.techniques.DOETechnique;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.VariableException;

import java.util.ArrayList;
import java.util.List;

public class ParameterStudy extends AbstractDesignTechnique implements DOETechnique {
    static final String INCLUDE_BASELINE = "Include Baseline";

    public ParameterStudy() {
        try {
            addOption(new OptionImpl(INCLUDE_BASELINE, Value.BOOL, "true"));
        } catch (VariableException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A baseline row first when "Include Baseline" is set; then the rows of each factor in turn, lowest level first. */
    public DesignMatrix generateDesign(DOEPlan plan) throws DesignDriverException {
        List<DesignParameter> factors = plan.getFactors();
        List<String> names = new ArrayList<>();
        double[] baseline = new double[factors.size()];
        try {
            for (int i = 0; i < baseline.length; i++) {
                names.add(factors.get(i).getName());
                baseline[i] = factors.get(i).getAttribute(Factor.BASELINE).getAsReal();
            }
            DesignMatrix m = new DesignMatrix(names);
            if (getOption(INCLUDE_BASELINE).getAsBoolean()) {
                m.addRow(baseline);
            }
            for (int i = 0; i < baseline.length; i++) {
                DesignParameter f = factors.get(i);
                int levels = f.getAttribute(Factor.LEVELS).getAsInt();
                double lower = f.getAttribute(Factor.LOWER).getAsReal();
                double upper = f.getAttribute(Factor.UPPER).getAsReal();
                for (int k = 0; k < levels; k++) {
                    double[] row = baseline.clone();
                    row[i] = levels == 1 ? lower : lower + k * (upper - lower) / (levels - 1);
                    m.addRow(row);
                }
            }
            return m;
        } catch (VariableException e) {
            throw new DesignDriverException(e, "Bad factor attribute: " + e.getMessage());
        }
    }
}
