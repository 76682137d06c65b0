// Stand-in for DynamicJava's expression node.
package koala.dynamicjava.tree;

public abstract class Expression extends Node {
}
