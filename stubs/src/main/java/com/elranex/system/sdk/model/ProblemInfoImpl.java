// Stand-in for the host's problem information of a parameter: bounds that start unbounded.
package com.elranex.system.sdk.model;

import com.elranex.sdk.vars.ProblemInfo;

public class ProblemInfoImpl extends ProblemInfo {
    public ProblemInfoImpl() {
        super(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
    }
}
