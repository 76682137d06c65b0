package com.elranex.component.database.gui;

/**
 *  set Database Column Objects(table, name, dataType, isPrimary).
 *  initialize this Column Object.
 *
 */
public class DBColumn {

    /** Database Column Name */
    private String columnName;

    /** if Column is primary Key true, other is false */
    private boolean isPrimary;

    /** Database Table Name */
    private String tableName;

    /** Datatype Database Type */
    private short datatype;

    /**
     * constructor for dbColumn
     */
    public DBColumn() {
        // Type 0 has no case in getEsiDataType, so a default column counts as unsupported.
        super();
        columnName = "";
        isPrimary = false;
        tableName = "";
        datatype = 0;
    }

    /**
     * constructor for dbColumn
     * @param tablename - Database Table
     * @param name      - column Name
     * @param isPrimary - if Column Primary key
     * @param dataType  - Data Type
     */
    public DBColumn(String tablename, String name, boolean isPrimary, short dataType) {
        super();
        this.tableName = tablename;
        this.columnName = name;
        this.isPrimary = isPrimary;
        this.datatype = dataType;
    }

    /**
     * get Column Name
     * @return columnname
     */
    public String getColumnName() {
        return columnName;
    }

    /**
     * set Column Name
     * @param columnName new columnName
     */
    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    /**
     * get is primary key or other ways
     * @return isPrimary
     */
    public boolean isPrimaryKey() {
        return isPrimary;
    }

    /**
     * set ispirmary key column or other ways
     * @param isPrimaryKey
     */
    public void setIsPrimaryKey(boolean isPrimaryKey) {
        this.isPrimary = isPrimaryKey;
    }

    /**
     * get Column JDBC DataBase Type
     * @return database Type
     */
    public short getDataType() {
        return datatype;
    }

    /**
     * set Column JDBC DataBase Type
     * @param dataType   - DataBase Type
     */
    public void setDataType(short dataType) {
        this.datatype = dataType;
    }

    /**
     * get ColumnName.
     * @return ColumnName
     */
    @Override
    public String toString() {
        return columnName;
    }

    /**
     * check if is supported
     * @return
     */
    public boolean isDataTypeSupport() {
        boolean flag = false;
        // Supported exactly when a non-empty ESI type name is mapped for the column's type code.
        if (!this.getEsiDataType().equalsIgnoreCase("")) flag = true;
        return flag;
    }

    /**
     * get Column ESI DataType By DataBase Type
     * @return an ESI type
     */
    public String getEsiDataType() {
        // Date, time and timestamp columns map to String. Any code not listed returns an empty
        // string, which isDataTypeSupport treats as unsupported.
        switch (datatype) {
        case -6:  /* TINYINT     */
        case 5:   /* SMALLINT    */
        case 4:   /* INTEGER     */
        case -5:  /* BIGINT      */
            return "com.elranex.datatype.Integer";
        case 1:   /* CHAR        */
        case 12:  /* VARCHAR     */
        case -1:  /* LONGVARCHAR */
        case 91:  /* DATE        */
        case 93:  /* TIMESTAMP   */
        case 92 : /* TIME        */
            return "com.elranex.datatype.String";
        case 8:   /* DOUBLE              */
        case 6:   /* FLOAT               */
        case 7:   /* REAL                */
        case 2:   /* NUMERIC             */
        case 3:   /* DECIMAL             */
            return "com.elranex.datatype.Real";
        case -7:  /* BIT                 */
        case 16:  /* BOOLEAN's Constant  */
            return "com.elranex.datatype.Bool";
        }
        return "";
    }

    /**
     * destroy this object.
     */
    public void dispose() {
        // After dispose, toString returns null.
        columnName = null;
        tableName = null;
    }
}
