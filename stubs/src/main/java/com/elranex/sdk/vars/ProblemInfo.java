// Stand-in for the host's problem information of a parameter (its bounds).
package com.elranex.sdk.vars;

public class ProblemInfo {
    private double lower;
    private double upper;

    public ProblemInfo(double lower, double upper) {
        this.lower = lower;
        this.upper = upper;
    }

    public double getLowerBound() {
        return lower;
    }

    public double getUpperBound() {
        return upper;
    }

    public void setLowerBound(double value) {
        lower = value;
    }

    public void setUpperBound(double value) {
        upper = value;
    }
}
