// Stand-in for the host's event of design parameters added to a plan (one, or several at once).
package com.elranex.sdk.designdriver.parameters;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

public class DesignParameterSetChangeEvent extends EventObject {
    public static final int PARAMETER_ADDED = 1;
    public static final int PARAMETERS_ADDED = 2;

    private final int changeType;
    private final List<DesignParameter> parameters;

    public DesignParameterSetChangeEvent(Object plan, DesignParameter parameter) {
        this(plan, PARAMETER_ADDED, Collections.singletonList(parameter));
    }

    public DesignParameterSetChangeEvent(Object plan, int changeType, List<DesignParameter> parameters) {
        super(plan);
        this.changeType = changeType;
        this.parameters = parameters;
    }

    public int getChangeType() {
        return changeType;
    }

    public DesignParameter getDesignParameter() {
        return parameters.get(0);
    }

    public List<DesignParameter> getDesignParameters() {
        return parameters;
    }
}
