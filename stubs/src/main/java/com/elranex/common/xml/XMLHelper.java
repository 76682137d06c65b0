// Stand-in for the host's XML helpers.
package com.elranex.common.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLHelper {
    /** A StAX input factory (the JDK's). */
    public static javax.xml.stream.XMLInputFactory getXMLInputFactory() {
        return javax.xml.stream.XMLInputFactory.newInstance();
    }

    /** Sets the attribute on the node (an element). */
    public static void addAttribute(Document doc, Node node, String name, String value) {
        ((Element) node).setAttribute(name, value == null ? "" : value);
    }
}
