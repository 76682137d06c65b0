// Stand-in for a node of DynamicJava's syntax tree (see Node).
package koala.dynamicjava.tree;

import java.util.List;
import koala.dynamicjava.tree.visitor.Visitor;

public class ArrayInitializer extends Expression {
    private final List cells;

    public ArrayInitializer(List cells) {
        this.cells = cells;
    }

    public List getCells() {
        return cells;
    }

    public Object acceptVisitor(Visitor v) {
        return v.visit(this);
    }
}
