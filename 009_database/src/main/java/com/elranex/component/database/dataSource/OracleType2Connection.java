package com.elranex.component.database.dataSource;

import com.elranex.common.db.OracleType2DriverDatabase;
import com.elranex.sdk.resmgr.ResMgr;

/**
 * Oracle OCI (type 2) connection, which relies on a native Oracle client on the machine.
 */
public class OracleType2Connection extends DBConnection {

	private static final transient Class CLASS = OracleType2Connection.class;

	public OracleType2Connection() {
		super(
				"Oracle-Type2",
				ResMgr.getMessage(CLASS, 27343, "Oracle Type2"),
				"C:\\OraHome1\\jdbc\\lib\\ojdbc14.jar",
				"oracle.jdbc.OracleDriver",
				new OracleType2DriverDatabase());
		super.setInfoMapNeedsServerEntry(true);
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
	public OracleType2Connection(final String inName, final String inDescription, final String inDbName,
			final String inHost, final String inPort, final String inLocation, final String inClass,
			final String inUser, final String inPass) {
		super(inName, inDescription, inLocation, inClass, null);

		setUser(inUser);
		setPassword(inPass);
		setHost(inHost);
		setPort(inPort);
		setDatabaseName(inDbName);
		// Both constructors set this flag.
		super.setInfoMapNeedsServerEntry(true);
	}

	/**
	 * Override of super method returning a Oracle JDrive connection URL
	 * 
	 * @return Oracle URL
	 */
	@Override
	public String getConnectionURL() {
		// Host and port are unused. The database name must be a service name or descriptor the
		// client can resolve; for example, "orcl" gives jdbc:oracle:oci:@orcl.
		return "jdbc:oracle:oci:@" + connDatabaseName;
	}

}
