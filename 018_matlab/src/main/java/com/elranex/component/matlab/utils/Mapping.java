/*
 * Holds one pairing of a MATLAB variable name with a parameter name, plus a direction; both names
 * start empty and the direction starts as TO_MATLAB.
 */
package com.elranex.component.matlab.utils;

public class Mapping {

    // mapping directions
    public static final int TO_MATLAB = 0;
    public static final int FROM_MATLAB = 1;
    
    // valid file attributes for Matlab component input & output mappings
    public static final String TO = "to";
    public static final String FROM = "from";

    // maps indiv Matlab variable to FI Param

    protected String matlabVariable = "";
    protected String fiperParam = "";
    protected int mappingDirection = TO_MATLAB;

    public Mapping() {
    }

    public String getFiperParam() {
        return fiperParam;
    }

    public void setFiperParam(String fiperParam) {
        this.fiperParam = fiperParam;
    }

    public int getDirection() {
        return mappingDirection;
    }

    public void setDirection(int dir) {
        // Any value other than TO_MATLAB, such as 5 or -1, is stored as FROM_MATLAB, so the
        // direction is always one of the two constants.
        if (dir == TO_MATLAB) {
            mappingDirection = TO_MATLAB;
        } else {
            mappingDirection = FROM_MATLAB;
        }
    }

    public String getMatlabVariable() {
        return matlabVariable;
    }

    public void setMatlabVariable(String matlabVariable) {
        this.matlabVariable = matlabVariable;
    }
}
