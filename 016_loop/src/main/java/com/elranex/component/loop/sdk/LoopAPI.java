package com.elranex.component.loop.sdk;

import com.elranex.common.i18n.IString;
import com.elranex.common.i18n.NumberUtils;
import com.elranex.component.loop.LoopArrayMapping;
import com.elranex.component.loop.LoopConstants;
import com.elranex.component.loop.LoopWhileHandler;
import com.elranex.component.loop.gui.LoopUtils;
import com.elranex.sdk.component.DefaultComponentAPI;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtUtils;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.vars.ArrayVariable;
import com.elranex.sdk.vars.VarElementNotFoundException;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableUtil;

import java.util.ArrayList;

/**
 * This class works with Loop component
 *
 */

public class LoopAPI extends DefaultComponentAPI
{
	private static final transient Class<LoopAPI> CLASS = LoopAPI.class;

	/** Code for a counted loop **/
	public static final String TYPE_FOR = "For"; //$NON-NLS-1$

	/** Code for For Each loop type **/
	public static final String TYPE_FOR_EACH = "For Each"; //$NON-NLS-1$

	/** Code for a While Loop **/
	public static final String TYPE_WHILE = "While"; //$NON-NLS-1$

	/** Code for a Do Until Loop **/
	public static final String TYPE_UNTIL = "Do Until"; //$NON-NLS-1$

	/** Code for a for array loop **/
	public static final String TYPE_ARRAY = "For Array"; //$NON-NLS-1$

	public static final String FAILED_RUNS_IGNORE = "ignore"; //$NON-NLS-1$
	public static final String FAILED_RUNS_FAIL = "fail"; //$NON-NLS-1$

	/** Constant value **/
	public static final String CONSTANT = "C"; //$NON-NLS-1$

	/** Parameter value **/
	public static final String PARAMETER = "P"; //$NON-NLS-1$

	/** "AND" logical operator for combining while conditions */
	public static final String AND = LoopConstants.LOGICAL_OPER[0];

	/** "OR" logical operator for combining while conditions */
	public static final String OR = LoopConstants.LOGICAL_OPER[1];

	/** "Equal to" operator for while condition */
	public static final String OPER_EQUALS = "=="; //$NON-NLS-1$

	/** "Not equal to" operator for while conditions */
	public static final String OPER_NOTEQUALS = "!="; //$NON-NLS-1$

	/** "Less than" operator for while conditions */
	public static final String OPER_LESSTHAN = "<"; //$NON-NLS-1$

	/** "Less than or equal to" operator for while conditions */
	public static final String OPER_LESTHANOREQ = "<="; //$NON-NLS-1$

	/** "Greater than" operator for while conditions */
	public static final String OPER_GREATERTHAN = ">"; //$NON-NLS-1$

	/** "Greater than or equal to " operator for while conditions */
	public static final String OPER_GREATERTHANOREQ = ">="; //$NON-NLS-1$

	/** Input array direction **/
	public static final String ARRAY_MAPDIR_IN = LoopArrayMapping.MAPPING_DIR_CODES[0];

	/** Input/Output array direction **/
	public static final String ARRAY_MAPDIR_INOUT = LoopArrayMapping.MAPPING_DIR_CODES[1];

	/** Output array direction **/
	public static final String ARRAY_MAPDIR_OUT = LoopArrayMapping.MAPPING_DIR_CODES[2];

	/**
	 * initialize and apply dispatch on this value. A value matching no TYPE_* constant loads or
	 * stores nothing beyond the base class and the type property.
	 */
	private String loopType;

	private String loopParm;

	//
	// For Loop Support
	//
	private String from = ""; //$NON-NLS-1$

	/**
	 * from, to and increment each hold a one-character prefix, CONSTANT "C" or PARAMETER "P",
	 * followed by the literal or the parameter name. setToValue("10") stores "C10" and getToValue
	 * returns "10". The getters assume the prefix is present; on the empty default, substring(1)
	 * throws StringIndexOutOfBoundsException.
	 */
	private String to = ""; //$NON-NLS-1$

	private String increment = ""; //$NON-NLS-1$

	//
	// For Array Loop Support
	//

	/** Array mappings.  Each mapping is an array containing [sourceArrayTag, targetParamTag, direction] **/
	private ArrayList<String[]> forArrayMappings = new ArrayList<String[]>();

	/**
	 * Uses the same prefix encoding as the For loop bounds. A "P" value names an Integer parameter
	 * that apply creates if it is missing.
	 */
	private String forArrayCount = ""; //$NON-NLS-1$

