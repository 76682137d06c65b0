/*
 * Walks a DynamicJava syntax tree and collects the distinct bare identifiers it finds. A bare
 * identifier here is a QualifiedName made of a single token. Each visit method descends into the
 * children that can hold expressions, such as conditions, bodies, arguments, operands and
 * initializers, and returns null. Declared names, types, literals and static or super accesses add
 * nothing. Names build up in varList in first-seen order without repeats, across every
 * acceptVisitor or visitList call made on the same instance. getVarList hands out that list
 * itself, and dispose clears it and drops it, so dispose belongs after the last use of the list.
 */
package com.elranex.component.script;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import koala.dynamicjava.tree.AddAssignExpression;
import koala.dynamicjava.tree.AddExpression;
import koala.dynamicjava.tree.AndExpression;
import koala.dynamicjava.tree.ArrayAccess;
import koala.dynamicjava.tree.ArrayAllocation;
import koala.dynamicjava.tree.ArrayInitializer;
import koala.dynamicjava.tree.ArrayType;
import koala.dynamicjava.tree.BinaryExpression;
import koala.dynamicjava.tree.BitAndAssignExpression;
import koala.dynamicjava.tree.BitAndExpression;
import koala.dynamicjava.tree.BitOrAssignExpression;
import koala.dynamicjava.tree.BitOrExpression;
import koala.dynamicjava.tree.BlockStatement;
import koala.dynamicjava.tree.BreakStatement;
import koala.dynamicjava.tree.CastExpression;
import koala.dynamicjava.tree.CatchStatement;
import koala.dynamicjava.tree.ClassAllocation;
import koala.dynamicjava.tree.ClassDeclaration;
import koala.dynamicjava.tree.ClassInitializer;
import koala.dynamicjava.tree.ComplementExpression;
import koala.dynamicjava.tree.ConditionalExpression;
import koala.dynamicjava.tree.ConstructorDeclaration;
import koala.dynamicjava.tree.ConstructorInvocation;
import koala.dynamicjava.tree.ContinueStatement;
import koala.dynamicjava.tree.DivideAssignExpression;
import koala.dynamicjava.tree.DivideExpression;
import koala.dynamicjava.tree.DoStatement;
import koala.dynamicjava.tree.EmptyStatement;
import koala.dynamicjava.tree.EqualExpression;
import koala.dynamicjava.tree.ExclusiveOrAssignExpression;
import koala.dynamicjava.tree.ExclusiveOrExpression;
import koala.dynamicjava.tree.Expression;
import koala.dynamicjava.tree.ExpressionContainer;
import koala.dynamicjava.tree.FieldDeclaration;
import koala.dynamicjava.tree.ForStatement;
import koala.dynamicjava.tree.FormalParameter;
import koala.dynamicjava.tree.FunctionCall;
import koala.dynamicjava.tree.GreaterExpression;
import koala.dynamicjava.tree.GreaterOrEqualExpression;
import koala.dynamicjava.tree.IdentifierToken;
import koala.dynamicjava.tree.IfThenElseStatement;
import koala.dynamicjava.tree.IfThenStatement;
import koala.dynamicjava.tree.ImportDeclaration;
import koala.dynamicjava.tree.InnerAllocation;
import koala.dynamicjava.tree.InnerClassAllocation;
import koala.dynamicjava.tree.InstanceInitializer;
import koala.dynamicjava.tree.InstanceOfExpression;
import koala.dynamicjava.tree.InterfaceDeclaration;
import koala.dynamicjava.tree.LabeledStatement;
import koala.dynamicjava.tree.LessExpression;
import koala.dynamicjava.tree.LessOrEqualExpression;
import koala.dynamicjava.tree.Literal;
import koala.dynamicjava.tree.MethodDeclaration;
import koala.dynamicjava.tree.MinusExpression;
import koala.dynamicjava.tree.MultiplyAssignExpression;
import koala.dynamicjava.tree.MultiplyExpression;
import koala.dynamicjava.tree.Node;
import koala.dynamicjava.tree.NotEqualExpression;
import koala.dynamicjava.tree.NotExpression;
import koala.dynamicjava.tree.ObjectFieldAccess;
import koala.dynamicjava.tree.ObjectMethodCall;
import koala.dynamicjava.tree.OrExpression;
import koala.dynamicjava.tree.PackageDeclaration;
import koala.dynamicjava.tree.PlusExpression;
import koala.dynamicjava.tree.PostDecrement;
import koala.dynamicjava.tree.PostIncrement;
import koala.dynamicjava.tree.PreDecrement;
import koala.dynamicjava.tree.PreIncrement;
import koala.dynamicjava.tree.PrimitiveType;
import koala.dynamicjava.tree.QualifiedName;
import koala.dynamicjava.tree.ReferenceType;
import koala.dynamicjava.tree.RemainderAssignExpression;
import koala.dynamicjava.tree.RemainderExpression;
import koala.dynamicjava.tree.ReturnStatement;
import koala.dynamicjava.tree.ShiftLeftAssignExpression;
import koala.dynamicjava.tree.ShiftLeftExpression;
import koala.dynamicjava.tree.ShiftRightAssignExpression;
import koala.dynamicjava.tree.ShiftRightExpression;
import koala.dynamicjava.tree.SimpleAllocation;
import koala.dynamicjava.tree.SimpleAssignExpression;
import koala.dynamicjava.tree.StaticFieldAccess;
import koala.dynamicjava.tree.StaticMethodCall;
import koala.dynamicjava.tree.SubtractAssignExpression;
import koala.dynamicjava.tree.SubtractExpression;
import koala.dynamicjava.tree.SuperFieldAccess;
import koala.dynamicjava.tree.SuperMethodCall;
import koala.dynamicjava.tree.SwitchBlock;
import koala.dynamicjava.tree.SwitchStatement;
import koala.dynamicjava.tree.SynchronizedStatement;
import koala.dynamicjava.tree.ThisExpression;
import koala.dynamicjava.tree.ThrowStatement;
import koala.dynamicjava.tree.TryStatement;
import koala.dynamicjava.tree.TypeExpression;
import koala.dynamicjava.tree.UnsignedShiftRightAssignExpression;
import koala.dynamicjava.tree.UnsignedShiftRightExpression;
import koala.dynamicjava.tree.VariableDeclaration;
import koala.dynamicjava.tree.WhileStatement;
import koala.dynamicjava.tree.visitor.Visitor;

