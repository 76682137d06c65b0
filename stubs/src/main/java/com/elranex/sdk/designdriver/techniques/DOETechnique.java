// Stand-in for the host's DOE technique plug-in contract: the design matrix it makes for a plan, its options.
package com.elranex.sdk.designdriver.techniques;

import com.elranex.frameworks.designdriver.utils.DesignMatrix;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.plan.DOEPlan;

public interface DOETechnique extends DesignTechnique {
    /** The runs of the plan's factors: one row a run, one column a factor. */
    DesignMatrix generateDesign(DOEPlan plan) throws DesignDriverException;

    /** Sets an option; the flag (tell listeners) is not used by the stand-in. */
    void setOptionValue(String name, Object value, boolean notify) throws DesignDriverException;
}
