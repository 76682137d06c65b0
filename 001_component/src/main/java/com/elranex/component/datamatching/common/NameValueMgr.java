package com.elranex.component.datamatching.common;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.AggregateVariable;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;

import java.util.Iterator;

/**
 * This class manages a named property collection that is associated with a
 * component or runtime environment instance respectively.  Each collection provides a
 * key-value pair storage such that one key may be associated with one value.  Values are
 * typed using a String, Integer, or Boolean such that the field entry may be properly
 * converted.<p>
 * 
 * To access the collections in run time, a {@link RuntimeEnv} must be
 * specified during instantiation.<p>
 * 
 * The convention used to derive the property name of the aggregate variable to be modified
 * is <code>'name'+"_NameValues"</code> where <code>'name'</code> is the value passed
 * during instantiation.<p>
 * 
 * As variables are typed, properly updating their values requires them to be stored using
 * specific types.  Fields accessed as Strings are stored with the type
 * <code>com.elranex.datatype.String</code>.  Fields accessed as boolean values are stored
 * with the type <code>com.elranex.datatype.Bool</code>.  Fields accessed as Integers are
 * stored with the type <code>com.elranex.datatype.Integer</code>.<p>
 * 
 * All fields must be accessed using the <b>same</b> type used to fill them, otherwise the
 * fields will be recreated with the new type.  This condition is checked through the type
 * name.
 * <p>
 * 
 * <b>NOTE</b> This class assumes that all property <i>names</i> used are valid.
 */
public class NameValueMgr
{
    /** The class for which internationalized strings are retrieved. */
    private static final transient Class<NameValueMgr> CLASS = NameValueMgr.class;

    /** The component for which values are read/written. */
    private final DtComponent comp;

    /** The runtime environment for which values are read/written. */
    private final RuntimeEnv env;

    /** The role assigned to new variables. */
    private final static int role = 2;

    /** The mode assigned to new variables. */
    private final static int mode = 4;
    
    /** The unit type assigned to new variables. */
    private final static String unitsType = null;

    /** The limits type assigned to new variables. */
    private final static String limitsType = null;

    /** The name of the aggregate variable whose fields will be managed. */
    private final String aggVarName;

    /** The name of the name-value collection this manager derives. */
    private String setName;

    /**
     * <code>NameValueMgr</code> constructor.
     * 
     * If the collection does not yet exist in the component, it is created.
     * 
     * @param comp
     *            The {@link DtComponent} where properties are stored.
     * 
     * @param setName
     *            A {@link String} name to represent the collection whose properties are to
     *            be managed.
     * 
     * @throws SDKException
     *             If the collection represented is not backed by an instance of
     *             {@link DtAggregateVariable}, or the component cannot be accessed.
     */
    public NameValueMgr(DtComponent comp, String setName) throws SDKException
    {
        // setName must be assigned before setup runs, because setup builds the property name from
        // it through propName. Reversed, the lookup would use "null_NameValues".
        this.setName = setName;
        // setup works on the parameter rather than the comp field, so the field can be assigned
        // afterwards. A failure here throws SDKException and no manager is built.
        this.aggVarName = setup(comp);
        this.comp = comp;
        // Exactly one of comp and env is non-null. aggVar and getComponentID choose the backing
        // store from whichever one is set.
        this.env  = null;
    }

    /**
     * <code>NameValueMgr</code> constructor.
     * 
     * This constructor requires that the specified <code>setName</code> refer to an
     * existing collection.
     * 
     * @param env
     *            The {@link RuntimeEnv} where properties are stored.
     * 
     * @param setName
     *            A {@link String} name to represent the collection whose properties are to
     *            be managed.
     * 
     * @throws SDKException
     *             If the collection does not exist, or if the collection represented is
     *             not backed by an aggregate variable.
     */
    public NameValueMgr(RuntimeEnv env, String setName) throws SDKException
    {
        // The same ordering rule applies here, since setup reads setName. Unlike the component
        // constructor, this setup never creates the collection.
        this.setName = setName;
        this.aggVarName = setup(env);
        this.comp = null;
        this.env  = env;
    }