/**
 * Implements Visitor, with one visit overload per node type, and IListVisitor, through visitList,
 * so a caller can start the walk from a single node or from a list of top-level nodes.
 */
public class VariableVisitor implements Visitor, IListVisitor 
{
	/**
	 * Holds the collected names as Strings in the order they were first seen; it is raw-typed and
	 * is set to null by dispose.
	 */
	private ArrayList varList;

	public VariableVisitor() 
	{
		varList = new ArrayList();
	}

	/**
	 * Ignores null and skips names already present, using a linear contains scan. For example,
	 * walking "a + b * a" adds a, then b, then skips the second a, leaving [a, b].
	 */
	private void addParameter(String varName) 
	{
		if (varName != null)
		{
			if (!varList.contains(varName))
				varList.add(varName);
		}
	}
  
	/**
	 * Returns null rather than an empty list when nothing was collected, so callers must check for
	 * null. Otherwise it returns the internal list, not a copy, so later visits or dispose change
	 * what the caller holds. It must not be called after dispose, because the field is then null.
	 */
	public List getVarList() 
	{
		if (varList.size() == 0)
			return null;
		else
			return varList;
	}

	/**
	 * Call {@link koala.dynamicjava.tree.Node#acceptVisitor Node.acceptVisitor}
	 * for each node in the list.
	 */
	public void visitList(List l) 
	{
	  // The null guard lets visit methods pass optional child lists straight in, such as the
	  // update list of a for loop that has none.
	  if ((l == null) || (l.size() == 0))
		return;
      
	  Iterator i = l.iterator();

	  while (i.hasNext())
	  {
		// Every element is cast to Node, so a list holding anything else raises
		// ClassCastException.
		Node n = (Node) i.next();
        
		// Double dispatch: the node calls back the visit overload that matches its own runtime
		// type.
		n.acceptVisitor(this);
	  }
	}

