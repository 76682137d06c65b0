package com.elranex.component.database.dataSource;

import com.elranex.common.db.DB2Database;
import com.elranex.sdk.resmgr.ResMgr;

/**
 * Connection settings for a DB2 database.
 */
public class DB2Connection extends DBConnection
{
    private static final transient Class CLASS = DB2Connection.class;

    /**
     * Constructor to set up default values for this connection
     */
    public DB2Connection()
    {
        // The default constructor supplies a DB2Database, while the detailed constructor below
        // passes null instead.
        super("DB2", ResMgr.getMessage(CLASS, 45469, "DB2"), "C:\\db2\\java\\db2java.zip",
                "COM.ibm.db2.jdbc.app.DB2Driver", new DB2Database());
    }

    public DB2Connection(String hrTyp, String hrTitle, String dbName, String host, String port, String exPath,
            String exClass, String uid, String pwd)
    {
        super(hrTyp, hrTitle, exPath, exClass, null);
        setUser(uid);
        setPassword(pwd);
        setHost(host);
        setPort(port);
        setDatabaseName(dbName);
    }

    /**
     * Get a connection string based on what kind of database we are connecting to
     * 
     * @return A URL as a string to connect to the DB2 Server
     */
    @Override
    public String getConnectionURL()
    {
        // Only the database name goes into the URL: "SAMPLE" gives "jdbc:db2:SAMPLE". Host and
        // port are not used here.
        return "jdbc:db2:" + connDatabaseName;
    }
}
