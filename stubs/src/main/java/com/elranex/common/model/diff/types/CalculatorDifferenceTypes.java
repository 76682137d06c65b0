// Stand-in for the host's codes of Calculator differences.
package com.elranex.common.model.diff.types;

public interface CalculatorDifferenceTypes {
    int EXPRESSION_CHANGED = 101;
}
