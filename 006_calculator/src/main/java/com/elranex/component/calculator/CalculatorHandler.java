package com.elranex.component.calculator;

import com.elranex.common.i18n.IString;
import com.elranex.common.model.diff.types.CalculatorDifferenceTypes;
import com.elranex.common.model.diff.types.ComponentDifferenceTypes;
import com.elranex.sdk.calc.Calculation;
import com.elranex.sdk.component.ComponentHandler;
import com.elranex.sdk.component.DefaultComponentHandler;
import com.elranex.sdk.exception.IException;
import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.model.DtElementPath;
import com.elranex.sdk.model.DtModelEvent;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.ModelDifference;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.vars.VariableException;
import com.elranex.sdk.vars.VariableUtil;
import com.elranex.sdk.version.Version;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Calculator component handler implementation.
 * 
 */
public class CalculatorHandler extends DefaultComponentHandler {

	/** Logging class */
	private static final transient Class CLASS = CalculatorHandler.class;

	/**
	 * The editor, the runtime component and this handler all use this tag to find the expression
	 * property.
	 */
	public static final String EXPRESSION_PROPERTY_TAG = "expression";

	private static final String EXPRESSION_LABEL = 
		ResMgr.getMessage(CLASS, 21303, "Expression");

	/** Calculation object used to work on the expression */
	private Calculation calc;

	/**
	 * This is looked up lazily by getExpression. Code that writes through it must call
	 * getExpression first so it is set.
	 */
	private DtScalarVariable expressionVar;

	/** Independent instance so we can do changes without disrupting component */
	public CalculatorHandler() {
		// This is a separate Calculation used for renames, validation and name lookup, kept apart
		// from the runtime one.
		this.calc = Calculation.create(false);
	}

	private String getExpression() throws DtModelException, VariableException {
		if (expressionVar == null) {
			expressionVar = (DtScalarVariable) myComponent
					.getPropertyByTag(EXPRESSION_PROPERTY_TAG);
		}

		return expressionVar.getValueObj().getAsString();
	}

	@Override
	public void addedToModel() throws SDKException {
		super.addedToModel();

		try {
			Version v = myComponent.getWrittenVersion();
			// Only models written before 2.1.0 are rewritten. A model with no recorded version is
			// left as is.
			if (v != null && v.compareTo(Version.create("2.1.0")) < 0) {
				//It was written with an old version.  fix it.
				String expression = getExpression();
				expression = fixOldCalculations(expression);
				expressionVar.getValueObj().setValue(expression);
			}
		} catch (IException e) {
			throw new SDKException(e, new IString(CLASS, 70889, "Could not initialize calculator component"));
		}
	}

	/**
	 * First "'Rel. Ref. Error[%]'" becomes "'Rel. Ref. Error'[%]". Then a line starting "  name
	 * foo" becomes "'name foo'", and the leading whitespace is dropped because it is part of the
	 * match. Lines already starting with a quote do not match.
	 */
	protected static String fixOldCalculations(String expression) {
	    //fix old style variables such as "'Rel. Ref. Error[%]'" -> "'Rel. Ref. Error'[%]"
        Pattern badQuote = Pattern.compile("'([^\\[']+)(\\[[^']+\\])'");
        Matcher match = badQuote.matcher(expression);
        expression = match.replaceAll("'$1'$2"); //$NON-NLS-1$		
		
        //quote unquoted multi-word names at line start such as "name foo" -> "'name foo'"
        Pattern badProp = Pattern.compile("^\\s*(\\w+( +\\w+)+)", Pattern.MULTILINE);
        Matcher m2 = badProp.matcher(expression);
        expression = m2.replaceAll("'$1'"); //$NON-NLS-1$
	    
	    return expression;
	}
	