	//
	// For Each Support
	//
	private ArrayList<String> forEachItems = new ArrayList<String>();

	//
	// While Do support
	//
	private ArrayList<Condition> conditions = new ArrayList<Condition>();

	/**
	 * Only the For, For Each and For Array loops read and store this. The While/Do store always
	 * writes FAILED_RUNS_FAIL instead.
	 */
	private String failedRunPolicy = FAILED_RUNS_FAIL;

	/**
	 * The model stores this inverted, as the "sequential" flag.
	 */
	private boolean runParallel = false;
	/**
	 * Read and written only for While and Do Until loops.
	 */
	private int maxIterations;

	//
	// Methods to initialize model from internal structure
	//
	/**
	 * Initialize data members from model
	 *
	 */
	@Override
	public void initialize(final DtComponent component) throws SDKException
	{
		super.initialize(component);

		try
		{
			// Any failure in a branch, including a missing property or a failed cast, surfaces as
			// an SDKException.
			loopType = getValueObject("type").getAsString(); //$NON-NLS-1$

			if (loopType.equals(TYPE_FOR))
			{
				initializeForLoop();
			}
			else if (loopType.equals(TYPE_FOR_EACH))
			{
				initializeForEachLoop();
			}
			else if (loopType.equals(TYPE_WHILE) || loopType.equals(TYPE_UNTIL))
			{
				initializeWhileDoLoop();
			}
			else if (loopType.equals(TYPE_ARRAY))
			{
				initializeForArrayLoop();
			}
		}
		catch (final Exception e)
		{
			throw new SDKException(e, new IString(CLASS, 53665, "Error intializing Loop API")); //$NON-NLS-1$
		}
	}

	private void initializeForLoop() throws DtModelException, VariableException
	{
		loopParm = getValueObject("conditionParam").getAsString(); //$NON-NLS-1$
		from = getValueObject("from").getAsString(); //$NON-NLS-1$
		to = getValueObject("to").getAsString(); //$NON-NLS-1$
		increment = getValueObject("incr").getAsString(); //$NON-NLS-1$
		failedRunPolicy = getValueObject("failed runs policy").getAsString(); //$NON-NLS-1$

		// Run parallel topology.  Parallel flag is negation of sequential flag
		runParallel = !getValueObject("sequential").getAsBoolean(); //$NON-NLS-1$
	}

	private void initializeForEachLoop() throws DtModelException, VariableException
	{
		loopParm = getValueObject("conditionParam").getAsString(); //$NON-NLS-1$

		// Items are members "scalar0" through "scalarN-1". The member count decides how many tags
		// are read, so the tags must run contiguously from 0. Each item keeps its "C"/"P" prefix.
		final DtAggregateVariable aggVar = (DtAggregateVariable)component.getPropertyByTag("items"); //$NON-NLS-1$
		final int itemCount = aggVar.getMemberList().size();

		for (int i = 0; i < itemCount; ++i)
		{
			final String item = aggVar.getScalarMember("scalar" + i).getValueObj().getAsString(); //$NON-NLS-1$

			forEachItems.add(item);
		}

		failedRunPolicy = getValueObject("failed runs policy").getAsString(); //$NON-NLS-1$

		// Run parallel topology.  Parallel flag is negation of sequential flag
		runParallel = !getValueObject("sequential").getAsBoolean(); //$NON-NLS-1$
	}

	private void initializeWhileDoLoop() throws DtModelException, VariableException
	{
		final DtAggregateVariable aggVar = (DtAggregateVariable)component.getPropertyByTag("conditions"); //$NON-NLS-1$

		// Conditions are read as "condition_0", "condition_1" and so on until the first missing
		// tag, so a gap ends the list. The "EXPR" member in the same aggregate never matches this
		// pattern.
		for (int i = 0;; ++i)
		{
			final DtArrayVariable conditionVar;

			try
			{
				conditionVar = (DtArrayVariable)aggVar.getMemberByTag("condition_" + i); //$NON-NLS-1$
			}
			catch (final VarElementNotFoundException e)
			{
				// Reached the last condition
				break;
			}

			final Condition condition = new Condition();
			// Element order 0 to 6 must match applyWhileDoLoop: combineType, leftBrace,
			// parameterName, operator, operand, rightBrace, operandType.
			condition.combineType = conditionVar.getElement(0).getValueObj().getAsString();
			condition.leftBrace = conditionVar.getElement(1).getValueObj().getAsString();
			condition.parameterName = conditionVar.getElement(2).getValueObj().getAsString();
			condition.operator = conditionVar.getElement(3).getValueObj().getAsString();
			condition.operand = conditionVar.getElement(4).getValueObj().getAsString();
			condition.rightBrace = conditionVar.getElement(5).getValueObj().getAsString();
			condition.operandType = conditionVar.getElement(6).getValueObj().getAsString();

			conditions.add(condition);
		}

		maxIterations = (int)getValueObject("maxIterations").getAsInt(); //$NON-NLS-1$
	}

