// Stand-in for a node of DynamicJava's syntax tree (see Node).
package koala.dynamicjava.tree;

import koala.dynamicjava.tree.visitor.Visitor;

public class ObjectFieldAccess extends Expression implements ExpressionContainer {
    private final Expression expression;

    public ObjectFieldAccess(Expression expression) {
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }

    public Object acceptVisitor(Visitor v) {
        return v.visit(this);
    }
}
