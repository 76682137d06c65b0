/*
 * A DynamicJava tree interpreter with a JavaCC parser whose type checker is replaced by
 * ScriptTypeChecker. Variables that a script declares by assignment are therefore registered in
 * the given Mappings and VariableBean.
 */
package com.elranex.component.script;

import com.elranex.component.script.util.Mappings;
import com.elranex.desktop.sdk.gui.VariableBean;

import koala.dynamicjava.interpreter.TreeInterpreter;
import koala.dynamicjava.interpreter.context.Context;
import koala.dynamicjava.parser.wrapper.JavaCCParserFactory;
import koala.dynamicjava.tree.visitor.Visitor;

public class ScriptTreeInterpreter extends TreeInterpreter {
    private Mappings mappings;
	private VariableBean varBean;
    
    public ScriptTreeInterpreter(Mappings mappings, VariableBean varBean) {
        super(new JavaCCParserFactory());
        this.mappings = mappings;
        this.varBean = varBean;
    }
    
    /**
     * Every checker built here shares this interpreter's single Mappings and VariableBean, so
     * script variables from all checks build up in the same place.
     */
    protected Visitor createTypeChecker(Context context) {
        return new ScriptTypeChecker(context, mappings, varBean);
    }    
}
