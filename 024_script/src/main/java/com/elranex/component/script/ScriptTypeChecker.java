/*
 * Runs DynamicJava's normal handling of a local defined by assignment, then adds a variable for
 * each name the mappings don't yet know. ScriptUtil builds a DtVariable from the script type
 * derived from the Java class. The variable is mapped under that name with its type and added to
 * the variable bean.
 */
package com.elranex.component.script;

import com.elranex.component.script.util.Mappings;
import com.elranex.component.script.util.ScriptUtil;
import com.elranex.desktop.sdk.gui.VariableBean;
import com.elranex.sdk.model.DtVariable;
import com.elranex.sdk.model.exceptions.DtModelException;
import com.elranex.sdk.vars.VariableException;

import koala.dynamicjava.interpreter.TypeChecker;
import koala.dynamicjava.interpreter.context.Context;
import koala.dynamicjava.tree.visitor.Visitor;

class ScriptTypeChecker extends TypeChecker implements Visitor {
	private Mappings mappings;
	private VariableBean varBean;

	public ScriptTypeChecker(Context context, Mappings mappings,
			VariableBean varBean) {
		super(context);
		this.mappings = mappings;
		this.varBean = varBean;
	}

	@Override
	protected void hookDefineByAssignment(String name, Class type) {
		super.hookDefineByAssignment(name, type);
		// With null mappings nothing is recorded. Names already mapped keep their existing
		// variable, so assigning again doesn't create a duplicate.
		if (mappings != null && mappings.getByVarName(name) == null) {
			// the variable was declared by the expression!
			String varType = ScriptUtil.getScriptType(type);
			// When ScriptUtil gives no script type for the class, no variable is created and the
			// name stays unmapped.
			if (varType != null) {
				// A VariableException or DtModelException here is swallowed without logging. Type
				// checking goes on as if the hook had only done the normal handling.
				try {
					DtVariable var = ScriptUtil.createVar(name, varType, type);
					mappings.add(var, name).setVarType(varType);
					// add to varBean
					varBean.addVariable(var);
				} catch (VariableException e) {
				} catch (DtModelException e) {
				}
			}
		}
	}
}
