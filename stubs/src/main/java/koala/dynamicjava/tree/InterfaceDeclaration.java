// Stand-in for a node of DynamicJava's syntax tree (see Node).
package koala.dynamicjava.tree;

import java.util.List;
import koala.dynamicjava.tree.visitor.Visitor;

public class InterfaceDeclaration extends Node {
    private final List members;

    public InterfaceDeclaration(List members) {
        this.members = members;
    }

    public List getMembers() {
        return members;
    }

    public Object acceptVisitor(Visitor v) {
        return v.visit(this);
    }
}
