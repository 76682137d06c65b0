// Stand-in for DynamicJava's lexical error ("Lexical error at line L, column C. ...").
package koala.dynamicjava.parser;

public class TokenMgrError extends Error {
    public TokenMgrError(String message) {
        super(message);
    }
}
