// Stand-in for a node of DynamicJava's syntax tree (see Node).
package koala.dynamicjava.tree;

import java.util.List;
import koala.dynamicjava.tree.visitor.Visitor;

/**
 * The four parts are stored as passed, unchecked, so any of them may be null.
 */
public class ForStatement extends Node {
    private final List initialization;
    private final Expression condition;
    private final List update;
    private final Node body;

    public ForStatement(List initialization, Expression condition, List update, Node body) {
        this.initialization = initialization;
        this.condition = condition;
        this.update = update;
        this.body = body;
    }

    public List getInitialization() {
        return initialization;
    }

    public Expression getCondition() {
        return condition;
    }

    public List getUpdate() {
        return update;
    }

    public Node getBody() {
        return body;
    }

    public Object acceptVisitor(Visitor v) {
        return v.visit(this);
    }
}
