package com.elranex.component.loop;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableUtil;

import java.util.List;

/**
 * Optional class to handle business logic for loop/subflow component.
 * 
 * The AbstractLoopHandler implements the LoopConstants if you need to get
 * at the constants that were defined for the loop component.
 * Of course, not all constants will make sense across all
 * loop components, so you should think carefully about that.
 * -----------------------------------------------------------------------------
 */
public abstract class AbstractLoopHandler implements LoopConstants
{
    /** Class used for message lookup */
    private final static transient Class CLASS = AbstractLoopHandler.class;
    /** The component */
    protected DtComponent              myComponent;

    /** Our model */
    protected MetaModel                metaModel;

    /* ----------------------------------------------------------- */
    /**
     * Initializes the handler with its component and the
     * component's model.
     * 
     * @param aComponent    component
     * @exception DtModelException on model error.
     */
    public void initialize( DtComponent aComponent ) throws DtModelException
    {
        // Subclasses read myComponent after this call. The validation helpers below treat a null
        // component as not hooked up and add nothing to the result list.
        myComponent = aComponent;

        // The model is taken once here, from the component passed in, and is not refreshed later.
        metaModel = myComponent.getMetaModel();

    }
    /* ----------------------------------------------------------- */
    /**
     * Additional validation of UI specific properties.
     * 
     * @param aResultList   Where the validation errors are put.
     * @exception SDKException on framework error.
     */
    public abstract void validate( List aResultList ) throws SDKException;


    /* ----------------------------------------------------------- */
    /**
     * This will be called when a variable is renamed.
     * 
     * @param aVar variable whose name has changed.
     * @param oldName previous name of the variable
     * @exception DtModelException on model error.
     * @exception VariableException on variable error
     */
    public abstract void variableNameChanged( DtVariable aVar,String oldName )
        throws DtModelException,VariableException;
    /* ----------------------------------------------------------- */
    /**
     * This will be called when a variable is deleted.
     * 
     * @param variableName old name of the deleted variable
     * @exception DtModelException on model error.
     * @exception VariableException on variable error
     */
    public abstract void variableDeleted
        ( String variableName ) throws DtModelException,VariableException;

    /* ----------------------------------------------------------- */
    /**
     * This will be called when the model is finished loading.
     * 
     * @exception SDKException on error
     */
    public void modelLoaded() throws SDKException {}

    /* ----------------------------------------------------------- */
    /**
     * Must make an estimate as to the number of times the subflows
     * will be run.
     * 
     * @return number of subflow runs
     * @exception SDKException on error
     */
    public abstract int getEstimatedSubflowRuns() throws SDKException;

    /* ----------------------------------------------------------- */
    /**
     * Get a variable's full path as a String.
     * 
     * @param aVar
     * @return string full name of variable
     * @exception DtModelException on model error.
     * @exception VariableException on variable error
     */
    protected String getName( DtVariable aVar )
      throws VariableException,DtModelException
    {
        // getChangedName inserts this string, so what it returns is the text written back when a
        // variable is renamed.
        return VariableUtil.getVariablePathAsString( aVar );
    }

