// Stand-in for a node of DynamicJava's syntax tree (see Node).
package koala.dynamicjava.tree;

import koala.dynamicjava.tree.visitor.Visitor;

/**
 * Condition, then branch and else branch are stored unchecked; nothing rejects a null else branch.
 */
public class IfThenElseStatement extends Node {
    private final Expression condition;
    private final Node thenStatement;
    private final Node elseStatement;

    public IfThenElseStatement(Expression condition, Node thenStatement, Node elseStatement) {
        this.condition = condition;
        this.thenStatement = thenStatement;
        this.elseStatement = elseStatement;
    }

    public Expression getCondition() {
        return condition;
    }

    public Node getThenStatement() {
        return thenStatement;
    }

    public Node getElseStatement() {
        return elseStatement;
    }

    public Object acceptVisitor(Visitor v) {
        return v.visit(this);
    }
}
