/*
 * Reads MySQL table, column and key information and runs row reads and writes over one JDBC
 * connection. getConnection builds a MySqlConnection from theCo, opens it, creates the
 * MySqlDatabase helper and caches the connection metadata in dbM. Table and database lists come
 * from SHOW statements, and keys and columns come from dbM with the database name as catalog. The
 * metadata, count and SQL methods need a successful getConnection first, and close clears that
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

public class mySqlDbObject extends DBCompDataSource {
	private static final transient Class<mySqlDbObject> CLASS = mySqlDbObject.class;

	/**
	 * Builds SQL and reads and writes rows; set only by getConnection and cleared by close.
	 */
	private MySqlDatabase mySqlDS = null;

	public mySqlDbObject() {}

	public mySqlDbObject(ConnInfoObject co) throws RtException {
		super();
		this.theCo = co;
		// Connects at once, so a failed connection surfaces as this constructor's RtException.
		getConnection();
	}

	/**
	 * Collects the first column of each SHOW TABLES row; an empty database gives an empty list.
	 */
	public ArrayList getTables() throws SQLException {
		ArrayList dataList = new ArrayList();
		Statement stmt = null;
		ResultSet rs = null;
		String sql = "show tables;";
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql.toString());
			String tableName = "";
			while (rs.next()) {
				dataList.add(rs.getString(1));
			}
		} finally {
			// The result set is closed before its statement, and close errors are swallowed so
			// that an SQLException from the query itself is the one that propagates.
			try {
				if (rs != null)	rs.close();
			} catch (Exception e) {}
			try {
				if ( stmt != null) stmt.close();
			} catch (Exception e) {}
		}
		return dataList;
	}

	public ArrayList getPrimarykeys(String tableName) throws SQLException {
		ArrayList dataList = new ArrayList();
		ResultSet pkrs = null;
		try {
		    // Passes the database name as catalog and a null schema; a table without a primary key
		    // yields an empty list.
		    pkrs = dbM.getPrimaryKeys(null, theCo.getDbName(), tableName);
			while (pkrs.next()) {
			    dataList.add(pkrs.getString("COLUMN_NAME"));
			}
		} finally {
		    try {
			    if (pkrs != null) pkrs.close();
		    } catch (Exception e) {}
		}
		return dataList;
	}

	/**
	 * Maps each column name to its java.sql.Types code, read as a short and stored as an Integer;
	 * the "%" pattern matches every column.
	 */
	public HashMap getDataTypeinTable(String tableName) throws SQLException {
		HashMap dataList = new HashMap();
		String column_name = "";
		int column = 0;
		short datatype = 0;
		ResultSet rs = null;
		try {
			rs = dbM.getColumns(null, theCo.getDbName(), tableName, "%");
			while (rs.next()) {
				// map each column name to its JDBC data type
				column	= 0;
				column_name = rs.getString("COLUMN_NAME");
				datatype = rs.getShort("DATA_TYPE");
				dataList.put(column_name, new Integer(datatype));
			}
		} finally {
			try {
				if (rs != null) rs.close();
			} catch (Exception e) {}
		}
		return dataList;
    }

	public ArrayList getColumns(String tableName) throws SQLException {
		ArrayList dataList = new ArrayList();
		String column_name = "";
		int column = 0;
		ResultSet rs = null;
		try {
			rs = dbM.getColumns(null, theCo.getDbName(), tableName, "%");
			while (rs.next()) {
				column	= 0;
				column_name = rs.getString("COLUMN_NAME");
				dataList.add(column_name);
			}
		} finally {
			try {
				if (rs != null) rs.close();
			} catch (Exception e) {}
		}
		return dataList;
	}

	/**
	 * Scans the columns for an exact, case-sensitive name match; with no match it returns 0, which
	 * a caller cannot tell from a real code of 0.
	 */
	public short getDatatype(String tableName, String columnname) throws SQLException {
		String column_name = "";
		int column = 0;
		short datatype = 0;
		ResultSet rs = null;
		try {
			rs = dbM.getColumns(null, theCo.getDbName(), tableName, "%");
			while (rs.next()) {
				// look for the requested column and return its JDBC data type
				column_name = rs.getString("COLUMN_NAME");
				if (columnname.compareTo(column_name) == 0) {
				     datatype = rs.getShort("DATA_TYPE");
				     // The finally block still runs on this early return, so the result set is
				     // closed.
				     return datatype;
			    }
			}
		} finally {
			try {
				if (rs != null) rs.close();
			} catch (Exception e) {}
		}
		return datatype;
	}

	public List getSchemas() throws SQLException {
		ArrayList dataList = new ArrayList();
		String sql = "show databases;";
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql.toString());
			String schemas = "";
			while (rs.next()) {
				dataList.add(rs.getString(1));
			}
		} finally {
			try {
				if (rs != null) rs.close();
			} catch (Exception e) {}
			try {
				if (stmt != null) stmt.close();
			} catch (Exception e) {}
		}
		return dataList;
	}

	/**
	 * After this, getConnection fails with the generic RtException because theCo is null.
	 */
	public void close() {
		 try {
			 if (conn != null) conn.close();
		 } catch (Exception e) {}
		 theCo = null;
		 dbM = null;
		 conn = null;
		 DBConn = null;
		 mySqlDS = null;
	}

    public void getConnection() throws RtException {
        try {
            DBConn = new MySqlConnection("MySql", ResMgr.getMessage(CLASS, 35358, "MySql"),
                    theCo.getDbName(), theCo.getDbHost(), theCo.getDbPort(), theCo.getDbDriver(),
                    theCo.getDbClass(), theCo.getDbUser(), theCo.getDbPwd());

            // A configured driver file's absolute path replaces the driver location before
            // connecting.
            if (theCo.getDriveFile() == null) {
        	    conn = DBConn.getConnection();
            } else {
                DBConn.setDriverLocation(theCo.getDriveFile().getAbsolutePath());
                conn = DBConn.getConnection();
            }

		    mySqlDS = new MySqlDatabase();
		    // The key and column lookups read dbM, so it is taken from the connection opened just
		    // above.
		    dbM = conn.getMetaData();
		} catch (DBUtilsException e) {
		    throw new RtException(ResMgr.getMessage(CLASS, 74762, "Connection failed: Cannot connect to database. \n Please check fiperenv setting and mySql server status."));
        } catch (Exception e) {
		    throw new RtException(ResMgr.getMessage(CLASS, 94052, "Connection failed: Cannot connect to database."));
        }
	}

    /**
     * Returns 0 if the count query yields no row.
     */
    public int getRowCount(String tableName) throws SQLException {
        StringBuilder sql = new StringBuilder(128);
        int rowCount = 0;

        sql.append("SELECT count(1) FROM ");
        // Builds a qualified name with the table quoted, e.g. database "test" and table "t1" give
        // SELECT count(1) FROM test.`t1`.
        sql.append(theCo.getDbName()).append('.').append('`').append(tableName).append('`');

	    Statement stmt = null;
	    ResultSet rs = null;

	    try {
	        stmt = conn.createStatement();

	        rs = stmt.executeQuery(sql.toString());
	        while (rs.next()) {
		        rowCount = rs.getInt(1);
		    }
	    } finally {
		    try {
			    if (rs != null) rs.close();
		    } catch (Exception e) {}

		    try {
			    if (stmt != null) stmt.close();
		    } catch (Exception e) {}
	    }
	    return rowCount;
    }

	public String getQueryString(SqlDescriptor sd) throws DBUtilsException {

		return mySqlDS.getMultiTableQuerySql(sd);
	}

	public String getUpdateString(SqlDescriptor sd) throws DBUtilsException {
		return mySqlDS.getTableUpdateSql(sd);
	}
	
	public void fetchRows(Connection conn, String sql, SqlDescriptor sd, String customQuery, boolean useCustomQuery, 
			  DatabaseColumnTypeEnum[] dataColumnsMetaType, DBResultRowProcessor rowProcessor) throws DBUtilsException {

		// The helper's three extra arguments are fixed here to null, null and false.
		mySqlDS.fetchRows(conn, sql, sd, customQuery, null, null, false, dataColumnsMetaType, rowProcessor);
	}

	public DatabaseColumnTypeEnum[] convertRawJavaTypesToColumnTypes(Object[] javaClasses) throws DBUtilsException  {
		return mySqlDS.convertRawJavaTypesToColumnTypes(javaClasses);
	}

	public void updateRow(Connection conn, String sql, String updateSql, 
							  DatabaseColumnTypeEnum[] dataColumnsMetaType, Object[] row)
                    throws DBUtilsException {
		mySqlDS.updateRow(conn, sql, updateSql, dataColumnsMetaType, row);
	}	

	/**
	 * Returns vendor name
	 * @return vendor name
	 */
	public String getDBVendorName() {
		return "mySql";
	}

	/**
	 * Check if string has space and enclose it with backticks when generate SQL query
	 * @param str
	 * @return
	 */
	protected String determineHasSpace(String str) {
		// Backticks the untrimmed string when its trimmed form holds a space: "order id" becomes
		// `order id`, while "orders" stays as it is. A null argument throws NullPointerException.
		String strAfterFilter = str;
		//A very simple filtering...
		if (str.trim().indexOf(" ") > 0) {
			strAfterFilter = "`" + str + "`";
		}
		return strAfterFilter;
	}
	
	protected String[] determineHasSpace(String[] str) {
		// Rewrites the caller's array in place and returns that same array.
		String[] strAfterFilter = str; 
		for (int i = 0; i < strAfterFilter.length; i++) {
			strAfterFilter[i] = determineHasSpace(str[i]);
		}
		return strAfterFilter;
	}	
}
