package com.elranex.component.datamatching.functions.values;

import com.elranex.component.datamatching.api.function.FunctionValue;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.VariableException;

/**
 * Function value of array type
 */
public class FunctionValueArray implements FunctionValue<ArrayVariable> {
	private final double[] value;
	
	/**
	 * Single Argument Constructor
	 * @param value value of 1d array to be assigned
	 */
	public FunctionValueArray(double[] value) {
		this.value = value;
	}
	
	/**
	 * Updates scorecard variable with new value 
	 */
	public boolean assignToVariable(ArrayVariable variable) {
		try {
			// The variable is resized to this array's length before any element is written, so
			// indexes 0 to length-1 exist. Any failure prints the trace and returns false.
			int sz = this.value.length;
			variable.setDimSize(sz );
			for (int i = 0; i < sz; ++i) 
				variable.getValueObj(i).setValue(this.value[i]);
			return true;
		} catch (VariableException ex) {
			ex.printStackTrace();
			return false;
		}
	}
}
