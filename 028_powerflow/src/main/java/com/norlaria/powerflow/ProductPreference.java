package com.norlaria.powerflow;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One product of the product configuration: its name, an optional base path and its named
 * versions, listed in the order they were added.
 */
public class ProductPreference
{
    private String m_product = null;
    private Path m_basePath = Paths.get("");
    
    private Map<String, ProductVersion> m_versions = new LinkedHashMap<String, ProductVersion>();
    
    public ProductPreference(String product)
    {
        m_product = product;
    }
    
    public String GetProduct()
    {
        return m_product;
    }
    
    public void SetBasePath(String basePath)
    {
        m_basePath = Paths.get(basePath);
    }
    
    /**
     * Never null; the empty path when no base path is set.
     */
    public Path GetBasePath()
    {
        return m_basePath;
    }
    
    /**
     * A null version (one without a name) is ignored. A repeated version name replaces the
     * earlier entry.
     */
    public void AddVersion(ProductVersion version)
    {
        if (version != null)
        {
            m_versions.put(version.GetVersion(), version);
        }
    }
    
    /**
     * Returns null for an unlisted version.
     */
    public ProductVersion GetVersion(String version)
    {
        return m_versions.get(version);
    }
    
    public Collection<String> GetVersions()
    {
        return m_versions.keySet();
    }
    
    /**
     * The version's own path, or null for an unlisted version or one without a path.
     */
    public Path GetVersionPath(String version)
    {
        ProductVersion productVersion = m_versions.get(version);
        return productVersion == null ? null : productVersion.GetPath();
    }
    
    /**
     * The tool's command in the version, or null for an unlisted version or tool. A relative
     * command is resolved under the base path, as the product paths are: base B, version 6 and
     * command "bin/pc" give B/6/bin/pc.
     */
    public Path GetExecutableCommand(String version, String tool)
    {
        ProductVersion productVersion = m_versions.get(version);
        if (productVersion == null)
            return null;
        
        Path execmdpath = productVersion.GetExecutableCommand(tool);
        if (execmdpath != null && !execmdpath.isAbsolute())
        {
            execmdpath = Paths.get(m_basePath.toString(), execmdpath.toString());
        }
        return execmdpath;
    }
    
    public void Print()
    {
        System.out.println("Product: " + m_product + " Base Path: " + m_basePath);
        
        for (ProductVersion version : m_versions.values())
        {
            version.Print();
        }
    }
}
