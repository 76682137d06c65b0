/*
 * Runs a component's stored COM operations in order at job time. execute rebuilds each
 * "operationN" member into an Operation the same way the editor does, logs the count, and returns
 * with a warning if there are none. It opens one ComApplication per distinct COM object name and
 * reuses it from a map for later operations on that name. Each operation is then run as a property
 * get into a parameter, a method call with literal or parameter arguments, or a property set. The
 * first failure ends the run as an RtException, and the finally block quits every opened
 * application and releases shared resources.
 */
package com.elranex.component.com;

import com.elranex.common.i18n.IString;
import com.elranex.common.mstools.utils.ComApplication;
import com.elranex.component.com.gui.Main;
import com.elranex.component.excel.gui.Argument;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.runtime.AbstractComponent;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.runtime.StationEnv;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.ComponentParameterUtil;
import com.elranex.sdk.vars.ScalarVariable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * The runtime implementation of the COM component.
 */
public class COMRuntime extends AbstractComponent 
{
    private static final transient Class CLASS = COMRuntime.class;

    /**
     * {@inheritDoc}
     */
    public void execute( RuntimeEnv re ) throws RtException
    {
	    // Maps each COM object name to its open ComApplication for this call only, so finally can
	    // quit every object that was opened.
	    HashMap hmCOM = null;

	    Object oResult = null;
    	ComApplication app = null;
    	// Declared outside the try so the finally block can see whether any operations were
    	// loaded.
    	Vector v = new Vector(0,1);
	
	    try
	    {
    		hmCOM = new HashMap();
	    	AggregateVariable operations = (AggregateVariable)re.getPropertyByTag("operations");
		    // Members are fetched by the name "operation"+i up to the list size, which matches the
		    // gap-free numbering the editor writes.
		    for (int i=0; i < operations.getValueList().size(); i++) {
    			Operation oper = new Operation();
	    		AggregateVariable operationVar = (AggregateVariable)operations.getMember("operation"+i);
		    	// Set COMobject
			    oper.setCOMObject(
			    		((ScalarVariable)operationVar.getMember("comObject")).
			    				getValueObj().getAsString());
		    	// Set operation
			    oper.setOperation(
			    		((ScalarVariable)operationVar.getMember("operation")).
			    				getValueObj().getAsString());
		    	// Set property
			    oper.setProperty(
			    		((ScalarVariable)operationVar.getMember("property")).
			    				getValueObj().getAsString());
		    	// Set method/function
			    oper.setMethodOrFunction(
                        ((ScalarVariable)operationVar.getMember("methodOrFunction")).
			    				getValueObj().getAsString());
		    	// Set parameterReturnTo
			    oper.setParameterReturnTo(
                    ((ScalarVariable)operationVar.getMember("parameterReturnTo")).
                            getValueObj().getAsString());
                // Set parameterSetTo
                ScalarVariable sv = (ScalarVariable)operationVar.getMember("parameterSetTo");
                ScalarVariable isSetToParameterSV = (ScalarVariable)operationVar.getMember("isSetToParameter");
                oper.setParameterSetTo(sv.getValueObj().getAsString(), isSetToParameterSV.getValueObj().getAsBoolean());
		    	// Set arguments
			    AggregateVariable args = (AggregateVariable)operationVar.getMember("arguments");
			    for (int j=0; j < args.getValueList().size(); j++) {
			    	ArrayVariable arg = (ArrayVariable)args.getMember("argument"+j);
                    // Same case-insensitive "true" test as in the editor; any other text makes the
                    // argument a literal.
                    if (arg.getValueObj(1).getAsString().toLowerCase().equals("true"))
					    oper.addArgument(arg.getValueObj(0).getAsString(), true);
                    else
                        oper.addArgument(arg.getValueObj(0).getAsString(), false);
			    }
		        oper.setOperationSyntax();
		        v.add(oper);
		    }
	
		    SysLog.log(0,
		            new IString(CLASS,
		                    45376, // @# There are a total of {0,number} operations
		                    "There are a total of {0,number} operations",
		                    Integer.toString(v.size())));
	
		    // Returning here opens no COM object; finally still runs, but v is empty, so
		    // releaseResources is skipped.
		    if (v.size() == 0) {
		        SysLog.logWarn(new IString(CLASS,
		                63043, // @# Aborting COM execution - no operations specified
		                "Aborting COM execution - no operations specified"));
		        re.getJobLog().logWarn(new IString(CLASS,
		                63043, // @# Aborting COM execution - no operations specified
		                "Aborting COM execution - no operations specified"));
		        return;
		    }
    
		    for (int i = 0; i < v.size(); i++) {
		    	Operation oper = (Operation)v.elementAt(i);
		    	String co = oper.getCOMObject();
	            // Names are plain HashMap string keys, so two names that differ only in case, such
	            // as "A.B" and "a.b", open two separate instances.
	            if (!hmCOM.containsKey(co)) {
	                try {
	                    SysLog.log(0,
	                            new IString(CLASS,
	                                    93977, // @# Initializing object: {0}
	                                    "Initializing object: {0}",
	                                    co));
	                    app = new ComApplication(co);
	                    hmCOM.put(co, app);
	                }
	                catch (Exception e) {
	                    IString msg = new IString(CLASS,
	                    		52419, // @# Could not initialize object: {0}
	                    		"Could not initialize object: {0}",
	                    		co);
	
		                SysLog.log(3, e, msg);
	                    // The failure is logged at level 3 and rethrown; the outer RtException
	                    // handler passes it on unchanged, and finally quits the objects opened by
	                    // earlier operations.
	                    throw new RtException(e, msg);
	                }
	            }
	            else
	                app = (ComApplication)hmCOM.get(co);
	
	            String operation = oper.getOperation();
	            Context context = re.getContext();
                // Each kind matches either its saved name or its display name, so an operation
                // stored in either form runs: index 0 is get, 1 is call and 2 is set. An operation
                // matching none of them is skipped without any message.
                if (operation.equals(Main.operations[0]) ||
                        operation.equals(Main.operationsDisplay[0])) 
                {	   	
	                String parameterName = oper.getParameterReturnTo();
	                String key = oper.getProperty();
	                try {
	                    SysLog.log(0,
	                            new IString(CLASS,
                                        47638, // @# Getting value for parameter {0} from {1}
                                        "Getting value for parameter {0} from {1}",
	                                    new Object[] {parameterName, key}));
	                    // The property is read as a string and stored into the runtime parameter
	                    // found through the context; a missing parameter or one that is not scalar
	                    // throws and is reported by the handler below.
	                    String value = app.getPropertyAsString(key);
	                    ScalarVariable sVar = (ScalarVariable)
	                    		ComponentParameterUtil.getRtParameter(parameterName, context);
	                    // Set the new value to the parameter
	                    sVar.getValueObj().setValue(value);
	                }
	                catch (Exception e) {
	                    IString msg = new IString(CLASS,
	                    		94542, // @# Error setting parameter {0} from {1}
	                    		"Error setting parameter {0} from {1}",
	                    		new Object[] {parameterName, key});

	                    SysLog.log(3, e, msg);
	                    throw new RtException(e, msg);
	                }
	            }
                else if (operation.equals(Main.operations[1]) ||
                        operation.equals(Main.operationsDisplay[1])) 
                {	      	
	                String parameterName = oper.getParameterReturnTo();
					String methodOrFunction = oper.getMethodOrFunction();
	                try {
                        	Vector arguments = oper.getArguments();

                        	// Arguments are resolved in order, with parameter arguments replaced
                        	// by their current string value; for example a literal "x" followed by
                        	// parameter count holding 5 gives {"x", "5"}.
                        	Object[] parameterValuesAsString = new Object[arguments.size()];
                        	for (int a=0; a<arguments.size(); a++)
                        	{
                        		Argument current_argument = (Argument) arguments.elementAt(a);

                        		if (current_argument.isParameter())
                        		{
			                    	// Read the value of the named parameter
			                    	ScalarVariable sVar = (ScalarVariable)
			                    		ComponentParameterUtil.getRtParameter(current_argument.getValue(), context);
                        			parameterValuesAsString[a] = sVar.getValueObj().getAsString();
                        		}
                        		else
                        			parameterValuesAsString[a] = current_argument.getValue();
                        	}
                            SysLog.log(0,
                                    new IString(CLASS,
                                            48006, // @# Calling {0} with {1} arguments
                                            "Calling {0} with {1} arguments",
                                            new Object[] {methodOrFunction, Integer.toString(arguments.size())}));
                            String sResult = app.invokeAsString(methodOrFunction, parameterValuesAsString);

	                    // A blank or whitespace-only return parameter means the call's result is
	                    // discarded.
	                    if (!parameterName.trim().equals("")) {
	                        // Set the new value to the parameter
	                        ScalarVariable sVar = (ScalarVariable)
	                        		ComponentParameterUtil.getRtParameter(parameterName, context);
                    	    sVar.getValueObj().setValue(sResult);
	                    }
	                }
	                catch (Exception e) {
	                    IString msg = new IString(CLASS,
                                4487, // @# Error calling method/function {0} - either it does not exist or the arguments are invalid
                                "Error calling method/function {0} - either it does not exist or the arguments are invalid",
                                methodOrFunction);
	
	                    SysLog.log(3, e, msg);
	                    throw new RtException(e, msg);
	                }
	            }
                else if (operation.equals(Main.operations[2]) || 
                        operation.equals(Main.operationsDisplay[2])) 
                {	        	
					// This holds either a literal value or the name of a parameter, depending on
					// the flag read next.
					String value = oper.getParameterSetTo();
                    boolean isSetParameter = oper.isSetToParameter();
					String key = oper.getProperty();
                    // Starting empty means the error message below still has a value if the
                    // parameter lookup fails.
                    String strParam = "";
	                try {
                        // The value is either a literal or the name of a parameter to read it from
                        if (isSetParameter) {
                            strParam = ((ScalarVariable)ComponentParameterUtil.getRtParameter(value, context))
                                    .getValueObj().getAsString();
                        }
                        else {
                            strParam = value;
                        }                            
                        SysLog.log(0,
                            new IString(CLASS,
                                    59830, // @# Setting {0} to value of parameter {1}
                                    "Setting {0} to value of parameter {1}",
                                    new Object[]{key, strParam}));
                        app.setProperty(key, strParam);
	                }
	                catch (Exception e) {
                        IString msg = new IString(CLASS,
                            11878, // @# Error setting {0} to value of parameter {1}
                            "Error setting {0} to value of parameter {1}",
                            new Object[]{key, strParam});
	
	                    SysLog.log(3, e, msg);
	                    throw new RtException(e, msg);
	                }
	            }
	    	}
	    }
        catch (RtException rt) {
            // Rethrowing as-is keeps the specific message from the inner handlers; any other
            // error, such as a missing or wrongly typed member while loading, becomes the generic
            // failure below.
            throw rt;
        }
        catch (Exception e) {
            throw new RtException (e,
                    new IString (CLASS,
                            27339,      // @# Failure running COM component
                            "Failure running COM component"));
        }
        finally {
        	// Every object opened during this call is quit, whether the run succeeded or failed.
        	if (hmCOM != null) {
        		Iterator it = hmCOM.values().iterator();
        		while (it.hasNext())
        			((ComApplication)it.next()).quit();
        	}
            // Shared resources are released only when at least one operation was loaded, which
            // matches the early return that opens nothing.
            if (v.size() > 0)
				ComApplication.releaseResources();
        }
    }
    
    /**
     * The body is empty, so running the class directly does nothing.
     */
    public static void main(String[] arg) 
    {
    	
    }

    /**
     * {@inheritDoc}
     */
	public void destroy(StationEnv env) throws RtException
	{
	}
}
