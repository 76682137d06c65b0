package com.elranex.component.datamatching.functions.values;

import com.elranex.component.datamatching.api.function.FunctionValue;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.VariableException;

/**
 * Function value of scalar integer type
 */
public class FunctionValueInt implements FunctionValue<ScalarVariable> {
	private final int value;
	
	/**
	 * Single Argument Constructor
	 * @param value value of integer to be assigned
	 */
	public FunctionValueInt(int value) {
		this.value = value;
	}
	
	/**
	 * Updates scorecard variable with new value 
	 */
	public boolean assignToVariable(ScalarVariable variable) {
		try {
			// A VariableException is printed and reported as false rather than thrown, so callers
			// must check the return value.
			variable.getValueObj().setValue(value);
			return true;
		} catch (VariableException ex) {
			ex.printStackTrace();
			return false;
		}
	}
}
