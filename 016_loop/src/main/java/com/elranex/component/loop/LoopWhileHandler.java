package com.elranex.component.loop;

import com.elranex.common.i18n.IString;
import com.elranex.component.loop.gui.LoopUtils;
import com.elranex.sdk.calc.Calculation;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtDataFlow;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.VarElementNotFoundException;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Handler for "While" and "Do Until" loops. The condition is kept in the "conditions" aggregate,
 * either as one "calculation" string member or as older condition_0, condition_1, ... array
 * members.
 */
public class LoopWhileHandler extends AbstractLoopHandler
{
    /** The class used for message lookup */
    private static final transient Class CLASS = LoopWhileHandler.class;

    /**
     * Upgrades the old format on load by building "calculation" from the condition_N members and
     * then dropping "EXPR" and "condition". The condition_N members themselves are kept, and
     * variableNameChanged still walks them.
     */
    public void modelLoaded() throws SDKException {
        super.modelLoaded();

        try {
            // For backward compatibility, if we don't have the new format, convert
            // to the new format.

            DtAggregateVariable conditions = (DtAggregateVariable)
                    myComponent.getPropertyByTag("conditions");

            // An empty aggregate means the loop was never configured, so there is nothing to
            // convert.
            if (conditions.getMemberList().size() == 0) {
                return;        // Not configured.
            }

            // A "calculation" member marks the new format; returning here keeps a second load from
            // rebuilding it.
            if (conditions.hasMember("calculation")) {
                // This is new version
                return;        // we already have new UI
            }

            // old version,  need to build the "calculation" string.
            String calculation = buildCalculation(conditions);

            // And put that in the members list.
            DtScalarVariable varCalc = DtModelManager.createScalarVariableByTag("calculation",
                            "com.elranex.datatype.String",
                            2,
                            1,
                            null, null);
           varCalc.getValueObj().setValue(calculation);                                 
            conditions.addMember(varCalc);

            // Now remove the old EXPR member.
            if ( conditions.hasMember("EXPR"))
                conditions.removeMember("EXPR");

            // Also, remove the old-style "condition" expression if we have one.

            if ( conditions.hasMember("condition")) {
                conditions.removeMember("condition");
            }
        }
        catch (DtModelException dtme)
        {
            throw new SDKException(dtme,
                                   new IString( CLASS, 26936, "Error retrieving While Loop configuration: {0}",
                                                dtme.getMessage()));
        }
        catch (VariableException ve)
        {
            throw new SDKException(ve,
                                   new IString( CLASS, 26936, "Error retrieving While Loop configuration: {0}",
                                                ve.getMessage()));
        }
    }