	private void initializeForArrayLoop() throws DtModelException, VariableException
	{
		final ArrayVariable properties;

		// Without a component, the mappings are read from runEnv.
		if (component != null)
		{
			properties = (DtArrayVariable)component.getPropertyByTag("array mappings"); //$NON-NLS-1$
		}
		else
		{
			properties = (DtArrayVariable)runEnv.getPropertyByTag("array mappings"); //$NON-NLS-1$
		}

		// Dimension 1 is the number of mappings and dimension 2 the columns per mapping. A table
		// without exactly three columns leaves forArrayMappings empty.
		final int mappingCount = properties.getDimSize1(1);
		final int propCount = properties.getDimSize1(2);

		// Each mapping holds array name, parameter name and direction
		if (propCount == 3)
		{
			for (int i = 0; i < mappingCount; i++)
			{
				final String arrayName = properties.getValueObj(i, 0).getAsString();
				final String parameterName = properties.getValueObj(i, 1).getAsString();
				final String direction = properties.getValueObj(i, 2).getAsString();

				forArrayMappings.add(new String[] { arrayName, parameterName, direction });
			}
		}

		forArrayCount = getValueObject("array count").getAsString(); //$NON-NLS-1$
		failedRunPolicy = getValueObject("failed runs policy").getAsString(); //$NON-NLS-1$

		// Run parallel topology.  Parallel flag is negation of sequential flag
		runParallel = !getValueObject("sequential").getAsBoolean(); //$NON-NLS-1$
	}

	//
	// Methods to store internal structure into model
	//
	/**
	 * Store data member into the model
	 *
	 */
	@Override
	public void apply() throws SDKException
	{
		super.apply();

		try
		{
			// The type is stored for every loop type, including one that matches no branch.
			getValueObject("type").setValue(this.loopType); //$NON-NLS-1$

			if (this.loopType.equals(TYPE_FOR))
			{
				applyForLoop();
			}
			else if (this.loopType.equals(TYPE_FOR_EACH))
			{
				applyForEachLoop();
			}
			else if (this.loopType.equals(TYPE_WHILE) || this.loopType.equals(TYPE_UNTIL))
			{
				applyWhileDoLoop();
			}
			else if (this.loopType.equals(TYPE_ARRAY))
			{
				applyForArrayLoop();
			}
		}
		catch (final Exception e)
		{
			throw new SDKException(e, new IString(CLASS, 35604, "Error updating the model using the Loop API")); //$NON-NLS-1$
		}
	}

	private void applyForLoop() throws DtModelException, VariableException, SDKException
	{
		// The model keeps "sequential" as the inverse of runParallel. setParallelProperty also
		// mirrors runParallel into "isParallelEnabled" when that property exists.
		getValueObject("sequential").setValue(!runParallel); //$NON-NLS-1$
		LoopUtils.setParallelProperty(component, runParallel);
		getValueObject("failed runs policy").setValue(failedRunPolicy); //$NON-NLS-1$
		getValueObject("conditionParam").setValue(loopParm); //$NON-NLS-1$
		// The loop parameter is created as a Real with default "1.0" only if no variable of that
		// name exists. The value 3 is passed as the new parameter's valueType.
		checkForParameter(loopParm, "com.elranex.datatype.Real", 3, "1.0"); //$NON-NLS-1$ //$NON-NLS-2$

		// Each bound keeps its prefix in the model. A "P" bound also ensures its named parameter
		// exists.
		storeLoopItem("from", from, 1); //$NON-NLS-1$
		storeLoopItem("to", to, 1); //$NON-NLS-1$
		storeLoopItem("incr", increment, 1); //$NON-NLS-1$
	}

