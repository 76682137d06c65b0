/*
 * Configures a ForEach loop component whose iteration parameter, named in the conditionParam
 * property, takes each value listed in the items aggregate property. validate reads conditionParam
 * and resolves it through the base handler. It then checks that some data flow leaves that
 * parameter, picks the item types the parameter's type accepts and passes every item to
 * checkValue. variableNameChanged and variableDeleted keep conditionParam and the item strings in
 * step with renamed or deleted variables; deletion runs inside one model transaction.
 * getEstimatedSubflowRuns reports one run per item.
 */
package com.elranex.component.loop;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtDataFlow;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LoopForEachHandler extends AbstractLoopHandler
{
    /**
     * Passed as the first argument of each IString built in this class, together with a numeric
     * message key and a default text.
     */
    private static final transient Class CLASS = LoopForEachHandler.class;

    /**
     * Validate a loop and produce messages if it is not configured properly.
     * 
     * @see com.elranex.component.loop.AbstractLoopHandler#validate(java.util.List)
     */
    @Override
    public void validate(List messageList) throws SDKException
    {
        // Any failure reading conditionParam, such as a missing or non-scalar property, is wrapped
        // in an SDKException naming the property. A null or empty value only adds a message and
        // ends validation.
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

        // Validation ends here without further checks when the base handler cannot resolve the
        // named parameter.
        Variable parameter = findPropertyParameter("conditionParam", false, messageList);
        if (parameter == null)
            return;

        // check if Iteration parameter is used by subflow
        try
        {
            boolean isUsed = false;
            // The parameter counts as mapped only when some data flow of the component starts at
            // this exact object, compared by reference and not by name.
            Iterator it = myComponent.getDataFlowIterator();

            while (it.hasNext())
            {
                DtDataFlow df = (DtDataFlow) it.next();
                if (df.getFrom() == parameter)
                {
                    isUsed = true;
                    break;
                }
            }
            if (!isUsed)
            {
                messageList.add(new ValidationResult(2, myComponent, new IString(CLASS, 6330,
                        "Iterator parameter \"{0}\" in ForEach loop is not mapped to any subflow parameter", parameter
                                .getName())));

            }
        }
        catch (DtModelException e)
        {
            throw new SDKException(e, new IString(CLASS, 516,
                    "Could not validate iterator parameter in ForEach loop"));
        }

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
            throw new SDKException(e, new IString(CLASS, 95809,
                    "Could not get type and name of the iteration parameter in ForEach loop"));
        }

        // A Real parameter also accepts Integer items, and each other listed type accepts only
        // items of its own type. Any other type adds a message and ends validation, so items are
        // never checked against a null list.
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
        else if (paramTypeName.equals("com.elranex.datatype.Bool"))
        {
            String[] values =
            { "com.elranex.datatype.Bool" };
            allowableValues = values;
        }
        else if (paramTypeName.equals("com.elranex.datatype.String"))
        {
            String[] values =
            { "com.elranex.datatype.String" };
            allowableValues = values;
        }
        else if (paramTypeName.equals("com.elranex.datatype.File"))
        {
            String[] values =
            { "com.elranex.datatype.File" };
            allowableValues = values;
        }
        else
        {
            messageList.add(new ValidationResult(3, myComponent, new IString(CLASS, 5229,
                    "Parameter \"{0}\" of type \"{1}\" not allowed", new Object[]
                    { variableName, paramTypeName }), this));
            return;
        }

        String value = null;
        try
        {
            // Every member of items is read as a string and checked in list order. Any exception
            // here, including a missing items property, becomes one SDKException that stops the
            // remaining checks, while messages already added stay in the list.
            DtAggregateVariable itemsProperty = (DtAggregateVariable) myComponent.getPropertyByTag("items");

            Iterator memberIt = itemsProperty.getMemberList().iterator();
            while (memberIt.hasNext())
            {
                DtScalarVariable scalVar = (DtScalarVariable) memberIt.next();
                value = scalVar.getValueObj().getAsString();
                checkValue(value, true, allowableValues, messageList);
            }
        }
        catch (Exception e)
        {
            throw new SDKException(e, new IString(CLASS, 38749,
                    "Could not verify values in ForEach Loop"));
        }
    }

    /**
     * Handle variable name change.
     */
    @Override
    public void variableNameChanged(DtVariable var, String oldName) throws DtModelException, VariableException
    {
        String conditionVarName;
        // condParamChanged from the base handler decides whether conditionParam refers to oldName;
        // getChangedName then rewrites the stored string for the variable's new name.
        if (condParamChanged(oldName))
        {
            conditionVarName = ((DtScalarVariable) myComponent.getPropertyByTag("conditionParam")).getValueObj()
                    .getAsString();
            conditionVarName = getChangedName(var, conditionVarName, oldName);
            ((DtScalarVariable) myComponent.getPropertyByTag("conditionParam")).getValueObj().setValue(conditionVarName);
        }

        DtAggregateVariable itemsProperty = (DtAggregateVariable) myComponent.getPropertyByTag("items");
        if (itemsProperty == null)
            return;

        Iterator memberIt = itemsProperty.getMemberList().iterator();
        String value = null;
        while (memberIt.hasNext())
        {
            DtScalarVariable scalVar = (DtScalarVariable) memberIt.next();
            value = scalVar.getValueObj().getAsString();
            // Items starting with "C" are never matched against the old name. Each remaining item
            // that isVarUsed ties to oldName is rewritten in place and keeps its position.
            if (value.startsWith("C"))
                continue;
            if (isVarUsed(value, oldName))
            {
                value = getChangedName(var, value, oldName);
                scalVar.getValueObj().setValue(value);
            }
        }
    }

    /**
     * Handle variable deletion.
     */
    @Override
    public void variableDeleted(String oldName) throws DtModelException, VariableException
    {
        // The finally block below ends the transaction on every exit.
        myComponent.getModelManager().startTransaction();
        try
        {

        DtScalarVariable scalVar;
        Value value = null;

        {
            // check parameters selected for iterations
            scalVar = (DtScalarVariable) myComponent.getPropertyByTag("conditionParam");
            value = scalVar.getValueObj();
            // A conditionParam that refers to oldName is cleared, using the same check as a rename.
            if (condParamChanged(oldName))
            {
                value.setValue("");
            }
        }
        // check iteration items
        DtAggregateVariable itemsProperty = (DtAggregateVariable) myComponent.getPropertyByTag("items");
        // Without an items property only the conditionParam change above takes effect.
        if (itemsProperty == null)
        {
            return;
        }
        List itemsList = new ArrayList();
        int numMembers = itemsProperty.getMemberList().size();
        String name = null;
        // Members are read by the tags scalar0 to scalarN-1, so this loop needs the items to carry
        // exactly those tags. An item is kept unless it starts with "P" and isVarUsed links it to
        // oldName. For example, items C5, Pcount and Ptotal with oldName count, where only Pcount
        // matches, keep C5 and Ptotal.
        for (int i = 0; i < numMembers; i++)
        {
            scalVar = itemsProperty.getScalarMemberByTag("scalar" + i);
            name = scalVar.getValueObj().getAsString();
            if (!name.startsWith("P") || !isVarUsed(name, oldName))
                itemsList.add(name);
        }

        // The list is rebuilt only when something was dropped. New String scalars are tagged from
        // zero again and added from the last index down to the first, so in the example scalar1
        // holding Ptotal is added before scalar0 holding C5.
        if (itemsList.size() < numMembers)
        {
            itemsProperty.removeAll();

            for (int i = itemsList.size(); --i >= 0;)
            {
                scalVar = DtModelManager.createScalarVariableByTag("scalar" + i, "com.elranex.datatype.String",
                        2, 1, null, null);
                scalVar.getValueObj().setValue((String) itemsList.get(i));
                itemsProperty.addMember(scalVar);

            }
        }
        }
        finally
        {
        myComponent.getModelManager().endTransaction();
        }
    }

    @Override
    public int getEstimatedSubflowRuns() throws SDKException
    {
        try
        {
            // The estimate is the item count, so an empty items list gives 0; a missing or
            // non-aggregate property ends in the wrapped SDKException.
            DtAggregateVariable aggVar = (DtAggregateVariable) myComponent.getPropertyByTag("items");
            return aggVar.getMemberList().size();
        }
        catch (Exception e)
        {
            throw new SDKException(e, new IString(CLASS, 2178,
                    "Could not estimate the number of runs for a ForEach Loop."));
        }
    }
}
