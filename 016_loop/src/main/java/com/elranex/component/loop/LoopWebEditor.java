/*
 * Applies value changes posted by the web form to the loop component's properties in mComponent.
 * setParameters reads the loop type from "valueChangedType", stores it, and passes the whole map
 * to one handler per type, with While and Do Until sharing one. Each handler reads "valueChanged"
 * to learn which control fired: an empty name or the iteration-parameter control re-initializes
 * that type's properties, while names such as MoveUp, MoveDown, Remove, Add or Combination
 * followed by a number edit one list. For Each keeps its values as scalars scalar0, scalar1 and so
 * on in "items"; While and Do Until keep seven-element string arrays condition_0, condition_1 and
 * so on in "conditions", and the handlers rename members to keep that numbering in order.
 */
package com.elranex.component.loop;

import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.vars.VarElementNotFoundException;
import com.elranex.sdk.webapi.component.AbstractWebComponentEditor;

import java.util.HashMap;

/**
 * It is the web editor for LoopComponent
 *
 */
public class LoopWebEditor extends AbstractWebComponentEditor implements LoopConstants
{
    //Constants
    protected final static String PARM_NAME_PARM1 = "parm1";
    protected final static String PARM_NAME_PARM2 = "parm2";
    protected final static String PARM_NAME_PARM3 = "parm3";
    protected final static String PARM_NAME_PARM4 = "parm4";

    /**
     * Implementing the setParameters method from super class
     * @param params the changed values sent by the web editor
     */
    public void setParameters(HashMap params)
    {
        // Only a placeholder: the stored type always comes from the posted map, and without
        // "valueChangedType" nothing is changed.
        String type = TYPES[0];
        try
        {
            if (params.containsKey("valueChangedType")) //If the loop type was sent
            {                
                // The type is stored before dispatch, so it is saved even for a value that matches
                // none of the four branches, which then leave every other property untouched.
                type = params.get("valueChangedType").toString();
                ((DtScalarVariable)mComponent.getProperty("type")).getValueObj().setValue(type);
                if (type.equals(TYPE_FOR))
                { //For
                    applyFor(params);
                }
                else if (type.equals(TYPE_FOR_EACH))
                { //For each
                    applyForEach(params);
                }
                else if (type.equals(TYPE_WHILE))
                { //while
                    applyWhile(params);
                }
                else if (type.equals(TYPE_UNTIL))
                { //do-until
                    // Do Until uses the same property layout as While, so it shares that handler.
                    applyWhile(params);
                }
            }
        }
        catch (Throwable thr)
        {
            // Any failure, including a missing key turning into a NullPointerException at
            // toString, is printed and swallowed, so setParameters never throws and changes
            // written before the failure stay in the component.
            thr.printStackTrace();
        }
    }

