/*
 * Runs a calculator expression at job time: execute reads the expression property, skips blank or
 * comment-only text with a warning, and evaluates the rest against the context's variable list.
 * Expressions of at least MIN_CACHE_LENGTH characters keep their Calculation, so identical text on
 * a later run reuses it. getLine turns an error position into its source line for the message.
 */
package com.elranex.component.calculator;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.calc.CalcException;
import com.elranex.sdk.calc.Calculation;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.runtime.AbstractComponent;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.VariableException;

/**
 * Calculator component runtime implementation.
 * 
 */
public class CalculatorComp extends AbstractComponent {

	private static final transient Class CLASS = CalculatorComp.class;

	/** The current context. */
	private Context context;

	/**
	 * 200 * 1000 = 200,000 characters; shorter expressions are never cached and are created afresh
	 * on each run.
	 */
	protected static final int MIN_CACHE_LENGTH = 200 * 1000;
	
	/** Cached calculation object for the compiled expression. */
	protected Calculation cachedCalc;
	
	@Override
    public void execute(RuntimeEnv env) throws RtException {
		context = env.getContext();
        try {
			ScalarVariable expression = (ScalarVariable) env
					.getPropertyByTag(CalculatorHandler.EXPRESSION_PROPERTY_TAG);
			String exprStr = expression.getValueObj().getAsString();

			if (isEmpty(exprStr)) {
				SysLog.logWarn(new IString(CLASS, 48202,
						"No expression specified in the calculator"));
				env.getJobLog().logWarn(
						new IString(CLASS, 48202,
								"No expression specified in the calculator"));

				return;
			}

			Calculation calc;
			
			// Reuse needs a cached object, a long enough text and an exact text match; the cached
			// object is then rebound to this run's variables.
			if (cachedCalc != null && exprStr.length() >= MIN_CACHE_LENGTH && exprStr.equals(
					cachedCalc.getText())) {
				calc = cachedCalc;
				calc.setVariables(context.getList());
			} else {
				calc = Calculation.create(false, exprStr, context.getList());
			}
			
			try {
				calc.evaluate();
			} catch (CalcException e) {
				throw new RtException(e, 
						new IString(CLASS, 12478, "Error evaluating expression: {0}\n  in line \"{1}\"", 
									new Object[] {e.getMessage(), 
									getLine(calc.getText(), e.getStart())}));
			}
			
			// Reached only after evaluation succeeded, so a failing calculation is never kept.
			if (exprStr.length() >= MIN_CACHE_LENGTH) {
				cachedCalc = calc;
			}
		} catch (VariableException e) {
			throw new RtException(e, new IString(CLASS, 63848, 
						"Error accessing parameters: {0}", e.getMessage()));
		} finally {
            // Cleared on every exit path, including the early return and thrown exceptions.
            context = null;
		}
	}

	/**
	 * Check for an empty calculation. Takes into account preprocessor options
	 * and comments
	 *
	 * @param calc
	 *            The calculation string
	 * @return True if calculation is empty
	 */
	private static boolean isEmpty(String calc) {
		if ((calc == null) || (calc.trim().length() == 0)) {
			return true;
		}

		// (?m) applies the pattern per line, removing each '#' and the rest of its line; "#option
		// X\n" becomes "\n", which trims to empty.
		String convertedCalc = calc.replaceAll("(?m)#.*", ""); //$NON-NLS-1$ //$NON-NLS-2$
		if (convertedCalc.trim().length() == 0) {
			return true;
		}

		return false;
	}

    private static String getLine(String calc, int pos) {
    	if (pos < 0) {
    		pos = 0;
    	}
    	if (pos >= calc.length()) {
    		pos = calc.length() - 1;
    	}
    	// Walks back to the previous newline and forward to the next; for "a=1\nb=x" and pos 6,
    	// start stops at 3 and becomes 4, end reaches 7, giving "b=x".
    	int start = pos - 1;
    	int end = pos;
    	while (start >= 0 && calc.charAt(start) != '\n') {
    		start--;
    	}
    	start++;
    	
    	while (end < calc.length() && calc.charAt(end) != '\n') {
    		end++;
    	}
    	return calc.substring(start, end);
    }
}