    /**
     * Adds results to vrList. A missing or empty configuration returns after one result, because
     * there is no calculation to parse.
     */
    public void validate(List vrList) throws SDKException
    {
        try {
            DtAggregateVariable conditions = (DtAggregateVariable)
                    myComponent.getPropertyByTag("conditions");

            if (conditions.getMemberList().size() <= 0) {
                vrList.add(new ValidationResult(2,
                                                myComponent,
                                                new IString(CLASS, 8487, "Loop is not configured"), this));
                return;
            }
            // Without "calculation" (the old format, not yet converted on load) the condition
            // cannot be checked.
            if (!conditions.hasMemberByTag("calculation"))
            {
                vrList.add(new ValidationResult(3,
                                                myComponent,
                                                new IString(CLASS, 80920, "Loop configuration is missing.  Try opening the editor."), this));
                return;
            }

            ScalarVariable calcVar = (ScalarVariable)conditions.getScalarMemberByTag("calculation");
            Calculation calc = Calculation.create(true, calcVar.getValueObj().getAsString(),
                                                  myComponent.getParameterList());

            calc.validate(myComponent, vrList);


            // Warn about infinite loops.
            // If user is using MaxIterations then there is no need for the warning.

            if ( myComponent != null &&
                 myComponent.hasPropertyByTag("maxIterBoolean") &&
                 myComponent.hasPropertyByTag("maxIterations") ) {
                ScalarVariable maxIterationBoolVar = (ScalarVariable)myComponent.getPropertyByTag("maxIterBoolean");
                // With the iteration limit on, the loop always ends, so this return skips both
                // infinite-loop warnings below.
                if ( maxIterationBoolVar.getValueObj().getAsBoolean())
                {
                    return;
                }
            }

            // Find the parameters of this loop that are mapped both TO and FROM the subflow.
            // If even one variable is mapped both ways, then there is a data flow between the sub-flow and the loop.
            // The Loop will then be able to stop.

            HashSet forFromSet = new HashSet();
            HashSet forToSet = new HashSet();

            // forFromSet collects this loop's parameters that feed a flow, and forToSet collects
            // those that receive one. A flow with both ends on this loop goes only into
            // forFromSet.
            Iterator dfIt = myComponent.getDataFlowIterator();
            while (dfIt.hasNext())
            {
                DtDataFlow df = (DtDataFlow) dfIt.next();
                if (df.getFrom().getParentComponent() == myComponent)
                {
                    forFromSet.add(df.getFrom());
                }
                else if (df.getTo().getParentComponent() == myComponent)
                {
                    forToSet.add(df.getTo());
                }
            }

            // One parameter found in both sets is enough to clear the general warning.
            boolean infinityPossible = true;
            for( Iterator iVars = forFromSet.iterator(); iVars.hasNext(); )
            {
                DtVariable fromVar = (DtVariable) iVars.next();
                if ( forToSet.contains( fromVar )  )
                {
                    // Already have this parameter, so do not generate a warning.
                    infinityPossible = false;
                    break;
                }
            }
            if ( infinityPossible )
            {
                vrList.add(new ValidationResult(2,
                                                myComponent,
                                                new IString(CLASS, 95233, "Infinite loop is possible. \"While\" and \"Do Until\" loops must have at least one INOUT parameter mapped TO and FROM the subflow to avoid an infinite loop.")));
            }

            // Warn about parameters used in the while expression that are not
            // updated by INOUT parameters of the subflow

            for( Iterator iVars = calc.getInUseParameters().iterator(); iVars.hasNext(); )
            {
                // Each condition parameter that no flow writes gets its own warning, even if the
                // general warning was already added.
                Variable parm = (Variable) iVars.next();
                if (! forToSet.contains( parm ) )
                {
                    vrList.add(new ValidationResult(2,
                                                    myComponent,
                                                    new IString(CLASS, 89472, "Infinite loop is possible. Parameter \"{0}\" used in Loop condition is not mapped from any subflow parameter and will not be updated during iterations", parm.getName())));
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure, including a calculation that cannot be parsed, is reported as an
            // SDKException.
            throw new SDKException(ex,
                                   new IString( CLASS, 91239, "Could not validate condition item in While/DoUntil loop"));
        }
    }

    /**
     * newName is the variable's previous full path, as LoopHandler qualifies it. For example,
     * member "a.b.c" renamed to "d" comes with "a.b.c", and "a.b.c" is replaced by "a.b.d".
     */
    public void variableNameChanged( DtVariable dtVar, String newName) throws DtModelException, VariableException
    {
        // Don't do anything in the case where we are not initialized.
        if (!myComponent.hasPropertyByTag("conditions") ) return;

        DtAggregateVariable conditions = (DtAggregateVariable)
                myComponent.getPropertyByTag("conditions");

        // The name is the full path name of the variable.

        String oldName;
        String oldPathName;
        String name;
        if ( dtVar.getParentVariable() != null ) {
            // This is a complex struct.  - need to replace with full path name.
            oldName = VariableUtil.getVariablePathAsString(dtVar);

            name = newName;
            oldPathName = oldName;
        }
        else
        {
            name = newName;
            oldName = oldPathName = dtVar.getName();
        }

        // first handle calculation string rename.
        if (conditions.hasMemberByTag("calculation"))
        {
        ScalarVariable calcVar = conditions.getScalarMemberByTag("calculation");
        Calculation calc = Calculation.create(true, calcVar.getValueObj().getAsString(),
                                              myComponent.getParameterList());
        // The calculation is written back only when the rename actually changed its text.
        calc.renameVar(name, oldPathName);
        // Only need to update it if it was really edited.
        if (calc.isEdited())
        {
            calcVar.getValueObj().setValue(calc.getText());
        }
        }

        // next handle other fields
        int PARAM_IDX=2;
        int OPERAND_IDX=4;
        int TYPE_IDX=6;


        // The scan stops at the first missing condition_N, so members after a gap are not visited.
        for ( int idx=0; conditions.hasMemberByTag("condition_"+idx); idx++)
        {
             ArrayVariable conditionVar = conditions.getArrayMemberByTag("condition_"+idx);

            Value paramValue = conditionVar.getElement(PARAM_IDX).getValueObj();
            String pname = paramValue.getAsString();
            // The match covers the plain name, member paths ('.') and indexed elements ('[').
            if ( newName.equals(pname))
            {
                paramValue.setValue(getName(dtVar));
            }
            else if ( pname.indexOf(newName+".") == 0)
            {
              paramValue.setValue(getChangedName(dtVar, pname, newName));
            }
            else if ( pname.indexOf(newName+"[") == 0 )
            {
                paramValue.setValue(getChangedName(dtVar, pname, newName));
            }

            // If the type is not "C" (Constant) then check the other field.
            String type = conditionVar.getElement(TYPE_IDX).getValueObj().getAsString();
            // A constant operand is literal text and must not be renamed.
            if (! type.equals("C"))
            {
                Value operandVal = conditionVar.getElement(OPERAND_IDX).getValueObj();
                String oname = operandVal.getAsString();
                if ( newName.equals(oname))
                {
                   operandVal.setValue(getName(dtVar));
                }
                else if ( oname.indexOf(newName+".") == 0)
                {
                   operandVal.setValue(getChangedName(dtVar, oname, newName));
                }
                else if ( oname.indexOf(newName+"[") == 0)
                {
                    operandVal.setValue(getChangedName(dtVar, oname, newName));
                }
          }
        }
    }

    public void variableDeleted( String name) throws DtModelException, VariableException
    {
        // Don't do anything in the case where we are not initialized.
        if (!myComponent.hasPropertyByTag("conditions") ) return;

        DtAggregateVariable conditions = (DtAggregateVariable)
                myComponent.getPropertyByTag("conditions");

        // Nothing to do for now.


    }

    /**
     * Returns maxIterations when the limit is enabled. Returns 0 when it is off or either property
     * is absent.
     */
    public int getEstimatedSubflowRuns() throws SDKException
    {
        try {
            if (myComponent != null &&
                myComponent.hasPropertyByTag("maxIterBoolean") &&
                myComponent.hasPropertyByTag("maxIterations") ) {
                ScalarVariable maxIterationBoolVar = (ScalarVariable)myComponent.getPropertyByTag("maxIterBoolean");
                if ( maxIterationBoolVar.getValueObj().getAsBoolean())
                {
                    ScalarVariable userDefaultVar = (ScalarVariable)myComponent.getPropertyByTag("maxIterations");
                    return (int) userDefaultVar.getValueObj().getAsInt();
                }
                else
                    return 0;
            }
            else
                return 0;
        }
        catch (Exception ex)
        {
            throw new SDKException(ex, new IString( CLASS, 78895, "Could not estimate the number of runs for a While Loop."));
        }
    }

    /**
     * Builds the calculation string from the old-style condition members.
     *
     * @param property the conditions property
     */

    public String buildCalculation(DtAggregateVariable property) throws VariableException
    {
        // Reads condition_0, condition_1, ... until the first missing tag. With no condition_0 the
        // clause list is empty.
        int i = 0;  // We start with the 0 element.
        List clauses = new ArrayList();
        DtArrayVariable cond = null;

        for ( ;;)
        {
            try {
                cond = (DtArrayVariable) property.getMemberByTag("condition_" + i);
            }
            catch( VarElementNotFoundException vef )
            {
                // This is not an exception.  This is a normal way to tell that we don't have any more items.
                break;
            }
             LoopUtils.WhileDoClause clause = new LoopUtils.WhileDoClause();

            // struct CONDITION
            // {
            //   CHOICE<and, or> logicalOper;        //Logical operation ( empty, and, or )
            //   CHOICE<(,((> ltBrace;               //leftBrace ( empty, (, ..)
            //   string(DtString) conditionParamName;//variable name
            //   CHOICE<one of comparator)> condition //comparators
            //   string(DtString) operand;           //Parameter or constant (empty, adb, i, c)
            //   CHOICE<)> rtBrace;                  //rightBrace                ( empty, ))
            //   CHOICE<P, C> type;                  //Type: C - constant or P - parameter
            // };
            String s = cond.getValueObj(0).getAsString();
            // The first clause gets no logical operator. Later clauses use AND for anything except
            // a trimmed, case-insensitive "OR", including an empty value.
            if ( i != 0)
            {
                if (s.trim().equalsIgnoreCase("OR"))
                    clause.logicalOper = "OR";
                else
                    clause.logicalOper = "AND";
            }
            // Only "(" and "((" are accepted; any other value leaves the brace unassigned. The
            // same applies to right braces.
            s = cond.getValueObj(1).getAsString();
            if ( s.trim().equals("("))
                clause.ltBrace = "(";
            else if ( s.trim().equals("(("))
                clause.ltBrace = "((";

            // The name, comparator and operand are copied untrimmed.
            clause.conditionParamName = cond.getValueObj(2).getAsString();
            clause.condition =  cond.getValueObj(3).getAsString();
            clause.operand =  cond.getValueObj(4).getAsString();
            s = cond.getValueObj(5).getAsString();
            if ( s.trim().equals(")"))
                clause.rtBrace = ")";
            else if ( s.trim().equals("))"))
                clause.rtBrace = "))";
            clause.type =  cond.getValueObj(6).getAsString();
            clauses.add( clause );

            i++;
        }

        return LoopUtils.buildWhileDoExpression( clauses );
    }

}