	/**
	 * Shared by nodes that hold one child expression. It does not check that child for null, so
	 * callers whose child is optional test it first, as ReturnStatement and SwitchBlock do.
	 */
	private void visitExpressionContainer(ExpressionContainer node) 
	{
	  // the container
	  ExpressionContainer c = node;
       
	  // accept the container's child
	  Expression  e = (Expression) c.getExpression();    
      
	  e.acceptVisitor(this);
	}

	/**
	 * Visits left before right, so names on the left reach the list first. Assignments also come
	 * through here, which means the assigned variable is collected too: "x = y" yields [x, y].
	 */
	private void visitBinaryExpression(BinaryExpression expr) 
	{
	  // Visit the sub-expressions
	  expr.getLeftExpression().acceptVisitor(this);
	  expr.getRightExpression().acceptVisitor(this);
	}


	/**
	 * Visits a PackageDeclaration.
	 */
	public Object visit(PackageDeclaration node) 
	{
	  // Package and import names are not expressions, so nothing is collected from them.
	  return null;
	}

	/**
	 * Visits an ImportDeclaration.
	 */
	public Object visit(ImportDeclaration node) 
	{
	  return null;
	}

	/*##############################################################*/
	/*##################### Statement Nodes ########################*/
	/*##############################################################*/

	/**
	 * Visits a EmptyStatement.
	 */
	public Object visit(EmptyStatement node) 
	{
	  return null;
	}

	/**
	 * Visits a WhileStatement.
	 */
	public Object visit(WhileStatement node) 
	{
	  // Condition first, then body; the order only affects the order of names in the list.
	  node.getCondition().acceptVisitor(this);
	  node.getBody().acceptVisitor(this);
      
	  return null;
	}

	/**
	 * Visits a ForStatement.
	 */
	public Object visit(ForStatement node) 
	{
	  // The initialization list may hold variable declarations, but only their initializers add
	  // names. The update list is walked before the body, unlike execution order, which again only
	  // changes list order.
	  visitList(node.getInitialization());
	  // The condition is absent in a loop like for(;;), hence the check.
	  if (node.getCondition() != null)
		node.getCondition().acceptVisitor(this);
	  visitList(node.getUpdate());
	  node.getBody().acceptVisitor(this);

	  return null;
	}

	/**
	 * Visits a DoStatement.
	 */
	public Object visit(DoStatement node) 
	{
	  // The condition is visited before the body even though it runs after it; only the order of
	  // names in the list depends on this.
	  node.getCondition().acceptVisitor(this);
	  node.getBody().acceptVisitor(this);
	  return null;
	}

	/**
	 * Visits a SwitchStatement.
	 */
	public Object visit(SwitchStatement node) 
	{
	  // Selector first, then each case block through visitList.
	  node.getSelector().acceptVisitor(this);
	  visitList(node.getBindings());
	  return null;
	}


	/**
	 * Visits a SwitchBlock.
	 */
	public Object visit(SwitchBlock node) 
	{
		// A default label has no expression, and visitExpressionContainer does not check for null,
		// so the check has to happen here.
		if (node.getExpression() != null)
			visitExpressionContainer(node);

		visitList(node.getStatements());

		return null;
	}

	/**
	 * Visits a LabeledStatement.
	 */
	public Object visit(LabeledStatement node) 
	{
		// Only the labeled statement is walked; the label itself is not a variable and is not
		// collected.
		node.getStatement().acceptVisitor(this);
		return null;
	}


