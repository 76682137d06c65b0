// Stand-in for the host's column type of a database table (only passed on here).
package com.elranex.common.db;

public class DatabaseColumnTypeEnum {
}
