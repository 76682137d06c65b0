// Stand-in for a node of DynamicJava's syntax tree (see Node).
package koala.dynamicjava.tree;

import koala.dynamicjava.tree.visitor.Visitor;

/**
 * Condition and both branches are set once by the constructor; visitors read them through the
 * getters.
 */
public class ConditionalExpression extends Expression {
    private final Expression conditionExpression;
    private final Expression ifTrueExpression;
    private final Expression ifFalseExpression;

    public ConditionalExpression(Expression conditionExpression, Expression ifTrueExpression, Expression ifFalseExpression) {
        this.conditionExpression = conditionExpression;
        this.ifTrueExpression = ifTrueExpression;
        this.ifFalseExpression = ifFalseExpression;
    }

    public Expression getConditionExpression() {
        return conditionExpression;
    }

    public Expression getIfTrueExpression() {
        return ifTrueExpression;
    }

    public Expression getIfFalseExpression() {
        return ifFalseExpression;
    }

    public Object acceptVisitor(Visitor v) {
        return v.visit(this);
    }
}
