package com.elranex.component.SFE;

import com.elranex.sdk.component.PluginRuntime;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.runtime.Component;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.runtime.StationEnv;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.VariableCollection;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

/**
 * Component Executor for SFE component
 */

public class SFEExecutor implements Component
{  
  private final static transient Class CLASS = SFEExecutor.class;
  private File inputFile = null;

  /**
   * Called when workflow execution begins, use this method to perform one time component 
   * initialization.  The plugins used by this component are not available at this point.
   * 
   * @param stationEnv environment with the component's parent.
   */
  @Override
  public void initialize(StationEnv stationEnv) throws RtException
  {    
  }

  /**
   * Called just once, before the first call to execute.  At the time this method is called,
   * the plugins used by this component are available.
   */
  @Override
  public void configEnvironment(RuntimeEnv env) throws RtException
  {
  }

  /**
   * Called at the end of workflow execution, use this method to perform one time 
   * component destruction.
   * 
   * @param stationEnv environment with the component's parent.
   */
  @Override
  public void destroy(StationEnv stationEnv) throws RtException
  {
  }

  /**
   * Called prior to the components first execution, allowing the 
   * component to perform one-time setup requiring plugin runtime.
   */
  @Override
  public void preExecute(RuntimeEnv env) throws RtException
  {
	  try {
		  // Resolves the local file behind the "macFile" variable once per run; every execute call
		  // writes its commands to this same file.
		  inputFile = ((FileValueType) env.getContext()
		          .getScalar("macFile").getValueObj()).getLocalFile();
				  
		 try 
        {
			  // This creates the file only when it is absent. An existing file is left untouched
			  // here, and FileWriter empties it later in execute.
			  inputFile.createNewFile();
		} 
        catch (IOException e) 
        {
			e.printStackTrace();
		}
	} catch (VariableException e) {
		e.printStackTrace();
		throw new RtException(ResMgr.getMessage(CLASS, 0, "ERROR: Could not resolve the macro file."));
	}
  }

  /**
   * Executes the component.
   *
   * @param env the component runtime environment that provides access to plugins, context variables,
   *            properties, output streams and input streams
   * 
   * @throws RtException - thrown to indicate that an Run Time error has occurred.
   */
  @Override
  public void execute(RuntimeEnv env) throws RtException 
  {  
	  Context context = env.getContext();
	  try {
		  // Every line written below starts with this prefix.
		  String macroPrefix = ((ScalarVariable)env.getProperty("macroPrefix")).getValueObj().getAsString();
		  // input parameters (mode 1) that are not files
		  Iterator iterator = VariableUtil.filterNotType( VariableUtil.filterMode( context.getParameterList(), 1 ),
		      "com.elranex.datatype.File" ).iterator();
		    
		  	// FileWriter is opened without append, so each execution replaces the whole file
		  	// rather than adding to it.
		  	PrintWriter printWriter = new PrintWriter(new FileWriter(inputFile));
		  	// The header line always comes first, ahead of the parameter lines.
		  	try {
		  	printWriter.println(macroPrefix + ".DESMOD[%HIST] ADD");
		  	
		    // One line per non-file input parameter. For example, prefix "M", parameter "x" and
		    // value "2.5" give: M.DESMOD[x][%PARA] SET (2.5)
		    while( iterator.hasNext() )
		    {
		      ScalarVariable var = (ScalarVariable)iterator.next();
		      String name = var.getName();
		      String value = var.getValueObj().getAsString();
		      printWriter.println(macroPrefix + ".DESMOD[" + name + "][%PARA] SET (" + value + ")" );
		    }
		  	// The writer is closed before the plugin runs, so the command sees the complete file.
		  	printWriter.flush();
		  	} finally {
		  	printWriter.close();
		  	}
		  	try
		    {
		      PluginRuntime oscmd = (PluginRuntime)env.getPlugin("oscmd");
		      // The plugin gets a clone of the context, not the live one.
		      oscmd.execute("oscmd",(VariableCollection)env.getContext().clone(),null);
		    } catch(Exception e) {
		      // Any failure in the plugin is reported as a single RtException.
		      throw new RtException(ResMgr.getMessage(CLASS, 0, "ERROR: Could not execute command."));
		    }
	  } catch (IOException e) {
		  e.printStackTrace();
		  throw new RtException(ResMgr.getMessage(CLASS, 0, "ERROR: Could not execute command."));
	  } catch (VariableException e) {
		  e.printStackTrace();
		  throw new RtException(ResMgr.getMessage(CLASS, 0, "ERROR: Could not execute command."));
	  }
  }

  /**
   * Called after the component has completed and its results have been evaluated.
   * 
   */
  @Override
  public void postExecute(RuntimeEnv env) throws RtException
  {
  }
}
