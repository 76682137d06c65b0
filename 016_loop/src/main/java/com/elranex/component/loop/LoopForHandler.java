/*
 * Configures a counting For loop whose iteration parameter, named in conditionParam, runs from the
 * from property to the to property in steps of incr. Each bound holds a string whose first letter
 * marks its kind. getIterationPropertyValue parses the rest as a number after "C" and otherwise
 * looks the rest up as a variable name, while rename and delete handling only look at bounds
 * starting with "P". validate checks the parameter type and then each bound, and
 * getEstimatedSubflowRuns turns the three bounds into a run count. Deletion of any referenced
 * variable clears all four properties together in one transaction.
 */
package com.elranex.component.loop;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableUtil;

import java.util.List;

public class LoopForHandler extends AbstractLoopHandler
{
    /**
     * Passed as the first argument of each IString built in this class, together with a numeric
     * message key and a default text.
     */
    private static final transient Class CLASS = LoopForHandler.class;

    /**
     * Validate a loop and produce messages if it is not configured properly.
     * 
     * @see com.elranex.component.loop.AbstractLoopHandler#validate(java.util.List)
     */
    @Override
    public void validate(List messageList) throws SDKException
    {
        // Any failure reading conditionParam is wrapped in an SDKException naming it. A null or
        // empty value adds a message and ends validation before the bounds are checked.
        try
        {
            DtScalarVariable scalar = (DtScalarVariable) myComponent.getPropertyByTag("conditionParam");
            String paramIteration = scalar.getValueObj().getAsString();

            if (paramIteration == null || paramIteration.equals(""))
            {
                messageList.add(new ValidationResult(2, myComponent,
                        new IString(CLASS, 8487, "Loop is not configured"), this));
                return;
            }
        }
        catch (Exception e)
        {
            throw new SDKException(e, new IString(CLASS, 16335,
                    "Cannot get value of property \"{0}\"", "conditionParam"));
        }

        // Without a resolved parameter validation ends here, so from, to and incr are not checked.
        Variable parameter = findPropertyParameter("conditionParam", false, messageList);
        if (parameter == null)
            return;

        // check if Iteration items have the same type as iteration parameter and
        // if they have correct values
        String[] allowableValues = null;
        String paramTypeName = null;
        String variableName = null;
        try
        {
            paramTypeName = parameter.getType();
            variableName = parameter.getName();
        }
        catch (VariableException e)
        {
            throw new SDKException(e, new IString(CLASS, 31850,
                    "Could not get type and name of the iteration parameter in For loop"));
        }
        // Real accepts Real and Integer bounds, and Integer accepts only Integer. An unsupported
        // type does not end validation: it adds a message, and the bounds are still checked
        // against both numeric types.
        if (paramTypeName.equals("com.elranex.datatype.Real"))
        {
            String[] values =
            { "com.elranex.datatype.Real", "com.elranex.datatype.Integer" };
            allowableValues = values;
        }
        else if (paramTypeName.equals("com.elranex.datatype.Integer"))
        {
            String[] values =
            { "com.elranex.datatype.Integer" };
            allowableValues = values;
        }
        else
        {
            /* the properties below are still validated against the numeric types */
            allowableValues = new String[] {"com.elranex.datatype.Real", "com.elranex.datatype.Integer"};

            messageList.add(new ValidationResult(3, myComponent, new IString(CLASS, 5229,
                    "Parameter \"{0}\" of type \"{1}\" not allowed", new Object[]
                    { variableName, paramTypeName }), this));
        }

        // validateProperty comes from the base handler; the bounds are checked in the order from,
        // to, incr with the same allowed types.
        validateProperty("from", true, allowableValues, messageList);
        validateProperty("to", true, allowableValues, messageList);
        validateProperty("incr", true, allowableValues, messageList);

    }