    /** Returns the name of this manager's name-value collection. */
    public String getName()
    {
        return setName;
    }

    /**
     * Determines if a field with the specified <code>name</code> exists, and returns
     * <code>true</code> if it does.
     * 
     * @param fieldName
     *            A {@link String} that is the name of the field whose presence is to be
     *            confirmed.  This is the <code>varname</code>, not the value.
     * 
     * @return <code>true</code> if a field with the specified name exists, otherwise
     *         <code>false</code> if it does not.
     */
    public boolean hasValue(String fieldName)
    {
        try
        {
            // Each call looks up the aggregate again through aggVar, so fields added or removed
            // since the last call are seen at once.
            AggregateVariable aggVar = aggVar();
            return aggVar != null && aggVar.hasMember(fieldName);
        }
        catch (VariableException ex)
        {
            // A failed check reports the field as absent, so putValue and getValue go on to create
            // a new field of that name.
            SysLog.log(3,
                       ex,
                       new IString(CLASS,
                                   0x6fe6,
                                   "Unable to confirm if the property {0}.{1} exists; " +
                                   "assuming it does not.",
                                   new Object[] {setName, fieldName}));

            return false;
        }
    }

    /**
     * Attempt to find the name for the specified field <code>value</code>, and return it
     * if one exists.
     * <p>
     * 
     * This method iterates through the manager's name-value collection in an effort to
     * find the name that holds the specified <code>value</code>, and returns it if it is
     * found.
     * 
     * @param value
     *        The value of a field that may exist in the collection.
     * 
     * @return The name of the field that specifies the <code>value</code>, or
     *         <code>null</code> if it does not exist in the collection.
     */
    public String getNameForValue(String value)
    {
        String name = null;
        AggregateVariable aggVar;

        //
        // Ensure the parameters are valid, and an aggregate variable is set.
        //
        if (value != null)
        {
            try
            {
                // aggVar yields null when the lookup throws, and then no name is found.
                if ((aggVar = aggVar()) != null)
                {
                    //
                    // Iterate through all of the fields in the aggregate variable until
                    // the target value is found.
                    //
                    for (Variable field : aggVar.getValueList())
                    {
                        // Every member is cast to ScalarVariable, and putValue and getValue only
                        // ever add scalar members. The comparison uses the string form, so Integer
                        // and Bool fields are matched by their text as well.
                        ScalarVariable var = (ScalarVariable) field;
                        if (value.equals(var.getValueObj().getAsString()))
                        {
                            //
                            // This field holds the specified value; set the name and
                            // break the loop.
                            //
                            name = var.getName();
                            // Only the first match in getValueList order is returned. If several
                            // fields hold the same value, the name of the first one is returned.
                            break;
                        }
                    }
                }
            }
            catch (VariableException ex)
            {
                // On failure the stack trace is printed and null is returned.
                ex.printStackTrace();
            }
        }
        // A null value returns null without any lookup.
        return name;
    }

    /**
     * Puts the field or parameter named in <code>name</code> into this collection, 
     * assigning it the value in <code>value</code>.
     * <p>
     * 
     * If <code>value</code> is <code>null</code>, the field is removed from the
     * collection.
     * 
     * @param name
     *            A {@link String} name for the field to be set.
     * @param value
     *            The {@link String} value to be stored for the field.
     */
    public void putString(String name, String value)
    { putValue(name, value, "com.elranex.datatype.String"); }


    /**
     * Puts the field or parameter named in <code>name</code> into this collection,
     * assigning it the value in <code>value</code>.  If a field of the specified
     * name exists, and the field is of <b>any</b> type other than
     * <code>boolean</code>, it is discarded and replaced with a boolean field with
     * the specified name.
     * 
     * @param name
     *            A {@link String} name which may reference an existing field.
     * @param value
     *            The boolean value to be stored for the field.
     */
    public void putBoolean(String name, boolean value)
    { putValue(name, Boolean.toString(value), "com.elranex.datatype.Bool"); }

