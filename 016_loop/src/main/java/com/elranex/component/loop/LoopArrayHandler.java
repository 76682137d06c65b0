package com.elranex.component.loop;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.validation.Fixable;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.VarElementNotFoundException;
import com.elranex.sdk.vars.VariableCollection;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;
import com.elranex.sdk.vars.VariableUtil;

import java.util.List;

/**
 * Handler for a for-array loop. "array mappings" is a table with three columns per row, and column
 * 0 names an array variable. "array count" holds "C<int>", "P<name>" or is empty.
 */
public class LoopArrayHandler extends AbstractLoopHandler
{
    private static final transient Class CLASS  = LoopArrayHandler.class;

    private DtArrayVariable              mappingProperty;

    public LoopArrayHandler(){
    	super();
    }

    public void initialize( DtComponent aComponent ) throws DtModelException
    {
        super.initialize( aComponent );

        // The mapping property must be a DtArrayVariable; any other type fails the cast here.
        mappingProperty = (DtArrayVariable)aComponent.getPropertyByTag( "array mappings" );
    }

    /* ----------------------------------------------------------- */
    /**
     * Additional validation of UI specific properties.
     * 
     * @param aResultList Where the validation errors are put.
     */
    public void validate( List aResultList ) throws SDKException
    {
        try
        {
            validate( aResultList, myComponent, mappingProperty );
        }
        catch (Exception ex)
        {
            // Any exception from the static check is wrapped, with its message, into an
            // SDKException.
            throw new SDKException( ex, new IString( CLASS, 39569, "Unable to validate component: {0}", ex.getMessage() ) );
        }
    }

