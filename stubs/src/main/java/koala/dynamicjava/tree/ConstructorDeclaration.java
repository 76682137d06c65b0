// Stand-in for a node of DynamicJava's syntax tree (see Node).
package koala.dynamicjava.tree;

import java.util.List;
import koala.dynamicjava.tree.visitor.Visitor;

public class ConstructorDeclaration extends Node {
    private final List statements;

    public ConstructorDeclaration(List statements) {
        this.statements = statements;
    }

    public List getStatements() {
        return statements;
    }

    public Object acceptVisitor(Visitor v) {
        return v.visit(this);
    }
}
