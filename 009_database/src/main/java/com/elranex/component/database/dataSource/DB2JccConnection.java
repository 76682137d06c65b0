/*
 * Describes a DB2 connection through the JCC driver and builds its network JDBC URL from host,
 * port and database name. The default constructor fills in a driver location, a driver class and a
 * DB2Database. The full constructor passes no DB2Database and stores credentials and address
 * through setters that getConnectionURL later reads.
 */
package com.elranex.component.database.dataSource;

import com.elranex.common.db.DB2Database;
import com.elranex.sdk.resmgr.ResMgr;

public class DB2JccConnection extends DBConnection
{
    private static final transient Class CLASS =
        DB2JccConnection.class;

    public DB2JccConnection() {

        super( 
            "DB2", 
            ResMgr.getMessage(
                CLASS, 
                45469,
                "DB2"),
            "C:\\db2\\java\\db2jcc.zip",
            "com.ibm.db2.jcc.DB2Driver", 
            new DB2Database());
    } 
    
    public DB2JccConnection(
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
            
        }
 
    public String getConnectionURL(){
        StringBuffer url = new StringBuffer();
        url.append("jdbc:db2://");
        url.append(connHost);
        url.append(":");
        url.append(connPort);
        url.append("/");
        
        url.append(connDatabaseName);
        
        return url.toString();
    }

}
