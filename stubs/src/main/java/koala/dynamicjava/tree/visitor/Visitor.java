// Stand-in for DynamicJava's syntax tree visitor: one visit method a node type, doing nothing unless overridden.
package koala.dynamicjava.tree.visitor;

import koala.dynamicjava.tree.*;

/**
 * Every visit method here has a default body that returns null, so an implementer can override
 * only the node types it handles, and any other node yields null. In DynamicJava the visitor's
 * visit methods are abstract, so each one must be implemented.
 */
public interface Visitor {
    default Object visit(AddAssignExpression node) {
        return null;
    }

    default Object visit(AddExpression node) {
        return null;
    }

    default Object visit(AndExpression node) {
        return null;
    }

    default Object visit(ArrayAccess node) {
        return null;
    }

    default Object visit(ArrayAllocation node) {
        return null;
    }

    default Object visit(ArrayInitializer node) {
        return null;
    }

    default Object visit(ArrayType node) {
        return null;
    }

    default Object visit(BitAndAssignExpression node) {
        return null;
    }

    default Object visit(BitAndExpression node) {
        return null;
    }

    default Object visit(BitOrAssignExpression node) {
        return null;
    }

    default Object visit(BitOrExpression node) {
        return null;
    }

    default Object visit(BlockStatement node) {
        return null;
    }

    default Object visit(BreakStatement node) {
        return null;
    }

    default Object visit(CastExpression node) {
        return null;
    }

    default Object visit(CatchStatement node) {
        return null;
    }

    default Object visit(ClassAllocation node) {
        return null;
    }

    default Object visit(ClassDeclaration node) {
        return null;
    }

    default Object visit(ClassInitializer node) {
        return null;
    }

    default Object visit(ComplementExpression node) {
        return null;
    }

    default Object visit(ConditionalExpression node) {
        return null;
    }

    default Object visit(ConstructorDeclaration node) {
        return null;
    }

    default Object visit(ConstructorInvocation node) {
        return null;
    }

    default Object visit(ContinueStatement node) {
        return null;
    }

    default Object visit(DivideAssignExpression node) {
        return null;
    }

    default Object visit(DivideExpression node) {
        return null;
    }

    default Object visit(DoStatement node) {
        return null;
    }

    default Object visit(EmptyStatement node) {
        return null;
    }

    default Object visit(EqualExpression node) {
        return null;
    }

    default Object visit(ExclusiveOrAssignExpression node) {
        return null;
    }

    default Object visit(ExclusiveOrExpression node) {
        return null;
    }

    default Object visit(FieldDeclaration node) {
        return null;
    }

    default Object visit(ForStatement node) {
        return null;
    }

    default Object visit(FormalParameter node) {
        return null;
    }

    default Object visit(FunctionCall node) {
        return null;
    }

    default Object visit(GreaterExpression node) {
        return null;
    }

    default Object visit(GreaterOrEqualExpression node) {
        return null;
    }

    default Object visit(IfThenElseStatement node) {
        return null;
    }

    default Object visit(IfThenStatement node) {
        return null;
    }

    default Object visit(ImportDeclaration node) {
        return null;
    }

    default Object visit(InnerAllocation node) {
        return null;
    }

    default Object visit(InnerClassAllocation node) {
        return null;
    }

    default Object visit(InstanceInitializer node) {
        return null;
    }

    default Object visit(InstanceOfExpression node) {
        return null;
    }

    default Object visit(InterfaceDeclaration node) {
        return null;
    }

    default Object visit(LabeledStatement node) {
        return null;
    }

    default Object visit(LessExpression node) {
        return null;
    }

    default Object visit(LessOrEqualExpression node) {
        return null;
    }

    default Object visit(Literal node) {
        return null;
    }

    default Object visit(MethodDeclaration node) {
        return null;
    }

    default Object visit(MinusExpression node) {
        return null;
    }

    default Object visit(MultiplyAssignExpression node) {
        return null;
    }

    default Object visit(MultiplyExpression node) {
        return null;
    }

    default Object visit(NotEqualExpression node) {
        return null;
    }

    default Object visit(NotExpression node) {
        return null;
    }

    default Object visit(ObjectFieldAccess node) {
        return null;
    }

    default Object visit(ObjectMethodCall node) {
        return null;
    }

    default Object visit(OrExpression node) {
        return null;
    }

    default Object visit(PackageDeclaration node) {
        return null;
    }

    default Object visit(PlusExpression node) {
        return null;
    }

    default Object visit(PostDecrement node) {
        return null;
    }

    default Object visit(PostIncrement node) {
        return null;
    }

    default Object visit(PreDecrement node) {
        return null;
    }

    default Object visit(PreIncrement node) {
        return null;
    }

    default Object visit(PrimitiveType node) {
        return null;
    }

    default Object visit(QualifiedName node) {
        return null;
    }

    default Object visit(ReferenceType node) {
        return null;
    }

    default Object visit(RemainderAssignExpression node) {
        return null;
    }

    default Object visit(RemainderExpression node) {
        return null;
    }

    default Object visit(ReturnStatement node) {
        return null;
    }

    default Object visit(ShiftLeftAssignExpression node) {
        return null;
    }

    default Object visit(ShiftLeftExpression node) {
        return null;
    }

    default Object visit(ShiftRightAssignExpression node) {
        return null;
    }

    default Object visit(ShiftRightExpression node) {
        return null;
    }

    default Object visit(SimpleAllocation node) {
        return null;
    }

    default Object visit(SimpleAssignExpression node) {
        return null;
    }

    default Object visit(StaticFieldAccess node) {
        return null;
    }

    default Object visit(StaticMethodCall node) {
        return null;
    }

    default Object visit(SubtractAssignExpression node) {
        return null;
    }

    default Object visit(SubtractExpression node) {
        return null;
    }

    default Object visit(SuperFieldAccess node) {
        return null;
    }

    default Object visit(SuperMethodCall node) {
        return null;
    }

    default Object visit(SwitchBlock node) {
        return null;
    }

    default Object visit(SwitchStatement node) {
        return null;
    }

    default Object visit(SynchronizedStatement node) {
        return null;
    }

    default Object visit(ThisExpression node) {
        return null;
    }

    default Object visit(ThrowStatement node) {
        return null;
    }

    default Object visit(TryStatement node) {
        return null;
    }

    default Object visit(TypeExpression node) {
        return null;
    }

    default Object visit(UnsignedShiftRightAssignExpression node) {
        return null;
    }

    default Object visit(UnsignedShiftRightExpression node) {
        return null;
    }

    default Object visit(VariableDeclaration node) {
        return null;
    }

    default Object visit(WhileStatement node) {
        return null;
    }
}
