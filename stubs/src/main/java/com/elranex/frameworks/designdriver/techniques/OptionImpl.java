// Stand-in for the host's option: a named value of a datatype (Real, Integer, Bool, String).
package com.elranex.frameworks.designdriver.techniques;

import com.elranex.sdk.designdriver.exceptions.DesignParameterException;
import com.elranex.sdk.designdriver.techniques.Option;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.VariableException;

public class OptionImpl extends Value implements Option {
    private final String name;

    /** An option of the datatype (its full name) holding the value given as text. */
    public OptionImpl(String name, String type, String value) throws VariableException {
        super(type);
        this.name = name;
        setValue(value);
    }

    public String getName() {
        return name;
    }

    public void setValue(boolean value) throws DesignParameterException {
        try {
            super.setValue(value);
        } catch (VariableException e) {
            throw new DesignParameterException(e, "Option " + name + ": " + e.getMessage());
        }
    }

    private double lowerBound = Double.NaN;
    private boolean lowerInclusive;

    public void setLowerBound(double bound, boolean inclusive) {
        lowerBound = bound;
        lowerInclusive = inclusive;
    }

    /** The lower bound; NaN for none. */
    public double getLowerBound() {
        return lowerBound;
    }

    /** True when the value lies within the lower bound (or there is none). */
    public boolean accepts(double value) {
        return Double.isNaN(lowerBound) || value > lowerBound || lowerInclusive && value == lowerBound;
    }
}
