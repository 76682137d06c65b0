/*
 * Builds the XML model of the loop component's editor property page, which the XSL transform named
 * by getXslFileName turns into HTML. appendContent reads the loop type from the component's "type"
 * property and hands off to appendEditor, which emits the type selector, a description text and a
 * detail block for that type. The detail builders read component properties such as "from",
 * "items" or "conditions" and emit rows whose controls carry listener names made of a
 * VALUE_CHANGED_* constant plus a row id. Most failures to read a property are printed and
 * replaced by defaults so a partial page still renders; failures while building the type selector
 * or a constant field become RenderingException. The component, the description map and the
 * selected type stay in fields between renders.
 */
package com.elranex.component.loop;

import com.elranex.common.i18n.IString;
import com.elranex.common.xml.XMLHelper;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtArrayVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.vars.VarElementNotFoundException;
import com.elranex.sdk.vars.VariableReference;
import com.elranex.sdk.webapi.component.AbstractWebComponentRenderer;
import com.elranex.sdk.webapi.component.ComponentEditorScheme;
import com.elranex.sdk.webapi.exception.RenderingException;
import com.elranex.sdk.webapi.exception.UnsupportedRenderingException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Loop web renderer implementation
 */
public class LoopWebRenderer extends AbstractWebComponentRenderer implements LoopConstants
{
	/**
	 * Owner class passed to each IString so its localized message is looked up against this
	 * renderer.
	 */
	private static final transient Class CLASS = LoopWebRenderer.class;

	//----------------------------------------
	// Setup the Property Page Names and their corresponding xsl names
	//----------------------------------------
	protected String[]	propertyPageNames	= {
		new IString(CLASS, 11525, "Editor").getMessage()
	};

	/**
	 * Parallel to propertyPageNames: the property page index picks both the shown page name and
	 * the XML element name the XSL matches on, so both arrays must keep the same length and order.
	 */
	protected String[]	xslElementNames	= {
		"Editor"
	};
	

	/**
	 * Base listener names: the builders below append a row id, so with id "0" the parameter
	 * selector reports as "valueChangedParameter0" and with id "3" a remove button reports as
	 * "valueChangedValueRemove3".
	 */
	public static final String VALUE_CHANGED_TYPE				= "valueChangedType";
	public static final String VALUE_CHANGED_PARAMETER			= "valueChangedParameter";
	public static final String VALUE_CHANGED_CONSTANT			= "valueChangedConstant";
	public static final String VALUE_CHANGED_VALUE_TYPE			= "valueChangedValueType";
	public static final String VALUE_CHANGED_PARALLEL 			= "valueChangedParallel";
	public static final String VALUE_CHANGED_VALUE_ADD			= "valueChangedValueAdd";
	public static final String VALUE_CHANGED_VALUE_REMOVE		= "valueChangedValueRemove";
	public static final String VALUE_CHANGED_VALUE_MOVE_UP		= "valueChangedValueMoveUp";
	public static final String VALUE_CHANGED_VALUE_MOVE_DOWN	= "valueChangedValueMoveDown";
	public static final String VALUE_CHANGED_COMBINATION		= "valueChangedCombination";
	public static final String VALUE_CHANGED_CONDITION 			= "valueChangedCondition";
	public static final String VALUE_CHANGED_MAX_ITERATIONS 	= "valueChangedMaxIterations";

	public static final String DELIMITER = "&&&";

	/**
	 * Filled lazily from super.getComponent() on the first appendContent and reused afterwards;
	 * the other builders read properties through this field or through mComponent.
	 */
	private DtComponent myComponent = null;

	/**
	 * Maps each loop type to the help text shown under the selector; built once on the first
	 * render.
	 */
	private HashMap typeDescriptions = null;

	/**
	 * Kept between renders: if reading the "type" property fails, the last value read, or TYPES[0]
	 * at first, is used again.
	 */
	private String typeSelected = TYPES[0];