    private void applyFor(HashMap params) throws Exception
    {        
        // Names the control that fired; the branches below compare it against fixed event names.
        String changedEvent = params.get("valueChanged").toString();
        // Any "valueChangedParameter..." event, not only index 0, counts as a full
        // re-initialization, which rewrites every For property from the posted form.
        if (changedEvent.trim().equals("") || changedEvent.trim().startsWith("valueChangedParameter"))
        {   //Init
            // A For loop uses neither list, so conditions or items left from another loop type are
            // cleared.
            if (mComponent.hasProperty("conditions"))
            {
                ((DtAggregateVariable)mComponent.getProperty("conditions")).removeAll();
            }
            if (mComponent.hasProperty("items"))
            {
                ((DtAggregateVariable)mComponent.getProperty("items")).removeAll();
            }

            //Applying seq/parallel
            boolean isSeq = true;
            // Only the presence of the key matters, not its value: with it the loop is marked
            // parallel, without it sequential.
            if (params.containsKey("valueChangedParallel0"))
            {
                isSeq = false;
            }
            ((DtScalarVariable)mComponent.getProperty("sequential")).getValueObj().setValue(isSeq);
            //Applying Parm to be iterated
            String itParam = params.get("valueChangedParameter0").toString();
            ((DtScalarVariable)mComponent.getProperty("conditionParam")).getValueObj().setValue(itParam);
            //Applying From
            String fromVal = "";
            // Each bound is stored as a kind letter plus the raw text; e.g. Constant with "5"
            // stores "C5" and Parameter with "count" stores "Pcount", which the post processor
            // shows as "Constant = 5" or Parameter "count".
            if (params.get("valueChangedValueType1").toString().equals("Constant"))
            { //Constant
                 fromVal = "C" + params.get("valueChangedConstant1").
                    toString();
            }
            else
            { // Parameter
                fromVal = "P" + params.get("valueChangedParameter1").
                      toString();
            }
            ((DtScalarVariable)mComponent.getProperty("from")).getValueObj().setValue(fromVal);
            //Applying To
            String toVal = "";
            if (params.get("valueChangedValueType2").toString().equals("Constant"))
            { //Constant
                 toVal = "C" + params.get("valueChangedConstant2").
                    toString();
            }
            else
            { // Parameter
                toVal = "P" + params.get("valueChangedParameter2").
                      toString();
            }
            ((DtScalarVariable)mComponent.getProperty("to")).getValueObj().setValue(toVal);
            //Applying Incr
            String incrVal = "";
            if (params.get("valueChangedValueType3").toString().equals("Constant"))
            { //Constant
                 incrVal = "C" + params.get("valueChangedConstant3").
                    toString();
            }
            else
            { // Parameter
                incrVal = "P" + params.get("valueChangedParameter3").
                      toString();
            }
            ((DtScalarVariable)mComponent.getProperty("incr")).getValueObj().setValue(incrVal);            

        }
        else if (changedEvent.equals("valueChangedValueType1"))
        {   //selected 'From' radio button (Constant or Parameter)
            // Switching the kind of From resets its value: a Constant starts at "C0.0", a
            // Parameter at a bare "P" with no name yet; the To and Incr branches below follow the
            // same rule.
            if (params.get("valueChangedValueType1").toString().equals("Constant"))
            { //Constant
                ((DtScalarVariable)mComponent.getProperty("from")).getValueObj().setValue("C0.0");
            }
            else
            { //Parameter
                 ((DtScalarVariable)mComponent.getProperty("from")).getValueObj().setValue("P");
            }
        }
        else if (changedEvent.equals("valueChangedValueType2"))
        {   //selected 'To' radio button
            if (params.get("valueChangedValueType2").toString().equals("Constant"))
            { //Constant
                ((DtScalarVariable)mComponent.getProperty("to")).getValueObj().setValue("C0.0");
            }
            else
            { //Parameter
                 ((DtScalarVariable)mComponent.getProperty("to")).getValueObj().setValue("P");
            }
        }
        else if (changedEvent.equals("valueChangedValueType3"))
        {   //selected 'Incr' radio button
            if (params.get("valueChangedValueType3").toString().equals("Constant"))
            { //Constant
                ((DtScalarVariable)mComponent.getProperty("incr")).getValueObj().setValue("C0.0");
            }
            else
            { //Parameter
                 ((DtScalarVariable)mComponent.getProperty("incr")).getValueObj().setValue("P");
            }
        }
    }

