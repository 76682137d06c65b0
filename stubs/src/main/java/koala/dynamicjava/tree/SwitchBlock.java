// Stand-in for a node of DynamicJava's syntax tree (see Node).
package koala.dynamicjava.tree;

import java.util.List;
import koala.dynamicjava.tree.visitor.Visitor;

public class SwitchBlock extends Node implements ExpressionContainer {
    private final Expression expression;
    private final List statements;

    public SwitchBlock(Expression expression, List statements) {
        this.expression = expression;
        this.statements = statements;
    }

    public Expression getExpression() {
        return expression;
    }

    public List getStatements() {
        return statements;
    }

    public Object acceptVisitor(Visitor v) {
        return v.visit(this);
    }
}
