package com.elranex.component.datex.sdk;

/**
 * A region of text: from a line and column to a line and column, all counted from 0; the end
 * column is exclusive.
 */
public class TextRange extends RegionRange {

    public int beginLine;
    public int beginColumn;
    public int endLine;
    public int endColumn;

    public TextRange(int beginLine, int beginColumn, int endLine, int endColumn) {
        this.beginLine = beginLine;
        this.beginColumn = beginColumn;
        this.endLine = endLine;
        this.endColumn = endColumn;
    }
}