	/**
	 * Visits a BreakStatement.
	 */
	public Object visit(BreakStatement node) 
	{
	  // The label a break may name is not collected.
	  return null;
	}


	/**
	 * Visits a TryStatement.
	 */
	public Object visit(TryStatement node) 
	{
	  // Try block, then every catch clause, then the finally block, which may be absent.
	  node.getTryBlock().acceptVisitor(this);
	  visitList(node.getCatchStatements());
	  if (node.getFinallyBlock() != null)
		node.getFinallyBlock().acceptVisitor(this);
	  return null;
	}

	/**
	 * Visits a CatchStatement.
	 */
	public Object visit(CatchStatement node) 
	{
	  // accept the nodes's children
	  node.getException().acceptVisitor(this);
	  // getException yields a FormalParameter, whose visit adds nothing, so the catch variable's
	  // name only appears through its uses in the block.
	  node.getBlock().acceptVisitor(this);

	  return null;
	}

	/**
	 * Visits a ThrowStatement.
	 */
	public Object visit(ThrowStatement node) 
	{
	  // The thrown expression is always present and is walked for names.
	  visitExpressionContainer(node);
	  return null;
	}

	/**
	 * Visits a ReturnStatement.
	 */
	public Object visit(ReturnStatement node) 
	{
	  // A bare "return;" has no expression, so the check must come before
	  // visitExpressionContainer.
	  if (node.getExpression() != null)
		visitExpressionContainer(node);
	  return null;
	}

	/**
	 * Visits a SynchronizedStatement.
	 */
	public Object visit(SynchronizedStatement node) 
	{
	  // The lock expression can reference variables, so it is walked before the body.
	  node.getLock().acceptVisitor(this);
	  node.getBody().acceptVisitor(this);

	  return null;
	}

	/**
	 * Visits a ContinueStatement.
	 */
	public Object visit(ContinueStatement node) 
	{ 
	  // As with break, a continue label adds nothing.
	  return null;
	}
	
	/*##############################################################*/
	/*##################### Statement Nodes ########################*/
	/*##############################################################*/

	/**
	 * Visits a IfThenStatement.
	 */
	public Object visit(IfThenStatement node) 
	{
	  // Condition, then the then-branch.
	  node.getCondition().acceptVisitor(this);
	  node.getThenStatement().acceptVisitor(this);
	  return null;
	}

	/**
	 * Visits a IfThenElseStatement.
	 */
	public Object visit(IfThenElseStatement node) 
	{
	  node.getCondition().acceptVisitor(this);
	  node.getThenStatement().acceptVisitor(this);
	  // Unlike the optional parts handled elsewhere, the else branch is visited with no null
	  // check.
	  node.getElseStatement().acceptVisitor(this);
      
	  return null;
	}

	/*##############################################################*/
	/*##################### Expression Nodes #######################*/
	/*##############################################################*/

	/**
	 * Visits a Literal.
	 */
	public Object visit(Literal node) 
	{
	  // Literals carry values, not names.
	  return null;
	}

	/**
	 * Visits a ThisExpression.
	 */
	public Object visit(ThisExpression node) 
	{
	  return null;
	}

	/**
	 * Visits a QualifiedName.
	 */
	public Object visit(QualifiedName node) 
	{
		// Only a name with exactly one identifier is collected. "x" adds x, while a two-part name
		// such as a.b adds nothing at all: neither a nor b.
		List identList = node.getIdentifiers();
		if(identList.size() != 1)
			return null;

		IdentifierToken id = (IdentifierToken)identList.get(0);

		// The token text is passed to addParameter, which drops null and repeats.
		String imageStr = id.image();

		this.addParameter(imageStr);

	  return null;
	}

	/**
	 * Visits a ObjectFieldAccess.
	 */
	public Object visit(ObjectFieldAccess node) 
	{
	  // Only the target expression is walked; the field name after the dot is never added. For
	  // example, "p.x" adds p when p is a bare name.
	  Expression  o = (Expression) node.getExpression();    
      
	  o.acceptVisitor(this);

	  return null;
	}

