/*
 * Carries a localized message, an optional cause and a character range inside the script source
 * that marks the faulty text. Constructors that take no offsets leave both offsets at 0.
 * ScriptParser works out the range from the interpreter's error and passes it in, and its
 * parseAndVisit rethrows this exception unchanged so that the range survives.
 */
package com.elranex.component.script;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.exception.IException;

/**
 * An exception thrown when a script cannot be parsed, with the offsets of the faulty part.
 *
 */
public class ScriptParserException extends IException {

    /**
     * Character offset into the script text where the faulty part begins. It is 0 unless a
     * constructor sets it.
     */
    private int startOffset;
    private int endOffset;

    /**
     * Empty constructor.
     */
    public ScriptParserException() {
        super();
    }

    /**
     * Constructor with expression.
     * @param expression the expression referenced during the parse.
     */    
    public ScriptParserException(final IString expression) {
        super(expression);
    }

    /**
     * ScriptParser uses this one for syntax errors, with the end set to the start plus the length
     * of the reported token, e.g. start 40 and token "clas" give end 44.
     */
    public ScriptParserException(final IString expression, int startOffset, int endOffset) {
        super(expression);
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }
    
    public ScriptParserException(final Throwable throwable, final IString message) {
        super(throwable, message);
    }

    public ScriptParserException(final Throwable throwable, final IString message, int startOffset, int endOffset) {
        super(throwable, message);
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }
    
    public ScriptParserException(final Throwable e) {
        super(e);
    }

    public ScriptParserException(final Throwable e, int startOffset, int endOffset) {
        super(e);
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }
    
	public int getStartoffset() {
		return startOffset;
	}

	public int getEndoffset() {
		return endOffset;
	}
}
