// Stand-in for DynamicJava's error raised while a syntax tree node runs.
package koala.dynamicjava.interpreter.error;

import koala.dynamicjava.tree.Node;

public class ExecutionError extends Error {
    private final Node node;

    public ExecutionError(String message, Node node) {
        super(message);
        this.node = node;
    }

    public Node getNode() {
        return node;
    }
}
