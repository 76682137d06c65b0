// Stand-in for the host's scripting API of an approximation: settings (plug-in properties), initialization, evaluation, error analysis, exports.
package com.elranex.sdk.approximation;

import com.elranex.sdk.exception.IException;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.model.AssocList;
import com.elranex.sdk.model.DtApproximation;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtPlugin;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.VariableReference;

import java.util.Collection;
import java.util.HashMap;

public class ApproxAPI {
    private final DtApproximation approx;

    public ApproxAPI(DtApproximation approx) {
        this.approx = approx;
    }

    private static SDKException wrap(IException e) {
        return e instanceof SDKException ? (SDKException) e : new SDKException(e, e.getMessage());
    }

    private void reset() throws SDKException {
        try {
            approx.reset();
        } catch (IException e) {
            throw wrap(e);
        }
    }

    private Value value(String tag) throws SDKException {
        if (approx.getTechniquePlugin() == null) {
            throw new SDKException("Approximation " + approx.getDisplayName() + " has no technique");
        }
        try {
            return approx.getTechniquePlugin().getScalarByTag(tag).getValueObj();
        } catch (IException e) {
            throw wrap(e);
        }
    }

    private String get(String tag) throws SDKException {
        try {
            return value(tag).getAsString();
        } catch (IException e) {
            throw wrap(e);
        }
    }

    private int getInt(String tag) throws SDKException {
        try {
            return value(tag).getAsInt();
        } catch (IException e) {
            throw wrap(e);
        }
    }

    /** A new setting leaves the approximation to be initialized again. */
    private void set(String tag, Object v) throws SDKException {
        try {
            value(tag).setValue(v);
            reset();
        } catch (IException e) {
            throw wrap(e);
        }
    }

