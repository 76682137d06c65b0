/*
 * Abstract base that holds the settings for one database connection and opens JDBC connections
 * from them. Subclasses supply only the URL through getConnectionURL. getConnection builds a
 * Properties object from the credentials and option flags, loads the driver class from the driver
 * file through its own URLClassLoader if needed, and then calls Driver.connect directly. Loaded
 * drivers go into a static map shared by every instance. The driver-location, driver-class and
 * database-name setters drop the instance's driver reference when their value changes, so the next
 * getConnection looks the driver up again. initFromPreferences fills the settings from a
 * preference subsystem named after getName.
 */
package com.elranex.component.database.dataSource;

import com.elranex.common.db.DBUtilsException;
import com.elranex.common.db.Database;
import com.elranex.common.encode.EncodingException;
import com.elranex.common.encode.Encrypt;
import com.elranex.common.i18n.IString;
import com.elranex.sdk.log.SysLog;
import com.elranex.sdk.preferences.PreferencesMgr;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

/**
 * clone comes from Object.clone, so a copy is shallow: it shares the driver, info properties and
 * database object with the original.
 */
public abstract class DBConnection implements Cloneable
{
    /**
     * Owner class passed to IString for the error and warning messages below.
     */
    private static final transient Class CLASS = DBConnection.class;

    private String name = "";
    private String displayName = "";
    private String driverLocation = "";
    private String driverClass = "";
    private String connectionUrl = "";
    /**
     * A null value means the next getConnection calls initDriver before connecting.
     */
    private Driver driver = null;
    /**
     * Rebuilt on every getConnection call and exposed to subclasses through
     * getConnectionInfoProperties; null until the first call.
     */
    private Properties info = null;
    /**
     * Added to the connection properties only when non-null.
     */
    private String driverType = null;
    
    private boolean createDatabaseIfNotFound = false;
    private boolean configured = false;
    /**
     * When set, the host is sent as the "server" connection property.
     */
    private boolean needsServerInInfoMap = false;
    /**
     * When set, the database name is sent as the "sid" connection property.
     */
    private boolean needsSidInInfoMap = false;

    private Database connDatabase = null;

    protected String connHost = "";
    protected String connPort = "";
    /**
     * Subclasses read the protected conn* fields directly when building their URL.
     */
    protected String connDatabaseName = "fiper";
    protected String connUser = "";
    protected String connPassword = "";
    protected String connEncode=null;

    public DBConnection()
    {
    }

    /**
     * Null strings become empty strings, but iDatabase is stored as given, and subclasses here
     * pass null.
     */
    public DBConnection(
        String iName,
        String iDisplayName,
        String iDriverLocation,
        String iDriverClass,
        Database iDatabase)
    {
        if (iName == null)
        {
            name = "";
        }
        else
        {
            name = iName;
        }
        
        if (iDisplayName == null)
        {
            displayName = "";
        }
        else
        {
            displayName = iDisplayName;
        }
        
        if (iDriverLocation == null)
        {
            driverLocation = "";
        }
        else
        {
            driverLocation = iDriverLocation;
        }
        
        if (iDriverClass == null)
        {
            driverClass = "";
        }
        else
        {
            driverClass = iDriverClass;
        }
        connDatabase = iDatabase;
    }

    public void setCreateDatabaseIfNotFound(boolean bCanCreate)
    {
        createDatabaseIfNotFound = bCanCreate;
    }

    public boolean doCreateDatabaseIfNotFound()
    {
        return createDatabaseIfNotFound;
    }

    protected Properties getConnectionInfoProperties()
    {
        return this.info;
    }

    public void setInfoMapNeedsServerEntry(boolean needsServer)
    {
        needsServerInInfoMap = needsServer;
    }

    public void setInfoMapNeedsSidEntry(boolean needsSid)
    {
        needsSidInInfoMap = needsSid;
    }

    public void setDriverType(String dType)
    {
        driverType = dType;
    }

    public void setConfigured(boolean iConfigured)
    {
        configured = iConfigured;
    }

    public boolean isConfigured()
    {
        return configured;
    }

