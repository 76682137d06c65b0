// Stand-in for a node of DynamicJava's syntax tree (see Node).
package koala.dynamicjava.tree;

import java.util.List;
import koala.dynamicjava.tree.visitor.Visitor;

/**
 * Target expression and argument list, stored as passed; the list is not copied.
 */
public class ConstructorInvocation extends Node implements ExpressionContainer {
    private final Expression expression;
    private final List arguments;

    public ConstructorInvocation(Expression expression, List arguments) {
        this.expression = expression;
        this.arguments = arguments;
    }

    public Expression getExpression() {
        return expression;
    }

    public List getArguments() {
        return arguments;
    }

    public Object acceptVisitor(Visitor v) {
        return v.visit(this);
    }
}
