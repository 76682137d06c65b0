// Stand-in for a node of DynamicJava's syntax tree (see Node).
package koala.dynamicjava.tree;

import koala.dynamicjava.tree.visitor.Visitor;

public class InstanceInitializer extends Node {
    private final Node block;

    public InstanceInitializer(Node block) {
        this.block = block;
    }

    public Node getBlock() {
        return block;
    }

    public Object acceptVisitor(Visitor v) {
        return v.visit(this);
    }
}
