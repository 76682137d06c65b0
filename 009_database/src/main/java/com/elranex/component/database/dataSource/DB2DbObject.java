/*
 * Wraps a DB2 connection described by a ConnInfoObject and answers catalog questions about it:
 * table names, primary keys, column names and JDBC type codes, row counts, and the database name
 * as the single schema. The constructor calls getConnection, which picks the JCC or plain
 * connection class, opens conn, reads dbM from it and creates the DB2Database helper DB2DS. Every
 * metadata method reads dbM, and the SQL-building, fetch and update methods forward to DB2DS, so
 * they work only after a successful connect. close clears all of this state.
 */
package com.elranex.component.database.dataSource;

import com.elranex.common.db.DB2Database;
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

public class DB2DbObject extends DBCompDataSource{
	/**
	 * Key class for the ResMgr message lookups in getConnection and its error paths.
	 */
	private static final transient Class CLASS = 
		DB2DbObject.class;
	/**
	 * Stays null until getConnection succeeds; getQueryString, getUpdateString, fetchRows,
	 * convertRawJavaTypesToColumnTypes and updateRow all dereference it.
	 */
	private DB2Database DB2DS = null;
	/**
	 * Opens no connection; getConnection does nothing while theCo is null.
	 */
	public DB2DbObject() {
	    super();
    }
	
	public DB2DbObject(ConnInfoObject co) throws RtException{
		super();
		// Stored before connecting because getConnection reads every setting from theCo; a failed
		// connect surfaces as RtException from this constructor.
		this.theCo = co;
		getConnection();
	}
	public ArrayList getTables()  throws SQLException{
        ArrayList tableList = new ArrayList();
        
        // Only objects of type TABLE are listed, so views and other kinds are left out.
        String typeList[] = { "TABLE" };
        
        ResultSet rs = null;
        
        try
        {
            // Under JDBC the empty catalog string selects entries without a catalog, while the %
            // patterns match every schema and table name.
            rs = dbM.getTables("", "%", "%", typeList);
            String tableName = "";
            while (rs.next())
            {
                tableName = rs.getString("TABLE_NAME");
                
                tableList.add(tableName);
            }
            
            rs.close();
        }
        catch (SQLException sqle)
        {
            throw sqle;
        }
        finally
        {
            // The result set is closed here and again in finally; the second close, or a close on
            // a null rs after getTables failed, is swallowed by the empty catch.
            try{rs.close();} catch(Exception ee){}
        }
        
        return tableList;
    }
	 public ArrayList getPrimarykeys(String tableName) throws SQLException{
		 ArrayList pkeyList = new ArrayList();
	        
	        ResultSet rs = null;
	        
	        try
	        {
	    	 // Null catalog and schema do not narrow the search, so the table name alone selects
	    	 // the keys; the list has one entry per key column in result-set order.
	    	 rs = dbM.getPrimaryKeys(null, null, tableName);
	    	 while (rs.next())
	            {
	                
	                String colName =rs.getString("COLUMN_NAME");
	                pkeyList.add(colName);
	            }
	            
	            rs.close();
	        }
	        catch (SQLException sqle)
	        {
	            // The trace is printed and the same exception is rethrown to the caller.
	            sqle.printStackTrace();
	            throw sqle;
	        }
	        finally
	        {
	            try{rs.close();} catch(Exception ee){}
	        }
		
	        return pkeyList;
	    }
	    
	    public HashMap getDataTypeinTable(String tableName)  throws SQLException{
	        
	        HashMap dataTypeMap = new HashMap();
	        
	        String colName = "";
	        int colType = 0;
	        ResultSet rs = null;
	        
	        try
	        {
	            // Schema pattern % means a table name present in several schemas yields columns
	            // from each; the map keeps the type of whichever row for a column name comes last.
	            rs = dbM.getColumns(null, "%", tableName, "%");
	            
	            while (rs.next())
	            {
	                colType = 0;
	                
	                colName = rs.getString("COLUMN_NAME");
	                // DATA_TYPE is a java.sql.Types code, boxed as Integer for the map.
	                colType = rs.getShort("DATA_TYPE");
	                
	                dataTypeMap.put(colName, new Integer (colType));
	            }    
	            rs.close();
	        }
	        catch (SQLException sqle)
	        {
	            throw sqle;
	        }
	        finally{
	            try{rs.close();}catch (Exception eee){}
	        }
	        
	        return dataTypeMap;
	    }
	    
