package com.elranex.component.datamatching.common;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.Value;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class provides functionality to manage a collection of unique String values.
 * The collection grows and shrinks as values are added and removed.<p>
 * 
 * This collection type is backed by an {@link ArrayVariable}.
 * <p>
 * 
 * The information stored in this collection is {@link String}-typed, using the
 * <code>com.elranex.datatype.String</code> type definition.
 */
public class ValueListMgr implements Iterable<String>
{
    /** The class for which internationalized strings are retrieved. */
    private static final transient Class<ValueListMgr> CLASS = ValueListMgr.class;

    /** The component for which values are read/written. */
    private final DtComponent comp;

    /** The runtime environment for which values are read/written. */
    private final RuntimeEnv env;

    /** The name of the array variable where known values are stored. */
    private final String arrVarName;
    
    /** The name of the property to be used for this manager's collection. */
    private String listName;

    /** The component that owns this property. */
    private DtComponent owner = null;

    /** The current collection of known values stored in the owning component. */
    private Set<String> knownValues = new HashSet<String>();

    /**
     * Creates or retrieves the collection with the specified name from the specified
     * {@link DtComponent}.
     * <p>
     * 
     * If there is no such collection in the component, an empty one is created.
     * <p>
     * 
     * Note that the name of the property to be referenced is <code>listName</code> +
     * <code>"_Values"</code>; the user <b>must not</b> enter this value, otherwise the
     * referenced property will be malformed.
     * 
     * @param component
     *            The {@link DtComponent} where the collection resides.
     * 
     * @param listName
     *            The name of the property to be created for this new collection.
     * 
     * @throws SDKException
     *             If the existing property is not an array variable, or the component
     *             cannot be accessed.
     */
    public ValueListMgr(DtComponent component, String listName) throws SDKException
    {
        // listName must be set before setup, which builds the property name from it. setup also
        // fills knownValues, which is already an empty HashSet because field initializers run
        // before the constructor body.
        this.listName = listName;
        this.arrVarName = setup(component);
        // Only this constructor sets owner, so clear(true) can remove the property only for a
        // component-backed list.
        this.owner = component;
        this.comp  = component;
        this.env  = null;
    }

    /**
     * Retrieves the collection with the specified name from the specified
     * {@link RuntimeEnv}.
     * <p>
     * 
     * Note that the name of the property to be referenced is <code>listName</code> +
     * <code>"_Values"</code>; the user <b>must not</b> enter this value, otherwise the
     * referenced property will be malformed.
     * 
     * @param env
     *            The {@link RuntimeEnv} where the collection resides.
     * 
     * @param listName
     *            The name of the property for this collection.
     * 
     * @throws SDKException
     *             If the collection does not exist in the environment, or is not an
     *             array variable.
     */
    public ValueListMgr(RuntimeEnv env, String listName) throws SDKException
    {
        // setup here only loads an existing array and never creates one.
        this.listName = listName;
        this.arrVarName = setup(env);
        this.comp = null;
        this.env  = env;
    }

    /** Returns this collection's name. */
    public String getName()
    {
        return listName;
    }

    /** Returns an iterator for the values stored in the collection. */
    @Override
    public Iterator<String> iterator()
    { return knownValues.iterator(); }

    /**
     * Adds the supplied value to the list.
     */
    public void add(String value)
    {
        //
        // Only add the value if it has not yet been added.
        //
        if (!contains(value))
        {
            //
            // The count must be adjusted to fit the new size.
            //
            int arrSize = knownValues.size();
            try
            {
                // This relies on the array length equalling knownValues.size(). For example, with
                // 3 known values the array is resized to 4 and the new value is written at index
                // 3.
                arrVar().setDimSize(arrSize + 1);
            }
            catch (VariableException ex)
            {
                SysLog.log(3,
                           ex,
                           new IString(CLASS,
                                       0x1cf3,
                                       "Failed to resize the property {0}; the value {1} will not be added.",
                                       new Object[] {listName, value}));
                
                // Returning here leaves both the array and knownValues unchanged.
                return;
            }

            //
            // The newest entry is added next.
            //
            try
            {
                // Index arrSize is the slot the resize above just opened.
                arrVar().getValueObj(arrSize).setValue(value);
            }
            catch (VariableException ex)
            {
                SysLog.log(3,
                           ex,
                           new IString(CLASS,
                                       0x1399d,
                                       "Failed to add the new value {0} to the property {1}.",
                                       new Object[] {value, listName}));
                // At this point the array has already grown by one while knownValues has not. The
                // next add reuses that slot, because arrSize is taken from knownValues again.
                return;
            }

            // The value enters knownValues only after it has been stored, so contains reflects
            // only successful writes.
            knownValues.add(value);
        }
    }

    /**
     * Removes the supplied value from the list.
     */
    public void remove(String value)
    {
        if (contains(value))
        {
        	// The set is updated before the array, so its new size is the target length below.
        	knownValues.remove(value);
        	
            ArrayVariable arrVar = arrVar();
            if (arrVar != null)
            {
                try
                {
                    // For example, removing one of 4 values shrinks the array to 3 slots, and
                    // indices 0 to 2 are rewritten.
                    arrVar.setDimSize(knownValues.size());
                }
                catch (VariableException ex)
                {
                    SysLog.log(3,
                               ex,
                               new IString(CLASS,
                                           0xedaa,
                                           "Failed to resize the property {0}; the " +
                                           "value will not be removed.",
                                           listName));
                    
                    // On this return the value is already gone from knownValues while the array
                    // still holds it.
                    return;
                }
                
                // Rewrite the remaining values into the resized array.
                int valIndex = 0;
                // The remaining values are rewritten in HashSet iteration order, so the stored
                // array order can change after any removal.
                for (Iterator<String> iter = knownValues.iterator(); iter.hasNext();)
                {
                	try
					{
                		arrVar.getValueObj(valIndex).setValue(iter.next());
					}
					catch (VariableException e)
					{
						// A failed write leaves that slot's old content, and the loop moves on to
						// the next index.
						e.printStackTrace();
					}
                	
                	++valIndex;
                }
            }
        }
    }

