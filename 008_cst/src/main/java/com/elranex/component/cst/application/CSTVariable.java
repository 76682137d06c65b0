/*
 * Holds one entry read from or written to the integration JSON: a fixed name, a type string, a
 * mode, and a value. The value is a boxed scalar, a String for scalar booleans and imports, or a
 * 1-D array of the matching boxed type when is1DArrayValue is set. A new instance starts with type
 * unknown and MODE_DEFAULT until setters fill it in.
 */
package com.elranex.component.cst.application;

public class CSTVariable {

	private final String name;
	private String dataType;
	
	public final static String TYPE_FLOAT = "float";
	public final static String TYPE_INTEGER = "integer";
	public final static String TYPE_BOOLEAN = "boolean";
	public final static String TYPE_STRING = "string";
	public final static String TYPE_IMPORT = "imports";
	public final static String TYPE_UNKNOWN = "unknown";
	/**
	 * Its runtime class has to match dataType for the casts here and in the parser, for example
	 * Double[] for a float array.
	 */
	private Object value;

	private boolean is1DArrayValue;
	private String unit;
	public final static int MODE_DEFAULT = -1;
	public final static int MODE_INPUT = 1;
	public final static int MODE_OUTPUT = 2;
	public final static int MODE_INOUT = 3;
	public final static int MODE_UNKNOWN = 0;
	private int mode = MODE_DEFAULT;

	public CSTVariable(String name) {

		this.name = name;
		dataType = CSTVariable.TYPE_UNKNOWN;

		mode = MODE_DEFAULT;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the dataType
	 */
	public String getDataType() {
		return dataType;
	}

	/**
	 * @param dataType the dataType to set
	 */
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	/**
	 * @return the mode
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * @param mode the mode to set
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * @return the value
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * @return the is1DArrayValue
	 */
	public boolean isIs1DArrayValue() {
		return is1DArrayValue;
	}

	/**
	 * @param is1DArrayValue the is1DArrayValue to set
	 */
	public void setIs1DArrayValue(boolean is1DArrayValue) {
		this.is1DArrayValue = is1DArrayValue;
	}

	/**
	 * @return the unit
	 */
	public String getUnit() {
		return unit;
	}

	/**
	 * @param unit the unit to set
	 */
	public void setUnit(String unit) {
		this.unit = unit;
	}


	/**
	 * Returns the array length as text, for example "4" for a Double[] of four, and "-1" for a
	 * type with no case. It only works when the value is an array: a scalar makes the cast throw
	 * ClassCastException, and a null array throws NullPointerException.
	 */
	public String getDimensionsOfArray() {
		int dimension = -1;

			switch(getDataType()) {

			case TYPE_FLOAT:

				Double[] doublelists = (Double[]) getValue();
				dimension = doublelists.length;
				break;

			case TYPE_INTEGER:

				Integer[] intlists = (Integer[]) getValue();
				dimension = intlists.length;
				break;
			case TYPE_STRING:

				String[] stringlists = (String[]) getValue();
				dimension = stringlists.length;
				break;
			
			case TYPE_BOOLEAN:
							
				Boolean[] boollists = (Boolean[]) getValue();
				dimension = boollists.length;
				break;
			case TYPE_IMPORT:

				String[] imprtArrays = (String[]) getValue();
				dimension = imprtArrays.length;
				break;
			}

		return dimension+""; 
	}
	

	@Override
	public String toString() {
		return "\n CSTVariable [ name=" + name + " , mode=" + mode + ", \ndataType=" + dataType + ", value=" + value
				+ ", is1DArrayValue=" + is1DArrayValue + " unit=" + unit + "]";
	}



}
