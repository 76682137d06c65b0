// Stand-in for a node of DynamicJava's syntax tree (see Node).
package koala.dynamicjava.tree;

import koala.dynamicjava.tree.visitor.Visitor;

public class TryStatement extends Node {
    private final Node tryBlock;

    public TryStatement(Node tryBlock) {
        this.tryBlock = tryBlock;
    }

    public Node getTryBlock() {
        return tryBlock;
    }

    public Object acceptVisitor(Visitor v) {
        return v.visit(this);
    }
}