	private void applyForEachLoop() throws DtModelException, VariableException, SDKException
	{
		getValueObject("sequential").setValue(!runParallel); //$NON-NLS-1$
		LoopUtils.setParallelProperty(component, runParallel);

		getValueObject("failed runs policy").setValue(failedRunPolicy); //$NON-NLS-1$

		getValueObject("conditionParam").setValue(loopParm); //$NON-NLS-1$
		checkForParameter(loopParm, "com.elranex.datatype.Real", 3, "1.0"); //$NON-NLS-1$ //$NON-NLS-2$

		final DtAggregateVariable aggVar = (DtAggregateVariable)component.getPropertyByTag("items"); //$NON-NLS-1$

		// The aggregate is rebuilt from scratch so removed items do not linger. Tags restart at
		// "scalar0", as initializeForEachLoop expects.
		aggVar.removeAll();
		for (int i = 0; i < forEachItems.size(); ++i)
		{
			final String storedtString = forEachItems.get(i);

			// Strips the one-character type prefix for the parameter name. The stored string keeps
			// the prefix.
			final String name = storedtString.substring(1);
			if (storedtString.startsWith(LoopAPI.PARAMETER))
			{
				checkForParameter(name, "com.elranex.datatype.String", 1, "1.0"); //$NON-NLS-1$ //$NON-NLS-2$
			}

			final DtScalarVariable scalarVar = DtModelManager.createScalarVariableByTag("scalar" + i, //$NON-NLS-1$
			  "com.elranex.datatype.String", 2, 1, null, null); //$NON-NLS-1$

			scalarVar.getValueObj().setValue(storedtString);

			aggVar.addMember(scalarVar);
		}
	}

	private void applyWhileDoLoop() throws DtModelException, VariableException, SDKException
	{
		final DtAggregateVariable aggVar = (DtAggregateVariable)component.getPropertyByTag("conditions"); //$NON-NLS-1$
		// This also drops the previous "EXPR" and "calculation" members.
		aggVar.removeAll();

		// Store each condition into an array
		for (int i = 0; i < conditions.size(); ++i)
		{
			final Condition condition = conditions.get(i);
			// Each condition becomes a 7-element String array, in the element order
			// initializeWhileDoLoop reads back.
			final DtArrayVariable conditionVar = DtModelManager.createArrayVariableByTag("condition_" + i, //$NON-NLS-1$
			  "com.elranex.datatype.String", 2, 1, new int[] { 7 }); //$NON-NLS-1$

			conditionVar.getElement(0).getValueObj().setValue(condition.combineType);
			conditionVar.getElement(1).getValueObj().setValue(condition.leftBrace);
			conditionVar.getElement(2).getValueObj().setValue(condition.parameterName);
			conditionVar.getElement(3).getValueObj().setValue(condition.operator);
			conditionVar.getElement(4).getValueObj().setValue(condition.operand);
			conditionVar.getElement(5).getValueObj().setValue(condition.rightBrace);
			conditionVar.getElement(6).getValueObj().setValue(condition.operandType);

			aggVar.addMember(conditionVar);

			// we need to add the parameters and the operands to this component
			String dataType = "com.elranex.datatype.String"; //$NON-NLS-1$
			// A numeric operand makes a newly created condition parameter Real, otherwise String.
			// An existing parameter keeps its type.
			if (NumberUtils.isNumber(condition.operand))
			{
				dataType = "com.elranex.datatype.Real"; //$NON-NLS-1$
			}
			checkForParameter(condition.parameterName, dataType, 1, null);

			if (PARAMETER.equals(condition.operandType))
			{
				// we don't know the datatype of the operand, so use null
				checkForParameter(condition.operand, null, 1, null);
			}

		}

		// Generate the While/Do expression
		final DtScalarVariable myExpression = DtModelManager.createScalarVariableByTag("EXPR", //$NON-NLS-1$
		  "com.elranex.datatype.String", 2, 1, null, null); //$NON-NLS-1$

		// The stored expression uses the placeholders conditionParamName<i> and operand<i>, not
		// the parameter names.
		myExpression.getValueObj().setValue(buildExpression());
		aggVar.addMember(myExpression);

		// The handler's upgrade of a loaded model builds "calculation" from the condition rows, as
		// the runtime reads it, and drops "EXPR".
		final LoopWhileHandler handler = new LoopWhileHandler();
		handler.initialize(component);
		handler.modelLoaded();

		// Always default failure policy to fail.
		if (component.hasPropertyByTag("failed runs policy")) //$NON-NLS-1$
		{
			((DtScalarVariable)component.getPropertyByTag("failed runs policy")).getValueObj() //$NON-NLS-1$
			  .setValue(FAILED_RUNS_FAIL);
		}

		getValueObject("maxIterBoolean").setValue(maxIterations > 0); //$NON-NLS-1$
		getValueObject("maxIterations").setValue(maxIterations); //$NON-NLS-1$
	}

