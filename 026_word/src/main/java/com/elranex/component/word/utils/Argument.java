package com.elranex.component.word.utils;

/**
 * One argument of a macro: its name, the value typed for it, and whether the value names a
 * parameter.
 */
public class Argument {

    private String name;
    private String value;
    private boolean isParameter;

    public Argument(String name, String value, boolean isParameter) {
        this.name = name;
        this.value = value == null ? "" : value;
        this.isParameter = isParameter;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value == null ? "" : value;
    }

    public boolean isParameter() {
        return isParameter;
    }
}
