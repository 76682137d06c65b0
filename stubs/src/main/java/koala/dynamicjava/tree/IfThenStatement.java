// Stand-in for a node of DynamicJava's syntax tree (see Node).
package koala.dynamicjava.tree;

import koala.dynamicjava.tree.visitor.Visitor;

/**
 * Null condition or branch is accepted; DynamicJava's constructor throws IllegalArgumentException.
 */
public class IfThenStatement extends Node {
    private final Expression condition;
    private final Node thenStatement;

    public IfThenStatement(Expression condition, Node thenStatement) {
        this.condition = condition;
        this.thenStatement = thenStatement;
    }

    public Expression getCondition() {
        return condition;
    }

    public Node getThenStatement() {
        return thenStatement;
    }

    public Object acceptVisitor(Visitor v) {
        return v.visit(this);
    }
}
