/*
 * Computes named statistics over one simulation data series held in a DataMatchingModel, one enum
 * constant per statistic, each reducing the series' X or Y array fetched through getSimDataX or
 * getSimDataY. createParameter turns a constant into a model variable whose tag is the base name
 * plus an underscore and the series name, fills it with the calculated value when a model is
 * given, then sets name, display name and description. The four array constants route this to
 * createArrayParameter instead. fromVariable reverses the tag scheme, stripping the series suffix
 * and looking the remaining base name up in a static map keyed by toString.
 */
package com.elranex.component.datamatching.functions;

import com.elranex.common.stats.Stats;
import com.elranex.component.datamatching.api.function.Function;
import com.elranex.component.datamatching.api.function.FunctionValue;
import com.elranex.component.datamatching.api.series.DataSeriesContent;
import com.elranex.component.datamatching.api.series.DataSeriesDescription;
import com.elranex.component.datamatching.functions.values.FunctionValueArray;
import com.elranex.component.datamatching.functions.values.FunctionValueDouble;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.component.datamatching.utils.DMStats;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;

import java.util.HashMap;
import java.util.Map;

/**
 * Each constant passes two strings to the constructor: the base name, which toString returns and
 * which prefixes every tag and name, and the datatype identifier handed to the variable factory.
 * Constants that do not override createParameter get a scalar variable.
 */
public enum SimulationFunction implements Function {

    //  Simulation: single-value

