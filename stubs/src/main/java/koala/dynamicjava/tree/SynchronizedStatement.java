// Stand-in for a node of DynamicJava's syntax tree (see Node).
package koala.dynamicjava.tree;

import koala.dynamicjava.tree.visitor.Visitor;

/**
 * Null lock or body passes; DynamicJava throws IllegalArgumentException.
 */
public class SynchronizedStatement extends Node {
    private final Expression lock;
    private final Node body;

    public SynchronizedStatement(Expression lock, Node body) {
        this.lock = lock;
        this.body = body;
    }

    public Expression getLock() {
        return lock;
    }

    public Node getBody() {
        return body;
    }

    public Object acceptVisitor(Visitor v) {
        return v.visit(this);
    }
}
