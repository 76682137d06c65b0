// Stand-in for a COM automation server: the example object of ProgID Test.Calc (property Value; methods Square, Add).
package com.elranex.stubs;

public class TestCalc {
    private double value;

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public double square() {
        return value * value;
    }

    /** Adds x to Value and gives the new Value. */
    public double add(double x) {
        value += x;
        return value;
    }
}
