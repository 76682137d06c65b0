// Stand-in for the host's Oracle OCI-driver SQL dialect (see Database).
package com.elranex.common.db;

public class OracleType2DriverDatabase extends Database {
}
