// Stand-in for DynamicJava's node of a binary operator or assignment: a left and a right operand.
package koala.dynamicjava.tree;

public abstract class BinaryExpression extends Expression {
    private final Expression leftExpression;
    private final Expression rightExpression;

    protected BinaryExpression(Expression left, Expression right) {
        this.leftExpression = left;
        this.rightExpression = right;
    }

    public Expression getLeftExpression() {
        return leftExpression;
    }

    public Expression getRightExpression() {
        return rightExpression;
    }
}
