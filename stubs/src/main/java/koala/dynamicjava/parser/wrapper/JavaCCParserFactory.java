// Stand-in for DynamicJava's default parser factory; the stand-in interpreter parses through BeanShell.
package koala.dynamicjava.parser.wrapper;

public class JavaCCParserFactory implements ParserFactory {
}
