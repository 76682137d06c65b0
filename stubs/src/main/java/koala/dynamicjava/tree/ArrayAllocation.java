// Stand-in for a node of DynamicJava's syntax tree (see Node).
package koala.dynamicjava.tree;

import java.util.List;
import koala.dynamicjava.tree.visitor.Visitor;

/**
 * Stores the given size list and initializer unchecked and uncopied.
 */
public class ArrayAllocation extends Expression {
    private final List sizes;
    private final Node initialization;

    public ArrayAllocation(List sizes, Node initialization) {
        this.sizes = sizes;
        this.initialization = initialization;
    }

    public List getSizes() {
        return sizes;
    }

    public Node getInitialization() {
        return initialization;
    }

    public Object acceptVisitor(Visitor v) {
        return v.visit(this);
    }
}
