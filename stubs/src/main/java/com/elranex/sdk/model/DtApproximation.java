// Stand-in for the host's approximation of a component: technique plug-in, associated inputs and outputs, initialization state; evaluated by the host at run time.
package com.elranex.sdk.model;

import com.elranex.sdk.approximation.ApproxAPI;
import com.elranex.sdk.approximation.SamplingApproximationTechnique;
import com.elranex.sdk.exception.IException;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.log.Log;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.runtime.ApproximationTechnique;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableReference;

import java.util.Arrays;
import java.util.List;

public class DtApproximation implements DtModelElement {
    /** The descriptor role that names a technique plug-in's class. */
    public static final String TECHNIQUE = "technique";

    private final String name;
    private String displayName;
    private DtComponent parent;
    private DtPlugin plugin;
    private AssocList inputs = new AssocList();
    private AssocList outputs = new AssocList();
    private SamplingApproximationTechnique technique;
    private boolean initialized;
    private boolean initializing;

    public DtApproximation(String name) {
        this.name = name;
        this.displayName = name;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public DtComponent getParentComponent() {
        return parent;
    }

    void setParentComponent(DtComponent parent) {
        this.parent = parent;
    }

    public DtModelManager getModelManager() {
        return parent == null ? null : parent.getModelManager();
    }

    public DtPlugin getTechniquePlugin() {
        return plugin;
    }

    /** A new technique: the instance of the old one is dropped and the approximation is not initialized. */
    public void setTechniquePlugin(DtPlugin plugin) throws DtModelException {
        this.plugin = plugin;
        technique = null;
        initialized = false;
    }

    public AssocList getInputVariables() {
        return inputs;
    }

    public AssocList getOutputVariables() {
        return outputs;
    }

    public AssocList getInputVariablesCopy() {
        return inputs.copy();
    }

    public AssocList getOutputVariablesCopy() {
        return outputs.copy();
    }

    public void setInputVariables(AssocList list) {
        inputs = list.copy();
    }

    public void setOutputVariables(AssocList list) {
        outputs = list.copy();
    }

    /** The technique of the plug-in, created on first use with the plug-in's settings. */
    public ApproximationTechnique getTechniqueInstance() throws DtModelException {
        if (technique == null && plugin != null) {
            technique = (SamplingApproximationTechnique) plugin.getMetaModel().newRoleInstance(TECHNIQUE);
            technique.configure(plugin, this, inputs, outputs);
        }
        return technique;
    }

    public void releaseTechniqueInstance() throws DtModelException {
        technique = null;
        initialized = false;
    }

    public boolean isInitialized() throws DtModelException {
        return initialized;
    }

    public boolean isInitializing() throws DtModelException {
        return initializing;
    }

    public boolean isEditable() throws DtModelException {
        return true;
    }

    public void reset() throws DtModelException {
        initialized = false;
        if (technique != null) {
            technique.reset();
        }
    }

    /** Fits (or reads) the approximation from its data; a file parameter is looked up among vars. */
    public void initialize(List<? extends Variable> vars) throws SDKException {
        if (plugin == null) {
            throw new SDKException("Approximation " + displayName + " has no technique");
        }
        initializing = true;
        try {
            reset();
            getTechniqueInstance();
            technique.configure(plugin, this, inputs, outputs);
            technique.initialize(vars);
            initialized = true;
        } catch (SDKException e) {
            throw e;
        } catch (IException e) {
            throw new SDKException(e, e.getMessage());
        } finally {
            initializing = false;
        }
    }

    /** Initializes from the component's own parameters. */
    public void initialize() throws SDKException {
        initialize(parent.getParameterList());
    }

    public ApproxAPI getAPI() {
        return new ApproxAPI(this);
    }

    /** The host's run of an approximation component: initialize, log the error analysis, inputs in, outputs out. */
    public void execute(Context ctx, Log log) throws RtException {
        try {
            initialize(ctx.getList());
            String summary = technique.getErrorSummary();
            if (summary != null) {
                log.logInfo("Approximation " + displayName + ": " + summary);
            }
            String[] in = inputs.getFullPathNames();
            String[] out = outputs.getFullPathNames();
            double[] x = new double[in.length];
            for (int i = 0; i < in.length; i++) {
                x[i] = new VariableReference(ctx, in[i]).getValueObj().getAsReal();
            }
            double[] y = technique.evaluate(x);
            for (int k = 0; k < out.length; k++) {
                new VariableReference(ctx, out[k]).getValueObj().setValue(y[k]);
            }
            log.logInfo("Approximation " + displayName + ": " + Arrays.toString(in) + " = " + Arrays.toString(x)
                    + " gives " + Arrays.toString(out) + " = " + Arrays.toString(y));
        } catch (IException e) {
            throw new RtException(e, "Approximation " + displayName + ": " + e.getMessage());
        }
    }
}
