// Stand-in for the host's SQL dialect base: row deletes run; the generated-SQL helpers the parts only pass on are not in the stand-in.
package com.elranex.common.db;

import com.elranex.common.i18n.IString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;

public class Database {
    protected static boolean debugRead;
    protected static boolean debugWrite;
    protected static boolean debugBLOB;
    protected static boolean debugCLOB;
    private boolean useMultiRowInsert;
    private int maxMultiRowSize;
    private int maxBatchSize = 100;

    protected Database() {
    }

    protected void setUseMultiRowInsert(boolean use) {
        useMultiRowInsert = use;
    }

    protected void setMaxMultiRowSize(int size) {
        maxMultiRowSize = size;
    }

    protected void setMaxBatchSize(int size) {
        maxBatchSize = size;
    }

    private static DBUtilsException notInStandIn() {
        return new DBUtilsException(new IString("Generated SQL is not part of the host stand-in"));
    }

    public String getMultiTableQuerySql(SqlDescriptor sd) throws DBUtilsException {
        throw notInStandIn();
    }

    public String getTableUpdateSql(SqlDescriptor sd) throws DBUtilsException {
        throw notInStandIn();
    }

    public DatabaseColumnTypeEnum[] convertRawJavaTypesToColumnTypes(Object[] javaClasses) throws DBUtilsException {
        throw notInStandIn();
    }

    public void executeGeneralPreparedStatement(Connection con, String tableName, String tableAlias, String jdbcPs,
            String fetchValues) throws DBUtilsException {
        throw notInStandIn();
    }

    public void insertRow(Connection con, String tableName, String columnsStr, DatabaseColumnTypeEnum[] types,
            Object[] row) throws DBUtilsException {
        throw notInStandIn();
    }

    public void updateRow(Connection con, String tableName, String whereColumns, DatabaseColumnTypeEnum[] types,
            Object[] row) throws DBUtilsException {
        throw notInStandIn();
    }

    public void insertRows(Connection con, String tableName, String columnsStr, DatabaseColumnTypeEnum[] types,
            Collection rows) throws DBUtilsException {
        throw notInStandIn();
    }

    public void updateRows(Connection con, String tableName, String whereColumns, DatabaseColumnTypeEnum[] types,
            Collection rows) throws DBUtilsException {
        throw notInStandIn();
    }

    public void fetchRows(Connection con, String tableName, SqlDescriptor sd, String whereColumns,
            DatabaseColumnTypeEnum[] whereTypes, Object[] whereValues, boolean countOnly,
            DatabaseColumnTypeEnum[] rsTypes, DBResultRowProcessor rowProcessor) throws DBUtilsException {
        throw notInStandIn();
    }

    /** Deletes the rows that sql selects, its '?' bound to the values; the number deleted. */
    public int deleteRows(Connection con, String tableName, String tableAlias, String whereClause, int maxRows,
            Object... whereColumnValues) throws DBUtilsException {
        String sql = "DELETE FROM " + tableName + (whereClause == null ? "" : " WHERE " + whereClause);
        return deleteRowsImpl(con, tableName, sql, whereColumnValues, maxRows);
    }

    protected int deleteRowsImpl(Connection con, String tableName, String sql, Object[] values, int maxRows)
            throws DBUtilsException {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; values != null && i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new DBUtilsException(e, new IString("Error deleting rows from " + tableName));
        }
    }

    /** The text as stored (the stand-in stores it unchanged). */
    protected String wrapClobValue(String value) {
        return value;
    }

    protected String unwrapClobValue(String value) {
        return value;
    }

    protected byte[] unwrapBlobValue(byte[] value) {
        return value;
    }
}
