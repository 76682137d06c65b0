/*
 * Describes the Oracle thin JDBC driver as a DBConnection. The default constructor supplies a
 * fixed name, a default jar path, the driver class and an OracleType4DriverDatabase, while the
 * other constructor takes location, driver, credentials and address from the caller.
 */
package com.elranex.component.database.dataSource;

import com.elranex.common.db.OracleType4DriverDatabase;
import com.elranex.sdk.resmgr.ResMgr;

/**
 *  This object defines the type4 JDBC driver for oracle.
 *  By default the driver is loaded from an ojdbc14.jar file.
 */
public class OracleType4Connection extends DBConnection {
    private static final transient Class CLASS = OracleType4Connection.class;

    public OracleType4Connection() {
        super("Oracle-Type4", ResMgr.getMessage(CLASS, 32598, "Oracle Type4Driver"),
                "C:\\oraHome1\\jdbc\\lib\\ojdbc14.jar", "oracle.jdbc.OracleDriver", 
                new OracleType4DriverDatabase());
    }

    public OracleType4Connection(String name, String desc, String serv, String host, String port, String location, String driver, 
			      String user, String pass) {
        // This path passes no database helper, unlike the default constructor.
        super(name, desc, location, driver, null);
		this.setUser(user);
		this.setPassword(pass);
        this.setHost(host);
        this.setPort(port);
        this.setDatabaseName(serv);
     }

    @Override
    public String getConnectionURL() {
        // Host "db1", port "1521" and database name "ORCL" give jdbc:oracle:thin:@db1:1521:ORCL.
        return "jdbc:oracle:thin:@" + connHost + ":" + connPort + ":" + connDatabaseName;
    }
}
