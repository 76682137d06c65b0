// Stand-in for DynamicJava's syntax tree node: its place in the source and the visitor dispatch.
package koala.dynamicjava.tree;

import koala.dynamicjava.tree.visitor.Visitor;

public abstract class Node {
    private int beginLine;
    private int beginColumn;
    private int endLine;
    private int endColumn;

    /** Sets the place of the node in the source (1-based lines and columns); returns the node. */
    public Node setPosition(int beginLine, int beginColumn, int endLine, int endColumn) {
        this.beginLine = beginLine;
        this.beginColumn = beginColumn;
        this.endLine = endLine;
        this.endColumn = endColumn;
        return this;
    }

    public int getBeginLine() {
        return beginLine;
    }

    public int getBeginColumn() {
        return beginColumn;
    }

    public int getEndLine() {
        return endLine;
    }

    public int getEndColumn() {
        return endColumn;
    }

    /** Calls the visitor's visit method for this node's type. */
    public abstract Object acceptVisitor(Visitor v);
}
