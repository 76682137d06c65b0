/*
 * Concrete database type that adds only a class constant to its superclass.
 */
package com.elranex.component.database.dataSource;

public class MsSqlServerDatabase extends AbstractDatabaseMsSqlServer
{
    private static final transient Class CLASS = MsSqlServerDatabase.class;
    
}
