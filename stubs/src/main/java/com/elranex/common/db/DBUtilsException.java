// Stand-in for the host's database-utilities failure.
package com.elranex.common.db;

import com.elranex.common.i18n.IString;
import com.elranex.sdk.exception.IException;

public class DBUtilsException extends IException {
    public DBUtilsException(IString message) {
        super(message);
    }

    public DBUtilsException(Throwable cause) {
        super(cause);
    }

    public DBUtilsException(Throwable cause, IString message) {
        super(cause, message);
    }
}