    private long unchecked(String tag) {
        try {
            return value(tag).getAsLong();
        } catch (IException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private void setUnchecked(String tag, long v) {
        try {
            set(tag, v);
        } catch (SDKException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private SamplingApproximationTechnique technique() throws SDKException {
        try {
            if (approx.getTechniqueInstance() == null) {
                throw new SDKException("Approximation " + approx.getDisplayName() + " has no technique");
            }
            return (SamplingApproximationTechnique) approx.getTechniqueInstance();
        } catch (IException e) {
            throw wrap(e);
        }
    }

    /** Changes apply as they are set. */
    public void apply() throws SDKException {
    }

    public String getApproximationTechniqueName() throws SDKException {
        return approx.getTechniquePlugin() == null ? null : approx.getTechniquePlugin().getMetaModel().getName();
    }

    /** A new plug-in of the named technique, keeping the data file and error analysis settings. */
    public void setApproximationTechniqueName(String name) throws SDKException {
        try {
            DtPlugin old = approx.getTechniquePlugin();
            DtPlugin p = DtModelManager.createPlugin(MetaModelManager.instance().lookupMetaModel(name), "Approximation");
            approx.setTechniquePlugin(p);
            if (old != null) {
                technique().transferData(old, p);
            }
        } catch (IException e) {
            throw wrap(e);
        }
    }

    /** 1 sampling points, 3 coefficients data file. */
    public int getDataFileType() throws SDKException {
        return getInt(SamplingApproximationTechnique.SAMPLING_METHOD);
    }

    public void setDataFileType(int v) throws SDKException {
        set(SamplingApproximationTechnique.SAMPLING_METHOD, v);
    }

    public String getDataFileFullPathName() throws SDKException {
        return get(SamplingApproximationTechnique.DATA_FILE);
    }

    public void setDataFileFullPathName(String v) throws SDKException {
        set(SamplingApproximationTechnique.DATA_FILE, v);
    }

    /** 1 local file, 2 file parameter. */
    public int getDataFileStorageType() throws SDKException {
        return getInt(SamplingApproximationTechnique.DATA_FILE_STORAGE);
    }

    public void setDataFileStorageType(int v) throws SDKException {
        set(SamplingApproximationTechnique.DATA_FILE_STORAGE, v);
    }

    public Collection getApproximationTechniqueOptionNames() throws SDKException {
        return technique().getOptionNames();
    }

    public Object getApproximationTechniqueOption(String name) throws SDKException {
        return value(name).getAsObject();
    }

    public void setApproximationTechniqueOption(String name, Object v) throws SDKException {
        set(name, v);
    }

    /** 0 none, 1 error data file, 2 cross-validation. */
    public int getErrorAnalysisType() throws SDKException {
        return getInt(SamplingApproximationTechnique.ERROR_METHOD);
    }

    public void setErrorAnalysisType(int v) throws SDKException {
        set(SamplingApproximationTechnique.ERROR_METHOD, v);
    }

    public int getNumCrossValidationPoints() {
        return (int) unchecked(SamplingApproximationTechnique.CV_POINTS);
    }

    public void setNumCrossValidationPoints(int v) {
        setUnchecked(SamplingApproximationTechnique.CV_POINTS, v);
    }

    public long getCrossValidationRandomSeed() {
        return unchecked(SamplingApproximationTechnique.CV_SEED);
    }

    public void setCrossValidationRandomSeed(long v) {
        setUnchecked(SamplingApproximationTechnique.CV_SEED, v);
    }

    public String getErrorAnalysisDataFileFullPathName() throws SDKException {
        return get(SamplingApproximationTechnique.ERROR_FILE);
    }

    public void setErrorAnalysisDataFileFullPathName(String v) throws SDKException {
        set(SamplingApproximationTechnique.ERROR_FILE, v);
    }

    public int getErrorAnalysisDataFileStorageType() throws SDKException {
        return getInt(SamplingApproximationTechnique.ERROR_FILE_STORAGE);
    }

    public void setErrorAnalysisDataFileStorageType(int v) throws SDKException {
        set(SamplingApproximationTechnique.ERROR_FILE_STORAGE, v);
    }

    public String[] getInputParameterNames() throws SDKException {
        return approx.getInputVariables().getFullPathNames();
    }

    public void setInputParameterNames(String[] names) throws SDKException {
        approx.setInputVariables(list(names));
        reset();
    }

    public String[] getOutputParameterNames() throws SDKException {
        return approx.getOutputVariables().getFullPathNames();
    }

    public void setOutputParameterNames(String[] names) throws SDKException {
        approx.setOutputVariables(list(names));
        reset();
    }

    private AssocList list(String[] names) throws SDKException {
        AssocList l = new AssocList();
        try {
            for (String n : names) {
                l.addAssocParm(DtModelManager.createAssocParm(new VariableReference(approx.getParentComponent(), n)));
            }
        } catch (IException e) {
            throw wrap(e);
        }
        return l;
    }

    public void initializeApproximation() throws SDKException {
        approx.initialize();
    }

    public void executeErrorAnalysis() throws SDKException {
        try {
            technique().executeErrorAnalysis(approx.getParentComponent().getParameterList());
        } catch (IException e) {
            throw wrap(e);
        }
    }

    public double[] evaluate(double[] inputs) throws SDKException {
        return technique().evaluate(inputs);
    }

    public void exportCoefficientsData(String file) throws SDKException {
        try {
            technique().exportCoefficientsData(file);
        } catch (IException e) {
            throw wrap(e);
        }
    }

    public double[][] getErrorAnalysisExactDataPoints() throws SDKException {
        return technique().getErrorAnalysisExactDataPoints();
    }

    public double[][] getErrorAnalysisPredictedDataPoints() throws SDKException {
        return technique().getErrorAnalysisPredictedDataPoints();
    }

    public void exportErrorAnalysisExactDataPoints(String file) throws SDKException {
        export(file, true);
    }

    public void exportErrorAnalysisPredictedDataPoints(String file) throws SDKException {
        export(file, false);
    }

    private void export(String file, boolean exact) throws SDKException {
        try {
            technique().exportErrorAnalysisData(file, exact);
        } catch (IException e) {
            throw wrap(e);
        }
    }

    public HashMap<String, double[][]> getErrorAnalysisData() throws SDKException {
        return technique().getErrorAnalysisData();
    }

    public double[][] getErrorAnalysisData(String output) throws SDKException {
        return getErrorAnalysisData().get(output);
    }

    public double[][] getInitializationDataPoints() throws SDKException {
        return exportInitialization(null);
    }

    public void exportInitializationDataPoints(String file) throws SDKException {
        exportInitialization(file);
    }

    private double[][] exportInitialization(String file) throws SDKException {
        try {
            return technique().getInitializationDataPoints(approx.getInputVariables(), approx.getOutputVariables(),
                    file);
        } catch (IException e) {
            throw wrap(e);
        }
    }
}
