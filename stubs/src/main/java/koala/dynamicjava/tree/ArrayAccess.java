// Stand-in for a node of DynamicJava's syntax tree (see Node).
package koala.dynamicjava.tree;

import koala.dynamicjava.tree.visitor.Visitor;

/**
 * Array operand and index, fixed at construction, passed to the visitor's matching overload.
 */
public class ArrayAccess extends Expression implements ExpressionContainer {
    private final Expression expression;
    private final Expression cellNumber;

    public ArrayAccess(Expression expression, Expression cellNumber) {
        this.expression = expression;
        this.cellNumber = cellNumber;
    }

    public Expression getExpression() {
        return expression;
    }

    public Expression getCellNumber() {
        return cellNumber;
    }

    public Object acceptVisitor(Visitor v) {
        return v.visit(this);
    }
}
