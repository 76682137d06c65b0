// Stand-in for a node of DynamicJava's syntax tree (see Node).
package koala.dynamicjava.tree;

import koala.dynamicjava.tree.visitor.Visitor;

public class ReturnStatement extends Node {
    public Object acceptVisitor(Visitor v) {
        return v.visit(this);
    }
}