	/**
	 * Visits a StaticFieldAccess.
	 */
	public Object visit(StaticFieldAccess node) 
	{
		// A class-qualified field access contributes no variable names.
		return null;
	}


	/**
	 * Visits a ArrayAccess. 
	 */
	public Object visit(ArrayAccess node) 
	{
		// The array expression comes before the index, so "a[i]" gives [a, i].
		visitExpressionContainer(node);
		node.getCellNumber().acceptVisitor(this);
		return null;
	}

	/**
	 * Visits a SuperFieldAccess.
	 */
	public Object visit(SuperFieldAccess node) 
	{
	  // A super field access contributes no names.
	  return null;
	}

	/**
	 * Visits a ObjectMethodCall.
	 */
	public Object visit(ObjectMethodCall node) 
	{
		// accept the nodes's children
      
		visitList(node.getArguments());

		// Arguments are visited before the target here, so "x.m(y)" records y before x. The target
		// may be null, so it is checked.
		Expression  o = node.getExpression();
		if(o != null)
			o.acceptVisitor(this);

		return null;
	}

	/**
	 * Visits a FunctionCall.
	 */
	public Object visit(FunctionCall node) 
	{
		// The function name is not visited; only the arguments can add names.
		visitList(node.getArguments());
		return null;
	}

	/**
	 * Visits a StaticMethodCall.
	 */
	public Object visit(StaticMethodCall node) 
	{
	  // The class and method names are skipped; only the arguments are walked.
	  visitList(node.getArguments());
	  return null;
	}

	public Object visit(ConstructorInvocation node) 
	{
		// The qualifying expression is walked first, then the arguments.
		visitExpressionContainer(node);
		visitList(node.getArguments());

		return null;
	}

	/**
	 * Visits a SuperMethodeCall.
	 */
	public Object visit(SuperMethodCall node) 
	{
	  // As with static calls, only the arguments are walked.
	  visitList(node.getArguments());
	  return null;
	}

	/**
	 * Visits a PrimitiveType.
	 */
	public Object visit(PrimitiveType node) 
	{
	  // Type nodes never add names; this holds for primitive, reference and array types and for
	  // type expressions alike.
	  return null;
	}

	/**
	 * Visits a ReferenceType.
	 */
	public Object visit(ReferenceType node) 
	{
	  return null;
	}

	/**
	 * Visits a ArrayType.
	 */
	public Object visit(ArrayType node) 
	{
	  return null;
	}

	/**
	 * Visits a TypeExpression.
	 */
	public Object visit(TypeExpression node) 
	{
	  return null;
	}

	/**
	 * Visits a PostIncrement.
	 */
	public Object visit(PostIncrement node) 
	{
	  // The operand is walked, so "i++" adds i; the same holds for the other increment and
	  // decrement forms below.
	  visitExpressionContainer(node);
	  return null;
	}

	/**
	 * Visits a PostDecrement.
	 */
	public Object visit(PostDecrement node) 
	{
	  visitExpressionContainer(node);
	  return null;
	}

	/**
	 * Visits a PreIncrement.
	 */
	public Object visit(PreIncrement node) 
	{
	  visitExpressionContainer(node);
	  return null;
	}

	/**
	 * Visits a PreDecrement.
	 */
	public Object visit(PreDecrement node) 
	{
	  visitExpressionContainer(node);
	  return null;
	}

	/**
	 * Visits an ArrayInitializer.
	 */
	public Object visit(ArrayInitializer node) 
	{
	  // Each cell may be any expression, including nested initializers, and each is walked.
	  visitList(node.getCells());
	  return null;
	}

