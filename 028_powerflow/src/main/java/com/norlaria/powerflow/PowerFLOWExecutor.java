/*
 * Runs one PowerFLOW job as a runtime component: initialize registers for runtime messages and
 * loads the preference config, and execute must follow it because tool paths are resolved through
 * that config. execute copies the run number, directories, tool paths, checkbox flags and commands
 * from the job context into a shared PowerFLOWExecution, after wiring this object's log methods
 * into it and into PowerFLOWSupport by reflection. Parameter problems are gathered and thrown
 * together before anything runs; then powercase and powerdelta variables are passed as
 * design-space rows, the execution runs, and its response rows are written back into context
 * variables. A runtime message of type 1 or 2 stops that same execution object.
 */
package com.norlaria.powerflow;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.log.Log;
import com.elranex.sdk.runtime.AbstractComponent;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.runtime.RuntimeMessage;
import com.elranex.sdk.runtime.RuntimeMessageListener;
import com.elranex.sdk.runtime.StationEnv;
import com.elranex.sdk.vars.ScalarVariable;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

public class PowerFLOWExecutor extends AbstractComponent implements RuntimeMessageListener
{
    private static final transient Class<PowerFLOWExecutor>    CLASS = PowerFLOWExecutor.class;

    /**
     * Set from the job log at the start of execute; the public log wrappers below skip their call
     * while it is still null.
     */
    Log						log							= null;
    PowerFLOWSupport 		powerflow_support			= new PowerFLOWSupport();
    /**
     * One execution object serves every run of this component: execute reconfigures it each time
     * and runtimeMessageReceived stops it.
     */
    PowerFLOWExecution 		powerflow_execution			= new PowerFLOWExecution();
    /**
     * Loaded in initialize; execute dereferences it when a tool path must be derived from a
     * version, so initialize has to run first.
     */
    private PowerFLOWPrefConfig m_powerflowConfig		= null;

    public PowerFLOWExecutor()
    {
	}

    public void initialize(StationEnv env) throws RtException
    {
        try
        {
            super.initialize(env);
            // Registering here is what lets runtimeMessageReceived stop a running execution; any
            // failure, including reading the preference config, is rethrown as RtException.
            env.addRuntimeMessageListener(this);
            m_powerflowConfig = PowerFLOWPrefReader.ReadConfig();
        }
        catch (Exception e)
        {
            throw new RtException(e);
        }
    }

    public void destroy(StationEnv env) throws RtException
    {
        try
        {
            super.destroy(env);
        }
        catch (Exception e)
        {
            throw new RtException(e);
        }
    }

