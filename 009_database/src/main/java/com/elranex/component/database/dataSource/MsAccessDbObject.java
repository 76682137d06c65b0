/*
 * Reads catalog information (tables, unique-index columns, column types) and row counts through
 * JDBC metadata, and hands SQL building, row fetching and updates to a MsAccessDatabase helper.
 * The inherited theCo must be set before getConnection runs; the ConnInfoObject constructor does
 * both steps. getConnection first tries the settings-based connection, then falls back to opening
 * the database as a file path, and finally creates the helper and the metadata object. The other
 * methods rely on conn, dbM and the helper set there. close clears them all, including theCo.
 */
package com.elranex.component.database.dataSource;

import com.elranex.common.db.DBResultRowProcessor;
import com.elranex.common.db.DBUtilsException;
import com.elranex.common.db.DatabaseColumnTypeEnum;
import com.elranex.common.db.MsAccessDatabase;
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

/**
 * @xsd.ignore
 *
 */
public class MsAccessDbObject extends DBCompDataSource
{
	private static final transient Class<MsAccessDbObject> CLASS = MsAccessDbObject.class;
	/**
	 * Created in getConnection, and null before that call and after close.
	 */
	private MsAccessDatabase MsAccessDS = null;
	
    /**
     * Leaves theCo unset, so it must be assigned before getConnection.
     */
    public MsAccessDbObject() {
	}
    
    public MsAccessDbObject(ConnInfoObject theCo) throws RtException
	{
		this.theCo = theCo;
		getConnection();
	}
    
