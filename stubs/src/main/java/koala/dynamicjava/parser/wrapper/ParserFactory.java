// Stand-in for DynamicJava's parser factory, which an interpreter is built with.
package koala.dynamicjava.parser.wrapper;

public interface ParserFactory {
}
