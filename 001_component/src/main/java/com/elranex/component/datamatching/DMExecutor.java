package com.elranex.component.datamatching;

import com.elranex.common.i18n.IString;
import com.elranex.component.datamatching.api.function.Function;
import com.elranex.component.datamatching.api.model.DataModelSeriesFilter;
import com.elranex.component.datamatching.api.series.DataSeries;
import com.elranex.component.datamatching.api.series.DataSeriesDescription;
import com.elranex.component.datamatching.api.series.DataSeriesType;
import com.elranex.component.datamatching.common.DMManager;
import com.elranex.component.datamatching.common.NameValueMgr;
import com.elranex.component.datamatching.common.ValueListMgr;
import com.elranex.component.datamatching.functions.ComparisonFunction;
import com.elranex.component.datamatching.functions.SimulationFunction;
import com.elranex.component.datamatching.functions.TargetFunction;
import com.elranex.component.datamatching.model.DataMatchingModel;
import com.elranex.component.datamatching.utils.DataSeriesFactory;
import com.elranex.component.datamatching.utils.DataSeriesFilterFactory;
import com.elranex.sdk.calc.Calculation;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.log.Log;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.runtime.AbstractComponent;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is the job runner for the Data Matching component.
 * 
 */
public class DMExecutor extends AbstractComponent {

	/**
	 * Owner class passed with each message key when building log and error messages.
	 */
	private static final transient Class<DMExecutor> CLASS = DMExecutor.class;

	private DataMatchingModel model;
	private DMManager<RuntimeEnv> manager;
	private Map<DataSeriesDescription, ValueListMgr> seriesFunctionMap;
	private Log jobLog;


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute(RuntimeEnv env) throws RtException {

		// Lookup various executor process variables
		try {

			// get job log
			jobLog = env.getJobLog();

			// Revert to the system log if the job log is null
			if (jobLog == null){
				jobLog = SysLog.getLog();
			}
			
			// Get/create data matching model
			try {

				// The "TargetSimulationRelation" property takes precedence; "oldTarSimRel" is read
				// only when it is absent.
				if (env.hasPropertyByTag("TargetSimulationRelation")){
					model = new DataMatchingModel(env.getPropertyByTag("TargetSimulationRelation").getReference().getValueObj().getAsString());
				}else if (env.hasPropertyByTag("oldTarSimRel")){
					model = new DataMatchingModel(env.getPropertyByTag("oldTarSimRel").getReference().getValueObj().getAsString());
				}else{
					jobLog.log(2, new IString(CLASS, 98137, "Unable to get property \"TargetSimulationRelation\" at Runtime"));
					return;
				}
			}catch (VariableException ve){
				jobLog.log(2, new IString(CLASS, 98137, "Unable to get property \"TargetSimulationRelation\" at Runtime"));
				return;
			}

			// The manager must exist before setupDataMatching, which reads the general, target and
			// simulation properties from it.
			manager = DMManager.getRuntimeManager(env);

			// A new map for each run; setupDataMatching fills it with the function tags of each
			// series.
			seriesFunctionMap = new HashMap<DataSeriesDescription, ValueListMgr>();

		}
		catch (SDKException e){
			jobLog.log(2, new IString(CLASS, 70485, "This component has not been configured yet, execution will not continue"));
			return;
		}

		// Now build the data matching model objects for the job runtime
		setupDataMatching(env);

		// Get ready to run functions
		Context context = env.getContext();

		// Get a list of variables in the context
		List<Variable> varList = new ArrayList<Variable>();

		// Only structure 2 variables are collected. A tagged variable must have "Data_From" in its
		// tag, an untagged one only needs a name, and one with neither is skipped. The contains
		// check drops duplicates.
		try {
			for (Object element : context.getParameterList()) {
				Variable var = (Variable) element;
				if (var.getTag() != null) {
					if ((var.getTag().indexOf("Data_From") != -1)
							&& (var.getStructure() == 2)
							&& (!varList.contains(var))) {
						varList.add(var);
					}
				}else if (var.getName() != null) {
					if (var.getStructure() == 2
							&& (!varList.contains(var))) {
						varList.add(var);
					}
				}
			}
		} catch (VariableException e) {
			jobLog.log(2, new IString(CLASS, 10436, "Unable to get variable list from the context at runtime"));
			return;
		}

		// Evaluate the functions of each series; expression variables are
		// evaluated against the context variable list collected above
		for (DataSeriesDescription desc : seriesFunctionMap.keySet()) {

			ValueListMgr functions = seriesFunctionMap.get(desc);

			// Each entry is a parameter tag. Tags with no matching parameter in the context are
			// skipped without a log entry.
			for (String fnName : functions) {

				String fnTag = fnName;

				if (context.hasParameterByTag(fnTag)) {

					try {
						Variable fnVar = context.getParameterByTag(fnTag);
						// Absence of the "prop"/"type" app data marks a data function. When
						// present, its value is the expression text evaluated against varList.
						if (fnVar.getAppData("prop", "type") == null){
							// Get the function for this variable
							Function<Variable> dFunc = getFunction(fnVar, desc);
							if (dFunc != null){
								// Compute the function and map to the function variable
								dFunc.calculateValue(model, desc).assignToVariable(fnVar);
							}else{
								jobLog.log(3, new IString(CLASS, 65855, "Failed to determine the function associated with the parameter {0}.", fnTag ));
							}
						}else{
							// This is an expression variable - calculate the expression and assign to the fnVar
							fnVar.assignFrom(Calculation.evalExpr(fnVar.getAppData("prop", "type"), varList) );
						}

					} catch (Exception e) {
						// Caught per function, so one failing parameter is logged and the rest are
						// still evaluated.
						jobLog.log(3, e, new IString(CLASS, 61169, "Failed to evaluate the function associated with the parameter {0}.", fnTag) );
					}
				}

			}

		}


		// Per-run state is dropped so nothing is held between executions; the next execute
		// rebuilds it.
		model = null;
		manager = null;
		seriesFunctionMap = null;
		jobLog = null;

	}

