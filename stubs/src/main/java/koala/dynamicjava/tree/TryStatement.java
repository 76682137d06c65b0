// Stand-in for a node of DynamicJava's syntax tree (see Node).
package koala.dynamicjava.tree;

import java.util.List;
import koala.dynamicjava.tree.visitor.Visitor;

public class TryStatement extends Node {
    private final Node tryBlock;
    /** The catch clauses (CatchStatement nodes) and the finally block; null where there is none. */
    private List catchStatements;
    private Node finallyBlock;

    public TryStatement(Node tryBlock) {
        this.tryBlock = tryBlock;
    }

    public TryStatement(Node tryBlock, List catchStatements, Node finallyBlock) {
        this(tryBlock);
        this.catchStatements = catchStatements;
        this.finallyBlock = finallyBlock;
    }

    public Node getTryBlock() {
        return tryBlock;
    }

    public List getCatchStatements() {
        return catchStatements;
    }

    public Node getFinallyBlock() {
        return finallyBlock;
    }

    public Object acceptVisitor(Visitor v) {
        return v.visit(this);
    }
}