    public ArrayList getTables() throws SQLException {
		ArrayList tableName = new ArrayList();
		String columnValue = "";
		String[] Tables = { "TABLE" };
		ResultSet rs = null;
		try {
			// The pattern "%" matches every name, and the type filter "TABLE" leaves out other
			// table types such as views.
			rs = dbM.getTables(null, null, "%", Tables);
			while (rs.next()) {
				columnValue = rs.getString("TABLE_NAME");
				tableName.add(columnValue);
			}
		} finally {
			// Close errors are swallowed so they cannot replace an exception thrown in the try
			// block.
			try 
			{
				if (rs != null) 
				{
					rs.close();
				}
			} 
			catch (Exception e) 
			{
	            // Ignore close exceptions.
	        }
		}
		return tableName;
	}
    
    
    public ArrayList getPrimarykeys(String TableName) throws SQLException {
		ResultSet rs = null;
		ArrayList pks = new ArrayList();
		String columnValue = "";
		try {
			// unique=true restricts rows to unique indexes. The list holds COLUMN_NAME of each
			// returned row in result order, so a column can appear more than once.
			rs = dbM.getIndexInfo(null, null, TableName, true, false);
			while (rs.next()) {
				columnValue = rs.getString("COLUMN_NAME");
				pks.add(columnValue);
			}
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
	            // Ignore close exceptions.
	        }
		}
		return pks;
	}
    
	public HashMap getDataTypeinTable(String TableName) throws SQLException {
		ResultSet rs = null;
		String ColumnName = "";
		short DType = 0;
		HashMap dataroot = new HashMap();
		try {
			rs = dbM.getColumns(null, null, TableName, "%");
			while (rs.next()) {
				int i = 0;
				ColumnName = rs.getString("COLUMN_NAME");
				DType = rs.getShort("DATA_TYPE");
				// DATA_TYPE is a java.sql.Types code, boxed as an Integer. A repeated column name
				// overwrites the earlier entry.
				dataroot.put(ColumnName, new Integer(DType));
			}

		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
	            // Ignore close exceptions.
	        }
		}
		return dataroot;
	}
    
	public ArrayList getColumns(String TableName) throws SQLException {
		ResultSet rs = null;
		ArrayList columns = new ArrayList();
		String ColumnName = "";
		int ColNumber = 0;
		try {
			rs = dbM.getColumns(null, null, TableName, "%");
			while (rs.next()) {
				int i = 0;
				ColumnName = rs.getString("COLUMN_NAME");
				columns.add(ColumnName);
			}

		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
	            // Ignore close exceptions.
	        }
		}
		return columns;
	}

	public short getDatatype(String TableName, String ColName) throws SQLException {
		ResultSet rs = null;
		String ColumnName = "";
		short DType = 0;
		try {
			rs = dbM.getColumns(null, null, TableName, "%");
			while (rs.next()) {
				// The match is exact and case-sensitive.
				if (ColName.compareTo(rs.getString("COLUMN_NAME")) == 0) {
					DType = rs.getShort("DATA_TYPE");
					// Returning here still runs the finally block, which closes the result set.
					return DType;
				}
			}

		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
	            // Ignore close exceptions.
	        }
		}
		// Returns 0, which equals java.sql.Types.NULL, when no column matches.
		return DType;
	}
    
	public List getSchemas() {
		List dataroot = new ArrayList();
		// Returns a single entry, the configured database name, without querying metadata.
		dataroot.add(theCo.getDbName());
		return dataroot;
	}

	public void close() {
		theCo = null;
		dbM = null;
		// Errors from closing the connection are ignored so that the remaining fields are still
		// cleared.
		try{if(conn!=null) conn.close();} catch(Exception ee){}
		conn = null;
		DBConn = null;
		MsAccessDS = null;
		dbM = null;
	}

	public void getConnection() throws RtException {
		try {			
			
			DBConn = new MsAccessConnection(theCo.getDbName());
			DBConn.setDatabaseName(theCo.getDbName()); 
			
			try {
				// This goes through the base class driver loading with an empty driver location.
				// Any exception moves on to the file-path attempt.
				conn = DBConn.getConnection();
			} catch (Exception e) {
				// In case connection through file path is required.
				conn = ((MsAccessConnection)DBConn).getConnectionFromPath(theCo.getDbName());
				if (conn == null) {
					throw new RtException(ResMgr.getMessage(CLASS, 94052, "Connection failed: Cannot connect to database."));
				}
			}

			MsAccessDS = new MsAccessDatabase();
			dbM = conn.getMetaData();
			
		} catch (Exception e) {
			// Every failure, including the RtException thrown above, is rethrown as a new
			// RtException with the same message.
			throw new RtException(ResMgr.getMessage(CLASS, 94052, "Connection failed: Cannot connect to database."));
		}
	}
	public int getRowCount(String TableName) throws SQLException {
		
		StringBuilder sql = new StringBuilder(64);
		int rows = 0;
		sql.append("SELECT count(*) FROM [");
		// Closing brackets inside the name are doubled so the identifier stays quoted.
		sql.append(TableName == null ? null : TableName.replace("]", "]]"));
		sql.append(']');

		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql.toString());
			while (rs.next()) {
				// count(*) yields one row. If no row arrives, the result stays 0.
				rows = rs.getInt(1);
			}
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
	            // Ignore close exceptions.
	        }
			
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
	            // Ignore close exceptions.
	        }
		}
		return rows;
	}

	public String getQueryString(SqlDescriptor sqlDescriptor) throws DBUtilsException {
		return MsAccessDS.getMultiTableQuerySql(sqlDescriptor);
	}	
	
	public String getUpdateString(SqlDescriptor sqlDescriptor)  throws DBUtilsException {
		return MsAccessDS.getTableUpdateSql(sqlDescriptor);	
	}
	
	public void fetchRows(Connection         aConnection,
  	   	  	  	  	  String				tableName,
  	   	  	  	  	  SqlDescriptor			sqlDesc,
  	   	  	  	  	  String				aSqlString,
  	   	  	  	  	  boolean				caseSensitive,
                      DatabaseColumnTypeEnum[]  metaData,
    			       DBResultRowProcessor      rowProcessor)
								 throws DBUtilsException
	{
		MsAccessDS.fetchRows(aConnection,
						   tableName,
						   sqlDesc,
  	   	  	  	  	 	   aSqlString,
  	   	  	  	  	 	   null,
  	   	  	  	  	 	   null,
  	   	  	  	  	 	   false,
                      		  metaData,
    			              rowProcessor);
	}
	
	public DatabaseColumnTypeEnum[]  convertRawJavaTypesToColumnTypes(Object[] primaryKeys) throws DBUtilsException {
		return MsAccessDS.convertRawJavaTypesToColumnTypes(primaryKeys);
	}
	
	public void updateRow(Connection aConnection,
    						  String tableName,
    						  String updateString,
    						  DatabaseColumnTypeEnum[] theColumnTypes,
    						  Object[] primaryKeys)  throws DBUtilsException	{
	
		MsAccessDS.updateRow(aConnection,
            tableName,
            updateString,
            theColumnTypes,
            primaryKeys);
		
	}
	
	public String getDBVendorName()
	{
		return "MsAccess";
	}
}
