// Stand-in for the host's DB2 SQL dialect (see Database).
package com.elranex.common.db;

public class DB2Database extends Database {
}
