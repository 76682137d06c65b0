package com.elranex.component.database.gui;

import com.elranex.common.gui.EToolbarButton;
import com.elranex.component.database.dataSource.DbObject;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Insets;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * Static helpers plus the column-to-value map shared by every InsertMap dialog.
 */
public final class MapingUtil {
	private MapingUtil() {
	}

	public static EToolbarButton getToolButton(String aToolTip, String iconStr) {
		EToolbarButton aButton = new EToolbarButton();
		aButton.setToolTipText(aToolTip);
		aButton.setIcon(new ImageIcon(MapingUtil.class.getResource(iconStr)));
		aButton.setMargin(new Insets(2, 2, 2, 2));
		aButton.setBorderPainted(false);
		return aButton;
	}
	/**
	 * dbType must be the decimal text of a java.sql.Types code, or the Integer constructor throws
	 * NumberFormatException. Every code not listed, including BLOB, falls through to String,
	 * whereas DBNode maps BLOB to File.
	 */
	public static String getEsiType(String dbType)
	{
		Integer aInteger = new Integer(dbType);
        short type = aInteger.shortValue();
		switch (type) {

		case Types.BIT:
		case Types.BOOLEAN:
			return "com.elranex.datatype.Bool";

		case Types.TINYINT:
		case Types.BIGINT:
		case Types.INTEGER:
		case Types.SMALLINT:
			return "com.elranex.datatype.Integer";

		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
			return "com.elranex.datatype.Real";
			
		case Types.CHAR:
		case Types.DATE:
		case Types.BINARY:
		case Types.LONGVARBINARY:
		case Types.LONGVARCHAR:
		case Types.TIME:
		case Types.TIMESTAMP:
		case Types.VARBINARY:
		case Types.VARCHAR:

		default :
			return "com.elranex.datatype.String";

		}
	} 
	
	/*
	 * "-7" : Bit; "-6" : TinyInt "-5" : BigInt "-4" : LongVarBinary : BLOB
	 * "-3" : VarBinary "-2" : Binary "-1" : LongVarChar : TEXT "0" : Null "1" :
	 * Char : CHAR(NNN) "2" : Numeric : NUMERIC(p,s) "3" : Decimal : DECIMAL(p,s) :
	 * MONEY, SMALLMONEY "4" : Integer "5" : SmallInt "6" : Float : FLOAT "7" :
	 * Real : REAL "8" : Double : DOUBLE "12" : VarChar : VARCHAR(NNN) "91" :
	 * Date "92" : Time "93": Timestamp "16" : Boolean
	 */
	public static String getDefaultSqlType(String esiType) {
		// Returns java.sql.Types codes as text, compared case-insensitively. Unknown names give
		// "12" (VARCHAR), and a null name throws.
		if (esiType.equalsIgnoreCase("com.elranex.datatype.String"))
			return "12";//VarChar
		else if (esiType.equalsIgnoreCase("com.elranex.datatype.Integer"))
			return "4";
		else if (esiType.equalsIgnoreCase("com.elranex.datatype.Real"))
			return "8";//Double
		else if (esiType.equalsIgnoreCase("com.elranex.datatype.Bool"))
			return "16";
		else if (esiType.equalsIgnoreCase("com.elranex.datatype.File"))
			return "2004";//BLOB
		else return "12";
	}

	/**
	 * Doubles each single quote, so O'Neil becomes O''Neil. Only CHAR, VARCHAR, LONGVARCHAR, DATE, TIME and TIMESTAMP are wrapped as
	 * 'O''Neil'; other types come back bare but still with doubled quotes.
	 */
	public static String getSQLValue(DBColumn col, String strValue) {
		String strTemp = "";
		for (int i = 0; i < strValue.length(); i++) {
			char tmpValue = strValue.charAt(i);
			if (tmpValue == '\'') {
				strTemp = strTemp + "''";
			} else {
				strTemp = strTemp + tmpValue;
			}
		}
		strValue = strTemp;
		short dataType = col.getDataType();

		switch (dataType) {

		case Types.CHAR :
		case Types.VARCHAR :
		case Types.LONGVARCHAR :
		case Types.DATE :
		case Types.TIME :
		case Types.TIMESTAMP :
			return "'" + strValue + "'";
			
		default:
			return strValue;

		}
	}

	/**
	 * Method determineHasSpace.
	 * 
	 * @param aStr String
	 * 
	 * @return String
	 */
	public static String determineHasSpace(String aStr)
	{
		String tmpStr = aStr;
		// The test uses the trimmed text, but the untrimmed original is what gets quoted. For
		// example, order date becomes "order date".
		if (aStr.trim().indexOf(" ") > 0)
		{
			tmpStr = "\"" + aStr + "\""; 
		}
		return tmpStr;
	}

	/**
	 * Method determineHasSpace.
	 * 
	 * @param strArray String[]
	 * 
	 * @return String[]
	 */
	public static String[] determineHasSpace(String[] strArray)
	{
		// Rewrites the given array in place and returns that same array.
		String[] tmpArray = strArray;
		for (int i=0; i< tmpArray.length; i++)
		{
			tmpArray[i] = determineHasSpace(strArray[i]);
		}
		return tmpArray;
	}


