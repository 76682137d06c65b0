// Stand-in for DynamicJava's error that carries an exception a script threw.
package koala.dynamicjava.interpreter.error;

import koala.dynamicjava.tree.Node;

public class CatchedExceptionError extends ExecutionError {
    private final Throwable exception;

    public CatchedExceptionError(Throwable exception, Node node) {
        super(String.valueOf(exception), node);
        this.exception = exception;
        initCause(exception);
    }

    public Throwable getException() {
        return exception;
    }
}