	/**
	 * Visits a ArrayAllocation.
	 */
	public Object visit(ArrayAllocation node) 
	{
	  // Dimension expressions come first. A form like "new int[]{a}" has no sizes, which visitList
	  // tolerates, and it carries an initializer that is checked for null.
	  visitList(node.getSizes());
	  if (node.getInitialization() != null)
		node.getInitialization().acceptVisitor(this);
	  return null;
	}

	/**
	 * Visits a SimpleAllocation.
	 */
	public Object visit(SimpleAllocation node) 
	{
	  // The allocated class name is not collected; only the constructor arguments are walked.
	  visitList(node.getArguments());
	  return null;
	}


	/**
	 * Visits a ClassAllocation.
	 */
	public Object visit(ClassAllocation node) 
	{
		// Only the argument list is walked for this node; none of its other parts is visited.
		visitList(node.getArguments());
		return null;
	}

	/**
	 * Visits a InnerAllocation.
	 */
	public Object visit(InnerAllocation node) 
	{
	  // The outer instance expression is walked before the constructor arguments.
	  visitExpressionContainer(node);
	  visitList(node.getArguments());
	  return null;
	}

	/**
	 * Visits a InnerClassAllocation.
	 */
	public Object visit(InnerClassAllocation node) 
	{
	  visitExpressionContainer(node);
	  visitList(node.getArguments());
	  return null;
	}

	/**
	 * Visits a CastExpression.
	 */
	public Object visit(CastExpression node) 
	{
	  // The target type is ignored; only the operand can contribute names.
	  visitExpressionContainer(node);
	  return null;
	}

	/**
	 * Visits a NotExpression.
	 */
	public Object visit(NotExpression node) 
	{
	  // Unary operators simply forward to their single operand, here and in the next few visits.
	  visitExpressionContainer(node);
	  return null;
	}

	/**
	 * Visits a ComplementExpression.
	 */
	public Object visit(ComplementExpression node) 
	{
	  visitExpressionContainer(node);
	  return null;
	}

	/**
	 * Visits a PlusExpression.
	 */
	public Object visit(PlusExpression node) 
	{
	  visitExpressionContainer(node);
	  return null;
	}

	/**
	 * Visits a MinusExpression.
	 */
	public Object visit(MinusExpression node) 
	{
	  visitExpressionContainer(node);
	  return null;
	}

	/**
	 * Visits a MultiplyExpression.
	 */
	public Object visit(MultiplyExpression node) 
	{
	  // Every arithmetic, shift, comparison and bitwise binary form below delegates to
	  // visitBinaryExpression, which walks left then right.
	  visitBinaryExpression(node);
	  return null;
	}

	/**
	 * Visits a DivideExpression.
	 */
	public Object visit(DivideExpression node) 
	{
	  visitBinaryExpression(node);
	  return null;
	}

	/**
	 * Visits a RemainderExpression.
	 */
	public Object visit(RemainderExpression node) 
	{
	  visitBinaryExpression(node);
	  return null;
	}

	/**
	 * Visits a AddExpression.
	 */
	public Object visit(AddExpression node) 
	{
	  visitBinaryExpression(node);
	  return null;
	}

	/**
	 * Visits a SubtractExpression.
	 */
	public Object visit(SubtractExpression node) 
	{
	  visitBinaryExpression(node);
	  return null;
	}

	/**
	 * Visits a ShiftLeftExpression.
	 */
	public Object visit(ShiftLeftExpression node) 
	{
	  visitBinaryExpression(node);
	  return null;
	}

	/**
	 * Visits a ShiftRightExpression.
	 */
	public Object visit(ShiftRightExpression node) 
	{
	  visitBinaryExpression(node);
	  return null;
	}

	/**
	 * Visits a UnsignedShiftRightExpression.
	 */
	public Object visit(UnsignedShiftRightExpression node) 
	{
	  visitBinaryExpression(node);
	  return null;
	}

	/**
	 * Visits a LessExpression.
	 */
	public Object visit(LessExpression node) 
	{
	  visitBinaryExpression(node);
	  return null;
	}