	@Override
	public void modelChanged(DtModelEvent event) throws DtModelException,
			VariableException {
		super.modelChanged(event);

		// 10: accumulated event, 3: property event
		if (event.getEventType() == 10) {
			for (DtModelEvent accEvent : (List<DtModelEvent>) (List) event.getAccumulatedEvents()) {
				// Recursively dispatch accumulated events
				modelChanged(accEvent);
			}
		} else if (event.getParentCompForEvent() == myComponent
				&& event.getEventType() == 3) {
			// Look for property renames from this component
			int change = event.getChangeType();
			// For change 49 the old value is the full path. For change 2 it is only the leaf name,
			// so the parent path is prefixed: current "grp.new" with old leaf "old" gives
			// "grp.old". A path without '.' keeps the leaf as is.
			if (change == 2 || change == 49) {
				DtVariable var = (DtVariable) event.getModelElement();
				String oldName = null;
				if (change == 49) {
					oldName = (String) event.getOldValue();
				} else {
					//This is a renaming event for a property nested _inside_ a group.
					//the oldValue is simply the "leaf" name of the property.
					//calc.renameVar we need is the full path.
					//we compute the full path by removing the "leaf" name from the current
					//full path and adding in the old name.
					oldName = (String) event.getOldValue();
					String fullOldName = VariableUtil.getVariablePathAsString(var);
					if (change == 2 && fullOldName.indexOf('.')>=0) {
						oldName = fullOldName.substring(0, fullOldName.lastIndexOf('.')+1) + oldName;
					}
				}
				String newName = VariableUtil.getVariablePathAsString(var);

				// Update the expression for the new name
				calc.setText(getExpression());
				// The model is written only when renameVar reports that something in the text
				// changed.
				if (calc.renameVar(oldName, newName)) {
					// Found a change, update the model
					expressionVar.getValueObj().setValue(calc.getText());
				}
			}
		}
	}

	public void validate(List theReport) throws SDKException {
		try {
			calc.setText(getExpression());
			calc.setVariables(myComponent.getParameterList());
			// After validation the variables are set to an empty set, so the handler keeps no
			// parameter references.
			calc.validate(myComponent, theReport);

			// Release the parameter references
			calc.setVariables(Collections.EMPTY_SET);
		} catch (IException e) {
			throw new SDKException(e);
		}
	}

	public Collection<String> getUsedParameters() throws SDKException {
		try {
			calc.setText(getExpression());
		} catch (IException e) {
			throw new SDKException(e);
		}

		// Names come from the expression as currently stored in the model.
		return calc.getVarNames();
	}


	protected void diffConfiguration(DtElementPath yourPath,
			DtElementPath theirPath, List<ModelDifference> results)
			throws SDKException {
		ComponentHandler handler;
		try {
			handler = theirPath.getLastPathComponent().getHandler();
		} catch (DtModelException e) {
			results.add(new ModelDifference(yourPath, theirPath, null, null,
					ComponentDifferenceTypes.WHOLE_COMPONENT_ERROR, e));
			return;
		}
		// A component whose handler is not a calculator produces no expression difference.
		if (!(handler instanceof CalculatorHandler)) {
			return;
		}
		CalculatorHandler theirHandler = (CalculatorHandler) handler;

		// Compare the expressions
		try {
			// Any textual difference, whitespace included, counts. A failure to read either
			// expression is also reported as EXPRESSION_CHANGED, carrying the exception.
			if (!getExpression().equals(theirHandler.getExpression())) {
				results.add(new ModelDifference(yourPath, theirPath,
						theirHandler.getExpression(), getExpression(),
						CalculatorDifferenceTypes.EXPRESSION_CHANGED, null));
			}
		} catch (DtModelException e) {
			results.add(new ModelDifference(yourPath, theirPath, null, null,
					CalculatorDifferenceTypes.EXPRESSION_CHANGED, e));
		} catch (VariableException e) {
			results.add(new ModelDifference(yourPath, theirPath, null, null,
					CalculatorDifferenceTypes.EXPRESSION_CHANGED, e));
		}
	}

	public String getConfigSummary() throws IException {
		String expression = getExpression();
		// An empty or absent expression yields no summary.
		if (expression != null && !expression.isEmpty()) {
			return EXPRESSION_LABEL + " -\n" + expression;
		}
		return null;
	}
}
