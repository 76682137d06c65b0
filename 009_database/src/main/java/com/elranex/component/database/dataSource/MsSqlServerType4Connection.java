package com.elranex.component.database.dataSource;

import com.elranex.common.db.DBUtilsException;
import com.elranex.sdk.resmgr.ResMgr;

import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Connection for the type 4 SQL Server driver, addressed by host, port and database name.
 */
public class MsSqlServerType4Connection extends DBConnection {

	private static final transient Class CLASS = MsSqlServerType4Connection.class;

	/**
	 * Empty CTOR just calls the superclass ctor
	 */
	public MsSqlServerType4Connection() {

		super("MsSqlServerType4", ResMgr.getMessage(CLASS, 84464,
				"MsSqlServerType4"), "",
				"com.microsoft.sqlserver.jdbc.SQLServerDriver", new MsSqlServerDatabase());
	}

	/**
	 * CTOR that sets the database name
	 * 
	 * @param inDbName
	 */
	public MsSqlServerType4Connection(final String inDbName) {
		// Passes null as the database helper, unlike the no-argument constructor.
		super("MsSqlServerType4", ResMgr.getMessage(CLASS, 84464,
				"MsSqlServerType4"), "", "com.microsoft.sqlserver.jdbc.SQLServerDriver", null);

		setDatabaseName(inDbName);
	}

	/**
	 * @param inName
	 * @param inDescription
	 * @param inDbName
	 * @param inHost
	 * @param inPort
	 * @param inLocation
	 * @param inClass
	 * @param inUser
	 * @param inPass
	 */
	public MsSqlServerType4Connection(final String inName, final String inDescription, final String inDbName,
			final String inHost, final String inPort, final String inLocation, final String inClass,
			final String inUser, final String inPass) {
		super(inName, inDescription, inLocation, inClass, null);

		setUser(inUser);
		setPassword(inPass);
		setHost(inHost);
		setPort(inPort);
		setDatabaseName(inDbName);
	}

	@Override
	public String getConnectionURL() {
		return "jdbc:sqlserver://" + connHost + ":" + connPort + ";databaseName=" + connDatabaseName;
	}

	/**
	 * Obtains a connection through the DriverManager, falling back to loading
	 * the driver class from the configured driver location.
	 * 
	 * @return the database connection
	 * @throws DBUtilsException
	 */
	@Override
	public Connection getConnection() throws DBUtilsException {
		Connection ret = null;
		try {
			// The first attempt uses the driver on the application class path. Any failure here,
			// including a refused login, falls through to loading from the driver location.
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
			ret = DriverManager.getConnection(getConnectionURL(), getUser(), getPassword());

		} catch (final Exception mdfe) {
			try {
				final String driverClassName = getDriverClass();
				// The cast assumes the system class loader is a URLClassLoader; otherwise the
				// ClassCastException is reported with the DBUtilsException.
				final URLClassLoader cl = (URLClassLoader) (ClassLoader.getSystemClassLoader());
				final DbJarFileLoader loader = new DbJarFileLoader(cl.getURLs());
				loader.addFile(this.getDriverLocation());
				
				final Class driverClass = loader.loadClass(driverClassName);
				
				// Connects through the Driver instance because DriverManager does not hand out
				// drivers that the caller's class loader cannot see.
				final Driver driver = (Driver) Class.forName(driverClassName, true, loader).newInstance();
				final Properties p = new Properties();
				p.put("user", this.getUser());
				p.put("password", this.getPassword());
				ret = driver.connect(this.getConnectionURL(), p);

			} catch (final ClassNotFoundException cnfe) {
				throw failure(mdfe, cnfe);

			} catch (final SQLException sqle) {
				throw failure(mdfe, sqle);
			} catch (final Exception ex) {
				throw failure(mdfe, ex);

			}

			if (ret == null) {
				throw new DBUtilsException(mdfe);
			}
		}

		// The first attempt's exception is the cause of any failure; the fallback's exception is
		// attached as suppressed. Driver.connect returning null is reported as a failure.
		return ret;
	}

	private static DBUtilsException failure(final Exception first, final Exception fallback) {
		final DBUtilsException e = new DBUtilsException(first);
		e.addSuppressed(fallback);
		return e;
	}

}
