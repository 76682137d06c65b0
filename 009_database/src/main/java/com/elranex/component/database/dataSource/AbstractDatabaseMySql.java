/*
 * Adapts the shared Database base class to another SQL dialect by overriding its hooks for column
 * type names, special double values, error classification and delete SQL. At construction it reads
 * a system property to decide whether the base class should use multi-row inserts, and if so it
 * caps their size. Five write and read entry points are overridden only to add synchronized, so on
 * one instance those calls run one at a time while the base class still does the work. The class
 * is abstract, so a concrete subclass supplies whatever else the base class requires.
 */
package com.elranex.component.database.dataSource;

import com.elranex.common.db.DBResultRowProcessor;
import com.elranex.common.db.DBUtilsException;
import com.elranex.common.db.Database;
import com.elranex.common.db.DatabaseColumnTypeEnum;
import com.elranex.common.db.SqlDescriptor;
import com.elranex.common.db.SqlGenerationDescriptor;
import com.elranex.common.i18n.IString;
import com.elranex.sdk.log.SysLog;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

public abstract class AbstractDatabaseMySql extends Database
{
    @SuppressWarnings({ "unused", "hiding" })
    private static final transient Class CLASS = AbstractDatabaseMySql.class;

    /**
     * Like the other special values below, this is built once from a fixed bit pattern and
     * returned by its getter as the same boxed instance each time.
     */
    private static double FIPERNAN = Double.longBitsToDouble(0x7FE0000000000000L);
    private static final Double DOUBLENAN = new Double( FIPERNAN );

    private static double FIPERPOSINFINITY = Double.longBitsToDouble(0x7FD0000000000000L);
    private static final Double DOUBLEPOSINFINITY = new Double( FIPERPOSINFINITY );

    private static double FIPERNEGINFINITY = Double.longBitsToDouble(0xFFE0000000000000L);
    private static final Double DOUBLENEGFINITY = new Double( FIPERNEGINFINITY );

    private static final double FIPERMAX = Double.longBitsToDouble(0x7FCFFFFFFFFFFFF0L);
    private static final Double FIPERDOUBLEMAX = new Double( FIPERMAX );

    private static final double FIPERMIN = Double.longBitsToDouble(0xFFDFFFFFFFFFFFF0L);
    private static final Double FIPERDOUBLENEGMAX = new Double( FIPERMIN );

    protected AbstractDatabaseMySql()
    {
        super();

        // Multi-row inserts can be switched off through a system property
        boolean multiRowInsert = true;
        String multiRowInsertProperty = "fiper.database.mySql.multiRowInsert";
        String multiRowInsertPropertyStr = System.getProperty( multiRowInsertProperty );
        if ( multiRowInsertPropertyStr != null )
        {
            try
            {
                // Boolean.valueOf gives true only for "true" in any letter case. Any other text,
                // for example "yes" or "1", turns multi-row inserts off.
                multiRowInsert = Boolean.valueOf( multiRowInsertPropertyStr ).booleanValue();
            }
            catch (Exception ex)
            {
                SysLog.log( 3, ex, new IString( CLASS, 16296, "Error reading property {0}", multiRowInsertProperty ));
            }
        }

        // Enable multi insert processing in Database.java
        super.setUseMultiRowInsert( multiRowInsert );
        // The cap of 15 is set only when multi-row inserts are on. When they are off, the base
        // class keeps its own multi-row size.
        if ( multiRowInsert ) super.setMaxMultiRowSize( 15 );
    }

    /**
     * @see com.elranex.common.db.Database#requiresUpperCaseTableNames()
    */
    protected boolean requiresUpperCaseTableNames()
    {
        return false;
    }

    /**
         * @see com.elranex.common.db.Database#getVarCharColumnMaxStringLength()
         */
    public int getVarCharColumnMaxStringLength()
    {
        return 255;
    }

