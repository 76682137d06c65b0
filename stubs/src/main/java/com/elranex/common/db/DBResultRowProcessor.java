// Stand-in for the host's callback that receives fetched rows (only passed on here).
package com.elranex.common.db;

public interface DBResultRowProcessor {
}