    /* ----------------------------------------------------------- */
    /**
     * Starting with aWholeStr, replace aSubStr with the current
     * name of aVar (from getName().)
     * 
     * @param aVar variable whose name has changed.
     * @param aWholeStr string in which to look for the var's old name
     * @param aSubStr the old name of the var
     * @return string with the new name.
     * @exception DtModelException on model error.
     * @exception VariableException on variable error
     */
    protected String getChangedName(
                            DtVariable aVar, 
                            String aWholeStr,
                            String aSubStr) throws VariableException,DtModelException
    {
        /* ----- If the old variable name isn't in the string,
         *       the string is not changed
         */
        int refIndex = aWholeStr.indexOf( aSubStr );
        // Only the first occurrence is replaced. With aWholeStr "Px.a+Px.b", aSubStr "x" and new
        // name "y", the result is "Py.a+Px.b".
        if (refIndex < 0)
        {
            // Input without the old name is returned as it is, and the variable's name is not
            // looked up.
            return aWholeStr;
        }
        String newName = getName( aVar );

        StringBuffer strBuf = new StringBuffer( aWholeStr );

        // The replaced span is refIndex up to refIndex plus the old length. For "PEnv.W" with
        // aSubStr "Env" at index 1 and new name "Ctx", the result is "PCtx.W".
        strBuf.replace ( refIndex, refIndex+aSubStr.length(), newName );
        return strBuf.toString();
    }
    /* ----------------------------------------------------------- */
    /**
     * Returns true if the loop condition parameter has changed
     * such that the full name or part of the name is aName.
     * 
     * @param aName some variable name
     * @return boolean true if aName is used by the condition parm
     * @exception DtModelException on model error.
     * @exception VariableException on variable error
     */
    protected boolean condParamChanged(
                        String aName) throws DtModelException,VariableException
    {
        // conditionParam must be a scalar property. Its string value has its array indexes trimmed
        // before the comparison, so "Env.W[2]" is compared as "Env.W".
        String propVal = ((DtScalarVariable)myComponent.getPropertyByTag("conditionParam"))
                            .getValueObj().getAsString();

        
        /* ----- Strip array references  -----*/
        propVal = VariableUtil.trimArrayIndexesFromName(propVal); 
        
        /* ----- If the full names match, yes, the condParm has changed --- */
        if (propVal != null && propVal.equals(aName))
        {
            return true;
        }
        else if (propVal != null && propVal.indexOf(aName+".") == 0)
        {
            // A prefix counts only when a dot follows aName at the very start. So "Env" matches
            // "Env.W" but not "EnvX.W".
            return true;
        }

        // A null property value also ends here.
        return false;
    }
    /* ----------------------------------------------------------- */
    /**
     * Returns true if the variable name is found in the string
     * as a parameter reference.
     * 
     * @param aStr any string
     * @param aVarName the name to look for
     * @return true if aVarName is found.
     */
    protected boolean isVarUsed( String aStr, String aVarName )
    {
        /* ----- If aVarName doesn't occur in the string, return false -----*/
        if (aStr.indexOf( "P" + aVarName ) == -1)
        {
          return false;    
        }
        
        // An aStr exactly one character longer than the name is taken as "P" plus the bare name,
        // e.g. "PW" for "W".
        if (aStr.length() == aVarName.length() + 1)
        {
            return true;
        }
        
        /* ----- If aVarName has a . or [ following the
         *       name, then this is it.
         */
        char sepChar = aStr.charAt(aVarName.length() + 1 );
        // A separator right after "P" plus the name marks the variable itself or one of its
        // members or elements. "PW.x" and "PW[0]" count; "PWx" does not.
        if ( sepChar == '.' || sepChar == '[' )
        {
            return true;
        }
        
        return false;
    }
    /* ----------------------------------------------------------- */
    /**
     * Validates the value of a property, which must be either a
     * reference to a parameter of an allowable type or a constant
     * of an allowable type.
     * 
     * @param aPropertyTag tag name of the property with the parameter name 
     * @param aCheckNameLeadingP does the name need to start with the parm ref char?
     * @param aAllowableTypes the allowable types for the object, eg
     *                         {"com.elranex.datatype.String"} 
     * @param aResultList results go here
     * @exception SDKException on framework error.
     */
    protected void validateProperty(
                        String aPropertyTag, 
                        boolean aCheckNameLeadingP,
                        String[] aAllowableTypes,
                        List aResultList ) throws SDKException
    {
        if ( myComponent == null )
        {
            return; // component not hooked up yet.
        }
        
        /* ----- Get the property value ----- */
        String propVal = null;
        try
        {
            // The property must exist and be a scalar. A missing property or another type ends in
            // the catch below.
            propVal = ((DtScalarVariable)myComponent.getPropertyByTag(aPropertyTag))
                            .getValueObj().getAsString();
        }
        catch (Exception ex)
        {
            // A property that cannot be read is rethrown rather than added to aResultList. Only
            // checkValue reports into the list.
            throw new SDKException( ex, 
                    new IString(  CLASS,16335,
                                "Cannot get value of property \"{0}\"",
                                 aPropertyTag ));
        }
        
        // The scalar returned by checkValue is not used here. Only the entries it adds to
        // aResultList matter.
        checkValue( propVal, aCheckNameLeadingP, aAllowableTypes, aResultList );

    }
    
