/*
 * Exposes a SQL Server database through DBCompDataSource. It reads table, column and key metadata,
 * counts rows, and passes SQL building, row fetching and row updates to an MsSqlServerDatabase
 * helper. getConnection must run first, either from the ConnInfoObject constructor or directly,
 * because it fills the shared conn, dbM and SqlServerDS fields that the other methods use. Most
 * metadata methods open a DatabaseMetaData result set, copy one column into a collection and close
 * the set in finally, ignoring close errors. close ends the connection and clears the shared
 * state.
 */
package com.elranex.component.database.dataSource;

import com.elranex.common.db.DBResultRowProcessor;
import com.elranex.common.db.DBUtilsException;
import com.elranex.common.db.DatabaseColumnTypeEnum;
import com.elranex.common.db.SqlDescriptor;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.runtime.RtException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MsSqlServerDbObject extends DBCompDataSource {

	/**
	 * Class key used with ResMgr.getMessage to look up localized names and error texts, with the
	 * given English text as the default.
	 */
	private static final transient Class<MsSqlServerDbObject> CLASS = MsSqlServerDbObject.class;

	/**
	 * Helper that builds query and update SQL, fetches rows, updates rows and converts types. It
	 * is created in getConnection and cleared in close, so the delegating methods throw
	 * NullPointerException outside that window.
	 */
	private MsSqlServerDatabase SqlServerDS = null;

	/**
	 * Leaves theCo, conn and dbM unset; every metadata call needs theCo set and getConnection run
	 * first.
	 */
	public MsSqlServerDbObject() {
	}

	/**
	 * Connects at once, so an unreachable server fails construction with the RtException from
	 * getConnection.
	 */
	public MsSqlServerDbObject(final ConnInfoObject theCo) throws RtException {
		this.theCo = theCo;
		this.getConnection();
	}

	/**
	 * get the table names in database
	 */
	@Override
	public ArrayList getTables() throws SQLException {
		final ArrayList tableNames = new ArrayList();
		final String[] types = { "TABLE" };
		ResultSet rs = null;
		try {
			// Null catalog and schema do not narrow the search, so names from every schema are
			// returned; only the TABLE type is asked for, so views are left out.
			rs = dbM.getTables(null, null, "%", types);
			String tableName = "";
			while (rs.next()) {
				tableName = rs.getString("TABLE_NAME");
				tableNames.add(tableName);
			}
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (final Exception e) {
			}
		}
		return tableNames;
	}

	/**
	 * The table name is passed as given. An empty list means the table has no primary key or was
	 * not matched.
	 */
	@Override
	public ArrayList getPrimarykeys(final String tableName) throws SQLException {
		final ArrayList primarykeys = new ArrayList();
		ResultSet rs = null;
		try {
			rs = dbM.getPrimaryKeys(null, null, tableName);
			while (rs.next())
	           primarykeys.add(rs.getString("COLUMN_NAME"));
	    } finally {
	    try {
				if (rs != null) {
					rs.close();
				}
			} catch (final Exception e) {
			}
	    }		
		return primarykeys;
	}

	/**
	 * Maps each column name to its java.sql.Types code, boxed as an Integer.
	 */
	@Override
	public HashMap getDataTypeinTable(final String tableName) throws SQLException {
		final HashMap cols = new HashMap();
		String schemas = "";
		ResultSet rs = null;
		try {
			// getColumns treats tableName as a pattern, so '_' or '%' in the name can match
			// several tables; a column name that repeats across them keeps the DATA_TYPE of the
			// last row read, because put overwrites.
			rs = dbM.getColumns(null, null, tableName, "%");
			while (rs.next()) {
				int i = 0;			
				solve : {
					final String columnName = rs.getString("COLUMN_NAME");
					final short dataType = rs.getShort("DATA_TYPE");
					cols.put(columnName, new Integer(dataType));					
				}				
			}
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (final Exception e) {
			}
		}
		return cols;
	}

	/**
	 * Column names in the order the driver returns them. Because the table name is a pattern, a
	 * match on several tables can list the same name more than once.
	 */
	@Override
	public ArrayList getColumns(final String tableName) throws SQLException {
		final ArrayList cols = new ArrayList();
		String schemas = "";
		ResultSet rs = null;
		try {
			rs = dbM.getColumns(null, null, tableName, "%");
			while (rs.next()) {
				final int i = 0;		
				solve	:	cols.add(rs.getString("COLUMN_NAME"));
			}
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (final Exception e) {
			}		
		}
		return cols;

	}

	/**
	 * Returns 0 when no column matches, so callers cannot tell a missing column from a type code
	 * of 0.
	 */
	@Override
	public short getDatatype(final String tableName, final String colName) throws SQLException {
		final String schemas = "";
		short rst = 0;
		ResultSet rs = null;
		try {
			rs = dbM.getColumns(null, null, tableName, "%");
			while (rs.next()) {
				// The match is exact and case-sensitive: for colName "Id", a column named "ID" is
				// skipped. A null colName throws NullPointerException on the first row.
				if (colName.compareTo(rs.getString("COLUMN_NAME")) == 0) {
					rst = rs.getShort("DATA_TYPE");
					break;
				}
			}
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (final Exception e) {
			}
		}
		return rst;
	}

	/**
	 * No metadata is queried: the result is always one element, the configured database name.
	 */
	@Override
	public List getSchemas() {
		final List rSchemas = new ArrayList();
		rSchemas.add(theCo.getDbName());
		return rSchemas;
	}

	/**
	 * close database connection
	 */
	@Override
	public void close() {
		// Closes conn, then clears references. A close failure is ignored.
		try {
			if (this.conn != null) {
				this.conn.close();
			}
		} catch (final Exception e) {
		}
		// With theCo cleared, a later getConnection call returns without connecting, because it
		// skips all work when theCo is null.
		this.theCo = null;
		this.dbM = null;
		this.conn = null;
		this.DBConn = null;
		this.SqlServerDS = null;
		this.dbM = null;
	}

	/**
	 * get database connection
	 * 
	 * @throws RtException
	 */
	public void getConnection() throws RtException {
		// Opens the connection and prepares the shared state that the metadata and delegating
		// methods rely on.
		try {
			// With no connection info this is a no-op and conn stays null.
			if (theCo != null) {
				final String driverClass = theCo.getDbClass();

				final String driveName = theCo.getDbDriver();
				// com.microsoft.sqlserver.jdbc.SQLServerDriver
				if (driverClass.equalsIgnoreCase("com.microsoft.sqlserver.jdbc.SQLServerDriver")) {
					// The driver class chooses the connection type. Only the exact SQL Server JDBC
					// driver name, in any letter case, gets the type-4 connection; any other class
					// uses MsSqlServerConnection. A null driver class throws NullPointerException,
					// which ends up as the generic failure below.
					DBConn = new MsSqlServerType4Connection("MsSqlServerType4", ResMgr.getMessage(CLASS,
							63348, "SqlServer"), theCo.getDbName(),
							theCo.getDbHost(), theCo.getDbPort(), theCo.getDbDriver(), theCo.getDbClass(), theCo
									.getDbUser(), theCo.getDbPwd());
					conn = DBConn.getConnection();
				} else {

					DBConn = new MsSqlServerConnection("SqlServer", ResMgr.getMessage(CLASS,
							63348, "SqlServer"), theCo.getDbName(), theCo
							.getDbHost(), theCo.getDbPort(), theCo.getDbDriver(), theCo.getDbClass(), theCo.getDbUser(),
							theCo.getDbPwd());

					conn = DBConn.getConnection();
				}
				// Built only after a connection succeeds, so a failed connect leaves SqlServerDS
				// null.
				SqlServerDS = new MsSqlServerDatabase();
				dbM = conn.getMetaData();
				// Auto-commit is forced on, so each statement on this connection commits by
				// itself.
				conn.setAutoCommit(true);
			}
		} catch (final DBUtilsException ex) {
			// Driver-level connection failures get the message that points to settings and server
			// status. The original exception is not chained.
			throw new RtException(ResMgr.getMessage(CLASS, 25357,
					"Connection failed: Cannot connect to database. \n Please check fiperenv setting and "
							+ "MS SQL server status."));

		} catch (final Exception ex) {
			// Any other failure, such as a NullPointerException from missing settings, gets the
			// generic connection message.
			throw new RtException(ResMgr.getMessage(CLASS, 94052,
					"Connection failed: Cannot connect to database."));
		}
	}

	/**
	 * get the number of rows for the specified table
	 */
	@Override
	public int getRowCount(final String table) throws SQLException {
		// The table name is wrapped in brackets, with each ']' doubled. For example, "a]b" gives
		// SELECT count(*) FROM [a]]b], and a null name gives [null].
		final StringBuffer sql = new StringBuffer(64);
		int rowCount = 0;

		// escape closing brackets so the table name stays one bracketed identifier
		sql.append("SELECT count(*) FROM [").append(table == null ? null : table.replace("]", "]]")).append(']');

		Statement stat = null;
		ResultSet rs = null;

		try {
			stat = conn.createStatement();
			rs = stat.executeQuery(sql.toString());
			// count(*) yields one row. The loop keeps its value, and 0 stays if no row comes back.
			while (rs.next()) {
				rowCount = rs.getInt(1);
			}
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (final Exception e) {
			}

			// The statement is closed after the result set and in its own try, so a failure
			// closing one does not skip the other.
			try {
				if (stat != null) {
					stat.close();
				}
			} catch (final Exception e) {
			}
		}
		return rowCount;
	}

	@Override
	public String getQueryString(final SqlDescriptor sqldes) throws DBUtilsException {
		final String retSql;

		// Delegates to the helper built in getConnection. The same holds for getUpdateString,
		// fetchRows, convertRawJavaTypesToColumnTypes and updateRow.
		retSql = this.SqlServerDS.getMultiTableQuerySql(sqldes);

		return (retSql);
	}

	@Override
	public String getUpdateString(final SqlDescriptor sqldes) throws DBUtilsException {
		final String retSql;

		retSql = this.SqlServerDS.getTableUpdateSql(sqldes);

		return (retSql);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elranex.component.database.dataSource.DBCompDataSource#fetchRows(java.sql.Connection,
	 *      java.lang.String, com.elranex.common.db.SqlDescriptor,
	 *      java.lang.String, boolean,
	 *      com.elranex.common.db.DatabaseColumnTypeEnum[],
	 *      com.elranex.common.db.DBResultRowProcessor)
	 */
	@Override
	public void fetchRows(final Connection dbConn, final String dbTableName, final SqlDescriptor sd,
			final String sqlCriteria, final boolean numbered, final DatabaseColumnTypeEnum[] colTypes,
			final DBResultRowProcessor rowProc) throws DBUtilsException {
		// Forwards the connection, table, descriptor, criteria, column types and row processor.
		// The two nulls and false fill the helper's extra parameters.
		this.SqlServerDS.fetchRows(dbConn, dbTableName, sd, sqlCriteria, null, null, false, colTypes, rowProc);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elranex.component.database.dataSource.DBCompDataSource#convertRawJavaTypesToColumnTypes(java.lang.Object[])
	 */
	@Override
	public DatabaseColumnTypeEnum[] convertRawJavaTypesToColumnTypes(final Object[] dataTypes) throws DBUtilsException {
		DatabaseColumnTypeEnum[] retCols = null;
		retCols = this.SqlServerDS.convertRawJavaTypesToColumnTypes(dataTypes);

		return (retCols);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elranex.component.database.dataSource.DBCompDataSource#updateRow(java.sql.Connection,
	 *      java.lang.String, java.lang.String,
	 *      com.elranex.common.db.DatabaseColumnTypeEnum[],
	 *      java.lang.Object[])
	 */
	@Override
	public void updateRow(final Connection dbConn, final String updateTable, final String uniqueKeyName,
			final DatabaseColumnTypeEnum[] colTypes, final Object[] values) throws DBUtilsException {
		this.SqlServerDS.updateRow(dbConn, updateTable, uniqueKeyName, colTypes, values);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elranex.component.database.dataSource.DBCompDataSource#getDBVendorName()
	 */
	@Override
	public String getDBVendorName() {
		// Fixed vendor name, independent of the driver in use.
		return ("SqlServer");
	}
}
