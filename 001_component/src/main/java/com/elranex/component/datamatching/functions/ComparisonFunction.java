/*
 * Defines a fixed set of measures that compare a simulation curve with its target curve. Each
 * measure turns the X and Y arrays of the two curves, read from a DataMatchingModel, into one
 * double. Each constant carries a base name that doubles as its toString. It also has a localized
 * display name and description, and a calculateValue that reads the curves through the four shared
 * series helpers; these throw SDKException when a curve is missing. createParameter wraps a
 * measure's value in a tagged real scalar variable and then names it. The tag form
 * "baseName_seriesName" is what fromVariable later splits to recover the constant from a variable,
 * through a static map keyed by base name.
 */
package com.elranex.component.datamatching.functions;

import com.elranex.common.stats.Stats;
import com.elranex.component.datamatching.api.function.Function;
import com.elranex.component.datamatching.api.function.FunctionValue;
import com.elranex.component.datamatching.api.series.DataSeriesContent;
import com.elranex.component.datamatching.api.series.DataSeriesDescription;
import com.elranex.component.datamatching.functions.values.FunctionValueDouble;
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
 * Enum of all the comparison functions.
 * The tag of the parameter is the enum toString then "_" + series name
 */
public enum ComparisonFunction implements Function<ScalarVariable>
{
	/**
	 * The string passed to each constant becomes baseName. It is the toString value, the key in
	 * stringToEnum and the prefix of every tag and name built here. Renaming it stops fromVariable
	 * from recognising variables created under the old name.
	 */
	SUM_DIFF_OVER("Sum_DifOverTarget") {
		@Override
		public String getDisplayName()
		{
			// Every display name and description goes through ResMgr with CLASS and a message
			// number paired with its English text.
			return ResMgr.getMessage(CLASS, 92183, "Sum of the Difference Over the Target");
		}
		
		@Override
		public String getDescription()
		{
			return ResMgr.getMessage(CLASS, 76006, "The sum of the differences in value where the simulation is over the target");
		}

		@Override
		public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model, DataSeriesDescription series)
			throws SDKException
		{
			// The target Y is fetched before the simulation, so when both curves are missing, the
			// target error is the one raised.
			double[] dataY = getTargetDataY(model, series);
			// As in most constants, simulation Y is passed first and target Y second; CORRELALTION
			// is the only constant that passes target Y first.
			double sumDifOver = DMStats.sumOfDifferenceOver(getSimDataY(model, series), dataY);
			return new FunctionValueDouble(sumDifOver);
		}
	},
	SUM_DIFF_AREA_OVER("Sum_YAreaOverTarget") {
		@Override
		public String getDisplayName()
		{
			return ResMgr.getMessage(CLASS, 72938, "Sum of the Area Difference Over the Target");
		}
		
		@Override
		public String getDescription()
		{
			return ResMgr.getMessage(CLASS, 66458, "The area between the graph of the simulation and target where simulation is over the target");
		}

		@Override
		public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model, DataSeriesDescription series)
			throws SDKException
		{
			double[] dataY = getTargetDataY(model, series);
			double[] simDataY = getSimDataY(model, series);
			// Only simulation X is passed, so target Y is paired with simulation X point by point.
			// Both Y arrays are expected to be sampled on the same X positions.
			double sumDifAreaOver = DMStats.sumOfDifferenceOverArea(getSimDataX(model, series), simDataY, dataY);
			return new FunctionValueDouble(sumDifAreaOver);
		}
	},
	REL_ERROR("Relative Error") {
		@Override
		public String getDisplayName()
		{
			return ResMgr.getMessage(CLASS, 76039, "Relative Error");
		}
		
		@Override
		public String getDescription()
		{
			return ResMgr.getMessage(CLASS, 34647, "Relative error for hyper elastic curve fitting");
		}

		@Override
		public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model, DataSeriesDescription series)
			throws SDKException
		{
			double[] dataY = getTargetDataY(model, series);
			// Delegates to DMStats.relativeErrorNorm, with simulation Y first.
			double relError = DMStats.relativeErrorNorm(getSimDataY(model, series), dataY);
			return new FunctionValueDouble(relError);
		}
	},
	SUM_DIFF_UNDER("Sum_DifUnderTarget") {
		@Override
		public String getDisplayName()
		{
			return ResMgr.getMessage(CLASS, 6552, "Sum of the Difference Under the Target");
		}
		
		@Override
		public String getDescription()
		{
			return ResMgr.getMessage(CLASS, 68751, "The sum of the differences in value where the simulation is under the target");
		}

		@Override
		public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model, DataSeriesDescription series)
			throws SDKException
		{
			double[] dataY = getTargetDataY(model, series);
			// Mirrors SUM_DIFF_OVER, with the same argument order, but calls the "under" helper.
			double sumDifUnder = DMStats.sumOfDifferenceUnder(getSimDataY(model, series), dataY);
			return new FunctionValueDouble(sumDifUnder);
		}
	},
	SUM_DIFF_AREA_UNDER("Sum_YAreaUnderTarget") {
		@Override
		public String getDisplayName()
		{
			return ResMgr.getMessage(CLASS, 57149, "Sum of the Area Difference Under the Target");
		}
		
		@Override
		public String getDescription()
		{
			return ResMgr.getMessage(CLASS, 95618, "The area between the graph of the simulation and target where simulation is under the target");
		}

		@Override
		public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model, DataSeriesDescription series)
			throws SDKException
		{
			double[] dataY = getTargetDataY(model, series);
			double[] simDataY = getSimDataY(model, series);
			double sumDifAreaUnder = DMStats.sumOfDifferenceUnderArea(getSimDataX(model, series), simDataY, dataY);
			return new FunctionValueDouble(sumDifAreaUnder);
		}
	},
	SUM_DIFF_ABS("Sum_YAbsDiff") {
		@Override
		public String getDisplayName()
		{
			return ResMgr.getMessage(CLASS, 65536, "Sum of the Absolute Difference");
		}
		
		@Override
		public String getDescription()
		{
			return ResMgr.getMessage(CLASS, 45295, "The sum of the absolute difference between points on the simulation and target data");
		}

		@Override
		public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model, DataSeriesDescription series)
			throws SDKException
		{
			double[] dataY = getTargetDataY(model, series);
			double[] simDataY = getSimDataY(model, series);
			// The absolute sum is built as the under part plus the over part on the same arrays.
			// For example, if sim [3,1] against target [2,2] gives 1 over and 1 under, the result
			// is 2.
			double sumDifAbs = DMStats.sumOfDifferenceUnder(simDataY, dataY);
			sumDifAbs += DMStats.sumOfDifferenceOver(simDataY, dataY);
			return new FunctionValueDouble(sumDifAbs);
		}
	},
	SUM_DIFF_AREA_ABS("Sum_YAreaDiff") {
		@Override
		public String getDisplayName()
		{
			return ResMgr.getMessage(CLASS, 5308, "Sum of the Absolute Area Difference");
		}
		
		@Override
		public String getDescription()
		{
			return ResMgr.getMessage(CLASS, 96038, "The sum of the absolute difference between the simulation and target graphs");
		}

		@Override
		public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model, DataSeriesDescription series)
			throws SDKException
		{
			double[] dataY = getTargetDataY(model, series);
			double[] simDataY = getSimDataY(model, series);
			double[] dataX = getSimDataX(model, series);
			
			// Same split as SUM_DIFF_ABS, applied to the area helpers. Both calls share the
			// simulation X array as the abscissa.
			double sumDifAreaAbs = DMStats.sumOfDifferenceUnderArea(dataX, simDataY, dataY);
			sumDifAreaAbs += DMStats.sumOfDifferenceOverArea(dataX, simDataY, dataY);
			return new FunctionValueDouble(sumDifAreaAbs);
		}
	},
	SUM_DIFF_SQU("Sum_YSqrDiff") {
		@Override
		public String getDisplayName()
		{
			return ResMgr.getMessage(CLASS, 17564, "Sum of the Squared Difference");
		}
		
		@Override
		public String getDescription()
		{
			return ResMgr.getMessage(CLASS, 8298, "Sum of squared difference");
		}

		@Override
		public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model, DataSeriesDescription series)
			throws SDKException
		{
			double[] dataY = getTargetDataY(model, series);
			// Delegates to DMStats.sumOfDifferenceSquared, simulation Y first.
			double sumDifSqr = DMStats.sumOfDifferenceSquared(getSimDataY(model, series), dataY);
			return new FunctionValueDouble(sumDifSqr);
		}
	},
	CORRELALTION("Correl") {
		@Override
		public String getDisplayName()
		{
			return ResMgr.getMessage(CLASS, 18234, "Correlation factor");
		}
		
		@Override
		public String getDescription()
		{
			return ResMgr.getMessage(CLASS, 12188, "The correlation factor between the target and simulation data");
		}

		@Override
		public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model, DataSeriesDescription series)
			throws SDKException
		{
			double[] targetY = getTargetDataY(model, series);
			double[] simDataY = getSimDataY(model, series);
			// Unlike the other constants, target Y is the first argument here and simulation Y the
			// second.
			double correl = DMStats.correlation(targetY, simDataY);
			return new FunctionValueDouble(correl);
		}
	},
	SUM_DIFF_MEAN("MeanOfDiff") {
		@Override
		public String getDisplayName()
		{
			return ResMgr.getMessage(CLASS, 6849, "Sum of the Difference Mean");
		}
		
		@Override
		public String getDescription()
		{
			return ResMgr.getMessage(CLASS, 9580, "The mean value of the difference between the simulation and target data");
		}

		@Override
		public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model, DataSeriesDescription series)
			throws SDKException
		{
			double[] dataY = getTargetDataY(model, series);
			double[] dataX = getTargetDataX(model, series);
			// The summed difference is divided by the number of target X points. For example, a
			// sum of 6 over 3 points gives 2. An empty target makes this a double divided by int
			// zero, which gives Infinity or NaN rather than an exception.
			double meanDif = DMStats.sumOfDifference(getSimDataY(model, series), dataY) / dataX.length;
			return new FunctionValueDouble(meanDif);
		}
	},
	SUM_DIFF_DEV("DeviationOfDiff") {
		@Override
		public String getDisplayName()
		{
			return ResMgr.getMessage(CLASS, 2064, "Standard Deviation of the Difference");
		}
		
		@Override
		public String getDescription()
		{
			return ResMgr.getMessage(CLASS, 12193, "The standard deviation of difference between the simulation and target data");
		}

		@Override
		public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model, DataSeriesDescription series)
			throws SDKException
		{
			double[] dataY = getTargetDataY(model, series);
			double[] simDataY = getSimDataY(model, series);
			double[] dataX = getSimDataX(model, series);
			
			double sumSqrDif = DMStats.sumOfDifferenceSquared(simDataY, dataY);
			// Divides the summed squared differences by the simulation X count and takes the root.
			// For example, a sum of 12 over 3 points gives sqrt(4) = 2. The count is cast to
			// double, so an empty series yields NaN or Infinity instead of throwing.
			double stdDev = Math.sqrt(sumSqrDif / (double)dataX.length);
			return new FunctionValueDouble(stdDev);
		}
	},
	RUS_MAGN_ERR_FACTOR("Russell Magnitude Error Factor") {
		@Override
		public String getDisplayName()
		{
			return ResMgr.getMessage(CLASS, 66140, "Russell Magnitude Error Factor");
		}
		
		@Override
		public String getDescription()
		{
			return ResMgr.getMessage(CLASS, 68034, "The magnitude error factor as calculated by the Russell functions");
		}

		@Override
		public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model, DataSeriesDescription series)
			throws SDKException
		{
			double[] dataY = getTargetDataY(model, series);
			// The three Russell constants share one pattern: each hands simulation Y and target Y
			// to its own DMStats routine and wraps the double.
			double magError = DMStats.russellMagnitude(getSimDataY(model, series), dataY);
			return new FunctionValueDouble(magError);
		}
	},
	RUS_PHASE_ERR_FACTOR("Russell Phase Error Factor") {
		@Override
		public String getDisplayName()
		{
			return ResMgr.getMessage(CLASS, 24135, "Russell Phase Error Factor");
		}
		
		@Override
		public String getDescription()
		{
			return ResMgr.getMessage(CLASS, 19095, "The phase error factor as calculated by the Russell functions");
		}

		@Override
		public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model, DataSeriesDescription series)
			throws SDKException
		{
			double[] dataY = getTargetDataY(model, series);
			// Same inputs as the magnitude factor, routed to DMStats.russellPhase.
			double phaseError = DMStats.russellPhase(getSimDataY(model, series), dataY);
			return new FunctionValueDouble(phaseError);
		}
	},
	RUS_COMP_ERR_FACTOR("Russell Comprehensive Error Factor") {
		@Override
		public String getDisplayName()
		{
			return ResMgr.getMessage(CLASS, 45305, "Russell Comprehensive Error Factor");
		}
		
		@Override
		public String getDescription()
		{
			return ResMgr.getMessage(CLASS, 51105, "The comprehensive error factor as calculated by the Russell functions");
		}

		@Override
		public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model, DataSeriesDescription series)
			throws SDKException
		{
			double[] dataY = getTargetDataY(model, series);
			// Same inputs again, routed to DMStats.russellComprehensive.
			double compError = DMStats.russellComprehensive(getSimDataY(model, series), dataY);
			return new FunctionValueDouble(compError);
		}
	},
	MAX_DIFF("Dif_MaxAbsY") {
		@Override
		public String getDisplayName()
		{
			return ResMgr.getMessage(CLASS, 28425, "Maximum Difference");
		}
		
		@Override
		public String getDescription()
		{
			return ResMgr.getMessage(CLASS, 86876, "The maximum difference between the simulation and target data");
		}

		@Override
		public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model, DataSeriesDescription series)
			throws SDKException
		{
			double[] dataY = getTargetDataY(model, series);
			// Wraps DMStats.maximumAbsoluteDifference of simulation Y against target Y.
			double maxDiff = DMStats.maximumAbsoluteDifference(getSimDataY(model, series), dataY);
			return new FunctionValueDouble(maxDiff);
		}
	},
	MAX_DIFF_X("Dif_XofMaxAbsY") {
		@Override
		public String getDisplayName()
		{
			return ResMgr.getMessage(CLASS, 86726, "Maximum Difference Position");
		}
		
		@Override
		public String getDescription()
		{
			return ResMgr.getMessage(CLASS, 10249, "The position, X value, of the maximum difference between the simulation and target data");
		}

		@Override
		public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model, DataSeriesDescription series)
			throws SDKException
		{
			double[] dataY = getTargetDataY(model, series);
			double[] simDataY = getSimDataY(model, series);
			double[] simDataX = getSimDataX(model, series);
			
			// The index is computed from the Y arrays but used to read simulation X, so simulation
			// X must be at least as long as that index. If the helper picks the largest gap, sim Y
			// [1,5,2] against target Y [1,1,1] gives index 1, and the result is simDataX[1].
			int index =DMStats.maximumAbsoluteDifferenceIndex(simDataY, dataY);
			
			return new FunctionValueDouble(simDataX[index]);
		}
	},
	MIN_DIFF("Dif_MinAbsY") {
		@Override
		public String getDisplayName()
		{
			return ResMgr.getMessage(CLASS, 8941, "Minimum Difference");
		}
		
		@Override
		public String getDescription()
		{
			return ResMgr.getMessage(CLASS, 20837, "The minimum difference between the simulation and target data");
		}

		@Override
		public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model, DataSeriesDescription series)
			throws SDKException
		{
			double[] dataY = getTargetDataY(model, series);
			// Wraps DMStats.minimumAbsoluteDifference, simulation Y first.
			double minDiff = DMStats.minimumAbsoluteDifference(getSimDataY(model, series), dataY);
			return new FunctionValueDouble(minDiff);
		}
	},
	MIN_DIFF_X("Dif_XofMinAbsY") {
		@Override
		public String getDisplayName()
		{
			return ResMgr.getMessage(CLASS, 41028, "Minimum Difference Position");
		}
		
		@Override
		public String getDescription()
		{
			return ResMgr.getMessage(CLASS, 44486, "The position, X value, of the minimum difference between the simulation and target data");
		}

		@Override
		public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model, DataSeriesDescription series)
			throws SDKException
		{
			double[] dataY = getTargetDataY(model, series);
			double[] simDataY = getSimDataY(model, series);
			double[] simDataX = getSimDataX(model, series);
			
			// Same lookup as MAX_DIFF_X, using the minimum index helper; the chosen index again
			// reads simulation X.
			int index =DMStats.minimumAbsoluteDifferenceIndex(simDataY, dataY);
			
			return new FunctionValueDouble(simDataX[index]);
		}
	},
	DIFF_MAX_X("Diff_MaxXValue") {
		@Override
		public String getDisplayName()
		{
			return ResMgr.getMessage(CLASS, 94299, "Difference of Maximum Position");
		}
		
		@Override
		public String getDescription()
		{
			return ResMgr.getMessage(CLASS, 86197, "The difference between the simulation and targets maximum positions, X values");
		}

		@Override
		public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model, DataSeriesDescription series)
			throws SDKException
		{
			double[] targetX = getTargetDataX(model, series);
			double[] simDataX = getSimDataX(model, series);
			
			// The result is target maximum minus simulation maximum, so it is positive when the
			// target reaches further. For example, target X [0,10] and sim X [0,8] give 2.
			double targetMax = Stats.max(targetX);
			double simMax = Stats.max(simDataX);
			
			return new FunctionValueDouble(targetMax - simMax);
		}
	},
	DIFF_MIN_X("Diff_MinXValue") {
		@Override
		public String getDisplayName()
		{
			return ResMgr.getMessage(CLASS, 37551, "Difference of Minimum Position");
		}
		
		@Override
		public String getDescription()
		{
			return ResMgr.getMessage(CLASS, 52918, "The difference between the simulation and targets minimum positions, X values");
		}

		@Override
		public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model, DataSeriesDescription series)
			throws SDKException
		{
			double[] targetX = getTargetDataX(model, series);
			double[] simDataX = getSimDataX(model, series);
			
			// The result is target minimum minus simulation minimum. For example, target X [1,5]
			// and sim X [0,5] give 1.
			double targetMin = Stats.min(targetX);
			double simMin = Stats.min(simDataX);
			
			return new FunctionValueDouble(targetMin - simMin);
		}
	},
	DIFF_Y_OF_MAX_X("Diff_YofMaxXValue") {
		@Override
		public String getDisplayName()
		{
			return ResMgr.getMessage(CLASS, 55901, "Y Value Difference of Maximum Position");
		}
		
		@Override
		public String getDescription()
		{
			return ResMgr.getMessage(CLASS, 45278, "The difference between the Y values of the simulation and targets maximum positions, X values");
		}

		@Override
		public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model, DataSeriesDescription series)
			throws SDKException
		{
			double[] targetDataX = getTargetDataX(model, series);
			double[] targetDataY = getTargetDataY(model, series);
			double[] simDataX = getSimDataX(model, series);
			double[] simDataY = getSimDataY(model, series);
			
			// The indices come from the X arrays and then read the Y arrays, so each curve's X and
			// Y must be parallel. For example, target X [0,5,10] with Y [1,2,3] and sim X [0,4,9]
			// with Y [1,2,2.5] both give index 2, and the result is 3 − 2.5 = 0.5.
			int targetMaxY = DMStats.indexOfMax(targetDataX);
			int simMaxY = DMStats.indexOfMax(simDataX);
			
			double yOfMax = targetDataY[targetMaxY] - simDataY[simMaxY];
			
			return new FunctionValueDouble(yOfMax);
		}
	},
	DIFF_Y_OF_MIN_X("Diff_YofMinXValue") {
		@Override
		public String getDisplayName()
		{
			return ResMgr.getMessage(CLASS, 86183, "Y Value Difference of Minimum Position");
		}
		
		@Override
		public String getDescription()
		{
			return ResMgr.getMessage(CLASS, 48982, "The difference between the Y values of the simulation and targets minimum positions, X values");
		}

		@Override
		public FunctionValue<ScalarVariable> calculateValue(DataMatchingModel model, DataSeriesDescription series)
			throws SDKException
		{
			double[] targetDataX = getTargetDataX(model, series);
			double[] targetDataY = getTargetDataY(model, series);
			double[] simDataX = getSimDataX(model, series);
			double[] simDataY = getSimDataY(model, series);
			

			// Mirror of DIFF_Y_OF_MAX_X, using the index of the smallest X. The result is still
			// target Y minus simulation Y.
			int simMinY = DMStats.indexOfMin(simDataX);
			int targetMinY = DMStats.indexOfMin(targetDataX);
			
			double yOfMin = targetDataY[targetMinY] - simDataY[simMinY];
			
			return new FunctionValueDouble(yOfMin);
		}
	};
	
	/**
	 * Passed to every ResMgr and SysLog call, including those in the constant bodies. Those bodies
	 * only run after class initialisation, so the field is set by then.
	 */
	private final transient static Class <ComparisonFunction> CLASS = ComparisonFunction.class;
	
	/**
	 * Keyed by base name, not by constant name. A tag prefix such as "Correl" must be resolved
	 * here, because valueOf only accepts constant names such as CORRELALTION.
	 */
	private static final Map<String, ComparisonFunction> stringToEnum;

	static {
		// Enum constants are built before this block runs, so values() already holds every
		// constant. All base names are distinct, so no entry overwrites another.
		stringToEnum = new HashMap<String, ComparisonFunction>();
		for (ComparisonFunction comp : values())
		{
			stringToEnum.put(comp.toString(), comp);
		}
	}

	/**
	 * Fixed per constant and used as the prefix of both the tag from getTag and the name from
	 * getName.
	 */
	private final String baseName;

	private ComparisonFunction(String baseName)
	{
		this.baseName = baseName;
	}

	/**
	 * Overridden so the base name is what keys stringToEnum and what main prints.
	 */
	@Override
	public String toString()
	{
		return baseName;
	}

	/**
	 * Creates and returns a scalar variable for the function based on the function.  This default implementation will create the variable and then check to see if a model is specified
	 * If so, it will then attempt to use calculateValue() method to set the value of it.
	 * Classes may override this and set a specific value without calling calculateValue()
	 * @param model Datamatching model to use
	 * @param description Description of data series to use (Simulation display name)
	 * @return the ScalarVariable that was created and had the value assigned
	 * @throws SDKException
	 */
	@Override
	public DtVariable createParameter(DataMatchingModel model, DataSeriesDescription description) throws SDKException
	{
		// Both strings are computed before the try, so the name is available for the failure
		// message in the catch. The tag uses the series name, while the name uses the series
		// display name.
		String tag = getTag(model, description);
		String name = getName(model, description);

		try
		{
			// create the outcome variable reference
			DtScalarVariable v = DtModelManager.createScalarVariableByTag(tag, "com.elranex.datatype.Real", 1, 2, null, null);

			// If a model wasn't specified then don't attempt to set the value
			if (model != null)
			{
				// if the value couldn't be calculated an exception will be thrown and the variable not returned
				calculateValue(model, description).assignToVariable(v);
			}
			
			// Naming happens after the value is assigned. A failure here is only logged, and the
			// variable is still returned with its value.
			try
			{
				v.setName(name);
				v.setDisplayName(getDisplayName());
				v.setDescription(getDescription());
			}
			catch (DtModelException exc)
			{
				SysLog.log(3, exc, ResMgr.getMessage(CLASS, 77400, "Failed to set display name and description on the parameter {0}", name));
			}
			return v;
		}
		catch (VariableException exc)
		{
			// Only VariableException is wrapped. An SDKException from calculateValue, such as a
			// missing series, passes through unchanged.
			throw new SDKException(exc, ResMgr.getMessage(CLASS, 45879, "Unable to create and set the value for the parameter {0}", name));
		}
	}

	/**
	 * Each helper looks the series up in the model again on every call. A calculateValue that
	 * needs both X and Y therefore performs one lookup per array.
	 */
	protected double[] getSimDataX(DataMatchingModel model, DataSeriesDescription description) throws SDKException
	{
		DataSeriesContent series = model.getSimulationDataSeries(description);
		if (series == null)
		{
			throw new SDKException(ResMgr.getMessage(CLASS, 99998, "Unable to obtain the simulation by the name {0}", description.getSeriesDisplayName()));
		}

		return series.getDataX();
	}

	/**
	 * Same lookup as getSimDataX with the same error message, returning the Y array instead.
	 */
	protected double[] getSimDataY(DataMatchingModel model, DataSeriesDescription description) throws SDKException
	{
		DataSeriesContent series = model.getSimulationDataSeries(description);
		if (series == null)
		{
			throw new SDKException(ResMgr.getMessage(CLASS, 99998, "Unable to obtain the simulation by the name {0}", description.getSeriesDisplayName()));
		}

		return series.getDataY();
	}

	/**
	 * Looks up the target paired with the described simulation. A missing target reports the
	 * simulation display name in the error.
	 */
	protected double[] getTargetDataX(DataMatchingModel model, DataSeriesDescription description) throws SDKException
	{
		DataSeriesContent series = model.getTargetDataSeries(description);
		if (series == null)
		{
			throw new SDKException(ResMgr.getMessage(CLASS, 42638, "Unable to obtain the target associated with the simulation \"{0}\"", description.getSeriesDisplayName()));
		}

		return series.getDataX();
	}

	/**
	 * Same lookup as getTargetDataX with the same error message, returning the Y array.
	 */
	protected double[] getTargetDataY(DataMatchingModel model, DataSeriesDescription description) throws SDKException
	{
		DataSeriesContent series = model.getTargetDataSeries(description);
		if (series == null)
		{
			throw new SDKException(ResMgr.getMessage(CLASS, 42638, "Unable to obtain the target associated with the simulation \"{0}\"", description.getSeriesDisplayName()));
		}

		return series.getDataY();
	}

	/**
	 * Builds the human-readable name, which may add an input name that the tag never contains.
	 * With no model, or no mapping for the series, the name is just baseName plus the display
	 * name.
	 */
	protected String getName(DataMatchingModel model, DataSeriesDescription description)
	{
		String scalarName = null;
		if (model != null)
		{
			// targetSimMapInterp is keyed by series name, and its value is an input name that can
			// be replaced by a display name in the next step.
			if (model.getValObj().getTargetSimMapInterp().containsKey(description.getSeriesName()))
			{
				String inputName = model.getValObj().getTargetSimMapInterp().get(description.getSeriesName());
				// The display-name map may be null, which leaves the raw input name in place. The
				// equals test only skips replacing a name with an identical value.
				if (model.getValObj().getNameDisplayNameMap() != null && model.getValObj().getNameDisplayNameMap().containsKey(inputName))
				{
					if (!(model.getValObj().getNameDisplayNameMap().get(inputName)).equals(inputName))
					{
						inputName = model.getValObj().getNameDisplayNameMap().get(inputName);
					}
				}
				// For example, baseName "Correl", display name "Sim A" and input "in1" shown as
				// "Input 1" give "Correl_Sim A_Input 1".
				scalarName = baseName + "_" + description.getSeriesDisplayName() + "_" + inputName;
			}
			else
			{
				// With a model but no mapping for the series, no input part is appended.
				scalarName = baseName + "_" + description.getSeriesDisplayName();
			}
		}
		else
		{
			scalarName = baseName + "_" + description.getSeriesDisplayName();
		}
		return scalarName;
	}

	/**
	 * Returns the tag for the comparison function
	 * 
	 * @param model the model that has the simulation stored
	 * @param description the data series description supplying the series name
	 * @return the tag of the parameter
	 */	
	protected String getTag(DataMatchingModel model, DataSeriesDescription description)
	{
		// The tag depends only on baseName and the series name, so the same measure on the same
		// series always gets the same tag. For example, "Correl" and series "S1" give "Correl_S1".
		return baseName + "_" + description.getSeriesName();
	}
	
	/**
	 * Get a function type from a variable.  The sim tag or target tag should not be included in the variable tag because if the axes were switched, then the variables
	 * that were created would not be a valid function type, since the tag will not have the correct simulation details in it
	 * @param variable the scalar variable
	 * @param description the Data Series description that cannot be a mixed type
	 * @return the function type, or null if this isn't a comparison function type or doesn't match the description
	 */
	public static ComparisonFunction fromVariable(Variable variable, DataSeriesDescription description)
	{
		String name = null;
		try
		{
			if (variable != null && (variable.getTag() == null || variable.getTag().length() == 0))
			{
				// variables without a tag are matched by the series display name
				name = description != null ? description.getSeriesDisplayName() : null;
			}
			else
			{
				// Tagged variables are matched on the series name, the same value getTag appended,
				// so the split in the other overload lands on it.
				name = description != null ? description.getSeriesName() : null;
			}
		}
		catch (VariableException e)
		{
			// If reading the tag fails, name stays null and the overload below returns null.
			SysLog.log(2, e, ResMgr.getMessage(CLASS, 37759, " Error in getting variable tag"));
		}
		return fromVariable(variable, name);
	}

	/**
	 * Returns null when the variable or name is null, when "_" + name is not found after a
	 * non-empty prefix, or when the prefix is not a known base name.
	 */
	public static ComparisonFunction fromVariable(Variable variable, String name)
	{
		ComparisonFunction type = null;
		if (variable != null && name != null)
		{
			try
			{
				String tag = variable.getTag();
				//if the tag is empty, the variable name is used instead
				if (tag == null || tag.length() == 0)
				{
					tag = variable.getName();
				}

				//Get "_" + name
				String type_name = "_" + name;

				//The tag is the base name + "_" + series name, so the text before "_" + name is the base name
				int startIndex = tag.indexOf(type_name);
				// indexOf takes the first occurrence. A result of 0 means the text starts with "_"
				// + name, and -1 means it is absent; both leave type null. For example, tag
				// "Sum_YSqrDiff_S1" with name "S1" splits at 12, giving "Sum_YSqrDiff" and so
				// SUM_DIFF_SQU.
				if (startIndex > 0)
				{
					//Get the type from the subStr
					String subStr = tag.substring(0, startIndex);

					//Prefixes that are not a known base name give null
					type = stringToEnum.get(subStr);
				}
			}
			catch (final VariableException exc)
			{
				// A failure reading the tag or the name is treated as "not a comparison function"
				// rather than propagated.
				type = null;
			}
		}
		return type;
	}

	public static void main(String[] args)
	{
		// Prints each base name in declaration order, prefixed with "COMP: ".
		for (ComparisonFunction comp : values())
		{
			System.out.println("COMP: " + comp.toString());
		}
	}
}
