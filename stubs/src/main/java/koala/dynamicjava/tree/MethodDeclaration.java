// Stand-in for a node of DynamicJava's syntax tree (see Node).
package koala.dynamicjava.tree;

import koala.dynamicjava.tree.visitor.Visitor;

public class MethodDeclaration extends Node {
    private final Node body;

    public MethodDeclaration(Node body) {
        this.body = body;
    }

    public Node getBody() {
        return body;
    }

    public Object acceptVisitor(Visitor v) {
        return v.visit(this);
    }
}