	private void applyForArrayLoop() throws DtModelException, VariableException, SDKException
	{
		getValueObject("sequential").setValue(!runParallel); //$NON-NLS-1$
		LoopUtils.setParallelProperty(component, runParallel);
		getValueObject("failed runs policy").setValue(failedRunPolicy); //$NON-NLS-1$
		getValueObject("array count").setValue(forArrayCount); //$NON-NLS-1$

		// The array count can be a literal or a parameter, if its a parameter, make sure
		// it exists in the model
		if (forArrayCount.startsWith(PARAMETER))
		{
			// The substring drops the "P", and a missing count parameter is created as an Integer.
			checkForParameter(forArrayCount.substring(1), "com.elranex.datatype.Integer", 1, forArrayCount); //$NON-NLS-1$
		}

		final DtArrayVariable properties = (DtArrayVariable)component.getPropertyByTag("array mappings"); //$NON-NLS-1$

		final int rowCnt = forArrayMappings.size();
		int loopArrayScope;

		// The table is resized to one row per mapping with three columns before filling. This
		// matches the layout initializeForArrayLoop requires.
		properties.setDimSize(new int[] { rowCnt, 3 });

		for (int i = 0; i < rowCnt; i++)
		{
			final String[] mapping = forArrayMappings.get(i);

			// Each direction code maps to the scope used when creating a missing array or
			// parameter: in 1, out 2, in/out 3.
			if (ARRAY_MAPDIR_IN.equals(mapping[2]))
			{
				loopArrayScope = 1;
			}
			else if (ARRAY_MAPDIR_INOUT.equals(mapping[2]))
			{
				loopArrayScope = 3;
			}
			else if (ARRAY_MAPDIR_OUT.equals(mapping[2]))
			{
				loopArrayScope = 2;
			}
			else
			{
				// Rows before the bad one are already written. apply wraps this exception in its
				// own SDKException.
				throw new SDKException(new IString(CLASS, 52214, "Unknown array mapping direction: {0}", //$NON-NLS-1$
				  mapping[2]));
			}

			// Store array and parameter in the model.  The parameter is set to the array's
			// data type if we need to create it.
			final String dataType = checkForArray(mapping[0], loopArrayScope);
			// The parameter takes the array's data type. For an empty array name it takes
			// checkForParameter's default typing instead.
			checkForParameter(mapping[1], dataType, loopArrayScope, null);

			properties.getValueObj(i, 0).setValue(mapping[0]);
			properties.getValueObj(i, 1).setValue(mapping[1]);
			properties.getValueObj(i, 2).setValue(mapping[2]);
		}
	}

	/**
	 * Check to see if the array is defined.  If so, do some minimal cross-checking - make its
	 * a 1D array.  Otherwise, add it to the create list
	 *
	 * @param arrayName
	 *            the tag of the array to check
	 * @param direction
	 *            the mode used when the array has to be created
	 * @return the data type of the array, or null for an empty name
	 *
	 * @throws SDKException
	 */
	private String checkForArray(final String arrayName, final int direction) throws SDKException
	{
		// An empty name skips both lookup and creation.
		if (arrayName.length() == 0)
		{
			return null;
		}

		try
		{
			final Variable exists = VariableUtil.findVariable(component, arrayName);
			if (exists instanceof ArrayVariable)
			{
				final ArrayVariable existingArray = (ArrayVariable)exists;

				if (existingArray.getNumDims() > 1)
				{
					throw new SDKException(new IString(CLASS, 46535, "Error: existing array {0} has more than one dimension.", //$NON-NLS-1$
					  arrayName));
				}

				// The element type is returned so that a parameter created for this mapping
				// matches it.
				return existingArray.getType();
			}
			else
			{
				throw new SDKException(new IString(CLASS, 13636, "Error: existing variable {0} is not an array.", arrayName)); //$NON-NLS-1$
			}
		}
		catch (final SDKException e)
		{
			throw e;
		}
		catch (final Exception e1)
		{
			// not in model, create it (1D)
			final ArrayList<DtVariable> varList = new ArrayList<DtVariable>();
			try
			{
				// A missing array is created as a one-element 1D Real array, with direction as its
				// mode.
				final DtArrayVariable newArray = DtModelManager.createArrayVariable(arrayName, "com.elranex.datatype.Real", 1, //$NON-NLS-1$
				  direction, new int[] { 1 });
				varList.add(newArray);
				DtUtils.addPotentialParameters(component, varList);
				return "com.elranex.datatype.Real"; //$NON-NLS-1$
			}
			catch (final Exception e)
			{
				throw new SDKException(e, new IString(CLASS, 11484, "Error adding new array {0}", arrayName)); //$NON-NLS-1$
			}
		}
	}

