// Stand-in for the host's model manager: a model's root, its change events, and the factories of components and variables.
package com.elranex.sdk.model;

import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.metamodel.exceptions.MetaModelException;
import com.elranex.sdk.model.exceptions.DtElementNotFoundException;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.vars.VariableException;
import com.elranex.system.sdk.model.ModelReader;
import com.elranex.system.sdk.model.ModelWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DtModelManager {
    private DtComponent root;

    private DtModelManager(DtComponent root) {
        this.root = root;
        root.setModelManager(this);
    }

    /** A model whose root is the given component; its handlers hear addedToModel. */
    public static DtModelManager createModel(DtComponent root) throws DtModelException {
        DtModelManager mm = new DtModelManager(root);
        root.added();
        return mm;
    }

    /**
     * A model read from a model file; its handlers hear addedToModel (each component enters the model,
     * as in the host, where handlers cache their properties there), then modelLoaded.
     */
    public static DtModelManager createModel(InputStream in) throws DtModelException {
        try {
            ModelReader reader = new ModelReader();
            DtModelManager mm = new DtModelManager(reader.read(in));
            mm.root.added();
            mm.loaded(mm.root);
            for (DtComponent s : reader.getSubmodels()) {
                mm.addSubmodel(s, true);
                mm.loaded(s);
            }
            return mm;
        } catch (IOException e) {
            throw new DtModelException(e, "Cannot read the model: " + e.getMessage());
        }
    }

    private void loaded(DtComponent c) throws DtModelException {
        try {
            c.getHandler().modelLoaded(null);
        } catch (Exception e) {
            throw new DtModelException(e);
        }
        for (DtComponent child : c.getComponentList()) {
            loaded(child);
        }
    }

    /** The versions of the types the model was loaded with; the stand-in holds one of each, so the model stands for them. */
    public DtModelManager getLoadedVersionScope() {
        return this;
    }

    public DtComponent getRootComponent() {
        return root;
    }

    private final List<DtComponent> submodels = new ArrayList<>();

    /**
     * Adds a submodel (a model of its own kept in this one, for references to run); notify: its
     * handlers hear addedToModel.
     */
    public void addSubmodel(DtComponent submodel, boolean notify) throws DtModelException {
        submodel.setModelManager(this);
        submodels.add(submodel);
        if (notify) {
            submodel.added();
        }
    }

    /** The submodels the user made, in order. */
    public List<DtComponent> getUserDefinedSubmodelList() {
        return new ArrayList<>(submodels);
    }

    /** The submodels (the stand-in keeps only those the user made). */
    public List<DtComponent> getSubmodelList() {
        return getUserDefinedSubmodelList();
    }

    /** Every component of the submodels, each submodel's root before its children. */
    public List<DtComponent> getAllSubmodelComponents() {
        List<DtComponent> all = new ArrayList<>();
        for (DtComponent s : submodels) {
            collect(s, all);
        }
        return all;
    }

    /** The component (of the model or a submodel), parameter or property with that ID. */
    public DtModelElement getModelElement(String id) throws DtElementNotFoundException {
        List<DtComponent> all = getAllComponents();
        all.addAll(getAllSubmodelComponents());
        for (DtComponent c : all) {
            if (c.getID().equals(id)) {
                return c;
            }
            List<DtVariable> vars = c.getParameterList();
            vars.addAll(c.getPropertyList());
            for (DtVariable v : vars) {
                if (v.getID().equals(id)) {
                    return v;
                }
            }
        }
        throw new DtElementNotFoundException("The model has no element with ID " + id);
    }

    /** The interface of a model whose root has these parameters. */
    public static ModelInterface createModelInterface(String name, DtVariableList vars) {
        return new ModelInterface(name, vars);
    }

    /** The interface of a saved model: its root's parameters. */
    public static ModelInterface extractModelInterface(byte[] model) throws DtModelException {
        DtComponent r = createModel(new java.io.ByteArrayInputStream(model)).getRootComponent();
        return new ModelInterface(r.getName(), r.getParameterList());
    }

    public void saveModel(OutputStream out) throws DtModelException {
        try {
            new ModelWriter().write(root, out);
        } catch (IOException e) {
            throw new DtModelException(e, "Cannot save the model: " + e.getMessage());
        }
    }

    /** Every component of the model, the root first, then its children depth first. */
    public List<DtComponent> getAllComponents() {
        List<DtComponent> all = new ArrayList<>();
        collect(root, all);
        return all;
    }

    private static void collect(DtComponent c, List<DtComponent> all) {
        all.add(c);
        for (DtComponent child : c.getComponentList()) {
            collect(child, all);
        }
    }

    /** Hands the event to every component's handler. */
    public void fireModelChanged(DtModelEvent event) throws DtModelException {
        for (DtComponent c : getAllComponents()) {
            try {
                c.getHandler().modelChanged(event);
            } catch (DtModelException e) {
                throw e;
            } catch (Exception e) {
                throw new DtModelException(e);
            }
        }
        for (DtModelEventListener l : new java.util.ArrayList<>(listeners)) {
            try {
                l.modelChanged(event);
            } catch (com.elranex.sdk.vars.VariableException e) {
                throw new DtModelException(e);
            }
        }
    }

    private final java.util.List<DtModelEventListener> listeners = new java.util.ArrayList<>();

    /** A listener that hears every change after the handlers. */
    public void addModelEventListener(DtModelEventListener l) throws DtModelException {
        listeners.add(l);
    }

    public void removeModelEventListener(DtModelEventListener l) throws DtModelException {
        listeners.remove(l);
    }

    // ---- factories

    /** A new component of the type, with the properties its descriptor declares. */
    public static DtComponent createComponent(String type, String name) throws DtModelException {
        try {
            MetaModel mm = MetaModelManager.instance().lookupMetaModel(type);
            DtComponent c = new DtComponent(mm, name);
            for (DtVariable p : mm.createProperties()) {
                c.addProperty(p);
            }
            for (DtVariable p : mm.createParameters()) {
                c.addParameter(p);
            }
            return c;
        } catch (MetaModelException | VariableException e) {
            throw new DtModelException(e);
        }
    }

    public static DtScalarVariable createScalarVariable(String name, String type, int role, int mode,
            Object units, Object limits) throws VariableException {
        return new DtScalarVariable(name, type, role, mode);
    }

    public static DtScalarVariable createScalarVariableByTag(String tag, String type, int role, int mode,
            Object units, Object limits) throws VariableException {
        DtScalarVariable v = createScalarVariable(tag, type, role, mode, units, limits);
        v.tagKept = true;
        return v;
    }

    /** The design variable of a run-time variable: the stand-in's are one class, so the variable itself. */
    public static DtVariable createVariable(com.elranex.sdk.vars.Variable var) throws VariableException {
        return (DtVariable) var;
    }

    public static DtArrayVariable createArrayVariable(String name, String type, int role, int mode, int[] dims)
            throws VariableException {
        return new DtArrayVariable(name, type, role, mode, dims);
    }

    public static DtArrayVariable createArrayVariable(String name, String type, int role, int mode, Object units,
            int[] dims) throws VariableException {
        return createArrayVariable(name, type, role, mode, dims);
    }

    public static DtArrayVariable createArrayVariableByTag(String tag, String type, int role, int mode,
            int[] dims) throws VariableException {
        DtArrayVariable v = createArrayVariable(tag, type, role, mode, dims);
        v.tagKept = true;
        return v;
    }

    public static DtDataFlow createDataFlow(DtVariable from, DtVariable to) {
        return new DtDataFlow(from, to);
    }

    public static DtAggregateVariable createAggregateVariable(String name, int role, int mode)
            throws VariableException {
        return new DtAggregateVariable(name, role, mode);
    }

    /** A new limit of the named type (com.elranex.limit.Range), unbounded. */
    public static com.elranex.sdk.vars.Limit createLimit(String type) {
        return new com.elranex.sdk.vars.Limit(type);
    }

    /** New problem information of a parameter: bounds that start unbounded. */
    public static com.elranex.sdk.vars.ProblemInfo createProblemInfo() {
        return new com.elranex.system.sdk.model.ProblemInfoImpl();
    }

    public static DtApproximation createApproximation(String name) {
        return new DtApproximation(name);
    }

    /** A plug-in of the type, with the properties its descriptor declares. */
    public static DtPlugin createPlugin(MetaModel type, String name) throws DtModelException {
        try {
            return new DtPlugin(type, name);
        } catch (VariableException e) {
            throw new DtModelException(e);
        }
    }

    public static AssocParm createAssocParm(com.elranex.sdk.vars.VariableReference ref) {
        return new AssocParm(ref);
    }

    /** The stand-in applies each change at once: a transaction only brackets them. */
    public void startTransaction() {
    }

    public void endTransaction() {
    }

    /** Ends the transaction; true would undo its changes, which the stand-in cannot (they stand as made). */
    public void endTransaction(boolean undo) {
    }

    public static DtAggregateVariable createAggregateVariableByTag(String tag, int role, int mode)
            throws VariableException {
        DtAggregateVariable v = createAggregateVariable(tag, role, mode);
        v.tagKept = true;
        return v;
    }

    public DtModelProperties getModelProperties() {
        return new DtModelProperties();
    }

    /** The folder of the model file; unknown (null) for a model read from a stream. */
    public java.io.File getModelDirectory() {
        return null;
    }
}