	    public ArrayList getColumns(String tableName) throws SQLException{
	        
	    	ArrayList columnList = new ArrayList();
	        
	        String colName = "";
	        int colType = 0;
	        ResultSet rs = null;
	        
	        try
	        {
	            // Same query as getDataTypeinTable, but only names are kept, so a name can appear
	            // more than once if the table exists in several schemas.
	            rs = dbM.getColumns(null, "%", tableName, "%");
	            
	            while (rs.next())
	            {
	                colType = 0;
	                
	                colName = rs.getString("COLUMN_NAME");
	                
	                columnList.add(colName);
	            }    
	            rs.close();
	        }
	        catch (SQLException sqle)
	        {
	            throw sqle;
	        }
	        finally{
	            try{rs.close();}catch (Exception eee){}
	        }
	        
	        return columnList;
	    }
	    
	    public short getDatatype(String tableName,String columnName) throws SQLException{
	        short colType = 0;
	        ResultSet rs = null;
	           
	        try
	        {
	            rs = dbM.getColumns(null, "%",tableName, "%");
	            
	            while (rs.next())
	            {
	                String colName = rs.getString("COLUMN_NAME");
	                // The match is exact and case-sensitive; the first matching row wins and the
	                // loop stops.
	                if(columnName.compareTo(colName)==0)
	                {
	                	colType = rs.getShort("DATA_TYPE");
	                	break;
	                }
	                
	               
	            }    
	            rs.close();
	        }
	        catch (SQLException sqle)
	        {
	            throw sqle;
	        }
	        finally{
	            try{rs.close();}catch (Exception eee){}
	        }
	        
	        // Stays 0 when no column matches, so a 0 result cannot be told apart from a column
	        // whose type code is 0.
	        return colType;
	    }
	    
	    public List getSchemas(){
	        ArrayList tmpList = new ArrayList();
	        
	        // Reports the configured database name as the only schema without querying the server.
	        tmpList.add(theCo.getDbName());
	        
	        return tmpList;
	    }
	    public void close()
	    {
	    	// theCo is cleared too, so a later getConnection does nothing and this object cannot
	    	// reconnect; errors from conn.close are ignored.
	    	theCo = null;
	    	dbM = null;
	    	try{if(conn!=null) conn.close();} catch(Exception ee){}
	    	conn= null;
	    	DBConn = null;
	    	DB2DS = null;
	    }
	    public int getRowCount(String tableName) throws SQLException {
	        
	        StringBuffer sbSQL = new StringBuffer();
	        int rowCount = 0;
	        
	        // count(1) returns one row; the loop keeps the last value read, and rowCount stays 0
	        // if no row comes back.
	        sbSQL.append("SELECT count(1) FROM ");
	        sbSQL.append(tableName);
	        
	        Statement statement = null;
	        ResultSet rs = null;
	        
	        try
	        {
	            statement = conn.createStatement();
	            rs = statement.executeQuery(sbSQL.toString());        
	            while(rs.next())
	            {
	                rowCount = rs.getInt(1);
	            }
	            
	            rs.close();
	            statement.close();
	        }
	        catch (SQLException sqle)
	        {
	            throw sqle;
	        }
	        finally
	        {
	            // Closes the statement and result set again, ignoring errors, so both are released
	            // when executeQuery or next throws.
	            try{statement.close();} catch(Exception ee){}
	            try{rs.close();} catch(Exception ee){}
	        }
	        
	        return rowCount;
	    }
	    public String getQueryString(SqlDescriptor sqlDescrptor) throws DBUtilsException{
	       return DB2DS.getMultiTableQuerySql(sqlDescrptor);
	    }
	    