	private void storeLoopItem(final String elementName, final String elementValue, final int valueType) throws DtModelException,
	  VariableException, SDKException
	{
		// The prefixed value is stored as is. Only a "P" value triggers the parameter check, using
		// the name without the prefix.
		getValueObject(elementName).setValue(elementValue);

		String value = elementValue;

		if (value.startsWith(PARAMETER))
		{
			// strip the P
			value = value.substring(1);
			checkForParameter(value, null, valueType, elementValue);
		}
	}

	private void checkForParameter(final String name, String datatype, final int valueType, final String defaultValue) throws SDKException
	{
		// An empty name is ignored.
		if (name.length() == 0)
		{
			return;
		}

		// look it up
		try
		{
			// Any existing variable of that name satisfies the check. Its type and value are not
			// compared.
			VariableUtil.findVariable(component, name);
		}
		catch (final Exception e1)
		{
			// not in model, create it
			final ArrayList<DtVariable> parmList = new ArrayList<DtVariable>();
			// With no data type given, the default value decides: numeric gives Real, otherwise
			// String. A null type with default "2.5" yields a Real.
			if (datatype == null)
			{
				datatype = "com.elranex.datatype.String"; //$NON-NLS-1$

				if (NumberUtils.isNumber(defaultValue))
				{
					datatype = "com.elranex.datatype.Real"; //$NON-NLS-1$
				}
			}
			try
			{
				final DtScalarVariable parm = DtModelManager
				  .createScalarVariable(name, datatype, 1, valueType, null, null);
				// A null default leaves the initial value of the new parameter unset here.
				if (defaultValue != null)
				{
					parm.getValueObj().setValue(defaultValue);
				}

				parmList.add(parm);
				DtUtils.addPotentialParameters(component, parmList);
			}
			catch (final Exception e)
			{
				throw new SDKException(e, new IString(CLASS, 95641, "Error adding new parameter {0}", name)); //$NON-NLS-1$
			}
		}
	}

	private String buildExpression()
	{
		// Unlike LoopUtils.buildWhileDoExpression, this writes positional placeholders instead of
		// names, maps true and false to 1 and 0, and does not balance braces. For x < 5, then OR y
		// == a parameter, the result is " conditionParamName0 < 5 ||  conditionParamName1 ==
		// operand1 ".
		final StringBuilder expressionBuilder = new StringBuilder();

		for (int i = 0; i < conditions.size(); ++i)
		{
			final Condition condition = conditions.get(i);

			// The first condition's combineType is empty, so no connector leads the expression.
			if ("AND".equals(condition.combineType)) //$NON-NLS-1$
			{
				expressionBuilder.append(" && "); //$NON-NLS-1$
			}
			else if ("OR".equals(condition.combineType)) //$NON-NLS-1$
			{
				expressionBuilder.append(" || "); //$NON-NLS-1$
			}

			expressionBuilder.append(condition.leftBrace).append(' ');

			expressionBuilder.append("conditionParamName").append(i).append(' '); //$NON-NLS-1$

			expressionBuilder.append(condition.operator).append(' ');

			if (LoopAPI.PARAMETER.equals(condition.operandType))
			{
				expressionBuilder.append("operand").append(i).append(' '); //$NON-NLS-1$
			}
			else if ("false".equals(condition.operand)) //$NON-NLS-1$
			{
				expressionBuilder.append('0');
			}
			else if ("true".equals(condition.operand)) //$NON-NLS-1$
			{
				expressionBuilder.append('1');
			}
			else
			{
				expressionBuilder.append(condition.operand);
			}

			expressionBuilder.append(condition.rightBrace);
		}

		return expressionBuilder.toString();
	}

	/**
	 * Set the loop type
	 *
	 * @param type
	 *            use the TYPE_* constants
	 */
	public void setLoopType(final String type) throws SDKException
	{
		// Make sure we got a proper type
		if (type != null && type.length() > 0 && !TYPE_FOR.equals(type) && !TYPE_FOR_EACH.equals(type) && !TYPE_WHILE.equals(type)
		  && !TYPE_UNTIL.equals(type) && !TYPE_ARRAY.equals(type))
		{
			throw new SDKException(new IString(CLASS, 24101,
			  "Unsupported loop type {0}.  Must be one of: TYPE_FOR, TYPE_FOR_EACH, TYPE_WHILE, TYPE_UNTIL, TYPE_ARRAY", type)); //$NON-NLS-1$
		}

		// Null and empty types pass the check and are stored unchanged.
		this.loopType = type;
	}