    /**
     * Handle variable name change.
     */
    @Override
    public void variableNameChanged(DtVariable var, String oldName) throws DtModelException, VariableException
    {
        String conditionVarName;
        // condParamChanged from the base handler decides whether conditionParam refers to oldName;
        // getChangedName then rewrites the stored string for the new name.
        if (condParamChanged(oldName))
        {
            conditionVarName = ((DtScalarVariable) myComponent.getPropertyByTag("conditionParam")).getValueObj()
                    .getAsString();
            conditionVarName = getChangedName(var, conditionVarName, oldName);
            ((DtScalarVariable) myComponent.getPropertyByTag("conditionParam")).getValueObj().setValue(conditionVarName);
        }

        Value value;
        String valueName;

        // get "From" value property
        value = ((DtScalarVariable) myComponent.getPropertyByTag("from")).getValueObj();
        valueName = value.getAsString();

        // A bound is renamed only when it is non-null, starts with "P" and isVarUsed links it to
        // oldName, so "C" constants and empty values are left alone. The same test repeats for to
        // and incr.
        if (valueName != null && valueName.startsWith("P") && isVarUsed(valueName, oldName))
        {
            valueName = getChangedName(var, valueName, oldName);
            value.setValue(valueName);
        }

        // get "To" value property
        value = ((DtScalarVariable) myComponent.getPropertyByTag("to")).getValueObj();
        valueName = value.getAsString();

        if (valueName != null && valueName.startsWith("P") && isVarUsed(valueName, oldName))
        {
            valueName = getChangedName(var, valueName, oldName);
            value.setValue(valueName);
        }

        // get "By" value property
        value = ((DtScalarVariable) myComponent.getPropertyByTag("incr")).getValueObj();
        valueName = value.getAsString();

        if (valueName != null && valueName.startsWith("P") && isVarUsed(valueName, oldName))
        {
            valueName = getChangedName(var, valueName, oldName);
            value.setValue(valueName);
        }
    }

    /**
     * Handle variable deletion.
     */
    @Override
    public void variableDeleted(String oldName) throws DtModelException, VariableException
    {
        // The four properties are first only inspected, and the flag records whether any of them
        // refers to the deleted variable. When none does, nothing is written and no transaction
        // starts.
        boolean blNeedSetEmpty = false;

        Value value = null;
        String valueName = null;

        // check parameters selected for iterations
        DtScalarVariable scalVar = (DtScalarVariable) myComponent.getPropertyByTag("conditionParam");
        value = scalVar.getValueObj();
        valueName = value.getAsString();
        // A conditionParam that refers to oldName triggers clearing, using the same check as a
        // rename.
        if (valueName != null && condParamChanged(oldName))
        {
            blNeedSetEmpty = true;
        }

        // get "From" value property
        value = ((DtScalarVariable) myComponent.getPropertyByTag("from")).getValueObj();
        valueName = value.getAsString();

        if (valueName != null && valueName.startsWith("P") && isVarUsed(valueName, oldName))
        {
            blNeedSetEmpty = true;
        }

        // get "To" value property
        value = ((DtScalarVariable) myComponent.getPropertyByTag("to")).getValueObj();
        valueName = value.getAsString();

        if (valueName != null && valueName.startsWith("P") && isVarUsed(valueName, oldName))
        {
            blNeedSetEmpty = true;
        }

        // get "By" value property
        value = ((DtScalarVariable) myComponent.getPropertyByTag("incr")).getValueObj();
        valueName = value.getAsString();

        if (valueName != null && valueName.startsWith("P") && isVarUsed(valueName, oldName))
        {
            blNeedSetEmpty = true;
        }

        // One match clears conditionParam, from, to and incr together, so the loop is left fully
        // unconfigured rather than with a partial range. The finally block ends the transaction
        // even if a setValue throws.
        if (blNeedSetEmpty)
        {
            myComponent.getModelManager().startTransaction();
            try
            {

            // get conditionParam property
            scalVar = (DtScalarVariable) myComponent.getPropertyByTag("conditionParam");
            value = scalVar.getValueObj();
            value.setValue("");
            // get "From" value property
            value = ((DtScalarVariable) myComponent.getPropertyByTag("from")).getValueObj();
            value.setValue("");
            // get "To" value property
            value = ((DtScalarVariable) myComponent.getPropertyByTag("to")).getValueObj();
            value.setValue("");
            // get "By" value property
            value = ((DtScalarVariable) myComponent.getPropertyByTag("incr")).getValueObj();
            value.setValue("");
            }
            finally
            {
            myComponent.getModelManager().endTransaction();
            }
        }
    }

