/*
 * URLClassLoader over driver locations that can take more jar files or folders later, turning each
 * path into a file: URL.
 */
package com.elranex.component.database.dataSource;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class DbJarFileLoader extends URLClassLoader
{

    public DbJarFileLoader(URL[] url)
    {
        super(url);
    }

    /** Load classes from the JAR file or Folder.
    */
    public void addFile(String libPath) throws MalformedURLException
    {
        String urlPath = "file:" + libPath;
        addURL(new URL(urlPath));
    }

}
