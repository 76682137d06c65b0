package com.elranex.component.database.dataSource;

import com.elranex.common.db.DBResultRowProcessor;
import com.elranex.common.db.DBUtilsException;
import com.elranex.common.db.DatabaseColumnTypeEnum;
import com.elranex.common.db.SqlDescriptor;
import com.elranex.component.database.gui.DBColumn;
import com.elranex.component.database.gui.MapingUtil;
import com.elranex.sdk.vars.FileValueType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Base of the vendor data sources. A subclass opens conn (and dbM) for theCo and answers the
 * metadata calls; this class runs the mapping SQL on that connection.
 *
 * The SQL texts of a mapping (String[10], slots as in MappingPanel) are shared with DBComp and
 * AdvancedQuery: slot 4 is one SELECT whose single-key WHERE is an "IN (v1, v2)" list, slot 5 one
 * "UPDATE T SET c=? WHERE (K=v);" per row, bound from the columns of slot 3 ("name:COL,...") in
 * order, one row per statement.
 */
public abstract class DBCompDataSource implements DbObject {

	protected ConnInfoObject theCo = null;
	protected Connection conn = null;
	protected DatabaseMetaData dbM = null;
	protected DBConnection DBConn = null;

	public DBCompDataSource() {
	}

	public abstract String getQueryString(SqlDescriptor sd) throws DBUtilsException;

	public abstract String getUpdateString(SqlDescriptor sd) throws DBUtilsException;

	public abstract void fetchRows(Connection conn, String sql, SqlDescriptor sd, String customQuery,
			boolean useCustomQuery, DatabaseColumnTypeEnum[] dataColumnsMetaType,
			DBResultRowProcessor rowProcessor) throws DBUtilsException;

	public abstract DatabaseColumnTypeEnum[] convertRawJavaTypesToColumnTypes(Object[] javaClasses)
			throws DBUtilsException;

	public abstract void updateRow(Connection conn, String sql, String updateSql,
			DatabaseColumnTypeEnum[] dataColumnsMetaType, Object[] row) throws DBUtilsException;

	/**
	 * The rows of the given columns of a table, for the data grid. Each column holds values of one
	 * Comparable type; a column with a NULL or a non-comparable value is shown as text.
	 */
	public Object[][] getDatas(String table, String[] cols) throws DBUtilsException, SQLException {
		StringBuilder sql = new StringBuilder("SELECT ");
		for (int i = 0; i < cols.length; i++) {
			sql.append(i == 0 ? "" : ", ").append(determineHasSpace(cols[i]));
		}
		sql.append(" FROM ").append(determineHasSpace(table));
		ArrayList rows = new ArrayList();
		Statement stmt = conn.createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sql.toString());
			while (rs.next()) {
				Object[] row = new Object[cols.length];
				for (int i = 0; i < cols.length; i++) {
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
		} finally {
			stmt.close();
		}
		Object[][] data = (Object[][]) rows.toArray(new Object[rows.size()][]);
		for (int c = 0; c < cols.length; c++) {
			boolean asText = false;
			for (int r = 0; r < data.length; r++) {
				asText |= !(data[r][c] instanceof Comparable);
			}
			for (int r = 0; asText && r < data.length; r++) {
				data[r][c] = data[r][c] == null ? "" : data[r][c].toString();
			}
		}
		return data;
	}

	/**
	 * Writes the SQL of a mapping: entry[4] selects the columns of the chosen rows, entry[5] updates
	 * them, one statement per row. keyValues maps each key DBColumn to its values, one per row. A
	 * delete mapping ("$D...") gets one UPDATE for all its rows, as its DELETE keeps that WHERE.
	 */
	public void getDBSQLString(String[] entry, String[] cols, HashMap keyValues, boolean allRows) {
		String table = determineHasSpace(entry[2]);
		String select = "";
		String set = "";
		for (int i = 0; i < cols.length; i++) {
			select += (i == 0 ? "" : ", ") + determineHasSpace(cols[i]);
			set += (i == 0 ? "" : ", ") + determineHasSpace(cols[i]) + "=?";
		}
		ArrayList keys = new ArrayList(keyValues.keySet());
		int rows = ((List) keyValues.get(keys.get(0))).size();
		String[] rowWhere = new String[rows];
		for (int r = 0; r < rows; r++) {
			rowWhere[r] = "";
			for (int k = 0; k < keys.size(); k++) {
				DBColumn key = (DBColumn) keys.get(k);
				rowWhere[r] += (k == 0 ? "" : " AND ") + determineHasSpace(key.getColumnName()) + "="
						+ MapingUtil.getSQLValue(key, String.valueOf(((List) keyValues.get(key)).get(r)));
			}
		}
		String where = "";
		if (keys.size() == 1) {
			DBColumn key = (DBColumn) keys.get(0);
			for (int r = 0; r < rows; r++) {
				where += (r == 0 ? "" : ", ")
						+ MapingUtil.getSQLValue(key, String.valueOf(((List) keyValues.get(key)).get(r)));
			}
			where = determineHasSpace(key.getColumnName()) + " IN (" + where + ")";
		} else {
			for (int r = 0; r < rows; r++) {
				where += (r == 0 ? "" : " OR ") + "(" + rowWhere[r] + ")";
			}
		}
		entry[4] = "SELECT " + select + " FROM " + table + (allRows ? "" : " WHERE " + where);
		entry[5] = "";
		if (entry[0].startsWith("$D")) {
			for (int r = 0; r < rows; r++) {
				entry[5] += (r == 0 ? "UPDATE " + table + " SET " + set + " WHERE " : " OR ") + "(" + rowWhere[r] + ")";
			}
		} else {
			for (int r = 0; r < rows; r++) {
				entry[5] += "UPDATE " + table + " SET " + set + " WHERE (" + rowWhere[r] + ");";
			}
		}
	}

