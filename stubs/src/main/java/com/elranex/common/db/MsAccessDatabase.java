// Stand-in for the host's MS Access SQL dialect (see Database).
package com.elranex.common.db;

public class MsAccessDatabase extends Database {
}