    /**
     * Puts the field or parameter named in <code>name</code> into this collection, 
     * assigning it the value in <code>value</code>.  If a field of the specified
     * name exists, and the field is of <b>any</b> type other than <code>Integer</code>,
     * it is discarded and replaced with an <code>Integer</code> field with the specified
     * name.
     *
     * @param name
     *            A {@link String} name which may reference an existing field.
     * @param value
     *            The int value to be stored for the field.
     */
    public void putInteger(String name, int value)
    { putValue(name, Integer.toString(value), "com.elranex.datatype.Integer"); }

    /**
     * Retrieves the field named in <code>name</code> from the collection, and returns its
     * value if one exists.  The value stored must be of type {@link String}, otherwise it
     * will be overwritten.  If no value exists, one is assigned using the value
     * <code>defaultValue</code>.
     * 
     * @param name
     *            A {@link String} that is the <code>varname</code> of the field whose
     *            value is to be returned.
     *            
     * @param defaultValue
     *            The default value to be returned if none is found in the collection.
     * 
     * @return The {@link String} value associated with the <code>varname</code> 
     *         <code>name</code>, or <code>defaultValue</code> if one is not found.
     */
    public String getString(String name, String defaultValue)
    { return getValue(name, defaultValue, "com.elranex.datatype.String"); }

    /**
     * Retrieves the field named in <code>name</code> from the collection, and returns its
     * value if one exists.  The value stored must be of type <code>Boolean</code>,
     * otherwise it will be overwritten.  If no value exists, one is assigned using the
     * value <code>defaultValue</code>.
     * 
     * @param name
     *            A {@link String} that is the <code>varname</code> of the field whose
     *            value is to be returned.
     *            
     * @param defaultValue
     *            The default value to be returned if none is found in the collection.
     * 
     * @return The <code>boolean</code> value associated with the <code>varname</code> 
     *         <code>name</code>, or <code>defaultValue</code> if one is not found.
     */
    public boolean getBoolean(String name, boolean defaultValue)
    { return Boolean.parseBoolean(getValue(name, Boolean.toString(defaultValue), "com.elranex.datatype.Bool")); }

    /**
     * Retrieves the field named in <code>name</code> from the collection, and returns its
     * value if one exists.  The value stored must be of type <code>Integer</code>,
     * otherwise it will be overwritten.  If no value exists, one is assigned using the
     * value <code>defaultValue</code>.
     * 
     * @param name            A {@link String} that is the <code>varname</code> of the field whose
     *            value is to be returned.
     *            
     * @param defaultValue
     *            The default value to be returned if none is found in the collection.
     * 
     * @return The <code>int</code> value associated with the <code>varname</code> 
     *         <code>name</code>, or <code>defaultValue</code> if one is not found.
     */
    public int getInteger(String name, int defaultValue)
    { return Integer.parseInt(getValue(name, Integer.toString(defaultValue), "com.elranex.datatype.Integer")); }

    /**
     * Clears this collection by removing all items from it, and if <code>removeFromComp</code>
     * is <code>true</code>, removing the manager's backing {@link DtAggregateVariable} from
     * the underlying component if this manager is a <code>DtComponent</code> manager.
     */
    public void clear(boolean removeFromComp)
    {
        try
        {
        	// removeAll empties the aggregate even when removeFromComp is false, so in that case
        	// the emptied property stays on the component.
        	if (aggVar() != null) {
        		aggVar().removeAll();
        	}
        	
            // Only a component-backed manager can drop the property. For a RuntimeEnv manager,
            // removeFromComp has no effect.
            if (comp != null && removeFromComp) {
            	// This must run before setName is cleared below, because the property name is
            	// rebuilt from setName.
            	comp.removeProperty(propName(setName));
            }
        }
        catch (DtModelException ex)
        {
            ex.printStackTrace();
        }
        catch (VariableException ex)
        {
            ex.printStackTrace();
        }
        // setName is cleared whether or not the calls above succeeded, so getName then returns
        // null and log messages show null. aggVarName is final, so later reads and writes still
        // address the same property name.
        setName = null;
    }