    /** -------------------------------------------------------------
     * Static so that metamodel can invoke as well. 
     * Validate the mapping property
     * -------------------------------------------------------------
     * @param aResultList
     * @param aComponent
     * @param aProperty
     * @throws VariableException
     * @throws DtModelException
     */
    public static void validate( List             aResultList, 
    		                     DtComponent      aComponent, 
    		                     DtArrayVariable aProperty )
       throws VariableException, DtModelException
    {
        int[] dims = aProperty.getDimSize();
        // dims[0] is the row count and dims[1] the column count. A table that is not N x 3 with N
        // >= 1 is reported once and not checked further. This includes the 1 x 1 table that
        // variableDeleted leaves after removing every row.
        if ( dims[0] < 1 || dims[1] != 3 )
        {
        	/* ------- No mapping rows, or the table does not have
        	 *         the three mapping columns.
			 */
            aResultList.add( new ValidationResult( 2, aComponent,
                                                   new IString( CLASS, 83201, 
                                                                "No mappings are defined for a For Array loop." ),
                                                   aProperty ) );
            return;
        }
        else
        {
        	
        	// rowSizes holds one array size per row, -1 where the size cannot be determined, and
        	// feeds validateArraySizes.
        	int[] rowSizes = new int[ dims[0] ];

            /* ------- For each mapping line, is it legal? Get the size -------*/
        	VariableCollection envModel = aComponent.getParameterVarCollection();
            for ( int i=0; i < dims[0]; i++ )
            {
            	rowSizes[i] = LoopArrayMapping.validate( aResultList, aComponent, envModel, aProperty, i );
            }
            
            /* ----- Does the array count seem reasonable? ---- */
            int count = validateConstIntOrVarValue( 
            				aResultList, 
            				aComponent, 
            				aComponent.getPropertyVarCollection().getScalarByTag( "array count" ) );
            
            /* ----- Check that the arrays are not too small ----*/
            validateArraySizes( aResultList, aComponent, rowSizes, count );
        }
    }
    /**
     * Validate the "count" variable, similar to what the Loop Contol Var does.
     * 
     * @param aResultList
     * @param aComponent
     * @param var the count property
     * @return count in a valid form for future validation;
     * <ul>
     *   <li> -2 = no count was declared  </li>    
     *   <li> -1 = some error was found   </li>
     * </ul>
     * @throws VariableException
     */
    private static int validateConstIntOrVarValue(
                            List aResultList,
                            DtComponent aComponent, 
                            ScalarVariable var)
    		throws VariableException 
    {
    	String conditionValue = var.getValueObj().getAsString();
    	// An empty count returns -2, distinct from the -1 error code. Both are negative, and
    	// validateArraySizes treats any negative count as unknown.
    	if (conditionValue.length() == 0 ){
    		return -2;
    	}
    	
    	if (conditionValue.startsWith( "C" ))
    	{
    		int count = -1;
    		
    		try
    		{
        		count = Integer.parseInt( conditionValue.substring( 1 ) );
        		// A negative constant is reported but still returned: "C-1" gives -1 and "C-3"
        		// gives -3. The size check then treats the count as unknown.
        		if ( count < 0 )
        		{
        			/* ----- Not allowed ----- */
        			aResultList.add(new ValidationResult(
                                    3,
                                    aComponent, 
                                    new IString(  CLASS,55448,
                                            "Number of iterations is a negative constant." ),
                                    var) );
        		}
        		else if ( count == 0 )
        		{
        			/* ----- Loop will never run ----- */
        			aResultList.add( new ValidationResult(
                                    2,
                                    aComponent,
                                    new IString( CLASS, 4477, 
                                                 "Number of iterations is the constant 0.  The loop will not execute." ),
                                    var) );
        		}
    		}
    		catch ( NumberFormatException ex )
        	{
        		// A malformed constant such as "Cabc" gives -1.
        		aResultList.add( new ValidationResult( 4,
        				aComponent,
        				new IString(  CLASS, 23639, "Corrupted constant \"{0}\" in property {1}", 
        					new Object[]{ conditionValue, var.getName() } ),
        				var ) );
        		return -1;
        	}
        	
        	return count;
    	}
    	
    	if (conditionValue.startsWith( "P" ))
    	{
    		String name = conditionValue.substring( 1 );
    		
    		/* ----- Resolve the reference, which may
    		 *       contain array indexes.
    		 */    	
    		VariableReference varRef = null;
    		try
    		{
    			varRef = new VariableReference( aComponent, name);
    		}
    		catch (VarElementNotFoundException ex)
    		{
    			/* ----- This condition variable is not in our component ---- */
        		aResultList.add(new ValidationResult(
                    3,
                    aComponent, 
                    new IString(  CLASS,12092,
                                "Loop limit variable {0} does not exist.",
                                name ),
                    var));
        		return -1;
    		}
    		
    		// A reference that does not resolve to structure 1 is rejected with -1.
    		if ( varRef.getStructure() != 1 )
    		{
    			/* ----- Didn't get a variable, or isn't a scalar ----- */
    			aResultList.add(new ValidationResult(
                        3,
                        aComponent, 
                        new IString(  CLASS,77443,
                                    "Loop limit variable {0} must be a scalar or array element.",
                                    name ),
                        var));
    			return -1;
    		}
    		
    		/* ----- Get the scalar version ----- */
    		int count = -1;
    		
    		try
    		{

        		// Negative and zero counts are returned unchanged. Their messages allow for the
        		// value changing at runtime.
        		count = (int)varRef.getValueObj().getAsInt();
        		if ( count < 0 )
        		{
        			/* ----- Loop will not run unless this changes ----- */
        			aResultList.add( new ValidationResult( 
        					2,
        					aComponent, 
        					new IString( CLASS, 42357, 
        								"Number of iterations is negative.  The loop will not execute unless this changes at runtime." ),
        					var) );
        		}
        		else if ( count == 0 )
        		{
        			/* ----- Loop will never run ----- */
        			aResultList.add(new ValidationResult(
                                    1,
                                    aComponent,
                                    new IString(  CLASS,72688,
                                            "Number of iterations is 0.  The loop will not execute unless this changes at runtime." ),
                                    var) );
        		}
    		}
    		catch ( VariableException ex )
        	{
        		// The stored text is read again so that the message shows what failed to convert.
        		aResultList.add( new ValidationResult( 
        				3,
        				aComponent,
        				new IString( CLASS, 58910, "Loop limit is not an integer: {0}",
        					varRef.getValueObj().getAsString() ),
        				var ) );
        		/* ----- Not an integer ----- */
        		return -1;
        	}
    		
            return count;
    	}  
    	
    	/* ----- Are any cases valid?  Don't think so ----*/
    	aResultList.add( new ValidationResult( 
					4, 
					aComponent, 
					new IString( CLASS, 85523, "Property {0} is corrupted.", 
							var.getName() ), 
					var ) );
	
		// A non-empty value that starts with neither 'C' nor 'P' is reported as corrupted and
		// gives -1.
		return -1;
    }
    /**
     * Validate the sizes of the arrays that are used in the mappings.
     * Arrays must be at least as big as the iteration count.
     * This is best-effort, if errors are found, the errors are added
     * to aResultList
     * 
     * @param aResultList
     * @param aComponent
	 * @param rowSizes An array of integers containing the sizes of the
     *                 arrays used in the mapping.  -1 indicates unable
     *                 to determine the array size; iff all array sizes are
     *                 -1, an error will not be generated.
     * @param iterations The number of iterations,
     *                   (may be -1, meaning that we don't know
     *                    how many times the loop will run_
     */
    private static void validateArraySizes( 
            List        aResultList,
            DtComponent aComponent,
            int[]       rowSizes,
            int         iterations )
    {
    	// There is at least one row here, since validate returns early otherwise. With a single
    	// row, only a known count above a known size is reported: count 10 with size 6 offers a
    	// resize to 10.
    	if ( rowSizes.length > 1 )
    	{
    		/* ------- Make sure all the array sizes are >= iterations -------*/
    		int maxSize = rowSizes[0];
    		// Seeding both bounds with rowSizes[0] lets a -1 there be replaced by the first known
    		// size. minSize is replaced through the minSize == -1 test, and maxSize by any larger
    		// value.
    		int minSize = rowSizes[0];
    		for (int i=1; i<rowSizes.length; i++)
    		{
    			int thisSize = rowSizes[i];
    			if ( thisSize == -1 )
    			{
    				/* ----- This array used in the mapping some how,
    				 *       but we can't tell what the size is
    				 *       (even a run time.)
    				 */
    				continue;
    			}
    			
    			/* ----- Compute largest and smallest --- */
    			if ( thisSize > maxSize )
    			{
    				maxSize = thisSize;
    			}
    			if ( thisSize < minSize || minSize == -1 ) // don't check -1 values
    			{
    				minSize = thisSize;
    			}
    		}
    		// maxSize is still -1 only when every row size is -1. With a count of 0 or more,
    		// nothing is reported then.
    		if ( iterations > minSize && maxSize == -1 )
    		{
    			/* ----- If there were some array sizes we couldn't
    			 *       determine, and the ones we could were
    			 *       too small, don't issue an error, because
    			 *       the ones we couldn't get might be all we
    			 *       need ---- */
    			return;
    		}
    		else
    		{
    			// Counts of -1 (error), -2 (none) and negative constants all take this branch.
    			// With sizes {5, -1, 8}, min is 5 and max is 8: one warning, with a correction
    			// that resizes to 8.
    			if ( iterations < 0 )
    			{
    				/* ------ iterations indeterminant, but the
    				 *        size of the smallest array in the
    				 *        mapping may determine how the loop
    				 *        will iterate
    				 */
    				if( maxSize != minSize )
    				{
    					/* ----- Arrays are different sizes */
    		            aResultList.add( new ValidationResult( 2, aComponent,
    			                                  new IString( CLASS, 73084, 
    			                                 "The sizes of the mapped array varies between {0,number} and {1,number}.  The loop will execute only {0,number} times.",
    			            					new Object[] { new Integer( minSize ), new Integer( maxSize ) } ),
    			                                    new FixArraySizes( aComponent, maxSize ),aComponent) );
    				}
    				return;
				}
    			else if ( iterations <= minSize )
    			{
    				/* ----- iterations determinant, and the
    				 *       min array size is bigger than the
    				 *       iterations -- no problems, all arrays
    				 *       have at least as many
    				 *       as the iterations. 
    				 */
    				return;
    			}
    			else
    			{
    				/* ----- iterations determinant, and the
    				 *       min array size is smaller than the iterations. 
    				 *       The loop just won't increment
    				 *       past the smallest array.
    				 */
    	            aResultList.add( new ValidationResult( 2, aComponent,
    		                                  new IString( CLASS, 39206, 
    		                                 "The loop requests {0,number} iterations, but the arrays have only {1,number} elements.  The loop will execute {1,number} times",
    		            					new Object[] { new Integer( iterations ), new Integer( minSize ) } ),
    		                                    new FixArraySizes( aComponent, iterations ),aComponent) );
    			}
    		}
    		
    		// Reached only when the count exceeds the smallest known size, after that warning has
    		// been added. Sizes {3, 5} with count 8 therefore yield two warnings. A count within
    		// the smallest size, such as 3 for {3, 5}, returns earlier and never reports the
    		// spread.
    		if ( maxSize == minSize )
    		{
    			/* ----- All arrays the same size -----*/
    			return;
    		}
    		
            /* ----- Arrays are different sizes */
            aResultList.add( new ValidationResult( 2, aComponent,
                                          new IString( CLASS, 73084, 
                                                      "The sizes of the mapped array varies between {0,number} and {1,number}.  The loop will execute only {0,number} times.",
            					new Object[] { new Integer( minSize ), new Integer( maxSize ) } ),
                                            new FixArraySizes( aComponent, maxSize ),aComponent) );
    	}
    	else {
    		/* ----- There is only one array, which doesn't exceed the array
    		 *       length iff it equals the size of that one-array;
    		 *       but only if the number of iterations is determinant (>=0)
    		 */
    		if ( iterations > 0 && rowSizes[0] >= 0 && iterations > rowSizes[0] )
    		{
    			/* ----- The array is smaller than the iterations */
    			aResultList.add( new ValidationResult( 2, aComponent,
    											new IString( CLASS, 16300, 
    														"Mapped arrays are smaller than the number of iterations {0}.",
    			        					new Integer( iterations ) ),
    										    new FixArraySizes( aComponent, iterations ),aComponent) );
    		}
    	}
    }
    /* ----------------------------------------------------------- */
    /**
     * This will be called when a variable is renamed.
     * 
     * @param aVar variable whose name has changed.
     * @param oldName previous name of the variable
     */
    public void variableNameChanged( DtVariable aVar, String oldName )
        throws DtModelException,VariableException
    {
        if (aVar.getRole() != 1)
        {
            return;
        }
        // newName is the full path. oldName is matched exactly as it was passed in.
        String newName = VariableUtil.getVariablePathAsString(aVar);
        
        /* ----- Check the count variable ----- */
        possablyUpdateParmReference(oldName,newName,
                ((ScalarVariable)myComponent.getProperty("array count")).getValueObj());
        
        /* ----- Update the variable in the table ----- */
        int rowCount = mappingProperty.getDimSize1(1);
        for (int i=0; i<rowCount; i++)
        {
            // Table cells hold bare names without 'P', so they use possablyUpdateReference; the
            // count property holds "P<name>" and uses the parameter variant. Only columns 0 and 1
            // are checked; column 2 is left as is.
            possablyUpdateReference(oldName,newName,
                    mappingProperty.getValueObj( new int[]{ i,0 }));
            possablyUpdateReference(oldName,newName,
                    mappingProperty.getValueObj( new int[]{ i,1 }));
        }
    }


