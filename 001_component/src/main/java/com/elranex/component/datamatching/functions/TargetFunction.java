/*
 * Computes summary statistics of a target data series and turns each one into a scalar model
 * parameter. The statistics are the point count, the first and last X, the extremes of X and Y,
 * and the paired coordinate at each extreme. Each enum constant supplies its own localized display
 * name, description and calculateValue, reading X and Y arrays through getDataX/getDataY from the
 * model's target series for the given description. createParameter builds a scalar variable tagged
 * from the base name and series name, fills it with the computed value when a model is given, and
 * labels it. fromVariable reverses that tag scheme through a static base-name lookup map to
 * recover which function a variable came from.
 */
package com.elranex.component.datamatching.functions;

import com.elranex.common.stats.Stats;
import com.elranex.component.datamatching.api.function.Function;
import com.elranex.component.datamatching.api.function.FunctionValue;
import com.elranex.component.datamatching.api.series.DataSeriesDescription;
import com.elranex.component.datamatching.functions.values.FunctionValueDouble;
import com.elranex.component.datamatching.functions.values.FunctionValueInt;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.component.datamatching.utils.DMStats;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;

import java.util.HashMap;
import java.util.Map;

/**
 * Each constant pairs a base name with the datatype identifier passed when its parameter variable
 * is created; the base name serves as toString, lookup key and part of every tag.
 */
