/*
 * Connection settings for an ODBC data source through the JDBC-ODBC bridge: the URL is
 * "jdbc:odbc:" followed by the database name, which is used as the data source name.
 */
package com.elranex.component.database.dataSource;

import com.elranex.common.db.MsAccessDatabase;
import com.elranex.sdk.resmgr.ResMgr;

import java.sql.Connection;
import java.sql.DriverManager;

public class MsAccessConnection extends DBConnection {
    private static final transient Class CLASS = MsAccessConnection.class;

	public MsAccessConnection() {
		super("MsAccess", ResMgr.getMessage(CLASS, 29237, "MsAccess"), "", "sun.jdbc.odbc.JdbcOdbcDriver", new MsAccessDatabase());
	}
	
	/**
	 * No Database object is attached here, unlike the no-argument constructor.
	 */
	public MsAccessConnection(String iDatabaseName)
	{
		super("MsAccess",
			  ResMgr.getMessage(CLASS, 29237, "MsAccess"),
              "",
			  "sun.jdbc.odbc.JdbcOdbcDriver",
              null);
		setDatabaseName(iDatabaseName);
	}

	public String getConnectionURL()
	{
		return "jdbc:odbc:" + connDatabaseName;
	}
	
	/**
	 * Opens a file directly with a DSN-less URL that puts the path in DBQ. Any failure, including
	 * a missing bridge class, returns null instead of throwing, so callers must check for null.
	 */
	public Connection getConnectionFromPath(String path) {
		Connection conn = null;
		try {
			Class.forName("sun.jdbc.odbc.JdbcOdbcDriver").newInstance();
			String database = "jdbc:odbc:Driver={Microsoft Access Driver (*.mdb)}; DBQ=" + path;
			conn = DriverManager.getConnection(database, "", "");
		} catch (Exception e) {
			conn = null;
		}
		return conn;
	}
}
