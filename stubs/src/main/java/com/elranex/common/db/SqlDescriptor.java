// Stand-in for the host's description of a generated SQL statement (only passed on here).
package com.elranex.common.db;

public class SqlDescriptor {
}
