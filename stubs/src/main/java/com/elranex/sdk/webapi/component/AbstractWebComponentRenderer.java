// Stand-in for the host's web component renderer base: renders a component's editor page as XML for the page's XSL.
package com.elranex.sdk.webapi.component;

import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.webapi.exception.RenderingException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class AbstractWebComponentRenderer {
    protected DtComponent mComponent;
    protected ComponentEditorScheme mRenderingScheme;

    public void initialize(DtComponent component, ComponentEditorScheme scheme) {
        mComponent = component;
        mRenderingScheme = scheme;
    }

    public DtComponent getComponent() {
        return mComponent;
    }

    public Object getRenderingScheme() {
        return mRenderingScheme;
    }

    /** A document whose root holds the renderer's content; the root names the page's XSL. */
    public Document render() throws RenderingException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("Component");
            doc.appendChild(root);
            root.setAttribute("xsl", getXslFileName(mRenderingScheme.getPropertyPageIndex()));
            appendContent(doc, root);
            return doc;
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new RenderingException(e);
        }
    }

    protected abstract void appendContent(Document xml, Node parent) throws RenderingException;

    protected abstract String getXslFileName(int page) throws RenderingException;
}
