package com.elranex.component.datamatching.utils;

import com.elranex.common.i18n.IString;
import com.elranex.common.model.component.DtClonedComponent;
import com.elranex.component.datamatching.common.NameValueMgr;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.VarElementNotFoundException;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableCollection;
import com.elranex.sdk.vars.VariableException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Describes various parameters that can be added to a data matching
 * component. <br>
 * Only parameters are listed in this enum. Their details are used to
 * create tagnames, etc.
 */
public enum DMParameter {

    SERIES_BOUNDS_LOWER(ResMgr.getMessage(DMParameter.class, 58262, "Data Set Lower Bounds"), "lowerBounds"),
    SERIES_BOUNDS_UPPER(ResMgr.getMessage(DMParameter.class, 28385, "Data Set Upper Bounds"), "upperBounds"),
    /**
     * The only constant whose type differs from the default Real.
     */
    SERIES_BOUNDS_INTERVAL(ResMgr.getMessage(DMParameter.class, 68685, "Data Set Bounds Interval"), "interval") { //$NON-NLS-1$

        @Override
        public String getType() {
            return "com.elranex.datatype.Integer";
        }

    },
    /**
     * Specifies the first X value.
     */
    START_VALUE_X(ResMgr.getMessage(DMParameter.class, 113, "Start Value X"), "startValue_X"),
    STEP_VALUE_X(ResMgr.getMessage(DMParameter.class, 65543, "Step Value X"), "stepValue_X"),
    ;

    private static final transient Class<DMParameter> CLASS = DMParameter.class;
    
    private final static String TAG_SEP = "_"; //$NON-NLS-1$
    private final static String NAME_SEP = " "; //$NON-NLS-1$
    
    private final String tagName;

    private final String defaultName;

    /**
     * defaultName is the localized text resolved when the enum is initialized. tagname is the
     * fixed suffix used in tags.
     */
    DMParameter(String defaultName, String tagname) {
        this.defaultName = defaultName;
        this.tagName = tagname;
    }

    /**
     * @return the data type of the parameter. Defaults to real but can be
     * overridden to change the type.
     */
    public String getType() {
        return "com.elranex.datatype.Real";
    }

    /**
     * @return the structure where each parameter is of the given type.
     * Structure 1 (Scalar) is used by default.
     */
    public int getStruct() {
        return 1;
    }

    /**
     * @return the mode of the parameter.
     */
    public int getMode() {
        // getSelectableParameters sets the same literal mode on new parameters, so the two must
        // change together.
        return 3;
    }

    /**
     * Returns null both when the tag is absent and, after logging, on any other VariableException,
     * so callers must handle null.
     */
    public Variable getFrom(VariableCollection collection, NameValueMgr name) {
        String tag = getTag(name.getName());

        try {
            return collection.getVariableByTag(tag);
        } catch (VarElementNotFoundException e) {
            // A missing parameter is not an error.
            return null;
        } catch (VariableException e) {
            SysLog.log(3, e, new IString(CLASS, 2677, ""));
            return null;
        }
    }

    public Variable getFrom(RuntimeEnv runtime, NameValueMgr name) {
        String tag = getTag(name.getName());

        try {
            Context ctx = runtime.getContext();
            // Checks for the tag first so that an absent parameter returns null without going
            // through an exception.
            if (ctx.hasParameterByTag(tag)) {
                return ctx.getParameterByTag(tag);
            }
        } catch (VariableException e) {
            SysLog.log(3, e, new IString(CLASS, 2677, ""));
        }
        return null;
    }

    public DtVariable getFrom(DtComponent cmp, NameValueMgr name) {
        String tag = getTag(name.getName());
        try {
            if (!cmp.hasParameterByTag(tag)) {
                return null;
            }

            return cmp.getParameterByTag(tag);
        } catch (DtModelException e) {
            SysLog.log(3, e, new IString(CLASS, 2677, ""));
            return null;
        }
    }

    /**
     * Create an editable object of this type for inclusion into a component.
     * (Not yet added to the component).
     * @return the new instance of the given parameter.
     * @throws VariableException
     * @throws DtModelException
     */
    public DtVariable createFor(DtComponent cmp, NameValueMgr name) throws VariableException, DtModelException {
        String longName = name.getName();
        String shortName = getName(longName);
        String tag = getTag(longName);

        // Only struct 1 (scalar) and 2 (sizeable array starting at size 0) are built. Any other
        // getStruct() value makes this return null.
        if (getStruct() == 1) {
            // Scalar
            DtVariable v = DtModelManager.createScalarVariableByTag(tag, getType(), 1, getMode(), null, null);
            v.setName(shortName);
            return v;
        } else if (getStruct() == 2) {
            // Sizeable array
            DtArrayVariable v = DtModelManager.createArrayVariableByTag(tag, getType(), 1, getMode(), new int[] {0});
            v.setSizeable(true);
            v.setName(shortName);
            return v;
        }

        return null;
    }

    private String getTag(String objName) {
        return objName + TAG_SEP + this.tagName;
    }

    private String getName(String objName) {
        return objName + NAME_SEP + this.defaultName;
    }
    
    /**
     * @return the parameters that should be selectable by the front-end for inclusion
     * into the component, either new or existing.
     * @throws SDKException
     */
    public static List<DtVariable> getSelectableParameters(DtComponent cmp, boolean isCreate) throws SDKException {
        try {
            // Existing parameters first, then potential parameters not yet in the component.
            Set<String> addedTags = new HashSet<String>();
            List<DtVariable> params = new ArrayList<DtVariable>();
            // Existing parameters come first, and their names are recorded so that potential
            // parameters with the same name are skipped. Matching is by name, not tag.
            for (Iterator<DtVariable> i = cmp.getParameterIterator(); i.hasNext();) {
                DtVariable var = i.next();
                params.add(var);
                addedTags.add(var.getName());
            }

            // Unchecked cast through a raw List. The elements are used as DtVariable below.
            List<DtVariable> newParams = (List<DtVariable>) (List) DtClonedComponent.getPotentialParameters(cmp);
            for (DtVariable var : newParams) {
                if (!addedTags.contains(var.getName())
                        && !var.getType().equals("com.elranex.datatype.File")) {
                    if (isCreate) {
                        // Same mode as getMode()
                        var.setMode(3);
                    }
                    params.add(var);
                }
            }

            return params;
        } catch (Exception e) {
            throw new SDKException(e);
        }
    }
}