    /**
     * Attempts to retrieve the name-value collection represented by this manager and
     * return it.
     * 
     * @return The {@link AggregateVariable} that is being managed, or <code>null</code> if
     *         the variable does not exist.
     */
    private AggregateVariable aggVar()
    {
        AggregateVariable aggVar = null;
		try
        {
	        // comp is checked first. With the constructors shown, only one of comp and env is ever
	        // set.
	        if (comp != null)
	        {
	            aggVar = (AggregateVariable) comp.getProperty(aggVarName);
	        }
	        else if (env != null)
	        {
	            aggVar = (AggregateVariable) env.getProperty(aggVarName);
	        }
        }
        catch (Exception ex) {}
        // Any exception during the lookup, including a failed cast, is swallowed and null is
        // returned.
        return aggVar;
    }

    /**
     * Puts a value into the collection, using the field name in <code>name</code> and the
     * value, stored using the type in <code>valueType</code>.  Before putting the value,
     * the existing variable is checked to be of the same type; otherwise it is replaced.
     * 
     * @param name
     *            A {@link String} name whose value is to be put.
     * 
     * @param value
     *            The {@link String} value to be stored.
     * 
     * @param valueType
     *            The type of the entry, specified as a {@link String}.
     */
    private void putValue(String name, String value, String valueType)
    {
        //
        // Case I:  If the field is to be removed, that is a different operation.
        //
        if (value == null)
        {
            try
            {
                // aggVar re-reads the property from comp or env on every call. Only putString can
                // reach this branch, because putBoolean and putInteger always pass non-null text.
                // Removing an absent field does nothing.
                if (aggVar() != null &&
                    aggVar().hasMember(name))
                {
                    aggVar().removeMember(name);
                }
            }
            catch (VariableException ex)
            {
                // valueType is used only in this message, so removal ignores the field's type.
                SysLog.log(3,
                           ex,
                           new IString(CLASS,
                                       0x1643a,
                                       "Failed to remove the {0} property {1}.{2}",
                                       new Object[] {valueType, setName, name}));
                
            }

            return;
        }

        //
        // Case II:  If there is no aggregate variable, or there is an aggregate variable
        //           that does not contain the specified name, it must be added.
        //
        ScalarVariable member = null;
        try
        {
        	
        	// hasValue logs and returns false on error, so a failed check falls through to
        	// creating a new field.
        	if (aggVar() != null && hasValue(name) )
        	{
	            member = aggVar().getScalarMember(name);
	
	            //
	            // The member exists, but is it of the correct type?  Any type must be
	            // converted to the new type.  This method remove the value variable and
	            // re-adds a new value variable of the type specified by valueType.
	            //
	            if (!member.getType().equals(valueType))
	            {
	                aggVar().removeMember(name);
	                member = null;
	            }
        	}   
        }
        catch (VariableException ex)
        {
            // If the exception came after getScalarMember, member still references the old field,
            // and the value is written to that field below.
            SysLog.log(3,
                       ex,
                       new IString(CLASS,
                                   0x11801,
                                   "Failed to retrieve the {0} property {1}.{2}; " +
                                   "assuming it does not exist and creating a new one.",
                                    new Object[] {valueType, setName, name}));
        }

        //
        // If the field is not found in the variable, it must be created, and stored for
        // later fast retrieval.  If it is found, this step is skipped entirely.
        //
        if (member == null)
        {
            try
            {
                // New fields always get the class-wide role and mode and null units and limits
                // types, and getValue creates fields with the same settings.
                member = DtModelManager.createScalarVariable(name, valueType, role, mode, 
                						unitsType, limitsType);
                
                // If the aggregate cannot be fetched, the new field is created but never attached.
                // The value set below then goes only to that detached field.
                if (aggVar() != null) {
                	aggVar().addMember(member);
                }
            }
            catch (VariableException ex)
            {
                SysLog.log(3,
                           ex,
                           new IString(CLASS,
                                       0x80f7,
                                       "Failed to create the {0} property {1}.{2}, " +
                                       "the value {3} will NOT be stored.",
                                       new Object[] {valueType, setName, name, value}));
                
            }
        }

        //
        // Case III:  Set the value on the field.
        //
        try
        {
            // member is null only when creation above failed, and that failure has already been
            // logged.
            if (member != null) {
            	member.getValueObj().setValue(value);
            }
        }
        catch (VariableException ex)
        {
            SysLog.log(3,
                       ex,
                       new IString(CLASS,
                                   0xc5ad,
                                   "Failed to set the value {0} for the {1} property {2}.{3}.",
                                   new Object[] {value, valueType, setName, name}));
        }
    }

