package com.elranex.component.script;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.metamodel.MetaModel;

import java.io.StringReader;
import java.util.List;

import koala.dynamicjava.interpreter.InterpreterException;
import koala.dynamicjava.interpreter.TreeInterpreter;
import koala.dynamicjava.interpreter.error.ExecutionError;
import koala.dynamicjava.parser.TokenMgrError;
import koala.dynamicjava.tree.Node;

/**
 * Builds statement lists with a TreeInterpreter and turns parser errors into ScriptParserException
 * carrying character offsets into the source. Each call keeps its source and line table in fields,
 * so one instance must not parse two scripts at once.
 */
public class ScriptParser {
    private static final transient Class CLASS = ScriptParser.class;
    
    private int[] lineTable;
    private TreeInterpreter interp;
    private String javaSource;
    MetaModel mm;
    
    public ScriptParser(TreeInterpreter interp, MetaModel mm) {
        this.interp = interp;
        this.mm = mm;
    }
    
    /**
     * parse and Visit a execute for a Java script
     * 
     * parse the java script and hand the resulting statement list
     * to the visitor.
     * 
     * @param script :
     *                 the Java script represent as a String
     * @param name :
     *                 the name of the script
     * @param visitor for ScriptEvaluator
     * 
     * @throws ScriptParserException
     *                  if the script cannot be parsed or visited
     */
    public void parseAndVisit(String script, String name, IListVisitor visitor) 
        throws ScriptParserException
	{
        try {
            Object result = null;
            List statements = parse(script, name);
			// Failures from the visitor other than ScriptParserException are wrapped without
			// offsets, so both offsets read 0.
			visitor.visitList(statements);
        }
        catch (ScriptParserException e) {
            throw e; // keep offsets
        }
        catch (Exception e) {
        	System.out.println("Exception occurred while parsing the script : " + e.getMessage());
            throw new ScriptParserException(e, new IString(
                CLASS,
                98002,
                "An unexpected Error occurred while parsing the java code",
                e.getMessage()));
        }
	}
    
    /**
     * @param line, column: both 1-based
     * @return
     */
    private int findOffset(int line, int column) {
        // javaSource work on char offset.  While dealing with tabs, it has to be monitored.
        int offset = lineTable[line - 1];
        // Tab stops fall every 8 columns, so a tab moves col to the next multiple of 8. Example:
        // on the line "\tx", column 9 maps to the offset of the 'x'.
        int col = 0;
        column--; // column is 1-based
        
        while (col < column) {
            if (javaSource.charAt(offset) == '\n') {
                // A column past the end of the line stops at that line's newline.
                return offset;
            }
            if (javaSource.charAt(offset) == '\t') {
                col += 8 - col % 8;
            }
            else {
                col++;
            }
            offset++;
        }
        return offset;
    }

    /**
     * ...null terminated?! Also handle \r and \n and \r\n.  JavaCC doesn't
     * account for \r except when followed by \n. tabs again...grr
     */
    private void buildLineTable() {
        
        // lineTable[i] holds the offset where line i+1 starts. The first size assumes about 15
        // characters per line, and reallocateLines doubles it when full. Example: "a\r\nb\nc"
        // gives 0, 3, 5.
        lineTable = new int[javaSource.length()/15 + 5];
        lineTable[0] = 0;  // to deal with 1-based lines
        int lineCount = 0;
        for (int col = 0 ; col < javaSource.length(); col++) {
            char c = javaSource.charAt(col);
            if (c == '\n' || c == '\r') {
                // accounting for Windows format
                if (c == '\r' && col + 1 < javaSource.length() && javaSource.charAt(col + 1) == '\n') {
                    col++;
                }
                ++lineCount;
                if (lineCount >= lineTable.length) {
                    reallocateLines();
                }
                lineTable[lineCount] = col + 1;
            }
        }
    }
    
