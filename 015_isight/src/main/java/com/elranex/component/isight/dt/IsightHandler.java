/*
 * Keeps a component's "Description File" parameter and "mappings" property consistent with the
 * model, and reports problems with them during validation. addedToModel and modelLoaded add or set
 * up the parts that older models lack. modelChanged carries parameter renames into the mapping
 * rows and records a "Description File" variable when an event of type 2 arrives. validate hands
 * that recorded variable to a fix and then clears it, so the fix restores the most recently
 * recorded instance. The inner Fixable classes hold the repair actions that validate attaches to
 * its results.
 */
package com.elranex.component.isight.dt;

import com.elranex.common.BuildInfo;
import com.elranex.common.i18n.IString;
import com.elranex.common.io.IOUtil;
import com.elranex.component.isight.util.ArrayHelper;
import com.elranex.sdk.component.DefaultComponentHandler;
import com.elranex.sdk.exception.IException;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.gui.ProgressRange;
import com.elranex.sdk.metamodel.exceptions.MetaModelException;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelElement;
import com.elranex.sdk.model.DtModelEvent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.validation.Fixable;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.DataHandler;
import com.elranex.sdk.vars.FileUtil;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class IsightHandler extends DefaultComponentHandler
{
    private static final transient Class CLASS = IsightHandler.class;

    private Boolean iSIGHT_correctVersion_installed = null;
    private ValidationResult iSIGHT_badVersion = null;
    /**
     * Set by modelChanged on a type-2 event for an input-role "Description File" scalar. validate
     * passes it to IsightDescFixable and resets it to null, so each recorded variable is offered
     * to at most one fix.
     */
    private DtScalarVariable saveDescFileVar = null;

    public void addedToModel() throws SDKException {
        super.addedToModel();
        
        // Any exception is swallowed, including a failed cast of the value to FileValueType, so
        // adding the component never fails at this step.
        try {
            // Give the description file parameter its display name and
            // an inline data handler if it has none yet.
            if (this.myComponent.hasParameterByTag("Description File")) {
                DtScalarVariable var = (DtScalarVariable)this.myComponent.getParameterByTag("Description File");
                var.setDisplayName( ResMgr.getMessage(CLASS, 63564, "Description File"));
                FileValueType fileValue = (FileValueType)var.getValueObj();
                // A handler that is already present is left untouched, so a file the user has
                // configured keeps its source.
                if (fileValue.getHandler() == null) {
                    fileValue.setHandlerType("com.elranex.plugin.DataHandlerInline");
                    fileValue.setToOption(6);
                }
            }
        } catch (Exception ex) {
            // ignored
        }

    }
    /**
     * This method is invoked when a model has just been loaded.
     */
    public void modelLoaded(ProgressRange progressRange) throws SDKException {
        super.modelLoaded(progressRange);

        // add parameters and properties missing in older models
        try {
            // add the Description file template parameter
            if (!myComponent.hasParameterByTag("Description File")) {
                DtScalarVariable var = DtModelManager.createScalarVariableByTag(
                    "Description File",
                    "com.elranex.datatype.File",
                    1,
                    1,
                    null,
                    null);
                myComponent.addParameter(var);
            }
            // add limits list property
            if (!myComponent.hasPropertyByTag("Limits List")) {
                DtAggregateVariable importvar = DtModelManager
                        .createAggregateVariableByTag(
                        "Limits List",
                        2,
                        4);
                myComponent.addProperty(importvar);
            }
        } catch (VariableException ve) {
            // Both failure kinds are wrapped under the same message, so callers see one conversion
            // error whichever create or add call failed.
            SDKException e = new SDKException(ve, new IString(CLASS, 41096,
                "Failed during conversion from old to new model format."));
            throw e;
        } catch (DtModelException me) {
            SDKException e = new SDKException(me, new IString(CLASS, 41096,
                "Failed during conversion from old to new model format."));
            throw e;
        }
    }

    /**
     * This method is invoked when the model is changed
     */
    public void modelChanged(DtModelEvent evt) throws DtModelException,
        VariableException {
        super.modelChanged(evt);

        // The early return means a type-10 wrapper event's own model element is never inspected;
        // only its accumulated events are handled, each through a recursive call.
        if (evt.getEventType() == 10) {
            // unwrap multiaction events to individual events and process
            List ev = evt.getAccumulatedEvents();
            for (Iterator it = ev.iterator(); it.hasNext();) {
                DtModelEvent ev2 = (DtModelEvent) it.next();
                modelChanged(ev2);
            }
            return;
        }
        DtModelElement affectedObject = evt.getModelElement();

        // Only events whose parent component is this handler's component are handled; events
        // raised for other components are ignored.
        if (evt.getParentCompForEvent() == myComponent) {
            // Type 3 with change type 2 is handled as a rename: getOldValue holds the previous
            // name, and the element already carries the new one.
            if (evt.getEventType() == 3 &&
                evt.getChangeType() == 2) {
                String changeName = (String) evt.getOldValue();
                // the Description File is a template, so rename is not allowed
                if (changeName.equals("Description File") &&
                    affectedObject instanceof DtVariable) {
                    ((DtVariable) affectedObject).setName(changeName);
                }
                
                // The element's name is read after the revert above, so a reverted "Description
                // File" passes its old name as the new one and leaves its mapping rows unchanged.
                // For example, renaming x to y calls checkChangedVarName(dataList, "y", "x").
                if (affectedObject instanceof Variable &&
                    myComponent.hasPropertyByTag("mappings")) {
                    // change mappings list according to the name change
                    Variable var = (Variable) affectedObject;
                    DtAggregateVariable dataList = (DtAggregateVariable) myComponent
                            .getPropertyByTag("mappings");
                    checkChangedVarName(dataList, var.getName(), changeName);
                }
            }

            if (evt.getEventType() == 2) {
                // remember the Description File variable, in case it is being removed
                Object obj = evt.getSource();
                if (obj instanceof DtScalarVariable) {
                    DtScalarVariable v = (DtScalarVariable)obj;
                    // Only a scalar named exactly "Description File" with role 1 is kept, and a
                    // later such event overwrites an earlier one.
                    if (v.getName().equals("Description File") &&
                        v.getRole() == 1) {
                        saveDescFileVar = v;
                    }
                }
            }
        }
    }

    /**
     * Walks every row of the mappings aggregate, where element 0 of each row holds a parameter
     * name, and rewrites matching rows in place through their Value objects. Matching ignores
     * case, so a row holding "X" becomes "y" when x is renamed to y. Every member must be a
     * DtArrayVariable, or the cast throws ClassCastException.
     */
    private void checkChangedVarName(DtAggregateVariable dataList,
        String newName, String changedVarName) throws VariableException {
        List members = dataList.getMemberList();
        for (Iterator it = members.iterator(); it.hasNext();) {
            DtArrayVariable member = (DtArrayVariable) it.next();
            Value val = member.getElement(0).getValueObj();
            if (val.getAsString().equalsIgnoreCase(changedVarName)) {
                val.setValue(newName);
            }
        }
    }
    
    /**
     * Called when the component needs to verify itself.
     */
    public void validate(List validationResults) throws SDKException {

        try {
            // The check runs on the canonical temp path, and a character counts only after
            // position 0 because indexOf must exceed 0.
            String dirName = IOUtil.getLocalTempDirectory().getCanonicalPath();
            if (dirName.indexOf(" ") > 0 || dirName.indexOf(";") > 0
                    || dirName.indexOf("&") > 0) {
                IString msg = new IString(CLASS, 29642, "{0}: iSIGHT is not"
                        + " guaranteed to execute properly in a"
                        + " directory containing spaces, \";\" or"
                        + " \"&\".\nCurrent Isight \"temp directory\""
                        + " (fiper.system.temp property) is \"{1}\"."
                        + "\nClick \"Go To!\" for more info",
                        new Object[] { myComponent.getName(), dirName });
                ValidationResult vR = new ValidationResult(
                    2, myComponent, msg, "SpacesInTmpDir");
                validationResults.add(vR);
            }
            // validate description file

            if (myComponent.hasParameterByTag("Description File")) {
                DtScalarVariable qmSpecFile = (DtScalarVariable)myComponent
                        .getParameterByTag("Description File");
                // FileUtil.currentComponent is a static slot shared by all callers. It points at
                // this component only while getLoadFromLocation runs, and the finally block
                // restores the previous value even if that call throws.
                DtComponent saveComp = FileUtil.currentComponent;
                FileUtil.currentComponent = myComponent;

                try {
                    String loadLocation = getLoadFromLocation(qmSpecFile);
                    // An empty location covers a missing handler, a file size of zero or less, and
                    // a failed size lookup, and all three give one message.
                    if (loadLocation.length() == 0) {
                        ValidationResult validationItem = new ValidationResult(
                            2, myComponent,
                            new IString(CLASS, 98387, "iSIGHT ''Description"
                                + " File'' is not specified or does"
                                + " not exist"));
                        validationResults.add(validationItem);
                    }
                }
                finally {
                    FileUtil.currentComponent = saveComp;
                }
            } else {
                ValidationResult validationItem = new ValidationResult(
                        2, myComponent, new IString(
                                CLASS, 19154, "No iSIGHT ''Description File'' parameter found."));

                // The fix receives the variable recorded by modelChanged, which may be null, in
                // which case the fix creates a fresh one. The field is then cleared so a later
                // validation does not offer the same instance again.
                IString fixinfo = new IString(CLASS, 36768,
                    "Create deleted variable.");
                IsightDescFixable fixit = new IsightDescFixable(myComponent,
                    fixinfo, saveDescFileVar);
                saveDescFileVar = null;
                validationItem.setFixit(fixit);

                validationResults.add(validationItem);
            }

            // validate selected iSIGHT parameters
            if (myComponent.hasPropertyByTag("mappings")) {
                DtAggregateVariable dataList = (DtAggregateVariable) myComponent
                        .getPropertyByTag("mappings");
                List dataVariables = dataList.getMemberList();
                if (dataVariables.size() == 0) { // model with no mappings
                    ValidationResult validationItem = new ValidationResult(
                        2, myComponent, new IString(CLASS,
                        76140, "No iSIGHT parameters are selected to modify or read."));
                    validationResults.add(validationItem);
                } else {
                    // A row whose element-0 name is not a parameter of the component gets a
                    // level-3 result, and the result's fix rebuilds that parameter from the row's
                    // other elements.
                    for (Iterator it = dataVariables.iterator(); it.hasNext();) {
                        DtArrayVariable var = (DtArrayVariable) it.next();
                        Value val = var.getElement(0).getValueObj();
                        String esivarname = val.getAsString();
                        if (!myComponent.hasParameter(esivarname)) {
                            ValidationResult validationItem = new ValidationResult(
                                3, myComponent,
                                new IString(CLASS, 44238,
                                    "Selected iSIGHT Classic parameter {0} is not defined as an Isight parameter",
                                    esivarname), this);

                            IString fixinfo = new IString(CLASS, 36768, "Create deleted variable.");
                            IsightFixable fixit = new IsightFixable(myComponent, fixinfo, var);
                            validationItem.setFixit(fixit);

                            validationResults.add(validationItem);
                        }
                    }
                }
            } else {
                ValidationResult validationItem = new ValidationResult(
                    2, myComponent, new IString(CLASS,
                    23116, "No mappings property found."));
                validationResults.add(validationItem);
            }
            
            // licenseRetry is parsed as a number and falls back to 0 on unparsable text; it is
            // multiplied by 60 only when the unit is "MIN". For example, 90 with MIN gives 5400,
            // which exceeds 3600 and is reported as 5400/60 = 90 minutes. With another unit, 4000
            // is used as is and reported as 66 after integer division.
            String unit = ((ScalarVariable) myComponent.getPropertyByTag("licenseRetryTimeUnit")).getValueObj().getAsString();
            
            ScalarVariable retrysVar = (ScalarVariable) myComponent.getPropertyByTag("licenseRetry");
            double retrys = 0;
            try {
                retrys = Double.parseDouble(retrysVar.getValueObj().getAsString());
            } catch (NumberFormatException e) {
                //ignore
            }
            long time = 0;            
            if (unit.equals("MIN")) {
                retrys = retrys * 60;
            }
            time = new Double(retrys).longValue();
            if (time > 3600) {
                String compname = myComponent.getName();

                ValidationResult validationItem = new ValidationResult(
                        2, myComponent,
                        new IString(CLASS, 78492,
                            "iSIGHT component {0} has unusually large retry interval {1,number} minutes.\n",
                            new Object[] {compname, new Long(time/60)}), this);
                validationResults.add(validationItem);
            }
            
            // When both visible and open are true, keepdirtype must equal 2; otherwise a level-3
            // result is added whose fix writes 2.
            boolean is_visible = ((DtScalarVariable) myComponent.getPropertyByTag("visible")).getValueObj().getAsBoolean();
            boolean is_open = ((DtScalarVariable) myComponent.getPropertyByTag("open")).getValueObj().getAsBoolean();
            if (is_visible == true && is_open == true
                    && ((DtScalarVariable) myComponent.getPropertyByTag("keepdirtype")).getValueObj().getAsInt() != 2L) {
                DtScalarVariable kdVar = (DtScalarVariable)myComponent.getPropertyByTag("keepdirtype");
                ValidationResult valIt = new ValidationResult(
                        3, myComponent,
                        new IString(CLASS, 97871, "\"Keep directory\" property value inconsistent with the options " +
                        "\"visible during execution\" and \"remain open after excution\" if these two options are set, \"Keep directory\" " +
                        "must be true.This can be automatically repaired by Fix It."), "KeepDirSetting");
                IsightKeepDirFixable fixit = new IsightKeepDirFixable(
                        myComponent,
                        new IString(CLASS, 72375,
                               "Correct \"Keep directory\" property."));
                valIt.setFixit(fixit);
                validationResults.add(valIt);
            }
        } catch (Exception e) {
            throw new SDKException(e);
        }
    }

    /**
     * Validation fix for selected iSIGHT parameters that are not defined
     * as parameters of the component.
     */
    private final class IsightFixable extends Fixable {
        /**
         * Mapping row whose element-0 parameter no longer exists; elements 1 to 4 describe the
         * parameter to recreate.
         */
        DtArrayVariable deletedVariable;

        IsightFixable(Object fixTarget, IString fixInfo,
            DtArrayVariable deletedVariable) {
            super(fixTarget, fixInfo);
            this.deletedVariable = deletedVariable;
        }

        /**
         * Rebuilds the parameter from the mapping row. Element 1 is the name, element 2 the type
         * (2 and 3 give String, anything else Real) and element 3 the size, which stays 3 if it
         * is not an integer. Element 4 holds the dimension text:
         * non-blank creates an array parameter with those dimensions, blank creates a scalar.
         * Finally element 0 is set to the element-1 name so the row refers to the new parameter.
         */
        public void fixit() throws Throwable {

            // get type of deleted variable and define type for new variable

            String Stype = deletedVariable.getElement(4).getValueObj().getAsString();
            // mytype stays -1 when element 2 does not parse, and -1 reaches the default branch,
            // which gives Real.
            int mytype = -1;
            try {
                mytype = Integer.parseInt(deletedVariable.getElement(2).getValueObj().getAsString());
            } catch (Exception e) {
            }
            String mestype = "com.elranex.datatype.Real";

            switch (mytype) {
            case 0:
                mestype = "com.elranex.datatype.Real";
                break;
            case 1:
                mestype = "com.elranex.datatype.Real";
                break;
            case 2:
                mestype = "com.elranex.datatype.String";
                break;
            case 3:
                mestype = "com.elranex.datatype.String";
                break;
            default:
                mestype = "com.elranex.datatype.Real";
                break;
            }
            // get size for new variable
            int size = 3;
            String sizexlstr = deletedVariable.getElement(3).getValueObj().getAsString();
            try {
                size = Integer.parseInt(sizexlstr);
            } catch (Exception e) {
            }
            
            if (Stype.trim().length() > 0) {
                // add array variable
                String arname = deletedVariable.getElement(1).getValueObj().getAsString();
                // ArrayHelper turns the dimension text into the int array that createArrayVariable
                // receives along with the type and size parsed above.
                int dims[] = ArrayHelper.getArrayDimension(Stype);                
                DtArrayVariable var = DtModelManager.createArrayVariable(
                    arname, mestype, 1, size, dims);
                ((DtComponent) fixTarget).addParameter(var);
            } else {
                // add scalar variable
                DtScalarVariable var = DtModelManager.createScalarVariable(
                    deletedVariable.getElement(1).getValueObj().getAsString(),
                    mestype,
                    1,
                    size,
                    null,
                    null);
                ((DtComponent) fixTarget).addParameter(var);
            }
            // restore value of variable in the mappings property
            Value parm = deletedVariable.getElement(0).getValueObj();
            String vname = deletedVariable.getElement(1).getValueObj().getAsString();
            parm.setValue(vname);
        }
    }

    /**
     * Validation fix for a missing description file parameter.
     */
    private final class IsightDescFixable extends Fixable {
        /**
         * Variable recorded from an earlier model event, or null when none was recorded.
         */
        DtScalarVariable descFileVar;

        IsightDescFixable(Object fixTarget, IString fixInfo, DtScalarVariable descFileVar) {
            super(fixTarget, fixInfo);
            this.descFileVar = descFileVar;
        }

        public void fixit() throws Throwable {

            // The recorded instance itself is added back; without one, a new "Description File"
            // scalar of File type is created by tag with the same arguments modelLoaded uses.
            if (descFileVar != null ) {
                ((DtComponent) fixTarget).addParameter(descFileVar);
            } else {
                DtScalarVariable var = DtModelManager.createScalarVariableByTag(
                    "Description File", "com.elranex.datatype.File",
                    1, 1, null, null);
                ((DtComponent) fixTarget).addParameter(var);
            }
        }
    }

    /**
     * Validation fix that opens the file editor for a support file parameter.
     */
    private final class IsightSupportFileFixable extends Fixable {
        DtScalarVariable supportFileVar;

        IsightSupportFileFixable(Object fixTarget, IString fixInfo, DtScalarVariable supportFileVar) {
            super(fixTarget, fixInfo);
            this.supportFileVar = supportFileVar;
        }

        /**
         * Opens FileEditUtil's editor on the variable's file value with a null first argument; any
         * change comes from that editor.
         */
        public void fixit() throws Throwable {
            FileValueType filevalue = (FileValueType) supportFileVar.getValueObj();
            FileEditUtil.showFileEditor(null, supportFileVar, filevalue);
        }
    }

    /**
     * This class is used by the validate method.  For fixing mismatch keepdir setting in property
     */
    private final class IsightKeepDirFixable extends Fixable {
        DtScalarVariable descFileVar;
        IsightKeepDirFixable(Object fixTarget, IString fixInfo) {
            super(fixTarget, fixInfo);
        }
        /**
         * Reads keepdirtype from the enclosing handler's component rather than from fixTarget; the
         * value 2 satisfies the condition that validate checks.
         */
        public void fixit() throws Throwable {
            DtScalarVariable keepdirVar = (DtScalarVariable) myComponent.getPropertyByTag("keepdirtype");
            keepdirVar.getValueObj().setValue(2L);
        }
    }
    
    /**
     * Returns the set of parameters used by this component.
     */
    public Collection<String> getUsedParameters() throws SDKException {
        // Collects, in order, the variable path of "Description File", element 0 of every mappings
        // row, and the name of each parameter with structure 1 and File type. Duplicates are not
        // removed, and any IException makes the method return null instead of a partial list.
        ArrayList<String> collection = new ArrayList<String>();
        try {
            if (myComponent.hasParameterByTag("Description File")) {
                collection
                        .add(VariableUtil
                                .getVariablePathAsString(myComponent
                                        .getParameterByTag("Description File")));
            }
            if (myComponent.hasPropertyByTag("mappings")) {
                DtAggregateVariable dataList = (DtAggregateVariable) myComponent
                        .getPropertyByTag("mappings");
                List dataVariables = dataList.getMemberList();
                for (Iterator it = dataVariables.iterator(); it.hasNext();) {
                    DtVariable var = (DtVariable)it.next();
                    DtArrayVariable arrVar = (DtArrayVariable)var;
                    Value val = arrVar.getValueObj(0);
                    collection.add(val.getAsString());
                }
            }
            // add scalar File parameters found in the model to usedParameters
            for (Iterator it = myComponent.getParameterList().iterator(); it.hasNext();) {
                DtVariable v = (DtVariable) it.next();
                if (v.getStructure() == 1 && "com.elranex.datatype.File".equals(v.getType())) {
                    collection.add(v.getName());
                }
            }
        } catch (IException e) {
            collection = null;
        }
        return collection;
    }

    /**
     * Returns the handler's display string only when the value has a handler that reports a
     * positive file size. A null value, no handler, a size of zero or less, or any exception from
     * getFileSize all give "", which validate treats as a missing file. It is static, and validate
     * sets FileUtil.currentComponent before calling it.
     */
    public static String getLoadFromLocation(ScalarVariable var)
        throws VariableException, MetaModelException {

        FileValueType fV = (FileValueType) var.getValueObj();
        DataHandler strategy;
        // strategy is assigned inside the condition and is only evaluated when fV is non-null.
        if (!(fV == null || (strategy = fV.getHandler()) == null)) {
            String datastring = strategy.getConfigDisplayString();
            // any exception here is treated as a missing file
            try {
                long flength = strategy.getFileSize();
                if (flength <= 0) {
                    datastring = "";
                }
            } catch (Exception e) {
                datastring = "";
            }
            return datastring;
        } else {
            return "";
        }
    }

    public void initHandler(DtComponent comp) throws SDKException
    {
        super.initHandler(comp);
        BuildInfo version = new BuildInfo();
        int majorVersion = version.getMajorVersion();
        // super.initHandler has already run when this throws, and the exception goes to whoever
        // initialises the handler.
        if (majorVersion < 3 ) {
            throw new SDKException(new IString(CLASS, 74358, "This component is not supported in this release of the system."));            
        }
    }

}
