/*
 * Validates a Task component in the design model and estimates how many subflow runs it will make.
 * validate first runs the default checks, then reports a missing-component or missing-plug-in
 * placeholder and stops. Otherwise it reads the "fastpath" property, and only when that is true
 * does it check for an active approximation and walk the parameter list through
 * checkFileConfigList and checkFile. Each fast-path result carries a FixFastPath that turns the
 * option off on the same component held in myComponent.
 */
package com.elranex.component.task;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.component.DefaultComponentHandler;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.validation.Fixable;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;

import java.util.Collection;
import java.util.List;

/**
 * Handler for default Task component
 */
public class TaskHandler extends DefaultComponentHandler
{

    /**
     * Fix attached to every fast-path result that validate and checkFile add, so one fix action
     * clears whichever rule was triggered.
     */
    private class FixFastPath extends Fixable
    {
        public FixFastPath( Object aFixTarget )
        {
            super( aFixTarget,
                new IString( CLASS, 66182, "Disable fastpath execution option." ) );
        }

        /**
         * Casts fixTarget to DtComponent and sets its "fastpath" value to false, so validate's
         * fast-path branch no longer runs on the next validation.
         */
        public void fixit() throws Throwable
        {
            ScalarVariable fastPathVar =
                    ( ScalarVariable ) ( ( DtComponent ) fixTarget ).getPropertyByTag( "fastpath" );
            fastPathVar.getValueObj().setValue( false );
        }
    }

    // Logger and internationalization.
    private static final transient Class CLASS = TaskHandler.class;

    /**
     * Constructor.
     */
    public TaskHandler()
    {
    }

    /**
     * The placeholder checks come before the fastpath read, and each returns after adding its
     * result, so a placeholder component never gets the approximation or file checks.
     */
    public void validate( java.util.List results ) throws SDKException
    {
        super.validate( results );

        // Any Exception inside the block, including a ClassCastException from the property casts,
        // is rewrapped as an SDKException.
        try {
            if( myComponent.hasProperty( "missing component placeholder" ) ) {
                String componentName = ( ( DtScalarVariable )
                        myComponent.getProperty( "missing component placeholder" ) ).
                        getValueObj().getAsString();
                results.add( new ValidationResult(
                        3, myComponent,
                        new IString( CLASS, 89320,
                                "{0}: Component could not be loaded ({1}) - placeholder has been inserted",
                                new Object[]{ myComponent.getName(), componentName } ) ) );
                return;
            } else if( myComponent.hasProperty( "missing plug-in placeholder" ) ) {
                String plugInName = ( ( DtScalarVariable )
                        myComponent.getProperty( "missing plug-in placeholder" ) ).
                        getValueObj().getAsString();
                results.add( new ValidationResult(
                        3, myComponent,
                        new IString( CLASS, 90731,
                                "{0}: Plug-in could not be loaded ({1}) - component replaced with placeholder Task",
                                new Object[]{ myComponent.getName(), plugInName } ) ) );
                return;
            }
            // When the value is false, the method adds nothing beyond the placeholder and default
            // results.
            ScalarVariable fastPathVar =
                    ( ScalarVariable ) myComponent.getPropertyByTag( "fastpath" );
            boolean fastPath = fastPathVar.getValueObj().getAsBoolean();
            if( fastPath ) {
                // A non-null active approximation adds a result, but the file checks below still
                // run, so one component can collect several results.
                if( myComponent.getActiveSubflowApproximation() != null ) {
                    results.add( new ValidationResult(
                            3, myComponent, new IString( CLASS, 74391,
                            "Task \"{0}\" has an active approximation.  Approximations " +
                                    "cannot be run under fast-path execution.", myComponent.getName() ),
                            new FixFastPath( myComponent ) ) );
                }
                // check for local file names
                List parmList = myComponent.getParameterList();
                checkFileConfigList( parmList, results );
            }
        } catch( Exception e ) {
            throw new SDKException( e );
        }
    }

