// Stand-in for the host's description of generated table DDL (only passed on here).
package com.elranex.common.db;

public class SqlGenerationDescriptor {
}
