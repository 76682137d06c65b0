/*
 * Adapts the shared Database base class to one SQL dialect by overriding its hooks for column type
 * names, value binding and reading, error classification and generated SQL. Callers in the base
 * class reach this code through overridden methods, so most methods here return a fixed answer or
 * build a SQL string that is then handed back to inherited helpers such as deleteRowsImpl,
 * wrapClobValue and unwrapBlobValue. The five special double values are built once at class load
 * and shared by every instance. Debug output depends on the inherited debugRead, debugWrite,
 * debugCLOB and debugBLOB flags.
 */
package com.elranex.component.database.dataSource;

import com.elranex.common.db.DBUtilsException;
import com.elranex.common.db.Database;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class AbstractDatabaseMsSqlServer extends Database
{
    private static final transient Class<AbstractDatabaseMsSqlServer> CLASS = AbstractDatabaseMsSqlServer.class;

    /**
     * Each special value is built from a fixed bit pattern with longBitsToDouble and boxed once,
     * so the matching getter returns the same Double instance on every call.
     */
    private static final double FIPERNAN = Double.longBitsToDouble(0x7FEFFFFFFFFFFFFFL);
    private static final Double DOUBLENAN = new Double(FIPERNAN);

    private static final double FIPERPOSINFINITY = Double.longBitsToDouble(0x7FEFFFFFFFFFFFFEL);
    private static final Double DOUBLEPOSINFINITY = new Double(FIPERPOSINFINITY);

    private static final double FIPERNEGINFINITY = Double.longBitsToDouble(0x7FEFFFFFFFFFFFFDL);
    private static final Double DOUBLENEGFINITY = new Double(FIPERNEGINFINITY);

    private static final double FIPERMAX = Double.longBitsToDouble(0x7FEFFFFFFFFFFFFCL);
    private static final Double FIPERDOUBLEMAX = new Double(FIPERMAX);

    /**
     * The negative maximum is derived by negating the boxed maximum, so it always has the same
     * magnitude as FIPERDOUBLEMAX with the sign flipped.
     */
    private static final Double FIPERDOUBLENEGMAX = new Double(FIPERDOUBLEMAX * -1);

    /**
     * @see com.elranex.common.db.Database#Database()
     */
    public AbstractDatabaseMsSqlServer()
    {
        super();
        // Set right after the base constructor has run, so this value replaces whatever maximum
        // batch size the base class starts with. It sits alongside supportsBatchUpdates, which
        // reports false for every connection.
        setMaxBatchSize(0);
    }

    /**
     * @see com.elranex.common.db.Database#supportI18n()
     */
    public boolean supportI18n()
    {
        return false;
    }

    /**
     * @see com.elranex.common.db.Database#supportsBatchUpdates(java.sql.Connection)
     */
    public boolean supportsBatchUpdates(Connection connection) throws DBUtilsException
    {
        return false;
    }

    /**
     * @see com.elranex.common.db.Database#clobSupportsInsertNull()
     */
    public boolean clobSupportsInsertNull()
    {
        return false;
    }

    /**
     * @see com.elranex.common.db.Database#clobSupportsInsertEmptyString()
     */
    public boolean clobSupportsInsertEmptyString()
    {
        return false;
    }

    /**
     * @see com.elranex.common.db.Database#blobSupportsInsertNull()
     */
    protected boolean blobSupportsInsertNull()
    {
        return false;
    }

    /**
     * @see com.elranex.common.db.Database#blobSupportsInsertEmptyString()
     */
    protected boolean blobSupportsInsertEmptyString()
    {
        return false;
    }

    /**
     * @see com.elranex.common.db.Database#getRowCountSql(java.lang.String)
     */
    public String getRowCountSql(String table) throws DBUtilsException
    {
        StringBuilder sql = new StringBuilder(64);
        // The table name is wrapped in square brackets and inserted as given. For example,
        // "orders" gives "SELECT count(*) FROM [orders]".
        sql.append("SELECT count(*) FROM [").append(table).append(']');
        return sql.toString();
    }

    /**
     * @see com.elranex.common.db.Database#setQualifyTableNames(boolean)
     */
    public void setQualifyTableNames(boolean qualify)
    {
        // Intentional no-op
    }

    /**
     * @see com.elranex.common.db.Database#setClobValueImpl(java.sql.PreparedStatement, int, java.lang.String)
     */
    protected Object setClobValueImpl(PreparedStatement ps, int col, String value) throws SQLException, IOException
    {
        String valueChar;
        String lengthValue;

        Object stream = null;
        // The value first goes through the inherited wrapClobValue, and every later step works on
        // that wrapped string rather than on the caller's value.
        valueChar = this.wrapClobValue(value);

        byte[] strBytes = valueChar.getBytes();
        stream = new ByteArrayInputStream(strBytes);
        // The bytes come from the platform default charset, and the reader decodes them with that
        // same default, so the characters arrive unchanged. The length passed is the char count of
        // the wrapped string, not its byte count.
        ps.setCharacterStream(col, new InputStreamReader((ByteArrayInputStream) stream), valueChar.length());

        if (debugWrite || debugCLOB)
        {
            lengthValue = (valueChar != null) ? Integer.toString(valueChar.length()) : "null";
            System.out
                .println("MsAccess: Set col " + col + " Clob value <" + valueChar + "> length=" + lengthValue);
        }

        // The stream built here is returned to the caller instead of being closed in this method.
        return stream;
    }

    /**
     * @see com.elranex.common.db.Database#getClobValue(java.sql.ResultSet, int, int)
     */
    public String getClobValue(ResultSet rs, int col, int rsType) throws SQLException, IOException
    {
        StringBuilder strBuf = new StringBuilder(4096);
        Reader blobReader = rs.getCharacterStream(col);

        char[] buffer = new char[4096];
        int bytesRead = 0;

        if (blobReader != null)
        {
            try
            {
                // Reads in chunks of up to 4096 chars until read returns -1, appending only the
                // chars actually read in each pass.
                while ((bytesRead = blobReader.read(buffer)) != -1)
                {
                    strBuf.append(buffer, 0, bytesRead);
                }
            }
            finally
            {
                if (blobReader != null)
                {
                    try
                    {
                        // A failure while closing is swallowed, so text that has already been read
                        // is still returned.
                        blobReader.close();
                    }
                    catch (IOException e1)
                    {
                        // Ignore
                    }
                }
            }
        }
        // When the driver gives no reader, the buffer is still empty, so unwrapClobValue receives
        // "" rather than null.
        String value = this.unwrapClobValue(strBuf.toString());

        if (debugRead || debugCLOB)
        {
            System.out.println("MsAccess: Get col " + col + " clob = " + value);
        }
        return value;
    }

    /**
     * @see com.elranex.common.db.Database#getBlobValue(java.sql.ResultSet, int, int)
     */
    public byte[] getBlobValue(ResultSet rs, int col, int rsType) throws SQLException, IOException
    {
        byte[] bd = null;

        bd = rs.getBytes(col);
        // Raw bytes from getBytes pass through unwrapBlobValue before anything else uses them. The
        // null check below covers a null result from either step.
        bd = this.unwrapBlobValue(bd);

        if (bd != null)
        {
            if (debugRead || debugBLOB)
            {
                System.out.println("MsAccess: Get col " + col + " blob.len=" + bd.length);
            }
        }
        else
        {
            if (debugRead || debugBLOB)
            {
                System.out.println("MsAccess: Get col " + col + " blob.len=null");
            }
        }

        return bd;
    }

    /**
     * @see com.elranex.common.db.Database#setLongValue(java.sql.PreparedStatement, int, long)
     */
    public void setLongValue(PreparedStatement ps, int col, long n) throws SQLException, IOException
    {
        if (debugWrite)
        {
            System.out.println("MsAccess: Set col " + col + " long value " + n);
        }
        // Long values are bound as doubles, to match the NUMERIC column type from
        // getLongColumnString. Magnitudes above 2^53 may be rounded; for example, 9007199254740993
        // is stored as 9007199254740992.
        ps.setDouble(col, (double) n);
    }

    /**
     * @see com.elranex.common.db.Database#setFloatValue(java.sql.PreparedStatement, int, float)
     */
    public void setFloatValue(PreparedStatement ps, int col, float n) throws SQLException, IOException
    {
        if (debugWrite)
        {
            System.out.println("MsAccess: Set col " + col + " float value " + n);
        }
        ps.setDouble(col, (double) n);
    }

    /**
     * @see com.elranex.common.db.Database#getVarCharColumnString(int)
     */
    public String getVarCharColumnString(int len)
    {
        String jdbcString = null;

        // The limit of 255 is written out here rather than taken from
        // getVarCharColumnMaxStringLength, so the two must be changed together. For example, 255
        // gives "VARCHAR(255)" and 256 gives "MEMO".
        if (len > 255)
        {
            jdbcString = "MEMO";
        }
        else
        {
            jdbcString = "VARCHAR(" + len + ")";
        }
        return jdbcString;
    }

    /**
     * @see com.elranex.common.db.Database#getVarCharColumnMaxStringLength()
     */
    public int getVarCharColumnMaxStringLength()
    {
        return (255);
    }

    /**
     * @see com.elranex.common.db.Database#getByteColumnString()
     */
    public String getByteColumnString()
    {
        return ("BYTE");
    }

    /**
     * @see com.elranex.common.db.Database#getLongColumnString()
     */
    public String getLongColumnString()
    {
        return ("NUMERIC");
    }

    /**
     * @see com.elranex.common.db.Database#getFloatColumnString()
     */
    public String getFloatColumnString()
    {
        return ("DOUBLE");
    }

    /**
     * @see com.elranex.common.db.Database#getClobColumnString(int)
     */
    public String getClobColumnString(int len)
    {
        return ("MEMO");
    }

    /**
     * @see com.elranex.common.db.Database#getBlobColumnString(int)
     */
    public String getBlobColumnString(int len)
    {
        return ("IMAGE");
    }

    public Double getNaNDouble()
    {
        return DOUBLENAN;
    }

    public Double getPosInfinityDouble()
    {
        return DOUBLEPOSINFINITY;
    }

    public Double getNegInfinityDouble()
    {
        return DOUBLENEGFINITY;
    }

    public Double getMaxDouble()
    {
        return FIPERDOUBLEMAX;
    }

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
        int codeList[] = { -1305, -1811 };
        String sqlStateList[] = { "S0002", "S1000" };

        for (int i = 0; i < sqlStateList.length; i++)
        {
            // Both the error code and the SQL state at the same index must match. For example,
            // -1305 with "S0002" matches, but -1305 with "S1000" does not.
            if ((codeList[i] == errorCode) && (sqlStateList[i].equals(sqlStateCode)))
            {
                return (true);
            }
        }
        return (false);
    }

    /**
     * @see com.elranex.common.db.Database#isExceptionTableAlreadyExist(java.sql.SQLException)
     */
    public boolean isExceptionTableAlreadyExist(SQLException e)
    {
        int errorCode = e.getErrorCode();
        String sqlStateCode = e.getSQLState();
        int codeList[] = { -1811, -1303 };
        String sqlStateList[] = { "S1000", "S0001" };

        for (int i = 0; i < sqlStateList.length; i++)
        {
            // Pairs are checked by index: -1811 only with "S1000", and -1303 only with "S0001".
            if ((codeList[i] == errorCode) && (sqlStateList[i].equals(sqlStateCode)))
            {
                return (true);
            }
        }
        return (false);
    }

    /**
     * @see com.elranex.common.db.Database#isExceptionDuplicateKey(java.sql.SQLException)
     */
    public boolean isExceptionDuplicateKey(SQLException e)
    {
        int errorCode = e.getErrorCode();
        String sqlStateCode = e.getSQLState();
        int codeList[] = { 0 };
        String sqlStateList[] = { "S1000" };

        for (int i = 0; i < sqlStateList.length; i++)
        {
            // Only error code 0 together with SQL state "S1000" counts as a duplicate key. Any
            // other code paired with "S1000" is rejected.
            if ((codeList[i] == errorCode) && (sqlStateList[i].equals(sqlStateCode)))
            {
                return (true);
            }
        }
        return (false);
    }

    /** @see com.elranex.common.db.Database#deleteRows(Connection, String, String, String, int, Object...) */
    @Override
    public int deleteRows(Connection con, String tableName, String tableAlias, String whereClause, int maxRows,
            Object... whereColumnValues) throws DBUtilsException
    {
        StringBuilder sbSql = new StringBuilder(128);
        sbSql.append("DELETE ");
        // Any maxRows of 0 or below adds no TOP clause. For example, maxRows 10 with where "a=?"
        // gives "DELETE TOP(10) FROM t WHERE a=?", and maxRows 0 with a null where gives "DELETE
        // FROM t".
        if (maxRows >= 1)
        {
            sbSql.append("TOP(").append(maxRows).append(')');
        }
        sbSql.append(" FROM ").append(tableName);
        if (whereClause != null)
        {
            sbSql.append(" WHERE ").append(whereClause);
        }
        // tableAlias is not used in the SQL. The built statement, its bound values and maxRows are
        // passed to the inherited deleteRowsImpl.
        return deleteRowsImpl(con, tableName, sbSql.toString(), whereColumnValues, maxRows);
    }

    /**
     * @see com.elranex.common.db.Database#getRUnoLockClause()
     */
    protected String getRUnoLockClause()
    {
        // The hint is returned with a leading space so it can be appended directly after a table
        // reference.
        return " WITH(NOLOCK)";
    }
}
