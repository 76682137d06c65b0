// Stand-in for a node of DynamicJava's syntax tree (see Node).
package koala.dynamicjava.tree;

import java.util.List;
import koala.dynamicjava.tree.visitor.Visitor;

public class ClassAllocation extends Expression {
    private final List arguments;

    public ClassAllocation(List arguments) {
        this.arguments = arguments;
    }

    public List getArguments() {
        return arguments;
    }

    public Object acceptVisitor(Visitor v) {
        return v.visit(this);
    }
}
