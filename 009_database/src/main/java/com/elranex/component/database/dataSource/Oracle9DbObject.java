/*
 * Exposes an Oracle database through DBCompDataSource. It reads tables, columns, keys and schemas
 * from DatabaseMetaData, counts rows, and passes SQL building, row fetching and updates to a
 * driver-specific helper. getConnection picks a type-4 or a type-2 connection and its matching
 * helper from theCo.getDriveType(). Each delegating method checks that same value again, so it
 * must not change after connecting. Binding a BLOB turns a byte array into a temporary Oracle
 * BLOB.
 */
package com.elranex.component.database.dataSource;

import com.elranex.common.db.DBResultRowProcessor;
import com.elranex.common.db.DBUtilsException;
import com.elranex.common.db.DatabaseColumnTypeEnum;
import com.elranex.common.db.OracleType2DriverDatabase;
import com.elranex.common.db.OracleType4DriverDatabase;
import com.elranex.common.db.SqlDescriptor;
import com.elranex.sdk.resmgr.ResMgr;
import com.elranex.sdk.runtime.RtException;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import oracle.sql.BLOB;

public class Oracle9DbObject extends DBCompDataSource {

	private static final transient Class CLASS = Oracle9DbObject.class;

	/**
	 * Set only when the drive type is not 0, and used only for that case.
	 */
	private OracleType2DriverDatabase OracleJdriveDS = null;

	/**
	 * Set only when the drive type is 0, and used only for that case.
	 */
	private OracleType4DriverDatabase OracleThinDS = null;

	public Oracle9DbObject() {
	}

