// Stand-in for DynamicJava's interpreter context (the scope a type checker works in).
package koala.dynamicjava.interpreter.context;

public interface Context {
}