	/**
	 * Visits a GreaterExpression.
	 */
	public Object visit(GreaterExpression node) 
	{
	  visitBinaryExpression(node);
	  return null;
	}

	/**
	 * Visits a LessOrEqualExpression.
	 */
	public Object visit(LessOrEqualExpression node) 
	{
	  visitBinaryExpression(node);
	  return null;
	}

	/**
	 * Visits a GreaterOrEqualExpression.
	 */
	public Object visit(GreaterOrEqualExpression node) 
	{
	  visitBinaryExpression(node);
	  return null;
	}

	/**
	 * Visits a InstanceOfExpression.
	 */
	public Object visit(InstanceOfExpression node) 
	{
	  // Only the tested expression is walked; the type on the right adds nothing.
	  visitExpressionContainer(node);
	  return null;
	}

	/**
	 * Visits a EqualExpression.
	 */
	public Object visit(EqualExpression node) 
	{
	  visitBinaryExpression(node);
	  return null;
	}

	/**
	 * Visits a NotEqualExpression.
	 */
	public Object visit(NotEqualExpression node) 
	{
	  visitBinaryExpression(node);
	  return null;
	}

	/**
	 * Visits a BitAndExpression.
	 */
	public Object visit(BitAndExpression node) 
	{
	  visitBinaryExpression(node);
	  return null;
	}

	/**
	 * Visits a ExclusiveOrExpression.
	 */
	public Object visit(ExclusiveOrExpression node) 
	{
	  visitBinaryExpression(node);
	  
	  return null;
	}

	/**
	 * Visits a BitOrExpression.
	 */
	public Object visit(BitOrExpression node) 
	{
	  visitBinaryExpression(node);

	  return null;
	}

	/**
	 * Visits a AndExpression.
	 */
	public Object visit(AndExpression node) 
	{
	  // Both sides are visited regardless of short-circuit rules, since the walk only gathers
	  // names and evaluates nothing.
	  visitBinaryExpression(node);
	  
	  return null;
	}

	/**
	 * Visits a OrExpression.
	 */
	public Object visit(OrExpression node) 
	{
	  visitBinaryExpression(node);

	  return null;
	}

	/**
	 * Visits a ConditionalExpression.
	 */
	public Object visit(ConditionalExpression node) 
	{
	  // All three parts are walked: condition, then the true branch, then the false branch.
	  node.getConditionExpression().acceptVisitor(this);
	  node.getIfTrueExpression().acceptVisitor(this);
	  node.getIfFalseExpression().acceptVisitor(this);
	 
	  return null;
	}

	/**
	 * Visits a SimpleAssignExpression.
	 */
	public Object visit(SimpleAssignExpression node) 
	{
	  // The left-hand target is collected along with the right side. For example, "total += price"
	  // and "total = price" both give [total, price].
	  visitBinaryExpression(node);
	  return null;
	}

	/**
	 * Visits a MultiplyAssignExpression.
	 */
	public Object visit(MultiplyAssignExpression node) 
	{
	  visitBinaryExpression(node);
	  return null;
	}

	/**
	 * Visits a DivideAssignExpression.
	 */
	public Object visit(DivideAssignExpression node) 
	{
	  visitBinaryExpression(node);
	  return null;
	}

	/**
	 * Visits a RemainderAssignExpression.
	 */
	public Object visit(RemainderAssignExpression node) 
	{
	  visitBinaryExpression(node);
	  return null;
	}

	/**
	 * Visits a AddAssignExpression.
	 */
	public Object visit(AddAssignExpression node) 
	{
	  visitBinaryExpression(node);
	  return null;
	}

	/**
	 * Visits a SubtractAssignExpression.
	 */
	public Object visit(SubtractAssignExpression node) 
	{
	  visitBinaryExpression(node);
	  return null;
	}

	/**
	 * Visits a ShiftLeftAssignExpression.
	 */
	public Object visit(ShiftLeftAssignExpression node) 
	{
	  visitBinaryExpression(node);
	  return null;
	}

