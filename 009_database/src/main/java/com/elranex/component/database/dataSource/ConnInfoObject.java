/*
 * Holds the settings for one database connection as plain mutable fields, with a getter and a
 * setter for each. The full constructor fills every field through its setter, except the drive
 * file, which can only be set with setDriveFile.
 */
package com.elranex.component.database.dataSource;

import java.io.File;

/**
 * Holds the settings of a database connection.
 */
public class ConnInfoObject
{
    private String dbClass = "";
    private String dbDriver = "";

    /**
     * All string settings start empty and credentialType starts as "3". The setters store whatever
     * they are given, including null, so these defaults hold only until they are replaced.
     */
    private String dbHost = "";
    private String dbName = "";
    private String dbPort = "";
    private String credentialType = "3";
    private String dbPwd = "";
    private String dbUser = "";
    /**
     * dbType has no explicit initializer and so starts at 0 when the no-argument constructor is
     * used.
     */
    private int dbType;
    private int driveType = 0;
    /**
     * drivefile stays null unless setDriveFile is called, because neither constructor sets it.
     */
    private File drivefile = null;

    public ConnInfoObject()
    {
    }

    public ConnInfoObject(int dbType, String dbName, String dbHost, String dbPort, String dbUser, String dbPwd,
            String dbDriver, String dbClass, int driveType, String credentialType)
    {
        // Arguments are applied in a different order from the parameter list, but each setter only
        // stores its own field, so the order has no effect.
        this.setDbType( dbType );
        this.setDbName( dbName );
        this.setDbHost( dbHost );
        this.setDbPort( dbPort );
        this.setDbUser( dbUser );
        this.setDbPwd( dbPwd );
        this.setDbDriver( dbDriver );
        this.setDbClass( dbClass );
        this.setDriveType( driveType );
        this.setCredentialType( credentialType );
    }

    public String getDbClass()
    {
        return dbClass;
    }

    public String getDbDriver()
    {
        return dbDriver;
    }

    public String getDbHost()
    {
        return dbHost;
    }

    public String getDbName()
    {
        return dbName;
    }

    public String getDbPort()
    {
        return dbPort;
    }

    public String getCredentialType()
    {
        return credentialType;
    }

    public String getDbPwd()
    {
        return dbPwd;
    }

    public int getDbType()
    {
        return dbType;
    }

    public int getDriveType()
    {
        return driveType;
    }

    public String getDbUser()
    {
        return dbUser;
    }

    public void setDbClass(String dbClass)
    {
        this.dbClass = dbClass;
    }

    public void setDbDriver(String dbDriver)
    {
        this.dbDriver = dbDriver;
    }

    public void setDbHost(String dbHost)
    {
        this.dbHost = dbHost;
    }

    public void setDbName(String dbName)
    {
        this.dbName = dbName;
    }

    public void setDbPort(String dbPort)
    {
        this.dbPort = dbPort;
    }

    public void setCredentialType(String credentialType)
    {
        this.credentialType = credentialType;
    }

    public void setDbPwd(String dbPwd)
    {
        this.dbPwd = dbPwd;
    }

    public void setDbType(int dbType)
    {
        this.dbType = dbType;
    }

    public void setDriveType(int driveType)
    {
        this.driveType = driveType;
    }

    public void setDbUser(String dbUser)
    {
        this.dbUser = dbUser;
    }

    public void setDriveFile(File file)
    {
        drivefile = file;
    }

    public File getDriveFile()
    {
        return drivefile;
    }

}