	/**
	 * Runs a SELECT; each column's values by column name: Integer for integer types (Long for a
	 * BIGINT value beyond the int range), Double for
	 * decimal and floating types, Boolean, byte[] for binary types, else String.
	 */
	public HashMap queryExcute(String[] mapping, String sql) throws DBUtilsException, SQLException {
		HashMap records = new HashMap();
		Statement stmt = conn.createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sql);
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				records.put(md.getColumnLabel(i), new ArrayList());
			}
			while (rs.next()) {
				for (int i = 1; i <= md.getColumnCount(); i++) {
					Object value;
					switch (md.getColumnType(i)) {
					case Types.TINYINT:
					case Types.SMALLINT:
					case Types.INTEGER:
						value = Integer.valueOf(rs.getInt(i));
						break;
					case Types.BIGINT:
						long big = rs.getLong(i);
						value = big == (int) big ? (Object) Integer.valueOf((int) big) : Long.valueOf(big);
						break;
					case Types.NUMERIC:
					case Types.DECIMAL:
					case Types.FLOAT:
					case Types.REAL:
					case Types.DOUBLE:
						value = Double.valueOf(rs.getDouble(i));
						break;
					case Types.BIT:
					case Types.BOOLEAN:
						value = Boolean.valueOf(rs.getBoolean(i));
						break;
					case Types.BINARY:
					case Types.VARBINARY:
					case Types.LONGVARBINARY:
					case Types.BLOB:
						value = rs.getBytes(i);
						break;
					default:
						value = rs.getString(i);
					}
					((ArrayList) records.get(md.getColumnLabel(i))).add(rs.wasNull() ? null : value);
				}
			}
		} finally {
			stmt.close();
		}
		return records;
	}

	/**
	 * Runs the ';'-separated statements of sql; in statement k the i-th '?' takes value k of the
	 * i-th column of mapping[3]. values maps column names to their value lists.
	 */
	public void updateExcute(String[] mapping, String sql, HashMap values) throws DBUtilsException, SQLException {
		ArrayList cols = new ArrayList();
		StringTokenizer tok = new StringTokenizer(mapping[3], ",");
		while (tok.hasMoreTokens()) {
			String[] pair = tok.nextToken().split(":");
			cols.add(pair[pair.length - 1]);
		}
		StringTokenizer statements = new StringTokenizer(sql, ";");
		for (int k = 0; statements.hasMoreTokens(); k++) {
			String statement = statements.nextToken();
			if (statement.trim().length() == 0) {
				continue;
			}
			PreparedStatement ps = conn.prepareStatement(statement);
			try {
				int params = ps.getParameterMetaData().getParameterCount();
				for (int i = 0; i < params; i++) {
					setValue(ps, i + 1, ((List) values.get(cols.get(i))).get(k));
				}
				ps.executeUpdate();
			} finally {
				ps.close();
			}
		}
	}

	/** Runs an INSERT; its '?' take, in order, the values of the ^name^ parameters of mapping[7]. */
	public void execInsertSql(String[] mapping, String sql, HashMap values) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			StringTokenizer names = new StringTokenizer(mapping[7], "^");
			for (int i = 1; names.hasMoreTokens(); i++) {
				setValue(ps, i, values.get(names.nextToken()));
			}
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	public void execSqlQuery(String sql) throws SQLException {
		Statement stmt = conn.createStatement();
		try {
			stmt.execute(sql);
		} finally {
			stmt.close();
		}
	}

	/** Binds a value; a File value's file and a byte[] go in as a BLOB. */
	private void setValue(PreparedStatement ps, int idx, Object value) throws SQLException {
		if (value instanceof FileValueType) {
			try {
				File file = ((FileValueType) value).getLocalFile();
				value = Files.readAllBytes(file.toPath());
			} catch (IOException e) {
				throw new SQLException(e);
			}
		}
		if (value instanceof byte[]) {
			setBlobValue(ps, idx, value);
		} else {
			ps.setObject(idx, value);
		}
	}

	/** Binds a byte[] to a BLOB column. */
	protected void setBlobValue(PreparedStatement pStmt, int colIdx, Object value) throws SQLException {
		pStmt.setBytes(colIdx, (byte[]) value);
	}

	/** Quotes a name that holds a space. */
	protected String determineHasSpace(String str) {
		return MapingUtil.determineHasSpace(str);
	}

	protected String[] determineHasSpace(String[] str) {
		return MapingUtil.determineHasSpace(str);
	}
}
