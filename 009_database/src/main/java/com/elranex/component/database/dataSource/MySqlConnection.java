/*
 * Describes a MySQL JDBC connection. It builds a URL that names the database, or a server-only URL
 * used to create the database. The no-argument constructor supplies a default driver jar location
 * and driver class and sets UTF-8 encoding. When the base class reports that database creation is
 * enabled, createDatabaseIfNotExists connects without a database, runs CREATE DATABASE IF NOT
 * EXISTS on a backtick-quoted name and closes everything. The file-based getConnection passes
 * straight to DBConnection.
 */
package com.elranex.component.database.dataSource;

import com.elranex.common.db.DBUtilsException;
import com.elranex.common.i18n.IString;
import com.elranex.sdk.resmgr.ResMgr;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class MySqlConnection extends DBConnection {

	private static final transient Class CLASS = MySqlConnection.class;

	public MySqlConnection() {
		super("MySql", ResMgr.getMessage(CLASS, 35358, "MySql"),
				"C:\\mysql-4.0.18\\mysql-connector-java-3.0.14-production-bin.jar", "com.mysql.jdbc.Driver",
				new MySqlDatabase());
		// A non-null encoding is what makes getConnectionURL append the Unicode parameters.
		setConnEncdoing("UTF-8");
	}

	@Override
	protected void createDatabaseIfNotExists(final Driver inDriver) throws DBUtilsException {
		if (super.doCreateDatabaseIfNotFound()) {
			try {
				final Properties p = super.getConnectionInfoProperties();
				// The server-only URL is used because the target database may not exist yet.
				final Connection conn = inDriver.connect(getUnboundedConnectionURL(), p);
				Statement stmt = null;
				try {
					// A backtick in the name is doubled, so my`db becomes `my``db`.
					stmt = conn.createStatement();
					// quote the database name as an identifier, escaping embedded backticks
					stmt.execute("CREATE DATABASE IF NOT EXISTS `"
							+ (connDatabaseName == null ? null : connDatabaseName.replace("`", "``")) + "`;");
				} finally {
					// The nested finally closes the connection even when closing the statement
					// throws.
					try {
						if (stmt != null) {
							stmt.close();
						}
					} finally {
						conn.close();
					}
				}
			} catch (final SQLException sqle) {
				// Only SQLException is wrapped here, with a localized message.
				throw new DBUtilsException(sqle,
						new IString(
								CLASS,
								74841,
								"getConnectionPrecondition() errored while attempting to create database"));
			}
		}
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
	public MySqlConnection(final String inName, final String inDescription, final String inDbName,
			final String inHost, final String inPort, final String inLocation, final String inClass,
			final String inUser, final String inPass) {
		// This constructor does not call setConnEncdoing, unlike the no-argument one.
		super(inName, inDescription, inLocation, inClass, null);

		setUser(inUser);
		setPassword(inPass);
		setHost(inHost);
		setPort(inPort);
		setDatabaseName(inDbName);
	}

	@Override
	public String getConnectionURL() {
		String cURL = "jdbc:mysql://" + connHost + ":" + connPort + "/" + connDatabaseName;
		if (getConnEncdoing() != null) {
			cURL += "?useUnicode=true&characterEncoding=UTF-8";
		}
		return cURL;
	}

	private String getUnboundedConnectionURL() {
		return "jdbc:mysql://" + connHost + ":" + connPort + "/";
	}

	@Override
	public Connection getConnection(final File driverFile) throws DBUtilsException {

		return super.getConnection(driverFile);

	}

}
