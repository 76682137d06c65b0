/*
 * Builds product preferences from SAX parse events and stores them in the PowerFLOWPrefConfig
 * given to the constructor. A "Product" element creates a ProductPreference and registers it at
 * once. A "Version" element creates a ProductVersion and attaches it to the open product. Any
 * other element inside an open version records its execmd attribute as an executable command keyed
 * by that element's qualified name. endElement clears the open product or version, so later
 * elements are not attached to one that has already closed.
 */
package com.norlaria.powerflow;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ProductPreferenceContentHandler extends DefaultHandler
{
    /**
     * Qualified names of the open elements, pushed on each start tag and popped on each end tag,
     * so its depth follows the XML nesting.
     */
    private Stack<String>                 m_currentLocation    = new Stack<String>();
    private PowerFLOWPrefConfig           m_productPreferences = null;

    /**
     * Product whose element is open; null outside any Product, or when that Product had no
     * non-empty name attribute.
     */
    private ProductPreference             m_currentProduct     = null;
    /**
     * Version whose element is open; null outside any Version, or when that Version had no
     * non-empty name attribute.
     */
    private ProductVersion                m_currentVersion     = null;
    
    public ProductPreferenceContentHandler(PowerFLOWPrefConfig productPreferences)
    {
        m_productPreferences = productPreferences;
    }
    
    @Override
    public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes attrs)
    {
        
        m_currentLocation.push(qualifiedName);

        // Element names are matched by qualified name and are case-sensitive.
        if(qualifiedName.equals("Product"))
        {
            m_currentProduct = CreateProduct(attrs);
        }
        else if(qualifiedName.equals("Version"))
        {
            m_currentVersion = CreateVersion(attrs);
            // A version outside a product, or under a nameless one, is not attached to anything,
            // but nested commands are still recorded on it.
            if(m_currentProduct != null)
            {
                m_currentProduct.AddVersion(m_currentVersion);
            }
        }
        else if(m_currentVersion != null)
        {   
            // Attribute lookup uses an empty namespace URI and the local name "execmd"; nested
            // elements without it are ignored.
            String val = attrs.getValue("", "execmd");    
            if(val != null)
            {
                m_currentVersion.AddExecutableCommand(qualifiedName, val);
            }
        }
    }
    
    @Override
    public void endElement(String namespaceURI, String localName, String qualifiedName)
    {
        m_currentLocation.pop();
        
        if(qualifiedName.equals("Product"))
        {
            // Clearing here keeps a later Version element that sits outside this Product from
            // being added to it.
            m_currentProduct = null;
        }
        else if(qualifiedName.equals("Version"))
        {
            m_currentVersion = null;
        }
    }
    
    /**
     * Returns null when the name is missing or empty. Otherwise the product is added to the config
     * before any of its versions are parsed, and a base path is set only when non-empty.
     */
    private ProductPreference CreateProduct(Attributes attr)
    {
        ProductPreference newProd = null;
        String name = attr.getValue("", "name");
        if((name != null)&&(!name.isEmpty()))
        {
            newProd = new ProductPreference(name);
            m_productPreferences.AddProductPreference(newProd);
            
            String basePath = attr.getValue("", "basepath");
            if((basePath != null)&&(!basePath.isEmpty()))
            {
                newProd.SetBasePath(basePath);
            } 
        }
        
        return newProd;
    }
    
    /**
     * Returns null when the name is missing or empty; a non-empty path attribute is converted to a
     * Path by SetPath.
     */
    private ProductVersion CreateVersion(Attributes attr)
    {
        ProductVersion version = null;
        
        String versionName = attr.getValue("", "name");
        if((versionName != null)&&(!versionName.isEmpty()))
        {
            version = new ProductVersion(versionName);

            String path = attr.getValue("", "path");
            if((path != null)&&(!path.isEmpty()))
            {
                version.SetPath(path);
            }
        }
        return version;
    }
}