    /**
     * Writes the execution's response rows back into the job context, converting each value to the
     * target variable's type; a failing row is logged and remembered so later rows are still
     * applied, and all failures are thrown together at the end.
     */
    private void extractResponseSpaceFromArrayList(ArrayList<ArrayList<String>> responseSpace, RuntimeEnv env) throws Exception
    {
    	Vector<String>	exception_messages =	new Vector<String>();
    	for (int i=0;i < responseSpace.size();i++)
    	{
    		try
        	{
				//name,value
        		ArrayList<String>	fields 	= responseSpace.get(i);
				// Rows with fewer than two or more than three fields are skipped silently;
				// two-field rows are padded in place with an empty string, so ["lift","0.5"]
				// becomes ["lift","0.5",""] in the passed list.
				if (fields.size() < 2 || fields.size() > 3) continue;
				for (int j=fields.size();j < 3;j++) fields.add("");

				//skip blank names and comments
				String 	name 	=	fields.get(0);
				if (name.equals("")) continue;
				if (name.startsWith("#")) continue;

				//skip blanks
        		String	value 	=	fields.get(1);
				// Only a blank value is warned about; blank names and # comment rows are skipped
				// without a message.
				if (value.equals("")) 
				{
					log.logWarn("Skipping blank value found for " + name);
					continue;
				}

				//update the response
				ScalarVariable	response 			=	(ScalarVariable)env.getContext().get(name);
				String 			parameter_type		=	response.getType();
				log.logDebug("parameter_type: " + parameter_type);
				// Variables of any type other than these four keep their old value and produce no
				// error.
				if (parameter_type.equals("com.elranex.datatype.Integer"))
				{
					// A value such as "1.5" makes the Integer conversion throw
					// NumberFormatException, which is caught below and recorded.
					response.getValueObj().setValue(new Integer(value));
					log.logDebug("Added Response: " + response.getName() + ", " + response.getAppData("PowerFLOW","Variable Type") + ", " + response.getValueObj().getAsInt() + ", " + response.getType() + ", " + response.getLimitType() + ", " + response.getLimit());
				}
				else if (parameter_type.equals("com.elranex.datatype.Real"))
				{
					response.getValueObj().setValue(new Double(value));
					log.logDebug("Added Response: " + response.getName() + ", " + response.getAppData("PowerFLOW","Variable Type") + ", " + response.getValueObj().getAsReal() + ", " + response.getType() + ", " + response.getLimitType() + ", " + response.getLimit());
				}
				else if (parameter_type.equals("com.elranex.datatype.String"))
				{
					response.getValueObj().setValue(value);
					log.logDebug("Added Response: " + response.getName() + ", " + response.getAppData("PowerFLOW","Variable Type") + ", " + response.getValueObj().getAsString() + ", " + response.getType() + ", " + response.getLimitType() + ", " + response.getLimit());
				}
				else if (parameter_type.equals("com.elranex.datatype.Bool"))
				{
					// Case-insensitive: "TRUE" and "true" give true, while "yes" or "1" give
					// false.
					response.getValueObj().setValue(value.toLowerCase().equals("true"));										
					log.logDebug("Added Response: " + response.getName() + ", " + response.getAppData("PowerFLOW","Variable Type") + ", " + response.getValueObj().getAsBoolean() + ", " + response.getType() + ", " + response.getLimitType() + ", " + response.getLimit());
				}
        	}catch(Throwable t)
        	{
        		// Only the exception message is logged and kept; the row's variable name is not
        		// added to it.
        		log.logError(t.getMessage());
        		exception_messages.add(t.getMessage());
        	}
	 	}
    	
    	// Messages are joined one per line into a single exception, which execute wraps in
    	// RtException.
    	if (exception_messages.size() > 0)
    	{
    		StringBuffer msg = new StringBuffer();
    		for (int i=0;i < exception_messages.size();i++)
    		{
    			String	message 	= exception_messages.get(i);
    			msg.append(message + "\n");
    		}
			String	total_message = msg.toString();
			throw new Exception(total_message);
    	}
    }
    
    /**
     * These wrappers are public because execute finds them with Class.getMethod, which only
     * returns public methods.
     */
    public void logDebug(String message)
    {
    	if (log != null) log.logDebug(message);
    }

    public void logError(String message)
    {
    	if (log != null) log.logError(message);
    }

    /**
     * Returns null both when the variable is absent and when reading it throws, so callers treat
     * either case as not set and fall back to a version lookup or a default.
     */
    public String getParameter(RuntimeEnv env,String name)
    {
    	try
    	{
    		ScalarVariable	parameter =	(ScalarVariable)env.getContext().get(name);
    		if (parameter == null) return null;
    		return parameter.getValueObj().getAsString();
    	}
    	catch(Exception ex)
    	{
    		return null;
    	}
    }
    
    public void logWarning(String message)
    {
    	if (log != null) log.logWarn(message);
    }

    public void logInfo(String message)
    {
    	if (log != null) log.logInfo(message);
    }
    
