/*
 * Rebuilds the Excel component's list of actions from a stored aggregate variable and keeps that
 * list ordered per workbook. getActions reads members named action0, action1 and so on, turning
 * each into either a cell-range mapping or a macro call, and may resize a one-dimensional array
 * parameter to match a named range. Subclasses' store methods write the same member names back,
 * using createActionMember for each text value. insertAction places a new action inside its
 * workbook's group so that map-to actions come first, macros next and map-from actions last.
 */
package com.elranex.component.excel.gui;

import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public abstract class Action implements ActionIfc {
    private static final transient Class CLASS = Action.class;
    /**
     * Name of the workbook the action targets; subclasses set it, and insertAction groups actions
     * by exact match on it.
     */
    protected String workbook = "";

    public String getWorkbook() {
        return workbook;
    }

    public abstract void store(DtAggregateVariable dataTypeObject) throws VariableException;

    /**
     * Adds a string-typed scalar member with the given name and value to the container; store
     * implementations call this once per saved field.
     */
    protected void createActionMember(String name, String value, DtAggregateVariable container)
            throws VariableException {
        DtScalarVariable var = DtModelManager.createScalarVariable(
                name, "com.elranex.datatype.String", 2, 1, null, null);
        var.getValueObj().setValue(value);
        container.addMember(var);
    }

    /**
     * When main is null there are no parameter checks, no resizing and no error dialog, and every
     * decoded action is returned. Otherwise an action is kept only if its parameters are found,
     * and the reasons for the dropped ones are collected and shown once at the end.
     */
    public static Vector getActions(DtAggregateVariable aggVar, Main main, Workbook workbook)
            throws Exception {
        // The member count decides how many actionN names are read, so the loop expects members
        // numbered from action0 up to one less than that count.
        int numActions = aggVar.getValueList().size();
        Vector actions = new Vector(numActions);
        // Passed to every adjustNamedRange call in this loop, so it is shared across all actions
        // decoded here.
        HashMap workbooks = new HashMap();

        ArrayList errorMessages = new ArrayList();

        for (int i = 0; i < numActions; ++i) {
            AggregateVariable agg = (AggregateVariable) aggVar.getAggregateMember("action" + i);
            ScalarVariable mapping = agg.getScalarMember("mapping");
            ScalarVariable workbookVar = agg.getScalarMember("workbook");
            String workbookName = workbookVar.getValueObj().getAsString();
            ScalarVariable rangeVar, sheetVar;
            ScalarVariable actionVar;
            ScalarVariable parameterVar = agg.getScalarMember("parameter");
            // Any value other than TRUE, ignoring case, is read as a macro action.
            if (mapping.getValueObj().getAsString().equalsIgnoreCase("TRUE")) {
                actionVar = agg.getScalarMember("action");
                sheetVar = agg.getScalarMember("sheet");
                String sheet = sheetVar.getValueObj().getAsString();
                rangeVar = agg.getScalarMember("range");
                String rangeString = rangeVar.getValueObj().getAsString();
                String parameterName = parameterVar.getValueObj().getAsString();
                ActionMapping action = new ActionMapping(
                        Integer.parseInt(actionVar.getValueObj().getAsString()),
                        parameterName, workbookName, sheet, rangeString);
                // Separator, dimension order and range name are optional members, so saved actions
                // that lack them still load.
                if (agg.hasMember("separator"))
                    action.setSeparator((int)agg.getScalarMember("separator").getValueObj().getAsInt());
                if (agg.hasMember("dimorder"))
                    action.setRangeDimensionOrder((int)agg.getScalarMember("dimorder").getValueObj().getAsInt());
                if (agg.hasMember("range name")) {
                    action.setRangeName(agg.getScalarMember("range name").getValueObj().getAsString());
                    // The workbook object is fetched from main only when none was passed in and
                    // none was fetched for an earlier action in this call.
                    if (workbook == null && main != null)
                        workbook = main.getWorkbookObject(workbookName);
                    if (ActionMapping.adjustNamedRange(action, workbook, workbooks) && main != null) {
                        // take the opportunity to manage the dimensions of 1D parameters
                        DtVariable dataTypeVar = main.getFIPERParameterFromName(parameterName);
                        // Structure 2 is handled as an array variable. If the parameter name
                        // carries indexes, those serve as its dimensions; otherwise the array's
                        // own dimension list is used.
                        if (dataTypeVar.getStructure() == 2) {
                            DtArrayVariable arrayVar = (DtArrayVariable) dataTypeVar;
                            int[] dimList = VariableUtil.getArrayIndexesFromName(parameterName);
                            if (dimList == null) // array, not array member
                                dimList = arrayVar.getDimList();
                            if (dimList.length == 1) {
                                int paramDim = dimList[0];
                                // Each range size is a pair. If the first entry is at most 1 and
                                // the second is not 1, the second entry is taken as the range
                                // length; otherwise the first is. For example, sizes {1, 5} use 5
                                // and {5, 1} use 5.
                                int[] currentDim = ActionMapping.getRangeSize(rangeString);
                                int[] newDim = ActionMapping.getRangeSize(action.getRange());
                                int currentRangeDim, newRangeDim;
                                if (currentDim[0] <= 1 && currentDim[1] != 1) {
                                    currentRangeDim = currentDim[1];
                                    newRangeDim = newDim[1];
                                } else {
                                    currentRangeDim = currentDim[0];
                                    newRangeDim = newDim[0];
                                }
                                // The array is resized only when it matched the old range length,
                                // or when the range grows from below the array length to past it.
                                // With an array of 5: old 5 and new 8 gives size 8; old 3 and new
                                // 7 gives 7; old 3 and new 4 leaves it at 5. After resizing, the
                                // cell values of the new range are copied into the array.
                                if (currentRangeDim == paramDim || (currentRangeDim < paramDim && newRangeDim > paramDim)) {
                                    arrayVar.setDimSize(newRangeDim);
                                    String[][] values = main.getCellValues(main.getWorkbook(), sheet, action.getRange());
                                    VariableUtil.setArrayFromString(values, arrayVar);
                                }
                            }
                        }
                    }
                }

                boolean doesParamExist = false;
                if (main != null) {
                    doesParamExist = main.doMappingParametersExist(action, false, errorMessages);
                }

                // Without a main object the action is kept unchecked.
                if (main == null || doesParamExist)
                    actions.addElement(action);
            } else {
                ScalarVariable macro = (ScalarVariable) agg.getMember("macro");
                AggregateVariable args = agg.getAggregateMember("arguments");
                // Arguments are read as argument0 up to one less than the member count of
                // arguments. A parameter flag of TRUE, in any case, marks the argument as a
                // parameter.
                Argument[] arguments = new Argument[args.getValueList().size()];
                for (int j = 0; j < arguments.length; ++j) {
                    AggregateVariable container = args.getAggregateMember("argument" + j);
                    ScalarVariable argValueVar = container.getScalarMember("value");
                    ScalarVariable argParamVar = container.getScalarMember("parameter");
                    boolean isParameter = false;
                    if (argParamVar.getValueObj().getAsString().equalsIgnoreCase("TRUE"))
                        isParameter = true;
                    arguments[j] = new Argument(argValueVar.getValueObj().getAsString(), isParameter);
                }
                ActionMacro action = new ActionMacro(workbookVar.getValueObj().getAsString(),
                        macro.getValueObj().getAsString(),
                        parameterVar.getValueObj().getAsString(),
                        arguments);

                boolean doesParamExist = false;
                if (main != null) {
                    doesParamExist = main.doMacroParametersExist(action, false, errorMessages);
                }

                if (main == null || doesParamExist)
                   actions.addElement(action);
            }
        }

        // At most 20 messages are listed, followed by a count of the rest: 25 errors show the
        // first 20 lines and then a note of 5 more.
        if (main != null && errorMessages.size() > 0) {
            StringBuffer buf = new StringBuffer();
            int nMessages = 20;
            int numErrMessages = errorMessages.size();
            if (numErrMessages < nMessages)
                nMessages = numErrMessages;
            for (int i = 0; i < nMessages; ++i) {
                buf.append((String)errorMessages.get(i)).append("\n");
            }
            if (numErrMessages > nMessages) {
                buf.append( ResMgr.getMessage(
                        CLASS, 51576, "...({0} more errors)", (numErrMessages - nMessages)));
            }

            main.showError(buf.toString());
        }

        return actions;
    }

    /**
     * Returns the insertion index, or -1 when the action was appended. If no action shares its
     * workbook, the action goes at the end. Otherwise the scan starts at the first action of that
     * workbook and stops before the first one that must follow the new action: any non-map-to for
     * a new map-to, and any map-from for a new macro. A new map-from never stops early. The scan
     * also stops at the first action of another workbook, so same-workbook actions are expected to
     * sit together.
     */
    public static int insertAction(ActionIfc action, Vector actions) {
        int actionType = action.getAction();
        String actionWorkbook = action.getWorkbook();
        ActionIfc tmpAction = action;
        String workbook = "";
        int pos = -1;
        for (int i = 0; i < actions.size(); ++i) {
            tmpAction = (ActionIfc) actions.elementAt(i);
            workbook = tmpAction.getWorkbook();
            if (workbook.equals(actionWorkbook)) {
                pos = i;
                break;
            }
        }
        if (pos > -1) {
            // Example: with [A map-to, A macro, A map-from, B map-to], a new A macro passes the
            // first two and stops at A map-from, so it is inserted at index 2. A new A map-from
            // reaches B map-to and is inserted at index 3.
            while (workbook.equals(actionWorkbook)) {
                int tmpActionType = tmpAction.getAction();
                if ((actionType == ActionIfc.ACTION_MAP_TO && tmpActionType != ActionIfc.ACTION_MAP_TO)
                    || (actionType == ActionIfc.ACTION_MACRO && tmpActionType == ActionIfc.ACTION_MAP_FROM)) {
                    break;
                } else {
                    pos++;
                    // Running off the end of the list means the group is last, so the action is
                    // appended and -1 returned.
                    if (pos == actions.size()) {
                        pos = -1;
                        break;
                    } else
                        tmpAction = (ActionIfc) actions.elementAt(pos);
                    workbook = tmpAction.getWorkbook();
                }
            }
        }
        if (pos == -1)
            actions.addElement(action);
        else
            actions.insertElementAt(action, pos);
        return pos;

    }

}
