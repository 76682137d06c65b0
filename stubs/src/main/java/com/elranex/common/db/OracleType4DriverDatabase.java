// Stand-in for the host's Oracle thin-driver SQL dialect (see Database).
package com.elranex.common.db;

public class OracleType4DriverDatabase extends Database {
}