    /**
     * Recursively check the file config for the list of Variables for local file name settings.
     *
     * @param parmList the list of Variables to check.
     * @param results  the list to add any validation results to.
     * @throws VariableException if there is an error reading a Variable's value.
     * @throws DtModelException  if there is an error reading a Variable's property.
     */
    private void checkFileConfigList( List<Variable> parmList, List results )
            throws VariableException, DtModelException
    {
        // Structure 1 is scalar, 2 array and 3 aggregate; any other value is skipped. Scalars and
        // arrays are checked only when their type is File, while aggregates recurse whatever their
        // type. For example, an aggregate holding an array of two File values leads to two
        // checkFile calls, both reported under the array's name.
        for( Variable parm : parmList ) {
            switch( parm.getStructure() ) {
                case 1: // scalar
                    if( parm.getType().equals( "com.elranex.datatype.File" ) ) {
                        ScalarVariable fileVar = ( ScalarVariable ) parm;
                        FileValueType fvt = ( FileValueType ) fileVar.getValueObj();
                        checkFile( parm, fvt, results );
                    }
                    break;

                case 2: // array
                    if( parm.getType().equals( "com.elranex.datatype.File" ) ) {
                        ArrayVariable fileVar = ( ArrayVariable ) parm;
                        // The raw list is cast through Collection so each element can be treated
                        // as a FileValueType; a non-file element would fail here and surface from
                        // validate as an SDKException.
                        for( FileValueType fvt : ( Collection<FileValueType> ) ( Collection )
                                fileVar.getValueList() ) {
                            checkFile( parm, fvt, results );
                        }
                    }
                    break;

                case 3: // aggregate
                    AggregateVariable aggVar = ( AggregateVariable ) parm;
                    checkFileConfigList( aggVar.getMemberList(), results );
                    break;
            }
        }
    }

    /**
     * Add a warning if the file value of an input or output parameter uses a local file name.
     */
    private void checkFile( Variable parm, FileValueType fvt, List results )
            throws VariableException, DtModelException
    {
        // Mode 1 is input and 2 is output; parameters in any other mode add nothing.
        switch( parm.getMode() ) {
            case 1: // input
                // With option 6, an input parameter is flagged only when a file name is set; every
                // other option is flagged outright as an automatic local name.
                switch( fvt.getToOption() ) {
                    case 6:
                        String name = fvt.getRawFileName();
                        // A blank name does not count: with option 6 and a name of three spaces,
                        // trim leaves length 0 and no result is added.
                        if( name != null && name.trim().length() > 0 ) {
                            results.add( new ValidationResult(
                                    3, myComponent, new IString( CLASS, 79714,
                                    "Input file parameter \"{0}\" has a local file name specified.  This is not allowed when using the fast-path execution option on the Task.",
                                    parm.getName() ), new FixFastPath( myComponent ) ) );
                        }
                        break;

                    default:
                        results.add( new ValidationResult(
                                3, myComponent, new IString( CLASS, 7066,
                                "Input file parameter \"{0}\" is configured for an automatic local file name.  This is not allowed when using the fast-path execution option on the Task.",
                                parm.getName() ), new FixFastPath( myComponent ) ) );
                }
                break;

            case 2: // output
                // Output parameters are judged by the raw name alone, whatever their option, using
                // the same non-blank rule as inputs.
                String name = fvt.getRawFileName();
                if( name != null && name.trim().length() > 0 ) {
                    results.add( new ValidationResult(
                            3, myComponent, new IString( CLASS, 64432,
                            "Output file parameter \"{0}\" has a local file name specified.  This is not allowed when using the fast-path execution option on the Task.",
                            parm.getName() ), new FixFastPath( myComponent ) ) );
                }
                break;
        }
    }

    /**
     * Returns 1 to match the single subflow that Task.execute launches and waits for, and 0 for
     * either placeholder, since validate treats those as components that could not be loaded.
     */
    public int getEstimatedSubflowRuns() throws SDKException
    {
        try {
            if( myComponent.hasProperty( "missing component placeholder" ) ) {
                return 0;
            } else if( myComponent.hasProperty( "missing plug-in placeholder" ) ) {
                return 0;
            } else {
                return 1;
            }
        } catch( Exception e ) {
            // Any failure reading the properties is rewrapped, as in validate.
            throw new SDKException( e );
        }
    }
}
