/*
 * Base for the editor panel of each loop type: a subclass loads a component with setPanel, then
 * apply, cancel, closeRequest and dispose finish the edit. It holds the edited component, a
 * datatype map that getMetaModels fills by name, and a shared selector that limits which variables
 * a user may pick. Both the selector and validateVariableReference reject an array unless every
 * index is given, so a picked array reference names one element.
 */
package com.elranex.component.loop.gui;

import com.elranex.common.gui.EPanel;
import com.elranex.common.i18n.IString;
import com.elranex.component.loop.LoopConstants;
import com.elranex.desktop.sdk.CloseRequestDescriptor;
import com.elranex.desktop.sdk.gui.VariableContainer;
import com.elranex.desktop.sdk.gui.VariableReferenceSelector;
import com.elranex.sdk.metamodel.MetaModel;
import com.elranex.sdk.metamodel.MetaModelManager;
import com.elranex.sdk.metamodel.exceptions.MetaModelException;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableReference;

import java.util.HashMap;
import java.util.Iterator;

public abstract class LoopPanel extends EPanel implements LoopConstants
{
    private static final transient Class CLASS = LoopPanel.class;

    /**
     * CHOICES lists these two localized labels in this order, constant first.
     */
    public static final String CONSTANT  = ResMgr.getMessage(CLASS, 54375, "Constant");

    public static final String PARAMETER = ResMgr.getMessage(CLASS, 1774, "Parameter");

    public static final String[] CHOICES = new String[] { CONSTANT, PARAMETER };

    /**
     * Only the first entry is checked by the selector, which hides any variable with that name.
     */
    protected static final String[] EXCLUDED_VARIABLE_NAMES = new String[]
	{
	    "Run #"
	};

    protected DtComponent comp = null;
    /**
     * Stays empty until a subclass calls getMetaModels.
     */
    protected HashMap dataMMMap = new HashMap();
    protected VariableSelector variableSelector = new VariableSelector();

    public abstract void setPanel( DtComponent component )
	throws DtModelException, VariableException;

    public abstract void apply()
	throws DtModelException, VariableException;

    public abstract void dispose()
	throws Exception;

    public abstract CloseRequestDescriptor closeRequest();

    public abstract void cancel()
	throws DtModelException, VariableException;

    /**
    * Loads all datatype meta model objects into the map, keyed by name.
    */
    protected void getMetaModels() throws DtModelException
    {
        try
        {
            // Datatypes that share a name overwrite each other, so the map keeps the last one
            // listed.
            for ( Iterator it = MetaModelManager.instance().getDatatypeList().iterator(); it.hasNext(); )
            {
                MetaModel mm = (MetaModel)it.next();
                dataMMMap.put( mm.getName(), mm );
            }
        }
        catch ( MetaModelException ex )
        {
            // Wrapped so callers only need to handle model exceptions.
            throw new DtModelException( ex );
        }
    }

    protected ValidationResult validateVariableReference( VariableReference varRef, String id )
        throws VariableException, DtModelException
    {
        // A missing reference yields a severity 3 result whose message uses id, for example
        // "Operand is not selected" for id "Operand".
        if ( varRef == null )
        {
            return new ValidationResult( 3, null,
                                         new IString( CLASS, 41967,
                                                      "{0} is not selected", id ) );
        }

        boolean isAllowed = true;

        int struct = varRef.getVariable().getStructure();

        // 2 = array, 1 = scalar
        if ( struct == 2 )
        {
            int[] indexes = varRef.getIndexes();

            // No index array means the array itself was picked, not one element.
            if ( indexes == null )
            {
                //indexes not specified
                isAllowed = false;
            }
            else
            {
                for ( int i=0; i<indexes.length; i++ )
                {
                    //indexes not fully specified
                    if ( indexes[i] == -1 )
                    {
                        isAllowed = false;
                    }
                }
            }
        }
        else if ( struct != 1 )
        {
            isAllowed = false;
        }

        if ( !isAllowed )
        {
            String path = varRef.getFullPathName();

            return new ValidationResult( 3, null,
                                         new IString( CLASS, 90802,
                                                      "{0} \"{1}\" is not allowed - only scalars can be used",
                                                      new Object[] { id, path } ) );
        }
        else
        {
            // Null means valid, so callers add only non-null results.
            return null;
        }
    }

    private final class VariableSelector implements VariableReferenceSelector
    {
        /**
         * Containers are never picked themselves; only references inside them can be.
         */
        public boolean isSelectable( VariableContainer container )
        {
            return false;
        }

        public boolean isSelectable( VariableReference varRef,
                                     VariableContainer container )
        {
            boolean isAllowed = true;

            try
            {
                Variable var = varRef.getVariable();

                if ( var.getName().equals( EXCLUDED_VARIABLE_NAMES[0] ) )
                {
                    return false;
                }

                switch ( var.getStructure() )
                {
                    case 2:
                        int[] indexes = varRef.getIndexes();

                        if ( indexes == null )
                        {
                            isAllowed = false;
                        }
                        else
                        {
                            for ( int i=0; i<indexes.length; i++ )
                            {
                                // Unlike validateVariableReference, any negative index counts as
                                // unset here.
                                if ( indexes[i] < 0 )
                                {
                                    isAllowed = false;
                                }
                            }
                        }

                        break;

                    // Structures 3 and 4 are never selectable; structure 1 and any other value
                    // fall to default and stay allowed.
                    case 3:
                    case 4:
                        isAllowed = false;

                        break;

                    default:
                        break;
                }
            }
            catch ( VariableException ex )
            {
            }

            return isAllowed;
        }
    }
}
