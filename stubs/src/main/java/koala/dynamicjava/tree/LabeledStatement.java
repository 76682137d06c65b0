// Stand-in for a node of DynamicJava's syntax tree (see Node).
package koala.dynamicjava.tree;

import koala.dynamicjava.tree.visitor.Visitor;

public class LabeledStatement extends Node {
    private final Node statement;

    public LabeledStatement(Node statement) {
        this.statement = statement;
    }

    public Node getStatement() {
        return statement;
    }

    public Object acceptVisitor(Visitor v) {
        return v.visit(this);
    }
}
