// Stand-in for the host's event of a changed plan: 1 its technique, 2 an execution option (the changed object).
package com.elranex.sdk.designdriver.plan;

import java.util.EventObject;

public class PlanChangeEvent extends EventObject {
    public static final int TECHNIQUE_CHANGED = 1;
    public static final int OPTION_CHANGED = 2;

    private final int changeType;
    private final Object changed;

    public PlanChangeEvent(DesignPlan plan, int changeType, Object changed) {
        super(plan);
        this.changeType = changeType;
        this.changed = changed;
    }

    public DesignPlan getPlan() {
        return (DesignPlan) getSource();
    }

    public int getChangeType() {
        return changeType;
    }

    public Object getChangedObject() {
        return changed;
    }
}