    /**
     * Returns <code>true</code> if this collection contains the specified value and
     * <code>false</code> if it does not.
     * 
     * @param key
     *            The {@link String} value whose presence in this list is to be
     *            confirmed.
     *            
     * @return <code>true</code> if the specified value resides in this collection, and
     *         <code>false</code> otherwise.
     */
    public boolean contains(String key)
    { return knownValues.contains(key); }

    /**
     * Removes all entries in this collection, and optionally removes the collection
     * itself from the owning component.
     * 
     * @param removeFromOwner
     *        If <code>true</code> (and if it was a Component that was being managed), this
     *        will remove the managed variable from the owner, otherwise it will not.
     */
    public void clear(boolean removeFromOwner)
    {
        //
        // Resize the internal array variable before attempting to remove it from the
        // component.
        //
        try
        {
            // The resize to 0 comes first, and knownValues is cleared only if it succeeds.
            arrVar().setDimSize(0);
            knownValues.clear();
            
            // owner is set only by the component constructor, so a RuntimeEnv list is emptied but
            // never removed.
            if (removeFromOwner && owner != null) {
            	// arrVar is fetched again and cast to DtVariable. A failure here is logged below
            	// after the list has already been emptied.
            	owner.removeProperty((DtVariable) arrVar());
            }
        }
        catch (Exception ex)
        {
            SysLog.log(3,
                       ex,
                       new IString(CLASS,
                                   0xb86d,
                                   "Failed to clear the property {0}.",
                                   listName));
        }
    }

    private ArrayVariable arrVar()
    {
        ArrayVariable arrVar = null;
		try
        {
	        if (comp != null)
	        {
	            arrVar = (ArrayVariable) comp.getProperty(arrVarName);
	        }
	        else if (env != null)
	        {
	            arrVar = (ArrayVariable) env.getProperty(arrVarName);
	        }
        }
        catch (Exception ex) {}
        // Any lookup failure, including a failed cast, yields null.
        return arrVar;
    }

    /** Converts the specified <code>listName</code> to a valid property name. */
    private String propName()
    { return listName + "_Values"; }

    /**
     * Validates the set of properties for the specified collection name, and returns the
     * name of the {@link ArrayVariable} that manages the properties.<p>
     * 
     * If the list does not exist, it is created as a {@link DtArrayVariable} typed using
     * <code>com.elranex.datatype.String</code>.
     * 
     * @return The {@link String} name of the array variable that manages this collection's
     *         properties.
     * 
     * @throws SDKException
     *             If the existing property is not an array variable.
     */
    private String setup(DtComponent component) throws SDKException
    {
        try
        {
            // For example, listName "Colors" gives "Colors_Values".
            String arrVarName = propName();
            
            if (component.hasProperty(arrVarName))
            {
                //
                // The variable exists, but is it an array variable (structure 2)?
                //
                DtVariable fld = component.getProperty(arrVarName);
                if (fld.getStructure() == 2)
                {
                    //
                    // Load every stored value into the known values, and then return
                    // the array's name.
                    //
                    ArrayVariable arrVar = (ArrayVariable)fld;
                    // Duplicate stored values collapse into one entry of knownValues, which then
                    // holds fewer items than the array has slots.
                    for (Value knownVal : arrVar.getValueList())
                    {
                        knownValues.add(knownVal.getAsString());
                    }
                    
                    return arrVar.getName();
                }
                else
                {
                    // A property with any other structure raises SDKException with no cause.
                    throw new SDKException();
                }
            }
            else
            {
                // The dimension size begins at 0.
                //
                DtArrayVariable arrayVar =
                    DtModelManager.createArrayVariable(arrVarName,
                                                           "com.elranex.datatype.String",
                                                           2,
                                                           4,
                                                           new int[] {0});
                // The new array starts at dimension size 0, so the empty knownValues matches it.
                component.addProperty(arrayVar);

                return arrayVar.getName();
            }
        }
        catch (DtModelException ex)
        {
            throw new SDKException(ex);
        }
        catch (VariableException ex)
        {
            throw new SDKException(ex);
        }
    }

    /**
     * Validates the set of properties for the specified collection name, and returns the
     * name of the {@link ArrayVariable} that manages the properties.<p>
     * 
     * @return The {@link String} name of the array variable that manages this collection's
     *         properties.
     * 
     * @throws SDKException
     *             If the list does not exist, or is not an array variable.
     */
    private String setup(RuntimeEnv env) throws SDKException
    {
        try
        {
            String arrVarName = propName();

            if (env.hasProperty(arrVarName))
            {
                Variable fld = env.getProperty(arrVarName);

                // 2 is the array structure
                if (fld.getStructure() == 2)
                {
                    //
                    // Load every stored value into the known values, and then return
                    // the array's name.
                    //
                    ArrayVariable arrVar = (ArrayVariable)fld;
                    for (Value knownVal : arrVar.getValueList())
                    {
                        knownValues.add(knownVal.getAsString());
                    }

                    return arrVar.getName();
                }
                else
                {
                    throw new SDKException();
                }
            }
            else
            {
                // The runtime side never creates the list, so a missing property raises
                // SDKException.
                throw new SDKException();
            }
        }
        catch (VariableException ex)
        {
            throw new SDKException(ex);
        }
    }
}