    public void execute(RuntimeEnv env) throws RtException
    {
    	powerflow_execution.setOriginalCodePath(true);
    	// The job log must be set before the first log call below, since these direct calls on log
    	// have no null check.
    	log =	env.getJobLog();
		log.logDebug(new IString(CLASS, 61920, "PowerFLOW analysis started."));
		    	
    	long 	run_number 	=	0;
    	try
        {
    		// A context variable named run_number overrides the runtime's own run number; if it is
    		// missing or unreadable, env.getRunNumber() is used.
    		ScalarVariable 	parameter =	(ScalarVariable)(env.getContext().get("run_number"));
    		run_number	= parameter.getValueObj().getAsInt();
        }catch(Exception ex)
        {
    		run_number	= env.getRunNumber();
    	}
		// Zero-padded to at least four digits: 7 becomes "0007", while 12345 stays "12345".
		powerflow_execution.setRunNumber(String.format("%04d", run_number)); 	
    	
        String run_directory = env.getLocalDir().getPath();
		powerflow_execution.setRunDirectory(run_directory);
			
		//logging
		try
		{
			// The same Method handles are given to both helpers, so their messages all go through
			// this component's job log; a lookup failure would end execute with an RtException.
			Class[] payload 			=	{String.class};
			PowerFLOWExecutor	executor =	this;
			Method 			method		=	PowerFLOWExecutor.class.getMethod("logDebug", payload);
			powerflow_support.setLogDebug(executor,method);
			powerflow_execution.setLogDebug(executor,method);
			
			method						=	PowerFLOWExecutor.class.getMethod("logError", payload);
			powerflow_support.setLogError(executor,method);
			powerflow_execution.setLogError(executor,method);

			method						=	PowerFLOWExecutor.class.getMethod("logWarning", payload);
			powerflow_support.setLogWarning(executor,method);
			powerflow_execution.setLogWarning(executor,method);
			
			method						=	PowerFLOWExecutor.class.getMethod("logInfo", payload);
			powerflow_support.setLogInfo(executor,method);
			powerflow_execution.setLogInfo(executor,method);

			// Problems are collected rather than thrown one by one, so a single error report can
			// list every missing parameter.
			Vector	missing_parameters 	=	new Vector();

			log.logInfo(new IString(CLASS, 85133, "Executing PowerFLOW Component"));

			//run directory
			env.getLocalDir().mkdir();

			log.logDebug("Executing PowerFLOW Run " + Long.toString(run_number) + ", " + run_directory);

			// model_directory_path is required outright: if it is absent the chain throws and
			// execute fails at once, without the collected-problems report.
			String model_directory = ((ScalarVariable)(env.getContext().get("model_directory_path"))).getValueObj().getAsString();
			powerflow_execution.setModelDirectory(model_directory);
			
			// An explicit installation path wins; otherwise it is looked up by powerflow_version,
			// and it stays null if neither yields a path.
			String 	powerflow_installation_path	=	getParameter(env,"powerflow_installation_path");
			if (powerflow_installation_path == null)
			{
				String 	powerflow_version =	getParameter(env,"powerflow_version");
				if (powerflow_version !=  null)
				{
				    Path 	path = m_powerflowConfig.GetProductPath("PowerFLOW",powerflow_version);
				    if (path != null) powerflow_installation_path = path.toString();
				}
			}
			powerflow_execution.setPowerFlowInstallationPath(powerflow_installation_path);
			
			// The PowerDELTA and PowerINSIGHT commands follow the same order: an explicit command
			// first, then a lookup by that tool's own version.
			String	powerdelta_launch_command = getParameter(env,"powerdelta_launch_command");
			if (powerdelta_launch_command == null)
			{
				String 	powerdelta_version =	getParameter(env,"powerdelta_version");
				if (powerdelta_version !=  null)
				{
				    Path 	path = m_powerflowConfig.GetPowerDELTAExecutableCommand(powerdelta_version);
				    if (path != null) powerdelta_launch_command = path.toString();
				}
			}
			powerflow_execution.setPowerDeltaLaunchCommand(powerdelta_launch_command);

			// The PowerCASE command is derived from powerflow_version; no separate PowerCASE
			// version is read.
			String 	powercase_launch_command =	getParameter(env,"powercase_launch_command");
			if (powercase_launch_command == null)
			{
				String 			powerflow_version =	getParameter(env,"powerflow_version");
				if (powerflow_version !=  null)
				{
				    Path 	path = m_powerflowConfig.GetPowerCASEExecutableCommand(powerflow_version);
				    if (path != null) powercase_launch_command = path.toString();
				}
			}
			powerflow_execution.setPowerCaseLaunchCommand(powercase_launch_command);

			String 	powerinsight_launch_command =	getParameter(env,"powerinsight_launch_command");
			if (powerinsight_launch_command == null)
			{
				String 			powerinsight_version =	getParameter(env,"powerinsight_version");
				if (powerinsight_version !=  null)
				{
				    Path 	path = m_powerflowConfig.GetPowerINSIGHTExecutableCommand(powerinsight_version);
				    if (path != null) powerinsight_launch_command = path.toString();
				}
			}
			powerflow_execution.setPowerInsightLaunchCommand(powerinsight_launch_command);

			int		boundary_layer_edge_velocity	=	0;
			int 	thermal_loads					=	0;
			int 	radiation						=	0;
			int 	time_between_photometry_plots	=	0;
			int 	keyframe_interval				=	0;
			int 	relative_humidity				=	0;
			int 	absorbing_particles				=	0;
			int 	dpm_bug							=	0;
			int 	trajectory_output				=	0;

			String 	geometry_file					=	new String("");
			String 	drivers_file					=	new String("");
			String 	surface_flows_file				=	new String("");
			String 	particle_file					=	new String("");
			String 	particle_injection_file			=	new String("");

            //get checkbox parameter
			try
            {
				// Required flag: only the exact lowercase text "true" enables it, and an absent
				// variable adds an entry to missing_parameters.
				ScalarVariable 	parameter =	(ScalarVariable)(env.getContext().get("powerdelta_checkbox"));
		 		boolean 		value =	parameter.getValueObj().getAsString().equals("true");
				powerflow_execution.setPowerDeltaCheckbox(value);
            }catch(Exception ex)
            {
            	missing_parameters.add("Missing parameter: powerdelta_checkbox");
            }
			
            //get checkbox parameter
			try
            {
				// Optional flags such as this one use getParameter, which returns null instead of
				// throwing, so an absent value takes the default rather than being reported as
				// missing.
				String	parm  =	getParameter(env,"pre_powercase_checkbox");
				if (parm == null) 
				{
					/* set the default, which is not to perform the pre-powercase step */
					parm = new String("false");						//default to not run pre-powercase
				}
				
				boolean 	value =	parm.equals("true");
				powerflow_execution.setPrePowerCaseCheckbox(value);
            }catch(Exception ex)
            {
            	missing_parameters.add("Missing parameter: pre_powercase_checkbox");
            }

			//get checkbox parameter
			try
            {
				ScalarVariable 	parameter =	(ScalarVariable)(env.getContext().get("powercase_checkbox"));
		 		boolean 		value =	parameter.getValueObj().getAsString().equals("true");
				powerflow_execution.setPowerCaseCheckbox(value);
            }catch(Exception ex)
            {
            	missing_parameters.add("Missing parameter: powercase_checkbox");
            }

            //get checkbox parameter
			try
            {
				ScalarVariable 	parameter =	(ScalarVariable)(env.getContext().get("powerflow_checkbox"));
		 		boolean 		value =	parameter.getValueObj().getAsString().equals("true");
				powerflow_execution.setPowerFLOWSolverCheckbox(value);
            }catch(Exception ex)
            {
            	missing_parameters.add("Missing parameter: powerflow_checkbox");
            }

            //get checkbox parameter
			try
            {
				String	parm  =	getParameter(env,"post_simulation_checkbox");
				if (parm == null) 
				{
					parm = new String("false");						//default to not run post-simulation
				}
				
				boolean 	value =	parm.equals("true");
				powerflow_execution.setPostPowerFLOWSolverCheckbox(value);
            }catch(Exception ex)
            {
            	missing_parameters.add("Missing parameter: post_simulation_checkbox");
            }
			
            //get checkbox parameter
			try
            {
				ScalarVariable 	parameter =	(ScalarVariable)(env.getContext().get("powerinsight_checkbox"));
		 		boolean 		value =	parameter.getValueObj().getAsString().equals("true");
				powerflow_execution.setPowerInsightCheckbox(value); 
            }catch(Exception ex)
            {
            	missing_parameters.add("Missing parameter: powerinsight_checkbox");
            }

            //get checkbox parameter
			try
            {
				String	parm  =	getParameter(env,"dont_wait_checkbox");
				if (parm == null) 
				{
					parm = new String("false");						//default to not marking as completed after simulation is submitted
				}
				
				boolean 	value =	parm.equals("true");
				powerflow_execution.setMarkAsCompletedAfterSimulationSubmission(value);
            }catch(Exception ex)
            {
            	missing_parameters.add("Missing parameter: dont_wait_checkbox");
            }
			
            //get pre-powercase command
			try
            {
				// Absent commands become empty strings, so the execution never receives null here.
				String	parm  =	getParameter(env,"pre_powercase_command");
				if (parm == null) 
				{
					parm = new String("");
				}

				powerflow_execution.setPrePowerCaseCommand(parm);
            }catch(Exception ex)
            {
            	missing_parameters.add("Missing parameter: pre_powercase_command");
            }

            //get post-simulation command
			try
            {
				String	parm  =	getParameter(env,"post_simulation_command");
				if (parm == null) 
				{
					parm = new String("");
				}

				powerflow_execution.setPostSimulationCommand(parm);
            }catch(Exception ex)
            {
            	missing_parameters.add("Missing parameter: post_simulation_command");
            } 
			
            //get checkbox parameter
			try
            {
				// This and the post-solver flag default to true, the opposite of the other
				// optional flags.
				String	parm  =	getParameter(env,"pre_solver_steps_checkbox");
				if (parm == null) 
				{
					parm = new String("true");						//default to using PowerFLOW Launcher for Pre-solver steps
				}
				
				boolean 	value =	parm.equals("true");
				powerflow_execution.setLaunchPrePowerFLOWSolverWithPowerFlowLauncherCheckbox(value);
            }catch(Exception ex)
            {
            	missing_parameters.add("Missing parameter: pre_solver_steps_checkbox");
            }

            //get checkbox parameter
			try
            {
				String	parm  =	getParameter(env,"post_solver_steps_checkbox");
				if (parm == null) 
				{
					parm = new String("true");						//default to running PowerFLOW Launcher for post-solver steps
				}
				
				boolean 	value =	parm.equals("true");
				powerflow_execution.setLaunchPostPowerFLOWSolverWithPowerFlowLauncherCheckbox(value);
            }catch(Exception ex)
            {
            	missing_parameters.add("Missing parameter: post_solver_steps_checkbox");
            }
            
            // Launch command resolution mirrors the tool paths above, but through a static
            // PowerFLOWPrefConfig lookup by launcher version.
            String	powerflow_launch_command	=	getParameter(env,"powerflow_launch_command");
            if (powerflow_launch_command == null)
            {
                String 	launcher_version_number =	getParameter(env,"powerflow_launcher_version");
                if (launcher_version_number != null)
                {
                	powerflow_launch_command	=	PowerFLOWPrefConfig.GetPowerFLOWLauncherCommand(launcher_version_number).toString();
                }
            }
            
            // When neither parameter yields a command the setter is skipped, leaving whatever
            // command the execution already holds.
            if (powerflow_launch_command != null)
            {
            	powerflow_execution.setPowerflowLaunchCommand(powerflow_launch_command);
            }

			//get launch command arguments parameter
			try
            {
				// Launch arguments and the seed file path are required; an absent variable is
				// added to missing_parameters.
				ScalarVariable 	parameter =	(ScalarVariable)(env.getContext().get("powerflow_launch_command_arguments"));
				String			powerflow_launch_command_arguments	= parameter.getValueObj().getAsString();
				powerflow_execution.setPowerflowLaunchCommandArguments(powerflow_launch_command_arguments); 
            }catch(Exception ex)
            {
            	missing_parameters.add("Missing parameter: powerflow_launch_command_arguments");
            }

			//get seed file path parameter
			try
            {
				ScalarVariable 	parameter =	(ScalarVariable)(env.getContext().get("seed_file_path"));
				String			file		= parameter.getValueObj().getAsString();
				powerflow_execution.setSeedFile(file); 
            }catch(Exception ex)
            {
            	missing_parameters.add("Missing parameter: seed_file_path");
            }

		 	// A run directory nested inside the model directory is reported alongside the missing
		 	// parameters, blocking the run.
		 	if (powerflow_support.is_directory_in(run_directory, model_directory))
		 	{
		 		missing_parameters.add("Run directory is under model directory.");
		 	}
		 	
			// Every collected problem is logged and thrown as one newline-joined message before
			// any design-space or tool work begins; for example, two absent checkboxes give a
			// two-line message.
			if (missing_parameters.size() > 0)
			 {
				StringBuffer msg = new StringBuffer();
				for (int i=0;i < missing_parameters.size();i++)
		 		{
		 			String	message 	= (String)missing_parameters.get(i);
		 			msg.append(message + "\n");
		 		}
				String	total_message = msg.toString();
				log.logError(total_message);
				throw new Exception(total_message);
			 }

			log.logInfo("Creating parameter values file.");

			//formats parameter values into the following format for powerflow_execution.setDesignSpaceValues:
			//ArrayList(Arrays.asList(entry_name,entry_value,"",variable_type));
			ArrayList<ArrayList<String>>  formatted_design_space_values =	new ArrayList<ArrayList<String>>();
			// Only context variables whose PowerFLOW Variable Type app data is powerdelta or
			// powercase become design-space rows; others, including those with no such data, are
			// ignored.
			Iterator it = env.getContext().getList().iterator();
			while (it.hasNext())
			{
				ArrayList<String>					formatted_parameter =	new ArrayList<String>();
				ScalarVariable 			parameter = (ScalarVariable) it.next();
				String 					variable_type 	= parameter.getAppData("PowerFLOW","Variable Type");
				
				log.logDebug("Test parameter " + parameter.getName() + " " + parameter.getAppData("PowerFLOW","Variable Type"));
				if (variable_type != null)
				{
					if (variable_type.equals("powerdelta") || variable_type.equals("powercase"))
					{
						String	parameter_type	=	parameter.getType();
						if (parameter_type.equals("com.elranex.datatype.Integer"))
						{
							// Each row is [name, value, "", variable type]; an Integer powercase
							// variable named mesh holding 4 gives ["mesh","4","","powercase"].
							formatted_parameter = new ArrayList<String>(Arrays.asList(parameter.getName(),String.valueOf(parameter.getValueObj().getAsInt()),"",variable_type));
						}
						else if (parameter_type.equals("com.elranex.datatype.Real"))
						{
							formatted_parameter = new ArrayList<String>(Arrays.asList(parameter.getName(),String.valueOf(parameter.getValueObj().getAsReal()),"",variable_type));
						}
						else if (parameter_type.equals("com.elranex.datatype.String"))
						{
							formatted_parameter = new ArrayList<String>(Arrays.asList(parameter.getName(),parameter.getValueObj().getAsString(),"",variable_type));
						}
						else if (parameter_type.equals("com.elranex.datatype.Bool"))
						{
							formatted_parameter = new ArrayList<String>(Arrays.asList(parameter.getName(),String.valueOf(parameter.getValueObj().getAsBoolean()),"",variable_type));
						}
						
						log.logDebug("Adding " + parameter.getName());
						// A variable whose type matches none of the four branches is still added,
						// as an empty row.
						formatted_design_space_values.add(formatted_parameter);
					}
				}
			}
			
			log.logDebug("Set design space values.");
			powerflow_execution.setDesignSpaceValues(formatted_design_space_values);

			//process coarse to fine
			String	coarse_case_file = ((ScalarVariable)(env.getContext().get("coarse_case_file"))).getValueObj().getAsString();
			String	fine_case_file = ((ScalarVariable)(env.getContext().get("fine_case_file"))).getValueObj().getAsString();
			boolean	coarse_to_fine_checkbox = ((ScalarVariable)(env.getContext().get("coarse_to_fine_checkbox"))).getValueObj().getAsString().toLowerCase().equals("true");
			powerflow_execution.setCoarseToFineSettings(coarse_to_fine_checkbox,coarse_case_file,fine_case_file);

			/* formatted_design_space_values now holds an arraylist of all the powerflowcase parameters */
			log.logDebug("execute()");
			// Runs the configured steps; an empty returned message means success, anything else is
			// treated as a failure below.
			String		message =	powerflow_execution.execute();

			//extract the response space values
			if (powerflow_execution.getResponseSpaceValues().size() > 0)
			{
				log.logDebug("Extract response space from array list.");
				extractResponseSpaceFromArrayList(powerflow_execution.getResponseSpaceValues(),env);
			}

			// An error message is thrown, so execute fails (the host logs it) and skips the
			// completion log line.
			if (!message.equals(""))
			{	
				throw new Exception(message);
			}
        }
        catch (Exception e)
        {
            // Every failure in this block, including the collected-parameter and response errors,
            // reaches the runtime as an RtException.
            throw new RtException(e);
        }

        // Logged only when execute returns normally.
        log.logDebug("Completed PowerFLOW Run " + Long.toString(run_number) + ", " + run_directory);
    }

	/**
     * Receive messages from the action listener.
     * Stops the execution on message types 1 and 2.
     *
     * @param message The {@link RuntimeMessage}
     */
    public void runtimeMessageReceived(RuntimeMessage message) throws RtException
    {
		if (message.getType() == 1 ||
			message.getType() == 2)
		{
			// Stops the same execution object that execute runs, which is why the listener is
			// registered in initialize.
			powerflow_execution.stop();
		}
    }
}
