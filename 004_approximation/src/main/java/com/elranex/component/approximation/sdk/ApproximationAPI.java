package com.elranex.component.approximation.sdk;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.approximation.ApproxAPI;
import com.elranex.sdk.component.ComponentAPI;
import com.elranex.sdk.component.DefaultComponentAPI;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtApproximation;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.server.Logon;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Component API for the Approximation component. Each property and action is passed on to the
 * ApproxAPI of the component's active approximation.
 */
public class ApproximationAPI
	extends DefaultComponentAPI
{
	/** The class for i18n purposes. */
	private static final transient Class CLASS = ApproximationAPI.class;

	/**
	 * Both fields stay null until initialize succeeds, so every other method needs initialize to
	 * have run first.
	 */
	private DtApproximation approximation;

	private ApproxAPI apiObj;

	/**
	 * Initializes the internal component API this instance is wrapping.
	 * @param component The component object that contains the data to wrap.
	 */
    public void initialize(DtComponent component) throws SDKException {
		try {
			// Only components of this meta-model type that also have an active approximation are
			// accepted. Any other component fails before the superclass is initialized.
			if (! component.getMetaModel().isOfType("com.elranex.component.Approximation")
					|| (component.getActiveApproximation() == null))
			{
				throw new SDKException(
						ResMgr.getMessage(
								CLASS, 79776,
								"Component is not an Approximation"));
			}
			else {
				super.initialize(component);
	
				approximation = component.getActiveApproximation();
				// Taken once, from whichever approximation is active at this moment. Another
				// approximation made active later is not seen by this instance.
				apiObj = approximation.getAPI();
			}
		} catch (SDKException sdke) {
		    // An SDKException is rethrown unchanged so it is not wrapped twice. Any other
		    // exception is wrapped with the initialization message.
		    throw sdke;
		}
		catch(Exception sdke) {
			throw new SDKException(
				sdke, 
				new IString(
					CLASS, 19714, 
					"Error initializing Approximation API"));
		}
    }

	/** Applies all changes made so far to the internal component object. */
	public void apply() throws SDKException {
		try {
			// The superclass is applied first. If it throws, the approximation's own changes are
			// not applied.
			super.apply();
			apiObj.apply();
		} catch (SDKException se) {
		    // An SDKException is passed through unchanged, and other exceptions are wrapped with
		    // the update message.
		    throw se;
		}
		catch(Exception sdke) {
			throw new SDKException(
				sdke, 
				new IString(
					CLASS, 43812, 
					"Error updating the model using the Approximation API"));
		}
	}


	/**
	 * Returns the approximation technique name.
	 * 
	 * @see #setApproximationTechniqueName(String)
	 * 
	 * @return approximation technique name.
	 */
	public String getApproximationTechniqueName() throws SDKException
	{
		return apiObj.getApproximationTechniqueName();
	}
	
	/**
	 * Sets approximation technique name.
	 * 
	 * @see #getApproximationTechniqueName
	 * 
	 * @param newValue new approximation technique name.
	 */
	public void setApproximationTechniqueName(
		final String newValue) throws SDKException
	{
		apiObj.setApproximationTechniqueName(newValue);
	}
	
	/**
	 * Returns the data file type.
	 * 
	 * @see #setDataFileType(int)
	 * 
	 * @return data file type.
	 */
	public int getDataFileType() throws SDKException
	{
		return apiObj.getDataFileType();
	}
	
	/**
	 * Sets data file type.
	 * 
	 * @see #getDataFileType
	 * 
	 * @param newValue new data file type.
	 */
	public void setDataFileType(
		final int newValue) throws SDKException
	{
		apiObj.setDataFileType(newValue);
	}
	
	/**
	 * Returns the data file full path name.
	 * 
	 * @see #setDataFileFullPathName(String)
	 * 
	 * @return data file full path name.
	 */
	public String getDataFileFullPathName() throws SDKException
	{
		return apiObj.getDataFileFullPathName();
	}
	
	/**
	 * Sets data file full path name.
	 * 
	 * @see #getDataFileFullPathName
	 * 
	 * @param newValue new data file full path name.
	 */
	public void setDataFileFullPathName(
		final String newValue) throws SDKException
	{
		apiObj.setDataFileFullPathName(newValue);
	}
	
	/**
	 * Returns the data file storage type.
	 * 
	 * @see #setDataFileStorageType(int)
	 * 
	 * @return data file storage type.
	 */
	public int getDataFileStorageType() throws SDKException
	{
		return apiObj.getDataFileStorageType();
	}
	
	/**
	 * Sets data file storage type.
	 * 
	 * @see #getDataFileStorageType
	 * 
	 * @param newValue new data file storage type.
	 */
	public void setDataFileStorageType(
		final int newValue) throws SDKException
	{
		apiObj.setDataFileStorageType(newValue);
	}
	
	/**
	 * Returns the approximation technique option names.
	 * 
	 * @see #getApproximationTechniqueOption(String)
	 * 
	 * @return approximation technique option names.
	 */
	public Collection getApproximationTechniqueOptionNames() throws SDKException
	{
		return apiObj.getApproximationTechniqueOptionNames();
	}
	
	/**
	 * Returns the approximation technique option with the specified name.
	 *
	 * @param optionName the option name.
	 * 
	 * @return approximation technique option with the specified name.
	 */
	public Object getApproximationTechniqueOption(
		final String optionName) throws SDKException
	{
		return apiObj.getApproximationTechniqueOption(optionName);
	}
	
	/**
	 * Sets approximation technique option.
	 * 
	 * @see #getApproximationTechniqueOption(String)
	 * 
	 * @param optionName the option name.
	 * @param newValue new approximation technique option value.
	 */
	public void setApproximationTechniqueOption(
		final String optionName,
		final Object newValue) throws SDKException
	{
		apiObj.setApproximationTechniqueOption(optionName, newValue);
	}
	
	/**
	 * Returns the error analysis type.
	 * 
	 * @see #setErrorAnalysisType(int)
	 * 
	 * @return error analysis type.
	 */
	public int getErrorAnalysisType() throws SDKException
	{
		return apiObj.getErrorAnalysisType();
	}
	
	/**
	 * Sets error analysis type.
	 * 
	 * @see #getErrorAnalysisType
	 * 
	 * @param newValue new error analysis type.
	 */
	public void setErrorAnalysisType(
		final int newValue) throws SDKException
	{
		apiObj.setErrorAnalysisType(newValue);
	}
	
	/**
	 * Returns the number of cross validation points.
	 * 
	 * @see #setNumCrossValidationPoints(int)
	 * 
	 * @return number of cross validation points.
	 */
	public int getNumCrossValidationPoints()
	{
		// Unlike most accessors here, this one and the seed accessors declare no SDKException.
		return apiObj.getNumCrossValidationPoints();
	}
	
	/**
	 * Sets number of cross validation points.
	 * 
	 * @see #getNumCrossValidationPoints
	 * 
	 * @param newValue new number of cross validation points.
	 */
	public void setNumCrossValidationPoints(
		final int newValue)
	{
		apiObj.setNumCrossValidationPoints(newValue);
	}
	
	/**
	 * Returns the error analysis data file full path name.
	 *
	 * @see #setErrorAnalysisDataFileFullPathName(String)
	 * 
	 * @return error analysis data file full path name.
	 */
	public String getErrorAnalysisDataFileFullPathName() throws SDKException
	{
		return apiObj.getErrorAnalysisDataFileFullPathName();
	}
	
	/**
	 * Sets error analysis data file full path name.
	 * 
	 * @see #getErrorAnalysisDataFileFullPathName
	 * 
	 * @param newValue new error analysis data file full path name.
	 */
	public void setErrorAnalysisDataFileFullPathName(
		final String newValue) throws SDKException
	{
		apiObj.setErrorAnalysisDataFileFullPathName(newValue);
	}
	
	/**
	 * Returns the error analysis data file storage type.
	 * 
	 * @see #setErrorAnalysisDataFileStorageType(int)
	 * 
	 * @return error analysis data file storage type.
	 */
	public int getErrorAnalysisDataFileStorageType() throws SDKException
	{
		return apiObj.getErrorAnalysisDataFileStorageType();
	}
	
	/**
	 * Sets error analysis data file storage type.
	 * 
	 * @see #getErrorAnalysisDataFileStorageType
	 * 
	 * @param newValue new error analysis data file storage type.
	 */
	public void setErrorAnalysisDataFileStorageType(
		final int newValue) throws SDKException
	{
		apiObj.setErrorAnalysisDataFileStorageType(newValue);
	}
	
	/**
	 * Initializes the approximation.
	 * 
	 * @throws SDKException if an error occurs during initialization.
	 */
	public void initializeApproximation() throws SDKException
	{
		// The data file and parameter names should be set and applied first, as the sample in main
		// does.
		apiObj.initializeApproximation();
	}
	
	/**
	 * Executes the error analysis.
	 */
	public void executeErrorAnalysis() throws SDKException
	{
		apiObj.executeErrorAnalysis();
	}
	
	/**
	 * Writes the approximation coefficients to the specified file.
	 * 
	 * @param filePathName the file path name.
	 */
	public void exportCoefficientsData(
		final String filePathName) throws SDKException
	{
		apiObj.exportCoefficientsData(filePathName);
	}

	/**
	 * Returns the input parameter names.
	 * 
	 * @see #setInputParameterNames(String[])
	 * 
	 * @return input parameter names.
	 */
	public String[] getInputParameterNames() throws SDKException
	{
		return apiObj.getInputParameterNames();
	}
	
	/**
	 * Sets input parameter names.
	 * 
	 * @see #getInputParameterNames
	 * 
	 * @param newValue new input parameter names.
	 */
	public void setInputParameterNames(
		final String[] newValue) throws SDKException
	{
		apiObj.setInputParameterNames(newValue);
	}

	/**
	 * Returns the output parameter names.
	 * 
	 * @see #setOutputParameterNames(String[])
	 * 
	 * @return output parameter names.
	 */
	public String[] getOutputParameterNames() throws SDKException
	{
		return apiObj.getOutputParameterNames();
	}
	
	/**
	 * Sets output parameter names.
	 * 
	 * @see #getOutputParameterNames
	 * 
	 * @param newValue new output parameter names.
	 */
	public void setOutputParameterNames(
		final String[] newValue) throws SDKException
	{
		apiObj.setOutputParameterNames(newValue);
	}
	
	/**
	 * Evaluates the approximated function given a list of input data points.
	 * 
	 * @param inputPoints the input points.
	 * 
	 * @return the list of output values.
	 */
	public double[] evaluate(
		final double[] inputPoints) throws SDKException
	{
		// The input values are passed through as given. Their count and order are not checked
		// here.
		return apiObj.evaluate(inputPoints);
	}

	/**
	 * Returns the random generator seed.
	 * 
	 * @see #setCrossValidationRandomSeed(long)
	 * 
	 * @return random generator seed.
	 */
	public long getCrossValidationRandomSeed()
	{
		return apiObj.getCrossValidationRandomSeed();
	}
	
	/**
	 * Sets random generator seed.
	 * 
	 * @see #getCrossValidationRandomSeed
	 * 
	 * @param newValue random generator seed.
	 */
	public void setCrossValidationRandomSeed(
		final long newValue)
	{
		apiObj.setCrossValidationRandomSeed(newValue);
	}

	/**
	 * Retrieves the "exact" data points resulting from the error analysis.
	 * 
	 * @return the "exact" data points.
	 * 
	 * @throws SDKException if an error occurs.
	 */
	public double[][] getErrorAnalysisExactDataPoints() throws SDKException
	{
		return apiObj.getErrorAnalysisExactDataPoints();
	}

	/**
	 * Retrieves the "predicted" data points resulting from the error
	 * analysis.
	 * 
	 * @return the "predicted" data points.
	 * 
	 * @throws SDKException if an error occurs.
	 */
	public double[][] getErrorAnalysisPredictedDataPoints() throws SDKException
	{
		return apiObj.getErrorAnalysisPredictedDataPoints();
	}

	/**
	 * Writes the "exact" data points resulting from the error analysis to the
	 * specified file.
	 * 
	 * @param filePathName the file path name.
	 * 
	 * @throws SDKException if an error occurs.
	 */
	public void exportErrorAnalysisExactDataPoints(
		final String filePathName) throws SDKException
	{
		apiObj.exportErrorAnalysisExactDataPoints(filePathName);
	}

	/**
	 * Writes the "predicted" data points resulting from the error analysis to
	 * the specified file.
	 * 
	 * @param filePathName the file path name.
	 * 
	 * @throws SDKException if an error occurs.
	 */
	public void exportErrorAnalysisPredictedDataPoints(
		final String filePathName) throws SDKException
	{
		apiObj.exportErrorAnalysisPredictedDataPoints(filePathName);
	}

	/**
	 * Returns the error analysis data.
	 *
	 * @return the error analysis data keyed by name.
	 */
	public HashMap<String,double[][]> getErrorAnalysisData() throws SDKException
	{
		return apiObj.getErrorAnalysisData();
	}

	/**
	 * Returns the error analysis data for the specified output parameter name.
	 *
	 * @param outputParameterName the output parameter name.
	 *
	 * @return the error analysis data for that name.
	 */
	public double[][] getErrorAnalysisData(
		final String outputParameterName) throws SDKException
	{
		return apiObj.getErrorAnalysisData(outputParameterName);
	}

	/**
	 * Returns the initialization data points.
	 *
	 * @return the initialization data points.
	 */
	public double[][] getInitializationDataPoints() throws SDKException
	{
		return apiObj.getInitializationDataPoints();
	}

	/**
	 * Writes the initialization data points to the specified file.
	 *
	 * @param filePathName the file path name.
	 */
	public void exportInitializationDataPoints(
		final String filePathName) throws SDKException
	{
		apiObj.exportInitializationDataPoints(filePathName);
	}

	/**
	 * Standalone sample run against a model and data file under a fixed local view store path. It
	 * works only where those files exist.
	 */
	public static void main(String[] args)
	{
		try {
			Logon.initStandalone();
			String viewStore = "C:/viewstore/sample_view";
	
			FileInputStream fis =  new FileInputStream(
					viewStore +
					"/dev/unittest/models/approx_component.zmf");

			DtModelManager dtmm;
			try {
				dtmm = DtModelManager.createModel(fis);
			} finally {
				fis.close();
			}
			DtComponent dtc = dtmm.getRootComponent();
			ComponentAPI api = dtc.getAPI();

			// The property names passed to get and set match this class's accessor names without
			// the get or set prefix.
			Object sTechName = api.get("ApproximationTechniqueName");
			System.out.println("Technique Name: " + sTechName);
			Object sDatafileName = api.get("DataFileFullPathName");
			System.out.println("Data File Name: " + sDatafileName);
			Object fileStorageType = api.get("DataFileStorageType");
			System.out.println("Data File Storage Type: " + fileStorageType);
	
			Object fileType = api.get("DataFileType");
			System.out.println("Data File Type: " + fileType);

			Object errorAnalysisType = api.get("ErrorAnalysisType");
			System.out.println("Error Analysis Type: " + errorAnalysisType);

			Collection techniqueOptionNames =
				(Collection) api.get("ApproximationTechniqueOptionNames");
			for (Iterator iter = techniqueOptionNames.iterator(); iter.hasNext();)
			{
				String optionName = (String) iter.next();
				Object techniqueOptionValue = api.get("ApproximationTechniqueOption",
													  optionName);
				System.out.println("Technique Option " + optionName + ": " + techniqueOptionValue);
				// Only the option named PolynomialOrder is changed, and it is set to the string
				// "0".
				if (optionName.equals("PolynomialOrder"))
				{
					// test set
					api.set("ApproximationTechniqueOption",
							"PolynomialOrder","0");
				}
			}

			String[] parms = (String[]) api.get("InputParameterNames");
			// This assumes at least two input names. Fewer names throw an index exception, which
			// the catch below prints.
			System.out.println("Input Names: " + parms[0] + ", " + parms[1] + "...");

			api.set("DataFileFullPathName",
					viewStore + "/dev/unittest/models/CantBeam-132-Points.txt");

			// Applied before initializeApproximation, so the approximation is built from the new
			// data file path set just above.
			api.apply();
			api.call("initializeApproximation");
		
			api.call("exportCoefficientsData",new Object[] {"c:/coeffData.txt"});
			// The model is saved after the coefficients are exported, so the saved file includes
			// the initialized approximation.
			FileOutputStream fos = new FileOutputStream("c:/ApproxAPI.zmf");
			try {
				dtmm.saveModel(fos);
			} finally {
				fos.close();
			}
        	
        	api.call("executeErrorAnalysis");
        	api.call("exportErrorAnalysisExactDataPoints",
					 new Object[] {"C:/error-analysis-exact-data.txt"});
        	api.call("exportErrorAnalysisPredictedDataPoints",
					 new Object[] {"C:/error-analysis-predicted-data.txt"});
			api.call("exportInitializationDataPoints",
					 new Object[] {"C:/initialization-data.txt"});
        	HashMap<String,double[][]> errorAnalysisData = (HashMap) api.get("ErrorAnalysisData");
        	for (String key : errorAnalysisData.keySet())
        	{
        		double[][] m = errorAnalysisData.get(key);
        		System.out.println("Error data for \"" + key + "\"");
        		for (int i = 0; i < m.length; ++i)
        		{
        			// Each row of the error data is assumed to have at least two columns.
        			System.out.println("  " + m[i][0] + "  " + m[i][1]);
        		}
  			}
 	}
	catch (Exception e)
	{
		// Every failure in the sample run is printed, and the method then returns normally.
		e.printStackTrace();
	}
    }

}
