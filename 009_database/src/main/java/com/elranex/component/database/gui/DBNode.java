/*
 * Holds one database tree node: its name, its parent's name, an object type string, a primary-key
 * flag and a java.sql.Types code. getDataType turns that code into one of five datatype class
 * names or null. columnCanBeMapped reports whether that name exists. dispose clears the strings so
 * that a dropped node keeps no text.
 */
package com.elranex.component.database.gui;

import java.sql.Types;

/**
 * <CODE>DBNode</CODE> holds the name, parent, object type and SQL data type
 * of a database object.
 * 
 */
public class DBNode {

    private String nodeName;
    private boolean primaryKey;
    private String parentNode;
    private String objType;
    /**
     * Holds a java.sql.Types constant. The first two constructors leave it at 0 (Types.NULL),
     * which matches no case in getDataType, so such a node yields null until setDataType stores a
     * listed code.
     */
    private int datatype;

    public DBNode() {
        nodeName = "";
        primaryKey = false;
        parentNode = "";
        objType = "";
        datatype = 0;
    }

    public DBNode(String name, String parent, String type, boolean primaryKey) {
        this.nodeName = name;
        this.primaryKey = primaryKey;
        this.parentNode = parent;
        this.objType = type;
        datatype = 0;
    }

    public DBNode(String name, String parent, String type, boolean primaryKey, int datatype) {
        this.nodeName = name;
        this.primaryKey = primaryKey;
        this.parentNode = parent;
        this.objType = type;
        this.datatype = datatype;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String name) {
        this.nodeName = name;
    }

    public String getParentNode() {
        return parentNode;
    }

    public void setParentNode(String parent) {
        this.parentNode = parent;
    }

    public String getObjectType() {
        return objType;
    }

    public void setObjectType(String type) {
        this.objType = type;
    }

    /**
     * Groups SQL codes into five datatype names. For example, Types.VARCHAR (12) and Types.DATE
     * both give the String type, and Types.BLOB gives File. Any code not listed, such as BINARY or
     * the default 0, falls through to null.
     */
    public String getDataType() {
        switch (datatype) {

        case Types.INTEGER:
        case Types.TINYINT:
        case Types.BIGINT:
        case Types.SMALLINT:

            return "com.elranex.datatype.Integer";
            
        case Types.DOUBLE:
        case Types.DECIMAL:
        case Types.NUMERIC:
        case Types.FLOAT:
        case Types.REAL:

            return "com.elranex.datatype.Real";

        case Types.BIT:
        case Types.BOOLEAN:

            return "com.elranex.datatype.Bool";
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
            return "com.elranex.datatype.String";

        case Types.BLOB:
        case Types.LONGVARBINARY:
            return "com.elranex.datatype.File";

        }
        return null;
    }

    public void setDataType(int type) {
        this.datatype = type;
    }

    /**
     * Derived only from getDataType, so it is true exactly when the stored code is one of the
     * listed SQL types.
     */
    public boolean columnCanBeMapped() {
        if (getDataType() == null) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    /**
     * Any component that displays the node through toString shows only its name, not its parent or
     * type.
     */
    public String toString() {
        return nodeName;
    }

    /**
     * Only the three strings are nulled. Afterwards the name, parent and type getters and toString
     * return null, while primaryKey and datatype keep their values.
     */
    public void dispose() {
        nodeName = null;
        parentNode = null;
        objType = null;
    }
}
