/*
 * Runs a design-of-experiments plan restored from the "doe plan" property, then measures how noisy
 * each output is with respect to each factor. Factor ranges are widened by the "fraction of
 * domain" option, the plan executes, and the results are cut into consecutive blocks of "number of
 * evals" runs, one block per design-matrix column, skipping failed runs. calculateNoise scores
 * each factor/output pair, and each score is written into the "Noise" aggregate and collected in
 * noiseMap. writeSummaryFile then renders an HTML table through createSummary, which reads runtime
 * and noiseMap, so execute must run first.
 */
package com.elranex.component.noiseanalysis;

import com.elranex.common.i18n.IString;
import com.elranex.common.i18n.NumberUtils;
import com.elranex.common.utils.DoubleArrayList;
import com.elranex.common.utils.IntegerArrayList;
import com.elranex.frameworks.designdriver.utils.DesignMatrix;
import com.elranex.sdk.designdriver.DesignDriverFactory;
import com.elranex.sdk.designdriver.exceptions.DesignDriverException;
import com.elranex.sdk.designdriver.parameters.Factor;
import com.elranex.sdk.designdriver.plan.DOEPlan;
import com.elranex.sdk.designdriver.plan.PlanResults;
import com.elranex.sdk.log.Log;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.runtime.AbstractComponent;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.runtime.SysRuntime;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;
import com.elranex.sdk.vars.VariableUtil;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class NoiseAnalysisExecutor extends AbstractComponent
{
	/**
	 * Used as the key source for every IString and ResMgr message in this class.
	 */
	private static final transient Class CLASS = NoiseAnalysisExecutor.class;
	private RuntimeEnv runtime;
	private DOEPlan doePlan = null;
	private Log jobLog;
	/**
	 * Keyed by the valid output variable name, with one noise value appended per matrix column in
	 * column order. Entries are only ever added.
	 */
	private HashMap<String, DoubleArrayList> noiseMap = new HashMap<String, DoubleArrayList>();
	/**
	 * Scores above this are logged as warnings and highlighted in the summary.
	 */
	private static final double NOISE_LEVEL = 0.2;
	
	public void execute(RuntimeEnv context) throws RtException
	{
		try {
			runtime = context;
			jobLog = context.getJobLog();
			AggregateVariable planAgg = context.getAggregatePropertyByTag("doe plan");
			doePlan = DesignDriverFactory.createDOEPlan();
			// An empty plan aggregate means nothing was configured, so the method logs this and
			// returns without running or writing a summary.
			if (planAgg.getMemberList().size() > 0) {
				doePlan.restore(planAgg, null, context, true);
			} else {
			  context.getJobLog().log(2, new IString(CLASS, 10222, "Noise Analysis is not configured"));
			  return;
			}
			
			doePlan.updateFactorBaselines();
			
			double domainIncrease = doePlan.getExecutionOption("fraction of domain").getAsReal();
			
			for (Factor factor : (Collection<Factor>) (Collection) doePlan.getFactors()) {
				// Each factor's range is widened by the configured fraction before the plan runs.
				NoiseAnalysisHandler.setMinMax(factor, domainIncrease);
			}
			
			PlanResults planResults = doePlan.getPlanResults();
			planResults.setStartTime(new Date(System.currentTimeMillis()));

			doePlan.executePlan(context, null);
			
			// The keys cover both input assignments and outputs. Outputs are the keys that are not
			// assigned to any matrix column.
			HashMap<String, DoubleArrayList> map = planResults.getRunResults();
			Object[] objs = map.keySet().toArray();
			ArrayList<String> outputs = new ArrayList<String>();// outputs
			
			int numEvalsPerFactor = doePlan.getExecutionOption("number of evals").getAsInt();
			DesignMatrix matrix = doePlan.getDesignMatrixObject();
			int columns = matrix.getNumColumns();
			
			int minIter = 0;
			for (int i = 0; i < objs.length; i++) {
				if (!matrix.isAssigned((String)objs[i]))
					outputs.add((String)objs[i]);
			}
			DoubleArrayList vals;
			int missing = 0;
			IntegerArrayList failedRuns = planResults.getFailedRuns();

			for(int i = 0; i < columns; i++) {
				int count;
				String assignment = matrix.getAssignment(i);
				vals = map.get(assignment);
				// Column i covers runs i*n to i*n+n-1, where n is numEvalsPerFactor. For example,
				// with n=10, column 2 covers runs 20 to 29.
				minIter = count = i*numEvalsPerFactor; // i goes from 0 to n-1
				int maxIter = count + (numEvalsPerFactor - 1);
				int localFailed = 0;
				DoubleArrayList inputs = new DoubleArrayList(maxIter-minIter+1);
				for (int j=minIter ;j<=maxIter; j++) {
					// failedRuns holds 1-based run numbers, hence j+1. The result lists omit
					// failed runs, so j is shifted back by the failures earlier in this block
					// (localFailed) and in earlier blocks (missing). For example, if run index 4
					// failed, index 5 reads list position 4.
					if (failedRuns.contains(j+1)) {
						localFailed++;
					}
					else {
						inputs.add(vals.get(j-localFailed-missing));
					}
				}
				/*  this is for each factor */
				
				double inputVector[];

				// analyze inputs
				inputVector = inputs.toArray();// input variable

				/* This is repeated for each output variable. */
				for (String output : outputs) {	
					//  for each output, loop through all inputs and do noise calculation
					vals = planResults.getRunResults(output);
					DoubleArrayList outputsVect = new DoubleArrayList(maxIter - minIter + 1);
					localFailed = 0;		
					// The output is sliced with the same run range and failure shifts as the
					// input, so the two vectors stay paired point for point.
					for (int j=minIter ;j<=maxIter; j++) {
						if (failedRuns.contains(j+1)) {
							localFailed++;
						}
						else {
							outputsVect.add(vals.get(j-localFailed-missing));
						}
					}
					double outputVector[];
					
					double noise;
					outputVector = outputsVect.toArray(); 
					try {
						noise = calculateNoise(inputVector, outputVector);
					} catch (Exception exception) {
						IString msg = new IString(CLASS, 4149, "Noise could not be calculated for output {0}, input {1}:\n{2}", output, assignment, exception.getLocalizedMessage());
						jobLog.logError(msg);
						 noise = Double.NaN;
					}						
					// NaN compares false, so failed scores never raise the noisy warning.
					if (!Double.isNaN(noise) && noise > NOISE_LEVEL) {
						IString msg = new IString(CLASS, 86690, "Noisy output detected - output {0} is noisy with respect to variations of input {1}, noise level = {2}", output, assignment, noise);
						jobLog.logWarn(msg);
					}
					
					
					
					AggregateVariable aggregateId = context.getContext().getAggregateByTag("DOE Results").getAggregateMember("Noise");
					String outputName = VariableUtil.getValidVariableName(output);

					// The list is created the first time an output is seen. Appends always happen,
					// even when the aggregate below has no matching member.
					if (noiseMap.containsKey(outputName) == false) {
						DoubleArrayList outputNoiseList = new DoubleArrayList();
						noiseMap.put(outputName, outputNoiseList);
					}
					DoubleArrayList noiseList = noiseMap.get(outputName);
					noiseList.add(noise);


					// Outputs without a member in the Noise aggregate keep their score only in
					// noiseMap.
					if (!aggregateId.hasMember(outputName)) 
						continue;
					
					AggregateVariable outputAggregate = aggregateId.getAggregateMember(outputName);
					
					String validVarName = VariableUtil.getValidVariableName(assignment);
					if (!outputAggregate.hasMember(validVarName)) {
						// If the input is not found under its valid name, the base name without
						// indexes is tried, and the score is written into the indexed element of
						// an array variable. A bad index is skipped.
						String withoutArrayIndexes = VariableUtil.trimArrayIndexesFromName(assignment);
						if (!outputAggregate.hasMember(withoutArrayIndexes)) {
							continue;
						}
						Variable inputV = outputAggregate.getMember(withoutArrayIndexes);
						int[] indexes = VariableUtil.getArrayIndexesFromName(assignment);
						// structure 2: array variable
						if (inputV.getStructure() == 2) {
							try {
								((ArrayVariable)inputV).getValueObj(indexes).setValue(noise);
							}
							catch (Exception e) {
								continue;
							}
						}
						continue;
					}

					Variable input = outputAggregate.getMember(validVarName);
					// structure 1: scalar variable
					if (input.getStructure() == 1) {
						((ScalarVariable)input).getValueObj().setValue(noise);
					}
				}
				minIter=maxIter+1;
				// This column's failures are carried forward so later blocks index correctly.
				missing+=localFailed; 
			}
			//TODO: parse some of this out to other classes.
			this.writeSummaryFile(planResults);

		} catch (Throwable e) {
			throw new RtException (e, new IString(CLASS, 32510, "Noise Analysis execution failed."));
		}

	}
	
	/**
	 * Scores noise as the fraction of consecutive point triples whose two slopes have opposite
	 * signs. A point is dropped when its input equals the next input, so within a run of equal
	 * consecutive inputs only the last one is kept, and the final point is kept only if it differs
	 * from the one before. With fewer than two points, the index at 299 goes out of range.
	 */
	public double calculateNoise (double input[], double output[]) throws RtException {
		double noise = 0.0;
		double tempIn[] = null, tempOut[] = null;
		int pointsPerFactor = input.length;
		double res = 0;
		int count = 0;

		if (input.length != output.length) {
			throw new RtException (new IString(CLASS, 90, "Unable to calculate noise level."));
		}
		tempIn = new double[input.length];
		tempOut = new double[output.length];
				

		// For inputs [1,1,2,3,4,5], indices 1 to 4 pass this loop and the final 5 is added below,
		// giving count 5.
		for (int i = 0; i <= pointsPerFactor-2; i++) {
			if (input[i] != input[i+1]) {
				tempIn[count] = input[i];
				tempOut[count] = output[i];
				count++;
			}							
		}
				
		if (input[pointsPerFactor-2] != input[pointsPerFactor-1]) {
			tempIn[count] = input[pointsPerFactor-1];
			tempOut[count] = output[output.length-1];
			count++;
		}				
		
		// Fewer than five kept points is rejected. execute turns this into a NaN score.
		if (count < 5) {
			throw new RtException(new IString(CLASS, 28268, "Unable to calculate noise level.  Too many identical points in data set."));
		}
		
		// count-2 triples are checked, each sharing two points with the next.
		for (int j = 0; j < count-2; j++) {
			/* step through each point and compare slope points n and n+1, to the slope
			 * between points n+1 and n+2
			 */
			double p1[] = new double[2];
			double p2[] = new double[2];
			double p3[] = new double[2];
						
			p1[0] = tempIn[j];
			p1[1] = tempOut[j];
			p2[0] = tempIn[j+1];
			p2[1] = tempOut[j+1];
			p3[0] = tempIn[j+2];
			p3[1] = tempOut[j+2];

			/* slope12 = (y1 - y2) / (x1 - x2); */
			double slope12 = (p2[1] - p1[1]) / (p2[0] - p1[0]);
			double slope23 = (p3[1] - p2[1]) / (p3[0] - p2[0]);

			/* Multiply slope12 by slope 23 and if negative, increment number of sign changes." */
			if ((slope12 * slope23) < 0) {
				res++;
			}
		}
		// For example, 7 kept points give 5 triples, and 2 sign changes give 0.4, which exceeds
		// NOISE_LEVEL.
		noise = res / (count-2);
		return noise;
	}
	
	public void writeSummaryFile(PlanResults planResults) throws DesignDriverException {
		try {
			String summary = createSummary(planResults);
			File outfile = null;
			int i = 0;
			File f = SysRuntime.getRuntimeLocalDir();
			outfile = new File(f, "ExecutionSummary.html");
			// Picks the first unused name: ExecutionSummary.html, then ExecutionSummary1.html,
			// ExecutionSummary2.html, and so on, so earlier summaries are never overwritten.
			while (outfile.exists()) {
				f = SysRuntime.getRuntimeLocalDir();
				outfile = new File(f, "ExecutionSummary" + ++i + ".html");
			}
			FileWriter fw = new FileWriter(outfile);
			try {
				fw.write(summary);
			} finally {
				fw.close();
			}
			AggregateVariable aggregateId = runtime.getContext().getAggregateByTag("DOE Results");
			// The written file's absolute path is published through the "Execution Summary" result
			// variable.
			aggregateId.getScalarMemberByTag("Execution Summary").getValueObj().setValue(outfile.getAbsolutePath());
		} catch (Exception e) {
			// Any failure, including a missing result variable, is rewrapped with the underlying
			// message.
			throw new DesignDriverException(e, new IString (CLASS, 66651, "Unable to write Execution Summary: {0}", e.getLocalizedMessage()));
		}
	}

	
	 public String createSummary(PlanResults planResults) throws VariableException, RtException
	  {
	    boolean hasAbaqus = false;
	    // This flag only chooses which advice text follows a significant-noise result.
	    if (runtime.hasProperty("containsAbaqus")) {
	      hasAbaqus = runtime.getScalarProperty("containsAbaqus").getValueObj().getAsBoolean();
	    }

		 AggregateVariable aggregateId = runtime.getContext().getAggregateByTag("DOE Results");
		 boolean significantNoiseFound = false;
		 
		 StringBuffer htmlBuffer = new StringBuffer();
		 htmlBuffer.append("<html><body>");
		 
		 String name = runtime.getComponentPath();
		 htmlBuffer.append("<h1 align=\"left\"><u>" + ResMgr.getMessage(CLASS, 11095, "Execution summary for {0}", name) +"</u></h1>");

		 Date startDate = planResults.getStartTime();
		  if (startDate != null) {
		    htmlBuffer.append(ResMgr.getMessage(CLASS, 17976, "Started on "));
		    htmlBuffer.append(startDate + "<br>");
		  }
		 Date endDate = new Date(System.currentTimeMillis());
		 htmlBuffer.append(ResMgr.getMessage(CLASS, 57987, "Completed on "));
		 htmlBuffer.append(endDate + "<br>");
		   // Number of component evaluations summary
	      htmlBuffer.append(ResMgr.getMessage(CLASS, 75398, "Number of subflow evaluations:"));
	      htmlBuffer.append(planResults.getNumberOfRuns() + "</td></tr></tbody></table>");


		htmlBuffer.append("<b><br><br></b><b><i>Noise Results</i></b><br>");
		htmlBuffer.append(ResMgr.getMessage(CLASS, 25468, "This table lists the noise level of each output caused by each input.")+"<br>");  
		htmlBuffer.append(ResMgr.getMessage(CLASS, 35319, "Noise is defined as the fraction of the time the slope of the output versus input curve changes sign.") + "<br><br>");  
		try {
			AggregateVariable noiseScalar = aggregateId.getAggregateMember("Noise");
			// Table rows are the Noise aggregate's outputs. Columns come from the first output's
			// inputs, flattened so that each array element becomes its own column.
			List outputs = noiseScalar.getMemberList();
	    	
	    	int cnt = 0;
	    	if (outputs.size() != 0) {
	    		String[]outArray = new String[outputs.size()];
	    		for (int i = 0; i < outputs.size(); i++) {
	    			Variable output = (Variable)outputs.get(i);
	    			outArray[i] = output.getDisplayName();
	    		}
	    		List inputs = noiseScalar.getAggregateMember(outArray[0]).getMemberList();
	    		List inputRefs = VariableUtil.flattenVariableCollectionToVariableReferenceList(inputs, true);
	    		if (inputs.size() > 0)
				{
	    			String[] inArray = new String[inputRefs.size()];
					for (int i = 0; i < inputRefs.size(); i++) {
						inArray[i] = ((VariableReference)inputRefs.get(i)).getElementVariable().getName();
					}

					htmlBuffer.append("<table cellpadding=2 cellspacing=0 border=1 width=100%><tbody>");
					htmlBuffer.append("<tr><th><u>" + ResMgr.getMessage(CLASS, 24587, "Sources") + "</u><br></th>");
					for (int i = 0; i < inArray.length; i++) {
						htmlBuffer.append("<th><u>" + inArray[i] + "</u><br></th>");
					}
	    		
					for (int i = 0; i < outArray.length; i++) {
						htmlBuffer.append("</tr><tr><th align=left>" + outArray[i] + "</th>");
						// An output with no collected scores gets a row of N/A cells.
						if (noiseMap.containsKey(outArray[i]) == false) {
							for (int j = 0; j < inArray.length; j++) {
								htmlBuffer.append("<td bgcolor=#FFFF00 align=center>N/A</td>");
							}
						} else {
							DoubleArrayList nlist = noiseMap.get(outArray[i]);						
							for (int j = 0; j < inArray.length; j++) {
								// Cell j takes the j-th appended score, so scores are matched to
								// columns by position. NaN scores fail the threshold test and are
								// not highlighted.
								Double d = (Double)nlist.get(j);
								if (d > NOISE_LEVEL) {
									significantNoiseFound = true;
									htmlBuffer.append("<td bgcolor=#FFFF00 align=center>" + NumberUtils.getFormattedDisplayString(d.toString()) + "</td>");
								} else {
									htmlBuffer.append("<td align=center>" + NumberUtils.getFormattedDisplayString(d.toString()) + "</td>");
								}
							}
						}
					}
					htmlBuffer.append("</tr></tbody></table>");
				}
	    	} else {
	    		htmlBuffer.append(ResMgr.getMessage(CLASS, 38459, "<br><b>No outputs were defined so no noise calculations were performed.") + "<br></b>");
	    	}
	    	// Advice is added only when at least one cell exceeded NOISE_LEVEL.
	    	if (significantNoiseFound == true) {
				if (hasAbaqus == true) {
					htmlBuffer.append(ResMgr.getMessage(CLASS, 99394, "<br>Significant noise detected.  Noise in Abaqus model outputs may be reduced through better element selection or through mesh refinement.  Please see \\examples\\models\\components\\noiseanalysis for more details.") + "<br>");
				} else {
					htmlBuffer.append(ResMgr.getMessage(CLASS, 90643, "<br>Significant noise detected.  Noise in model outputs may be due to actual complexity of your design space or due to modeling errors.") + "<br>");					
				}
			}
		} catch (Exception ex1) {
			// Any failure while building the table is rewrapped as an RtException.
			throw new RtException(ex1, ResMgr.getMessage(CLASS, 86852, "Error generating the summary."));
		}
		htmlBuffer.append("</body></html>");
		return htmlBuffer.toString();
	  }
}
