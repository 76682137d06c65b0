package com.elranex.component.database.dataSource;

import com.elranex.common.db.DBUtilsException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Vendor-specific access to one open database connection. Collections are raw; element types are
 * as each method's doc states. In the shown implementation, data types are the JDBC DATA_TYPE
 * codes from DatabaseMetaData.getColumns. getDataTypeinTable stores them as Integer values, not
 * Short. getDatatype returns 0 when the column is not found. close only releases references held
 * by the object. Primary keys are read from unique index columns rather than from declared keys.
 */
public interface DbObject {
	
	/**
	 * 
	 * @return ArrayList, table names
	 * @throws SQLException
	 */
	public ArrayList getTables() throws SQLException;

	/**Get Primary Keys Columns from Table
	 * 
	 * @param TableName, table name
	 * @return ArrayList, Primary Keys columns
	 * @throws SQLException
	 */
	public ArrayList getPrimarykeys(String TableName) throws SQLException;

	/**
	 * 
	 * @param TableName, table name
	 * @return HashMap, key is column name, Value is data type
	 * @throws SQLException
	 */	
	public HashMap getDataTypeinTable(String TableName) throws SQLException;
	
	/**Get Table Columns Name from Table
	 * 
	 * @param TableName, table name
	 * @return ArrayList, columns name
	 * @throws SQLException
	 */
	public ArrayList getColumns(String TableName) throws SQLException;

	/** Get The Data Type of Column in the Table
	 * 
	 * @param TableName, table name
	 * @param ColName, column name
	 * @return short, enum column orignal data type defined in JAVA SQL data type
	 * @throws SQLException
	 */
	public short getDatatype(String TableName, String ColName)
		throws SQLException;

	
   /**Executes SQL and gets the data from Database
    * 
    * @param columns
    * @param Sqlstrs
    * @return Object[][], all the data set
    * @throws DBUtilsException
    * @throws SQLException
    */
   public Object[][] getDatas(String columns,String[] Sqlstrs)
		throws DBUtilsException, SQLException;
	
	/** Get Schema Array List (Not Specified)
	 * 
	 * @return List, ischema names
	 * @throws SQLException
	 */
	public abstract List getSchemas() throws SQLException;

	/*
	 *  Close All Connection
	 */
	public abstract void close();

	/**Get Row Counts of the Table
	 * 
	 * @param TableName, table name
	 * @return int, row count
	 * @throws SQLException
	 */
	public int getRowCount(String TableName) throws SQLException;

   /** Query SQL String set for SQL transaction
* @param columns
* @param Sqlstr
* @param wherestr
* @param ascWithNull
*/
  public abstract void getDBSQLString(String[] columns,String[] Sqlstr,HashMap wherestr,boolean ascWithNull);

  /**Execute SQL and Return HashMap with the result
   * 
   * @param ColumnNames, The column names for query
   * @param WhereSQL, The SQL string
   * @return HashMap, all data
   * @throws DBUtilsException
   * @throws SQLException
   */
  public HashMap queryExcute(String[] ColumnNames,String WhereSQL) throws DBUtilsException, SQLException;
  
  /**
   * Update Database Items
   * @param ColumnNames, The table Primary Key Columns
   * @param SqlstrParams, e.g.   Update TABLENAME Set Column1 = 'VALUE1' where
   * @param headlinevalue,  HashMap all the updating value, KEY is primary key
   * @throws DBUtilsException
   * @throws SQLException
   */
  public void updateExcute (String[] ColumnNames,String SqlstrParams,HashMap headlinevalue) throws DBUtilsException, SQLException;
  
  /**Get the Vendor Name
   * 
   * @return Return the Vendor Name
   *
   */
  public String getDBVendorName();
  
  /**
   * Insert an item into the database
   * @param ColumnNames
   * @param TableName
   * @param headlinevalue
   */
  public void execInsertSql(String[] ColumnNames,String TableName,HashMap headlinevalue)throws SQLException;

  /**Execute common single SQL
   * 
   * @param SqlStr
   * @throws SQLException
   */
  public void execSqlQuery(String SqlStr)throws SQLException;
  
}
