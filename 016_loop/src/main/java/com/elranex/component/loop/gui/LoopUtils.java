package com.elranex.component.loop.gui;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.calc.Calculation;
import com.elranex.sdk.gui.ExceptionHandler;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.model.DtUtils;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.vars.VariableException;

import java.util.Collection;
import java.util.List;

/**
 * Utility methods for the Loop component
 *
 */
public class LoopUtils
{
	/**
	 * One clause of a While/Do expression. Braces and logicalOper default to empty, so a clause
	 * without them adds only its comparison.
	 */
	public static class WhileDoClause
	{
		public String	ltBrace		= "";
		public String	rtBrace		= "";
		public String	logicalOper	= "";

		public String	conditionParamName;
		public String	type;
		public String	condition;
		public String	operand;
	}

	/**
	 * Build the While/Do expression from a list of clauses, balancing unmatched braces.
	 *
	 * @param clauses
	 *            the clauses of the expression
	 * @return the expression
	 */
	public static String buildWhileDoExpression(final List<? extends WhileDoClause> clauses)
	{
		// An empty clause list returns the empty string.
		final StringBuilder result = new StringBuilder();

		int depth = 0;

		for (final WhileDoClause clause : clauses)
		{
			// Any logicalOper other than "AND" or "OR" adds no connector. This includes the empty
			// value of a first clause.
			if (clause.logicalOper.equals("AND")) //$NON-NLS-1$
			{
				result.append(" && "); //$NON-NLS-1$
			}
			else if (clause.logicalOper.equals("OR")) //$NON-NLS-1$
			{
				result.append(" || "); //$NON-NLS-1$
			}

			result.append(clause.ltBrace);

			result.append(' ');

			result.append(Calculation.quoteVarname(clause.conditionParamName));

			result.append(' ');

			result.append(clause.condition);

			result.append(' ');

			// Type "P" marks the operand as a parameter name, quoted like the condition parameter.
			// Otherwise the operand is a literal, and the literals true and false become the calls
			// true() and false().
			if (clause.type.equals("P")) //$NON-NLS-1$
			{
				result.append(Calculation.quoteVarname(clause.operand));
			}
			else if ("true".equals(clause.operand)) //$NON-NLS-1$
			{
				result.append("true()"); //$NON-NLS-1$
			}
			else if ("false".equals(clause.operand)) //$NON-NLS-1$
			{
				result.append("false()"); //$NON-NLS-1$
			}
			else
			{
				result.append(clause.operand);
			}

			result.append(clause.rtBrace);

			// Only "(", "((", ")" and "))" are counted. Other brace text is still appended but is
			// ignored by the balancing below.
			if ("((".equals(clause.ltBrace)) //$NON-NLS-1$
			{
				depth += 2;
			}
			else if ("(".equals(clause.ltBrace)) //$NON-NLS-1$
			{
				depth++;
			}

			if ("))".equals(clause.rtBrace)) //$NON-NLS-1$
			{
				depth -= 2;
			}
			else if (")".equals(clause.rtBrace)) //$NON-NLS-1$
			{
				depth--;
			}
		}

		// Unclosed opens get closing braces appended, and surplus closes get opening braces
		// prepended. With "((" on one clause and ")" on another, depth ends at 1 and one ')' is
		// added. A lone ")" ends at -1 and puts '(' at index 0.
		while (depth > 0)
		{
			result.append(')');

			depth--;
		}

		while (depth < 0)
		{
			result.insert(0, '(');

			depth++;
		}

		return result.toString();
	}

	private final static transient Class<LoopUtils> CLASS = LoopUtils.class;

	/**
	 * Add a new parameter.
	 *
	 * @param varList
	 *            new parameter list to add
	 * @param parent
	 *            parent component
	 * @param nameAsTag
	 *            flag passed on to DtUtils.addPotentialParameters
	 * @throws DtModelException
	 * @throws VariableException
	 *
	 */
	public static void addNewParameter(final Collection<DtVariable> varList, final DtComponent parent, final boolean nameAsTag)
	  throws DtModelException, VariableException
	{
		try
		{
			DtUtils.addPotentialParameters(parent, varList, nameAsTag);
		}
		catch (final CloneNotSupportedException e)
		{
			// The clone failure is shown to the user and not rethrown, so the caller continues
			// normally.
			ExceptionHandler.showSystemError(null, e, new IString(CLASS, 35597, "Could Not Add New Parameter")); //$NON-NLS-1$
		}
	}

	/**
	 * @param loopParmComp
	 * @param parallel
	 * @throws DtModelException
	 * @throws VariableException
	 */
	public static void setParallelProperty(final DtComponent loopParmComp, final boolean parallel) throws DtModelException, VariableException
	{
		// A component without this property is left unchanged.
		if (loopParmComp.hasPropertyByTag("isParallelEnabled")) //$NON-NLS-1$
		{
			final DtScalarVariable parallelProperty =
			  (DtScalarVariable)loopParmComp.getPropertyByTag("isParallelEnabled"); //$NON-NLS-1$

			// The value is written only when it differs from the requested flag.
			if (parallelProperty.getValueObj().getAsBoolean() != parallel)
			{
				parallelProperty.getValueObj().setValue(parallel);
			}
		}
	}

}
