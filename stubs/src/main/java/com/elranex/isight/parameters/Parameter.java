// Stand-in for the iSIGHT client's parameter of a description file: name, mode (10 input, 11 output), datatype, start value, discrete set.
package com.elranex.isight.parameters;

import java.util.List;

public class Parameter {
    public static final int INPUT = 10;
    public static final int OUTPUT = 11;

    private final String name;
    private final int mode;
    private final String dataType;
    private final String value;
    private final List<String> discreteValues;

    public Parameter(String name, int mode, String dataType, String value, List<String> discreteValues) {
        this.name = name;
        this.mode = mode;
        this.dataType = dataType;
        this.value = value;
        this.discreteValues = discreteValues;
    }

    public String getName() {
        return name;
    }

    public int getMode() {
        return mode;
    }

    /** The host datatype: com.elranex.datatype.Integer, Real or String. */
    public String getDataType() {
        return dataType;
    }

    /** The start value; empty for an output. */
    public String getValue() {
        return value;
    }

    /** The values a discrete parameter may take; empty for others. */
    public List<String> getDiscreteValues() {
        return discreteValues;
    }

    public boolean isDiscrete() {
        return !discreteValues.isEmpty();
    }
}
