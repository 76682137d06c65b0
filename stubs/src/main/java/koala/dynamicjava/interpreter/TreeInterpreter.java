// Stand-in for DynamicJava's tree interpreter: parses and runs Java-like statements through BeanShell.
package koala.dynamicjava.interpreter;

import koala.dynamicjava.interpreter.error.CatchedExceptionError;
import koala.dynamicjava.parser.TokenMgrError;
import koala.dynamicjava.parser.wrapper.ParserFactory;
import koala.dynamicjava.tree.BlockStatement;
import koala.dynamicjava.tree.IdentifierToken;
import koala.dynamicjava.tree.Node;
import koala.dynamicjava.tree.QualifiedName;

import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import bsh.EvalError;
import bsh.ParseException;
import bsh.Parser;
import bsh.TargetError;

public class TreeInterpreter {
    /** The BeanShell interpreter that holds the variables and runs the statements. */
    protected final bsh.Interpreter interpreter = new bsh.Interpreter();

    public TreeInterpreter(ParserFactory parserFactory) {
    }

    /** An interpreter that loads the classes the statements name through the given loader. */
    public TreeInterpreter(ParserFactory parserFactory, ClassLoader loader) {
        if (loader != null) {
            interpreter.setClassLoader(loader);
        }
    }

    /** Binds a name to a value in the statements' scope. */
    public void defineVariable(String name, Object value) {
        defineVariable(name, value, value == null ? Object.class : value.getClass());
    }

    /** Binds a name, declared of the given type, to a value in the statements' scope. */
    public void defineVariable(String name, Object value, Class<?> type) {
        try {
            interpreter.getNameSpace().setTypedVariable(name, type, value, null);
        } catch (bsh.UtilEvalError e) {
            throw new InterpreterException(e.getMessage(), e, null, 0, 0);
        }
    }

    /** The value bound to a name, or null. */
    public Object getVariable(String name) {
        try {
            return interpreter.get(name);
        } catch (EvalError e) {
            throw new InterpreterException(e.getMessage(), e, null, 0, 0);
        }
    }

    /** Runs the statements; the value of the last one. */
    public Object interpret(Reader reader, String fname) {
        try {
            return interpreter.eval(reader, interpreter.getNameSpace(), fname);
        } catch (TargetError e) {
            CatchedExceptionError ce = new CatchedExceptionError(e.getTarget(), null);
            throw new InterpreterException(ce.getMessage(), ce, fname, e.getErrorLineNumber(), 0);
        } catch (ParseException e) {
            throw parseError(e, fname);
        } catch (EvalError e) {
            throw new InterpreterException(e.getMessage(), e, fname, e.getErrorLineNumber(), 0);
        }
    }

    /**
     * Parses the statements without running them. Each statement comes back as a block of the names it
     * reads or writes, in source order (names of called methods left out).
     */
    public List buildStatementList(Reader reader, String fname) {
        Parser parser = new Parser(reader);
        List<Node> statements = new ArrayList<>();
        try {
            while (!parser.Line()) {
                Object n = parser.popNode();
                List<Node> names = new ArrayList<>();
                collectNames(n, names);
                int line = (Integer) call(n, "getLineNumber");
                statements.add(new BlockStatement(names).setPosition(line, 1, line, 1));
            }
        } catch (ParseException e) {
            throw parseError(e, fname);
        } catch (bsh.TokenMgrError e) {
            throw new TokenMgrError(e.getMessage());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return statements;
    }

    private static InterpreterException parseError(ParseException e, String fname) {
        bsh.Token t = e.currentToken != null && e.currentToken.next != null ? e.currentToken.next : null;
        if (t == null) {
            return new InterpreterException(e.getMessage(), e, fname, e.getErrorLineNumber(), 0);
        }
        return new InterpreterException("Encountered \"" + t.image + "\" at line " + t.beginLine + ", column "
                + t.beginColumn + ".", e, fname, t.beginLine, t.beginColumn);
    }

    /** BeanShell's syntax tree classes are not public: they are read reflectively. */
    private static void collectNames(Object n, List<Node> names) throws ReflectiveOperationException {
        String kind = n.getClass().getSimpleName();
        int count = (Integer) call(n, "jjtGetNumChildren");
        for (int i = 0; i < count; i++) {
            Object child = call(n, "jjtGetChild", i);
            if (kind.equals("BSHMethodInvocation") && i == 0) {
                String called = text(child);
                if (called.indexOf('.') > 0) {
                    names.add(qualifiedName(called.substring(0, called.lastIndexOf('.'))));
                }
            } else if (child.getClass().getSimpleName().equals("BSHAmbiguousName")) {
                names.add(qualifiedName(text(child)));
            } else {
                collectNames(child, names);
            }
        }
    }

    private static QualifiedName qualifiedName(String name) {
        List<IdentifierToken> ids = new ArrayList<>();
        for (String s : name.split("\\.")) {
            ids.add(new IdentifierToken(s));
        }
        return new QualifiedName(ids);
    }

    private static String text(Object ambiguousName) throws ReflectiveOperationException {
        Field f = ambiguousName.getClass().getField("text");
        f.setAccessible(true);
        return (String) f.get(ambiguousName);
    }

    private static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
