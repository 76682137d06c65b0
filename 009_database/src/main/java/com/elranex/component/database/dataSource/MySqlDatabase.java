/*
 * Declares a MySQL database type that adds nothing to AbstractDatabaseMySql.
 */
package com.elranex.component.database.dataSource;

public class MySqlDatabase extends AbstractDatabaseMySql {

	private static final transient Class CLASS = MySqlDatabase.class;

}
