/*
 * Represents a call to a macro in a workbook, with an optional parameter that receives its result
 * and a list of arguments. getSyntax renders it as one line of text. store saves it under the
 * member names that Action.getActions reads back, writing mapping as FALSE so it is decoded as a
 * macro again.
 */
package com.elranex.component.excel.gui;

import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.vars.VariableException;

public class ActionMacro extends Action{

	private String macro = "";
	private String parameterReturnTo = "";
	private Argument[] arguments;
	private String syntax = "";

	public ActionMacro(String workbook, String macro,
			String parameterReturnTo, Argument[] arguments) {
		this.workbook = workbook;
		this.macro = macro;
		this.parameterReturnTo = parameterReturnTo;
		this.arguments = arguments;
	}

	public boolean isMapping() {
		return false;
	}

	public int getAction() {
		return ACTION_MACRO;
	}

	public String getMacro() {
		return this.macro;
	}

	public String getParameterReturnTo() {
		return this.parameterReturnTo;
	}

	public void setParameterReturnTo(String parameter) {
		this.parameterReturnTo = parameter;
	}

	/**
	 * Returns new Argument objects, so changes to them do not reach this action; setArguments, in
	 * contrast, keeps the array it is given.
	 */
	public Argument[] getArguments() {
		Argument[] args = new Argument[this.arguments.length];
		for (int i = 0; i < args.length; ++i) {
			Argument arg = new Argument(arguments[i].getValue(), arguments[i].isParameter());
			args[i] = arg;
		}
		return args;
	}

	public void setArguments(Argument[] arguments) {
		this.arguments = arguments;
	}


	/**
	 * A blank or whitespace-only return parameter drops the assignment prefix. For return
	 * parameter out, workbook Book1, macro Calc and arguments a and b, the result is out =
	 * Book1!Calc( a , b ); with no arguments it is Book1!Calc(  ).
	 */
	public String getSyntax(Main main) {
		syntax = "";
		if (!parameterReturnTo.trim().equals("")) {
			syntax += parameterReturnTo + " = " ;
		}
		syntax += workbook + "!" + macro + "( ";
		for (int i = 0; i < arguments.length; ++i) {
			if (i == 0) {
				if (arguments[i].isParameter())
					syntax += arguments[i].getValue();
				else
					syntax += arguments[i].getValue();
			} else {
				if (arguments[i].isParameter())
					syntax += " , " + arguments[i].getValue();
				else
					syntax += " , " + arguments[i].getValue();
			}
		}
		syntax += " )";
		return syntax;
	}

	public void store(DtAggregateVariable dataTypeObject) throws VariableException {
		this.createActionMember("workbook", this.getWorkbook(), dataTypeObject);
		this.createActionMember("mapping", String.valueOf(this.isMapping()).toUpperCase(), dataTypeObject);
		this.createActionMember("macro", this.getMacro(), dataTypeObject);
		this.createActionMember("parameter", this.getParameterReturnTo(), dataTypeObject);
		DtAggregateVariable args =
			DtModelManager.createAggregateVariable("arguments", 2, 1);
		Argument[] arguments = this.getArguments();
		for (int i = 0; i < arguments.length; ++i) {
			Argument tmpArg = arguments[i];
			DtAggregateVariable arg = DtModelManager.createAggregateVariable("argument" + i, 2, 1);
			this.createActionMember("value", tmpArg.getValue(), arg);
			// The flag is written in lower case, which getActions still reads as true because it
			// compares ignoring case.
			this.createActionMember("parameter", String.valueOf(tmpArg.isParameter()), arg);
			args.addMember(arg);
		}
		dataTypeObject.addMember(args);
	}

}
