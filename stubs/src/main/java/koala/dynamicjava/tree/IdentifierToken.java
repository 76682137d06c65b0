// Stand-in for DynamicJava's identifier token: one word of a (qualified) name.
package koala.dynamicjava.tree;

public class IdentifierToken {
    private final String image;

    public IdentifierToken(String image) {
        this.image = image;
    }

    public String image() {
        return image;
    }
}
