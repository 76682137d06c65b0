// Stand-in for the host's table of a DOE plan's responses: the given output parameters, those chosen as responses checked.
package com.elranex.frameworks.designdriver.gui.doe;

import com.elranex.frameworks.designdriver.gui.DesignParametersTable;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.parameters.DesignParameter;
import com.elranex.sdk.designdriver.plan.DOEPlan;
import com.elranex.sdk.model.DtVariable;

import java.util.ArrayList;
import java.util.List;

public class ResponsesTable extends DesignParametersTable {
    private List<DtVariable> variables = new ArrayList<>();

    /** The parameters that may become responses. */
    public void setVariableList(List<DtVariable> variables) {
        this.variables = variables;
    }

    public void setResponses(DOEPlan plan) {
        this.plan = plan;
        updateDisplay();
    }

    protected List<DtVariable> getCandidates() {
        return variables;
    }

    protected List<DesignParameter> getDesignParameters() {
        return plan.getResponses();
    }

    protected void add(String name) throws DesignDriverException {
        plan.addResponse(name);
    }
}
