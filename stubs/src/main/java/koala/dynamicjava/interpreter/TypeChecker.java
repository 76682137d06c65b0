// Stand-in for DynamicJava's type checker: a visitor over the syntax tree with its hook for variables that an assignment declares.
package koala.dynamicjava.interpreter;

import koala.dynamicjava.interpreter.context.Context;
import koala.dynamicjava.tree.visitor.Visitor;

public class TypeChecker implements Visitor {
    protected final Context context;

    public TypeChecker(Context context) {
        this.context = context;
    }

    /** Called when an assignment declares a new variable of the given type; a hook for subclasses. */
    protected void hookDefineByAssignment(String name, Class type) {
    }
}
