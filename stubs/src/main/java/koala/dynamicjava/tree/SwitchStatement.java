// Stand-in for a node of DynamicJava's syntax tree (see Node).
package koala.dynamicjava.tree;

import java.util.List;
import koala.dynamicjava.tree.visitor.Visitor;

public class SwitchStatement extends Node {
    private final Expression selector;
    private final List bindings;

    public SwitchStatement(Expression selector, List bindings) {
        this.selector = selector;
        this.bindings = bindings;
    }

    public Expression getSelector() {
        return selector;
    }

    public List getBindings() {
        return bindings;
    }

    public Object acceptVisitor(Visitor v) {
        return v.visit(this);
    }
}
