// Stand-in for a node of DynamicJava's syntax tree (see Node).
package koala.dynamicjava.tree;

import java.util.List;
import koala.dynamicjava.tree.visitor.Visitor;

public class QualifiedName extends Expression {
    private final List identifiers;

    public QualifiedName(List identifiers) {
        this.identifiers = identifiers;
    }

    public List getIdentifiers() {
        return identifiers;
    }

    public Object acceptVisitor(Visitor v) {
        return v.visit(this);
    }
}
