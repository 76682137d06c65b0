// Stand-in for the host's limit of a parameter's values: a range's bounds (type com.elranex.limit.Range).
package com.elranex.sdk.vars;

public class Limit {
    private final String type;
    private double lowerBound = Double.NEGATIVE_INFINITY;
    private double upperBound = Double.POSITIVE_INFINITY;
    private boolean lowerInclusive;
    private boolean upperInclusive;

    public Limit(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public double getLowerBound() {
        return lowerBound;
    }

    public void setLowerBound(double lowerBound) {
        this.lowerBound = lowerBound;
    }

    public double getUpperBound() {
        return upperBound;
    }

    public void setUpperBound(double upperBound) {
        this.upperBound = upperBound;
    }

    public boolean isLowerInclusive() {
        return lowerInclusive;
    }

    public void setLowerInclusive(boolean lowerInclusive) {
        this.lowerInclusive = lowerInclusive;
    }

    public boolean isUpperInclusive() {
        return upperInclusive;
    }

    public void setUpperInclusive(boolean upperInclusive) {
        this.upperInclusive = upperInclusive;
    }

    /** A Discrete limit's allowed values; null when none are set. */
    private String[] allowedValues;

    public String[] getAllowedValues() {
        return allowedValues;
    }

    public void setAllowedValues(String[] allowedValues) {
        this.allowedValues = allowedValues;
    }

    public Limit copy() {
        Limit l = new Limit(type);
        l.allowedValues = allowedValues == null ? null : allowedValues.clone();
        l.lowerBound = lowerBound;
        l.upperBound = upperBound;
        l.lowerInclusive = lowerInclusive;
        l.upperInclusive = upperInclusive;
        return l;
    }

    /** The range as [1.0, 4.0]; an exclusive end shows as ( or ). */
    @Override
    public String toString() {
        return (lowerInclusive ? "[" : "(") + lowerBound + ", " + upperBound + (upperInclusive ? "]" : ")");
    }
}
