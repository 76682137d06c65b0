/*
 * Describes a DB2 type 4 connection and builds a JDBC URL that names only the database. Both
 * constructors mark the info map as needing a server entry and set driver type 4. The full
 * constructor passes no DB2Database to the superclass and stores user, password, host, port and
 * database name through setters.
 */
package com.elranex.component.database.dataSource;

import com.elranex.common.db.DB2Database;
import com.elranex.sdk.resmgr.ResMgr;

public class DB2Type4Connection extends DBConnection
{
    private static final transient Class CLASS =
        DB2Type4Connection.class;

    public DB2Type4Connection() {

        super( 
            "DB2Type4",
            ResMgr.getMessage(
                CLASS,
                32851,
                "DB2 Type4"),
            "C:\\db2\\java\\db2jcc.jar",
            "com.ibm.db2.jcc.DB2Driver", 
            new DB2Database());
        
        setInfoMapNeedsServerEntry(true);
        
        setDriverType("4");
    } 
    
    public DB2Type4Connection(
    		String name,
            String description,
            String databaseName,
            String host,
            String port,
            String driver,
            String className,
            String user,
    		String password)
        {

            super(name, description, driver, className, null);
            setUser(user);
            setPassword(password);
            setHost(host);
            setPort(port);
            setDatabaseName(databaseName);
            
            setInfoMapNeedsServerEntry(true);
            
            setDriverType("4");
        }
 
    public String getConnectionURL()
    {
        // Host and port are set by the constructor but left out of the URL: database SAMPLE gives
        // jdbc:db2:SAMPLE.
        StringBuffer url = new StringBuffer();
        url.append("jdbc:db2:");
               
        url.append(connDatabaseName);
        
        return url.toString();
    }
}
