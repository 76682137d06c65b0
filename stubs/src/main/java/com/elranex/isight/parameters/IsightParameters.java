// Stand-in for the iSIGHT client's parameter rules.
package com.elranex.isight.parameters;

public class IsightParameters {
    /** Whether the name is one of the program's own (system) variables; the stand-in program has none. */
    public static boolean isIsightSystemVariable(String name) {
        return false;
    }
}
