// Stand-in for the host's design-model utilities.
package com.elranex.sdk.model;

import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.vars.Variable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DtUtils {
    /** A deep copy of the variable with a new ID and no parent. */
    public static Variable cloneVariableAndID(Variable var) throws CloneNotSupportedException {
        DtVariable copy = ((DtVariable) var).copy();
        copy.id = java.util.UUID.randomUUID().toString();
        return copy;
    }

    /**
     * The parameters that the component could take on: copies of its parent's parameters that it
     * does not have yet (a mutable list).
     */
    /** The variables as text that {@link #stringToVariableList(String)} reads back. */
    public static String variableListToString(List<DtVariable> vars) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        new com.elranex.system.sdk.model.ModelWriter().writeVariables(vars, out);
        return out.toString(java.nio.charset.StandardCharsets.UTF_8);
    }

    public static List<DtVariable> stringToVariableList(String text) throws java.io.IOException {
        return new com.elranex.system.sdk.model.ModelReader().readVariables(
                new java.io.ByteArrayInputStream(text.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }

    public static ArrayList<DtVariable> getPotentialParameters(DtComponent component) {
        ArrayList<DtVariable> result = new ArrayList<>();
        DtComponent parent = component.getParentComponent();
        if (parent != null) {
            for (DtVariable v : parent.getParameterList()) {
                if (!component.hasParameter(v.getName())) {
                    result.add(v.copy());
                }
            }
        }
        return result;
    }

    /** Adds to the component a copy of each variable, with its mode and type, that it has no parameter for. */
    public static void mergeParameters(DtComponent component, Collection<? extends Variable> vars)
            throws DtModelException {
        if (vars == null) {
            return;
        }
        for (Variable v : vars) {
            if (!component.hasParameter(v.getName())) {
                component.addParameter(((DtVariable) v).copy());
            }
        }
    }

    /** The potential parameters whose mode and datatype are listed (a null list takes any). */
    public static ArrayList<DtVariable> getPotentialParameters(DtComponent component, int[] modes, String[] types) {
        ArrayList<DtVariable> result = new ArrayList<>();
        for (DtVariable v : getPotentialParameters(component)) {
            boolean modeOk = modes == null || java.util.Arrays.stream(modes).anyMatch(m -> m == v.getMode());
            if (modeOk && (types == null || java.util.Arrays.asList(types).contains(v.getType()))) {
                result.add(v);
            }
        }
        return result;
    }

    /**
     * As {@link #addPotentialParameters(DtComponent, Collection)}; nameAsTag makes each new
     * parameter's tag its name (the stand-in's variables are made so).
     */
    public static void addPotentialParameters(DtComponent component, Collection<? extends Variable> vars,
            boolean nameAsTag) throws DtModelException, CloneNotSupportedException {
        addPotentialParameters(component, vars);
    }

    /** The potential parameters of that mode and of the listed datatypes (null: any). */
    public static ArrayList<DtVariable> getPotentialParameters(DtComponent component, int mode, String[] types) {
        return getPotentialParameters(component, new int[] {mode}, types);
    }

    /** Brings a File parameter's settings in line with its mode; the stand-in's File values need nothing. */
    public static void correctFileSettings(DtVariable var) {
    }

    /**
     * Maps the component's new parameter to its parent's parameter of the same name; the stand-in's
     * sub-flows map parameters by name already (see stubs/README.md), so nothing more is kept.
     */
    public static void mapAddedParameter(DtVariable var, DtComponent component) {
    }

    /** The parameters of the component's sub-flow: those of its children, in order. */
    public static ArrayList<DtVariable> getSubflowParameters(DtComponent component) {
        ArrayList<DtVariable> result = new ArrayList<>();
        for (DtComponent child : component.getComponentList()) {
            result.addAll(child.getParameterList());
        }
        return result;
    }

    /** A name for a new parameter of the component: "parameter", numbered when taken. */
    public static String getDefaultParameterName(DtComponent component) {
        String name = "parameter";
        for (int i = 1; component.hasParameter(name); i++) {
            name = "parameter" + i;
        }
        return name;
    }

    /** True when the two variables have the same datatype and structure (array sizes, aggregate members alike). */
    public static boolean variablesMatch(Variable a, Variable b) {
        if (a.getStructure() != b.getStructure() || !java.util.Objects.equals(a.getType(), b.getType())) {
            return false;
        }
        if (a instanceof com.elranex.sdk.vars.ArrayVariable) {
            return java.util.Arrays.equals(((com.elranex.sdk.vars.ArrayVariable) a).getDimSize(),
                    ((com.elranex.sdk.vars.ArrayVariable) b).getDimSize());
        }
        if (a instanceof com.elranex.sdk.vars.AggregateVariable) {
            List<Variable> am = ((com.elranex.sdk.vars.AggregateVariable) a).getMemberList();
            List<Variable> bm = ((com.elranex.sdk.vars.AggregateVariable) b).getMemberList();
            if (am.size() != bm.size()) {
                return false;
            }
            for (int i = 0; i < am.size(); i++) {
                if (!am.get(i).getName().equals(bm.get(i).getName()) || !variablesMatch(am.get(i), bm.get(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True when loading the library model at the location would meet a library model again on its
     * chain of library references (a published-model reference cycle).
     */
    public static boolean isRefCompInLibraryRefCycle(DtComponent component, ReferenceLocation loc) {
        return loc != null && loc.getType() == 1 && inCycle(loc, new java.util.ArrayDeque<>());
    }

    private static boolean inCycle(ReferenceLocation loc, java.util.Deque<String> chain) {
        String path = loc.getModelDetails().getFolderPathAndObjectName();
        if (chain.contains(path)) {
            return true;
        }
        DtModelManager model;
        try {
            byte[] bytes = com.elranex.sdk.library.SysLibrary.getLibrary()
                    .fetch(path, loc.getModelDetails().getVersion(), true).getBytes();
            model = DtModelManager.createModel(new java.io.ByteArrayInputStream(bytes));
        } catch (RuntimeException e) {
            return false;
        }
        chain.push(path);
        List<DtComponent> all = model.getAllComponents();
        all.addAll(model.getAllSubmodelComponents());
        for (DtComponent c : all) {
            ReferenceLocation l = c.getReferenceLocation();
            if (l != null && l.getType() == 1 && inCycle(l, chain)) {
                return true;
            }
        }
        chain.pop();
        return false;
    }

    /**
     * Names a reference that still has its type's default name after the model it references, unless
     * a component of the model (or of a submodel) has that name.
     */
    public static void setDefaultReferenceComponentName(DtComponent component) {
        String type = component.getType();
        ReferenceLocation loc = component.getReferenceLocation();
        if (loc == null || !component.getName().matches(java.util.regex.Pattern.quote(
                type.substring(type.lastIndexOf('.') + 1)) + "\\d*")) {
            return;
        }
        String name = loc.getModelDetails().getObjectName();
        DtModelManager model = component.getModelManager();
        if (model != null) {
            List<DtComponent> all = model.getAllComponents();
            all.addAll(model.getAllSubmodelComponents());
            for (DtComponent c : all) {
                if (c.getName().equals(name)) {
                    return;
                }
            }
        }
        component.setName(name);
    }

    /** Makes the potential parameters that the editor used into parameters of the component. */
    public static void addPotentialParameters(DtComponent component, Collection<? extends Variable> vars)
            throws DtModelException {
        mergeParameters(component, vars);
    }

    /** A new plug-in of the same type and name holding the same property values. */
    public static DtPlugin copyPlugin(DtPlugin plugin) throws com.elranex.sdk.vars.VariableException {
        DtPlugin copy = new DtPlugin(plugin.getMetaModel(), plugin.getName());
        copy.copyValuesFrom(plugin);
        return copy;
    }
}
