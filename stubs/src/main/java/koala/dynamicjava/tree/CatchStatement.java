// Stand-in for a node of DynamicJava's syntax tree (see Node).
package koala.dynamicjava.tree;

import koala.dynamicjava.tree.visitor.Visitor;

/**
 * Exception parameter and handler block, both fixed once constructed.
 */
public class CatchStatement extends Node {
    private final Node exception;
    private final Node block;

    public CatchStatement(Node exception, Node block) {
        this.exception = exception;
        this.block = block;
    }

    public Node getException() {
        return exception;
    }

    public Node getBlock() {
        return block;
    }

    public Object acceptVisitor(Visitor v) {
        return v.visit(this);
    }
}