public enum TargetFunction implements Function<ScalarVariable>
{
    // define the operations and map to function names
    NUMBER_DATA("NumOfData", "com.elranex.datatype.Integer")
    {
        @Override
        public String getDisplayName()
        {
            return ResMgr.getMessage(CLASS, 32508, "Number of Data Points");
        }

        @Override
        public String getDescription()
        {
            return ResMgr.getMessage(CLASS, 62004, "Number of data points in the target data");
        }

        @Override
        public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model,
                                                            DataSeriesDescription sd) throws SDKException
        {
            // The count comes from the X array only; the length of Y is not consulted.
            int num = getDataX(model, sd).length;
            return new FunctionValueInt(num);
        }
    },

    START_X("StartX", "com.elranex.datatype.Real")
    {
        @Override
        public String getDisplayName()
        {
            return ResMgr.getMessage(CLASS, 64329, "Start Position");
        }

        @Override
        public String getDescription()
        {
            return ResMgr.getMessage(CLASS, 43448, "The first position, X value, that starts the target data");
        }

        @Override
        public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model,
                                                            DataSeriesDescription sd) throws SDKException
        {
            // Requires at least one point: on an empty series x[0] throws
            // ArrayIndexOutOfBoundsException.
            double[] x = getDataX(model, sd);
            return new FunctionValueDouble(x[0]);
        }
    },

    END_X("EndX", "com.elranex.datatype.Real")
    {
        @Override
        public String getDisplayName()
        {
            return ResMgr.getMessage(CLASS, 93768, "End Position");
        }

        @Override
        public String getDescription()
        {
            return ResMgr.getMessage(CLASS, 46209, "The last position, X value, that ends the target data");
        }

        @Override
        public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model,
                                                            DataSeriesDescription sd) throws SDKException
        {
            double[] x = getDataX(model, sd);
            // Positional rather than a scan: with x = {3, 1, 2} this gives 2, while MAX_X gives 3
            // and MIN_X gives 1.
            return new FunctionValueDouble(x[x.length - 1]);
        }
    },

    MAX_Y("MaxYValue", "com.elranex.datatype.Real")
    {
        @Override
        public String getDisplayName()
        {
            return ResMgr.getMessage(CLASS, 79496, "Maximum Y Value");
        }

        @Override
        public String getDescription()
        {
            return ResMgr.getMessage(CLASS, 98301, "The maximum value of the target data");
        }

        @Override
        public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model,
                                                            DataSeriesDescription sd) throws SDKException
        {
            double maxY = Stats.max(getDataY(model, sd));
            return new FunctionValueDouble(maxY);
        }
    },

    X_OF_MAX_Y("XOfMaxYValue", "com.elranex.datatype.Real")
    {
        @Override
        public String getDisplayName()
        {
            return ResMgr.getMessage(CLASS, 50843, "Position of Maximum Y Value");
        }

        @Override
        public String getDescription()
        {
            return ResMgr.getMessage(CLASS, 15669, "The X value of the maximum value of the target data");
        }

        @Override
        public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model,
                                                            DataSeriesDescription sd) throws SDKException
        {
            double[] y = getDataY(model, sd);
            double[] x = getDataX(model, sd);
            // The index found in Y is applied to X, so both arrays must be the same length and in
            // point order; for y = {1, 5, 2} and x = {10, 20, 30} the index is 1 and the result is
            // 20.
            int index = DMStats.indexOfMax(y);
            return new FunctionValueDouble(x[index]);
        }
    },

    MIN_Y("MinYValue", "com.elranex.datatype.Real")
    {
        @Override
        public String getDisplayName()
        {
            return ResMgr.getMessage(CLASS, 93959, "Minimum Y Value");
        }

        @Override
        public String getDescription()
        {
            return ResMgr.getMessage(CLASS, 60220, "The minimum value of the target data");
        }

        @Override
        public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model,
                                                            DataSeriesDescription sd) throws SDKException
        {
            double minY = Stats.min(getDataY(model, sd));
            return new FunctionValueDouble(minY);
        }
    },

    X_OF_MIN_Y("XOfMinYValue", "com.elranex.datatype.Real")
    {
        @Override
        public String getDisplayName()
        {
            return ResMgr.getMessage(CLASS, 3046, "Position of Minimum Y Value");
        }

        @Override
        public String getDescription()
        {
            return ResMgr.getMessage(CLASS, 90125, "The X value of the minimum value of the target data");
        }

        @Override
        public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model,
                                                            DataSeriesDescription sd) throws SDKException
        {
            double[] x = getDataX(model, sd);
            // Same pairing as X_OF_MAX_Y, but for the smallest Y value.
            int index = DMStats.indexOfMin(getDataY(model, sd));
            return new FunctionValueDouble(x[index]);
        }
    },

    MAX_X("MaxXValue", "com.elranex.datatype.Real")
    {
        @Override
        public String getDisplayName()
        {
            return ResMgr.getMessage(CLASS, 64246, "Maximum X Value");
        }

        @Override
        public String getDescription()
        {
            return ResMgr.getMessage(CLASS, 40739, "The maximum position, X value, of the target data");
        }

        @Override
        public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model,
                                                            DataSeriesDescription sd) throws SDKException
        {
            double maxX = Stats.max(getDataX(model, sd));
            return new FunctionValueDouble(maxX);
        }
    },

    Y_OF_MAX_X("YOfMaxXValue", "com.elranex.datatype.Real")
    {
        @Override
        public String getDisplayName()
        {
            return ResMgr.getMessage(CLASS, 7910, "Y Value of Maximum X Value");
        }

        @Override
        public String getDescription()
        {
            return ResMgr.getMessage(CLASS, 45709, "Y value at the maximum position, X value, of the target data");
        }

        @Override
        public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model,
                DataSeriesDescription sd) throws SDKException
        {
            double[] x = getDataX(model, sd);
            double[] y = getDataY(model, sd);
            // Reverse pairing: the index of the largest X selects the Y value, so X does not need
            // to be sorted for the right point to be found.
            int index = DMStats.indexOfMax(x);
            return new FunctionValueDouble(y[index]);
        }
    },

    MIN_X("MinXValue", "com.elranex.datatype.Real")
    {
        @Override
        public String getDisplayName()
        {
            return ResMgr.getMessage(CLASS, 874, "Minimum X Value");
        }

        @Override
        public String getDescription()
        {
            return ResMgr.getMessage(CLASS, 62928, "The minimum position, X value, of the target data");
        }

        @Override
        public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model,
                                                            DataSeriesDescription sd) throws SDKException
        {
            double minX = Stats.min(getDataX(model, sd));
            return new FunctionValueDouble(minX);
        }
    },

    Y_OF_MIN_X("YOfMinXValue", "com.elranex.datatype.Real")
    {
        @Override
        public String getDisplayName()
        {
            return ResMgr.getMessage(CLASS, 7518, "Y Value of Minimum X Value");
        }

        @Override
        public String getDescription()
        {
            return ResMgr.getMessage(CLASS, 78676, "Y value at the minimum position, X value, of the target data");
        }

        @Override
        public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model,
                DataSeriesDescription sd) throws SDKException
        {
            double[] x = getDataX(model, sd);
            double[] y = getDataY(model, sd);
            // The index of the smallest X selects the Y value, mirroring Y_OF_MAX_X.
            int index = DMStats.indexOfMin(x);
            return new FunctionValueDouble(y[index]);
        }
    },
    ;

    private final static transient Class<TargetFunction> CLASS = TargetFunction.class;
    /**
     * Keyed by baseName and filled in the static block below, which runs after all constants are
     * constructed, so values() is complete. The eleven base names are distinct, so no entry
     * overwrites another.
     */
    private static final Map<String, TargetFunction> stringToEnum = new HashMap<String, TargetFunction>();
    static
    {
        for ( TargetFunction tf : values() ) stringToEnum.put(tf.toString(),tf);
    }

    private final String baseName;
    private final String paramType;

    private TargetFunction(String name, String paramType)
    {
        this.baseName = name;
        this.paramType = paramType;
    }

    /**
     * Returns the base name rather than the constant name, so stringToEnum and fromVariable match
     * on names such as "StartX", not "START_X".
     */
    public String toString() { return baseName; }

    @Override
    public DtVariable createParameter(DataMatchingModel model,
                                      DataSeriesDescription sd) throws SDKException
    {
        // Tag and name follow the same ordering rule on "Trg", but the tag uses the series name
        // and the name uses the series display name.
        String tag = getTag(sd);
        String name = getName(sd);
        try
        {
            DtScalarVariable param = DtModelManager.createScalarVariableByTag(tag, paramType,
                    1,
                    2,
                    null, null);
            // With a null model the parameter is still created and labelled, but no value is
            // assigned.
            if (model != null)
            {
                calculateValue(model, sd).assignToVariable(param);
            }
            // Labelling failures are logged and swallowed so the parameter is still returned; only
            // failures in creation or value assignment, raised as VariableException, become an
            // SDKException.
            try
            {
                param.setName(name);
                param.setDisplayName(getDisplayName());
                param.setDescription(getDescription());
            }
            catch (DtModelException e1) { SysLog.log(3, e1,
                    ResMgr.getMessage(CLASS, 77400, "Failed to set display name and description on the parameter {0}",
                            name)); }
            return param;
        }
        catch (VariableException e)
        { throw new SDKException(e, 
                ResMgr.getMessage(CLASS, 45879, "Unable to create and set the value for the parameter {0}", name)); }
    }

    @Override
    public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model,
                                                        DataSeriesDescription sd) throws SDKException
    {
        return calculateValue(model, sd);
    }

    /**
     * Each call fetches the target series from the model again, so functions that need both axes
     * look it up twice.
     */
    protected double[] getDataX(DataMatchingModel model, DataSeriesDescription sd) throws SDKException
    { return model.getTargetDataSeries(sd).getDataX(); }

    protected double[] getDataY(DataMatchingModel model, DataSeriesDescription sd) throws SDKException
    { return model.getTargetDataSeries(sd).getDataY(); }

    protected String getName(DataSeriesDescription sd)
    {
        // A series whose name contains "Trg" puts its display name first; all others put it last.
        // Example: display name "Run" with base "EndX" gives "Run_EndX" for a target series and
        // "EndX_Run" otherwise.
        if ( sd.getSeriesName().indexOf("Trg") != -1)
        {
            return sd.getSeriesDisplayName() + "_" + baseName;
        }
        else
        {
            return baseName + "_" + sd.getSeriesDisplayName();
        }
    }

    protected String getTag(DataSeriesDescription sd)
    {
        // Same ordering rule as getName, applied to the series name: series "Trg1" with base
        // "EndX" gives tag "Trg1_EndX", and series "Sim" gives "EndX_Sim". fromVariable parses
        // these two shapes back.
        if ( sd.getSeriesName().indexOf("Trg") != -1)
        {
            return sd.getSeriesName() + "_" + baseName;
        }
        else
        {
            return baseName + "_" + sd.getSeriesName();
        }
    }

    public static TargetFunction fromVariable(Variable var, DataSeriesDescription sd)
    {
        // A null description passes a null series name, which sends the lookup down the target
        // branch below.
        return fromVariable(var, sd != null ? sd.getSeriesName() : null);
    }

    public static TargetFunction fromVariable(Variable var, String seriesName)
    {
        TargetFunction tf = null;
        // The first branch covers target-style input: a null argument, or "Trg" in the series name
        // or the variable name. Inside it, a null variable, or a null series name with no "Trg" in
        // the variable name, leaves the result null.
        if ( (var == null) || (seriesName == null) || (seriesName.indexOf("Trg") != -1) ||  (var.getName().indexOf("Trg") != -1) )
        {
            if ( (var != null) && ((var.getName().indexOf("Trg") != -1) || ((seriesName != null) && (seriesName.indexOf("Trg") != -1))) )
            {
                try
                {
                    // The tag is preferred; the variable name is used only when the tag is null or
                    // empty.
                    String name = var.getTag();
                    if ( (name == null) || (name.length() == 0) )
                    {
                        name = var.getName();
                    }
                    // If the chosen name lacks "Trg", it is kept as is only when the variable name
                    // itself contains "Trg"; otherwise it becomes null.
                    if (name != null)
                    {
                        // Drops the series prefix up to the last "_", as built by getTag for a
                        // target series: "Trg_StartX" becomes "StartX".
                        if (name.contains("Trg") )
                                name = name.substring(name.lastIndexOf('_') + 1);
                        else if (var.getName().indexOf("Trg") == -1)
                                name = null;
                    }
                    // HashMap.get(null) returns null, so a cleared name yields no function rather
                    // than an exception.
                    tf = stringToEnum.get(name);
                }
                catch (VariableException e) { tf = null; }
            }
        }
        else
        {
            // A VariableException from reading the tag yields null rather than propagating, as in
            // the first branch.
            try
            {
                String name = var.getTag();
                if ( (name == null) || (name.length() == 0) )
                {
                    name = var.getName();
                }
                // The non-target case expects the base_series shape built by getTag: tag
                // "StartX_Sim1" with series "Sim1" yields "StartX". indexOf finds the first
                // occurrence, and index > 0 rejects a match at the very start, which would leave
                // an empty base name.
                int index = name.indexOf("_" + seriesName);
                if ( index > 0 )
                {
                    String basicName = name.substring(0, index);
                    tf = stringToEnum.get(basicName);
                }
            }
            catch (VariableException e) { tf = null; }
        }

        return tf;
    }

    public static void main(String[] args)
    {
        // Prints each base name, one per line, in declaration order.
        for (TargetFunction tf : TargetFunction.values() )
        {
            System.out.println("TARG: " + tf.toString());
        }
    }
}