    /* ----------------------------------------------------------- */
    /**
     * Checks a parameter reference or constant against the allowable
     * types. Errors are added to aResultList.
     * 
     * @return the referenced scalar if it is of an allowable type, else null
     * @exception SDKException on framework error.
     */
    protected ScalarVariable checkValue( 
                        String referName,
                        boolean aCheckNameLeadingP,
                        String[] aAllowableTypes,
                        List aResultList ) throws SDKException
    {
    	// Without a component nothing is checked and no entry is added.
    	if ( myComponent == null )
        {
    		return null; // no component
        }
    	
    	Variable parmVar = null;
        String objType  = null;
        
        /* ----- If there is no name at all, that is always OK
         *       (the user can type it later.)
         *       If the name must start with 'P' and does not,
         *       it is treated as a constant.
         */
        try
        {
            if ( referName == null || referName.equals( "" ) )
            {
                return null;
            }
            else if ( !aCheckNameLeadingP || referName.startsWith( "P" ) )
            {
                // The constant branch below is reached only when aCheckNameLeadingP is true and
                // the name lacks the 'P'. With the flag false, every name is looked up as a
                // parameter.
                if ( aCheckNameLeadingP )
                {
                    /* ----- Get rid of the P at the front ----- */
                    referName = new String( referName.substring(1) );
                }
                // A failed lookup throws and is reported by the catch at the bottom as "cannot be
                // found".
                parmVar = VariableUtil.findVariable( myComponent, referName );

                objType = parmVar.getType();

                // An empty type string is treated as a non-scalar parameter and is rejected before
                // the type list is consulted.
                if (objType.equals( "" ))
                {
                    aResultList.add(new ValidationResult(
                                    3,
                                    myComponent, 
                                    new IString(  CLASS,14004,
                                                "Parameter \"{0}\" is not allowed - only scalars can be used",
                                                 referName),
                                    this));
                    return null;
                }

                /* ----- Make sure type is in the list ----- */
                for ( int i=0; i < aAllowableTypes.length; i++)
                {
                    // Types are compared as exact strings, such as "com.elranex.datatype.Real".
                    // The variable is returned only on a match.
                    if ( objType.equals( aAllowableTypes[i]) )
                    {
                        return (ScalarVariable)parmVar;
                    }
                }
                /* ----- Didn't find it? That's wrong ----- */
                aResultList.add(new ValidationResult(
                        3,
                        myComponent, 
                        new IString(  CLASS,55435,
                                    "Parameter \"{0}\" of type \"{1}\" is not allowed",
                                     new Object[]{referName,objType} ),
                        this));
                
            } /* -- end if in the format P<name> -- */
            else
            {
                /* ----- It's a parm reference but didn't start with
                 *       P, so it must be a constant reference.
                 */
                referName = new String( referName.substring(1) );
                
                /* ----- Is it in the list? ----- */
                for ( int i=0; i < aAllowableTypes.length; i++)
                {
                    /* ----- Real ? ----- */
                    if ( aAllowableTypes[i].equals( "com.elranex.datatype.Real" ) ) 
                    {
                        /* ----- Do we have a double? ----- */
                        try
                        {
                            // The first character, whatever it is, was dropped above, so "C2.5" is
                            // tested as "2.5". Anything Double.parseDouble accepts passes,
                            // including "1e3" and "NaN".
                            Double.parseDouble( referName );
                            // A valid constant returns null, the same as an empty name or an
                            // error. The return value alone never tells these cases apart.
                            return null;    
                        }
                        catch (Exception ex)
                        {
                             /* ----- This isn't an acceptable double -------*/
                        }
                    }
                    else if ( aAllowableTypes[i].equals( "com.elranex.datatype.Integer" ) )
                    {
                        /* ----- Do we have an integer? ----- */
                        try
                        {
                            // Integer constants are parsed as long, so the accepted range is the
                            // 64-bit one; "C3000000000" passes.
                            Long.parseLong( referName );
                            return null;    
                        }
                        catch (Exception ex)
                        {
                             /* ----- This isn't an acceptable long  -------*/
                        }
                    }
                    else if ( aAllowableTypes[i].equals( "com.elranex.datatype.Bool" ) )
                    {
                        // Only lowercase "true" and "false" are accepted as Bool constants.
                        if ( referName.equals( "true" ) || referName.equals( "false" ) )
                        {
                            return null;
                        }
                    }
                    else if ( aAllowableTypes[i].equals( "com.elranex.datatype.String" ) )
                    {
                        /* ----- Is always true ----- */
                        return null;
                    } 
                }
                /* ----- Didn't find it? That's wrong ----- */
                aResultList.add(new ValidationResult(
                        3,
                        myComponent, 
                        new IString(  CLASS,23224,
                                    "Constant \"{0}\" is not allowed",
                                     referName ),
                        this));
            } /* ----- end if is P-form ----- */
        } 
        catch (Exception ex)
        {
            // Any exception from the block above lands here. A failed lookup, a failed cast to
            // ScalarVariable and other errors all yield this one message.
            aResultList.add(new ValidationResult(
                    3,
                    myComponent, 
                    new IString(  CLASS,19214,
                                "Parameter \"{0}\" cannot be found",
                                 referName ),
                    this));
        }
        
        return null;
    }
    /* ----------------------------------------------------------- */
    /**
     * Finds a variable used as a property parameter for our component.
     * Returns null if any error is found.
     * Each error that is found is added to aResultList.
     * 
     * @param aPropertyTag tag name of the property with the parameter name 
     * @param aCheckNameLeadingP does the name need to start with the parm ref char?
     * @param aResultList results go here
     * @return the loop variable if there was no error, else null if any error.
     * @exception SDKException on framework error.
     */
    protected Variable findPropertyParameter(
                        String aPropertyTag, 
                        boolean aCheckNameLeadingP,
                        List aResultList ) throws SDKException
    {
        /* ----- If the component isn't hooked up yet, nothing to do ----*/
        if ( myComponent == null )
        {
            // Without a component nothing is looked up and no entry is added.
            return null;
        }
        /* ----- Get the property value ----- */
        String propVal = null;
        try
        {
            // A property that cannot be read is rethrown, not added to aResultList.
            propVal = ((DtScalarVariable)myComponent.getPropertyByTag(aPropertyTag))
                            .getValueObj().getAsString();
        }
        catch (Exception ex)
        {
            throw new SDKException( ex, 
                    new IString(  CLASS,16335,
                                "Cannot get value of property \"{0}\"",
                                 aPropertyTag ));
        }
        
        /* ----- Get the VarItem from the model ----- */
        ScalarVariable scalar = null;
        com.elranex.sdk.vars.Variable parmVar = null;
        try
        {
            // An empty value is accepted silently, with no entry in aResultList.
            if ( propVal == null || propVal.equals( "" ) )
            {
                return null; // no parameter specified
            }
            
            /* ----- If the name must start with 'P' and does not,
             *       it is a constant and no parameter is looked up.
             */
            if ( (!aCheckNameLeadingP || propVal.startsWith( "P" ))  )
            {
                // With the flag set and no leading 'P', parmVar stays null. The cast below then
                // yields null without an entry, so a constant also returns null.
                if ( aCheckNameLeadingP )
                {
                    /* ----- Get rid of the P at the front ----- */
                    propVal = new String( propVal.substring(1) );
                }
                parmVar = VariableUtil.findVariable( myComponent, propVal );
   
            }
        } 
        catch (Exception ex)
        {
            // After a failed lookup parmVar is still null. The method goes on and returns null
            // without adding a second entry.
            aResultList.add(new ValidationResult(
                    3,
                    myComponent, 
                    new IString(  CLASS,24614, // Parameter used in Loop cannot be found
                                "Parameter \"{0}\" used in Loop cannot be found",
                                 propVal ),
                    this));
        }
        
        try
        {
            // Casting null succeeds. Only a non-null variable that is not a ScalarVariable reaches
            // the catch.
            scalar = (ScalarVariable)parmVar;
        }
        catch (ClassCastException cex)
        {
            /* ----- Not a scalar ----- */
            aResultList.add(new ValidationResult(
                    3,
                    myComponent, 
                    new IString(  CLASS,49852, // Parameter "{0}" used in Loop is not allowed - only scalars can be used
                                "Parameter \"{0}\" used in Loop is not allowed - only scalars can be used",
                                 propVal ),
                    this));
            return null;
        }
        
        return scalar;
    }


}