    private void applyForEach(HashMap params) throws Exception
    {
        String changedEvent = params.get("valueChanged").toString();
        // Unlike applyFor, only the exact event "valueChangedParameter0" re-initializes, and
        // "items" is not cleared, so entered values survive a change of iteration parameter.
        if (changedEvent.trim().equals("") || changedEvent.trim().equals("valueChangedParameter0"))
        {   //Init
            // Conditions are dropped, and From, To and Incr below get fixed constants because a
            // For Each loop iterates over the items list instead.
            if (mComponent.hasProperty("conditions"))
            {
                ((DtAggregateVariable)mComponent.getProperty("conditions")).removeAll();
            }            
            //Applying From
            ((DtScalarVariable)mComponent.getProperty("from")).getValueObj()
                .setValue("C1");
            //Applying To
            ((DtScalarVariable)mComponent.getProperty("to")).getValueObj()
                .setValue("C10");
            //Applying Incr
            ((DtScalarVariable)mComponent.getProperty("incr")).getValueObj()
                .setValue("C1");
            //Applying seq/parallel
            boolean isSeq = true;
            if (params.containsKey("valueChangedParallel0"))
            {
                isSeq = false;
            }
            ((DtScalarVariable)mComponent.getProperty("sequential")).getValueObj().setValue(isSeq);            
            //Applying Parm to be iterated
            String itParam = params.get("valueChangedParameter0").toString();
            ((DtScalarVariable)mComponent.getProperty("conditionParam")).getValueObj().setValue(itParam);

        }        
        else if (changedEvent.trim().startsWith("valueChangedValueMoveUp"))
        {   //Selected a Move Up button
            int index = -1;
            try
            {
                // The numeric suffix of the event name is two above the item index, e.g.
                // "valueChangedValueMoveUp4" selects scalar2; if the suffix does not parse, index
                // stays -1.
                index = Integer.parseInt(changedEvent.trim().substring("valueChangedValueMoveUp".length(),
                    changedEvent.trim().length()))-2;
            } catch (Throwable thr)
            {
                thr.printStackTrace();
            }
            DtAggregateVariable temp = (DtAggregateVariable)mComponent.getProperty("items");            
            // The guard skips index -1 from a failed parse and the first item, which has nothing
            // above it.
            if (index > 0)
            {
                DtScalarVariable act = (DtScalarVariable)temp.getMember("scalar"+index);
                DtScalarVariable prev = (DtScalarVariable)temp.getMember("scalar"+(index-1));

                // The swap goes through a temporary name so no two members share a name at any
                // step: scalar2 becomes scalar2temp, scalar1 becomes scalar2, then scalar2temp
                // becomes scalar1.
                act.setName("scalar"+index+"temp");
                prev.setName("scalar"+index);
                act.setName("scalar"+(index-1));
            }
        }
        else if (changedEvent.trim().startsWith("valueChangedValueMoveDown"))
        {   //Selected a Move Down button
            int index = -1;
            try
            {
                index = Integer.parseInt(changedEvent.trim().substring("valueChangedValueMoveDown".length(),
                    changedEvent.trim().length()))-2;
            } catch (Throwable thr)
            {
                thr.printStackTrace();
            }
            DtAggregateVariable temp = (DtAggregateVariable)mComponent.getProperty("items");
            // With three items, for example, a move down is allowed for indices 0 and 1; index 2
            // is already last.
            if (index < temp.getMemberList().size()-1)
            {
                DtScalarVariable act = (DtScalarVariable)temp.getMember("scalar"+index);
                DtScalarVariable next = (DtScalarVariable)temp.getMember("scalar"+(index+1));

                act.setName("scalar"+index+"temp");
                next.setName("scalar"+index);
                act.setName("scalar"+(index+1));
            }
        }
        else if (changedEvent.trim().startsWith("valueChangedValueRemove"))
        {   //Selected a Remove button
            int index = -1;
            try
            {
                index = Integer.parseInt(changedEvent.trim().substring("valueChangedValueRemove".length(), changedEvent.trim().length()))-2;
            } catch (Throwable thr)
            {
                thr.printStackTrace();
            }
            DtAggregateVariable vars = (DtAggregateVariable)mComponent.getProperty("items");
            // The size is taken before anything is removed so the loop visits every original
            // member.
            int max = vars.getMemberList().size();
            for (int ind=0;ind<max;ind++)
            {
                // The chosen member is removed and each later one is renamed one lower, e.g.
                // removing index 1 from scalar0..scalar3 leaves scalar0, scalar1 (was scalar2) and
                // scalar2 (was scalar3).
                if (ind == index)
                { //Removing and shifting indices
                    vars.removeMember("scalar"+ind);
                }
                else if (ind > index)
                {
                    ((DtScalarVariable)vars.getMember("scalar"+ind)).setName("scalar"+(ind-1));
                }
            }
        }
        else if (changedEvent.trim().equals("valueChangedValueType1"))
        { //Selected the value type radio button (Constant or Parameter)
            // The extra "WebTopTemp" property is created on first use and reused afterwards; it
            // holds only "C" or "P" for the value kind currently selected in the form.
            DtScalarVariable temp = null;
            //Temp scalar for WebTop holding the selected value type
            if (mComponent.hasProperty("WebTopTemp"))
            {
                temp = (DtScalarVariable)mComponent.getProperty("WebTopTemp");
            }
            else
            {
                temp = DtModelManager.createScalarVariable("WebTopTemp",
                                                       "com.elranex.datatype.String",
                                                       2, 1,
                                                       null, null);
                mComponent.addProperty(temp);
            }

            if (params.get("valueChangedValueType1").toString().equals("Constant"))
            { //Constant
                temp.getValueObj().setValue("C");
            }
            else
            { // Parameter
                temp.getValueObj().setValue("P");
            }
        }
        else if (changedEvent.trim().startsWith("valueChangedValueAdd"))
        { //Add property to Aggregate
            DtAggregateVariable vars = (DtAggregateVariable)mComponent.getProperty("items");

            // The new member's index equals the current count, which is the next free name as long
            // as names run from scalar0 without gaps.
            int totalAdded = vars.getMemberList().size();

            DtScalarVariable condVar = DtModelManager.createScalarVariable("scalar"+totalAdded,
                                                       "com.elranex.datatype.String",
                                                       2, 1,
                                                       null, null);

            String pre1 = "C";
            String val1 = "-1";
            // The stored value is the kind letter plus the entered text, e.g. Constant "7" becomes
            // "C7" and Parameter "x" becomes "Px".
            if (params.get("valueChangedValueType1").toString().equals("Constant"))
            { //Constant
                val1 = params.get("valueChangedConstant1").toString();
            }
            else
            { // Parameter
                pre1 = "P";
                val1 = params.get("valueChangedParameter1").toString();
            }
            
            condVar.getValueObj().setValue(pre1+val1);

            vars.addMember(condVar);            
        }
        
    }

