package com.elranex.component.loop;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RtUtils;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.VarElementNotFoundException;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableUtil;

/**
 * Partial implementation of a LoopType.
 * ------------------------------------------------------------------------
 */
public abstract class AbstractLoopType implements LoopType 
{
    private static final transient Class CLASS = AbstractLoopType.class;
	/** The runtime */
    protected RuntimeEnv runtime   = null;
    /** Our model */
    protected MetaModel  metaModel = null;
    
    /** A special parameter that is a "loop control" may be listed
     * in the conditionParam property.  It is null if the property
     * is empty.
     */
    protected String iterParameter = null;
    
	
	/**
	 * Stores the runtime and its model and reads the loop
	 * control parameter from the conditionParam property.
	 * -------------------------------------------------------------
	 * @param aRuntime
	 * @throws RtException
	 */
	public void initialize( RuntimeEnv aRuntime ) throws RtException,VariableException
	{
		runtime   = aRuntime;
		metaModel = runtime.getMetaModel();
		try
		{
		    // conditionParam is read once here. iterParameter does not follow later changes to the
		    // property.
		    iterParameter = runtime.getScalarPropertyByTag( "conditionParam" )
		                    .getValueObj().getAsString();
		    
		    /* ----- If it's empty, the string must be discarded ----*/
		    if ( iterParameter != null && iterParameter.equals( "" ) )
		    {
		        // Turning "" into null lets subclasses test iterParameter with a single null
		        // check.
		        iterParameter = null;
		    }
		}
		catch (VariableException vex)
		{
		    // A property that cannot be read is treated the same as an empty one: there is no loop
		    // control parameter.
		    iterParameter = null;
		}
	}
	/* ------------------------------------------------------------------------ */
    /**
	 * Default implementation to base the runtime state entirely on the
	 * sequential property. If it's true, the loop will be run sequential.
	 * 
	 * @return runSequential, the runtime state.
	 * @throws RtException
	 */
	public boolean isRunSequential() throws RtException
	{
        try
        {
            // The property is read on every call, so a change to "sequential" takes effect on the
            // next query.
            return runtime.getScalarPropertyByTag( "sequential" )
                       .getValueObj().getAsBoolean();
        }
        catch (VariableException vex)
        {
            // The VariableException is kept as the cause, and its message is reused.
            throw new RtException( vex, vex.getMessage() );
        }
	}


	/**
	 * Default version does nothing.
	 * ------------------------------------------------------------------------
	 * @param aLoopContext
	 * @throws VariableException
	 * @throws RtException
	 */
	public void applyNext( Context aLoopContext ) 
		throws VariableException, RtException
	{
	}


	/**
	 * Default version does nothing.
	 * ------------------------------------------------------------------------
	 * @param aLoopContext
	 * @param parallel
	 * @throws VariableException
	 */
	public void postProcess( Context aLoopContext, boolean parallel ) 
		throws VariableException
	{
	}


	/**
	 * Default version maps the loop context out to the parent context
	 * ------------------------------------------------------------------------
	 * @param loopContext
	 * @throws VariableException
	 * @throws RtException
	 */
	public void handleLastParallelRun( Context loopContext )
	 throws RtException, VariableException
	{
		// The runtime's context is the parent. mapContext receives it first and the loop context
		// second.
		Context parentContext = runtime.getContext();
		RtUtils.mapContext( parentContext, loopContext );
	}


	/**
	 * Releases the runtime and model references.
	 */
	public void disposeNow()
	{
		// After this, runtime is null and any inherited method that uses it throws
		// NullPointerException, so this must be the last call.
		runtime   = null;
		metaModel = null;
	}