    private void reallocateLines() {
        int[] tmp = new int[lineTable.length * 2];
        System.arraycopy(lineTable, 0, tmp, 0, lineTable.length);
        lineTable = tmp;
    }
    /**
     * parse message such as "Lexical error at line 1, column 9.  Encountered"
     * in order to find char offset. (0 if no "line" was found)
     * @param message
     * @return
     */
    private int getMessageOffset(String message) {
        // Example: "at line 2, column 29." yields line 2 and column 29; the column ends at the
        // next '.'.
        int markerIx = message.indexOf("at line ");
        if (markerIx < 0) {
            return 0;
        }
        markerIx += 8;
        int commaIx = message.indexOf(',', markerIx);
        int line = Integer.parseInt(message.substring(markerIx, commaIx).trim());
        markerIx = message.indexOf("column ", commaIx) + 7;  // strlen
        commaIx = message.indexOf('.', markerIx);
        int col = Integer.parseInt(message.substring(markerIx, commaIx).trim());
        return findOffset(line, col);
    }

	/**
	 * Parses a script and builds a statement list for the script (which is an expression here).
	 * @param expression String script
	 * @param name String name of the script
	 * @return List containing the script
	 * @throws ScriptParserException
	 */
    public List parse(String expression, String name) throws ScriptParserException {
        try {
            // Kept in fields so that findOffset can map the reported lines and columns to offsets.
            javaSource = expression;
            buildLineTable();
            StringReader in = new StringReader(javaSource);
            try {
            	return interp.buildStatementList(in, name);
            }
            catch (InterpreterException e) {
            	/* 
            	 * Example: Encountered " "clas" "clas "" at line 3, column 9.
            	 */
            	String msg = e.getMessage();
            	// The token is the text between the first two double quotes in the message. The
            	// span starts at the reported position and is as long as the token.
            	if (msg.toUpperCase().indexOf("ENCOUNTERED ") >= 0) {
                    int quote1 = msg.indexOf('"') + 1;
                    int quote2 = msg.indexOf('"', quote1);
                    String token = msg.substring(quote1, quote2);
                    int offset = getMessageOffset(msg);
                    int endOffset = offset + token.length();
                    throw new ScriptParserException(
    						new IString(
    							CLASS,
    							52330,
    							"Syntax error near \"{0}\"",
    							new Object[] { token }),
    						offset, endOffset);
            	}
                // Other interpreter errors: use the source information if there is any.
                int offset = 0;
                InterpreterException.SourceInformation si = e.getSourceInformation();
                if (si != null) {
                	// Without source information the offset stays 0; the span covers two
                	// characters on either side.
                	offset = findOffset(si.getLine(), si.getColumn());
                }
    			throw new ScriptParserException(
                    e, 
                    new IString(
                        CLASS,
                        55009,
                        "Java error: {0}",
                        msg),
                    offset - 2, offset + 2);
            }
            catch (ExecutionError e) {
            	// TypeError could be a result of a non-existent method or
            	// a method with the wrong params
            	Node n = e.getNode();
                // The span runs from the start to the end of the failing node.
                int offset = findOffset(n.getBeginLine(), n.getBeginColumn());
                int endOffset = findOffset(n.getEndLine(), n.getEndColumn());
                throw new ScriptParserException(
                    e, 
                    new IString(
                        CLASS,
                        55009,
                        "Java error: {0}",
                        e.getMessage()), 
                    offset, endOffset);
            }
            catch (TokenMgrError e) {
            	/* Lexical error... we still get an offset.
            	 * Example: Lexical error at line 2, column 29.  Encountered: "w" (119), after : "h"
            	 */
                int offset = getMessageOffset(e.getMessage());
                // The span runs from one character before to two after the reported position.
                throw new ScriptParserException(
                    e, 
                    new IString(
                        CLASS,
                        70061,
                        "Syntax error: {0}", 
                        e.getMessage()),
                    offset - 1, offset + 2);
            }                
        }
        catch (ScriptParserException e) {
            // Rethrown as is so that the offsets set above survive. Anything else, including a
            // failure while computing offsets, is wrapped without offsets.
            throw e;  // ...keep it's specialness
        }
        catch (Throwable t) {
            throw new ScriptParserException(
                t, 
                new IString(
                    CLASS,
                    98002,
                    "An unexpected Error occurred while parsing the java code",
                	t.getMessage()));
        }
    }
	
	/**
	 * A later parse fails with a ScriptParserException, since interp is then null.
	 */
	public void dispose() {
	    interp = null;
	    javaSource = null;
	    lineTable = null;
	}

}