    private void applyWhile(HashMap params) throws Exception
    {
        String changedEvent = params.get("valueChanged").toString();
        // Re-initialization clears "items" but keeps "conditions", so existing condition rows
        // survive a change of parameter; From, To and Incr get the same fixed constants as For
        // Each, since these loops are driven by conditions.
        if (changedEvent.trim().equals("") || changedEvent.trim().equals("valueChangedParameter0"))
        {   //Init
            if (mComponent.hasProperty("items"))
            {
                ((DtAggregateVariable)mComponent.getProperty("items")).removeAll();
            }
            //Applying Parm to be iterated
            String exCondition = "";
            ((DtScalarVariable)mComponent.getProperty("conditionParam")).getValueObj().setValue(exCondition);
            //Applying From
            ((DtScalarVariable)mComponent.getProperty("from")).getValueObj().setValue("C"+"1");
            //Applying To
            ((DtScalarVariable)mComponent.getProperty("to")).getValueObj().setValue("C"+"10");
            //Applying Incr
            ((DtScalarVariable)mComponent.getProperty("incr")).getValueObj().setValue("C"+"1");
            //Applying max iterations used in switch
            boolean isMaxIter = false;
            // The cap flag follows key presence as the parallel flag does, while the cap value
            // itself is stored as posted text whether or not the flag is set.
            if (params.containsKey("valueChangedMaxIterations0"))
            {
                isMaxIter = true;
            }
            ((DtScalarVariable)mComponent.getProperty("maxIterBoolean")).getValueObj().setValue(isMaxIter);
            //Applying max iterations
            String maxIt = params.get("valueChangedMaxIterations1").toString();
            ((DtScalarVariable)mComponent.getProperty("maxIterations")).getValueObj().setValue(maxIt);
            //Applying Parm to be iterated
            String itParam = params.get("valueChangedParameter0").toString();
            ((DtScalarVariable)mComponent.getProperty("conditionParam")).getValueObj().setValue(itParam);
           
        }
        else if (changedEvent.trim().startsWith("valueChangedValueMoveUp"))
        {   //Selected a Move Up button
            int index = -1;
            try
            {
                index = Integer.parseInt(changedEvent.trim().substring("valueChangedValueMoveUp".length(),
                    changedEvent.trim().length()))-2;
            } catch (Throwable thr)
            {
                thr.printStackTrace();
            }
            DtAggregateVariable temp = (DtAggregateVariable)mComponent.getProperty("conditions");
            // Conditions move the same way as For Each items, swapping names through a temporary
            // name; e.g. suffix 3 gives index 1, which trades places with condition_0.
            if (index > 0)
            {
                DtArrayVariable act = (DtArrayVariable)temp.getMember("condition_"+index);
                DtArrayVariable prev = (DtArrayVariable)temp.getMember("condition_"+(index-1));

                act.setName("condition_"+index+"temp");
                prev.setName("condition_"+index);
                act.setName("condition_"+(index-1));
            }
        }
        else if (changedEvent.trim().startsWith("valueChangedValueMoveDown"))
        {   //Selected a Move Down button
            int index = -1;
            try
            {
                index = Integer.parseInt(changedEvent.trim().substring("valueChangedValueMoveDown".length(),
                    changedEvent.trim().length()))-2;
            } catch (Throwable thr)
            {
                thr.printStackTrace();
            }
            DtAggregateVariable temp = (DtAggregateVariable)mComponent.getProperty("conditions");
            int condSize = 0;
            // Only members named condition_0, condition_1 and onward are counted, stopping at the
            // first missing name, because "conditions" can also hold other members such as the
            // "calculation" scalar read by the post processor.
            for (int ind=0;ind<temp.getMemberList().size();ind++)
            {   //Calculating the size
                DtArrayVariable tempArr = null;
                try
                {
                    tempArr = (DtArrayVariable)temp.getMember("condition_"+ind);
                }
                catch (VarElementNotFoundException vEE)
                {
                    break;
                }
                condSize++;
            }

            // With condSize counted this way, a move down happens only when a condition_(index+1)
            // row exists.
            if (index < condSize-1)
            {
                DtArrayVariable act = (DtArrayVariable)temp.getMember("condition_"+index);
                DtArrayVariable next = (DtArrayVariable)temp.getMember("condition_"+(index+1));

                act.setName("condition_"+index+"temp");
                next.setName("condition_"+index);
                act.setName("condition_"+(index+1));
            }
        }
        else if (changedEvent.trim().startsWith("valueChangedValueRemove"))
        {   //Selected a Remove button
            int index = -1;
            try
            {
                index = Integer.parseInt(changedEvent.trim().substring("valueChangedValueRemove".length(), changedEvent.trim().length()))-2;
            } catch (Throwable thr)
            {
                thr.printStackTrace();
            }
            DtAggregateVariable vars = (DtAggregateVariable)mComponent.getProperty("conditions");
            int max = 0;
            for (int ind=0;ind<vars.getMemberList().size();ind++)
            {   //Calculating the size
                DtArrayVariable tempArr = null;
                try
                {
                    tempArr = (DtArrayVariable)vars.getMember("condition_"+ind);
                }
                catch (VarElementNotFoundException vEE)
                {
                    break;
                }
                max++;
            }
            // Same removal and renumbering as for items, limited to the counted condition rows so
            // other members of "conditions" are not renamed.
            for (int ind=0;ind<max;ind++)
            {
                if (ind == index)
                { //Removing and shifting indices
                    vars.removeMember("condition_"+ind);
                }
                else if (ind > index)
                {
                    ((DtArrayVariable)vars.getMember("condition_"+ind)).setName("condition_"+(ind-1));
                }
            }
        }
        else if (changedEvent.trim().startsWith("valueChangedCombination"))
        {   //Selected Combination directly
            int index = -1;
            try
            {
                // The suffix again encodes the row index plus two, e.g. "valueChangedCombination2"
                // selects condition_0.
                index = Integer.parseInt(changedEvent.trim().substring("valueChangedCombination".length(),
                    changedEvent.trim().length()))-2;
            } catch (Throwable thr)
            {
                thr.printStackTrace();
            }
            DtAggregateVariable agg = (DtAggregateVariable)mComponent.getProperty("conditions");
            DtArrayVariable act = (DtArrayVariable)agg.getMember("condition_"+index);

            // The new combination text is posted under the event's own name and goes into element
            // 0 of the chosen row, the slot that Add fills with "AND".
            String combin = params.get(changedEvent).toString();

            act.getElement(0).getValueObj().setValue(combin);
        }
        else if (changedEvent.trim().equals("valueChangedValueType1"))
        { //Selected the value type radio button (Constant or Parameter)
            DtScalarVariable temp = null;
            //Temp scalar for WebTop holding the selected value type
            if (mComponent.hasProperty("WebTopTemp"))
            {
                temp = (DtScalarVariable)mComponent.getProperty("WebTopTemp");
            }
            else
            {
                temp = DtModelManager.createScalarVariable("WebTopTemp",
                                                       "com.elranex.datatype.String",
                                                       2, 1,
                                                       null, null);
                mComponent.addProperty(temp);
            }

            if (params.get("valueChangedValueType1").toString().equals("Constant"))
            { //Constant
                temp.getValueObj().setValue("C");
            }
            else
            { // Parameter
                temp.getValueObj().setValue("P");
            }
        }
        else if (changedEvent.trim().startsWith("valueChangedValueAdd"))
        { //Add property to Aggregate
            DtAggregateVariable vars = (DtAggregateVariable)mComponent.getProperty("conditions");

            int condSize = 0;
            for (int ind=0;ind<vars.getMemberList().size();ind++)
            {   //Calculating the size
                DtArrayVariable tempArr = null;
                try
                {
                    tempArr = (DtArrayVariable)vars.getMember("condition_"+ind);
                }
                catch (VarElementNotFoundException vEE)
                {
                    break;
                }
                condSize++;
            }

            // Each condition is a seven-element string array, and its name uses the count of
            // existing rows so the numbering continues without gaps.
            DtArrayVariable condVar = DtModelManager.createArrayVariable("condition_"+condSize,
                                                       "com.elranex.datatype.String",
                                                       2, 1, new int[]{ 7 });

            String param0 = params.get("valueChangedParameter0").toString();
            String cond0 = params.get("valueChangedCondition0").toString();
            String type1 = "C";
            String val1 = "-1";
            if (params.get("valueChangedValueType1").toString().equals("Constant"))
            { //Constant
                val1 = params.get("valueChangedConstant1").toString();
            }
            else
            { // Parameter
                 type1 = "P";
                 val1 = params.get("valueChangedParameter1").toString();
            }

            // Element layout: 0 the combination (starting as "AND"), 2 the parameter, 3 the posted
            // condition, 4 the value and 6 the kind letter "C" or "P", with 1 and 5 left empty;
            // unlike items, the kind letter is kept apart from the value here.
            condVar.getElement(0).getValueObj().setValue("AND");
            condVar.getElement(1).getValueObj().setValue("");
            condVar.getElement(2).getValueObj().setValue(param0);
            condVar.getElement(3).getValueObj().setValue(cond0);
            condVar.getElement(4).getValueObj().setValue(val1);
            condVar.getElement(5).getValueObj().setValue("");
            condVar.getElement(6).getValueObj().setValue(type1);

            vars.addMember(condVar);
        }
    }
}