    /**
     * Looks up a variable in the loop context by a simple or
     * dotted name.
     * -------------------------------------------------------------
     * @param aLoopContext
     * @param aVarName
     * @return the variable
     * @exception VariableException
     */
    protected Variable getVariable( Context aLoopContext, String aVarName ) throws VariableException
    {
        /* ----- If this is one of the aggregates, handle it first
         *       if looks like P-Loop_0.Object.moom
         */
        Variable var = null;
        Object   envStr = null;
        // For "Env.Obj.W", "Env" is fetched with getAggregate, "Obj" as a member of Env, and "W"
        // as a member of Obj. Every segment but the last must be an AggregateVariable, or the cast
        // fails. A name without a dot goes straight to get().
        while ( aVarName.indexOf ( "." ) != -1 )
        {
            envStr = new String( aVarName.substring( 0, aVarName.indexOf( "." ) ) );
            aVarName   = new String( aVarName.substring( aVarName.indexOf( "." )+1 ) );
            if ( var == null )
            {
                var = aLoopContext.getAggregate( (String)envStr );
            }
            else
            {
                var = ((AggregateVariable)var).getMember( (String)envStr );
            }
        }
        
        /* ----- Now, the remainder must be in the aggregate ----- */
        if ( var == null )
        {
            var = aLoopContext.get( aVarName );
        }
        else
        {
            var = ((AggregateVariable)var).getMember( aVarName );
        }
            
        return var;
    }
    
    /**
     * If aStr is a scalar parm, get the value.  
     * Otherwise return the constant value starting at
     * the char after the C.
     * -------------------------------------------------------------
     * @param aLoopContext
     * @param aStr  
     * @return String value of parameter or the constant
     * @exception VariableException
     * @exception RtException
     */
    protected String getValue ( Context aLoopContext, String aStr ) throws VariableException,RtException
    {
        if ( aStr.startsWith( "C" ) )
        {
            // "C42" returns "42". The constant is returned as text, with no type check.
            return aStr.substring( 1 );
        }

        /* ----- Get the variable ----- */
        Variable var = null;
        // Any prefix other than 'C' is dropped as the parameter marker. The first character is
        // removed without checking that it is 'P'.
        try
        {
            /* ----- Skip the P -- if it is a-ok ----- */
            var = VariableUtil.findVariable( aLoopContext, aStr.substring( 1 ) );
        } 
        catch (Exception ex)
        {
            // A failure of any kind during the lookup becomes an RtException that names the
            // parameter.
            throw new RtException( ex, new IString( CLASS, 19214, "Parameter \"{0}\" cannot be found", 
                                                 aStr.substring( 1 ) ) );

        }
        
        /* ----- Must be a scalar ----*/
        if ( var.getStructure() == 1 )
        {
            // Only structure 1 is read here. Anything else falls through to the exception below.
            return ((ScalarVariable)var).getValueObj().getAsString();
        }
        
        throw new RtException( new IString( CLASS, 5561, "Non-scalar parameter \"{0}\" cannot be used as the value",
                                            aStr.substring( 1 ) ) );
    }
    /** --------------------------------------------------------
     *  Update the value of the named variable in the context; no-op if not found in the
     *  context.
     * 
     * @param aLoopContext - the Loop context
     * @param aVarName  - may be a simple name like "W" or a compound name
     *                    like "envName.W"; the compound name may have [] like
     *                    "env.W.Array[1][2]"
     *                    
     * @param aValue - the value to set in the variable. Assumes that the variable is
     *                 a Scalar.
     * 
     * -------------------------------------------------------------------------------------
     */
    protected void setVariableValue ( Context aLoopContext, String aVarName, String aValue )
                    throws VariableException,RtException
    {
       // Only VarElementNotFoundException is swallowed. RtExceptions thrown inside this block and
       // other VariableExceptions still reach the caller.
       try
       {
           /* ----- We must be able to find the variable.  This will throw
            *       an exception if not
            */
           Variable var = VariableUtil.findVariable( aLoopContext, aVarName );
           
           // aValue is handed over as a string for the value object to convert. A rejected
           // conversion is rethrown together with the value and the parameter name.
           if ( var.getStructure() == 1 )
           {

               try 
               {
                   ((ScalarVariable)var).getValueObj().setValue( aValue );
               }
               catch (Exception ex)
               {
                   throw new RtException( ex, new IString( CLASS, 84474, 
                                                           "Cannot set value \"{0}\" for parameter \"{1}\"",
                                                           new Object[] { aValue, var.getName() } ) );
               }
           }
           else
           {
               throw new RtException( new IString( CLASS, 466, 
                                                   "Cannot set value \"{0}\" for parameter \"{1}\"  - parameter must be a scalar",
                                                   new Object[] { aValue, var.getName() } ) );
           }

       }
       catch ( VarElementNotFoundException ex )
       {
           /* ----- The variable did not exist ------*/
           return;
       }
    }
}