    /**
     * @see com.elranex.common.db.Database#getVarCharColumnString(int)
     */
    public String getVarCharColumnString(int len)
    {
        String jdbcString = null;
        // Uses the overridable getVarCharColumnMaxStringLength, so a subclass that changes that
        // limit also moves this first threshold. For example, 200 gives "VARCHAR(200)", 300 gives
        // "TEXT" and 70000 gives "LONGTEXT".
        if( len > getVarCharColumnMaxStringLength() )
        {
            // Lengths from 256 through 65535 inclusive map to TEXT. Only lengths strictly above
            // 65535 map to LONGTEXT.
            if ( len > 65535 ) 
            {
                jdbcString = "LONGTEXT";
            } 
            else 
            {
                jdbcString = "TEXT";
            }
        } 
        else 
        {
            jdbcString = "VARCHAR("+len+")";
        }
        return jdbcString;
    }

    /**
     * @see com.elranex.common.db.Database#getBlobColumnString(int)
     */
    public String getBlobColumnString(int len)
    {
        return ("LONGBLOB");
    }

    /**
     * @see com.elranex.common.db.Database#getBooleanColumnString()
     */
    public String getBooleanColumnString()
    {
        return ("BOOL");
    }

    /**
     * @see com.elranex.common.db.Database#getByteColumnString()
     */
    public String getByteColumnString()
    {
        return ("TINYINT");
    }

    /**
     * @see com.elranex.common.db.Database#getClobColumnString(int)
     */
    public String getClobColumnString(int len)
    {
        return ("LONGTEXT");
    }

    /**
     * @see com.elranex.common.db.Database#getDateColumnString()
     */
    public String getDateColumnString()
    {
        return ("DATETIME");
    }

    /**
     * @see com.elranex.common.db.Database#getNaNDouble()
     */
    public Double getNaNDouble()
    {
        return DOUBLENAN;
    }

    /**
     * @see com.elranex.common.db.Database#getPosInfinityDouble()
     */
    public Double getPosInfinityDouble()
    {
        return DOUBLEPOSINFINITY; 
    }

    /**
     * @see com.elranex.common.db.Database#getNegInfinityDouble()
     */
    public Double getNegInfinityDouble()
    {
        return DOUBLENEGFINITY;
    }

    /**
     * @see com.elranex.common.db.Database#getMaxDouble()
     */
    public Double getMaxDouble()
    {
        return FIPERDOUBLEMAX; 
    }

    /**
     * @see com.elranex.common.db.Database#getNegMaxDouble()
     */
    public Double getNegMaxDouble()
    {
        return FIPERDOUBLENEGMAX; 
    }


    /**
     * @see com.elranex.common.db.Database#isExceptionTableNotFound(java.sql.SQLException)
     */
    public boolean isExceptionTableNotFound(SQLException e)
    {
        int errorCode = e.getErrorCode();
        String sqlStateCode = e.getSQLState();
        int  codeList[] = { 1146, 1051, 1146 };
        String sqlStateList[] = { "S1000", "42S02", "42S02" };

        for (int i = 0; i < sqlStateList.length; i++)
        {
            // A match needs the code and the state at the same index. For example, 1146 matches
            // with either "S1000" or "42S02", while 1051 matches only with "42S02".
            if (codeList[i] == errorCode && sqlStateList[i].equals(sqlStateCode))
            {
                return(true);
            }
        }
        return(false);
    }

    /**
     * @see com.elranex.common.db.Database#isExceptionTableAlreadyExist(java.sql.SQLException)
     */
    public boolean isExceptionTableAlreadyExist(SQLException e)
    {
        int errorCode = e.getErrorCode();
        String sqlStateCode = e.getSQLState();
        int  codeList[] = { 1050, 1050 };
        String sqlStateList[] = { "S1000", "42S01" };

        for (int i = 0; i < sqlStateList.length; i++)
        {
            // Error code 1050 counts as table-already-exists only when the SQL state is "S1000" or
            // "42S01".
            if (codeList[i] == errorCode && sqlStateList[i].equals(sqlStateCode))
            {
                return(true);
            }
        }
        return(false);
    }

    /**
     * @see com.elranex.common.db.Database#isExceptionDuplicateKey(java.sql.SQLException)
     */
    public boolean isExceptionDuplicateKey(SQLException e)
    {
        int errorCode = e.getErrorCode();
        String sqlStateCode = e.getSQLState();
        int  codeList[] = { 1062 };
        String sqlStateList[] = { "23000"};

        for (int i = 0; i < sqlStateList.length; i++)
        {
            // Only error code 1062 together with SQL state "23000" counts as a duplicate key.
            if (codeList[i] == errorCode && sqlStateList[i].equals(sqlStateCode))
            {
                return(true);
            }
        }
        return(false);
    }