    /* ----------------------------------------------------------- */
    /**
     * This will be called when a variable is deleted.
     * 
     * @param variableName old name of the deleted variable
     */
    public void variableDeleted( String variableName ) 
        throws DtModelException,VariableException
    {
        // All edits up to endTransaction below form one model change.
        myComponent.getModelManager().startTransaction();
        try
        {

        int numRows = mappingProperty.getDimSize1(1);
        // fillToHere is the next row to write, and kept rows are packed upward over deleted ones.
        // With 4 rows where row 1 uses the deleted variable, row 2 moves to 1 and row 3 to 2.
        // fillToHere ends at 3, and the table shrinks to 3 x 3.
        int fillToHere = 0;
        boolean deleteRow = false;
        
        int[] aryIdx = new int[2];
        int[] aryDims = mappingProperty.getDimSize();

        for (int i=0; i<numRows; i++)
        {
            /* ----- Check the "row" number to see if it goes
             *       with the array.
             */
            aryIdx[0] = i;
            // Rows beyond the table's actual size are skipped.
            if (aryIdx[0] >= aryDims[0]) { continue; }
            
            deleteRow = false;
            for (int j=0; j<2; j++)
            {
                aryIdx[1] = j;
                if (aryIdx[1] >= aryDims[1]) {continue;}
                
                Value rowVal = mappingProperty.getValueObj(aryIdx);
                // The "P" is added because isVarUsed expects a parameter reference while cells
                // hold bare names. Only columns 0 and 1 decide whether a row is deleted.
                String combinedVarName = "P" + rowVal.getAsString();
                
                deleteRow |= isVarUsed(combinedVarName,variableName);
            }
            
            /* ----- If the row gets deleted, we do not copy any data up 
             *       to the next row.  If the row gets stored, data
             *       is moved up, empty/null rows get skipped
             */
            if (!deleteRow)
            {
                if (i > fillToHere)
                {
                    // All three columns are copied, including column 2, which never decides
                    // deletion.
                    for (int j=0; j<3; j++)
                    {
                        aryIdx[1] = j;
                        aryIdx[0] = fillToHere;
                        Value oldVal = mappingProperty.getValueObj(aryIdx);
                        aryIdx[0] = i;
                        oldVal.assignFrom( mappingProperty.getValueObj(aryIdx) );
                    }
                }
                fillToHere++;
            }
        }

        // The table is resized only when at least one row was removed.
        if (fillToHere < numRows)
        {
            if (fillToHere == 0)
            {
                /* ----- Default size for an empty matrix -----*/
                aryIdx[0] = 1;
                aryIdx[1] = 1;
            }
            else 
            {
                aryIdx[0] = fillToHere;
                aryIdx[1] = 3;
            }
            mappingProperty.setSizeable(true);
            mappingProperty.setDimSize(aryIdx);
        }
        
        /* ----- If the variable used for the array count is being deleted, 
         *       the array count itself is set to the constant -1.  
         */
        ScalarVariable countVar = myComponent.getPropertyVarCollection().getScalarByTag( "array count" );
        Value varVal = countVar.getValueObj();
        String countValue = varVal.getAsString();

        // "C-1" makes the count a negative constant. Validation reports it, and
        // getEstimatedSubflowRuns turns it into 0. Constant counts ("C...") are never changed
        // here.
        if ( countValue.startsWith("P") && isVarUsed(countValue,variableName) )
        {
            varVal.setValue("C-1");
        }
        }
        finally
        {
        myComponent.getModelManager().endTransaction();
        }
        
    }