	/**
	 * Connects at once, so construction fails with getConnection's RtException.
	 */
	public Oracle9DbObject(final ConnInfoObject theCo) throws RtException {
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
			// The "%" schema pattern matches every schema, so tables from all schemas are
			// returned.
			rs = dbM.getTables(null, "%", "%", types);
			String tableName = "";
			while (rs.next()) {
				tableName = rs.getString("TABLE_NAME");
				tableNames.add(tableName);
			}
			rs.close();
		} catch (final SQLException e2) {
			throw e2;
		} finally {
			try {
				// This close runs even after the try already closed rs, and when rs was never
				// assigned. Any exception it throws is ignored.
				rs.close();
			} catch (final Exception localException) {
			}
		}
		return tableNames;
	}

	@Override
	public ArrayList getPrimarykeys(final String tableName) throws SQLException {
		final ArrayList primarykeys = new ArrayList();
		ResultSet rs = null;
		try {
			rs = dbM.getPrimaryKeys(null, "%", tableName);
			while (rs.next())
	           primarykeys.add(rs.getString("COLUMN_NAME"));
	        rs.close();
		} catch (SQLException e2) {
			throw e2;
		} finally {
			try {
				rs.close();
			} catch (Exception ex) {
			}
		}
		return primarykeys;
	}

	@Override
	public HashMap getDataTypeinTable(final String tableName) throws SQLException {
		final HashMap cols = new HashMap();
		String schemas = "";
		ResultSet rs = null;
		try {
			// Because tableName is a pattern across all schemas, tables with the same name in
			// different schemas add their columns too. A repeated column name keeps the last row's
			// type code.
			rs = dbM.getColumns(null, "%", tableName, "%");
			while (rs.next()) {
				int i = 0;
				final String columnName = rs.getString("COLUMN_NAME");
				final short dataType = rs.getShort("DATA_TYPE");
				cols.put(columnName, new Integer(dataType));
			}
			rs.close();
		} catch (final SQLException e) {
			throw e;
		} finally {
			try {
				rs.close();
			} catch (final Exception localException1) {
			}
		}
		return cols;
	}

	@Override
	public ArrayList getColumns(final String tableName) throws SQLException {
		final ArrayList cols = new ArrayList();
		String schemas = "";
		ResultSet rs = null;
		try {
			rs = dbM.getColumns(null, "%", tableName, "%");
			while (rs.next()) {
				int i = 0;
				cols.add(rs.getString("COLUMN_NAME"));
			}
			rs.close();
		} catch (final SQLException e) {
			throw e;
		} finally {
			try {
				rs.close();
			} catch (final Exception localException1) {
			}
		}
		return cols;
	}

	@Override
	public short getDatatype(final String tableName, final String colName) throws SQLException {
		final String schemas = "";
		short rst = 0;
		ResultSet rs = null;
		try {
			rs = dbM.getColumns(null, "%", tableName, "%");
			while (rs.next()) {
				// Exact, case-sensitive match on the column name; 0 is returned when nothing
				// matches.
				if (colName.compareTo(rs.getString("COLUMN_NAME")) == 0) {
					rst = rs.getShort("DATA_TYPE");
					break;
				}

			}
			rs.close();
		} catch (final SQLException sqle) {
			throw sqle;
		} finally {
			try {
				rs.close();
			} catch (final Exception localException1) {
			}
		}
		return rst;
	}

	@Override
	public List getSchemas() throws SQLException {
		final List rSchemas = new ArrayList();
		ResultSet rs = null;
		try {
			// Unlike the table and column methods, schemas come from the database: one entry per
			// TABLE_SCHEM row.
			rs = dbM.getSchemas();
			final String schemas = "";
			while (rs.next()) {
				final String tmp_schemas = rs.getString("TABLE_SCHEM");
				rSchemas.add(tmp_schemas);
			}
			rs.close();
		} catch (final SQLException sqle) {
			throw sqle;
		} finally {
			try {
				rs.close();
			} catch (final Exception localException1) {
			}
		}
		return rSchemas;
	}

	/**
	 * close database connection
	 */
	@Override
	public void close() {
		// Closes conn, then clears references.
		if (this.conn != null) {
			try {
				this.conn.close();
			} catch (final Exception localException) {
			}
		}
		// After this, any method that reads theCo, such as the delegating ones, throws
		// NullPointerException.
		this.theCo = null;
		this.dbM = null;
		this.conn = null;
		this.DBConn = null;
		this.OracleJdriveDS = null;
		this.OracleThinDS = null;
	}

	/**
	 * get database connection
	 * 
	 * @throws RtException
	 */
	public void getConnection() throws RtException {
		try {
			// Drive type 0 selects the type-4 connection and thin helper; any other value selects
			// type 2. A null theCo throws here and ends as the generic failure.
			if (theCo.getDriveType() == 0) {
				DBConn = new OracleType4Connection("Oracle", ResMgr.getMessage(CLASS, 97873,
						"Oracle"), theCo.getDbName(), theCo.getDbHost(), theCo.getDbPort(), theCo.getDbDriver(), theCo
						.getDbClass(), theCo.getDbUser(), theCo.getDbPwd());
				OracleThinDS = new OracleType4DriverDatabase();
			} else {
				DBConn = new OracleType2Connection("Oracle", ResMgr.getMessage(CLASS, 97873,
						"Oracle"), theCo.getDbName(), theCo.getDbHost(), theCo.getDbPort(), theCo.getDbDriver(), theCo
						.getDbClass(), theCo.getDbUser(), theCo.getDbPwd());
				OracleJdriveDS = new OracleType2DriverDatabase();
			}
			// When a driver file is configured, its absolute path becomes the driver location
			// before connecting; otherwise the connection's own location is used.
			if (theCo.getDriveFile() == null) {
				conn = DBConn.getConnection();
			} else {
				this.DBConn.setDriverLocation(theCo.getDriveFile().getAbsolutePath());
				conn = DBConn.getConnection();
			}
			// dbM is set only on success, so a failed connect leaves it null.
			dbM = conn.getMetaData();
		} catch (final DBUtilsException ex) {
			// Driver-level failures get the message about settings and server status, without the
			// cause.
			throw new RtException(ResMgr.getMessage(CLASS, 2355,
					"Connection failed: Cannot connect to database. \n Please check fiperenv "
							+ "setting and Oracle server status."));

		} catch (final Exception ex) {
			throw new RtException(ResMgr.getMessage(CLASS, 94052,
					"Connection failed: Cannot connect to database."));
		}
	}

	/**
	 * get the number of rows for the specified table
	 */
	@Override
	public int getRowCount(final String table) throws SQLException {
		// The name goes inside double quotes, with each embedded quote doubled. For example, a"b
		// gives SELECT count(1) FROM "a""b". Quoted Oracle identifiers are case-sensitive, so emp
		// does not match a table stored as EMP.
		final StringBuffer sql = new StringBuffer();
		int rowCount = 0;

		// escape double quotes so the table name stays one quoted identifier
		sql.append("SELECT count(1) FROM \"").append(table == null ? null : table.replace("\"", "\"\"")).append('"');

		Statement stat = null;
		ResultSet rs = null;

		try {
			stat = conn.createStatement();
			rs = stat.executeQuery(sql.toString());
			while (rs.next()) {
				rowCount = rs.getInt(1);
			}
			rs.close();
			stat.close();
		} catch (final SQLException se) {
			throw se;
		}

		finally {
			// Both closes repeat those in the try and ignore every exception, including a
			// NullPointerException when createStatement or executeQuery failed first.
			try {
				stat.close();
			} catch (final Exception localException) {
			}
			try {
				rs.close();
			} catch (final Exception localException1) {
			}
		}
		return rowCount;
	}

	@Override
	public String getQueryString(final SqlDescriptor sqldes) throws DBUtilsException {
		String retSql;
		// The helper is chosen from the current drive type, which must match the one used in
		// getConnection; otherwise the field read is null.
		if (theCo.getDriveType() == 0) {
			retSql = this.OracleThinDS.getMultiTableQuerySql(sqldes);
		} else {
			retSql = this.OracleJdriveDS.getMultiTableQuerySql(sqldes);
		}

		return (retSql);
	}

	@Override
	public String getUpdateString(final SqlDescriptor sqldes) throws DBUtilsException {
		String retSql;

		if (theCo.getDriveType() == 0) {
			retSql = this.OracleThinDS.getTableUpdateSql(sqldes);
		} else {
			retSql = this.OracleJdriveDS.getTableUpdateSql(sqldes);
		}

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
		// Forwards the criteria, column types and row processor. The two nulls and false fill the
		// helper's extra parameters.
		if (theCo.getDriveType() == 0) {
			this.OracleThinDS.fetchRows(dbConn, dbTableName, sd, sqlCriteria, null, null, false, colTypes,
					rowProc);
		} else {
			this.OracleJdriveDS.fetchRows(dbConn, dbTableName, sd, sqlCriteria, null, null, false, colTypes,
					rowProc);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elranex.component.database.dataSource.DBCompDataSource#convertRawJavaTypesToColumnTypes(java.lang.Object[])
	 */
	@Override
	public DatabaseColumnTypeEnum[] convertRawJavaTypesToColumnTypes(final Object[] dataTypes) throws DBUtilsException {
		DatabaseColumnTypeEnum[] retCols = null;
		if (theCo.getDriveType() == 0) {
			retCols = this.OracleThinDS.convertRawJavaTypesToColumnTypes(dataTypes);
		} else {
			retCols = this.OracleJdriveDS.convertRawJavaTypesToColumnTypes(dataTypes);
		}

		return (retCols);
	}

	/**
	 * sets a blob's value on a PreparedStatement automatically converting the
	 * objects from a byte array to a temporary blob.
	 * 
	 * @param pStmt
	 * @param colIdx
	 * @param value
	 * @throws SQLException
	 */
	@Override
	protected void setBlobValue(final PreparedStatement pStmt, final int colIdx, final Object value)
			throws SQLException {
		Object tempBLOB = null;
		// value must be a byte array, or the cast below throws ClassCastException. The temporary
		// BLOB is created on this object's conn, not on the connection of pStmt.
		tempBLOB = BLOB.createTemporary(conn, false, 10);
		((BLOB) tempBLOB).putBytes(1L, (byte[]) value);
		// LOB positions start at 1, so the whole array is written from the start of the BLOB.
		pStmt.setBlob(colIdx, (BLOB) tempBLOB);
		// release the temporary insert objects once bound
		releaseTemporaryInsertObjects(tempBLOB);
	}

	/**
	 * Closes input streams and readers found in o. o may be a single object or a Collection of
	 * objects, and null does nothing.
	 */
	private void releaseTemporaryInsertObjects(final Object o) throws SQLException {
		// gather the object(s) into an array so each one can be released
		final Object[] objects;

		if (o == null) {
			objects = null;
		} else if (o instanceof Collection) {
			final Collection c = (Collection) o;
			objects = c.toArray();
		} else {
			final Collection c = new ArrayList();
			c.add(o);
			objects = c.toArray();
		}

		if (objects != null) {
			for (int i = 0; i < objects.length; i++) {
				final Object remoteObj = objects[i];
				// Only InputStream and Reader objects are closed; other types are skipped.
				if (remoteObj instanceof java.io.InputStream) {
					final InputStream inS = (InputStream) remoteObj;
					try {
						inS.close();
					} catch (final Exception e) {
						// close failures are ignored
					}
				} else if (remoteObj instanceof java.io.Reader) {
					final Reader r = (Reader) remoteObj;
					try {
						r.close();
					} catch (final Exception e) {
						// close failures are ignored
					}
				}
			}
		}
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
		// Uses the same drive-type branch as the other delegating methods.
		if (theCo.getDriveType() == 0) {
			this.OracleThinDS.updateRow(dbConn, updateTable, uniqueKeyName, colTypes, values);
		} else {
			this.OracleJdriveDS.updateRow(dbConn, updateTable, uniqueKeyName, colTypes, values);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elranex.component.database.dataSource.DBCompDataSource#getDBVendorName()
	 */
	@Override
	public String getDBVendorName() {
		// Fixed vendor name for both driver types.
		return ("Oracle");
	}
}