	    public String getUpdateString(SqlDescriptor sqlDescrptor) throws DBUtilsException{
	        return DB2DS.getTableUpdateSql(sqlDescrptor);
	     }
	    
	    public void fetchRows(Connection conn, String query,
	            SqlDescriptor sqlDesc, String whereClause, boolean useUpdatableCursor,
	            DatabaseColumnTypeEnum[] columnTypeList, DBResultRowProcessor rowProcessor)
	            throws DBUtilsException{
	    	DB2DS.fetchRows(conn,query,sqlDesc,whereClause,null,null,false,columnTypeList,rowProcessor);
	   	    	
	    }
	    public DatabaseColumnTypeEnum[] convertRawJavaTypesToColumnTypes(Object[] columnRawTypes)
		throws DBUtilsException{
			return DB2DS.convertRawJavaTypesToColumnTypes(columnRawTypes);
		}
	    
	    public void updateRow(Connection conn,String updateSQL,String rowId, DatabaseColumnTypeEnum[] columnTypes,
		        Object[] columnValues) throws DBUtilsException{
		        DB2DS.updateRow(conn,updateSQL,rowId,columnTypes,columnValues);
		}
	    
	    public String getDBVendorName() {
	        return "DB2";
	    }

		public synchronized void getConnection()
		 throws RtException 
		{
				try{
					// With theCo null the method returns without touching conn, dbM or DB2DS.
					if(theCo!=null)
					{
						String driverClass = theCo.getDbClass();
						String driverJar = theCo.getDbDriver();//driver location
						// a JCC driver class selects the JCC connection type
						if(driverClass.indexOf(".jcc") > 1)
						{
							// Example: a class name with ".jcc" starting at index 11 gives indexOf
							// 11, which is > 1, so the JCC form is used; a name without ".jcc"
							// gives -1 and falls to DB2Connection.
							DBConn = new DB2JccConnection("DB2",
							ResMgr.getMessage(
							CLASS,
							45469,
							"DB2"),theCo.getDbName(),theCo.getDbHost(),theCo.getDbPort(),
							theCo.getDbDriver(),theCo.getDbClass(),theCo.getDbUser(),theCo.getDbPwd()	    	
							);
						}else
						{
							DBConn = new DB2Connection("DB2",
							ResMgr.getMessage(
							CLASS,
							45469,
							"DB2"),theCo.getDbName(),theCo.getDbHost(),theCo.getDbPort(),
							theCo.getDbDriver(),theCo.getDbClass(),theCo.getDbUser(),theCo.getDbPwd()	    	
							);
							
					    }
						// Without a driver file, DBConn keeps the driver value passed to its
						// constructor; otherwise the file's absolute path is set as the driver
						// location before connecting.
						if(theCo.getDriveFile() == null){
							 conn = DBConn.getConnection();
						}else{
							// use the driver file chosen for this connection
							DBConn.setDriverLocation(theCo.getDriveFile().getAbsolutePath());
							conn = DBConn.getConnection();
						}
						// DB2DS and dbM are assigned only after conn is open, so a failed connect
						// leaves them as they were.
						DB2DS = new DB2Database();
						dbM = conn.getMetaData();
					}
				}catch(DBUtilsException sqle){
					// The cause is not attached; the message id and default text from ResMgr are
					// all the caller sees.
					throw new RtException(ResMgr.getMessage(CLASS,
		   	 			12534,
		                  "Connection failed: Cannot connect to database. \n Please check fiperenv setting and DB2 server status."));
				}catch(Exception e){
					// Any other failure, including a null driver class reaching indexOf, maps to
					// this more general message.
					throw new RtException(ResMgr.getMessage(CLASS,
	   	 			94052,
	   	 			"Connection failed: Cannot connect to database."));
				}
		}
}