    /**
     * Rename the variable in an array if it has the 
     * right name.
     * ------------------------------------------------------------------------
     * @param replaceName final form we are looking for and will replace
     * @param newName final form for the new name
     * @param val the value to process
     * @throws VariableException
     */
	private void possablyUpdateReference( String replaceName, String newName, Value val )
	    throws VariableException
    {
        // With replaceName "Env" and newName "Ctx": "Env" becomes "Ctx", "Env.W[1]" becomes
        // "Ctx.W[1]", and "EnvX" is left alone.
        String oldValue = val.getAsString();
        /* ----- If it doesn't start with replaceName, not the target
         */
        if (!oldValue.startsWith(replaceName) )
        {
            return;
        }
        
        if ( oldValue.length() == replaceName.length() )
        {
            /* ----- Exactly the same value -----*/
            val.setValue( newName );
        }
        else
        {
            /* ----- value starts with the replaced name 
             *       Make sure the next character is one which
             *       would indicate it's a reference to the
             *       object replace name.
             */
            char sepChar = oldValue.charAt(replaceName.length());
            if ( sepChar == '.' || sepChar == '['  )
            {
                val.setValue( newName + oldValue.substring(replaceName.length()) );
            }
        }
    }
	/* ------------------------------------------------------------------------ */
    /**
     * Rename the variable in an array  if it has the 
     * right name.  The value has to be a parameter 
     * reference.
     * ------------------------------------------------------------------------
     * @param replaceName final form we are looking for and will replace
     * @param newName final form we will use to replace any occurrences
     * @param val the value to process
     * @throws VariableException
     */
	private void possablyUpdateParmReference( String replaceName, String newName, Value val )
	    throws VariableException
    {
        String oldValue = val.getAsString();
        /* ----- If it doesn't start with P, not a parameter reference
         */
        if (!oldValue.startsWith("P") )
        {
            // Constants such as "C5" and empty values are never renamed.
            return;
        }
        
        oldValue = oldValue.substring(1);

        /* ----- If it doesn't start with replaceName, not the target
         */
        if (!oldValue.startsWith(replaceName) )
        {
            return;
        }
        
        String parmVal = null;

        if ( oldValue.length() == replaceName.length() )
        {
            /* ----- Exactly the same value -----*/
            parmVal = "P" + newName;
        }
        else
        {
            /* ----- value starts with the replaced name 
             *       Make sure the next character is one which
             *       would indicate it's a reference to the
             *       object replace name.
             */
            char sepChar = oldValue.charAt(replaceName.length());
            if ( sepChar == '.' || sepChar == '['  )
            {
                // "PEnv.W" becomes "PCtx.W"; the 'P' is put back in front of the new name.
                parmVal = "P" + newName + oldValue.substring( replaceName.length() );
            }
            else
            {
                // A near miss such as "PEnvX" is left unchanged.
                return;
            }
                
        }
        val.setValue( parmVal );
    }