	/**
	 * Method determineType.
	 * @param tabName String
	 * @param colName String
	 * @param value String
	 * @param dbObject DbObject
	 * @return String
	 * @throws SQLException
	 */
	public static String determineType(
		String tabName,
		String colName,
		String value,
		DbObject dbObject)
			throws SQLException
	{
		short dbType = dbObject.getDatatype(tabName, colName);
		return determineTypeAndString(dbType, value);
	}

	public static HashMap getColumnAndParametresMap(Object aObj, DbObject dbObject, String tableName,
		List variableList)
	{
		// Resets the shared map; OK in the InsertMap dialog fills it with the column values.
		MapingUtil.setDbMap(new HashMap());
		if (aObj instanceof Frame) {
			new InsertMap((Frame) aObj, dbObject, tableName, variableList);
		} else if (aObj instanceof Dialog) {
			new InsertMap((Dialog) aObj, dbObject, tableName, variableList);
		} else {
			new InsertMap(dbObject, tableName, variableList);
		}
		return MapingUtil.getDbMap();

	}
	/**
	 * Mapping between DB table columns and Isight parameters (for data mappings). 
	 * Key - columnname, 
	 * Value - valuename.
	 * Set by InsertMap when its values are accepted.
	 */
	public static HashMap dbmap = new HashMap();
	/**
	 * Stores the reference without copying, so later changes to aDbMap show through getDbMap.
	 */
	public static void setDbMap(HashMap aDbMap) {
		dbmap = aDbMap;
	}

	public static HashMap getDbMap() {
		return dbmap;
	}

	/**
	 * Numeric codes pass through verbatim. BLOB and LONGVARBINARY become a "?" placeholder for a
	 * bound parameter. Everything else is quoted with doubled quotes, and a null value gives
	 * 'null'. The default label sits mid-switch, but BLOB still matches its own case.
	 */
	public static String determineTypeAndString(short dbType, String value) {
		String aValueString = "";

		switch (dbType) {
			case java.sql.Types.INTEGER :
			case java.sql.Types.SMALLINT :
			case java.sql.Types.TINYINT:
			case java.sql.Types.BIGINT:
			case java.sql.Types.FLOAT:
			case java.sql.Types.DOUBLE:

			case java.sql.Types.REAL:
			case java.sql.Types.NUMERIC:
			case java.sql.Types.DECIMAL:

				aValueString = value;
				break;
			case java.sql.Types.LONGVARCHAR :
			case Types.VARCHAR :
			case java.sql.Types.CHAR :
			case java.sql.Types.DATE :
			case java.sql.Types.TIME:
			case java.sql.Types.TIMESTAMP:
			default :
				aValueString = "'" + String.valueOf(value).replace("'", "''") + "'";
				break;
			case java.sql.Types.BLOB :
			case java.sql.Types.LONGVARBINARY:
				aValueString = "?";
				break;
		}
		return aValueString;
	}

	/**
	 * Method determineTypeAndObject.
	 * @param dbType short
	 * @return Object
	 */
	public static Object determineTypeAndObject(
		short dbType)
	{
		// Numeric types, FLOAT and DOUBLE included, give Integer 0; every other type gives the
		// string "0".
		Object aObject = null;
		switch (dbType) {
			case java.sql.Types.INTEGER :
			case java.sql.Types.SMALLINT :
			case java.sql.Types.TINYINT:
			case java.sql.Types.BIGINT:
			case java.sql.Types.FLOAT:
			case java.sql.Types.DOUBLE:

			case java.sql.Types.REAL:
			case java.sql.Types.NUMERIC:
			case java.sql.Types.DECIMAL:

				aObject = Integer.valueOf(0);
				break;
			case java.sql.Types.LONGVARCHAR :
			case Types.VARCHAR :
			case java.sql.Types.CHAR :
			case java.sql.Types.DATE :
			case java.sql.Types.TIME:
			case java.sql.Types.TIMESTAMP:
			case java.sql.Types.BLOB :
			case java.sql.Types.LONGVARBINARY:
			default :
				aObject = "0";
				break;
		}

		return aObject;
	}

	/**
	 * Method selColumnSort.
	 * @param keyList String[]
	 */
	public static void selColumnSort(String[] keyList){

		// Sorts in place, ignoring case. Any pair that is not both String compares as equal.
		Arrays.sort(keyList, new Comparator(){
			public int compare(Object obj1, Object obj2)
			   {
				if (obj1 instanceof String && obj2 instanceof String) {
					String str1 = obj1.toString(), str2 = obj2.toString();
					return (str1.toLowerCase().compareTo(str2.toLowerCase()));
				} else
					return 0;
			}
		});
	}

	/**
	 * Method nameSort.
	 * @param keyList List
	 */
	public static void nameSort(List keyList){

		// Same case-insensitive in-place ordering as selColumnSort, applied to a List.
		Collections.sort(keyList, new Comparator(){
			public int compare(Object obj1, Object obj2)
			   {
				if (obj1 instanceof String && obj2 instanceof String) {
					String str1 = obj1.toString(), str2 = obj2.toString();
					return (str1.toLowerCase().compareTo(str2.toLowerCase()));
				} else
					return 0;
			}
		});
	}

}
