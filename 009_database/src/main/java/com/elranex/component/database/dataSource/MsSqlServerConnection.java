/*
 * Connection settings whose URL joins host, port and database name. getConnection is overridden to
 * skip the base class's file-based driver loading: it loads a fixed driver class from the
 * application class path and connects through DriverManager with the user and password.
 */
package com.elranex.component.database.dataSource;

import com.elranex.common.db.DBUtilsException;
import com.elranex.sdk.resmgr.ResMgr;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class MsSqlServerConnection extends DBConnection
{
	private static final transient Class CLASS = MsSqlServerConnection.class;

	public MsSqlServerConnection(String iDatabaseName)
	{
		super("MsSqlServer",
			  ResMgr.getMessage(CLASS, 8152, "MsSqlServer"),
              "",
			  "com.microsoft.jdbc.sqlserver.SQLServerDriver",
              null);

		setDatabaseName(iDatabaseName);
	}

	public MsSqlServerConnection() {
		super("MsSqlServer", ResMgr.getMessage(CLASS, 8152, "MsSqlServer"), "", "com.microsoft.jdbc.sqlserver.SQLServerDriver", new MsSqlServerDatabase());
	}
				
	/**
	 * The driver location and class given here are stored, but getConnection below uses its own
	 * fixed class name.
	 */
	public MsSqlServerConnection(String iName,
								 String iDisplayName,
								 String iDatabaseName,
			  	 				 String iHost,
					 		     String iPort,
								 String iDriverLocation,
								 String iDriverClass,
								 String iUser,
			  	 				 String iPassword)
	{
		super(iName,
			  iDisplayName,
              iDriverLocation,
			  iDriverClass,
              null);

		setUser(iUser);
		setPassword(iPassword);
		setHost(iHost);
		setPort(iPort);
		setDatabaseName(iDatabaseName);
	}

	public String getConnectionURL()
	{
		// For example, host db, port 5000 and database sales give
		// "...//db:5000;DatabaseName=sales".
		return "jdbc:microsoft:sqlserver://" + connHost + ":" + connPort + ";DatabaseName=" + connDatabaseName;
	}

	public Connection getConnection() throws DBUtilsException
	{
		Connection objconn = null;
		try
		{
			Class.forName("com.microsoft.jdbc.sqlserver.SQLServerDriver");
			// The credentials are passed as separate arguments, so the base class's info
			// properties and flags are not used.
			objconn = DriverManager.getConnection(getConnectionURL(),getUser(), getPassword());			
		}
		catch(ClassNotFoundException e)
		{
			// Both failure types are wrapped with the original exception kept as the cause.
			throw new DBUtilsException(e);
		}
		catch(SQLException e)
		{
			throw new DBUtilsException(e);
		}
		return objconn;
	}	

}