	/**
	 * Visits a ShiftRightAssignExpression.
	 */ 
	public Object visit(ShiftRightAssignExpression node) 
	{
	  visitBinaryExpression(node);
	  return null;
	}

	/**
	 * Visits a UnsignedShiftRightAssignExpression.
	 */
	public Object visit(UnsignedShiftRightAssignExpression node) 
	{
	  visitBinaryExpression(node);
	  return null;
	}

	/**
	 * Visits a BitAndAssignExpression.
	 */
	public Object visit(BitAndAssignExpression node) 
	{
	  visitBinaryExpression(node);
	  return null;
	}
	  
	/**
	 * Visits a ExclusiveOrAssignExpression.
	 */
	public Object visit(ExclusiveOrAssignExpression node) 
	{
	  visitBinaryExpression(node);
	  return null;
	}

	/**
	 * Visits a BitOrAssignExpression.
	 */
	public Object visit(BitOrAssignExpression node) 
	{
	  visitBinaryExpression(node);
	  return null;
	}

	/*##############################################################*/
	/*##################### Declaration Nodes ######################*/
	/*##############################################################*/

	/**
	 * Visits a BlockStatement.
	 */
	public Object visit(BlockStatement node) 
	{
	  // Statements are visited in source order, which fixes the first-seen order of names.
	  visitList(node.getStatements());
	  return null;
	}

	/**
	 * Visits a ClassDeclaration.
	 */
	public Object visit(ClassDeclaration node) 
	{
	  // Members are walked, but method, field and class names themselves are never added.
	  visitList(node.getMembers());
	  return null;
	}

	/**
	 * Visits a InterfaceDeclaration.
	 */
	public Object visit(InterfaceDeclaration node) 
	{
	  visitList(node.getMembers());
	  return null;
	}

	/**
	 * Visits a ConstructorDeclaration.
	 */
	public Object visit(ConstructorDeclaration node) 
	{
	  // Only the statements are walked; parameters contribute nothing.
	  visitList(node.getStatements());
	  return null;
	}

	/**
	 * Visits a MethodDeclaration.
	 */
	public Object visit(MethodDeclaration node) 
	{
	  // The body is walked; parameters and the method name are not.
	  node.getBody().acceptVisitor(this);
	  return null;
	}

	/**
	 * Visits a FormalParameter.
	 */
	public Object visit(FormalParameter node) 
	{
	  // Parameter names are not collected, so they appear only through their uses.
	  return null;
	}

	public Object visit(FieldDeclaration node) 
	{
	  // The declared name is not added; only the initializer is walked. For example, "int n = m +
	  // 1" adds m, not n.
	  Expression e = node.getInitializer();
	  
	  if(e != null)
		e.acceptVisitor(this);

	  return null;
	}  

	/**
	 * Visits a VariableDeclaration.
	 */
	public Object visit(VariableDeclaration node) 
	{
	  // Locals are treated like fields: the declared name only enters the list if a later
	  // statement uses it as a bare name.
	  Expression e = node.getInitializer();
	  
	  if(e != null)
		e.acceptVisitor(this);

	  return null;
	}
																	
	/**
	 * Visits a ClassInitializer. 
	 */
	public Object visit(ClassInitializer node) 
	{
	  // The static initializer block is walked like any other block.
	  node.getBlock().acceptVisitor(this);
	  return null;
	}

	/**
	 * Visits a InstanceInitializer.
	 */
	public Object visit(InstanceInitializer node) 
	{
	  // The instance initializer block is walked the same way as a static one.
	  node.getBlock().acceptVisitor(this);
	  return null;
	}
	
	public void dispose() 
	{
		// The null check makes a second dispose call do nothing. Clearing before nulling also
		// empties any list a caller obtained from getVarList.
		if (this.varList != null) 
		{
			this.varList.clear();
			this.varList = null;
		}
	}


  
  
}