	/**
	 * Get the type of this loop
	 *
	 * @return the loop type
	 */
	public String getLoopType()
	{
		return loopType;
	}

	/**
	 * Set the value execution topology: Run parallel or run sequential
	 *
	 * @param runParallel
	 *            true to run parallel
	 */
	public void setRunParallel(final boolean runParallel)
	{
		this.runParallel = runParallel;
	}

	/**
	 * Get the value execution topology: Run parallel or run sequential
	 *
	 * @return true to run parallel
	 */
	public boolean getRunParallel()
	{
		return runParallel;
	}

	/**
	 * Set the from parm for a For loop
	 *
	 * @param from
	 *            the literal for the from value
	 */
	public void setFromValue(final String from)
	{
		this.from = CONSTANT + from;
	}

	/**
	 * Get the from parm for a For loop
	 *
	 * @return the from parm for a For loop
	 */
	public String getFromValue()
	{
		return from.substring(1);
	}

	/**
	 * Set the from parm for a for loop
	 *
	 * @param parm
	 *            the name of a parameter
	 */
	public void setFromParameter(final String parm)
	{
		this.from = PARAMETER + parm;
	}

	/**
	 * Get the from parameter name for for loop
	 *
	 * @return the from parameter name for a counted loop
	 */
	public String getFromParameter()
	{
		// Both from getters strip the first character, so they return the same text whichever
		// setter ran.
		return from.substring(1);
	}

	/**
	 * Set the to parm for a For loop
	 *
	 * @param to
	 *            the literal for the to value
	 */
	public void setToValue(final String to)
	{
		this.to = CONSTANT + to;
	}

	/**
	 * Get the to parm for a For loop
	 *
	 * @return the to parm for a For loop
	 */
	public String getToValue()
	{
		return to.substring(1);
	}

	/**
	 * Set the to parameter for a counted loop
	 *
	 * @param parm
	 *            the name of a parameter
	 */
	public void setToParameter(final String parm)
	{
		this.to = PARAMETER + parm;
	}

	/**
	 * Get the to parameter name for for loop
	 *
	 * @return the to parameter name for a counted loop
	 */
	public String getToParameter()
	{
		return to.substring(1);
	}

	/**
	 * Set the increment expression for a For loop
	 *
	 * @param increment
	 *            value or name of parameter
	 * @param type
	 *            use the CONSTANT or PARAMETER constants
	 */
	public void setIncrement(final String increment, final String type)
	{
		// The type is prepended without validation.
		this.increment = type + increment;
	}

	/**
	 * Get the increment type
	 *
	 * @return CONSTANT or PARAMETER
	 */
	public String getIncrementType()
	{
		// The first character is the type code.
		return this.increment.substring(0, 1);
	}

	/**
	 * Get the increment value
	 *
	 * @return the increment value
	 */
	public String getIncrementValue()
	{
		return increment.substring(1);
	}

	/**
	 * Get the increment value
	 *
	 * @return the increment value
	 */
	public String getIncrement()
	{
		// Returns the same text as getIncrementValue.
		return increment.substring(1);
	}

	/**
	 * Set the increment parameter for a counted loop
	 *
	 * @param parm
	 *            the name of a parameter
	 */
	public void setIncrementParameter(final String parm)
	{
		this.increment = PARAMETER + parm;
	}

	/**
	 * Get the increment parm for a For loop
	 *
	 * @return the increment parm for a For loop
	 */
	public String getIncrementParameter()
	{
		return increment.substring(1);
	}

	/**
	 * Set the loop parameter for a For or For Each loop
	 *
	 * @param loopParm
	 *            the name of the loop parameter
	 */
	public void setLoopParameter(final String loopParm)
	{
		this.loopParm = loopParm;
	}

	/**
	 * Get the loop parameter for a For or For Each loop
	 *
	 * @return the name of the loop parameter
	 */
	public String getLoopParameter()
	{
		return loopParm;
	}

	/**
	 * Add an array mapping
	 *
	 * @param arrayName
	 *            name of array variable
	 * @param parameterName
	 *            name of parameter to map value into
	 * @param direction
	 *            use the ARRAY_MAPDIR_* constants
	 *
	 * @throws SDKException
	 */
	public void addArrayMapping(final String arrayName, final String parameterName, final String direction) throws SDKException
	{
		if (!ARRAY_MAPDIR_IN.equals(direction) && !ARRAY_MAPDIR_INOUT.equals(direction) && !ARRAY_MAPDIR_OUT.equals(direction))
		{
			throw new SDKException(new IString(CLASS, 74117,
			  "Array mapping direction must be one of ARRAY_MAPDIR_IN, ARRAY_MAPDIR_INOUT, or ARRAY_MAPDIR_OUT")); //$NON-NLS-1$
		}

		// Names are not checked here; apply creates any missing arrays and parameters.
		forArrayMappings.add(new String[] { arrayName, parameterName, direction });
	}

