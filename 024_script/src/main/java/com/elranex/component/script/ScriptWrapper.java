/*
 * Runs the DynamicJava script held in the component's "script" property against the job's context.
 * It reads the text and returns with a warning if it is blank. Next it builds a Script and its
 * evaluator and binds the jobLog, runtimeEnv and, when needed, localDir pseudo-variables along
 * with the context's parameters. Only then does it evaluate the text. Each failure stage is
 * wrapped in an RtException with its own message, and interruption is reported as an
 * RtInterruptedException.
 */
package com.elranex.component.script;

import com.elranex.common.i18n.IString;
import com.elranex.component.script.util.ScriptUtil;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.model.Script;
import com.elranex.sdk.model.ScriptEvaluator;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.model.exceptions.ScriptException;
import com.elranex.sdk.runtime.AbstractComponent;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RtInterruptedException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.vars.Variable;
import com.elranex.sdk.vars.VariableCollection;
import com.elranex.sdk.vars.VariableException;

import java.util.Iterator;

public class ScriptWrapper extends AbstractComponent {

	private static final transient Class CLASS = ScriptWrapper.class;
	
	public void execute(RuntimeEnv env) throws RtException {
		Context context = env.getContext();
		String script;
		try {
			script = env.getScalarPropertyByTag("script").getValueObj().getAsString();
		} catch (VariableException e) {
			throw new RtException(
				e,
				new IString(
					CLASS,
					13806,
					"An error occurred while accessing properties in the script variables"));
		}
		// Text of only whitespace counts as empty. The method returns before any evaluator is
		// created, so the job goes on with just a warning.
		if (script.trim().length() == 0) {
			env.getJobLog().logWarn(
				new IString(
					CLASS,
					4940,
					"Script is empty, nothing to do."));
			return;
		}
		Script s;
		ScriptEvaluator se;
		try {
			s = new Script(script, Script.Language.DYNAMICJAVA);
			// The evaluator is given the job log, so it can log during the run.
			se = s.getLanguage().createEvaluator(env.getJobLog());
		} catch (ScriptException e) {
			throw new RtException(
					e,
					new IString(
							CLASS,
							68158,
							"Cannot evaluate script: {0}",
							e.getMessage()));
		} catch (DtModelException e) {
			throw new RtException(
					e,
					new IString(
							CLASS,
							68158,
							"Cannot evaluate script: {0}",
							e.getMessage()));
		}

		try {
			se.put("jobLog",
					ScriptUtil.getPseudoVariableValue("jobLog",
							env));
			se.put("runtimeEnv",
					ScriptUtil.getPseudoVariableValue("runtimeEnv",
							env));

			// Reading the needsLocalDir flag can also throw VariableException, which ends in the
			// same "defining the variables" error as the bindings around it.
			boolean localDirFlag = env.getScalarPropertyByTag(
					"needsLocalDir").getValueObj()
					.getAsBoolean();

			// Only add the localDir object to the execution context if it is
			// requested or a file parameter exists.
			if (localDirFlag || hasFileParameter(env.getContext())) {
				se.put(
						"localDir",
						ScriptUtil.getPseudoVariableValue(
								"localDir", env));
			}
			// Every binding must happen before eval, because the script text refers to these names
			// directly.
			se.setParameters(context, "Script");
			se.searchFileParameters(context);
		} catch (VariableException e) {
			throw new RtException(
					e,
					new IString(
							CLASS,
							33565,
							"An error occurred while defining the variables in the script interpreter"));
		}
		try {
			se.eval(s.getText());
		} catch (ScriptException e) {
			// The cause is checked in order. An RtException raised inside the script is rethrown
			// as is. InterruptedException or ThreadDeath becomes RtInterruptedException, so a
			// cancelled job isn't reported as a script error. Anything else is wrapped along with
			// the evaluator's message.
			Throwable ce = e.getChildException();
			if (ce instanceof RtException)
				throw (RtException) ce;
			if (ce instanceof InterruptedException || ce instanceof ThreadDeath)
				throw new RtInterruptedException(
						new IString(
								CLASS,
								12516,
								"Script execution was interrupted."));
			throw new RtException(
					e,
					new IString(
							CLASS,
							21440,
							"The script had an error: {0}",
							e.getMessage()));
		}

	}
	private boolean hasFileParameter(VariableCollection context) {
		boolean hasFileParameter = false;
		try {
			// Nested variables are searched too; the loop stops at the first whose type is exactly
			// "com.elranex.datatype.File".
			for (Iterator i = context.getIteratorDeep(); i.hasNext();) {
				Variable var = (Variable)i.next();
				if ("com.elranex.datatype.File".equals(var.getType())) {
					hasFileParameter = true;
					break;
				}
			}
		} catch (VariableException e) {
			// A failure during the walk is logged to SysLog at level 4 and not rethrown. The
			// method then returns true only if a File variable was found before the failure.
			SysLog.log(4, e);
		}
		return hasFileParameter;
	}

}
