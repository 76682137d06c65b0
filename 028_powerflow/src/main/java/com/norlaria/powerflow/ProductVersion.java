/*
 * Holds one product version: its name, an optional directory, and a table of command names mapped
 * to executable strings. GetExecutableCommand resolves a relative executable against the
 * directory, or against the version name when no directory is set, and returns absolute ones
 * unchanged.
 */
package com.norlaria.powerflow;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class ProductVersion
{
    private String m_version = null;
    private Path m_path = null;
    
    /**
     * Command name to the raw execmd string; adding the same command again replaces the earlier
     * value.
     */
    private HashMap<String, String> m_exeCommands = new HashMap<String, String>();
    
    public ProductVersion(String version)
    {
        m_version = version;
    }
    
    public void SetPath(String path)
    {
        // Paths.get throws InvalidPathException for a string the platform cannot parse as a path.
        m_path = Paths.get(path);
    }
    
    public String GetVersion()
    {
        return m_version;
    }
    
    public Path GetPath()
    {
        return m_path;
    }
    
    public void AddExecutableCommand(String command, String executable)
    {
        m_exeCommands.put(command, executable);
    }
    
    /**
     * Returns null for an unknown command. Example: version "2.1" with no path and "run" mapped to
     * "bin/tool" gives 2.1/bin/tool. With path /opt/x it gives /opt/x/bin/tool. An absolute
     * /usr/bin/tool is returned as it is.
     */
    public Path GetExecutableCommand(String command)
    {
        Path execmdpath = null;
        
        String execmd = m_exeCommands.get(command);
        
        if(execmd != null)
        {
            execmdpath = Paths.get(execmd);
            
            if(!execmdpath.isAbsolute())
            {
                // Prepend either the base path or the version to the
                // execmd path
                if(m_path == null)
                {
                    execmdpath = Paths.get(m_version, execmdpath.toString());
                }
                else
                {
                    execmdpath = Paths.get(m_path.toString(), execmdpath.toString());
                }
            }
        }
        
        return execmdpath;
    }
        
    public void Print()
    {
        // The path prints as "null" when SetPath was never called.
        System.out.println("Version: " + m_version + " Path: " + m_path);
    
        // Commands print in HashMap iteration order, which is unspecified.
        for (Map.Entry<String, String> entry : m_exeCommands.entrySet())
        {
            System.out.println(entry.getKey() + ": " + entry.getValue());
        }
    }
}
