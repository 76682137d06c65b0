// Stand-in for a node of DynamicJava's syntax tree (see Node).
package koala.dynamicjava.tree;

import koala.dynamicjava.tree.visitor.Visitor;

/**
 * Null condition or body passes; DynamicJava throws IllegalArgumentException.
 */
public class WhileStatement extends Node {
    private final Expression condition;
    private final Node body;

    public WhileStatement(Expression condition, Node body) {
        this.condition = condition;
        this.body = body;
    }

    public Expression getCondition() {
        return condition;
    }

    public Node getBody() {
        return body;
    }

    public Object acceptVisitor(Visitor v) {
        return v.visit(this);
    }
}