    /* ----------------------------------------------------------- */
    /**
     * Estimate how many times the subflow will be run.
     * This is computed one of two ways, based on whether
     * the count property is set, or if the array 
     * mappings are set.
     * -------------------------------------------------------------
     * @return estimated subflow runs
     */
	public int getEstimatedSubflowRuns() throws SDKException 
	{
		// Without a component the estimate is 0.
		int poolsize = 0;
		try
		{
			if ( myComponent != null )
			{
				/* ------- Have count?  If no array count, use size of
				 *       longest array.
				 */
				ScalarVariable propVar = 
					(ScalarVariable)myComponent.getPropertyByTag( "array count" );
				String countValue = propVar.getValueObj().getAsString();
				if ( countValue.length() > 0 )
				{
					// A malformed constant makes parseInt throw, and the outer catch turns that
					// into an SDKException.
					if ( countValue.startsWith( "C" ) )
					{
						/* ----- Count is constant ----- */
						poolsize = Integer.parseInt( countValue.substring( 1 ) );
					}
					else if ( countValue.startsWith( "P" ) )
					{
						String name = countValue.substring( 1 );
				        VariableReference varRef = new VariableReference(myComponent,name);
						// A reference that does not resolve to structure 1 leaves the estimate at
						// 0. A missing variable throws from VariableReference and ends in the
						// outer catch.
						if ( varRef.getStructure() == 1 )
						{
							poolsize = 
								(int)varRef.getValueObj().getAsInt();  
						}
					}
				}
				else
				{
		        
		        	ArrayVariable mapping = 
		        		(ArrayVariable)myComponent.getPropertyByTag( "array mappings" );
		        
		        	int mappingCount = mapping.getDimSize1( 1 ); 
		  
		        	// Rows are visited from last to first. The estimate is the largest size among
		        	// rows whose column 0 names a variable: sizes 4 and 7 give 7.
		        	while (--mappingCount >= 0 ){
		        	
		        		String mappingItem = mapping.getValueObj( mappingCount, 0 ).getAsString();
					    if ( mappingItem.length() > 0 )
					    {
					    	/* ----- Is the row actually defined? ----- */ 
					    	try
					    	{
					    		/* ----- Is the input parm there? ----- */
						        ArrayVariable var = (ArrayVariable)
						        	VariableUtil.findVariable( myComponent, mappingItem );
					            
					            // A row whose variable raises a VariableException is skipped and
					            // keeps the running maximum. A variable that is
					            // not an ArrayVariable fails the cast and ends in the outer catch.
					            int arrayCount = var.getSize();

					            if ( arrayCount > poolsize ) 
					            {
					            	poolsize = arrayCount;
					            }

					    	}
					    	catch (VariableException ex)
					    	{
					    		/* ------- At least one item in the row is undefined */
					    		continue;
					    	}
					    }
		        	}
				
				}
	
		        // A negative count such as "C-1" becomes 0.
		        if ( poolsize < 0 ) { poolsize = 0; }
			}
		}
		catch (Exception ex)
		{
			throw new SDKException( ex, new IString( CLASS, 4594, 
					"Could not estimate the number of runs for a ForArray Loop." ) );
		}
        
		return poolsize;
	}
    /**
     * Correction offered with the size warnings. It resizes the array named in column 0 of every
     * mapping row to newSize.
     */
    static class FixArraySizes extends Fixable
    {
        int         newSize;
        DtComponent component;
        
