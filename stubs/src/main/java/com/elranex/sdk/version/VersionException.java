// Stand-in for the host's VersionException.
package com.elranex.sdk.version;

import com.elranex.sdk.exception.IException;

public class VersionException extends IException {
    public VersionException(String message) {
        super(message);
    }
}
