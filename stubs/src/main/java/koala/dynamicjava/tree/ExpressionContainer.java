// Stand-in for DynamicJava's node that holds one sub-expression.
package koala.dynamicjava.tree;

public interface ExpressionContainer {
    Expression getExpression();
}