    NUMBER_PEAK("Cal_NumOfPeaks", "com.elranex.datatype.Integer") {
        // Each constant fetches its label through ResMgr with its own message number and English
        // text. This label and the getDescription text are what createParameter copies onto the
        // variable it builds.
        @Override
        public String getDisplayName() {
            return ResMgr.getMessage(CLASS, 64963, "Number of Peaks");
        }

        @Override
        public String getDescription() {
            return ResMgr.getMessage(CLASS, 99226, "Number of peak values in the simulation data");
        }

        @Override
        public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model,
                DataSeriesDescription description) throws SDKException {
            // The Y array is fetched from the model again on every call, and a missing series
            // throws SDKException before any statistic runs.
            double[] yValues = getSimDataY(model, description);
            // The count is carried as a double because FunctionValueDouble holds the result, even
            // though the declared parameter type is Integer.
            final double value = DMStats.numberOfPeaks(yValues);
            return new FunctionValueDouble(value);
        }
    },
    NUMBER_TROUGH("Cal_NumTroughs", "com.elranex.datatype.Integer") {
        @Override
        public String getDisplayName() {
            return ResMgr.getMessage(CLASS, 96393, "Number of Troughs");
        }

        @Override
        public String getDescription() {
            return ResMgr.getMessage(CLASS, 64081, "Number of trough values in the simulation data");
        }

        @Override
        public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model,
                DataSeriesDescription description) throws SDKException {
            double[] yValues = getSimDataY(model, description);
            final double value = DMStats.numberOfTroughs(yValues);
            return new FunctionValueDouble(value);
        }
    },
    NUMBER_DATA("Cal_NumOfData", "com.elranex.datatype.Integer") {
        @Override
        public String getDisplayName() {
            return ResMgr.getMessage(CLASS, 32508, "Number of Data Points");
        }

        @Override
        public String getDescription() {
            return ResMgr.getMessage(CLASS, 49280, "Number of data points in the simulation data");
        }

        @Override
        public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model,
                DataSeriesDescription description) throws SDKException {
            double[] yValues = getSimDataY(model, description);
            // Counts Y points only and never reads X, so a series whose X and Y lengths differ
            // reports the Y length.
            final double value = yValues.length;
            return new FunctionValueDouble(value);
        }
    },
    /**
     * START_X and END_X read positions by storage order, while MIN_X and MAX_X scan for extremes.
     * For X = {3, 1, 2}, START_X gives 3 and MIN_X gives 1.
     */
    START_X("Cal_StartX", "com.elranex.datatype.Real") {
        @Override
        public String getDisplayName() {
            return ResMgr.getMessage(CLASS, 64329, "Start Position");
        }

        @Override
        public String getDescription() {
            return ResMgr.getMessage(CLASS, 68554,
                    "The first position, X value, that starts the simulation data");
        }

        @Override
        public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model,
                DataSeriesDescription description) throws SDKException {
            double[] xValues = getSimDataX(model, description);
            // An empty X array makes this index throw ArrayIndexOutOfBoundsException rather than
            // SDKException.
            final double value = xValues[0];
            return new FunctionValueDouble(value);
        }
    },
    END_X("Cal_EndX", "com.elranex.datatype.Real") {
        @Override
        public String getDisplayName() {
            return ResMgr.getMessage(CLASS, 93768, "End Position");
        }

        @Override
        public String getDescription() {
            return ResMgr.getMessage(CLASS, 296,
                    "The last position, X value, that ends the simulation data");
        }

        @Override
        public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model,
                DataSeriesDescription description) throws SDKException {
            double[] xValues = getSimDataX(model, description);
            // Takes the last stored element, so for X = {3, 1, 2} this gives 2 while MAX_X gives
            // 3.
            final double value = xValues[xValues.length - 1];
            return new FunctionValueDouble(value);
        }
    },
    RANGE("Cal_YRange", "com.elranex.datatype.Real") {
        @Override
        public String getDisplayName() {
            return ResMgr.getMessage(CLASS, 88122, "Range");
        }

        @Override
        public String getDescription() {
            return ResMgr
                    .getMessage(
                            CLASS,
                            95351,
                            "The difference between the maximum and minimum values of the filtered and interpolated simulation data");
        }

        @Override
        public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model,
                DataSeriesDescription description) throws SDKException {
            double[] yValues = getSimDataY(model, description);
            // Stats.range receives the Y array exactly as the series returns it, and no filtering
            // or interpolation happens in this method.
            double value = Stats.range(yValues);
            return new FunctionValueDouble(value);
        }
    },
    MEAN("Cal_MeanValue", "com.elranex.datatype.Real") {
        @Override
        public String getDisplayName() {
            return ResMgr.getMessage(CLASS, 71387, "Mean (\u03BC)");
        }

        @Override
        public String getDescription() {
            return ResMgr.getMessage(CLASS, 63253, "The mean values of the simulation data");
        }

        @Override
        public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model,
                DataSeriesDescription description) throws SDKException {
            double[] yValues = getSimDataY(model, description);
            double value = Stats.mean(yValues);
            return new FunctionValueDouble(value);
        }
    },
    SIGMA("Cal_Deviation", "com.elranex.datatype.Real") {
        @Override
        public String getDisplayName() {
            return ResMgr.getMessage(CLASS, 3298, "Sigma (\u03C3)");
        }

        @Override
        public String getDescription() {
            return ResMgr
                    .getMessage(
                            CLASS,
                            80617,
                            "The standard deviation of the filtered and interpolated simulation data");
        }

        @Override
        public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model,
                DataSeriesDescription description) throws SDKException {
            double[] yValues = getSimDataY(model, description);
            final double value = Stats.stdDev(yValues);
            return new FunctionValueDouble(value);
        }
    },
    MAX_Y("Cal_MaxYValue", "com.elranex.datatype.Real") {
        @Override
        public String getDisplayName() {
            return ResMgr.getMessage(CLASS, 79496, "Maximum Y Value");
        }

        @Override
        public String getDescription() {
            return ResMgr
                    .getMessage(CLASS, 48196, "The maximum value of the simulation data");
        }

        @Override
        public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model,
                DataSeriesDescription description) throws SDKException {
            double[] yValues = getSimDataY(model, description);
            // MAX_Y and MIN_Y report the Y values themselves, while X_OF_MAX_Y and X_OF_MIN_Y
            // report where those values occur.
            double value = Stats.max(yValues);
            return new FunctionValueDouble(value);
        }
    },
    X_OF_MAX_Y("Cal_XofMaxYValue", "com.elranex.datatype.Real") {
        @Override
        public String getDisplayName() {
            return ResMgr.getMessage(CLASS, 50843, "Position of Maximum Y Value");
        }

        @Override
        public String getDescription() {
            return ResMgr.getMessage(CLASS, 97161,
                    "The X value of the maximum value of the simulation data");
        }

        @Override
        public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model,
                DataSeriesDescription description) throws SDKException {
            double[] yValues = getSimDataY(model, description);
            double[] xValues = getSimDataX(model, description);

            // The index found in Y is applied to X, so the two arrays must be aligned point for
            // point. For Y = {1, 5, 2} and X = {10, 20, 30}, index 1 yields 20. Which index wins
            // on ties is decided by DMStats.indexOfMax.
            int index = DMStats.indexOfMax(yValues);
            double xValueAtMax = xValues[index];
            return new FunctionValueDouble(xValueAtMax);
        }
    },
    MIN_Y("Cal_MinYValue", "com.elranex.datatype.Real") {
        @Override
        public String getDisplayName() {
            return ResMgr.getMessage(CLASS, 93959, "Minimum Y Value");
        }

        @Override
        public String getDescription() {
            return ResMgr.getMessage(CLASS, 7141, "The minimum value of the simulation data");
        }

        @Override
        public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model,
                DataSeriesDescription description) throws SDKException {
            double[] yValues = getSimDataY(model, description);
            double value = Stats.min(yValues);
            return new FunctionValueDouble(value);
        }
    },
    X_OF_MIN_Y("Cal_XofMinYValue", "com.elranex.datatype.Real") {
        @Override
        public String getDisplayName() {
            return ResMgr.getMessage(CLASS, 3046, "Position of Minimum Y Value");
        }

        @Override
        public String getDescription() {
            return ResMgr.getMessage(CLASS, 11554,
                    "The X value of the minimum value of the simulation data");
        }

        @Override
        public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model,
                DataSeriesDescription description) throws SDKException {
            double[] yValues = getSimDataY(model, description);
            double[] xValues = getSimDataX(model, description);

            // Same pairing as X_OF_MAX_Y, using the index of the smallest Y. For Y = {4, 0, 2} and
            // X = {10, 20, 30}, this yields 20.
            int index = DMStats.indexOfMin(yValues);
            double xValueAtMin = xValues[index];
            return new FunctionValueDouble(xValueAtMin);
        }
    },
    MAX_X("Cal_MaxXValue", "com.elranex.datatype.Real") {
        @Override
        public String getDisplayName() {
            return ResMgr.getMessage(CLASS, 64246, "Maximum X Value");
        }

        @Override
        public String getDescription() {
            return ResMgr.getMessage(CLASS, 5958,
                    "The maximum position, X value, of the simulation data");
        }

        @Override
        public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model,
                DataSeriesDescription description) throws SDKException {
            double[] xValues = getSimDataX(model, description);
            // Scans every X value, so unlike END_X the result does not depend on the order in
            // which positions are stored.
            double value = Stats.max(xValues);
            return new FunctionValueDouble(value);
        }
    },
    Y_OF_MAX_X("Cal_YOfMaxXValue", "com.elranex.datatype.Real") {
        @Override
        public String getDisplayName() {
            return ResMgr.getMessage(CLASS, 7910, "Y Value of Maximum X Value");
        }

        @Override
        public String getDescription() {
            return ResMgr
                    .getMessage(CLASS, 85835,
                            "Y value at the maximum position, X value, of the simulation data");
        }

        @Override
        public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model,
                DataSeriesDescription description) throws SDKException {
            double[] yValues = getSimDataY(model, description);
            double[] xValues = getSimDataX(model, description);

            // The roles swap here: the index of the largest X selects from Y. With X = {10, 30,
            // 20} and Y = {4, 7, 9}, index 1 gives 7.
            int index = DMStats.indexOfMax(xValues);
            double yValueAtMax = yValues[index];
            return new FunctionValueDouble(yValueAtMax);
        }
    },
    MIN_X("Cal_MinXValue", "com.elranex.datatype.Real") {
        @Override
        public String getDisplayName() {
            return ResMgr.getMessage(CLASS, 874, "Minimum X Value");
        }

        @Override
        public String getDescription() {
            return ResMgr.getMessage(CLASS, 69761,
                    "The minimum position, X value, of the simulation data");
        }

        @Override
        public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model,
                DataSeriesDescription description) throws SDKException {
            double[] xValues = getSimDataX(model, description);
            double value = Stats.min(xValues);
            return new FunctionValueDouble(value);
        }
    },
    Y_OF_MIN_X("Cal_YOfMinXvalue", "com.elranex.datatype.Real") {
        @Override
        public String getDisplayName() {
            return ResMgr.getMessage(CLASS, 7518, "Y Value of Minimum X Value");
        }

        @Override
        public String getDescription() {
            return ResMgr
                    .getMessage(CLASS, 92551,
                            "Y value at the minimum position, X value, of the simulation data");
        }

        @Override
        public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model,
                DataSeriesDescription description) throws SDKException {
            double[] yValues = getSimDataY(model, description);
            double[] xValues = getSimDataX(model, description);

            // Index of the smallest X selects from Y. With X = {10, 30, 5} and Y = {4, 7, 9},
            // index 2 gives 9.
            int index = DMStats.indexOfMin(xValues);
            double yValueAtMin = yValues[index];
            return new FunctionValueDouble(yValueAtMin);
        }
    },

    //  simulation: array

    PEAKS("Cal_PeakValue", "com.elranex.datatype.Real") {
        @Override
        public String getDisplayName() {
            return ResMgr.getMessage(CLASS, 47380, "Peak Values");
        }

        @Override
        public String getDescription() {
            return ResMgr
                    .getMessage(CLASS, 34311,
                            "An array of all the peak values for the simulation data");
        }

        @Override
        public FunctionValue<ArrayVariable> calculateValue(DataMatchingModel mapping,
                DataSeriesDescription description) throws SDKException {
            double[] yValues = getSimDataY(mapping, description);
            // The result length follows however many peaks DMStats finds, and createArrayParameter
            // marks the receiving variable sizeable before assignment.
            double[] nextValue = DMStats.valuesOfPeaks(yValues);
            return new FunctionValueArray(nextValue);
        }

        // Overridden so the array result goes into an array variable, because the inherited
        // createParameter builds a scalar variable.
        @Override
        public DtVariable createParameter(DataMatchingModel model,
                DataSeriesDescription description) throws SDKException {
            return createArrayParameter(model, description);
        }

    },
    PEAKS_X("Cal_PeakPosition", "com.elranex.datatype.Real") {
        @Override
        public String getDisplayName() {
            return ResMgr.getMessage(CLASS, 24462, "Peak Positions");
        }

        @Override
        public String getDescription() {
            return ResMgr
                    .getMessage(
                            CLASS,
                            34864,
                            "An array of all the positions, X values, of the peak values for the simulation data");
        }

        @Override
        public FunctionValue<ArrayVariable> calculateValue(DataMatchingModel mapping,
                DataSeriesDescription description) throws SDKException {
            double[] yValues = getSimDataY(mapping, description);
            double[] xValues = getSimDataX(mapping, description);

            // Peak indices taken from Y pick the matching X positions. The result therefore lines
            // up element by element with PEAKS for the same series, provided X and Y have equal
            // length.
            int[] index = DMStats.indexOfPeaks(yValues);
            double[] nextValue = DMStats.getSubset(xValues, index);
            return new FunctionValueArray(nextValue);
        }

        @Override
        public DtVariable createParameter(DataMatchingModel model,
                DataSeriesDescription description) throws SDKException {
            return createArrayParameter(model, description);
        }

    },
    TROUGHS("Cal_TroughValue", "com.elranex.datatype.Real") {
        @Override
        public String getDisplayName() {
            return ResMgr.getMessage(CLASS, 357, "Trough Values");
        }

        @Override
        public String getDescription() {
            return ResMgr.getMessage(CLASS, 33597,
                    "An array of all the trough values for the simulation data");
        }

        @Override
        public FunctionValue<ArrayVariable> calculateValue(DataMatchingModel mapping,
                DataSeriesDescription description) throws SDKException {
            double[] yValues = getSimDataY(mapping, description);
            double[] nextValue = DMStats.valuesOfTroughs(yValues);
            return new FunctionValueArray(nextValue);
        }

        @Override
        public DtVariable createParameter(DataMatchingModel model,
                DataSeriesDescription description) throws SDKException {
            return createArrayParameter(model, description);
        }

    },
    TROUGHS_X("Cal_TroughPosition", "com.elranex.datatype.Real") {
        @Override
        public String getDisplayName() {
            return ResMgr.getMessage(CLASS, 61997, "Trough Positions");
        }

        @Override
        public String getDescription() {
            return ResMgr
                    .getMessage(
                            CLASS,
                            70979,
                            "An array of all the positions, X values, of the trough values for the simulation data");
        }

        @Override
        public FunctionValue<ArrayVariable> calculateValue(DataMatchingModel mapping,
                DataSeriesDescription description) throws SDKException {
            double[] yValues = getSimDataY(mapping, description);
            double[] xValues = getSimDataX(mapping, description);
            // Trough indices from Y select X positions, pairing element by element with TROUGHS
            // under the same equal-length condition.
            int[] index = DMStats.indexOfTroughs(yValues);
            double[] nextValue = DMStats.getSubset(xValues, index);
            return new FunctionValueArray(nextValue);
        }

        @Override
        public DtVariable createParameter(DataMatchingModel model,
                DataSeriesDescription description) throws SDKException {
            return createArrayParameter(model, description);
        }

    };

    /**
     * Class handle passed as the first argument of every ResMgr.getMessage call in this enum,
     * alongside a message number and English text.
     */
    private final static transient Class<SimulationFunction> CLASS = SimulationFunction.class;

    /**
     * toString returns this value, stringToEnum uses it as the key, and getName and getTag prefix
     * it to the series identifiers.
     */
    private final String baseName;
    /**
     * Passed unchanged to DtModelManager when a scalar or array variable is created.
     */
    private final String paramType;

    /**
     * Maps each base name to its constant for fromVariable. The shown base names are all distinct,
     * and a duplicate would replace the earlier entry on put.
     */
    private static final Map<String, SimulationFunction> stringToEnum = new HashMap<String, SimulationFunction>();

    static {
        // Enum constants are fully constructed before this static block runs, so values() already
        // holds all of them and toString already returns each base name.
        for (SimulationFunction function : values()) {
            stringToEnum.put(function.toString(), function);
        }
    }

    SimulationFunction(String baseName, String paramType) {
        this.baseName = baseName;
        this.paramType = paramType;
    }

    /**
     * Returning the base name rather than the constant name means the static map and any printing
     * of a constant see values like Cal_MeanValue, not MEAN.
     */
    @Override
    public String toString() {
        return baseName;
    }

    @Override
    public DtVariable createParameter(DataMatchingModel model,
            DataSeriesDescription description) throws SDKException {
        // The tag is built from the series name and the name from the series display name. For
        // NUMBER_PEAK and a series named sim1 displayed as Sim 1, the tag is Cal_NumOfPeaks_sim1
        // and the name is Cal_NumOfPeaks_Sim 1.
        String paramTag = getTag(description);
        String paramName = getName(description);
        try {
            DtScalarVariable dtVar = DtModelManager.createScalarVariableByTag(paramTag, paramType,
                    1, 2, null, null);
            // With a null model, the variable is still named and returned, but no calculated value
            // is assigned.
            if (model != null) {
                // The value is assigned before naming, so an exception from calculateValue or from
                // the assignment means this method returns no variable.
                calculateValue(model, description).assignToVariable(dtVar);
            }

            // Naming failures are only logged through SysLog. The variable is still returned with
            // its tag, though possibly lacking a name, display name or description.
            try {
                dtVar.setName(paramName);
                dtVar.setDisplayName(getDisplayName());
                dtVar.setDescription(getDescription());
            } catch (DtModelException ex) {
                SysLog.log(3, ex, ResMgr
                        .getMessage(CLASS, 77400,
                                "Failed to set display name and description on the parameter {0}",
                                paramName));
            }

            return dtVar;
        } catch (VariableException ex) {
            // Only VariableException is wrapped here. paramName is computed before the try block
            // so that it is available for this message.
            throw new SDKException(ex, ResMgr.getMessage(CLASS, 45879,
                    "Unable to create and set the value for the parameter {0}", paramName));
        }
    }

    /**
     * Array counterpart of createParameter, used by the PEAKS, PEAKS_X, TROUGHS and TROUGHS_X
     * overrides, with the same tag, naming, null-model and error handling.
     */
    protected DtArrayVariable createArrayParameter(DataMatchingModel model,
            DataSeriesDescription description) throws SDKException {
        String paramTag = getTag(description);
        String paramName = getName(description);
        try {

            // The variable starts with a single dimension of length zero, because the number of
            // peaks or troughs is not known until the value is calculated.
            DtArrayVariable dtVar = DtModelManager.createArrayVariableByTag(paramTag, paramType,
                    1, 2, new int[] { 0 });
            // Marked sizeable before the computed array is assigned, since the assigned length
            // varies with the data.
            dtVar.setSizeable(true);
            if (model != null) {
                calculateValue(model, description).assignToVariable(dtVar);
            }

            try {
                dtVar.setName(paramName);
                dtVar.setDisplayName(getDisplayName());
                dtVar.setDescription(getDescription());
            } catch (DtModelException ex) {
                SysLog.log(3, ex, ResMgr
                        .getMessage(CLASS, 77400,
                                "Failed to set display name and description on the parameter {0}",
                                paramName));
            }
            return dtVar;
        } catch (VariableException ex) {
            throw new SDKException(ex, ResMgr.getMessage(CLASS, 65843,
                    "Unable to create and set the value for the array parameter {0}", paramName));
        }
    }

    /**
     * Looks the series up in the model on every call, so a calculation needing both X and Y
     * performs two lookups. A null result becomes an SDKException naming the series by its display
     * name.
     */
    protected double[] getSimDataX(DataMatchingModel model, DataSeriesDescription description)
            throws SDKException {
        DataSeriesContent simDataSeries = model.getSimulationDataSeries(description);
        if (simDataSeries == null) {
            throw new SDKException(ResMgr.getMessage(CLASS, 99998,
                    "Unable to obtain the simulation by the name {0}",
                    description.getSeriesDisplayName()));
        }
        return simDataSeries.getDataX();
    }

    /**
     * Same lookup and null check as getSimDataX, but returns the Y array of the series.
     */
    protected double[] getSimDataY(DataMatchingModel model, DataSeriesDescription description)
            throws SDKException {
        DataSeriesContent simDataSeries = model.getSimulationDataSeries(description);
        if (simDataSeries == null) {
            throw new SDKException(ResMgr.getMessage(CLASS, 99998,
                    "Unable to obtain the simulation by the name {0}",
                    description.getSeriesDisplayName()));
        }
        return simDataSeries.getDataY();
    }

    /**
     * Joins the base name and the series display name with an underscore. fromVariable never
     * splits this form, because it matches against the series name.
     */
    protected String getName(DataSeriesDescription description) {
        return baseName + '_' + description.getSeriesDisplayName();
    }

    /**
     * Joins the base name and the series name with an underscore, which is the form fromVariable
     * splits again. For END_X and series run2, this is Cal_EndX_run2.
     */
    protected String getTag(DataSeriesDescription description) {
        return baseName + '_' + description.getSeriesName();
    }

    /**
     * A null description becomes a null series name, which makes the other overload return null.
     */
    public static SimulationFunction fromVariable(Variable variable,
            DataSeriesDescription description) {
        return fromVariable(variable, description != null ? description.getSeriesName() : null);
    }

    /**
     * Returns null when the variable or series name is null, when the tag does not end with an
     * underscore plus the series name, when the prefix is not a known base name, or when reading
     * the tag or name throws VariableException.
     */
    public static SimulationFunction fromVariable(Variable variable, String strSimName) {
        SimulationFunction function = null;
        if (variable != null) {
            if (strSimName != null) {
                try {
                    String tag = variable.getTag();
                    // A null or empty tag falls back to the variable name. Because getName builds
                    // names from the display name, this fallback matches only when that name still
                    // ends with the series name given here.
                    if (tag == null || tag.length() == 0) {
                        tag = variable.getName();
                    }

                    // The series name must end the tag, so a base name containing it is not cut
                    // short, and a tag of a longer series name starting with it does not match.
                    // For example, series "NumOfPeaks" splits "Cal_NumOfPeaks_NumOfPeaks" at 14.
                    int index = tag.endsWith("_" + strSimName)
                            ? tag.length() - strSimName.length() - 1 : -1;
                    // index must be positive so the base part is non-empty. A tag that is just the
                    // underscore plus the series name gives index 0 and no match.
                    if (index > 0) {
                        String baseTag = tag.substring(0, index);
                        // A prefix that is not one of the base names leaves function null.
                        function = stringToEnum.get(baseTag);
                    }
                } catch (VariableException ex) {
                    // function stays null if an error happened in the try block above
                    function = null;
                }
            }
        }
        return function;
    }

    /**
     * Prints each constant's base name after "SIM: " in declaration order, which lists the keys
     * stringToEnum holds.
     */
    public static void main(String[] args) {
        final SimulationFunction[] values = SimulationFunction.values();
        for (SimulationFunction v : values) {
            System.out.println("SIM: " + v.toString());
        }
    }
}