    /**
     * @see com.elranex.common.db.Database#getAlterTableSetTableLockingString()
     */
    protected String getAlterTableSetTableLockingString(SqlGenerationDescriptor sqlGenDesc)
    {
        // Returns null for every descriptor and ignores sqlGenDesc entirely.
        return( null );
    }

    /**
     * @see com.elranex.common.db.Database#executeGeneralPreparedStatement(java.sql.Connection,java.lang.String,java.lang.String,java.lang.String,java.lang.String)
     */
    public synchronized void executeGeneralPreparedStatement(Connection con, String tableName, String tableAlias,
                    String jdbcPs, String fetchValues) throws DBUtilsException
    {
        // Delegates unchanged. The override only adds locking on this instance, shared with the
        // other synchronized overrides below. deleteRows is not synchronized.
        super.executeGeneralPreparedStatement(con, tableName, tableAlias, jdbcPs, fetchValues);
    }

    /**
     * Like the overrides that follow, this passes every argument straight to the base class and
     * adds only the instance lock.
     */
    public synchronized void insertRow(Connection con, String tableName, String columnsStr,
                    DatabaseColumnTypeEnum[] jdbcTypeList, Object[] rowValueList)
                    throws DBUtilsException
    {
        super.insertRow(con, tableName, columnsStr, jdbcTypeList, rowValueList);
    }

    public synchronized void updateRow(Connection con, String tableName, String whereColumns,
                    DatabaseColumnTypeEnum[] updateJdbcTypeList, Object[] rowValueList)
                    throws DBUtilsException
    {
        super.updateRow(con, tableName, whereColumns, updateJdbcTypeList, rowValueList);
    }

    public synchronized void insertRows(Connection con, String tableName, String columnsStr,
                    DatabaseColumnTypeEnum[] jdbcTypeList, Collection rowValueList)
                    throws DBUtilsException
    {
        super.insertRows(con, tableName, columnsStr, jdbcTypeList, rowValueList);
    }

    public synchronized void updateRows(Connection con, String tableName, String whereColumns,
                    DatabaseColumnTypeEnum[] updateJdbcTypeList, Collection rowValueList)
                    throws DBUtilsException
    {
        super.updateRows(con, tableName, whereColumns, updateJdbcTypeList, rowValueList);
    }

    public synchronized void fetchRows(Connection con, String tableName, SqlDescriptor sqlDesc,
                    String whereColumns, DatabaseColumnTypeEnum[] whereJdbcTypeList,
                    Object[] rowValueList, boolean countOnly, DatabaseColumnTypeEnum[] rsJdbcTypeList,
                    DBResultRowProcessor rowProcessor) throws DBUtilsException
    {
        super.fetchRows(con, tableName, sqlDesc, whereColumns, whereJdbcTypeList, rowValueList,
                        countOnly, rsJdbcTypeList, rowProcessor);
    }

    /** @see com.elranex.common.db.Database#deleteRows(Connection, String, String, String, int, Object...) */
    @Override
    public int deleteRows(Connection con, String tableName, String tableAlias, String whereClause, int maxRows,
            Object... whereColumnValues) throws DBUtilsException
    {
        // The where clause is inserted as given. For example, "id=?" with maxRows 5 gives "DELETE
        // FROM t WHERE id=? LIMIT 5", while a null where with maxRows 0 gives "DELETE FROM t"
        // followed by two spaces.
        String whereSql = whereClause == null ? "" : "WHERE "+whereClause;
        String maxRowsLimitClause = "LIMIT "+maxRows;
        // Any maxRows below 1 drops the LIMIT clause, so every matching row is deleted.
        if ( maxRows < 1 ) maxRowsLimitClause = "";
        String sql = "DELETE FROM "+tableName+" "+whereSql+" "+maxRowsLimitClause;
        return deleteRowsImpl(con, tableName, sql, whereColumnValues, maxRows);
    }

    /** @see com.elranex.common.db.Database#getRUnoLockClause() */
    protected String getRUnoLockClause()
    {
        // Returns an empty string, so nothing is appended where the base class adds this clause.
        return "";
   }

}