    /**
     * Gets a value from the collection, stored using the type in <code>valueType</code>.
     * If the value does not exist in the collection, it is created, and assigned the value
     * in <code>defaultValue</code>, and then returned.  The value is derived from a
     * {@link ScalarVariable} whose name matches the specified <code>name</code>; if one
     * does not exist, it is created and assigned the value in <code>defaultValue</code>.<p>
     * 
     * @param name
     *            A {@link String} name whose value is to be retrieved.
     * 
     * @param defaultValue
     *            The default value to be used for the extracted value.
     *            
     * @param valueType
     *            The type of the entry, specified as a {@link String}.
     * 
     * @return The {@link String} field value, or <code>defaultValue</code> if it does not
     *         exist in the collection.
     */
    private String getValue(String name,
                            String defaultValue,
                            String valueType)
    {
        ScalarVariable field = null;

        //
        // Case I:  Attempt to retrieve the field, and confirm that its type matches that
        //          of the specified valueType.
        //
        try
        {
            // hasValue returns false both when the field is missing and when the check failed.
            // Either way a field is created holding the default.
            if (hasValue(name))
            {
                field = aggVar().getScalarMember(name);
                // A type mismatch removes the stored field, so reading with another type
                // overwrites the old value with the default. For example, after putInteger("n",
                // 5), getString("n", "x") returns "x" and leaves a String field holding "x".
                if (!field.getType().equals(valueType))
                {
                    aggVar().removeMember(name);
                    field = null;
                }
            }
        }
        catch (VariableException ex)
        {
            SysLog.log(3,
                       ex,
                       new IString(CLASS,
                                   0xd7ff,
                                   "Failed to retrieve the {0} property {1}.{2}; " +
                                   "assuming it does not exist and creating a new " +
                                   "one with the default value {3}.",
                                   new Object[] {valueType, setName, name, defaultValue}));
        }

        //
        // Case II:  If the variable does not exist (or was of the wrong type), it is
        //           created and its value set to the default value.
        //
        if (field == null)
        {
            try
            {
                field = DtModelManager.createScalarVariable(name, valueType, role, mode,
                											unitsType, limitsType);
                
                // The default is set before the field is attached, so the field is added already
                // holding it.
                field.getValueObj().setValue(defaultValue);
                if (aggVar() != null) {
                	aggVar().addMember(field);
                }
            }
            catch (VariableException ex)
            {
                SysLog.log(3,
                           ex,
                           new IString(CLASS,
                                       0x106f,
                                       "Failed to create the {0} " +
                                       "property {1}.{2}; the value {3} will NOT be " +
                                       "stored, but WILL be returned.",
                                       new Object[] {valueType, setName, name, defaultValue}));
            }

            // The default is returned whether or not creating the field succeeded.
            return defaultValue;
        }
        
        //
        // Case III:  Guaranteed to have found a valid variable, from which the value is
        //            extracted, and returned as a <code>String</code>.
        //
        try
        {
            // This is reached only with a field whose type name matched valueType.
            return field.getValueObj().getAsString();
        }
        catch (VariableException ex)
        {
            SysLog.log(3,
                       ex,
                       new IString(CLASS,
                                   0x174ee,
                                   "Failed to retrieve the value from the {0} property " +
                                   "{1}.{2}; returning the default value {3}.",
                                   new Object[] {valueType, setName, name, defaultValue}));
        }

        // This is reached only when reading the stored value failed.
        return defaultValue;
    }

