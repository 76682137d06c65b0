package com.elranex.component.calculator.sdk;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.calc.CalcListener;
import com.elranex.sdk.calc.Calculation;
import com.elranex.sdk.component.DefaultComponentAPI;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtUtils;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;

/**
 * Component API for the Calculator, built on the DefaultComponentAPI.
 * Keeps the expression property and the parameter list of the model
 * in sync with a Calculation.
 */
public class CalculatorAPI extends DefaultComponentAPI {

    /**
     * Passed to IString so the error messages are tied to this class.
     */
    private static final transient Class CLASS = CalculatorAPI.class;

    /**
     * The Calculation instance to be driving all function calls
     */
    Calculation calc;

    /**
     * Constructor.
     */
    public CalculatorAPI() {
        super();
        calc = Calculation.create(false);
    }

    /**
     * Set things up for the calculation
     *
     * @param component
     * @throws SDKException
     */
    public void initialize(DtComponent component)
            throws SDKException {
        super.initialize(component);
        try {
            DtScalarVariable props =
                    (DtScalarVariable) component
                            .getPropertyByTag("expression");
            calc.setText(props.getValueObj().getAsString());
            // Pass the list of parameters that were synchronized from the
            // model to the Calc package
            calc.setVariables(component.getParameterList());
        } catch (Exception e) {
            // Any failure, including a missing or non-scalar expression property, is rethrown as
            // an SDKException.
            throw new SDKException(e, new IString(CLASS, 34483,
                    "Error initializing Calculator API"));
        }
    }

    public void apply() throws SDKException {
        try {
            // Runs before the scan; if it throws, nothing is scanned or written to the model.
            super.apply();
            // This method will update the parameter list in the model.
            calc.scan(true, new CalcListener() {
                public boolean createVarEvent(String name, int varType,
                        int valueType, String units,
                        int[] dims, Variable primitiveValue) {
                    try {
                        calc.createVar(name, varType, valueType, units,
                                dims, null, primitiveValue);
                    } catch (VariableException e) {
                        // Logged rather than rethrown, so apply still writes the expression back
                        // and merges the parameters.
                        SysLog.log(4, e);
                    }
                    // Always returns true, so the scan continues past a variable that could not be
                    // created; that failure is only logged.
                    return true;
                }
            });
            // we must update the model with the new expression
            ((DtScalarVariable) component
                    .getPropertyByTag("expression"))
                    .getValueObj().setValue(calc.getText());

            // merge the current parameter list into the model
            DtUtils.mergeParameters(component, calc.getInUseParameters());
        } catch (Exception e) {
            throw new SDKException(e, new IString(CLASS, 36020,
                    "Error updating the model using the Calculator API"));
        }
    }

    public String getExpression() {
        return calc.getText();
    }

    public void setExpression(String value) {
        // Changes only the Calculation; the model's expression property is written back by apply.
        calc.setText(value);
    }

    /**
     * Appends a calculation as a new line to the expression.
     *
     * @param calculation The calculation to be added
     */
    public void addCalculation(String calculation) {
        // The newline is always added, so an empty expression with "a=1" appended becomes "\na=1".
        calc.setText(calc.getText() + "\n" + calculation);
    }

    /**
     * Sets AllowExceptionalValue
     *
     * @param allowExceptionalValue
     */
    public void setAllowExceptionalValue(boolean allowExceptionalValue) {
        calc.setAllowExceptionalValue(allowExceptionalValue);
    }

    /**
     * Gets AllowExceptionalValue
     *
     * @return AllowExceptionalValue
     */
    public boolean getAllowExceptionalValue() {
        return calc.isAllowExceptionalValue();
    }
}