    public String getName()
    {
        return name;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * Because the field is never null after construction, a null argument always drops the driver.
     * Setting the same path again, for example "a.jar" over "a.jar", keeps it.
     */
    public synchronized void setDriverLocation(String iDriverLocation)
    {
        if (iDriverLocation == null)
        {
            if (driverLocation != null)
            {
                driver = null;
            }
            driverLocation = "";
        }
        else
        {
            if ((driverLocation != null) && (!driverLocation.equals(iDriverLocation)))
                driver = null;
            driverLocation = iDriverLocation;
        }
    }
    
    /**
     * Follows the same rules as setDriverLocation: a null argument or a different class name drops
     * the loaded driver.
     */
    public synchronized void setDriverClass(String iDriverClass)
    {
        if (iDriverClass == null)
        {
            if (driverClass != null)
            {
                driver = null;
            }
            driverClass = "";
        }
        else
        {
            if ((driverClass != null) && (!driverClass.equals(iDriverClass)))
                driver = null;
            driverClass = iDriverClass;
        }
    }

    public Database getDatabase()
    {
        return connDatabase;
    }
    
    public void printHeader()
    {
        // Flushing both streams before and after keeps pending output on either stream from
        // interleaving with the banner.
        System.out.flush();
        System.err.flush();

        System.out.println("\n############################################################");
        System.out.println("#################         " + name + "         #############");
        System.out.println("############################################################");

        System.out.flush();
        System.err.flush();
    }

    public void setHost(String hostname)
    {
        if (hostname == null)
            connHost = "";
        else
            connHost = hostname;
    }
    
    /**
     * Unlike the other setters, this stores null as given.
     */
    public void setPort(String portname)
    {
        connPort = portname;
    }
    
    /**
     * Dropping the driver also forces initDriver on the next connect, but the database name is not
     * part of the cache key. So initDriver normally gets the same Driver back from the map.
     */
    public void setDatabaseName(String databasename)
    {
        if (databasename == null) {
            if (connDatabaseName != null) {
                driver = null;
            }
            connDatabaseName = "";
        } else {
            if ((connDatabaseName != null) && (!connDatabaseName.equals(databasename))) {
                driver = null;
            }       
            connDatabaseName = databasename;
        }
    }

    public void setUser(String username)
    {
        if (username == null)
            connUser = "";
        else
            connUser = username;
    }

    public void setPassword(String password)
    {
        if (password == null)
            connPassword = "";
        else
            connPassword = password;
    }

    public String getDriverLocation()
    {
        return driverLocation;
    }
    
    public String getDriverClass()
    {
        return driverClass;
    }
    
    public String getHost()
    {
        return connHost;
    }
    
    public String getPort()
    {
        return connPort;
    }
    
    public String getDatabaseNameUserName()
    {
        return connUser;
    }
    
    public String getDatabaseName()
    {
        return connDatabaseName;
    }
    
    public String getUser()
    {
        return connUser;
    }
    
    public String getPassword()
    {
        return connPassword;
    }

    /**
     * This map is shared by every instance, and access to it is serialized by synchronized(map).
     */
    static HashMap map = new HashMap();
    /**
     * The method-level lock guards this instance's driver field, while the map lock covers all
     * instances. Example key: file "drv.jar" of 2048 bytes with class "a.B" gives
     * "drv.jar#a.B#2048". A file that does not exist has length 0, so its key ends in "#0".
     */
    private synchronized void initDriver(File driverLoc)
        throws SQLException,
               DBUtilsException,
               MalformedURLException,
               ClassNotFoundException,
               IllegalAccessException,
               InstantiationException
    {
        String className = "";
        String connKey = "";

        // Drivers are cached by file name, driver class and file size.
        if (driverLoc != null)
        {
            // This local variable hides the name field.
            String name = driverLoc.getName();
            connKey = name + "#" + driverClass + "#" + driverLoc.length();
        }
        synchronized (map) {
        driver = (Driver)map.get(connKey);

        if (driver==null)
        {
            URL url = driverLoc.toURL();
            URL[] url_array = {
                url};

            URLClassLoader cl = new URLClassLoader(url_array);
            // The driver is instantiated from the new loader, so its class does not need to be on
            // the application class path.
            driver = (Driver)cl.loadClass(driverClass).newInstance();
            // Initializing the class in that loader runs its static initializer.
            Class.forName(driverClass, true, cl);
            // Later instances with the same key reuse this Driver and its loader instead of
            // loading the class again.
            map.put(connKey, driver);
        }
        }
    }

    protected void createDatabaseIfNotExists(Driver driver)  throws  DBUtilsException
    {
        // Do Nothing.
    }
    
    public Connection getConnection() throws DBUtilsException
    {
        // An empty location gives File(""), which is still passed on to initDriver.
        File driverLoc = new File(driverLocation);
        return getConnection(driverLoc);
    }    

    public Connection getConnection(File driverLoc) throws DBUtilsException
    {
        try
        {
            // A fresh Properties object on each call means flag changes made between calls take
            // effect.
            info = new Properties();

            // The setters never store null, so after them "user" and "password" are always
            // present, possibly as empty strings.
            if (connUser != null)
            {
                info.put("user", connUser);
            }
            if (connPassword != null)
            {
                info.put("password", connPassword);
            }

            if (needsServerInInfoMap)
            {
                info.put("server", connHost);
            }

            if (needsSidInInfoMap)
            {
                info.put("sid", connDatabaseName);
            }

            if (driverType != null)
            {
                info.put("driverType", driverType);
            }

            if (driver == null)
            {
                initDriver(driverLoc);
            }
            connectionUrl = getConnectionURL();

            // Under the JDBC Driver contract, connect returns null when the driver does not accept
            // the URL.
            return driver.connect(connectionUrl, info);
        }
        catch (java.sql.SQLException e1) 
        {
            // Each of the five checked failures is wrapped with the same message and keeps the
            // original exception as its cause.
            throw new DBUtilsException(e1, new IString(CLASS, 83712, "Error establishing connection to the database."));
        }
        catch (java.net.MalformedURLException e2)
        {
            throw new DBUtilsException(e2, new IString(CLASS, 83712, "Error establishing connection to the database."));
        }
        catch (ClassNotFoundException e3) 
        {
            throw new DBUtilsException(e3, new IString(CLASS, 83712, "Error establishing connection to the database."));
        }
        catch (java.lang.IllegalAccessException e4) 
        {
            throw new DBUtilsException(e4, new IString(CLASS, 83712, "Error establishing connection to the database."));
        }
        catch (java.lang.InstantiationException e5) 
        {
            throw new DBUtilsException(e5, new IString(CLASS, 83712, "Error establishing connection to the database."));
        }
    }

    public String getPreferencesSubsystem()
    {
        // For example, a connection named "MsAccess" reads subsystem "FIPER_Schema-MsAccess".
        return "FIPER_Schema-" + this.getName();
    }

    public void initFromPreferences() throws DBUtilsException
    {
        String hostname = PreferencesMgr.get(getPreferencesSubsystem(), "SchemaHost");
        if (null != hostname) hostname = hostname.trim();
        
        String portname = PreferencesMgr.get(getPreferencesSubsystem(), "SchemaPort");
        if (null != portname) portname = portname.trim();

        String databasename = PreferencesMgr.get(getPreferencesSubsystem(), "SchemaName");
        if (null != databasename) databasename = databasename.trim();

        String username = PreferencesMgr.get(getPreferencesSubsystem(), "SchemaUser");
        if (null != username) username = username.trim();

        // The password stays empty when no SchemaPassword entry exists or when decoding fails.
        String password = "";
        String encodedPassword = PreferencesMgr.get(getPreferencesSubsystem(), "SchemaPassword");
        if (encodedPassword != null) {
            try {
                password = Encrypt.decode(encodedPassword);
            } catch (EncodingException e) {
                password = "";
                SysLog.logWarn(new IString(CLASS, 23545, "Local DB password decryption failed - clearing password"));
            }            
        }
        String driverLoc = PreferencesMgr.get(getPreferencesSubsystem(), "SchemaDriver");
        String clsString = PreferencesMgr.get(getPreferencesSubsystem(), "SchemaDriverClass");

        // This check runs before any setter, so a missing class entry leaves every current setting
        // unchanged.
        if (clsString == null) {
            throw new DBUtilsException(new IString(CLASS, 82108, "Database Class string is null, can not create Database instance."));
        }
        
        // The driver location and class are not trimmed, unlike the other entries. Any change to
        // these first three settings drops the loaded driver.
        setDatabaseName(databasename);
        setDriverClass(clsString);
        setDriverLocation(driverLoc);
        setHost(hostname);
        setPassword(password);
        setPort(portname);
        setUser(username);
    }

    protected abstract String getConnectionURL();
    
    public Object clone()
    {
        try
        {
            return (DBConnection) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // This branch is only reached if Object.clone refuses; since this class implements
            // Cloneable, it normally returns a copy.
            return null;
        }
    }

    /**
     * The value is only stored and returned here.
     */
    public void setConnEncdoing(String connEncdoing)
    {
        connEncode = connEncdoing;
    }
    
    public String getConnEncdoing()
    {
        return connEncode;
    }

}
