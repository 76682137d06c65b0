// Stand-in for a node of DynamicJava's syntax tree (see Node).
package koala.dynamicjava.tree;

import koala.dynamicjava.tree.visitor.Visitor;

public class ReturnStatement extends Node implements ExpressionContainer {
    /** The returned expression; null for a bare return. */
    private Expression expression;

    public ReturnStatement() {
    }

    public ReturnStatement(Expression expression) {
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }

    public Object acceptVisitor(Visitor v) {
        return v.visit(this);
    }
}
