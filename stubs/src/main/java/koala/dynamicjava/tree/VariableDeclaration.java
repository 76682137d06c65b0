// Stand-in for a node of DynamicJava's syntax tree (see Node).
package koala.dynamicjava.tree;

import koala.dynamicjava.tree.visitor.Visitor;

public class VariableDeclaration extends Node {
    private final Expression initializer;

    public VariableDeclaration(Expression initializer) {
        this.initializer = initializer;
    }

    public Expression getInitializer() {
        return initializer;
    }

    public Object acceptVisitor(Visitor v) {
        return v.visit(this);
    }
}