    @Override
    public int getEstimatedSubflowRuns() throws SDKException
    {
        try
        {
            // -----------------------------------------------------------------
            // If condition parameter of For Loop is not set, no runs will take place.
            // -----------------------------------------------------------------
            String conditionParam = ((DtScalarVariable) myComponent.getPropertyByTag("conditionParam")).getValueObj()
                    .getAsString();
            if (conditionParam == null || conditionParam.length() == 0)
                return 0;

            // incr is read before the bounds, so a zero step returns 0 without reading from or to;
            // an empty incr also counts as 0 here.
            double incr = getIterationPropertyValue("incr");
            // -----------------------------------------------------------------
            // If increment variable or constant is set to 0, no runs will take place.
            // -----------------------------------------------------------------
            if (incr == 0)
                return 0;

            // -----------------------------------------------------------------
            // Starting with From and stepping by incr, conditionParam should reach To.
            // The total number of runs is:
            // (To - From) / incr + 1
            // -----------------------------------------------------------------
            double from = getIterationPropertyValue("from");

            double to = getIterationPropertyValue("to");
            // For example, from C1, to C10 and incr C3 give 9 / 3 = 3 steps, which plus one makes
            // 4 runs. From C10 to C1 with incr C-1 gives 9 steps and 10 runs, while the same
            // bounds with incr C1 give -9 and so 0 runs. Fractional step counts are rounded to the
            // nearest whole number.
            double fruns = (to - from) / incr;
            // a negative step count means To cannot be reached, so no run takes place
            if (fruns < 0)
                return 0;

            // -----------------------------------------------------------------
            // the result of Math.round() should be 0 or greater
            // -----------------------------------------------------------------
            return (int)(1 + Math.round(fruns));
        }
        catch (SDKException e)
        {
            // SDKExceptions, including those from getIterationPropertyValue, pass through
            // unchanged; any other failure, such as reading a missing conditionParam, is wrapped.
            throw e;
        }
        catch (Exception e)
        {
            throw new SDKException(e, new IString(CLASS, 36547,
                    "Could not estimate the number of runs for a For Loop."));
        }
    }

    /**
     * Resolves one bound to a double. "C2.5" yields 2.5 by parsing everything after the leading C.
     * Any other string, such as "Pcount", has its first character dropped, and the rest, count, is
     * looked up with VariableUtil.findVariable and read as a real. An empty string yields 0.
     */
    private double getIterationPropertyValue(String keyword) throws SDKException
    {
        try
        {
            DtScalarVariable propVar = (DtScalarVariable) myComponent.getPropertyByTag(keyword);
            String propVarValue = propVar.getValueObj().getAsString();

            // A null value fails here with a NullPointerException, which the last catch wraps into
            // the property-level SDKException.
            if (propVarValue.length() == 0)
            {
                /*-------------------------------------------------------------
                    if property is not set assume it is 0
                -------------------------------------------------------------*/
                return 0;
            }

            String propertyValueName = propVarValue.substring(1);

            if (propVarValue.startsWith("C"))
            {
                return Double.parseDouble(propertyValueName);
            }

            Variable propertyValueVariable = VariableUtil.findVariable(myComponent, propertyValueName);

            // The lookup must find a ScalarVariable; a missing or non-scalar variable raises an
            // SDKException naming both the property and the variable.
            if (propertyValueVariable == null || !(propertyValueVariable instanceof ScalarVariable))
                throw new SDKException(new IString(CLASS, 79323,
                        "Could not find iteration property {0} value variable {1}.", new Object[]
                        { keyword, propertyValueName }));

            return ((ScalarVariable) propertyValueVariable).getValueObj().getAsReal();
        }
        catch (SDKException e)
        {
            // The specific SDKException above passes out unchanged, while parse or lookup errors
            // become a generic one naming only the property.
            throw e;
        }
        catch (Exception e)
        {
            throw new SDKException(e, new IString(CLASS, 16719,
                    "Could not get value of property variable {0}.", keyword));
        }
    }
}
