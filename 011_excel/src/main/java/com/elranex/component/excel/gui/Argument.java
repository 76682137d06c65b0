package com.elranex.component.excel.gui;

/**
 * One argument of a macro call: literal text, or the name (path) of a parameter whose value is
 * passed when isParameter is true. Stored as the members "value" and "parameter".
 */
public class Argument {

	private final String value;
	private final boolean isParameter;

	public Argument(String value, boolean isParameter) {
		this.value = value == null ? "" : value;
		this.isParameter = isParameter;
	}

	public String getValue() {
		return value;
	}

	public boolean isParameter() {
		return isParameter;
	}

}