        public FixArraySizes(
                        DtComponent component,
                        int newSize )
        {
            super( component,
                   new IString( LoopArrayHandler.CLASS, 59850, 
                               "Change the size of mapped arrays to {0,number}",
                                new Integer(newSize)) );
            this.component = component;
            this.newSize = newSize;
        }

        public void fixit() throws Throwable
        {
            DtArrayVariable aryVar = (DtArrayVariable)component.getPropertyByTag("array mappings");
            int count = aryVar.getDimSize1(1);
            for (int i=0; i<count; i++)
            {
                try {
                    /* ----- Get the name of the variable -----*/
                    String name = aryVar.getValueObj(new int[]{ i,0 }).getAsString();
                    DtArrayVariable referVar = (DtArrayVariable)VariableUtil.findVariable( component, name );
                    // Only one-dimensional arrays are resized. Arrays already at newSize,
                    // multi-dimensional ones and names that fail the lookup or cast are skipped
                    // without a message.
                    if ( referVar.getNumDims() == 1 )
                    {
                        if (referVar.getDimSize1(0) != newSize)
                        {
                           referVar.setDimSize( new int[] {newSize} );
                        }
                    }
                }
                catch (Exception ex)
                {
                    /* ----- COuldn't even find this variable, let the mapping
                     *       validate complain about it.
                     */
                }
            }
        }
    }
}