	/**
	 * Entry point for rendering one property page: creates the page element, makes sure the
	 * component and description map are ready, refreshes typeSelected, then builds the editor
	 * under the page element.
	 */
	protected void appendContent(Document xml, Node parent) throws RenderingException
	{
        // The page index selects the element name from xslElementNames; with the single "Editor"
        // entry, index 0 yields an <Editor> element.
        int propertyPageIndex = ((ComponentEditorScheme) getRenderingScheme()).getPropertyPageIndex();

		// create the element to add this content to
		Element element1 = xml.createElement(xslElementNames[propertyPageIndex]);
		parent.appendChild(element1);

		if (myComponent == null)
			myComponent = super.getComponent();

		// create type descriptions
		if (typeDescriptions == null)
		{
			// Each key is one of the TYPE_* constants, so lookups with typeSelected only find text
			// when it holds one of those four values.
			typeDescriptions = new HashMap(0);
			typeDescriptions.put(TYPE_FOR,"This loop will iterate through a sequence of values of the selected parameter and execute the subflow at each iteration.");
			typeDescriptions.put(TYPE_FOR_EACH,"This loop will iterate through a list of values of the selected parameter and execute the subflow at each iteration. The values in the list can be either predefined constants or values of other parameters.");
			typeDescriptions.put(TYPE_WHILE,"This loop will first check the condition and if satisfied will keep executing the subflow while the condition is satisfied. Multiple conditions can be combined into one logical expression.");
			typeDescriptions.put(TYPE_UNTIL,"This loop will first execute the subflow once, then check the condition and will continue executing the subflow until the condition becomes satisfied. Multiple conditions can be combined into one logical expression.");
		}

		// Reading the type before appendEditor matters, since every later builder branches on
		// typeSelected; on failure the stack trace is printed and the value from the previous
		// render stays.
		try
		{
			DtScalarVariable typeVar = (DtScalarVariable)myComponent.getProperty("type");
			typeSelected = typeVar.getValueObj().getAsString();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		appendEditor(xml, element1);
	}

	/**
	 * Emits the selected type as an attribute on the page element and then three children in fixed
	 * order: selector, description, details.
	 */
	private void appendEditor(Document xml, Node parent) throws RenderingException
	{
		XMLHelper.addAttribute(xml, parent, "SelectTypeOption", typeSelected);

		appendSelectType(xml, parent);

		appendTypeDescription(xml, parent);

		appendTypeDetails(xml, parent);
	}

	/**
	 * Emits one option per entry of TYPES, in array order, marking "selected" true on the entry
	 * equal to typeSelected and false on the rest.
	 */
	private void appendSelectType(Document xml, Node parent) throws RenderingException
	{
		Node popupOption = xml.createElement("SelectType");
		parent.appendChild(popupOption);
		XMLHelper.addAttribute(xml, popupOption, "listener", VALUE_CHANGED_TYPE);
		try
		{
			String[] choices = TYPES;
			for(int i = 0; i < choices.length; i++)
			{
				Element elementPath1 = xml.createElement("SelectTypeOption");
				popupOption.appendChild(elementPath1);
				XMLHelper.addAttribute(xml, elementPath1, "value", choices[i]);
				if (choices[i].equals(typeSelected))
					XMLHelper.addAttribute(xml, elementPath1, "selected", "true");
				else
					XMLHelper.addAttribute(xml, elementPath1, "selected", "false");
			}
		}
		catch (Throwable e)
		{
			throw new RenderingException(e);
		}
	}
		
	/**
	 * Looks up the help text for typeSelected in typeDescriptions and writes it as an attribute of
	 * a <TypeDescription> element.
	 */
	private void appendTypeDescription(Document xml, Node parent) throws RenderingException
	{
		Element elementPath1 = xml.createElement("TypeDescription");
		parent.appendChild(elementPath1);
        XMLHelper.addAttribute(xml, elementPath1, "typeDescription", typeDescriptions.get(typeSelected).toString());
	}

	/**
	 * Chooses the detail builder by comparing typeSelected with fixed literals: "For" and "For
	 * Each" get their own builders, "While" and "Do Until" share one; any other value leaves
	 * <TypeDetails> with only its type attribute.
	 */
	private void appendTypeDetails(Document xml, Node parent) throws RenderingException
	{
        Element elementPath1 = xml.createElement("TypeDetails");
		parent.appendChild(elementPath1);

        XMLHelper.addAttribute(xml, elementPath1, "type", typeSelected);

		if( typeSelected.equals("For"))
			appendTypeDetailsFor(xml, elementPath1);
		else if( typeSelected.equals("For Each"))
			appendTypeDetailsForEach(xml, elementPath1);
		else if( typeSelected.equals("While"))
			appendTypeDetailsWhileDoUntil(xml, elementPath1);
		else if( typeSelected.equals("Do Until"))
			appendTypeDetailsWhileDoUntil(xml, elementPath1);
    }

	/**
	 * Builds the "For" details: the counter parameter selector (id 0), then From, To and Increment
	 * rows (ids 1 to 3), then the parallel flag; every row offers parameters filtered by FOR_DATA.
	 */
	private void appendTypeDetailsFor(Document xml, Node parent) throws RenderingException
	{
		DtVariable[] forParameters = getComponentParameters(FOR_DATA);

		String paramSelected = "";
		try
		{
			// The current counter parameter is matched against each option's full path name in
			// appendSelectParameter; if it can't be read, the empty string leaves no option
			// selected.
			paramSelected = ((DtScalarVariable)mComponent.getProperty("conditionParam")).getValueObj().getAsString();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		Node typeDetailsFor = xml.createElement("TypeDetailsFor");
		parent.appendChild(typeDetailsFor);

		appendSelectParameter(xml, typeDetailsFor, forParameters, paramSelected, false, "0");

		// "From" part
		String param = "";
		// Defaults used when the "from" property can't be read: constant mode showing "-1.0".
		String constant = "-1.0";
		boolean isPar = false;

		try
		{
			// Stored values carry a one-character prefix: "P" marks a parameter reference,
			// anything else is treated as a constant, and the first character is cut off either
			// way, so "C10" shows constant "10" and "Pcount" selects parameter "count".
			String value = ((DtScalarVariable)mComponent.getProperty("from")).getValueObj().getAsString();
			if (value.startsWith("P"))
			{
				isPar = true;
				param = value.substring("P".length(), value.length());
			}
			else
			{
				isPar = false;
				constant = value.substring("C".length(), value.length());
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		appendRowLabelValueTypeValue(xml, typeDetailsFor, "From:", isPar, forParameters, param, constant,"1");

		// "To" part
		param = "";
		// Reset before each part so a failed read of "to" can't reuse the values parsed for
		// "from".
		constant = "-1.0";
		isPar = false;

		try
		{
			String value = ((DtScalarVariable)mComponent.getProperty("to")).getValueObj().getAsString();
			if (value.startsWith("P"))
			{
				isPar = true;
				param = value.substring("P".length(), value.length());
			}
			else
			{
				isPar = false;
				constant = value.substring("C".length(), value.length());
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		appendRowLabelValueTypeValue(xml, typeDetailsFor,"To:", isPar, forParameters, param, constant ,"2");

		// "Incr" part
		param = "";
		// Same reset for the increment part, with the same "-1.0" constant default.
		constant = "-1.0";
		isPar = false;

		try
		{
			String value = ((DtScalarVariable)mComponent.getProperty("incr")).getValueObj().getAsString();
			if (value.startsWith("P"))
			{
				isPar = true;
				param = value.substring("P".length(), value.length());
			}
			else
			{
				isPar = false;
				constant = value.substring("C".length(), value.length());
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		appendRowLabelValueTypeValue(xml, typeDetailsFor,"Increment:", isPar, forParameters, param, constant ,"3");

		// "Parallel" part
		boolean value = false;

		try
		{
			// The editor shows "parallel" while the component stores "sequential", so the flag is
			// inverted: sequential false shows the box checked; if reading fails the box stays
			// unchecked.
			boolean seq = ((DtScalarVariable)mComponent.getProperty("sequential")).getValueObj().getAsBoolean();
			if (seq == false)
				value = true;
			else
				value = false;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		appendParallel(xml, typeDetailsFor, value, "0");
	}

	/**
	 * Builds the "For Each" details: parameter selector (id 0), an add row (id 1), one move/remove
	 * row per stored list item (ids from 2), then the parallel flag.
	 */
	private void appendTypeDetailsForEach(Document xml, Node parent) throws RenderingException
	{
		DtVariable[] forParameters = getComponentParameters(FOR_DATA);

		String paramSelected = "";
		try
		{
			paramSelected = ((DtScalarVariable)myComponent.getProperty("conditionParam")).getValueObj().getAsString();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		Node typeDetailsForEach = xml.createElement("TypeDetailsForEach");
		parent.appendChild(typeDetailsForEach);

		appendSelectParameter(xml, typeDetailsForEach, forParameters, paramSelected, false, "0");

		// Mode of the add row: parameter only when the optional "WebTopTemp" property exists and
		// equals "P"; a missing property or any other value means constant.
		boolean isPar = false;
		try
		{
			// Find out if this is a web parameter or constant
			if (myComponent.hasProperty("WebTopTemp"))
			{
				DtScalarVariable tempVar = (DtScalarVariable)myComponent.getProperty("WebTopTemp");
				String tempVal = tempVar.getValueObj().getAsString();
				if (tempVal.equals("P"))
					isPar = true;
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		// Add New Value
		appendRowValueTypeValueAdd(xml, typeDetailsForEach, isPar, forParameters, "1");

		// Other Values
		String[] values = new String[0];
		// List items are read by the names "scalar0", "scalar1" and so on, one per member of the
		// "items" aggregate, and the one-character prefix is dropped from each, as with the For
		// bounds.
		try
		{
			DtAggregateVariable postItemVar = (DtAggregateVariable)mComponent.getProperty("items");
			List list = postItemVar.getMemberList();
			values = new String[list.size()];
			for(int i = 0; i < list.size(); i++)
			{
				values[i] = ((DtScalarVariable)postItemVar.getMember("scalar" + i)).getValueObj().getAsString();
				values[i] = values[i].substring(1, values[i].length());
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		// Row ids start at 2 because 0 and 1 are taken by the parameter selector and the add row;
		// three items give ids "2", "3" and "4", so a move-up on the second item fires
		// "valueChangedValueMoveUp3".
		for(int i = 0; i < values.length; i++)
			appendRowValueMoveRemove(xml, typeDetailsForEach, values[i], String.valueOf(i + 2));

		// "Parallel" part
		boolean value = false;

		try
		{
			// Same inversion of "sequential" into the parallel checkbox as in the For details.
			boolean seq = ((DtScalarVariable)mComponent.getProperty("sequential")).getValueObj().getAsBoolean();
			if (seq == false)
				value = true;
			else
				value = false;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		appendParallel(xml, typeDetailsForEach, value, "0");
	}

	/**
	 * Builds the details shared by "While" and "Do Until": a parameter selector with nothing
	 * preselected, an operator selector, an add row, one row per stored condition (ids from 2),
	 * then the max-iterations controls.
	 */
	private void appendTypeDetailsWhileDoUntil(Document xml, Node parent) throws RenderingException
	{
		DtVariable[] whileDoParameters = getComponentParameters(WHILEDO_DATA);

		Node typeDetailsWhileDoUntil = xml.createElement("TypeDetailsWhileDoUntil");
		parent.appendChild(typeDetailsWhileDoUntil);

		appendSelectParameter(xml, typeDetailsWhileDoUntil, whileDoParameters, "", false, "0");

		appendSelectCondition(xml, typeDetailsWhileDoUntil);

		// Same "WebTopTemp" check as in For Each picks parameter or constant mode for the add row.
		boolean isPar = false;
		try
		{
			// Find out if this is a web parameter or constant
			if (myComponent.hasProperty("WebTopTemp"))
			{
				DtScalarVariable tempVar = (DtScalarVariable)myComponent.getProperty("WebTopTemp");
				String tempVal = tempVar.getValueObj().getAsString();
				if (tempVal.equals("P"))
					isPar = true;
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		// Add New Value
		appendRowValueTypeValueAdd(xml, typeDetailsWhileDoUntil, isPar, whileDoParameters, "1");

		// Other Values
		String[] values = new String[0];
		String[] combinations = new String[0];
		// Conditions are collected by the names "condition_0", "condition_1" and so on, stopping
		// when as many have been found as the aggregate has members or at the first missing name,
		// so a gap in the numbering hides every later condition.
		try
		{
			DtAggregateVariable conditionsVar = (DtAggregateVariable)myComponent.getProperty("conditions");
			List list = conditionsVar.getMemberList();
			List elements = new ArrayList(0);

			while (elements.size() < list.size())
			{
				try
				{
					DtArrayVariable nextCondition = (DtArrayVariable)conditionsVar.getMember("condition_" + elements.size());
					elements.add(nextCondition);
				}
				catch(VarElementNotFoundException e)
				{
					break;
				}
			}
			values = new String[elements.size()];
			combinations = new String[elements.size()];
			for(int i = 0; i < elements.size(); i++)
			{
				// In each condition array, element 0 is the AND/OR combination and elements 2 to 4
				// are joined with spaces into the displayed text; element 1 is not shown.
				DtArrayVariable element = (DtArrayVariable)elements.get(i);
				combinations[i] = element.getElement(0).getValueObj().getAsString();
				values[i] = element.getElement(2).getValueObj().getAsString() + " " +
					        element.getElement(3).getValueObj().getAsString() + " " +
							element.getElement(4).getValueObj().getAsString();
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		// The first condition has nothing before it to combine with, so its combination is
		// blanked, and appendRowCombinationValueMoveRemove then leaves out its AND/OR selector.
		if(combinations.length > 0)
			combinations[0] = "";

		for(int i = 0; i < values.length; i++)
			appendRowCombinationValueMoveRemove(xml, typeDetailsWhileDoUntil, values[i], combinations[i], String.valueOf(i + 2));

		// "Max Iterations" part
		boolean value = false;
		// Defaults if the properties can't be read: limit unchecked and an iteration count of "0".
		String iterations = "0";

		try
		{
			// Both values are read inside one try, so if "maxIterBoolean" is read but
			// "maxIterations" fails, the checkbox keeps its stored value while the count stays
			// "0".
			value = ((DtScalarVariable)myComponent.getProperty("maxIterBoolean")).getValueObj().getAsBoolean();
			iterations = ((DtScalarVariable)myComponent.getProperty("maxIterations")).getValueObj().getAsString();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		appendMaxIterations(xml, typeDetailsWhileDoUntil, value, iterations);
	}

	/**
	 * One labelled row (From, To or Increment): a Constant/Parameter switch plus either a
	 * parameter selector or a constant field, both sharing the row's id in their listener names.
	 */
	private void appendRowLabelValueTypeValue(Document xml, Node parent, String label, boolean isParam, DtVariable[] forParameters, String paramSelected, String constant, String id) throws RenderingException
	{
		Element rowLabelValueTypeValue = xml.createElement("Row_Label_ValueType_Value");
		parent.appendChild(rowLabelValueTypeValue);

		XMLHelper.addAttribute(xml, rowLabelValueTypeValue, "label", label);

		appendSelectValueType(xml, rowLabelValueTypeValue, isParam, false, id);

		appendValue(xml, rowLabelValueTypeValue, isParam, forParameters, paramSelected, constant, false, id);
	}

	/**
	 * Row for entering a new list value or condition; its add button and its value control share
	 * id 1.
	 */
	private void appendRowValueTypeValueAdd(Document xml, Node parent, boolean isParam, DtVariable[] forParameters, String id) throws RenderingException
	{
		Element rowValueTypeValueAdd = xml.createElement("Row_ValueType_Value_Add");
		parent.appendChild(rowValueTypeValueAdd);

		XMLHelper.addAttribute(xml, rowValueTypeValueAdd, "listenerAdd", VALUE_CHANGED_VALUE_ADD + id);

		appendSelectValueType(xml, rowValueTypeValueAdd, isParam, false, id);

		String paramSelected = "";
		String constant = "";
		// In parameter mode the first offered parameter's name is passed as the selection; in
		// constant mode the field starts empty. The value control is emitted with suppressAction
		// true.
		if(isParam && forParameters.length > 0)
			paramSelected = forParameters[0].getName();

		appendValue(xml, rowValueTypeValueAdd, isParam, forParameters, paramSelected, constant, true, id);
	}

	/**
	 * Shows one stored list value as text with move-up, move-down and remove listeners, all
	 * carrying the row's id.
	 */
	private void appendRowValueMoveRemove(Document xml, Node parent, String value, String id) throws RenderingException
	{
		Element rowValueTypeValueMoveRemove = xml.createElement("Row_Value_Move_Remove");
		parent.appendChild(rowValueTypeValueMoveRemove);

		XMLHelper.addAttribute(xml, rowValueTypeValueMoveRemove, "value", value);

		XMLHelper.addAttribute(xml, rowValueTypeValueMoveRemove, "listenerMoveUp", VALUE_CHANGED_VALUE_MOVE_UP + id);
		XMLHelper.addAttribute(xml, rowValueTypeValueMoveRemove, "listenerMoveDown", VALUE_CHANGED_VALUE_MOVE_DOWN + id);
		XMLHelper.addAttribute(xml, rowValueTypeValueMoveRemove, "listenerRemove", VALUE_CHANGED_VALUE_REMOVE + id);
	}

	/**
	 * Like the list row, but for a condition; an AND/OR selector is added only when the
	 * combination is non-empty, which after the blanking above is every condition except the
	 * first.
	 */
	private void appendRowCombinationValueMoveRemove(Document xml, Node parent, String value, String combination, String id) throws RenderingException
	{
		Element rowCombinationValueTypeValueMoveRemove = xml.createElement("Row_Combination_Value_Move_Remove");
		parent.appendChild(rowCombinationValueTypeValueMoveRemove);

		XMLHelper.addAttribute(xml, rowCombinationValueTypeValueMoveRemove, "value", value);

		XMLHelper.addAttribute(xml, rowCombinationValueTypeValueMoveRemove, "listenerMoveUp", VALUE_CHANGED_VALUE_MOVE_UP + id);
		XMLHelper.addAttribute(xml, rowCombinationValueTypeValueMoveRemove, "listenerMoveDown", VALUE_CHANGED_VALUE_MOVE_DOWN + id);
		XMLHelper.addAttribute(xml, rowCombinationValueTypeValueMoveRemove, "listenerRemove", VALUE_CHANGED_VALUE_REMOVE + id);

		if(!combination.equals(""))
			appendSelectCombination(xml, rowCombinationValueTypeValueMoveRemove, combination, id);
	}

	/**
	 * Any failure while building the constant field is turned into a RenderingException, unlike
	 * the parameter selector, which only prints it.
	 */
	private void appendConstant(Document xml, Node parent, String constant, String id) throws RenderingException
	{
		try
		{
			Element elementConstantValue = xml.createElement("ConstantValue");
			parent.appendChild(elementConstantValue);
			XMLHelper.addAttribute(xml, elementConstantValue, "value", constant);
			XMLHelper.addAttribute(xml, elementConstantValue, "listener", VALUE_CHANGED_CONSTANT + id);
		}
		catch (Throwable e)
		{
			throw new RenderingException(e);
		}
	}

	/**
	 * Emits one option per given parameter, in the given order: "valuePath" carries the plain name
	 * while "value" and the comparison with paramSelected use the VariableReference full path
	 * name.
	 */
	private void appendSelectParameter(Document xml, Node parent, DtVariable[] forParameters, String paramSelected, boolean suppressAction, String id) throws RenderingException
	{
		Node selectParameter = xml.createElement("SelectParameter");
		parent.appendChild(selectParameter);
		XMLHelper.addAttribute(xml, selectParameter, "listener", VALUE_CHANGED_PARAMETER + id);
		if (suppressAction)
			XMLHelper.addAttribute(xml, selectParameter, "suppressAction", "true");
		else
			XMLHelper.addAttribute(xml, selectParameter, "suppressAction", "false");
		try
		{
			DtVariable[] parameters = forParameters;
			for(int i = 0; i < parameters.length; i++)
			{
				Element selectParameterOption = xml.createElement("SelectParameterOption");
				selectParameter.appendChild(selectParameterOption);
				XMLHelper.addAttribute(xml, selectParameterOption, "valuePath", parameters[i].getName());
				String paramName = new VariableReference(parameters[i]).getFullPathName();
				XMLHelper.addAttribute(xml, selectParameterOption, "value", paramName);
				// At most one option is marked selected when the full path names are distinct; if
				// none equals paramSelected, every option is marked false.
				if (paramName.equals(paramSelected))
					XMLHelper.addAttribute(xml, selectParameterOption, "selected", "true");
				else
					XMLHelper.addAttribute(xml, selectParameterOption, "selected", "false");
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Always emits exactly two options, Constant then Parameter, with isParam deciding which one
	 * is marked selected.
	 */
	private void appendSelectValueType(Document xml, Node parent, boolean isParam, boolean suppressAction, String id)
	{
		Node selectValueType = xml.createElement("SelectValueType");
		parent.appendChild(selectValueType);
		XMLHelper.addAttribute(xml, selectValueType, "listener", VALUE_CHANGED_VALUE_TYPE + id);
		if (suppressAction)
			XMLHelper.addAttribute(xml, selectValueType, "suppressAction", "true");
		else
			XMLHelper.addAttribute(xml, selectValueType, "suppressAction", "false");

		Element constant = xml.createElement("SelectValueTypeOption");
		selectValueType.appendChild(constant);
		XMLHelper.addAttribute(xml, constant, "value", "Constant");
		if(isParam == false )
			XMLHelper.addAttribute(xml, constant, "selected", "true");
		else
			XMLHelper.addAttribute(xml, constant, "selected", "false");

		Element parameter = xml.createElement("SelectValueTypeOption");
		selectValueType.appendChild(parameter);
		XMLHelper.addAttribute(xml, parameter, "value", "Parameter");
		if(isParam == true )
			XMLHelper.addAttribute(xml, parameter, "selected", "true");
		else
			XMLHelper.addAttribute(xml, parameter, "selected", "false");
	}

	/**
	 * Offers the six comparison operators in fixed order with "==" always preselected, since this
	 * selector serves only entry of a new condition and reads no stored value; its listener id is
	 * always "0".
	 */
	private void appendSelectCondition(Document xml, Node parent)
	{
		Node selectCondition = xml.createElement("SelectCondition");
		parent.appendChild(selectCondition);
		XMLHelper.addAttribute(xml, selectCondition, "listener", VALUE_CHANGED_CONDITION + "0");

		String[] conditions = {"==", "!=", "<", "<=", ">", ">="};
		for(int i = 0; i < conditions.length; i++)
		{
			Element selectConditionOption = xml.createElement("SelectConditionOption");
			selectCondition.appendChild(selectConditionOption);
			XMLHelper.addAttribute(xml, selectConditionOption, "value", conditions[i]);
			if(i == 0)
				XMLHelper.addAttribute(xml, selectConditionOption, "selected", "true");
			else
				XMLHelper.addAttribute(xml, selectConditionOption, "selected", "false");
		}
	}

	/**
	 * Two options, AND then OR: AND is selected only when the combination is exactly "AND", and
	 * any other non-empty value shows OR as selected.
	 */
	private void appendSelectCombination(Document xml, Node parent, String combination, String id)
	{
		Node selectCombination = xml.createElement("SelectCombination");
		parent.appendChild(selectCombination);
		XMLHelper.addAttribute(xml, selectCombination, "listener", VALUE_CHANGED_COMBINATION + id);

		Element selectCombinationOptionAND = xml.createElement("SelectCombinationOption");
		selectCombination.appendChild(selectCombinationOptionAND);
		XMLHelper.addAttribute(xml, selectCombinationOptionAND, "value", "AND");
		if(combination.equals("AND"))
			XMLHelper.addAttribute(xml, selectCombinationOptionAND, "selected", "true");
		else
			XMLHelper.addAttribute(xml, selectCombinationOptionAND, "selected", "false");

		Element selectCombinationOptionOR = xml.createElement("SelectCombinationOption");
		selectCombination.appendChild(selectCombinationOptionOR);
		XMLHelper.addAttribute(xml, selectCombinationOptionOR, "value", "OR");
		if(!combination.equals("AND"))
			XMLHelper.addAttribute(xml, selectCombinationOptionOR, "selected", "true");
		else
			XMLHelper.addAttribute(xml, selectCombinationOptionOR, "selected", "false");
	}

	/**
	 * Wraps the value control in a <Value> element; isParam decides between a parameter selector
	 * and a constant field, and suppressAction reaches only the selector.
	 */
	private void appendValue(Document xml, Node parent, boolean isParam, DtVariable[] forParameters, String paramSelected, String constant, boolean suppressAction, String id) throws RenderingException
	{
		Node value = xml.createElement("Value");
		parent.appendChild(value);
		if(isParam)
			appendSelectParameter(xml, value, forParameters, paramSelected, suppressAction, id);
		else
			appendConstant(xml, value, constant, id);
	}

	/**
	 * Checkbox for parallel execution; its listener name is VALUE_CHANGED_PARALLEL plus the id,
	 * "valueChangedParallel0" as called here.
	 */
	private void appendParallel(Document xml, Node parent, boolean isChecked,  String id) throws RenderingException
	{
		Element elementPath1 = xml.createElement("Parallel");
		parent.appendChild(elementPath1);
        XMLHelper.addAttribute(xml, elementPath1, "listener", VALUE_CHANGED_PARALLEL + id);

        if (isChecked)
			XMLHelper.addAttribute(xml, elementPath1, "value", "true");
        else
			XMLHelper.addAttribute(xml, elementPath1, "value", "false");
	}

	/**
	 * Two controls on one element: the checkbox reports as "valueChangedMaxIterations0" and the
	 * count field as "valueChangedMaxIterations1".
	 */
	private void appendMaxIterations(Document xml, Node parent, boolean isChecked, String iterations) throws RenderingException
	{
		Element maxIterations = xml.createElement("MaxIterations");
		parent.appendChild(maxIterations);
		XMLHelper.addAttribute(xml, maxIterations, "listener", VALUE_CHANGED_MAX_ITERATIONS + "0");
		XMLHelper.addAttribute(xml, maxIterations, "listenerN", VALUE_CHANGED_MAX_ITERATIONS + "1");

		if (isChecked)
			XMLHelper.addAttribute(xml, maxIterations, "value", "true");
		else
			XMLHelper.addAttribute(xml, maxIterations, "value", "false");

		XMLHelper.addAttribute(xml, maxIterations, "valueN", iterations);
	}

	/**
	 * Keeps only component parameters whose structure is 1 and whose type string equals one of the
	 * given types, in the component's order.
	 */
	private DtVariable[] getComponentParameters(String[] types)
	{
		List list = new ArrayList(0);
		DtVariable[] parameters = new DtVariable[0];

		try
		{
			List allParams = myComponent.getParameterList();
			for(int i = 0; i < allParams.size(); i++)
			{
				DtVariable param = (DtVariable)allParams.get(i);
				// Parameters with any other structure value are skipped whatever their type.
				if( param.getStructure() == 1 )
				{
					boolean isSupported = false;
					for(int j = 0; j < types.length; j++)
					{
						if( param.getType().equals( types[j] ) )
							isSupported = true;
					}

					if (isSupported)
						list.add( param );
				}
			}

			// The list is copied into the array only after the whole scan; if reading the
			// parameters fails before that, the empty array set above is returned.
			parameters = new DtVariable[list.size()];
			for(int i = 0; i < parameters.length; i++)
				parameters[i] = (DtVariable)list.get(i);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		return parameters;
	}

	/**
	 * Obtain the name of the XSL transform based on the client type
	 * @return the fileName
	 */
	protected String getXslFileName(int page) throws RenderingException
	{
        String fileName = null;
        // Only client type 1 gets a stylesheet; every other type raises
        // UnsupportedRenderingException.
        switch (mRenderingScheme.getClientType())
		{
		case 1:
			fileName = "looprend-html.xsl";
			break;
		default:
			throw new UnsupportedRenderingException(
				new IString(CLASS, 11307,
										   "DOE renderer only supports HTML clients"));
		}

		return fileName;
	}

    /**
     * This method returns the names of all property pages available for this component.
     * @return String[] of page names in the order of their indexes
     * @throws RenderingException
     */
    public String[] getPropertyPageNames() throws RenderingException
    {
        // Names are localized once, when the renderer is created, through IString.
        return propertyPageNames;
    }
}
