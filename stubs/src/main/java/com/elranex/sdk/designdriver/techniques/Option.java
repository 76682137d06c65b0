// Stand-in for the host's option of a design plan or technique: a named value of a datatype.
package com.elranex.sdk.designdriver.techniques;

import com.elranex.sdk.designdriver.exceptions.DesignParameterException;
import com.elranex.sdk.vars.VariableException;

public interface Option {
    String getName();

    String getType();

    boolean getAsBoolean() throws VariableException;

    int getAsInt() throws VariableException;

    double getAsReal() throws VariableException;

    String getAsString() throws VariableException;

    void setValue(String value) throws VariableException;

    void setValue(boolean value) throws DesignParameterException;

    void setValue(long value) throws VariableException;

    long getAsLong() throws VariableException;

    /** A value below the bound (or at it, when not inclusive) is refused where the option is set through its plan. */
    void setLowerBound(double bound, boolean inclusive);
}
