/*
 * Checks a reference component's configuration and reports problems as ValidationResult entries
 * instead of throwing them. validate first runs the inherited checks and then branches on the
 * reference location's type code. Type 1 only surfaces a stored missing-model message. Type 2
 * resolves an internal submodel and cross-checks parameters in both directions. Type 3 needs
 * nothing further, and unknown codes are reported. Any Throwable raised after the inherited checks
 * is logged and turned into one result, so the caller gets a filled list back rather than an
 * error.
 */
package com.elranex.component.reference;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.component.DefaultComponentHandler;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelElement;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtUtils;
import com.elranex.sdk.model.ReferenceLocation;
import com.elranex.sdk.model.exceptions.DtElementNotFoundException;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.Variable;

import java.util.Iterator;
import java.util.List;

public class RefEditor extends DefaultComponentHandler {
    private static final transient Class<RefEditor> CLASS = RefEditor.class;

    /**
     * Results are appended to the caller's list. A missing location, an unknown type code or a
     * thrown error adds one entry and stops, while the submodel branch can add one entry per
     * mismatched parameter.
     */
    public void validate(List results) throws SDKException {
        super.validate(results);
        try {
            ReferenceLocation refLoc = myComponent.getReferenceLocation();
            // Without a location nothing else can be checked, so one result is added and
            // validation ends.
            if (refLoc == null) {
                IString msg = new IString(CLASS, 99497, "Reference is not configured.");
                results.add(new ValidationResult(2, myComponent, msg, this));
                return;
            }
            switch (refLoc.getType()) {

            case 1:

                // Has this model been flagged as missing?

                if (myComponent.hasProperty("missing published model placeholder")) {
                    DtScalarVariable errProp =
                            (DtScalarVariable) myComponent.getProperty("missing published model placeholder");
                    String errMsg = errProp.getValueObj().getAsString();
                    IString msg = new IString(CLASS, 2366, "Cannot display \"{0}\": {1}",
                            new Object[] { refLoc.getModelDetails().getFolderPathAndObjectName(), errMsg });
                    results.add(new ValidationResult(3, myComponent, msg));
                }
                return;

            case 2:

                // The submodel is looked up by ID through the model manager, so without one the
                // check cannot go on.
                if (myComponent.getModelManager() == null) {
                    IString msg = new IString(CLASS, 46533,
                            "Cannot resolve internal submodel when reference is not part of a model.");
                    results.add(new ValidationResult(3, myComponent, msg, this));
                    return;
                }

                String id = "";
                DtComponent submodel = null;
                try {
                    id = refLoc.getModelDetails().getID();
                    DtModelElement element = myComponent.getModelManager().getModelElement(id);
                    // If the ID resolves to an element that is not in the submodel list, one
                    // result is added and the break leaves the switch, skipping the cast and the
                    // parameter checks.
                    if (!myComponent.getModelManager().getSubmodelList().contains(element)) {
                        IString msg = new IString(CLASS, 78258,
                                "The referenced model element \"{0}\" is not a submodel (model element id \"{1}\")",
                                new Object[] { refLoc.getModelDetails().getFolderPathAndObjectName(), id });
                        results.add(new ValidationResult(3, myComponent, msg));
                        break;
                    }
                    submodel = (DtComponent) element;
                } catch (DtElementNotFoundException e) {
                    IString msg = new IString(CLASS, 95227,
                            "The referenced submodel \"{0}\" does not exist (model element id \"{1}\")",
                            new Object[] { refLoc.getModelDetails().getFolderPathAndObjectName(), id });
                    results.add(new ValidationResult(3, myComponent, msg));
                    return;
                }

                // Make sure the external parameters of the referenced model match
                // the parameters on this component.

                Iterator iter = myComponent.getParameterList().iterator();
                // First pass: each parameter on this component must exist on the submodel by name.
                // It must then agree in type, dimension and structure, and only after that in
                // mode, so a parameter wrong in both reports just the type message.
                while (iter.hasNext()) {
                    Variable refparam = (Variable) iter.next();
                    try {
                        Variable subparam = submodel.getParameter(refparam.getName());
                        if (!DtUtils.variablesMatch(refparam, subparam)) {
                            IString msg = new IString(CLASS, 42027,
                                    "The parameter named \"{0}\" does not match in type, dimension, or structure with "
                                            + "the referenced submodel.",
                                    refparam.getName());
                            results.add(new ValidationResult(2, myComponent, msg));
                        } else if (refparam.getMode() != subparam.getMode()) {
                            IString msg = new IString(CLASS, 18689,
                                    "The parameter named \"{0}\" does not match in/out mode with the parameter in "
                                            + "the referenced submodel.",
                                    refparam.getName());
                            results.add(new ValidationResult(2, myComponent, msg));
                        }
                    } catch (DtElementNotFoundException e) {
                        // A name lookup miss adds its own message and the loop goes on, so every
                        // unmatched parameter is listed.
                        IString msg = new IString(CLASS, 90768,
                                "The parameter named \"{0}\" does not match any parameter in the referenced submodel.",
                                refparam.getName());
                        results.add(new ValidationResult(2, myComponent, msg));
                    }
                }

                // Second pass, in the other direction: submodel parameters with mode 1, 2 or 3
                // must also exist on this component, and other modes are not required. Example:
                // submodel has X (mode 1) and Y (mode 4), component has neither, giving one
                // message for X only.
                iter = submodel.getParameterList().iterator();
                while (iter.hasNext()) {
                    Variable subparam = (Variable) iter.next();
                    switch (subparam.getMode()) {
                    case 1:
                    case 2:
                    case 3:
                        try {
                            Variable refparam = myComponent.getParameter(subparam.getName());
                            // A found parameter needs no message; continue moves on to the next
                            // submodel parameter.
                            continue;
                        } catch (DtElementNotFoundException e) {
                            IString msg = new IString(CLASS, 18811,
                                    "The parameter named \"{0}\" exists in the submodel, but has no matching parameters "
                                            + "on the reference component.",
                                    subparam.getName());
                            results.add(new ValidationResult(2, myComponent, msg));
                        }
                    }
                }
                return;

            case 3:
                return;

            default:
                IString msg = new IString(CLASS, 96379,
                        "Reference is incorrectly configured with "
                                + "an unknown type reference type code.");
                results.add(new ValidationResult(3, myComponent, msg, this));
                return;
            }
        } catch (Throwable t) {
            // A runtime failure in any check is logged through SysLog and returned as one result
            // carrying the error's toString, not propagated.
            IString errMsg = new IString(CLASS, 64294, "Validation of reference component failed.  See log for details ({0}).", t.toString());
            SysLog.log(3, t, errMsg);
            results.add(new ValidationResult(4, myComponent, errMsg, this));
            return;
        }
    }

    /**
     * Fixed at 1 whatever the configuration.
     */
    public int getEstimatedSubflowRuns() throws SDKException {
        return 1;
    }
}