	/*
	 * Utility method to get a function for a datafunction variable
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Function<Variable> getFunction(Variable fnVar, DataSeriesDescription desc){

		// Check for comparison function
		ComparisonFunction tmpComparison = ComparisonFunction.
				fromVariable(fnVar, desc);

		// Detection order is comparison, then simulation, then target; the first non-null result
		// wins.
		if (tmpComparison != null){
			return (Function<Variable>) (Function) tmpComparison;
		}

		// Check for simulation function
		SimulationFunction tmpSimulation = SimulationFunction.
				fromVariable(fnVar, desc);

		if (tmpSimulation != null){
			return tmpSimulation;
		}

		// May return null, which execute logs as an undetermined function.
		return (Function<Variable>) (Function) TargetFunction.fromVariable(fnVar, desc);

	}

	/*
	 * Build the data matching model from the properties read from their tags
	 */
	private void setupDataMatching(RuntimeEnv env) throws RtException {
		try {

			// Defaults to SIMULATION interpolation when "interpolationType" is not set.
			DataSeriesType interpType = DataSeriesType.
					fromString(
							manager.generalProperties().
							getString("interpolationType", DataSeriesType.SIMULATION.toString())
							);
			model.setInterpolationType(interpType);

			// Do we have any targets?
			if (!manager.generalProperties().
					getBoolean("hasTarget", false))
			{
				// Returning here leaves seriesFunctionMap empty, so execute evaluates no functions
				// at all.
				jobLog.logWarn(ResMgr.getMessage(
						CLASS,
						24529,
						"There is not target defined for this Data Matching component. No functions can/will be calculated."
						));
				return;
			}

			// Targets are added before simulations. A later put with an equal series key replaces
			// the functions stored earlier.
			for (String target : manager.targetsList()){

				final NameValueMgr targProps = manager.targProperties(target);
				final ValueListMgr targFunctions = manager.targFunctions(target);

				// Get the target series and filter props
				DataSeries targSeries = DataSeriesFactory.getDataSeries(env, metaModel, targProps);
				DataModelSeriesFilter targFilter =	DataSeriesFilterFactory.getDataSeriesFilter(env, targProps,	targSeries);

				// Add target to the data matching model
				model.addTargetDataSeries(targSeries);
				// Add filter to model
				model.addDataFilter(targSeries, targFilter);

				// Save the functions
				seriesFunctionMap.put(targSeries, targFunctions);

			}

			// Process the simulations
			for (String simulation : manager.simulationsList()){

				final NameValueMgr simProps = manager.
						simulationProperties(simulation);
				final ValueListMgr simFunctions = manager.
						simulationFunctions(simulation);

				// Get the simulation series and filter props
				DataSeries simSeries =
						DataSeriesFactory.getDataSeries(env, metaModel, simProps);
				DataModelSeriesFilter simFilter =
						DataSeriesFilterFactory.getDataSeriesFilter(env, 
								simProps, simSeries);

				// Add simulation to the datamatching model
				model.addSimulationDataSeries(simSeries);

				// Add filter to model
				model.addDataFilter(simSeries, simFilter);

				// Save the functions
				seriesFunctionMap.put(simSeries, simFunctions);

			}

		}
		catch (SDKException e) {
			// Wrapped as RtException because execute calls this outside its own SDKException
			// handler.
			throw new RtException(e, ResMgr.getMessage(
					CLASS,
					16284,
					"Failed to build the data model to execute the Data Matcher"
					));
		}

	}



}