	/**
	 * Set the value for the array count
	 *
	 * @param count
	 *            the literal for the array count
	 */
	public void setArrayCountValue(final String count)
	{
		this.forArrayCount = CONSTANT + count;
	}

	/**
	 * Get the value for the array count
	 *
	 * @return the literal array count
	 */
	public String getArrayCountValue()
	{
		return forArrayCount.substring(1);
	}

	/**
	 * Set the parameter for the array count
	 *
	 * @param parm
	 *            the name of a parameter
	 */
	public void setArrayCountParameter(final String parm)
	{
		this.forArrayCount = PARAMETER + parm;
	}

	/**
	 * Get the parameter for the array count
	 *
	 * @return the name of the count parameter
	 */
	public String getArrayCountParameter()
	{
		return forArrayCount.substring(1);
	}

	/**
	 * Adds a new value item
	 *
	 * @param value
	 *            the literal value or the name of a parameter
	 * @param type
	 *            use the LoopAPI.PARAMETER or LoopAPI.CONSTANT
	 */
	public void addForEachItem(final String value, final String type) throws SDKException
	{
		if (!PARAMETER.equals(type) && !CONSTANT.equals(type))
		{
			throw new SDKException(new IString(CLASS, 15651, "Item type must be one of LoopAPI.PARAMETER or LoopAPI.CONSTANT")); //$NON-NLS-1$
		}

		// Stored as the type code plus the value, so ("n", PARAMETER) becomes "Pn".
		forEachItems.add(type + value);
	}

	private void setCondition(final String parameterName, final String operator, final String operand, final String operandType)
	{
		// Replaces every existing condition with a single one.
		conditions.clear();
		addCondition(parameterName, operator, operand, operandType);
	}

	/**
	 * Set the condition expression for a while do or until
	 *
	 * @param condition
	 *            - The Array containing the condition information
	 */
	public void setCondition(final String[] condition)
	{
		// Expects at least four elements, in the order parameterName, operator, operand,
		// operandType.
		setCondition(condition[0], condition[1], condition[2], condition[3]);
	}

	/**
	 * Defaults to AND with no braces.
	 */
	private void addCondition(final String parameterName, final String operator, final String operand, final String operandType)
	{
		// assume its an 'AND' if they didn't pass in the connection type
		addCondition(parameterName, operator, operand, operandType, AND, "", ""); //$NON-NLS-1$//$NON-NLS-2$
	}

	private void addCondition(final String parameterName, final String operator, final String operand, final String operandType,
	  String combineType, final String leftBrace, final String rightBrace)
	{
		// The first condition never carries a connector, whatever combineType was passed.
		if (conditions.size() == 0)
		{
			combineType = "";
		}

		final Condition condition = new Condition(parameterName, operator, operand, operandType, combineType, leftBrace, rightBrace);
		conditions.add(condition);
	}

	/**
	 * Return the conditions of the While/Do loop in a string expression
	 *
	 * @return the conditions as a string
	 */
	public String getConditions()
	{
		// Returns the placeholder form from buildExpression, not the parameter names.
		return buildExpression();
	}

	/**
	 * The fields mirror the seven array elements stored for each condition.
	 */
	private class Condition
	{
		public Condition()
		{
		}

		public Condition(final String parameterName, final String operator, final String operand, final String operandType, final String combineType,
		  final String leftBrace, final String rightBrace)
		{
			this.parameterName = parameterName;
			this.operator = operator;
			this.operand = operand;
			this.operandType = operandType;
			this.combineType = combineType;
			this.leftBrace = leftBrace;
			this.rightBrace = rightBrace;
		}

		String leftBrace = "";
		String rightBrace = "";
		String parameterName;
		String operator;
		String operand;
		String operandType;
		String combineType;
	}

	/**
	 * @param maxIterations
	 *            the maximum number of iterations of a While/Do loop; 0 sets no maximum, as in the
	 *            editor
	 */
	public void setMaxIterations(final int maxIterations)
	{
		this.maxIterations = maxIterations;
	}

	/**
	 * @return max number of iterations
	 */
	public int getMaxIterations()
	{
		return maxIterations;
	}

}