	/**
	 * Return the ID of the component that owns the value, taken from the
	 * <code>DtComponent</code> or the <code>RuntimeEnv</code>.
	 * 
	 * @return The ID of the <code>DtComponent</code> or <code>RuntimeEnv</code> component. 
	 * @throws {@link DtModelException}, {@link RtException}
	 */
	public String getComponentID() throws DtModelException, RtException
	{
		
		// This relies on the constructors: when comp is null, env is set.
		if( null != this.comp )
		{
			// DtComponent
			return this.comp.getID();
		}
		else
		{
			// RuntimeEnv
			return this.env.getComponentId();
		}
		
	}

	
    /**
     * Validates the set of properties for the specified collection name, and returns the
     * name of the {@link DtAggregateVariable} that manages the properties.  If it does
     * not exist, it is created.
     * 
     * @return The {@link String} name of the aggregate variable that manages this
     *         collection's properties.
     * 
     * @throws SDKException
     *             If the scalar variables for the collection are not constructed
     *             properly.
     */

    private String setup(DtComponent comp) throws SDKException
    {
        try
        {
            // For example, setName "Matches" gives "Matches_NameValues".
            String aggVarName = propName(setName);
            
            // An existing property is reused only if it has the aggregate structure. Any other
            // structure raises SDKException with no cause.
            if (comp.hasProperty(aggVarName))
            {
                DtVariable fld = comp.getProperty(aggVarName);

                // 3 is the aggregate structure
                if (fld.getStructure() == 3)
                {
                	return fld.getName();
                }

                throw new SDKException();
            }

            // else
            {
                // A missing collection is created empty and added to the component, so this
                // constructor succeeds on a component that has no collection yet.
                DtAggregateVariable fld =
                    DtModelManager.createAggregateVariable(aggVarName,
                                                               role,
                                                               mode);
                comp.addProperty(fld);
                return fld.getName();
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

    private String setup(RuntimeEnv env) throws SDKException
    {
        try
        {
            String aggVarName = propName(setName);

            // The runtime side never creates the collection, so it must already exist on the
            // environment.
            if (env.hasProperty(aggVarName))
            {
                Variable fld = env.getProperty(aggVarName);

                // 3 is the aggregate structure
                if (fld.getStructure() == 3)
                {
                	return fld.getName();
                }

                throw new SDKException();
            }

            // A missing collection raises SDKException with no cause.
            throw new SDKException();
        }
        catch (VariableException ex)
        {
            throw new SDKException(ex);
        }
    }

    /** Converts the name-value collection name into the standard property name. */
    private static String propName(String name)
    { return name + "_NameValues"; }

    /**
     * Returns <code>true</code> if the aggregate variable of the specified name exists in the
     * component, and <code>false</code> otherwise.
     * 
     * @param comp
     *        The {@link DtComponent} to interrogate.
     * 
     * @param name
     *        The {@link String} name of the collection whose presence is to be confirmed.
     *            
     * @return <code>true</code> if the collection exists in the component, and
     *         <code>false</code> otherwise.
     */
    public static boolean existsIn(DtComponent comp, String name)
    {
        try
        {
            // A DtModelException from the lookup is reported as absent. The name uses the same
            // "_NameValues" suffix as setup.
            return comp.hasProperty(propName(name));
        }
        catch (DtModelException ex) {}

        return false;
    }

    /**
     * Returns <code>true</code> if the aggregate variable of the specified name exists in the
     * runtime environment, and <code>false</code> otherwise.
     * 
     * @param env
     *            The {@link RuntimeEnv} to interrogate.
     * 
     * @return <code>true</code> if the collection exists in the environment, and
     *         <code>false</code> otherwise.
     */
    public static boolean existsIn(RuntimeEnv env, String name)
    {
        try
        {
            // Any exception from the lookup is reported as absent, not only a checked one.
            return env.hasProperty(propName(name));
        }
        catch (Exception ex) {}

        return false;
    }
}
